/*
 * The credits window. dr, the registration decoder, is a stand-in that always refuses: it
 * returns no host name, so no regcode registers a page.
 */
import java.awt.Event;
import java.awt.Frame;
import java.awt.Label;

public class Lware extends Frame {

	public Lware(anfy3d applet, String text) {
		add(new Label(text, Label.CENTER));
		resize(300, 100);
	}

	/**
	 * Closing the window only hides it, so the same Lware can be shown again later.
	 */
	public boolean handleEvent(Event e) {
		if (e.id == Event.WINDOW_DESTROY) {
			hide();
			return true;
		}
		return super.handleEvent(e);
	}

	// hides the window before a link opens
	public void dck() {
		hide();
	}

	public String dr(String code, int mode, boolean registered) {
		return null;
	}
}
