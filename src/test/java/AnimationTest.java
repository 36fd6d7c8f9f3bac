/*
 * Builds rendering scenes through a Harness, whose stub hands queued answers to the applet's
 * parameter reads in order. The tests then step the scenes with Harness.frame, or draw them once
 * with draw, and check pixels and engine fields. objectViewer and walkThrough queue a whole
 * scene's answers and call start for mode 0 or 1. Other tests add or move objects on a mode 0
 * scene, call initialize_sort again after adding one, and hide objects with set_active_obj so only
 * the object under test is drawn. Every harness is kept in harnesses and disposed after each test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Test;

/** The animation jobs, run from behind the hidden credits line and checksum tables. */
public class AnimationTest {

	/**
	 * Every harness here renders W x H, so H / 2 * W + W / 2 = 100 * 320 + 160 = 32160 is the
	 * centre pixel.
	 */
	static final int W = 320, H = 200;
	/**
	 * The colour the tests expect wherever no object was drawn.
	 */
	static final int BACKGROUND = 0x000040;

	/**
	 * Lets dispose close each harness's frame and delete its temporary folder, even when a test
	 * fails.
	 */
	final List<Harness> harnesses = new ArrayList<Harness>();

	@After
	public void dispose() {
		for (Harness h : harnesses) {
			h.dispose();
		}
	}

	/** Greens with odd channels, so that a halved colour is never one of them. */
	static int[] greens(int n, int blue) {
		int[] palette = new int[n];
		for (int i = 0; i < n; i++) {
			// The green channel is 129 + 2k with k running from 0 to 63, so it always lies in
			// 129..255. For n = 4, k is 0, 21, 42 and 63, giving greens 129, 171, 213 and 255.
			// Halving gives at most 127, so a halved colour is never a palette colour. n must be
			// at least 2, or n - 1 divides by zero.
			palette[i] = (129 + 2 * (i * 63 / (n - 1))) << 8 | blue;
		}
		return palette;
	}

	Harness harness() throws Exception {
		Harness h = new Harness(W, H);
		harnesses.add(h);
		return h;
	}

	/**
	 * Writes the five textures of a scene: three green ones (the second 64x64), a sorted one and a
	 * red glow for the flares, which nothing else in these scenes has.
	 */
	String[] textures(Harness h) throws Exception {
		// tiles cycles 16 greens over 8-pixel cells along diagonals, stripes puts 8 greens in
		// vertical bands, and cyan puts 4 blue-tinted greens in 32-row bands.
		String tiles = h.gif("tiles.gif", 128, greens(16, 1), (x, y) -> (x / 8 + y / 8) % 16);
		String stripes = h.gif("stripes.gif", 64, greens(8, 1), (x, y) -> x / 8);
		String cyan = h.gif("cyan.gif", 128, greens(4, 201), (x, y) -> y / 32);
		int[] reds = new int[64];
		for (int i = 0; i < 64; i++) {
			// Red runs 3, 7, ... 255 with green and blue zero, so a reddish pixel can only come
			// from this texture.
			reds[i] = (4 * i + 3) << 16;
		}
		// The index is 63 less the distance from the centre, clamped at 0, so the glow is
		// brightest in the middle and at its darkest beyond 63 pixels.
		String glow = h.gif("glow.gif", 128, reds, (x, y) -> Math.max(0, 63 - (int) Math.hypot(x - 64, y - 64)));
		// The order is the order of the texture reads; tiles fills both the first and the fourth
		// place.
		return new String[] {tiles, stripes, cyan, tiles, glow};
	}

	/** Scene 0: layout 1 puts three tori round the waving sheet, 0 leaves the sheet alone. */
	Harness objectViewer(int shadow, int layout, int wave, int lights, int blur, int fog) throws Exception {
		Harness h = harness();
		h.answer((Object[]) textures(h)).answer(0);
		// Each answer call queues values for the reads that follow. They must keep mode 0's read
		// order, since one value out of place shifts every later read.
		h.answer(shadow, 0, 0, 1, 1, 0, 2);
		h.answer(layout, 1, 80, 80, 0.1, 10, 3, 3, 10, 10, wave);
		h.answer(2, 0, 0, 64, lights);
		h.answer(blur, fog, 100, 300, 0.02, 0.03, 0.01);
		h.start(0, W, H);
		return h;
	}

	Harness walkThrough(int fog) throws Exception {
		Harness h = harness();
		h.answer((Object[]) textures(h));
		h.answer(1, 0, 1, 1, 0, 2);
		h.answer(2, 0, 0, 64);
		// The trailing empty string is answered as an empty parameter rather than as a missing
		// one.
		h.answer(0, fog, 100, 400, "");
		h.start(1, W, H);
		return h;
	}

	/** Draws the scene as it stands, without animating it. */
	static int[] draw(anfy3d a) {
		// The background goes into buff first because rendering draws over what is already there.
		// No animate, shadow or mirror pass runs, so the scene stays as it was set.
		System.arraycopy(a.backgroundPixels, 0, a.buff, 0, a.npixels);
		a.handle_objects();
		a.render_objects();
		// A copy, so a later draw cannot change the returned frame.
		return a.buff.clone();
	}

	static void place(anfy3d a, int object, float angleX, float x, float y, float z) {
		float[] matrix = new float[12];
		// Only the first angle is set, the other two are zero, and x, y, z give the position.
		a.rotate_matrix(matrix, angleX, 0, 0, x, y, z);
		a.set_object_matrix(object, matrix);
	}

	static int differing(int[] a, int[] b) {
		int n = 0;
		for (int i = 0; i < a.length; i++) {
			if (a[i] != b[i]) n++;
		}
		return n;
	}

	/**
	 * The ordering the sorted palette is checked against; for white it is 3 * 255 * 255 = 195075.
	 */
	static int square(int colour) {
		int r = colour >> 16 & 255, g = colour >> 8 & 255, b = colour & 255;
		return r * r + g * g + b * b;
	}

	static long brightness(int[] frame) {
		long sum = 0;
		for (int p : frame) {
			sum += (p >> 16 & 255) + (p >> 8 & 255) + (p & 255);
		}
		return sum;
	}

	@Test
	public void objectViewerDrawsItsObjectsAndFlaresAndSpins() throws Exception {
		Set<String> sheets = new HashSet<String>();
		for (int wave = 0; wave < 3; wave++) {
			Harness h = objectViewer(0, 1, wave, 6, 0, 0);
			anfy3d a = h.applet;
			assertEquals(4, a.objectCount);
			assertEquals(9, a.lightCount);
			int[] first = h.frame();
			int[] second = h.frame();
			assertNotEquals(BACKGROUND, second[H / 2 * W + W / 2]);
			// Only the glow texture has red, so any red pixel shows a flare was drawn.
			assertTrue(Arrays.stream(second).anyMatch(p -> (p >> 16 & 255) > 0));
			// Two consecutive frames differing in more than 100 pixels shows the objects moved.
			assertTrue(differing(first, second) > 100);
			float[] sheet = a.vertices[3];
			float[] depths = new float[a.vertexCounts[3]];
			for (int i = 0; i < depths.length; i++) {
				// Each vertex takes four floats, and the third is read as its depth.
				depths[i] = sheet[i * 4 + 2];
			}
			// add returns false on a repeat, so each wave value must shape the sheet differently.
			assertTrue(sheets.add(Arrays.toString(depths)));
		}
	}

	@Test
	public void objectViewerFogDarkensAndBlurLeavesTrails() throws Exception {
		int[] clear = null, fogged = null;
		for (int fog = 0; fog < 2; fog++) {
			Harness h = objectViewer(0, 1, 0, 0, 0, fog);
			int[] frame = h.frame();
			if (fog == 0) clear = frame;
			else fogged = frame;
		}
		assertEquals(BACKGROUND, clear[0]);
		assertTrue(brightness(fogged) < brightness(clear));
		for (int i = 0; i < clear.length; i++) {
			// Fog may only lower each pixel's green, never raise it.
			assertTrue((fogged[i] >> 8 & 255) <= (clear[i] >> 8 & 255));
		}

		Harness h = objectViewer(0, 1, 0, 0, 1, 0);
		int[] first = h.frame();
		int[] second = h.frame();
		// With blur, Harness.frame halves the previous frame instead of copying the background.
		// The first buff is all zeros, so an empty corner stays 0, not BACKGROUND.
		assertEquals(0, second[0]);
		int trails = 0;
		for (int i = 0; i < first.length; i++) {
			// The mask clears each channel's low bit so the shift cannot carry it into the channel
			// below: 0x0181ff gives 0x00407f. A pixel that equals its halved predecessor held a
			// trail and was not drawn over.
			if (first[i] != 0 && second[i] == (first[i] & 0xfefefe) >> 1) trails++;
		}
		assertTrue(trails > 100);
	}

	@Test
	public void walkThroughBuildsTheWorldAndMovesOnItsKeyframes() throws Exception {
		Harness h = walkThrough(0);
		anfy3d a = h.applet;
		assertEquals(250, a.faceCounts[0]);
		assertTrue(a.vertexCounts[0] > 0 && a.vertexCounts[0] <= 1000);
		int[] frame = null;
		float[] pose = null;
		for (int i = 0; i < 30; i++) {
			// Cloned so the comparison sees the old pose even if animate writes into the same
			// array.
			float[] before = a.cameraPoses[0].clone();
			frame = h.frame();
			assertFalse(Arrays.equals(before, a.cameraPoses[0]));
			pose = a.cameraPoses[0];
		}
		assertEquals(BACKGROUND, frame[W - 1]);
		// Top right is sky, bottom left is ground.
		assertNotEquals(BACKGROUND, frame[(H - 1) * W]);

		Harness foggy = walkThrough(1);
		int[] fogged = null;
		for (int i = 0; i < 30; i++) {
			fogged = foggy.frame();
		}
		// A zero tolerance demands the same pose, so keyframe motion must not depend on fog.
		assertArrayEquals(pose, foggy.applet.cameraPoses[0], 0);
		assertTrue(brightness(fogged) < brightness(frame));
		for (int i = 0; i < frame.length; i++) {
			assertTrue((fogged[i] >> 8 & 255) <= (frame[i] >> 8 & 255));
		}
	}

	@Test
	public void shadowPassWritesFaceKeysAndMaterial12DarkensWhatLiesInShadow() throws Exception {
		Set<Integer> palette = new HashSet<Integer>(), halves = new HashSet<Integer>();
		for (int[] colours : new int[][] {greens(16, 1), greens(8, 1), greens(4, 201)}) {
			for (int colour : colours) {
				palette.add(colour);
				halves.add((colour & 0xfefefe) >> 1);
			}
		}
		for (int run = 0; run < 4; run++) {
			// Runs 0 to 3 give modes 1, 2, 1, 2 with layouts 0, 0, 1, 1.
			int mode = 1 + run % 2, layout = run / 2;
			Harness h = objectViewer(mode, layout, 0, 0, 0, 0);
			anfy3d a = h.applet;
			assertEquals(12, a.materials[0][0]);
			int[] frame = null;
			for (int i = 0; i < 3; i++) {
				frame = h.frame();
			}
			// The shadow buffer side the test reads for each mode.
			int side = mode == 1 ? 256 : 128;
			int keys = 0, empty = 0;
			for (int i = 0; i < side * side; i++) {
				int key = a.shadowBuffer[i];
				if (key == -1) {
					empty++;
				} else {
					// A key packs the object in its high 16 bits and the face in its low 16:
					// 0x00030005 is face 5 of object 3. -1 is the fill that Harness.frame writes.
					assertTrue(key >> 16 < a.objectCount && (key & 0xffff) < a.faceCounts[key >> 16]);
					keys++;
				}
			}
			assertTrue(keys > 100 && empty > 100);
			int lit = 0, shadowed = 0;
			for (int p : frame) {
				if (palette.contains(p)) lit++;
				else if (halves.contains(p)) shadowed++;
			}
			String label = "mode " + mode + " layout " + layout + ": lit " + lit + ", shadowed " + shadowed;
			if (layout == 0) {
				// The sheet alone must cast almost no shadow: 2000 lit pixels allow at most 99
				// halved ones.
				assertTrue(label, lit > 1000 && shadowed * 20 < lit);
			} else {
				assertTrue(label, lit > 1000 && shadowed > 100);
			}
		}
	}

	@Test
	public void mirrorFaceShowsWhatItsCameraDrew() throws Exception {
		Harness h = objectViewer(0, 0, 0, 0, 0, 0);
		anfy3d a = h.applet;
		// A torus with material type 10 becomes the mirror; its camera draws 128 x 128 into
		// shadowBuffer.
		int torus = a.enjy.make_torus(70, 10, 25, 6, a.add_material(10, 0));
		int camera = a.add_camera(a.shadowBuffer, 128, 128);
		a.set_camera(camera, 0, 0, 80);
		a.set_target(camera, 0, 0, 0);
		// Both camera and target follow the torus, so the view turns with it.
		a.set_camera_parent(camera, torus);
		a.set_target_parent(camera, torus);
		a.set_mirror(1, camera, torus);
		place(a, torus, 0.3f, 0, 0, 300);
		a.initialize_sort(0, 512);
		int[] frame = null;
		for (int i = 0; i < 3; i++) {
			frame = h.frame();
		}
		Set<Integer> seen = new HashSet<Integer>();
		for (int i = 0; i < 128 * 128; i++) {
			seen.add(a.shadowBuffer[i]);
		}
		Set<Integer> sheet = new HashSet<Integer>();
		for (int colour : greens(16, 1)) sheet.add(colour);
		// The mirror camera saw the sheet.
		assertTrue(seen.stream().anyMatch(sheet::contains));
		// Harness.frame clears the mirror buffer to 0x101010, so that colour on screen shows the
		// mirror face mapped the buffer.
		assertTrue(Arrays.stream(frame).anyMatch(p -> p == 0x101010));
		// frame hides the mirror object for its own pass and must then restore it.
		assertEquals(1, a.objectActive[torus]);
	}

	@Test
	public void everyMaterialTypeDrawsOnAFace() throws Exception {
		Harness h = objectViewer(0, 0, 0, 0, 0, 0);
		anfy3d a = h.applet;
		a.backgroundPixels = new int[a.npixels];
		// A known background lets types that mix with what lies behind be checked by value.
		Arrays.fill(a.backgroundPixels, 0x008040);
		h.frame();
		a.set_active_obj(0, 0);
		int previous = -1;
		for (int type = 0; type <= 14; type++) {
			int torus = a.enjy.make_torus(40, 15, 20, 8, a.add_material(type, 0));
			place(a, torus, 1.2f, 0, 0, 100);
			// Hiding the previous torus leaves only the new one to compare.
			if (previous >= 0) a.set_active_obj(previous, 0);
			previous = torus;
			a.initialize_sort(0, 512);
			int[] drawn = draw(a);
			a.set_active_obj(torus, 0);
			int[] empty = draw(a);
			// Re-enabled so the next pass can hide it as the previous torus.
			a.set_active_obj(torus, 1);
			assertTrue("type " + type, differing(drawn, empty) > 20);
			for (int i = 0; i < drawn.length; i++) {
				if (drawn[i] == empty[i]) continue;
				if (type == 4) {
					// Type 4 pixels must keep the background's blue 0x40 with green at 0xff.
					assertEquals(0xff40, drawn[i] & 0xffff);
				} else if (type == 5) {
					assertTrue((drawn[i] & 255) > 0 && (drawn[i] & 255) <= 0x20);
					assertTrue((drawn[i] >> 8 & 255) >= 0x80);
				}
			}
		}
	}

	@Test
	public void cameraTurnsToItsTargetOnEverySide() throws Exception {
		Harness h = objectViewer(0, 0, 0, 0, 0, 0);
		anfy3d a = h.applet;
		a.set_active_obj(0, 0);
		int torus = a.enjy.make_torus(40, 15, 20, 8, 0);
		a.initialize_sort(0, 512);
		float[][] targets = {{0, 0, 200}, {0, 0, -200}, {200, 0, 0}, {-200, 0, 0}, {140, 0, 140}};
		for (float[] t : targets) {
			// The camera sits at the origin each time, and both the target and the torus are put
			// in one of five directions, including straight behind.
			a.set_camera(0, 0, 0, 0);
			a.set_target(0, t[0], t[1], t[2]);
			place(a, torus, 0, t[0], t[1], t[2]);
			int[] frame = draw(a);
			// State 0 means the torus lies wholly in view;
			// objectsOutsideTheViewAreDroppedAndEdgeObjectsClipped shows 1 for clipped and 2 for
			// dropped.
			assertEquals(Arrays.toString(t), 0, a.frustumStates[torus]);
			assertNotEquals(Arrays.toString(t), BACKGROUND, frame[H / 2 * W + W / 2 + 30]);
		}
	}

	@Test
	public void nearerFacesAreDrawnOverFartherOnes() throws Exception {
		Harness h = objectViewer(0, 0, 0, 0, 0, 0);
		anfy3d a = h.applet;
		int near = a.enjy.make_lenzuolo(40, 40, 4, 4, 2);
		place(a, 0, 0, 0, 0, 250);
		place(a, near, 0, 0, 0, 100);
		a.initialize_sort(0, 512);
		a.set_camera(0, 0, 0, 0);
		int[] frame = draw(a);
		int centre = frame[H / 2 * W + W / 2];
		// Blue 201 is the cyan greens, so the nearer sheet won at the centre.
		assertEquals(201, centre & 255);
		a.set_active_obj(near, 0);
		// Once the near sheet is hidden, the farther object's blue 1 shows.
		assertEquals(1, draw(a)[H / 2 * W + W / 2] & 255);
	}

	@Test
	public void objectsOutsideTheViewAreDroppedAndEdgeObjectsClipped() throws Exception {
		Harness h = objectViewer(0, 0, 0, 0, 0, 0);
		anfy3d a = h.applet;
		a.set_camera(0, 0, 0, 0);
		place(a, 0, 0, 0, 0, -100);
		int[] behind = draw(a);
		assertEquals(2, a.frustumStates[0]);
		// Behind the camera, nothing at all is drawn.
		assertTrue(Arrays.stream(behind).allMatch(p -> p == BACKGROUND));
		place(a, 0, 0, 80, 0, 150);
		int[] edge = draw(a);
		assertEquals(1, a.frustumStates[0]);
		// Shifted right, the object reaches the right edge and is clipped there, while the left
		// edge stays empty.
		assertNotEquals(BACKGROUND, edge[H / 2 * W + W - 2]);
		assertEquals(BACKGROUND, edge[H / 2 * W]);
	}

	@Test
	public void texturesLoadIntoIndicesAndPalette() throws Exception {
		Harness h = harness();
		anfy3d a = h.applet;
		int[] palette = {0xffffff, 0x000000, 0x808080, 0x204060, 0xc0c000};
		String big = h.gif("big.gif", 128, palette, (x, y) -> (x * 3 + y) % 5);
		String small = h.gif("small.gif", 64, palette, (x, y) -> (x + y * 2) % 5);
		a.initialize_managers();
		int b = a.add_texture(big, 0);
		int s = a.add_texture(small, 0);
		int sorted = a.add_texture(big, 1);
		// packaged.gif, a class resource of the tests, holds the picture of small.gif.
		int packaged = a.add_texture("packaged.gif", 0);
		assertArrayEquals("a class resource loads as a file does", a.textures[s], a.textures[packaged]);
		assertArrayEquals(a.palettes[s], a.palettes[packaged]);
		for (int y = 0; y < 128; y++) {
			for (int x = 0; x < 128; x++) {
				int colour = palette[(x * 3 + y) % 5];
				// Textures are stored with a row stride of 256, whatever their size.
				assertEquals(colour, a.palettes[b][a.textures[b][y * 256 + x]]);
				assertEquals(colour, a.palettes[sorted][a.textures[sorted][y * 256 + x]]);
				// The 64-pixel texture comes back doubled: pixel (x, y) takes source pixel (x / 2,
				// y / 2).
				assertEquals(palette[(x / 2 + y / 2 * 2) % 5], a.palettes[s][a.textures[s][y * 256 + x]]);
			}
		}
		for (int i = 1; i < 256; i++) {
			// The sorted texture's palette must ascend by square, with white last.
			assertTrue(square(a.palettes[sorted][i - 1]) <= square(a.palettes[sorted][i]));
		}
		assertEquals(0xffffff, a.palettes[sorted][255]);

		BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		for (int i = 0; i < 64 * 64; i++) {
			image.setRGB(i % 64, i / 64, i * 4099);
		}
		String many = "many.png";
		ImageIO.write(image, "png", new File(h.folder, many));
		Throwable[] thrown = new Throwable[1];
		Thread loader = new Thread(() -> a.add_texture(many, 0));
		loader.setUncaughtExceptionHandler((t, e) -> thrown[0] = e);
		a.animThread = loader;
		// The loader runs as animThread. The test expects it to end by ThreadDeath, within ten
		// seconds, after exactly one status text.
		loader.start();
		loader.join(10000);
		assertFalse(loader.isAlive());
		// The message shows whatever was thrown instead.
		assertTrue(String.valueOf(thrown[0]), thrown[0] instanceof ThreadDeath);
		assertEquals(1, h.statuses.size());

		int missing = a.add_texture("missing.gif", 0);
		assertArrayEquals("a missing texture stays blank", new int[256], a.palettes[missing]);
		// After the one status of the loader thread, a missing file must add 25 more.
		assertEquals(26, h.statuses.size());
	}

	@Test
	public void objectFileWithoutTheHeaderIsRefused() throws Exception {
		Harness h = harness();
		h.applet.initialize_managers();
		String name = h.file("plain.3d", new byte[] {0, 0, 0, 1, 0, 0, 0, 0});
		assertEquals(-1, h.applet.load_object(name, 0));
		// A refused file must not add an object.
		assertEquals(0, h.applet.objectCount);
	}
}
