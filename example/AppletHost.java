/*
 * Runs an applet from the first applet element of an HTML page, outside a browser. main reads the
 * page, collects the tag's attributes and the params inside it through attributes, and loads the
 * named class. It gives the applet a stub that serves those params, the page and folder URLs and a
 * small context. It then lays the applet out in a Frame, shows it, and calls init and then start
 * on the main thread.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The host's part for an applet, run as a single-file program:
 * java -cp target/classes example/AppletHost.java example/anfy3d.html
 * It reads the page's first applet tag and its params, and runs the applet in a Frame.
 */
public class AppletHost {

	/**
	 * CASE_INSENSITIVE lets APPLET and PARAM in any case match; DOTALL lets the lazy body group
	 * span line breaks.
	 */
	static final int FLAGS = Pattern.CASE_INSENSITIVE | Pattern.DOTALL;

	public static void main(String[] args) throws Exception {
		File page = new File(args[0]).getAbsoluteFile();
		// ISO-8859-1 maps each byte to one char, so any byte sequence decodes without error.
		String html = new String(Files.readAllBytes(page.toPath()), "ISO-8859-1");
		// The lazy body stops at the first closing tag, so only the first applet element is read;
		// group 1 holds the opening tag's attribute text.
		Matcher tag = Pattern.compile("<applet\\b([^>]*)>(.*?)</applet>", FLAGS).matcher(html);
		if (!tag.find()) {
			throw new IllegalArgumentException("no applet tag in " + page);
		}
		Map<String, String> attributes = attributes(tag.group(1));
		Map<String, String> params = new HashMap<String, String>();
		Matcher param = Pattern.compile("<param\\b([^>]*)>", FLAGS).matcher(tag.group(2));
		while (param.find()) {
			Map<String, String> a = attributes(param.group(1));
			if (a.containsKey("name")) {
				// Names are lower-cased here and in getParameter, so lookups ignore case. A
				// nameless param is skipped, a missing value is stored as null, and a repeated
				// name keeps its last value.
				params.put(a.get("name").toLowerCase(), a.get("value"));
			}
		}
		// A missing code attribute throws NullPointerException; code="anfy3d.class" becomes
		// "anfy3d", which is loaded from the class path.
		String code = attributes.get("code").replaceFirst("\\.class$", "");
		// An absent or non-numeric width or height throws NumberFormatException.
		int width = Integer.parseInt(attributes.get("width"));
		int height = Integer.parseInt(attributes.get("height"));
		URL documentBase = page.toURI().toURL();
		URL codeBase = page.getParentFile().toURI().toURL();

		Applet applet = (Applet) Class.forName(code).getDeclaredConstructor().newInstance();
		Frame frame = new Frame(code);
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				System.exit(0);
			}
		});
		AppletContext context = new AppletContext() {
			public void showStatus(String status) {
				frame.setTitle(status);
			}
			public void showDocument(URL url) {
				System.out.println("showDocument " + url);
			}
			public void showDocument(URL url, String target) {
				System.out.println("showDocument " + url + " " + target);
			}
			public Image getImage(URL url) {
				return Toolkit.getDefaultToolkit().getImage(url);
			}
			public AudioClip getAudioClip(URL url) {
				return null;
			}
			public Applet getApplet(String name) {
				return null;
			}
			public Enumeration<Applet> getApplets() {
				return Collections.emptyEnumeration();
			}
			public void setStream(String key, InputStream stream) {
			}
			public InputStream getStream(String key) {
				return null;
			}
			public Iterator<String> getStreamKeys() {
				return null;
			}
		};
		// A one-element array, because the anonymous stub can only capture effectively final
		// locals yet must see the flag change below.
		boolean[] active = new boolean[1];
		applet.setStub(new AppletStub() {
			public boolean isActive() {
				return active[0];
			}
			public URL getDocumentBase() {
				return documentBase;
			}
			public URL getCodeBase() {
				return codeBase;
			}
			public String getParameter(String name) {
				return params.get(name.toLowerCase());
			}
			public AppletContext getAppletContext() {
				return context;
			}
			public void appletResize(int w, int h) {
				applet.setSize(w, h);
			}
		});
		// frame.pack sizes the window from this preferred size; setSize gives the applet its
		// bounds at once.
		applet.setPreferredSize(new Dimension(width, height));
		applet.setSize(width, height);
		frame.add(applet);
		frame.pack();
		// Showing the frame first makes the applet displayable, which Component.createImage(width,
		// height) needs during init to return an image.
		frame.setVisible(true);
		applet.init();
		// isActive is false while init runs and true from start on.
		active[0] = true;
		applet.start();
	}

	static Map<String, String> attributes(String text) {
		Map<String, String> map = new HashMap<String, String>();
		// Matches name=value where the value is double-quoted, single-quoted, or bare up to
		// whitespace or '>'; an attribute without '=' is skipped.
		Matcher m = Pattern.compile("(\\w+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))").matcher(text);
		while (m.find()) {
			// Only the alternative that matched is non-null: width=320 gives group 4 "320",
			// name='speed' gives group 3, and value="" gives the empty string.
			String value = m.group(2) != null ? m.group(2) : m.group(3) != null ? m.group(3) : m.group(4);
			map.put(m.group(1).toLowerCase(), value);
		}
		return map;
	}
}
