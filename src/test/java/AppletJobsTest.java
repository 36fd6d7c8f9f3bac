/*
 * Exercises the applet's jobs on a fresh 160 x 100 harness with its output size set to the
 * window's. pictures and show drive producefixed and doublebuf with either frame source. scroller
 * queues answers for scrollinitial, and scrolltext then steps the text into black pictures where
 * white pixels count as text. Mouse events go through dispatchEvent and are checked through the
 * harness's recorded statuses and documents.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.awt.image.DirectColorModel;
import java.awt.image.MemoryImageSource;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The credits check, the display, the scroller, the mouse and destroy. */
public class AppletJobsTest {

	static final int W = 160, H = 100;
	/**
	 * Two distinct colours for the frame's left and right halves.
	 */
	static final int LEFT = 0x3366cc, RIGHT = 0xcc6633;

	Harness h;
	anfy3d a;

	@Before
	public void create() throws Exception {
		h = new Harness(W, H);
		a = h.applet;
		// With the window size as the output size, a smaller render in pictures is scaled up by
		// doublebuf.
		a.scaledWidth = W;
		a.scaledHeight = H;
	}

	@After
	public void dispose() {
		h.dispose();
	}

	@Test
	@SuppressWarnings("deprecation")
	public void initWithoutTheCreditsLineStaysInItsStatusLoop() throws Exception {
		// Runs on a daemon thread so that a looping init cannot keep the JVM alive.
		Thread init = new Thread(a::init);
		init.setDaemon(true);
		init.start();
		Thread.sleep(1300);
		assertTrue(init.isAlive());
		// With no answers queued, every read is null, and init keeps showing statuses without
		// creating the credits window.
		assertTrue(h.statuses.size() > 1);
		assertNull(a.ware);
		init.stop();
	}

	/**
	 * Sets the pictures as init and createImageSource would for a render of width x height, and
	 * paints the applet once, as its window does when it opens.
	 */
	void pictures(int width, int height, boolean newPixels) throws Exception {
		a.imgWidth = width;
		a.imgHeight = height;
		a.npixels = width * height;
		a.buff = new int[a.npixels];
		DirectColorModel model = new DirectColorModel(24, 16711680, 65280, 255);
		Image picture;
		if (newPixels) {
			// An animated source with full updates, as used when newPixels is available;
			// anfySource is the other path.
			a.memorySource = new MemoryImageSource(width, height, model, a.buff, 0, width);
			a.memorySource.setAnimated(true);
			a.memorySource.setFullBufferUpdates(true);
			picture = a.createImage(a.memorySource);
			a.memorySource.newPixels();
			a.animatedSource = true;
		} else {
			a.anfySource = new anfy(width, height, model, a.buff, 0, width);
			picture = a.createImage(a.anfySource);
			a.animatedSource = false;
		}
		Harness.set(a, "bufferImage", picture);
		// The back buffer has copyHeight spare rows below the window, where the wave scroller
		// draws.
		Image back = a.createImage(a.scaledWidth, a.scaledHeight + a.copyHeight);
		Harness.set(a, "backBuffer", back);
		Harness.set(a, "backGraphics", back.getGraphics());
		// One paint, as a window's first one, before doublebuf is called.
		a.paint(new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB).getGraphics());
	}

	/** Paints the frame's halves in two colours, brings them to the picture and shows it. */
	BufferedImage show(int left, int right) {
		for (int i = 0; i < a.npixels; i++) {
			// Pixel i is in column i % imgWidth; columns left of the middle get left.
			a.buff[i] = i % a.imgWidth < a.imgWidth / 2 ? left : right;
		}
		// Pushes buff to the picture before doublebuf draws it.
		a.producefixed();
		BufferedImage window = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
		Graphics g = window.getGraphics();
		a.doublebuf(g);
		g.dispose();
		return window;
	}

	@Test
	public void doublebufShowsTheFrameUnscaledOrScaledWithItsOverlay() throws Exception {
		for (boolean newPixels : new boolean[] {true, false}) {
			pictures(W, H, newPixels);
			BufferedImage window = show(LEFT, RIGHT);
			assertEquals(LEFT, window.getRGB(W / 2 - 1, H / 2) & 0xffffff);
			assertEquals(RIGHT, window.getRGB(W / 2, H / 2) & 0xffffff);
			// Swapped colours prove each call shows new pixels, not a cached picture.
			window = show(RIGHT, LEFT);
			assertEquals("new pixels reach the picture", RIGHT, window.getRGB(10, 10) & 0xffffff);
			assertEquals(LEFT, window.getRGB(W - 10, 10) & 0xffffff);
		}

		// A 40 x 25 render scaled four times. Pixels four to each side of the middle on the bottom
		// row keep the halves' colours.
		pictures(W / 4, H / 4, true);
		BufferedImage window = show(LEFT, RIGHT);
		assertEquals(LEFT, window.getRGB(W / 2 - 4, H - 4) & 0xffffff);
		assertEquals(RIGHT, window.getRGB(W / 2 + 4, H - 4) & 0xffffff);

		BufferedImage overlay = new BufferedImage(6, 6, BufferedImage.TYPE_INT_RGB);
		overlay.getGraphics().fillRect(0, 0, 6, 6);
		Harness.set(a, "aniGif", overlay);
		a.aniX = 20;
		a.aniY = 30;
		window = show(LEFT, LEFT);
		// The 6 x 6 overlay at (20, 30) covers (20..25, 30..35), so (19, 30) and (26, 36) keep the
		// frame colour.
		assertEquals(0xffffff, window.getRGB(20, 30) & 0xffffff);
		assertEquals(0xffffff, window.getRGB(25, 35) & 0xffffff);
		assertEquals(LEFT, window.getRGB(19, 30) & 0xffffff);
		assertEquals(LEFT, window.getRGB(26, 36) & 0xffffff);
	}

	/** Answers the scroller's reads for a text file, as init would call it, and starts it. */
	void scroller(String file, Object... rest) throws Exception {
		// These fourteen answers fill the scroller's first reads in order; rest fills those that
		// follow.
		h.answer(file, "keep", 4, "Dialog", "", "no", 14, "", 255, 255, 255, 0, 0, 0);
		h.answer(rest);
		a.scrollinitial();
	}

	BufferedImage picture(int rows) {
		// A new TYPE_INT_RGB image is all zero, so black, and white pixels can only be text.
		return new BufferedImage(W, rows, BufferedImage.TYPE_INT_RGB);
	}

	static int whiteIn(BufferedImage image, int fromRow, int toRow) {
		int n = 0;
		for (int y = fromRow; y < toRow; y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				// Counts pure white pixels in rows fromRow up to but not including toRow.
				if ((image.getRGB(x, y) & 0xffffff) == 0xffffff) n++;
			}
		}
		return n;
	}

	@Test
	public void scrollerReadsItsTextAndLeavesItselfOffWithoutOne() throws Exception {
		h.answer("missing.txt", "keep", 4);
		a.scrollinitial();
		assertFalse(a.scrollerOn);
		// Two of the three answers were read, so the scroller stops reading once the file fails to
		// load.
		assertEquals(1, h.answers.size());
		h.answers.clear();

		String text = h.file("text.txt", "Hello\r\nWorld\n".getBytes("ISO-8859-1"));
		scroller(text, 40, 0, 0, 0, 0, 0);
		assertTrue(a.scrollerOn);
		// Each line-break character becomes a space: "\r\n" gives two and the final "\n" one.
		assertEquals("Hello  World ", a.loadedText);

		h.answer(text, "keep", null, "Dialog", null, "no", 14, null, 255, 255, 255, 0, 0, 0);
		a.scrollinitial();
		assertTrue("optional numbers and styles may be left out", a.scrollerOn);
		assertEquals(0, a.scrollSpeed);
		// Null optional numbers are taken as zero speed and a baseline of fontHeight - descent.
		assertEquals(a.fontHeight - a.descent, a.textBaseY);

		a.scrollType = 1;
		scroller(text, 2);
		assertArrayEquals(new String[] {"Hello", "World"}, a.lineTexts);
		scroller(h.file("last.txt", "Hello\nWorld".getBytes("ISO-8859-1")), 2);
		// A missing final newline still gives the same two lines.
		assertArrayEquals(new String[] {"Hello", "World"}, a.lineTexts);
	}

	@Test
	public void horizontalScrollerMovesWrapsBouncesAndWaves() throws Exception {
		scroller(h.file("text.txt", "Hello World".getBytes("ISO-8859-1")), 40, 10, 20, 0, 0, 0);
		// The text starts at the right edge, W.
		assertEquals(W, a.scrollX);
		Set<Integer> heights = new HashSet<Integer>();
		int steps = 0;
		do {
			BufferedImage image = picture(H);
			a.scrolltext(image.getGraphics());
			heights.add(a.horizY);
			assertTrue(a.horizY <= 40 && a.horizY >= 30);
			steps++;
			if (steps == 10) assertTrue(whiteIn(image, 0, H) > 0);
			assertTrue(a.scrollX >= -a.textWidth);
		} while (a.scrollX != W && steps < 1000);
		// The text moves 4 pixels a step and wraps back to W after passing its own width. For a
		// 60-pixel text that is (160 + 60) / 4 + 1 = 56 steps.
		assertEquals((W + a.textWidth) / 4 + 1, steps);
		// More than two heights between 30 and 40 show the line bouncing.
		assertTrue(heights.size() > 2);

		scroller(h.file("wave.txt", "Wave".getBytes("ISO-8859-1")), 40, 0, 0, 6, 10, 4);
		assertEquals(a.fontHeight + a.descent + 1, a.copyHeight);
		BufferedImage image = picture(H + a.copyHeight);
		a.scrollX = 10;
		a.scrolltext(image.getGraphics());
		// The wave copy draws text into the spare rows below H as well as into the window.
		assertTrue(whiteIn(image, H, H + a.copyHeight) > 0);
		assertTrue(whiteIn(image, 0, H) > 0);
		assertEquals(350, a.wavePhase);
	}

	@Test
	public void verticalScrollerWraps() throws Exception {
		a.scrollType = 1;
		scroller(h.file("lines.txt", "one\ntwo\nthree\n".getBytes("ISO-8859-1")), 2);
		int start = a.scrollY;
		// The first line starts one line spacing above the top.
		assertEquals(-a.lineSpacing, start);
		int previous = start;
		int steps = 0;
		do {
			BufferedImage image = picture(H);
			a.scrolltext(image.getGraphics());
			steps++;
			if (a.scrollY > previous) previous = a.scrollY;
			else break;
		} while (steps < 1000);
		assertEquals(start, a.scrollY);
		// The loop ends at the first step where scrollY does not grow. By then it must have passed
		// beyond all three lines below the bottom and come back to its start.
		assertTrue(previous > H + 3 * a.lineSpacing - 4);
	}

	static int width(BufferedImage image) {
		int left = image.getWidth(), right = -1;
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				if ((image.getRGB(x, y) & 0xffffff) == 0xffffff) {
					left = Math.min(left, x);
					right = Math.max(right, x);
				}
			}
		}
		// The distance between the outermost white columns; with no white it is -1 - width.
		return right - left;
	}

	@Test
	public void zoomScrollerStepsTheFontAndTheLineInAndOut() throws Exception {
		String text = h.file("lines.txt", "ABCD\nEFGH\n".getBytes("ISO-8859-1"));
		for (int type = 2; type <= 3; type++) {
			a.scrollType = type;
			// Reset because the previous type left it at 1.
			a.lineIndex = 0;
			scroller(text, 8, 20);
			assertEquals(12, a.fontSteps);
			List<Integer> widths = new ArrayList<Integer>();
			for (int i = 0; i < 3; i++) {
				assertEquals(0, a.lineIndex);
				BufferedImage image = picture(H);
				a.scrolltext(image.getGraphics());
				widths.add(width(image));
			}
			// After three steps the zoom moves to the next line.
			assertEquals(1, a.lineIndex);
			if (type == 2) {
				assertEquals(0, a.zoomFontIndex);
				// Type 2 grows the text, ending at font index 0; type 3 shrinks it, ending at
				// index 11.
				assertTrue(widths.toString(), widths.get(0) < widths.get(2));
			} else {
				assertEquals(11, a.zoomFontIndex);
				assertTrue(widths.toString(), widths.get(0) > widths.get(2));
			}
		}
		scroller(text, null, 20);
		// With a null answer, fontSteps is 20.
		assertEquals(20, a.fontSteps);
	}

	void mouse(int id, int x, int y) {
		a.dispatchEvent(new MouseEvent(a, id, System.currentTimeMillis(), 0, x, y, 1, false));
	}

	@Test
	public void mouseShowsStatusTurnsTheSceneAndClicksThroughTheCredits() throws Exception {
		a.statusText = "credits";
		mouse(MouseEvent.MOUSE_ENTERED, 5, 5);
		assertEquals("credits", h.statuses.get(h.statuses.size() - 1));
		mouse(MouseEvent.MOUSE_EXITED, 5, 5);
		assertEquals("", h.statuses.get(h.statuses.size() - 1));

		List<Point> downs = new ArrayList<Point>();
		a.mode = 0;
		// Replaces the engine so each mouse press's coordinates are recorded.
		a.enjy = new anfy3ds0() {
			public void mouse_down(int x, int y) {
				downs.add(new Point(x, y));
			}
		};
		a.mouseControl = false;
		mouse(MouseEvent.MOUSE_MOVED, 40, 30);
		mouse(MouseEvent.MOUSE_MOVED, 60, 50);
		assertEquals(0, a.enjy.rotationX, 0);
		assertEquals(0, a.enjy.rotationY, 0);
		a.mouseControl = true;
		mouse(MouseEvent.MOUSE_MOVED, 40, 30);
		assertEquals(0, a.enjy.rotationX, 0);
		// The first move with control on only sets the reference, so nothing turns.
		assertEquals(0, a.enjy.rotationY, 0);
		mouse(MouseEvent.MOUSE_MOVED, 60, 50);
		assertEquals(-0.2f, a.enjy.rotationX, 1e-4);
		// A 20-pixel move on each axis turns by -0.2, so -0.01 per pixel.
		assertEquals(-0.2f, a.enjy.rotationY, 1e-4);

		a.ware = new Lware(a, "");
		a.isLocalHost = false;
		mouse(MouseEvent.MOUSE_PRESSED, 7, 8);
		assertTrue(a.ware.isVisible());
		// Off the local host, a press opens the credits window and no document.
		assertTrue(h.documents.isEmpty());
		a.ware.dispatchEvent(new WindowEvent(a.ware, WindowEvent.WINDOW_CLOSING));
		assertFalse(a.ware.isVisible());

		a.isLocalHost = true;
		a.linkUrl = new URL(h.getDocumentBase(), "next.html");
		a.ware.show();
		mouse(MouseEvent.MOUSE_PRESSED, 9, 10);
		// On the local host, a press hides the credits window before the link opens.
		assertFalse(a.ware.isVisible());
		a.openInTarget = true;
		h.answer("_blank");
		mouse(MouseEvent.MOUSE_PRESSED, 11, 12);
		// With openInTarget, the target is read as a parameter and passed to showDocument.
		assertEquals(List.of(a.linkUrl.toString(), a.linkUrl + " _blank"), h.documents);
		assertEquals(List.of(new Point(7, 8), new Point(9, 10), new Point(11, 12)), downs);
		a.ware.dispose();

		a.mode = 1;
		a.enjy2 = new anfy3ds1();
		mouse(MouseEvent.MOUSE_MOVED, 40, 30);
		mouse(MouseEvent.MOUSE_MOVED, 60, 50);
		assertEquals(0.4f, a.enjy2.yawAngle, 1e-4);
		// In mode 1 the same 20-pixel moves give a yaw of 0.4 and a pitch offset of 0.14.
		assertEquals(0.14f, a.enjy2.pitchOffset, 1e-4);
	}

	@Test
	public void destroyFlushesThePicturesAndHidesTheCredits() throws Exception {
		pictures(W, H, true);
		Harness.set(a, "aniGif", new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB));
		Lware credits = new Lware(a, "");
		a.ware = credits;
		credits.show();
		a.destroy();
		assertNull(Harness.get(a, "aniGif"));
		assertNull(Harness.get(a, "backBuffer"));
		assertNull(Harness.get(a, "backGraphics"));
		// destroy must drop the pictures and the credits window and hide it.
		assertNull(a.ware);
		assertFalse(credits.isVisible());
		credits.dispose();
	}
}
