/*
 * Tests make a Harness, queue answers, and write textures and files into its folder, whose names
 * resolve against the document base. They then call start to build a scene and frame to step it.
 * The applet's parameter reads, statuses and documents all come back to this same object, since it
 * serves as both the stub and the context. dispose removes the frame and the folder.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.function.IntBinaryOperator;
import javax.imageio.ImageIO;

/**
 * The applet in a Frame with a stub that answers its hidden-named parameter reads in order, a
 * document base in a temporary folder and a context that records status texts and documents.
 */
class Harness implements AppletStub, AppletContext {

	final anfy3d applet = new anfy3d();
	final Frame frame = new Frame();
	final File folder;
	final LinkedList<String> answers = new LinkedList<String>();
	/**
	 * Synchronized because a test's own thread, such as one running init, may add statuses while
	 * the test reads them.
	 */
	final List<String> statuses = Collections.synchronizedList(new ArrayList<String>());
	final List<String> documents = Collections.synchronizedList(new ArrayList<String>());

	Harness(int width, int height) throws Exception {
		folder = Files.createTempDirectory("anfy3d").toFile();
		applet.setStub(this);
		// A null layout keeps the bounds set below.
		frame.setLayout(null);
		frame.add(applet);
		applet.setBounds(0, 0, width, height);
		// addNotify makes the frame and applet displayable without showing them, so
		// Component.createImage(width, height) can return an image.
		frame.addNotify();
	}

	/** Queues the answers to the next parameter reads, in the order the code makes them. */
	Harness answer(Object... values) {
		for (Object v : values) {
			// A null stays null, so that read returns null; other values are stored as text: 0.1
			// becomes "0.1".
			answers.add(v == null ? null : String.valueOf(v));
		}
		return this;
	}

	/** Writes a size x size indexed GIF whose pixel (x, y) has colour palette[index(x, y)]. */
	String gif(String name, int size, int[] palette, IntBinaryOperator index) throws Exception {
		byte[] r = new byte[palette.length], g = new byte[palette.length], b = new byte[palette.length];
		for (int i = 0; i < palette.length; i++) {
			// The casts keep each channel's low 8 bits. Every index must be below palette.length,
			// the size of the IndexColorModel.
			r[i] = (byte) (palette[i] >> 16);
			g[i] = (byte) (palette[i] >> 8);
			b[i] = (byte) palette[i];
		}
		BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_BYTE_INDEXED,
				new IndexColorModel(8, palette.length, r, g, b));
		for (int y = 0; y < size; y++) {
			for (int x = 0; x < size; x++) {
				image.getRaster().setSample(x, y, 0, index.applyAsInt(x, y));
			}
		}
		ImageIO.write(image, "gif", new File(folder, name));
		// The bare name is returned, which the applet resolves against the document base in the
		// same folder.
		return name;
	}

	String file(String name, byte[] data) throws Exception {
		Files.write(new File(folder, name).toPath(), data);
		return name;
	}

	/** The fields that init sets for the animation, then the start of appletrun after its check. */
	void start(int mode, int width, int height) throws Exception {
		applet.imgWidth = width;
		applet.imgHeight = height;
		applet.npixels = width * height;
		applet.buff = new int[applet.npixels];
		applet.mode = mode;
		if (mode == 0) {
			applet.enjy = new anfy3ds0();
		} else {
			applet.enjy2 = new anfy3ds1();
		}
		applet.backgroundPixels = new int[applet.npixels];
		if (mode == 0) {
			applet.enjy.enjy_init(applet);
		} else {
			applet.enjy2.enjy_init(applet);
		}
		// The steps keep init's order; each may read parameters, so the order decides which queued
		// answers each step gets.
		applet.initialize_managers();
		if (mode == 0) {
			applet.enjy.texture_initialize();
			applet.enjy.material_initialize();
		} else {
			applet.enjy2.texture_initialize();
			applet.enjy2.material_initialize();
		}
		applet.initialize_lighttables();
		if (mode == 0) {
			applet.enjy.object_initialize();
		} else {
			applet.enjy2.object_initialize();
		}
		applet.initialize_sort(0, 512);
		if (mode == 0) {
			applet.enjy.animate_init();
		} else {
			applet.enjy2.animate_init();
		}
	}

	/** The body of the animation loop, up to the drawing of the frame; returns a copy of it. */
	int[] frame() {
		anfy3d a = applet;
		if (a.blurAmount != 0) {
			// Blur halves the previous frame instead of copying the background.
			for (int i = 0; i < a.npixels; i++) a.buff[i] = (a.buff[i] & 0xfefefe) >> 1;
		} else {
			System.arraycopy(a.backgroundPixels, 0, a.buff, 0, a.npixels);
		}
		if (a.mode == 0) a.enjy.animate();
		else a.enjy2.animate();
		if (a.mirrorOn != 0) {
			int npx = a.cameraSizes[a.mirrorCamera][0] * a.cameraSizes[a.mirrorCamera][1];
			// The mirror pass takes precedence, so the shadow pass is skipped while a mirror is
			// on. Its buffer is cleared to 0x101010, and the mirror object is hidden so it does
			// not draw itself; its visibility and the view camera are restored afterwards.
			for (int i = 0; i < npx; i++) a.shadowBuffer[i] = 0x101010;
			int camera = a.viewIndex;
			int visible = a.objectActive[a.mirrorObject];
			a.set_active_camera(a.mirrorCamera);
			a.set_active_obj(a.mirrorObject, 0);
			a.handle_objects();
			a.render_objects();
			a.set_active_obj(a.mirrorObject, visible);
			a.set_active_camera(camera);
		} else if (a.shadowOn != 0) {
			int npx = a.cameraSizes[a.shadowCamera][0] * a.cameraSizes[a.shadowCamera][1];
			// -1 marks shadow-buffer pixels that no face covers; shadowPass is set only around
			// render_shadows.
			for (int i = 0; i < npx; i++) a.shadowBuffer[i] = -1;
			int camera = a.viewIndex;
			a.set_active_camera(a.shadowCamera);
			a.shadowPass = 1;
			a.handle_objects();
			a.render_shadows();
			a.shadowPass = 0;
			a.set_active_camera(camera);
		}
		a.handle_objects();
		a.render_objects();
		return a.buff.clone();
	}

	static Object get(Object target, String name) throws Exception {
		// Looks up the field on anfy3d whatever the target is, so private fields can be read and
		// written.
		Field f = anfy3d.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(target);
	}

	static void set(Object target, String name, Object value) throws Exception {
		Field f = anfy3d.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(target, value);
	}

	void dispose() {
		frame.dispose();
		// Files first, because File.delete fails on a folder that is not empty; only one level is
		// removed.
		for (File file : folder.listFiles()) {
			file.delete();
		}
		folder.delete();
	}

	// AppletStub
	public boolean isActive() {
		return true;
	}

	public URL getDocumentBase() {
		try {
			return new File(folder, "page.html").toURI().toURL();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public URL getCodeBase() {
		try {
			return folder.toURI().toURL();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public synchronized String getParameter(String name) {
		// The name is ignored: each read takes the oldest queued answer, or null once the queue is
		// empty.
		return answers.isEmpty() ? null : answers.removeFirst();
	}

	public AppletContext getAppletContext() {
		return this;
	}

	public void appletResize(int width, int height) {
	}

	// AppletContext
	public AudioClip getAudioClip(URL url) {
		return null;
	}

	public Image getImage(URL url) {
		return Toolkit.getDefaultToolkit().getImage(url);
	}

	public Applet getApplet(String name) {
		return null;
	}

	public Enumeration<Applet> getApplets() {
		return Collections.emptyEnumeration();
	}

	public void showDocument(URL url) {
		documents.add(url.toString());
	}

	public void showDocument(URL url, String target) {
		documents.add(url + " " + target);
	}

	public void showStatus(String status) {
		statuses.add(status);
	}

	public void setStream(String key, InputStream stream) {
	}

	public InputStream getStream(String key) {
		return null;
	}

	public Iterator<String> getStreamKeys() {
		return null;
	}
}
