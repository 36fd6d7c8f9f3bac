/*
 * Renders a software 3D scene into an int RGB pixel array every frame and shows it through an
 * animated MemoryImageSource, or through an anfy image producer when that is unavailable, with an
 * optional animated GIF and scrolling text composited over it in a back buffer. init reads the
 * applet parameters, sizes buff and the image source, sets up the scroller and picks the scene
 * object by the mode parameter; start launches the thread whose run calls appletrun. appletrun
 * lets the scene fill the parallel per-object, light, material, texture and camera arrays through
 * the add_ and set_ methods, then loops: clear or blur buff, animate, optional mirror or shadow
 * pass, handle_objects, render_objects, producefixed, doublebuf, waitsync.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Container;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.DirectColorModel;
import java.awt.image.ImageObserver;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
* Main animation class
*
*/
public class anfy3d extends Applet implements Runnable, ImageObserver {

	/**
	 * Set from a parameter in init; when true, mouseDown and mouseMove pass the pointer position
	 * on to the active scene object.
	 */
	boolean mouseControl;
	// フレーム間の待ち時間 (ms)
	int frameSpeed = 10;

	// 前回の同期待機の時刻
	long loopStartTime;
	// アプレットのスレッド
	Thread animThread;
	// 表示時に拡大・縮小する大きさ
	int scaledWidth;
	int scaledHeight;
	// 内部で使う Toolkit
	Toolkit toolkit;
	// ダブルバッファに描き込む元の画像
	private Image bufferImage;
	// ダブルバッファ用の画像オブジェクト
	private Image backBuffer;
	// 本体ダブルバッファのグラフィクス
	private Graphics backGraphics;
	// アニメ画像のフレームの準備完了
	boolean aniFrameReady = false;
	// フレームの準備を待つかどうか
	boolean aniWaiting = false;
	final String statusPrefix = decodeString("");
	boolean pausedFlag = false;
	// アニメ GIF のイメージ
	private Image aniGif;
	// アニメ GIF の X 座標
	int aniX;
	// アニメ GIF の Y 座標
	int aniY;
	int[] checkSeq = {};
	/**
	 * load_object XORs each object's two key words with keyX and keyY to get the amounts
	 * subtracted from the stored counts; appletrun also checks both with verifyChecksum right
	 * after enjy_init.
	 */
	int keyX;
	int keyY;
	int[] edgeTable = {};
	int[] faceTable = {};
	/**
	 * Clip planes set by initialize_sort; projection flags depths below nearPlane + 1 or above
	 * farPlane - 1, and depth sort keys are farPlane minus depth.
	 */
	int nearPlane;
	int farPlane;
	/**
	 * Nonzero turns on motion blur in appletrun's loop; appletrun resets it to 0 before the scene
	 * sets its effects, and blur_motion sets it.
	 */
	int blurAmount;
	/**
	 * When 1, handle_objects runs calc_fog on every visible object; set by set_fog.
	 */
	int fogMode;
	/**
	 * Mirror settings from set_mirror; when mirrorOn is nonzero, appletrun renders the view of
	 * mirrorCamera with mirrorObject hidden before the main pass.
	 */
	int mirrorOn;
	int mirrorCamera;
	int mirrorObject;
	/**
	 * Shadow settings from set_shadow. The mirror takes precedence: with mirrorOn nonzero the
	 * shadow pass is skipped that frame. shadowMapMode picks the lightmap addressing in
	 * triangle8_texture_shadow_clip.
	 */
	int shadowOn;
	int shadowCamera;
	int shadowMapMode;
	/**
	 * Flare corner records for draw_light, laid out like vertexA; only the first four slots are
	 * filled.
	 */
	int[] flareVertexA = new int[6];
	int[] flareVertexB = new int[6];
	int[] flareVertexC = new int[6];
	/**
	 * Scratch for the eight bounding-box corners in frustum_object, three floats each.
	 */
	float[] frustumCorners = new float[24];
	/**
	 * 1000 random 16.16 offsets from calc_liquid, read cyclically by calc_liquid_mapping.
	 */
	int[] liquidHeights;
	/**
	 * Read cursor into liquidHeights for the first coordinate; calc_liquid_mapping advances it per
	 * processed vertex, wraps it after 999 and keeps it across frames and objects, so the offsets
	 * shift from frame to frame.
	 */
	int liquidPosU;
	/**
	 * Four vertex indices per face; a triangle repeats its third index as the fourth, which
	 * render_faces and calc_normals detect by comparing the last two.
	 */
	int[][] faceVertexIndices;
	/**
	 * Vertex count per object; per-vertex arrays hold this many entries times their stride: 4 for
	 * vertices, normals and screen data, 2 for coordinate pairs, 1 for shades, clip bits and
	 * flags.
	 */
	int[] vertexCounts;
	/**
	 * Per-object matrix rebuilt each pass: the local matrix composed with every ancestor's by
	 * concatenate_objects, then with the camera by concatenate_camera.
	 */
	float[][] concatMatrices;
	/**
	 * Texture used as the second texture by materials 2, 8 and 13 and for light flares;
	 * initialize_lighttables also blends every palette with this texture's palette.
	 */
	int envTextureIndex;
	/**
	 * Second texture for material 3.
	 */
	int altTextureIndex;
	int lightCount;
	float[][] lightLocalPositions;
	float[][] lightLocalTargets;
	/**
	 * Camera-space position and target of each light, recomputed by animate_light each pass; the
	 * lightLocal arrays keep the values passed when the light was added.
	 */
	float[][] lightPositions;
	float[][] lightTargets;
	/**
	 * Local matrix set by set_light_matrix; lightConcatMatrices holds it composed with the parent
	 * object's world matrix and then the camera matrix.
	 */
	float[][] lightMatrices;
	float[][] lightConcatMatrices;
	/**
	 * Per-light scale used by calc_gouraud; lightExponent is the width of the highlight in
	 * calc_phong_gauss, where a larger value gives a wider spot.
	 */
	float[] lightIntensity;
	float[] lightExponent;
	/**
	 * Type 1 comes from add_ambient_light and feeds calc_gouraud, calc_phong_env and
	 * calc_phong_gauss as a direction from target to position; type 2 comes from add_dinamic_light
	 * and is drawn as a depth-sorted flare by draw_light.
	 */
	byte[] lightTypes;
	/**
	 * Object index whose world matrix the light follows, or -1 for none.
	 */
	int[] lightParents;
	int materialCount;
	/**
	 * Each entry is {type, texture index, vertex flag bits}: type picks the rasterizer case in
	 * render_faces, and the flag bits pick the per-vertex passes in handle_objects.
	 */
	int[][] materials;
	int cameraCount;
	/**
	 * Index of the active camera; projection, frustum tests, setup_camera and the render methods
	 * read the camera's size, pose and target through it.
	 */
	int viewIndex;
	/**
	 * Per camera: eye x, y, z, then target x, y, z.
	 */
	float[][] cameraPoses;
	/**
	 * Rebuilt by setup_camera on every pass. Like every 12-float matrix here, entries 0 to 8 are
	 * the rotation, applied as x' = x*m0 + y*m3 + z*m6 + m9, and entries 9 to 11 the translation;
	 * cameraTempMatrix is scratch for it.
	 */
	float cameraMatrix[] = new float[12];
	float cameraTempMatrix[] = new float[12];
	/**
	 * Per camera: the pixel array it renders into, held by reference.
	 */
	int[][] cameraTargets;
	/**
	 * Per camera: width and height of its target.
	 */
	int[][] cameraSizes;
	/**
	 * Applet size captured in scrollinitial; text positions, wrapping and the wave tables are
	 * computed against it.
	 */
	int scrollerWidth;
	int scrollerHeight;
	/**
	 * Baseline y of the horizontal text, clamped in scrollinitial so the whole line fits.
	 */
	int textBaseY;
	/**
	 * Pixel width of loadedText; scrollX restarts once it drops below minus this value.
	 */
	int textWidth;
	/**
	 * Font metrics for scroll style 0; together they size the wave scratch strip.
	 */
	int fontHeight;
	int descent;
	/**
	 * Text for style 0: one line, with line breaks turned into spaces.
	 */
	String loadedText;
	/**
	 * Read from a parameter in scrollinitial, 0 when absent.
	 */
	int scrollSpeed;
	// スクロールテキストを描くかどうか
	boolean scrollerOn;
	/**
	 * When true, each text draw is preceded by a copy in shadowColor one pixel right and one down.
	 */
	boolean textShadow;
	Color textColor;
	Color shadowColor;
	Font font;
	/**
	 * Wave settings for scroll style 0: amplitude in pixels, phase step per frame and degrees per
	 * column. A zero amplitude turns the wave off and leaves the wave tables unallocated.
	 */
	int waveAmplitude;
	int waveSpeed;
	int waveFrequency;
	/**
	 * Start offset into waveRows and waveBackShifts; starts at 360, drops by waveSpeed each frame
	 * and has 360 added when it goes negative.
	 */
	int wavePhase;
	/**
	 * Per column, the row where the wave places the text strip, and that row minus scaledHeight.
	 */
	int[] waveRows;
	int[] waveBackShifts;
	/**
	 * Lines for styles 1 to 3; null when loading failed.
	 */
	String[] lineTexts;
	/**
	 * 0 horizontal, 1 vertical, 2 zoom with growing fonts, 3 zoom with shrinking fonts.
	 */
	int scrollType;
	/**
	 * Number of fonts in fontTable, maxFontSize minus minFontSize.
	 */
	int fontSteps;
	Font[] fontTable;
	/**
	 * Bounce height in pixels for horizontal text, 0 for none.
	 */
	private int bounceHeight;
	int horizY;
	/**
	 * Bounce phase and its step per frame.
	 */
	int bounceAngle;
	int bounceStep;
	/**
	 * Vertical scroll offset, grown by scrollSpeed each frame.
	 */
	int scrollY;
	int lineSpacing;
	/**
	 * Left x of each centred line for vertical scrolling.
	 */
	int lineX[];
	/**
	 * Font index of the zoom styles and the line currently being zoomed.
	 */
	int zoomFontIndex;
	int lineIndex;
	/**
	 * Centre of the scroller area, the anchor of the zoomed text.
	 */
	float centerX;
	float centerY;
	/**
	 * Height of the wave scratch strip, and the one-row-shorter height copied back out of it.
	 */
	int copyHeight;
	int copyLength;

	/**
	 * Always returns true, so AWT keeps sending updates for every image. For aniGif, aniFrameReady
	 * is set only when infoflags is exactly FRAMEBITS, the value reported when another frame of a
	 * multi-frame image has been completed.
	 */
	public boolean imageUpdate(final Image image, final int infoflags, final int x, final int y, final int width, final int height) {
		if (image == aniGif) {
			if (infoflags == ImageObserver.FRAMEBITS) {
				aniFrameReady = true;
			}
			return true;
		}
		return true;
	}

	/**
	 * In waiting mode it wakes monitor waiters and polls every 8 ms until imageUpdate reports a
	 * new GIF frame, then clears the flag so the next call waits for the frame after it; the
	 * rendering thread is held here, so the animation runs no faster than the GIF. It then draws
	 * the current GIF image onto the back buffer.
	 */
	public synchronized void prepaniframe() {
		// アニメ GIF のフレームを待つ場合
		if (aniWaiting) {
			// 待機をしているスレッドに処理を委ねる
			notifyAll();
			// フレームの準備ができるまでここで待機する
			while (!aniFrameReady) {
				Thread.yield();
				try {
					Thread.sleep(8);
				} catch (final InterruptedException e) {
				}
			}
			// フラグを戻す
			aniFrameReady = false;
		}
		// Drawn after the rendered frame and before the scroller, so the text stays on top of the
		// GIF.
		backGraphics.drawImage(aniGif, aniX, aniY, this);
	}

	/**
	 * Starts loading aniGif and, only for the animated image source, sleeps three times 100 ms and
	 * reports whether imageUpdate flagged a GIF frame in that time; appletrun stores the answer in
	 * aniWaiting. With the fallback source it always returns false, so prepaniframe does not wait.
	 */
	public synchronized boolean CheckAniGIF() {
		prepareImage(aniGif, this);
		// アニメ GIF モードならフレームが届くかを確かめる
		if (animatedSource) {
			for (int i = 0; i < 3; i++) {
				notifyAll();
				Thread.yield();
				try {
					Thread.sleep(100);
				} catch (final InterruptedException e) {
				}
			}
			if (aniFrameReady) {
				return true;
			}
			return false;
		}
		return false;
	}

	// 画像ローダー
	Image loadImage(final String s) {
		// Repeats the same call once if a NoSuchMethodError escapes; a second one propagates. The
		// result is null when both the resource and the URL paths fail.
		try {
			return loadImageFromUrl(s);
		} catch (NoSuchMethodError no) {
			return loadImageFromUrl(s);
		}
	}

	/**
	 * Resolves the name against the document base and first looks for a class resource of that
	 * name; only when that yields no image does it fetch the URL, then it waits until the width is
	 * known. On success it records the size in imageWidth and imageHeight, which load_GIF_texture
	 * reads right after the call, so those fields describe the last image loaded.
	 */
	synchronized Image loadImageFromUrl(final String s) {
		URL url = null;
		Image image = null;
		try {
			// 基点パスと読み込まれる画像ファイル名からロードするためのオブジェクトのパス
			url = new URL(getDocumentBase(), s);
		} catch (final MalformedURLException mue) {
		}
		// リソースとして読めればそのデータからイメージを作る
		try {
			try {
				// First source: a resource next to this class, read whole in 512-byte chunks. A
				// failed read drops the data, and the URL path below is tried instead.
				final InputStream inputStream = getClass().getResourceAsStream(s);
				if (inputStream != null) {
					final ByteArrayOutputStream stream = new ByteArrayOutputStream(1024);
					byte chunk[] = new byte[512];
					boolean done = false;
					byte data[] = null;
					try {
						while (!done) {
							int read = inputStream.read(chunk, 0, 512);
							if (read != -1) {
								stream.write(chunk, 0, read);
								stream.flush();
							} else {
								done = true;
							}
						}
						data = stream.toByteArray();
						stream.close();
						inputStream.close();
					} catch (final IOException ioe) {
						data = null;
					}
					System.gc();
					if (data != null) {
						// 読み込んだデータをイメージデータ形式に変換
						image = getToolkit().createImage(data);
						prepareImage(image, this);
					}
				}
			} catch (final NoSuchMethodError nsme) {
				// getResourceAsStream が使えない場合
			}
		} catch (final SecurityException se) {
			// getResourceAsStream が許可されない場合
		}
		// URL からの読み込みの場合
		if (image == null && url != null) {
			int i = 0;
			// Up to five URL attempts, alternating Toolkit.getImage on even counts and getImage on
			// odd ones: Toolkit, Applet, Toolkit, Applet, Toolkit. A tracker error discards the
			// image and moves to the next attempt, and success sets i to 6 to leave the loop.
			while (i < 5) {
				try {
					if (i % 2 == 0) {
						// Toolkit による読み込み
						image = Toolkit.getDefaultToolkit().getImage(url);
					} else {
						// Applet 標準の読み込み
						image = getImage(url);
					}
					i++;
					// イメージデータが実際に使えるかどうか試すため
					final MediaTracker tracker = new MediaTracker(this);
					// Wakes threads waiting on this applet's monitor before this thread blocks on
					// the tracker.
					notifyAll();
					Thread.yield();
					try {
						// 読み込み可能かどうかテストする
						tracker.addImage(image, 0);
						// Blocks until the image has finished loading or failed; an interrupt
						// discards the image.
						tracker.waitForID(0);
					} catch (final InterruptedException ie) {
						// 割り込まれた場合
						image = null;
					}
					if (tracker.isErrorID(0)) {
						image = null;
						// もう一方の読み込み方法で試す
						continue;
					}
					// 読み込めたのでループを抜ける
					i = 6;
				} catch (final NullPointerException npe) {
					System.gc();
				}
			}
		}
		// 読み込み失敗の場合
		if (image == null) {
			// Every attempt failed: a status line naming the file is shown 25 times at 250 ms
			// intervals, about 6.25 seconds, before null is returned.
			for (int i = 0; i < 25; i++) {
				showStatus((new StringBuffer(decodeString(""))).append(s).append(decodeString("")).toString());
				try {
					Thread.sleep(250L);
				} catch (final InterruptedException ie) {
				}
			}
			return null;
		} else {
			// getWidth returns -1 while the size is still unknown, so this polls every 100 ms
			// until it is known.
			while (image.getWidth(this) < 0) {
				notifyAll();
				Thread.yield();
				try {
					Thread.sleep(100L);
				} catch (final InterruptedException ie) {
				}
			}
		}
		// Shared result fields; the next load overwrites them.
		imageWidth = image.getWidth(this);
		imageHeight = image.getHeight(this);
		return image;
	}

	// 画像を取出す
	void grabPixels(final Image image, final int x, final int y, final int width, final int height, final int[] buf, final int n, final int width2) {
		// Copies the width by height rectangle at x, y of image into buf from index n, with width2
		// entries per row, as default-RGB ints. An interrupt leaves buf partly filled and is not
		// passed on.
		final PixelGrabber grabber = new PixelGrabber(image, x, y, width, height, buf, n, width2);
		try {
			grabber.grabPixels();
		} catch (final InterruptedException ie) {
		}
	}

	// 自動的に呼ばれる paint メソッド
	public final void paint(final Graphics g) {
		// Nothing is drawn until createImageSource has made bufferImage; after that every repaint
		// recomposites through doublebuf, so a system repaint also advances the scroller and may
		// wait for a GIF frame.
		if (bufferImage != null) {
			doublebuf(g);
		}
	}

	// 自動的に呼ばれる update メソッド
	public final void update(final Graphics g) {
		// Skips the background clear that the default update performs, going straight to the
		// double-buffered paint.
		paint(g);
	}

	// ダブルバッファを使って描画する
	public final void doublebuf(final Graphics g) {
		// Composes one screen frame in backBuffer: rendered image, then GIF frame, then scroll
		// text, then copies it to g. The image is copied 1:1 when its size equals the applet size;
		// otherwise it is stretched to scaledWidth by scaledHeight after prepscaled has waited for
		// the scaled version. Called from paint and once per frame from appletrun.
		if (imgWidth == scaledWidth && imgHeight == scaledHeight) {
			backGraphics.drawImage(bufferImage, 0, 0, this);
			if (aniGif != null) {
				prepaniframe();
			}
			if (scrollerOn) {
				scrolltext(backGraphics);
			}
			// The whole back buffer is drawn; its scratch rows below scaledHeight land outside the
			// applet's area.
			g.drawImage(backBuffer, 0, 0, this);
		} else {
			prepscaled();
			backGraphics.drawImage(bufferImage, 0, 0, scaledWidth, scaledHeight, this);
			if (aniGif != null) {
				prepaniframe();
			}
			if (scrollerOn) {
				scrolltext(backGraphics);
			}
			g.drawImage(backBuffer, 0, 0, scaledWidth, scaledHeight, this);
		}
	}

	// スケーリング時の処理待ち
	public synchronized void prepscaled() {
		// Requests a scaled version of bufferImage and yields until checkImage reports a finished
		// frame, all bits, an error or an abort; any other status keeps it spinning, so it depends
		// on the image source completing each scaled frame.
		int i = 0;
		prepareImage(bufferImage, scaledWidth, scaledHeight, this);
		notifyAll();
		// FRAMEBITS, ALLBITS, ERROR, ABORT のどれかが立つまで待つ
		while ((i & (ImageObserver.FRAMEBITS | ImageObserver.ALLBITS | ImageObserver.ERROR | ImageObserver.ABORT)) == 0) {
			Thread.yield();
			i = checkImage(bufferImage, scaledWidth, scaledHeight, this);
		}
	}

	// 同期待機処理
	public synchronized void waitsync() {
		// Paces the loop: after syncing the toolkit it sleeps until 10 ms have passed since
		// loopStartTime, at least 1 ms, restarts the clock, then sleeps frameSpeed more. Because
		// the clock restarts before the frameSpeed sleep, one frame takes about the larger of 10
		// ms and frameSpeed plus rendering plus 1 ms.
		Thread.yield();
		toolkit.sync();
		// Example: frameSpeed 5 and 3 ms of rendering give 8 ms elapsed, a 2 ms sleep and a 10 ms
		// period; frameSpeed 10 with 8 ms of rendering gives 18 ms, a 1 ms sleep and a 19 ms
		// period.
		final long l = 10 - (System.currentTimeMillis() - loopStartTime);
		if (l > 0L) {
			try {
				Thread.sleep(l);
			} catch (final InterruptedException e) {
			}
		} else {
			try {
				Thread.sleep(1);
			} catch (final InterruptedException i) {
			}
		}
		loopStartTime = System.currentTimeMillis();
		try {
			Thread.sleep(frameSpeed);
		} catch (final InterruptedException ie) {
		}
	}

	// Applet の破棄時に呼ばれる destroy メソッド
	public void destroy() {
		// Releases the GIF, the back buffer and its Graphics, hides ware and drops the references.
		// The animation thread is left alone here; stop is what ends it.
		if (aniGif != null) {
			aniGif.flush();
		}
		aniGif = null;
		if (backBuffer != null) {
			backBuffer.flush();
		}
		backBuffer = null;
		if (backGraphics != null) {
			backGraphics.dispose();
		}
		backGraphics = null;
		if (ware != null) {
			ware.hide();
		}
		ware = null;
		System.gc();
	}

	// Applet が開始時に呼ばれる start メソッド
	public void start() {
		// A second start while a thread is recorded does nothing; after stop has cleared
		// animThread, start launches a fresh run, and appletrun sets the scene up again from the
		// beginning.
		if (animThread == null) {
			animThread = new Thread(this);
			animThread.start();
		}
	}

	// Applet が停止時に呼ばれる stop メソッド
	public void stop() {
		// From another thread this ends the animation with Thread.stop and clears animThread,
		// which also ends appletrun's loop. It is also reached from the animation thread itself,
		// after appletrun returns and from the load, texture and check failures called from
		// appletrun, in which case Thread.stop is applied to the calling thread.
		if (animThread != null && animThread.isAlive()) {
			animThread.stop();
		}
		animThread = null;
	}

	// ステータス表示を繰り返す無限ループ
	private final void reportInvalid() {
		// Never returns: it repeats one status message every 500 ms. Called from init, it keeps
		// init from finishing, so none of the later setup runs.
		while (true) {
			showStatus(decodeString(""));
			try {
				Thread.sleep(500L);
			} catch (final InterruptedException e) {
			}
		}
	}

    /**
     * Built in createImageSource with the same size, colour model and buff as memorySource when
     * animatedSource stays false; producefixed then calls startProduction with its getConsumer()
     * each frame.
     */
    anfy anfySource;

    /**
     * Animated source over buff; producefixed calls newPixels on it every frame. Null when the
     * fallback producer is used.
     */
    MemoryImageSource memorySource;

    /**
     * True only when the animated MemoryImageSource was set up; it decides producefixed's path and
     * whether CheckAniGIF tests for GIF frames.
     */
    boolean animatedSource = false;

    Color backgroundColor;


    String gcIntervalParam;
    String priorityParam;

    /**
     * Frames between periodic System.gc calls; a negative value is raised to 0. With 0 the
     * counter, incremented before its test, is already 1 at the first comparison and keeps
     * growing, so no periodic collection takes place in practice.
     */
    int gcInterval;
    // 线程优先级
    int threadPriority;

    /**
     * Created hidden in init; mouseDown shows it when isLocalHost is false and calls its dck
     * before opening a link.
     */
    Lware ware;

    // 图像源宽高
    int imgWidth;
    int imgHeight;

    /**
     * 0 builds an anfy3ds0 scene object, any other value an anfy3ds1; every later scene call tests
     * mode to choose between enjy and enjy2.
     */
    int mode;

    // 绘制图片缓冲区
    int buff[];

    /**
     * Set in init from the document's protocol and host and the host list parameter; mouseDown
     * opens the link only when it is true and shows ware otherwise.
     */
    boolean isLocalHost = false;
    /**
     * Click target resolved against the document base; null when the parameter is missing, matches
     * a decoded keyword or is malformed.
     */
    URL linkUrl;
    boolean openInTarget = false;
    /**
     * Enclosing Frame found in init; its cursor shows wait during setup and then a hand or the
     * default cursor.
     */
    Frame pFrame;

    /**
     * Status line text shown by mouseEnter, read from a parameter in init.
     */
    String statusText;

    int[] table = {};

    /**
     * Static flag; while it is true, each mouseDown adds one to anfy3ds0.counter.
     */
    public static boolean toggled;

    /**
     * Reads the applet parameters and builds everything the loop needs before start: link and host
     * test, optional GIF, buff and its image source, the scroller, the back buffer, pacing values
     * and the scene object chosen by mode. Numeric parameters read with Integer.valueOf must be
     * present and numeric, since a missing or malformed value throws NumberFormatException out of
     * init.
     */
    public void init() {
        // Null layout and an explicit addNotify create the peer now, so createImage and
        // getGraphics, used later in init and in scrollinitial, have a native component.
        this.setLayout(null);
        this.addNotify();
        toolkit = this.getToolkit();

        statusText = this.getParameter(decodeString(""));

        // This parameter must be present and start with the decoded prefix; otherwise
        // reportInvalid takes over the init thread and never returns.
        String surl = this.getParameter(decodeString(""));
        if (surl == null) {
            this.reportInvalid();
        } else if (!surl.startsWith(decodeString(""))) {
            this.reportInvalid();
            if (anfy3ds0.counter != 0) {
                toggled = !toggled;
                this.reportInvalid();
            }
        }

        // Created at once and kept hidden until mouseDown shows it.
        ware = new Lware(this, decodeString(""));
        ware.hide();

        String host;
        // Protocol and host of the document base; a SecurityException gives a substitute protocol
        // and an empty host, which the test below treats as local.
        try {
            host = this.getDocumentBase().getProtocol();
        } catch (SecurityException sc) {
            host = decodeString("");
        }

        String host1;
        try {
            host1 = this.getDocumentBase().getHost();
        } catch (SecurityException sc) {
            host1 = "";
        }

        host1.toLowerCase();
        host.toLowerCase();
        // Local when the protocol matches one decoded value, the host is empty, or it starts with
        // or equals two other decoded values; in that case the host list is not consulted.
        if (host.equals(decodeString("")) || host1.length() < 1 || host1.startsWith(decodeString(""))
                || host1.equals(decodeString(""))) {
            isLocalHost = true;
        } else {
            // Otherwise a leading decoded prefix is cut by dropping the first four characters of
            // the host before comparing it.
            if (host1.startsWith(decodeString(""))) {
                host1 = host1.substring(4);
            }

            // 主机名每隔5个字符把'0'换成'1'
            int len = host1.length();
            if (len > 0) {
                char ar[];
                ar = new char[len];
                host1.getChars(0, len, ar, 0);
                // Only positions 0, 5, 10 and so on are examined; for example 0abcd0x becomes
                // 1abcd1x, while a 0 at position 2 is kept.
                for (int i1 = 0; i1 < len; i1 += 5) {
                    if (ar[i1] == '0') {
                        ar[i1] = '1';
                    }
                }

                host1 = new String(ar);
            }

            // 以'+'分隔的主机列表
            String hosts = this.getParameter(decodeString(""));

            // A list of five characters or fewer is ignored, leaving isLocalHost false.
            if (hosts != null && hosts.length() > 5) {
                hosts.toLowerCase();

                // Entries are separated by '+': cou becomes the number of entries and arr the end
                // index of each. For a.com+b.org, cou is 2 and arr is {5, 11}, giving a.com and
                // b.org.
                int cou = 1;

                try {
                    for (int j = 0; j < hosts.length(); j++) {
                        if (hosts.charAt(j) == '+') {
                            ++cou;
                        }
                    }
                } catch (StringIndexOutOfBoundsException sex) {
                }

                int arr[] = new int[cou];

                if (cou == 1) {
                    arr[0] = hosts.length();
                } else {

                    int i1 = 0;
                    try {
                        for (int l = 0; l < hosts.length(); l++) {
                            if (hosts.charAt(l) == '+') {
                                arr[i1++] = l;
                            }
                        }

                    } catch (StringIndexOutOfBoundsException sex1) {
                    }

                    arr[i1] = hosts.length();
                }

                String tmp[];
                tmp = new String[cou];
                int i1 = 0;
                // Each entry runs from just after the previous '+' to its own end index, so two
                // adjacent '+' give an empty entry.
                for (int iie = 0; iie < cou; iie++) {
                    try {
                        tmp[iie] = hosts.substring(i1, arr[iie]);
                    } catch (StringIndexOutOfBoundsException s) {
                    }
                    i1 = arr[iie] + 1;
                }

                // 检测过程
                for (int m = 0; m < tmp.length; m += 1) {
                    // Each entry is passed through ware.dr and compared with the altered host
                    // name; any match sets isLocalHost.
                    if (host1.equals(ware.dr(tmp[m], 0, isLocalHost))) {
                        isLocalHost = true;
                    }
                }
            }
        }

        // 得到绘图区域
        scaledWidth = this.size().width;
        // Applet size, read here because the back buffer created below uses it.
        scaledHeight = this.size().height;

        // Optional click target, resolved against the document base; a malformed value leaves
        // linkUrl null, so clicks open nothing.
        String link = this.getParameter(decodeString(""));

        // 检测地址有效性
        if (link != null && !link.equalsIgnoreCase(decodeString(""))) {
            try {
                linkUrl = new URL(this.getDocumentBase(), link);
            } catch (MalformedURLException e) {
                linkUrl = null;
            }
        }

        String target = this.getParameter(decodeString(""));

        // openInTarget is set only when this parameter equals a decoded keyword, ignoring case;
        // mouseDown then passes another parameter to showDocument as the frame name.
        if (target != null && target.equalsIgnoreCase(decodeString(""))) {
            openInTarget = true;
        }

        // 获得Frame引用, 修改鼠标
        Container frame = this.getParent();
        // Walks up the container chain to the first Frame and puts a wait cursor on it until
        // appletrun finishes its setup.
        while (true) {
            if (frame instanceof Frame) {
                pFrame = (Frame) frame;
                pFrame.setCursor(Frame.WAIT_CURSOR);
                break;
            } else {
                frame = frame.getParent();
            }
        }

        String gifName = this.getParameter(decodeString(""));

        // The GIF is optional; its position parameters default to 0 and are read only when the
        // image loaded.
        if (gifName != null && !gifName.equalsIgnoreCase(decodeString(""))) {
            aniGif = this.loadImage(gifName);

            if (this.aniGif != null) {
                String gifx = this.getParameter(decodeString(""));
                if (gifx == null) {
                    gifx = "0";
                }
                // A non-numeric position throws NumberFormatException out of init.
                this.aniX = Integer.valueOf(gifx).intValue();

                String gify = this.getParameter(decodeString(""));
                if (gify == null) {
                    gify = "0";
                }
                this.aniY = Integer.valueOf(gify).intValue();
            }
        }

        // Size of the rendered image and of buff, which holds one 0xRRGGBB int per pixel, row by
        // row; 320 by 200 gives 64000 ints.
        this.imgWidth = Integer.valueOf(this.getParameter(decodeString(""))).intValue();
        this.imgHeight = Integer.valueOf(this.getParameter(decodeString(""))).intValue();
        this.npixels = this.imgWidth * this.imgHeight;

        // new buff
        this.buff = new int[this.npixels];
        for (int i2 = 0; i2 < this.npixels; i2++) {
            this.buff[i2] = 0;
        }

        // Image 初化
        try {
            // A NoSuchMethodError from the image source calls is retried once with the same call.
            this.createImageSource();
        } catch (NoSuchMethodError ex) {
            this.createImageSource();
        }

        // Must run before the back buffer is created, because it sets copyHeight for the wavy
        // scroller.
        this.scrollinitial();

        // 缓冲区设置
        this.backBuffer = this.createImage(this.scaledWidth, this.scaledHeight + this.copyHeight);
        this.backGraphics = this.backBuffer.getGraphics();

        gcIntervalParam = this.getParameter(decodeString(""));
        priorityParam = this.getParameter(decodeString(""));
        // Both values are required; a negative GC interval becomes 0 and the priority is clamped
        // to the Thread range 1 to 10 below.
        this.gcInterval = Integer.valueOf(gcIntervalParam).intValue();
        this.threadPriority = Integer.valueOf(priorityParam).intValue();

        if (this.gcInterval < 0) {
            this.gcInterval = 0;
        }
        // 线程优先级限制在 1..10
        if (this.threadPriority > 10) {
            this.threadPriority = 10;
        } else if (this.threadPriority < 1) {
            this.threadPriority = 1;
        }

        // 背景色 设置
        this.backgroundColor = new Color(255, 255, 255);

        // mouseControl is on only when this parameter equals a decoded keyword, ignoring case.
        String focus = this.getParameter(decodeString(""));

        if (focus != null && focus.equalsIgnoreCase(decodeString(""))) {
            this.mouseControl = true;
        } else {
            this.mouseControl = false;
        }

        // Required; only the scene object for this mode is created, and the other field stays
        // null.
        this.mode = Integer.valueOf(this.getParameter(decodeString(""))).intValue();

        if (this.mode == 0) {
            enjy = new anfy3ds0();
        } else {
            this.enjy2 = new anfy3ds1();
        }

        // Frame delay in milliseconds for waitsync, 10 when the parameter is absent.
        String delayText = this.getParameter(decodeString(""));
        if (delayText == null) {
            delayText = "10";
        }

        this.frameSpeed = Integer.valueOf(delayText).intValue();
    }

    /**
     * Builds the producer that turns buff into bufferImage. The animated MemoryImageSource is
     * tried unless a system property, or its substitute when reading it is not permitted, starts
     * with a decoded prefix; setAnimated and setFullBufferUpdates throw NoSuchMethodError on
     * runtimes without them, which leaves animatedSource false.
     */
    void createImageSource() {
        // The 24-bit colour model reads red from 0xFF0000, green from 0xFF00 and blue from 0xFF,
        // so bits above 23 in buff entries do not change the colour; the saturating blends rely on
        // this.
        memorySource = new MemoryImageSource(this.imgWidth, this.imgHeight, new DirectColorModel(24, 16711680, 65280, 255), this.buff, 0, this.imgWidth);

        String property;
        try {
            property = System.getProperty(decodeString(""));
        } catch (SecurityException sc) {
            property = decodeString("");
        }

        // The property value must be non-null here for startsWith.
        if (!property.startsWith(decodeString(""))) {
            try {
                // Animated with full-buffer updates, so each newPixels call in producefixed
                // resends the whole of buff.
                memorySource.setAnimated(true);
                memorySource.setFullBufferUpdates(true);
                bufferImage = createImage(memorySource);
                memorySource.newPixels();
                animatedSource = true;
            } catch (NoSuchMethodError ie) {
                animatedSource = false;
            }
        }

        // Fallback: memorySource is dropped so later code takes only the anfySource path.
        if (!animatedSource) {
            memorySource = null;
            anfySource = new anfy(this.imgWidth, this.imgHeight, new DirectColorModel(24, 16711680, 65280, 255), this.buff, 0, this.imgWidth);
            bufferImage = createImage(anfySource);
        }
    }

    /**
     * Shows statusText while the pointer is over the applet; mouseExit clears the line again.
     */
    public final boolean mouseEnter(Event e, int x, int y) {
        this.showStatus(statusText);

        return true;
    }

    public final boolean mouseExit(Event e, int x, int y) {
        this.showStatus("");
        return true;
    }

    /**
     * When isLocalHost is false, a click brings ware to the front at 100, 100; otherwise it calls
     * ware.dck and opens linkUrl, in the named frame when openInTarget is set. Either way the
     * click is then passed to the scene when mouseControl is on.
     */
    public final boolean mouseDown(Event e, int x, int y) {
        if (!isLocalHost) {
            // 显示对话框
            ware.show();
            try {
                ware.move(100, 100);
            } catch (Exception ex) {
            }

            ware.toFront();
            ware.requestFocus();
        } else {
            try {
                if (linkUrl != null) {
                    ware.dck();
                    if (openInTarget) {
                        this.getAppletContext().showDocument(linkUrl, this.getParameter(decodeString("")));
                    } else {
                        this.getAppletContext().showDocument(linkUrl);
                    }
                }
            } catch (Exception ex) {
            }
        }

        if (mouseControl) {
            if (this.mode == 0) {
                enjy.mouse_down(x, y);
            } else {
                enjy2.mouse_down(x, y);
            }
        }

        // While the static toggled flag is set, every click adds one to anfy3ds0.counter.
        if (toggled) {
            anfy3ds0.counter++;
        }

        return true;
    }

    /**
     * Body of the animation thread: applies the clamped priority, clears the status line, runs
     * appletrun until its loop ends, then calls stop.
     */
    public void run() {
        animThread.setPriority(threadPriority);

        this.showStatus("");

        System.gc();

        this.appletrun();
        this.stop();
    }

    /**
     * Synchronized with the other monitor users; positions reach the scene only when mouseControl
     * is on.
     */
    public synchronized boolean mouseMove(Event e, int x, int y) {
        if (mouseControl) {
            if (this.mode == 0) {
                enjy.mouse_move(x, y);
            } else {
                enjy2.mouse_move(x, y);
            }
        }
        return true;
    }

	/**
	 * Frames rendered since appletrun began; appletrun resets it to 0.
	 */
	int frameCount;
	/**
	 * Frames since the last periodic System.gc, compared with gcInterval after each frame.
	 */
	int framesSinceGc;
	/**
	 * Scene objects; only the one chosen by mode in init exists.
	 */
	anfy3ds0 enjy;
	anfy3ds1 enjy2;
	/**
	 * imgWidth times imgHeight, the length of buff and of backgroundPixels.
	 */
	int npixels;
	boolean hosttest = false;
	/**
	 * Copied over buff at the start of each frame when blurAmount is 0; appletrun fills it with
	 * zeros before the scene is set up.
	 */
	int[] backgroundPixels;
	int key1;
	int key2;
	// 最後に読み込んだイメージの幅
	int imageWidth;
	// 最後に読み込んだイメージの高さ
	int imageHeight;
	/**
	 * Entries written to visibleEntries in the current pass: visible lights first, then the faces
	 * of each object in order.
	 */
	int visibleCount;
	/**
	 * Sorted output of sort_z; depthKeys holds one key per visibleEntries item, each in 0 to 511.
	 */
	int[] sortedEntries;
	int[] depthKeys;
	/**
	 * Entry format: object index in the upper 16 bits and face index in the lower 16, or 32767 in
	 * the upper bits and a light index for a flare.
	 */
	int[] visibleEntries;
	/**
	 * Bucket counts, then start positions, for the 512 keys of sort_z.
	 */
	int[] sortTable;
	/**
	 * 1 only during the shadow pass; then handle_objects copies each object's screen position into
	 * dynamicCoords through shadow_map.
	 */
	int shadowPass;
	/**
	 * Number of objects; every per-object array has exactly this length after add_object.
	 */
	int objectCount;
	/**
	 * Per-vertex normals, four floats each with the last unused; rotatedNormals holds them rotated
	 * by the object's camera-space matrix, updated only for visible vertices that need normals.
	 */
	float[][] normals;
	float[][] rotatedNormals;
	/**
	 * Two ints per vertex in 16.16 fixed point; the rasterizers use the integer part modulo 128 as
	 * texel column or row. envCoords and dynamicCoords share this layout and are filled per pass
	 * by the mapping methods and shadow_map.
	 */
	int[][] texCoords;
	int[][] envCoords;
	int[][] dynamicCoords;
	/**
	 * Per-vertex brightness in 16.16; the integer part, 2 to 252 after calc_gouraud, selects the
	 * row of shadePalettes.
	 */
	int[][] shades;
	/**
	 * Four ints per vertex from project_obj: screen x and y in 16.16, integer depth, and an unused
	 * slot.
	 */
	int[][] screenVertices;
	/**
	 * Per-vertex clip bits from project_obj, all 0 when the whole object is inside the frustum.
	 */
	byte[][] clipFlags;
	/**
	 * Per-vertex bits: bit 31 marks a vertex of a face accepted this pass, set by faces_visibility
	 * and cleared by clear_pvisible; bits 25 to 30 come from the materials of the faces using the
	 * vertex.
	 */
	int[][] vertexFlags;
	int[][] faceMaterials;
	int[] faceCounts;
	/**
	 * 0 inside, 1 partly inside, 2 outside, from frustum_object; add_object starts each object at
	 * 1.
	 */
	byte[] frustumStates;
	/**
	 * Local 12-float matrix per object, relative to its parent when objectParents is not -1.
	 */
	float[][] objMatrix;
	int[] objectParents;
	/**
	 * OR of the flag bits of every material the object uses; bits 30 to 25 decide which per-vertex
	 * passes handle_objects runs for it.
	 */
	int[] materialFlags;
	/**
	 * 0 hides an object from every pass; add_object sets 1.
	 */
	int[] objectActive;
	int textureCount;

	
	/**
	* initializes the scene and runs the animation loop
	*/
	public void appletrun() {
		// Decides once whether frames wait for GIF frames; on a later appletrun, after stop and
		// start, an earlier true result is kept.
		if (aniGif!=null){
			if(!aniWaiting)
				aniWaiting=CheckAniGIF();
		}
		loopStartTime=System.currentTimeMillis();
		// One Graphics for the whole run, passed to doublebuf each frame.
		Graphics g=getGraphics();
		frameCount=0;
		
		backgroundPixels=new int[npixels];
		for (int i=0; i<npixels;i++) backgroundPixels[i]=0;
		// Setup order matters: the scene initialises, modes are reset, counters cleared, textures
		// and materials created, light tables built from every texture, objects loaded against
		// those materials, sort buffers sized from the resulting face and light counts, and the
		// animation prepared.
		if (mode==0) enjy.enjy_init(this);
		else enjy2.enjy_init(this);
		// A mismatch shows a status message and stops the animation.
		verifyChecksum(keyX,keyY);
		System.gc();
		// Effect switches are reset after enjy_init, so only the later texture, material, object
		// and animation steps leave them on.
		fogMode = 0;
		shadowOn = 0;
		mirrorOn = 0;
		blurAmount = 0;
		initialize_managers();
		if (mode==0) {
			enjy.texture_initialize();
			enjy.material_initialize();
		}
		else {
			enjy2.texture_initialize();
			enjy2.material_initialize();
		}
		// Needs every texture and envTextureIndex in place; a texture added after this has no
		// shade or dual table.
		initialize_lighttables();
		try {
			if (mode==0) enjy.object_initialize();
			else enjy2.object_initialize();
		}
		catch (IOException e){
			// A failed object load stops the animation.
			stop();
		}
		// Near plane 0 and far plane 512, matching the 512 buckets of sort_z; the entry buffers
		// are sized for the faces and lights that exist at this point.
		initialize_sort(0,512);
		if (mode==0) enjy.animate_init();
		else enjy2.animate_init();
		// Setup is finished: the wait cursor becomes a hand when a link is set, otherwise the
		// default cursor.
		if (linkUrl!=null) pFrame.setCursor(Frame.HAND_CURSOR);
		else pFrame.setCursor(Frame.DEFAULT_CURSOR);
		ware.dr(decodeString(""),1,isLocalHost);
		System.gc();
		// Runs until stop clears animThread.
		while (animThread!=null) {
			frameCount++;
			// Motion blur: instead of clearing, each channel of the previous frame is halved;
			// masking with 0xfefefe first stops a channel's low bit from moving into the next
			// channel. Example: 0x80FF40 becomes 0x407F20.
			if (blurAmount!=0){
				int []bgBuf=buff;
				for (int i=0;i<npixels;i++) bgBuf[i]=(bgBuf[i]&0xfefefe)>>1;
			}
			else System.arraycopy(backgroundPixels, 0, buff, 0, npixels);
			// The scene updates matrices, cameras and effects for this frame before any pass reads
			// them.
			if (mode==0) enjy.animate();
			else enjy2.animate();
			// Mirror pass: shadowBuffer is cleared over the mirror camera's width times height to
			// 0x101010, the scene is rendered from the mirror camera with the mirror object
			// hidden, then the camera and the object's old active value are restored. Material 10
			// reads shadowBuffer as its texture in the main pass.
			if (mirrorOn!=0) {
				int npx=cameraSizes[mirrorCamera][0]*cameraSizes[mirrorCamera][1];
				for (int i=0;i<npx;i++) shadowBuffer[i]=0x101010;
				int icam_orig=this.viewIndex;
				int ow1=objectActive[mirrorObject];
				set_active_camera(mirrorCamera);
				set_active_obj(mirrorObject,0);
				handle_objects();
				render_objects();
				set_active_obj(mirrorObject,ow1);
				set_active_camera(icam_orig);
			}
			else if (shadowOn!=0) {
				// Shadow pass, only when no mirror is on: shadowBuffer is filled with -1, which
				// equals no object number, and the shadow camera draws face keys into its target;
				// with shadowPass set, handle_objects also stores each object's shadow-camera
				// screen position in dynamicCoords for material 12.
				int npx=cameraSizes[shadowCamera][0]*cameraSizes[shadowCamera][1];
				for (int i=0;i<npx;i++) shadowBuffer[i]=-1;
				int icam_orig=this.viewIndex;
				set_active_camera(shadowCamera);
				shadowPass=1;
				handle_objects();
				render_shadows();
				shadowPass=0;
				set_active_camera(icam_orig);
			}
			// Main pass from the active camera into that camera's target.
			handle_objects();
			render_objects();
			
			// Periodic collection every gcInterval frames.
			framesSinceGc++;
			if (framesSinceGc==gcInterval) {
				System.gc();
				framesSinceGc=0;
			}
			// Pushes buff to bufferImage; a NoSuchMethodError is ignored here too.
			try {producefixed();}
			catch(NoSuchMethodError e){}
			// The frame is composited and shown, then the loop sleeps to keep its pace.
			doublebuf(g);
			waitsync();
		}
	}
	
	/**
	* handles compatibility with the old MemoryImageSource-Class
	*/
	public final void producefixed() {
		try {
			// Animated source: newPixels tells consumers the whole buffer changed; otherwise
			// production is restarted for the anfy producer's current consumer.
			if (animatedSource) {
			memorySource.newPixels();
		}
		else anfySource.startProduction(anfySource.getConsumer());
		}
		catch(NoSuchMethodError e){
			}
	}

	
	/**
	* handle all objects in the scene
	*/
	public void handle_objects() {
		// Matrix order: object world matrices, then lights on their parents' world matrices, then
		// the camera from eye and target parents still in world space, and only then the camera is
		// composed into every object and light matrix; reordering makes parents or the camera read
		// camera-space matrices.
		concatenate_objects();
		concatenate_lights();
		setup_camera();
		concatenate_camera();
		// Lights enter the entry list first, then each visible object's faces.
		visibleCount=0;
		animate_light();
		visibleCount+=light_visibility(visibleCount,visibleEntries,depthKeys);
		for (int i=0;i<objectCount;i++) if (objectActive[i]!=0) {
			frustum_object(i);
			if (frustumStates[i]!=2) {
				project_obj(i);
				if (shadowPass!=0) shadow_map(i);
				clear_pvisible(i);
				visibleCount+=faces_visibility(i,visibleCount,visibleEntries,depthKeys);
				int m3=materialFlags[i];
				if ((m3&1<<30)==1<<30) rotnormal_obj(i);
				if ((m3&1<<29)==1<<29) calc_gouraud(i);
				if (fogMode==1) calc_fog(i);
				if ((m3&1<<28)==1<<28) calc_phong_env(i,0);
				if ((m3&1<<27)==1<<27) calc_phong_gauss(i);
				if ((m3&1<<26)==1<<26) calc_liquid_mapping(i);
				if ((m3&1<<25)==1<<25) calc_metal_mapping(i);
			}
		}
	}

	/**
	* Render all objects in the scene
	*/
	public void render_objects() {
		sort_z(visibleEntries,depthKeys,visibleCount,sortedEntries,sortTable);
		render_faces(sortedEntries,visibleCount,cameraTargets[viewIndex]);
	}
	
	/**
	* Render shadow map of a camera
	*/
	public void render_shadows() {
		sort_z(visibleEntries,depthKeys,visibleCount,sortedEntries,sortTable);
		render_sbuf(sortedEntries,visibleCount,cameraTargets[viewIndex]);
	}

	/**
	* Resets the texture, object, light, material and camera counters
	*/
	public void initialize_managers() {
		textureCount = 0;
		objectCount = 0;
		lightCount = 0;
		materialCount = 0;
		cameraCount = 0;
	}

	/**
	* Copy an existing object
	* @param src index of the source object
	* @return index of the copied object
	*/
	public int add_copy(int src) {
		int np=vertexCounts[src];
		int nf=faceCounts[src];
		int m=add_object(np,nf);
		System.arraycopy(vertices[src],0,vertices[m],0,np*4);
		System.arraycopy(normals[src],0,normals[m],0,np*4);
		System.arraycopy(texCoords[src],0,texCoords[m],0,np*2);
		System.arraycopy(faceVertexIndices[src],0,faceVertexIndices[m],0,nf*4);
		System.arraycopy(faceMaterials[src],0,faceMaterials[m],0,nf);
		calc_bounding(m);
		fix_material_obj(m);
		return m;
	}
	
	/**
	* Add an object to the scene
	* @param np number of vertices
	* @param nf number of faces
	* @return index of the new object
	*/
	public int add_object(int np,int nf) {
		if (objectCount == 0) {
			vertices = new float[1][];
			normals = new float[1][];
			texCoords = new int[1][];
			faceVertexIndices = new int[1][];
			faceMaterials = new int[1][];
			vertexCounts = new int[1];
			faceCounts = new int[1];
			rotatedNormals=new float[1][];
			envCoords=new int[1][];
			dynamicCoords=new int[1][];
			shades=new int[1][];
			screenVertices=new int[1][];
			objMatrix=new float[1][];
			concatMatrices=new float[1][];
			boundingBoxes=new float[1][];
			clipFlags=new byte [1][];
			frustumStates = new byte[1];
			vertexFlags=new int[1][];
			objectParents=new int[1];
			materialFlags=new int[1];
			objectActive=new int[1];
			objectCount++;
		}
		else {
			float oldVertices[][] = vertices;
			vertices = new float[objectCount + 1][];
			System.arraycopy(oldVertices, 0, vertices, 0, objectCount);
			float oldNormals[][] = normals;
			normals = new float[objectCount + 1][];
			System.arraycopy(oldNormals, 0, normals, 0, objectCount);
			float oldRotatedNormals[][] = rotatedNormals;
			rotatedNormals = new float[objectCount + 1][];
			System.arraycopy(oldRotatedNormals, 0, rotatedNormals, 0, objectCount);
			int oldTexCoords[][] = texCoords;
			texCoords = new int[objectCount + 1][];
			System.arraycopy(oldTexCoords, 0, texCoords, 0, objectCount);
			int oldFaceVertexIndices[][] = faceVertexIndices;
			faceVertexIndices = new int[objectCount + 1][];
			System.arraycopy(oldFaceVertexIndices, 0, faceVertexIndices, 0, objectCount);
			int oldFaceMaterials[][] = faceMaterials;
			faceMaterials = new int[objectCount + 1][];
			System.arraycopy(oldFaceMaterials, 0, faceMaterials, 0, objectCount);
			int oldVertexCounts[] = vertexCounts;
			vertexCounts = new int[objectCount + 1];
			System.arraycopy(oldVertexCounts, 0, vertexCounts, 0, objectCount);
			int oldFaceCounts[] = faceCounts;
			faceCounts = new int[objectCount + 1];
			System.arraycopy(oldFaceCounts, 0, faceCounts, 0, objectCount);
			int oldEnvCoords[][] = envCoords;
			envCoords = new int[objectCount + 1][];
			System.arraycopy(oldEnvCoords, 0, envCoords, 0, objectCount);
			int oldDynamicCoords[][] = dynamicCoords;
			dynamicCoords = new int[objectCount + 1][];
			System.arraycopy(oldDynamicCoords, 0, dynamicCoords, 0, objectCount);
			int oldShades[][] = shades;
			shades = new int[objectCount + 1][];
			System.arraycopy(oldShades, 0, shades, 0, objectCount);
			int oldScreenVertices[][] = screenVertices;
			screenVertices = new int[objectCount + 1][];
			System.arraycopy(oldScreenVertices, 0, screenVertices, 0, objectCount);
			float oldObjMatrix[][] = objMatrix;
			objMatrix = new float[objectCount + 1][];
			System.arraycopy(oldObjMatrix, 0, objMatrix, 0, objectCount);
			float oldConcatMatrices[][] = concatMatrices;
			concatMatrices = new float[objectCount + 1][];
			System.arraycopy(oldConcatMatrices, 0, concatMatrices, 0, objectCount);
			float oldBoundingBoxes[][] = boundingBoxes;
			boundingBoxes = new float[objectCount + 1][];
			System.arraycopy(oldBoundingBoxes, 0, boundingBoxes, 0, objectCount);
			byte oldClipFlags[][] = clipFlags;
			clipFlags = new byte[objectCount + 1][];
			System.arraycopy(oldClipFlags, 0, clipFlags, 0, objectCount);
			byte oldFrustumStates[] = frustumStates;
			frustumStates = new byte[objectCount + 1];
			System.arraycopy(oldFrustumStates, 0, frustumStates, 0, objectCount);
			int oldVertexFlags[][] = vertexFlags;
			vertexFlags = new int[objectCount + 1][];
			System.arraycopy(oldVertexFlags, 0, vertexFlags, 0, objectCount);
			int oldObjectParents[] = objectParents;
			objectParents = new int[objectCount + 1];
			System.arraycopy(oldObjectParents, 0, objectParents, 0, objectCount);
			int oldMaterialFlags[] = materialFlags;
			materialFlags = new int[objectCount + 1];
			System.arraycopy(oldMaterialFlags, 0, materialFlags, 0, objectCount);
			int oldObjectActive[] = objectActive;
			objectActive = new int[objectCount + 1];
			System.arraycopy(oldObjectActive, 0, objectActive, 0, objectCount);
			objectCount++;
		}
		vertices[objectCount-1] = new float [np*4];
		screenVertices[objectCount-1]=new int[np*4];
		normals[objectCount-1] = new float [np*4];
		rotatedNormals[objectCount-1]=new float[np*4];
		texCoords[objectCount-1] = new int[np*2];
		envCoords[objectCount-1]=new int[np*2];
		dynamicCoords[objectCount-1]=new int[np*2];
		shades[objectCount-1]=new int[np];
		faceVertexIndices[objectCount-1] = new int[nf*4];
		faceMaterials[objectCount-1] = new int[nf];
		vertexCounts[objectCount-1] = np;
		faceCounts[objectCount-1] = nf;
		objMatrix[objectCount-1] = new float[12];
		concatMatrices[objectCount-1] = new float[12];
		boundingBoxes[objectCount-1]= new float[6];
		clipFlags[objectCount-1]=new byte[np];
		frustumStates[objectCount-1] = 1;
		vertexFlags[objectCount-1]=new int[np];
		objectParents[objectCount-1] = -1;
		materialFlags[objectCount-1]=0;
		objectActive[objectCount-1] = 1;
		return objectCount-1;
	}
	
	/**
	* Clears the visibility bit of every vertex of an object
	* @param object object index
	*/
	public void clear_pvisible(int object) {
		int nv=vertexCounts[object];
		int [] f=vertexFlags[object];
		for (int i=0;i<nv;i++) f[i]=f[i]&Integer.MAX_VALUE;
	}
	
	/**
	* Add texture to system
	* @param url Location of the texture
	* @param sortPalette 0 keeps the original palette order, otherwise the palette is sorted by brightness
	* @return texture index of the new texture
	*/
	public int add_texture(String url, int sortPalette) {	

		/*
		 * initialize the list on first use, else grow it by one
		 */ 
		if (textureCount == 0) {
			textures = new int[1][];
			palettes = new int[1][];
			textureCount++;
		}
		else {
			int oldTextures [][] = textures;
			int oldPalettes [][] = palettes;
			textures = new int[textureCount + 1][];
			palettes = new int[textureCount + 1][];
			System.arraycopy(oldTextures, 0, textures, 0, textureCount);
			System.arraycopy(oldPalettes, 0, palettes, 0, textureCount);
			textureCount++;
		}
		textures[textureCount-1] = new int[256*128];
		palettes[textureCount-1] = new int[256];
		load_GIF_texture(url, textures[textureCount-1], palettes[textureCount-1],sortPalette);
		return textureCount-1;
	}

	/**
	* Load texture and translate into internal format
	* @param name Texture URL
	* @param texture outputfield of texture
	* @param palette palette outputfield
	* @param sortPalette original or sorted palette
	*/
	public void load_GIF_texture(String name, int texture[], int palette[],int sortPalette) {
		Image image;
		int rgb[] = new int[128*128];
		image = loadImage(name);
		if (image == null) return;
		grabPixels(image,0,0,imageWidth,imageHeight,rgb,0,imageWidth);

		int [][] red;
		int [][] green;
		int [][] blue;
		red = new int[imageWidth][imageHeight];
		green = new int[imageWidth][imageHeight];
		blue = new int[imageWidth][imageHeight];
		int pixel = 0;
		for (int vy = 0; vy < imageHeight; vy++) {
			for (int vx = 0; vx < imageWidth; vx++) {
				red[vx][vy] = (rgb[pixel]>>16)&255;
				green[vx][vy] = (rgb[pixel]>>8)&255;
				blue[vx][vy] = rgb[pixel]&255;
				pixel++;
			}
		}

		int indices[] = new int[imageWidth*imageHeight];
		int paletteRed[] = new int[256];
		int paletteGreen[] = new int[256];
		int paletteBlue[] = new int[256];
		pixel = 0;
		int colorCount = 0;
		for (int vy = 0; vy < imageHeight; vy++) {
			for (int vx = 0; vx < imageWidth; vx++) {
				int entry = 0;
				while (entry < colorCount && (paletteRed[entry] != red[vx][vy] || paletteGreen[entry] != green[vx][vy] || paletteBlue[entry] != blue[vx][vy])) entry++;
				if (entry > 255) {
					showStatus(decodeString(""));
					stop();
				}
				indices[pixel] = entry;
				if (entry == colorCount) {
					paletteRed[entry] = red[vx][vy];
					paletteGreen[entry] = green[vx][vy];
					paletteBlue[entry] = blue[vx][vy];
					colorCount++; 
				}
				pixel++;
			}
		}

		int sortedIndex[] = new int[256];
		int brightness[] = new int[256];
		int order[] = new int[256];
		for (int count3 = 0; count3 < 256; count3++) {
			int px = paletteRed[count3];
			int py = paletteGreen[count3];
			int pz = paletteBlue[count3];
			palette[count3] = ((px<<16))|((py<<8))|pz;
			brightness[count3] = px*px + py*py + pz*pz;
			order[count3] = count3; 
		}
	    if (sortPalette==0){
			if (imageWidth == 128 && imageHeight == 128) {
				for (int vy = 0; vy < 128; vy++) {
					for (int vx = 0; vx < 128; vx++) texture[((vy*256)+vx)] = indices[vy*128+vx];
				}
			}
			else if (imageWidth == 64 && imageHeight == 64) {
				for (int vy = 0; vy < 64; vy++) {
					for (int vx = 0; vx < 64; vx++) {
						int point = indices[vy*imageWidth+vx];
						int sx = vx<<1;
						int sy = vy<<1;
						texture[(sy*256)+sx] = point;
						texture[(sy*256)+sx+1] = point;
						texture[(sy*256)+sx+256] = point;
						texture[(sy*256)+sx+256+1] = point;
					}
				}
			}
			return;
		}
		for (int f = 256, ih = f/2; ih > 0; ih /= 2) {
			for (int vx = ih; vx < f; vx++) {
				for (int vy = vx - ih; (vy >= 0) && (brightness[vy] > brightness[vy + ih]); vy -= ih) {
					int swap = brightness[vy];
					brightness[vy] = brightness[vy + ih];
					brightness[vy + ih] = swap;
					swap = palette[vy];
					palette[vy] = palette[vy + ih];
					palette[vy + ih] = swap;
					swap = order[vy];
					order[vy] = order[vy + ih];
					order[vy + ih] = swap;
				}
			}
		}
		for (int count3 = 0; count3 < 256; count3++) sortedIndex[order[count3]] = count3;
		if (imageWidth == 128 && imageHeight == 128) {
			for (int vy = 0; vy < 128; vy++) {
				for (int vx = 0; vx < 128; vx++) texture[((vy*256)+vx)] = sortedIndex[indices[vy*128+vx]];
			}
		}
		else if (imageWidth == 64 && imageHeight == 64) {
			for (int vy = 0; vy < 64; vy++) {
				for (int vx = 0; vx < 64; vx++) {
					int point = sortedIndex[indices[vy*imageWidth+vx]];
					int sx = vx<<1;
					int sy = vy<<1;
					texture[(sy*256)+sx] = point;
					texture[(sy*256)+sx+1] = point;
					texture[(sy*256)+sx+256] = point;
					texture[(sy*256)+sx+256+1] = point;
				}
			}
		}
		return;
	}
	
	/**
	* Set up gouraud and dual textures
	*/
	public void initialize_lighttables() {
		shadePalettes = new int[textureCount][];
		for (int count2 = 0; count2 < textureCount; count2++) {
			shadePalettes[count2] = new int[256*256];
			gouraud_palette(palettes[count2], shadePalettes[count2]);
		}
		dualPalettes = new int[textureCount][];
		for (int count2 = 0; count2 < textureCount; count2++) {
			dualPalettes[count2] = new int[256*256];
			dual_palette(palettes[count2], palettes[envTextureIndex], dualPalettes[count2]);
		}
	}

	/**
	* gouraud compute palette
	* @param pall palette
	* @param outb output table for lookup
	*/
	public void gouraud_palette(int[] pall, int[] outb) {
		for (int count = 0; count < 256; count++) {
			float r=(pall[count]>>16)&255;
			float g=(pall[count]>>8)&255;
			float b=pall[count]&255;
			for (int count2 = 0; count2 < 256; count2++) {
				outb[count2*256+count] = ((((int)r*count2/255)&255)<<16)|((((int)g*count2/255)&255)<<8)|((int)b*count2/255)&255;   
			}
		}
	}

	/**
	* compute dual texture palette
	* @param pal original palette
	* @param ref reference palette
	* @param ctmp output table for lookup
	*/
	public void dual_palette(int[] pal, int[] ref, int[] ctmp) {
		for (int count = 0; count < 256; count++) {
			float r = (pal[count]>>16)&255;
			float g = (pal[count]>>8)&255;
			float bs = pal[count]&255;
			for (int count2 = 0; count2 < 256; count2++) {
				float r2 = (ref[count2]>>16)&255;
				float g2 = (ref[count2]>>8)&255;
				float b2 = ref[count2]&255;
				ctmp[count2*256+count] = ((((int)(r+r2)/2)&255)<<16)|((((int)(g+g2)/2)&255)<<8)|((int)(bs+b2)/2)&255;
			}
		}
	}

	/**
	* loads new object transformation matrix
	* @param object index of changed object
	* @param matrix new matrix
	*/
	public void set_object_matrix(int object, float[] matrix) {
		System.arraycopy(matrix,0,objMatrix[object],0,12);
	}
	
	/**
	* loads new light transformation matrix into temporary cache
	* @param light index of changed source
	* @param matrix new matrix
	*/
	public void set_light_matrix(int light, float[] matrix) {
		System.arraycopy(matrix,0,lightMatrices[light],0,12);
	}

public void rotate_matrix(float[] matrix, float angleX, float angleY, float angleZ, float tx, float ty, float tz){
	float a = (float) Math.sin(angleX);
	float b = (float) Math.cos(angleX);
	float c = (float) Math.sin(angleY);
	float d = (float) Math.cos(angleY);
	float e = (float) Math.sin(angleZ);
	float f = (float) Math.cos(angleZ);
	float g = a * f;
	float h = a * e;
	matrix[0] = d * f + h * c;
	matrix[3] = g * c - e * d;
	matrix[6] = c * b;
	matrix[1] = e * b;
	matrix[4] = b * f;
	matrix[7] = -a;
	matrix[2] = h * d - c * f;
	matrix[5] = c * e + g * d;
	matrix[8] = b * d;
	matrix[9] = tx;
	matrix[10] = ty;
	matrix[11] = tz;
}
public void scale_matrix(float[] matrix, float x, float y, float z){
	matrix[0] = x;
	matrix[1] = 0;
	matrix[2] = 0;
	matrix[3] = 0;
	matrix[4] = y;
	matrix[5] = 0;
	matrix[6] = 0;
	matrix[7] = 0;
	matrix[8] = z;
	matrix[9] = 0;
	matrix[10] = 0;
	matrix[11] = 0;
}
public void concatenate_objects(){
	int i = 0;
	while(true){
		if(i >= objectCount){
			break;
		}
		int i1 = i;
		System.arraycopy(objMatrix[i], 0, concatMatrices[i], 0, 12);
		// walk up the parent chain, applying each ancestor's matrix
		while(true){
			if(objectParents[i1] == -1){
				break;
			}
			concatenate_matrix(concatMatrices[i], objMatrix[objectParents[i1]]);
			i1 = objectParents[i1];
		}
		i++;
	}
}
/**
 * This reads concatMatrices, so it must run after concatenate_objects. A light whose parent is -1
 * keeps its own matrix.
 */
public void concatenate_lights(){
	int i = 0;
	while(true){
		if(i >= lightCount){
			break;
		}
		System.arraycopy(lightMatrices[i], 0, lightConcatMatrices[i], 0, 12);
		if(lightParents[i] != -1){
			concatenate_matrix(lightConcatMatrices[i], concatMatrices[lightParents[i]]);
		}
		i++;
	}
}
public void project_obj(int objIndex){
	float[] points = vertices[objIndex];
	int[] projection = screenVertices[objIndex];
	byte[] flags = clipFlags[objIndex];
	int vertexCount = vertexCounts[objIndex];
	float[] m = concatMatrices[objIndex];
	int viewWidth = cameraSizes[viewIndex][0];
	int viewHeight = cameraSizes[viewIndex][1];
	float x_scale = (float) viewWidth / 320;
	float y_scale = (float) -viewHeight / 200;
	float x_offset = viewWidth / 2;
	float y_offset = viewHeight / 2;
	int offset = 0;
	float m0 = m[0];
	float m1 = m[1];
	float m2 = m[2];
	float m3 = m[3];
	float m4 = m[4];
	float m5 = m[5];
	float m6 = m[6];
	float m7 = m[7];
	float m8 = m[8];
	float m9 = m[9];
	float m10 = m[10];
	float m11 = m[11];
	float x;
	float y;
	float z;
	float tmpx;
	float tmpy;
	float tmpz;
	float tmpz_inv;
	if(frustumStates[objIndex] == 0){
		// object fully inside the frustum: no per-vertex clip flags needed
		for(int i = 0; i < vertexCount; i ++) {
			x = points[offset];
			y = points[offset + 1];
			z = points[offset + 2];
			tmpx = x * m0 + y * m3 + z * m6 + m9;
			tmpy = x * m1 + y * m4 + z * m7 + m10;
			tmpz = x * m2 + y * m5 + z * m8 + m11;
			tmpz_inv = 256f / tmpz;
			tmpx *= tmpz_inv;
			tmpx *= x_scale;
			tmpy *= tmpz_inv;
			tmpy *= y_scale;
			projection[offset] = (int) ((tmpx + x_offset) * 65536f);
			projection[offset + 1] = (int) ((tmpy + y_offset) * 65536f);
			projection[offset + 2] = (int) tmpz;
			offset += 4;
		flags[i] = 0;}
	} else {
		byte hclip;
		// Clip bits: 0x01 and 0x02 mark the two sides of the centred x range, 0x04 and 0x08 the
		// two y limits, 0x10 nearer than nearPlane + 1, and 0x20 past farPlane - 1.
		// faces_visibility drops faces carrying 0x10 or 0x20 rather than clipping them.
		float h_near_clip = nearPlane + 1f;
		float h_far_clip = farPlane - 1f;
		for(int i = 0; i < vertexCount; i ++) {
			x = points[offset];
			y = points[offset + 1];
			z = points[offset + 2];
			tmpx = x * m0 + y * m3 + z * m6 + m9;
			tmpy = x * m1 + y * m4 + z * m7 + m10;
			tmpz = x * m2 + y * m5 + z * m8 + m11;
			tmpz_inv = 256f / tmpz;
			tmpx *= tmpz_inv;
			tmpx *= x_scale;
			tmpy *= tmpz_inv;
			tmpy *= y_scale;
			projection[offset] = (int) ((tmpx + x_offset) * 65536f);
			projection[offset + 1] = (int) ((tmpy + y_offset) * 65536f);
			projection[offset + 2] = (int) tmpz;
			offset += 4;
			hclip = 0x00;
			if(tmpx < -x_offset) { hclip |= 0x01; }
			if(tmpx > x_offset) { hclip |= 0x02; }
			if(tmpy < -y_offset) { hclip |= 0x04; }
			if(tmpy > y_offset) { hclip |= 0x08; }
			if(tmpz < h_near_clip) { hclip |= 0x10; }
			if(tmpz > h_far_clip) { hclip |= 0x20; }
		flags[i] = hclip;}
	}
}
public void frustum_object(int objIndex){
	float[] areas = boundingBoxes[objIndex];
	float[] box = frustumCorners;
	int viewWidth = cameraSizes[viewIndex][0];
	int viewHeight = cameraSizes[viewIndex][1];
	float x_scale = (float) viewWidth / 320;
	float y_scale = (float) -viewHeight / 200;
	float x_offset = viewWidth / 2;
	float y_offset = viewHeight / 2;
	int offset = 0;
	float m0 = concatMatrices[objIndex][0];
	float m1 = concatMatrices[objIndex][1];
	float m2 = concatMatrices[objIndex][2];
	float m3 = concatMatrices[objIndex][3];
	float m4 = concatMatrices[objIndex][4];
	float m5 = concatMatrices[objIndex][5];
	float m6 = concatMatrices[objIndex][6];
	float m7 = concatMatrices[objIndex][7];
	float m8 = concatMatrices[objIndex][8];
	float m9 = concatMatrices[objIndex][9];
	float m10 = concatMatrices[objIndex][10];
	float m11 = concatMatrices[objIndex][11];
	float a0 = areas[0];
	float a1 = areas[1];
	float a2 = areas[2];
	float a3 = areas[3];
	float a4 = areas[4];
	float a5 = areas[5];
	float x;
	float y;
	float z;
	float tmpx;
	float tmpy;
	float tmpz;
	float tmpz_inv;
	box[0] = a0; box[1] = a1; box[2] = a2;
	box[3] = -a0; box[4] = a1; box[5] = a2;
	box[6] = -a0; box[7] = -a1; box[8] = a2;
	box[9] = a0; box[10] = -a1; box[11] = a2;
	box[12] = a3; box[13] = a4; box[14] = a5;
	box[15] = -a3; box[16] = a4; box[17] = a5;
	box[18] = -a3; box[19] = -a4; box[20] = a5;
	box[21] = a3; box[22] = -a4; box[23] = a5;
	byte hclip;
	byte a = -1;
	byte o = 0;
	float h_near_clip = nearPlane + 1f;
	float h_far_clip = farPlane - 1f;
	for(int i = 0; i < 8; i ++) {
		x = box[offset++];
		y = box[offset++];
		z = box[offset++];
		tmpx = x * m0 + y * m3 + z * m6 + m9;
		tmpy = x * m1 + y * m4 + z * m7 + m10;
		tmpz = x * m2 + y * m5 + z * m8 + m11;
		tmpz_inv = 256f / tmpz;
		tmpx *= tmpz_inv;
		tmpx *= x_scale;
		tmpy *= tmpz_inv;
		tmpy *= y_scale;
		hclip = 0x00;
		if(tmpx < -x_offset) { hclip |= 0x01; }
		if(tmpx > x_offset) { hclip |= 0x02; }
		if(tmpy < -y_offset) { hclip |= 0x04; }
		if(tmpy > y_offset) { hclip |= 0x08; }
		if(tmpz < h_near_clip) { hclip |= 0x10; }
		if(tmpz > h_far_clip) { hclip |= 0x20; }
		a &= hclip;
		o |= hclip;
	}
	// 2 = fully outside, 0 = fully inside, 1 = partially clipped
	if(a != 0) {
		frustumStates[objIndex] = 2;
		return;
	}
	if(o == 0) {
		frustumStates[objIndex] = 0;
		return;
	}
	frustumStates[objIndex] = 1;
}
public void rotnormal_obj(int objIndex){
	float[] normals = this.normals[objIndex];
	float[] normalTarget = rotatedNormals[objIndex];
	int normalCount = vertexCounts[objIndex];
	int[] vertexFlags = this.vertexFlags[objIndex];
	float[] m = concatMatrices[objIndex];
	int offset = 0;
	float m0 = m[0];
	float m1 = m[1];
	float m2 = m[2];
	float m3 = m[3];
	float m4 = m[4];
	float m5 = m[5];
	float m6 = m[6];
	float m7 = m[7];
	float m8 = m[8];
	float x;
	float y;
	float z;
	float tmpx;
	float tmpy;
	float tmpz;
	for(int i = 0; i < normalCount; i ++) {
		if((vertexFlags[i] & 0xc0000000) == 0xc0000000){
			x = normals[offset];
			y = normals[offset + 1];
			z = normals[offset + 2];
			tmpx = (x * m0) + (y * m3) + (z * m6);
			tmpy = (x * m1) + (y * m4) + (z * m7);
			tmpz = (x * m2) + (y * m5) + (z * m8);
			normalTarget[offset] = tmpx;
			normalTarget[offset + 1] = tmpy;
			normalTarget[offset + 2] = tmpz;
			offset += 4;
		} else {
			offset += 4;
		}
	}
}
public void animate_light(){
	int i = 0;
	while(true){
		if(i >= lightCount){
			break;
		}
		if(lightTypes[i] != 0){
			float m0 = lightConcatMatrices[i][0];
			float m1 = lightConcatMatrices[i][1];
			float m2 = lightConcatMatrices[i][2];
			float m3 = lightConcatMatrices[i][3];
			float m4 = lightConcatMatrices[i][4];
			float m5 = lightConcatMatrices[i][5];
			float m6 = lightConcatMatrices[i][6];
			float m7 = lightConcatMatrices[i][7];
			float m8 = lightConcatMatrices[i][8];
			float m9 = lightConcatMatrices[i][9];
			float m10 = lightConcatMatrices[i][10];
			float m11 = lightConcatMatrices[i][11];
			float x = lightLocalPositions[i][0];
			float y = lightLocalPositions[i][1];
			float z = lightLocalPositions[i][2];
			float nx = x * m0 + y * m3 + z * m6 + m9;
			float ny = x * m1 + y * m4 + z * m7 + m10;
			float nz = x * m2 + y * m5 + z * m8 + m11;
			lightPositions[i][0] = nx;
			lightPositions[i][1] = ny;
			lightPositions[i][2] = nz;
			x = lightLocalTargets[i][0];
			y = lightLocalTargets[i][1];
			z = lightLocalTargets[i][2];
			nx = x * m0 + y * m3 + z * m6 + m9;
			ny = x * m1 + y * m4 + z * m7 + m10;
			nz = x * m2 + y * m5 + z * m8 + m11;
			lightTargets[i][0] = nx;
			lightTargets[i][1] = ny;
			lightTargets[i][2] = nz;
		}
		i++;
	}
}
public void rotate_l(float[] vecs, float[] output, int inIndex, int outIndex, int vecCount, float angleX, float angleY, float angleZ){
	int h1;
	float m0;
	float m1;
	float m2;
	float m3;
	float m4;
	float m5;
	float m6;
	float m7;
	float m8;
	float a;
	float b;
	float c;
	float d;
	float e;
	float f;
	float g;
	float h;
	a = (float) Math.sin(angleX);
	b = (float) Math.cos(angleX);
	c = (float) Math.sin(angleY);
	d = (float) Math.cos(angleY);
	e = (float) Math.sin(angleZ);
	f = (float) Math.cos(angleZ);
	g = a * f;
	h = a * e;
	m0 = d * f + h * c;
	m1 = g * c - e * d;
	m2 = c * b;
	m3 = e * b;
	m4 = b * f;
	m5 = -a;
	m6 = h * d - c * f;
	m7 = c * e + g * d;
	m8 = b * d;
	float x;
	float y;
	float z;
	float nx;
	float ny;
	float nz;
	// vectors are stored with a stride of 4 floats
	h1 = inIndex << 2;
	int h2 = outIndex << 2;
	for(int i = 0; i < vecCount; i ++) {
	    x = vecs[h1++];
	    y = vecs[h1++];
	    z = vecs[h1++];
	    h1++;
	    nx = x * m0 + y * m1 + z * m2;
	    ny = x * m3 + y * m4 + z * m5;
	    nz = x * m6 + y * m7 + z * m8;
	    output[h2++] = nx;
	    output[h2++] = ny;
	    output[h2++] = nz;
	    h2++;
	}
}
public int faces_visibility(int objIndex, int outputOffset, int[] outIndices, int[] outZ){
	int visibleFaces = 0;
	int[] fvertices = faceVertexIndices[objIndex];
	int[] projection = screenVertices[objIndex];
	int faceCount = faceCounts[objIndex];
	byte[] clip = clipFlags[objIndex];
	int[] fclip = vertexFlags[objIndex];
	int u1;
	int v1;
	int u2;
	int v2;
	int u3;
	int n1;
	int n2;
	int n3;
	int n4;
	int averagez;
	int h_far_clip = farPlane;
	for(int i = 0; i < faceCount; i ++) {
		n1 = fvertices[i << 2];
		n2 = fvertices[(i << 2) + 1];
		n3 = fvertices[(i << 2) + 2];
		n4 = fvertices[(i << 2) + 3];
		u1 = projection[n1 << 2];
		v1 = projection[(n1 << 2) + 1];
		u2 = projection[n2 << 2];
		v2 = projection[(n2 << 2) + 1];
		u3 = projection[n3 << 2];
		// back-face culling on the screen-space winding
		if(((u2 >> 16) - (u1 >> 16)) * ((projection[(n3 << 2) + 1] >> 16) - (v1 >> 16)) - ((u3 >> 16) - (u1 >> 16)) * ((v2 >> 16) - (v1 >> 16)) < 0) continue;
		// all vertices outside the same frustum plane
		if((clip[n1] & clip[n2] & clip[n3] & clip[n4]) != 0) continue;
		// any vertex beyond the near or far plane
		if(((clip[n1] | clip[n2] | clip[n3] | clip[n4]) & 0x30) != 0) continue;
		fclip[n1] |= 0x80000000;
		fclip[n2] |= 0x80000000;
		fclip[n3] |= 0x80000000;
		fclip[n4] |= 0x80000000;
		averagez = (projection[(n1 << 2) + 2] + projection[(n2 << 2) + 2] + projection[(n3 << 2) + 2] + projection[(n4 << 2) + 2]) >> 2;
		outIndices[outputOffset + visibleFaces] = i | (objIndex << 16);
		// The key is farPlane minus mean depth, so farther faces get smaller keys and sort_z,
		// which sorts ascending, returns them first. The near and far test above keeps every depth
		// inside the clip range, so the key stays within sort_z's 0..511 only while farPlane is
		// below 512.
		outZ[outputOffset + visibleFaces] = h_far_clip - averagez;
		visibleFaces ++;
	}
	return visibleFaces;
}
public int light_visibility(int outputOffset, int[] outIndices, int[] outZ){
	int visibleLights = 0;
	float h_near_clip = nearPlane + 1f;
	float h_far_clip = farPlane - 1f;
	float z;
	// With oz, a light's key is farPlane minus its z, the same scale as the face keys.
	int oz = (int) h_far_clip + 1;
	for(int i = 0; i < lightCount; i ++) {
		if(lightTypes[i] == 2){
			z = lightPositions[i][2];
			if(z > h_far_clip) continue;
			if(z < h_near_clip) continue;
			outIndices[outputOffset + visibleLights] = i | (32767 << 16);
			outZ[outputOffset + visibleLights] = oz - (int) z;
			visibleLights ++;
		}
	}
	return visibleLights;
}
public void initialize_sort(int nearClip, int farClip){
	int i = 0;
	int a = 0;
	while(true){
		if(i >= objectCount){
			break;
		}
		a += faceCounts[i];
		i++;
	}
	int t = a + lightCount * 2;
	sortedEntries = new int[t];
	depthKeys = new int[t];
	visibleEntries = new int[t];
	sortTable = new int[512];
	nearPlane = nearClip;
	farPlane = farClip;
}
// counting sort of input by keys in the range 0..511
public void sort_z(int[] input, int[] keys, int count, int[] output, int[] table){
	int i;
	int k;
	int len;
	int r = 0;
	for(i = 0;i < 512; i ++) {
		table[i] = 0;
	}
	for(i = 0;i < count; i ++) {
		table[keys[i]] ++;
	}
	for(i = 0;i < 512; i ++) {
		len = table[i];
		if(len != 0) {
			table[i] = r;
			r += len;
		}
	}
	for(i = 0;i < count; i ++) {
		k = keys[i];
		output[table[k]] = input[i];
		table[k] ++;
	}
}
	float fogStart;
	float fogEnd;
	int[] vertexA = new int[6];
	int[] vertexB = new int[6];
	int[] vertexC = new int[6];
	int[] shadowBuffer = new int[65536];
	int[][] textures;
	int[][] palettes;
	int[][] shadePalettes;
	int[][] dualPalettes;

	/**
	 * 描画 (z-sort 済みの面を順に描く)
	 * @param sortedFaces z-sort 済みバッファー (上位16bit: オブジェクト番号, 下位16bit: 面番号)
	 * @param faceCount バッファのデータ数
	 * @param pixels 描画先
	 */
	public void render_faces(int[] sortedFaces, int faceCount, int[] pixels) {
		int width = cameraSizes[viewIndex][0];
		int height = cameraSizes[viewIndex][1];
		int shadowMapMode = this.shadowMapMode;
		int[] vertexA = this.vertexA;
		int[] vertexB = this.vertexB;
		int[] vertexC = this.vertexC;
		int[] envTexture = textures[envTextureIndex];
		int[] altTexture = textures[altTextureIndex];
		for (int n = 0; n < faceCount; n++) {
			int key = sortedFaces[n];
			int object = key >> 16;
			int face = key & 0xffff;
			if (object == 32767) {
				// 光源
				draw_light(face, pixels);
			} else {
				int[] faces = faceVertexIndices[object];
				int[] mats = faceMaterials[object];
				int[] screen = screenVertices[object];
				int[] uv = texCoords[object];
				int material = mats[face];
				int v0 = faces[face << 2];
				int v1 = faces[(face << 2) + 1];
				int v2 = faces[(face << 2) + 2];
				int v3 = faces[(face << 2) + 3];
				vertexA[0] = screen[v0 << 2];
				vertexA[1] = screen[(v0 << 2) + 1];
				vertexA[2] = uv[v0 << 1];
				vertexA[3] = uv[(v0 << 1) + 1];
				vertexB[0] = screen[v1 << 2];
				vertexB[1] = screen[(v1 << 2) + 1];
				vertexB[2] = uv[v1 << 1];
				vertexB[3] = uv[(v1 << 1) + 1];
				vertexC[0] = screen[v2 << 2];
				vertexC[1] = screen[(v2 << 2) + 1];
				vertexC[2] = uv[v2 << 1];
				vertexC[3] = uv[(v2 << 1) + 1];
				int texture = materials[material][1];
				// v2 != v3 のときは四角形なので、二つ目の三角形も描く
				switch (materials[material][0]) {
					case 0:
						triangle8_texture_clip(vertexA, vertexB, vertexC, textures[texture], palettes[texture], pixels, width, height);
						if (v2 != v3) {
							vertexB[0] = screen[v3 << 2];
							vertexB[1] = screen[(v3 << 2) + 1];
							vertexB[2] = uv[v3 << 1];
							vertexB[3] = uv[(v3 << 1) + 1];
							triangle8_texture_clip(vertexA, vertexB, vertexC, textures[texture], palettes[texture], pixels, width, height);
						}
						break;
					case 1:
						{
							int[] shade = shades[object];
							vertexA[4] = shade[v0];
							vertexB[4] = shade[v1];
							vertexC[4] = shade[v2];
							triangle8_texture_g_clip(vertexA, vertexB, vertexC, textures[texture], shadePalettes[texture], pixels, width, height);
							if (v2 != v3) {
								vertexB[0] = screen[v3 << 2];
								vertexB[1] = screen[(v3 << 2) + 1];
								vertexB[2] = uv[v3 << 1];
								vertexB[3] = uv[(v3 << 1) + 1];
								vertexB[4] = shade[v3];
								triangle8_texture_g_clip(vertexA, vertexB, vertexC, textures[texture], shadePalettes[texture], pixels, width, height);
							}
							break;
						}
					case 2:
						{
							int[] coords = envCoords[object];
							vertexA[4] = coords[v0 << 1];
							vertexA[5] = coords[(v0 << 1) + 1];
							vertexB[4] = coords[v1 << 1];
							vertexB[5] = coords[(v1 << 1) + 1];
							vertexC[4] = coords[v2 << 1];
							vertexC[5] = coords[(v2 << 1) + 1];
							triangle8_texture_dual_clip(vertexA, vertexB, vertexC, textures[texture], envTexture, dualPalettes[texture], pixels, width, height);
							if (v2 != v3) {
								vertexB[0] = screen[v3 << 2];
								vertexB[1] = screen[(v3 << 2) + 1];
								vertexB[2] = uv[v3 << 1];
								vertexB[3] = uv[(v3 << 1) + 1];
								vertexB[4] = coords[v3 << 1];
								vertexB[5] = coords[(v3 << 1) + 1];
								triangle8_texture_dual_clip(vertexA, vertexB, vertexC, textures[texture], envTexture, dualPalettes[texture], pixels, width, height);
							}
							break;
						}
					case 3:
						{
							int[] coords = envCoords[object];
							vertexA[4] = coords[v0 << 1];
							vertexA[5] = coords[(v0 << 1) + 1];
							vertexB[4] = coords[v1 << 1];
							vertexB[5] = coords[(v1 << 1) + 1];
							vertexC[4] = coords[v2 << 1];
							vertexC[5] = coords[(v2 << 1) + 1];
							triangle8_texture_dual_clip(vertexA, vertexB, vertexC, textures[texture], altTexture, shadePalettes[texture], pixels, width, height);
							if (v2 != v3) {
								vertexB[0] = screen[v3 << 2];
								vertexB[1] = screen[(v3 << 2) + 1];
								vertexB[2] = uv[v3 << 1];
								vertexB[3] = uv[(v3 << 1) + 1];
								vertexB[4] = coords[v3 << 1];
								vertexB[5] = coords[(v3 << 1) + 1];
								triangle8_texture_dual_clip(vertexA, vertexB, vertexC, textures[texture], altTexture, shadePalettes[texture], pixels, width, height);
							}
							break;
						}
					case 4:
					case 5:
						triangle8_light_clip(vertexA, vertexB, vertexC, textures[texture], palettes[texture], pixels, width, height, materials[material][0] - 4);
						if (v2 != v3) {
							vertexB[0] = screen[v3 << 2];
							vertexB[1] = screen[(v3 << 2) + 1];
							vertexB[2] = uv[v3 << 1];
							vertexB[3] = uv[(v3 << 1) + 1];
							triangle8_light_clip(vertexA, vertexB, vertexC, textures[texture], palettes[texture], pixels, width, height, materials[material][0] - 4);
						}
						break;
					case 6:
						{
							int[] coords = dynamicCoords[object];
							// Materials 6 to 9 fill slots 2 and 3 from dynamicCoords instead of
							// texCoords, including for the fourth vertex.
							vertexA[2] = coords[v0 << 1];
							vertexA[3] = coords[(v0 << 1) + 1];
							vertexB[2] = coords[v1 << 1];
							vertexB[3] = coords[(v1 << 1) + 1];
							vertexC[2] = coords[v2 << 1];
							vertexC[3] = coords[(v2 << 1) + 1];
							triangle8_texture_clip(vertexA, vertexB, vertexC, textures[texture], palettes[texture], pixels, width, height);
							if (v2 != v3) {
								vertexB[0] = screen[v3 << 2];
								vertexB[1] = screen[(v3 << 2) + 1];
								vertexB[2] = coords[v3 << 1];
								vertexB[3] = coords[(v3 << 1) + 1];
								triangle8_texture_clip(vertexA, vertexB, vertexC, textures[texture], palettes[texture], pixels, width, height);
							}
							break;
						}
					case 7:
						{
							int[] coords = dynamicCoords[object];
							vertexA[2] = coords[v0 << 1];
							vertexA[3] = coords[(v0 << 1) + 1];
							vertexB[2] = coords[v1 << 1];
							vertexB[3] = coords[(v1 << 1) + 1];
							vertexC[2] = coords[v2 << 1];
							vertexC[3] = coords[(v2 << 1) + 1];
							int[] shade = shades[object];
							vertexA[4] = shade[v0];
							vertexB[4] = shade[v1];
							vertexC[4] = shade[v2];
							triangle8_texture_g_clip(vertexA, vertexB, vertexC, textures[texture], shadePalettes[texture], pixels, width, height);
							if (v2 != v3) {
								vertexB[0] = screen[v3 << 2];
								vertexB[1] = screen[(v3 << 2) + 1];
								vertexB[2] = coords[v3 << 1];
								vertexB[3] = coords[(v3 << 1) + 1];
								vertexB[4] = shade[v3];
								triangle8_texture_g_clip(vertexA, vertexB, vertexC, textures[texture], shadePalettes[texture], pixels, width, height);
							}
							break;
						}
					case 8:
						{
							int[] coords = dynamicCoords[object];
							vertexA[2] = coords[v0 << 1];
							vertexA[3] = coords[(v0 << 1) + 1];
							vertexB[2] = coords[v1 << 1];
							vertexB[3] = coords[(v1 << 1) + 1];
							vertexC[2] = coords[v2 << 1];
							vertexC[3] = coords[(v2 << 1) + 1];
							int[] secondCoords = envCoords[object];
							vertexA[4] = secondCoords[v0 << 1];
							vertexA[5] = secondCoords[(v0 << 1) + 1];
							vertexB[4] = secondCoords[v1 << 1];
							vertexB[5] = secondCoords[(v1 << 1) + 1];
							vertexC[4] = secondCoords[v2 << 1];
							vertexC[5] = secondCoords[(v2 << 1) + 1];
							triangle8_texture_dual_clip(vertexA, vertexB, vertexC, textures[texture], envTexture, dualPalettes[texture], pixels, width, height);
							if (v2 != v3) {
								vertexB[0] = screen[v3 << 2];
								vertexB[1] = screen[(v3 << 2) + 1];
								vertexB[2] = coords[v3 << 1];
								vertexB[3] = coords[(v3 << 1) + 1];
								vertexB[4] = secondCoords[v3 << 1];
								vertexB[5] = secondCoords[(v3 << 1) + 1];
								triangle8_texture_dual_clip(vertexA, vertexB, vertexC, textures[texture], envTexture, dualPalettes[texture], pixels, width, height);
							}
							break;
						}
					case 9:
						{
							int[] coords = dynamicCoords[object];
							vertexA[2] = coords[v0 << 1];
							vertexA[3] = coords[(v0 << 1) + 1];
							vertexB[2] = coords[v1 << 1];
							vertexB[3] = coords[(v1 << 1) + 1];
							vertexC[2] = coords[v2 << 1];
							vertexC[3] = coords[(v2 << 1) + 1];
							triangle8_light_clip(vertexA, vertexB, vertexC, textures[texture], palettes[texture], pixels, width, height, 1);
							if (v2 != v3) {
								vertexB[0] = screen[v3 << 2];
								vertexB[1] = screen[(v3 << 2) + 1];
								vertexB[2] = coords[v3 << 1];
								vertexB[3] = coords[(v3 << 1) + 1];
								triangle8_light_clip(vertexA, vertexB, vertexC, textures[texture], palettes[texture], pixels, width, height, 1);
							}
							break;
						}
					case 10:
						triangle32_texture_clip(vertexA, vertexB, vertexC, shadowBuffer, pixels, width, height);
						if (v2 != v3) {
							vertexB[0] = screen[v3 << 2];
							vertexB[1] = screen[(v3 << 2) + 1];
							vertexB[2] = uv[v3 << 1];
							vertexB[3] = uv[(v3 << 1) + 1];
							triangle32_texture_clip(vertexA, vertexB, vertexC, shadowBuffer, pixels, width, height);
						}
						break;
					case 11:
						{
							// 面の重心に点を打ち、周囲 4 点を明るくする (飽和加算)
							int sumX = vertexA[0] + vertexB[0] + vertexC[0];
							int sumY = vertexA[1] + vertexB[1] + vertexC[1];
							int totalX;
							int totalY;
							if (v2 == v3) {
								totalX = sumX + vertexC[0];
								totalY = sumY + vertexC[1];
							} else {
								totalX = sumX + screen[v3 << 2];
								totalY = sumY + screen[(v3 << 2) + 1];
							}
							int px = totalX >> 18;
							int py = totalY >> 18;
							if (px > 0 && px < width - 1 && py > 0 && py < height - 1) {
								int offset = py * width + px;
								pixels[offset] = 16777215;
								int right = (pixels[offset + 1] & 0xfefefe) + 6316128;
								int rightCarry = right & 0x1010100;
								pixels[offset + 1] = rightCarry - (rightCarry >> 8) | right;
								int left = (pixels[offset - 1] & 0xfefefe) + 6316128;
								int leftCarry = left & 0x1010100;
								pixels[offset - 1] = leftCarry - (leftCarry >> 8) | left;
								int below = (pixels[offset + width] & 0xfefefe) + 6316128;
								int belowCarry = below & 0x1010100;
								pixels[offset + width] = belowCarry - (belowCarry >> 8) | below;
								int above = (pixels[offset - width] & 0xfefefe) + 6316128;
								int aboveCarry = above & 0x1010100;
								pixels[offset - width] = aboveCarry - (aboveCarry >> 8) | above;
							}
							break;
						}
					case 12:
						{
							int[] coords = dynamicCoords[object];
							vertexA[4] = coords[v0 << 1];
							vertexA[5] = coords[(v0 << 1) + 1];
							vertexB[4] = coords[v1 << 1];
							vertexB[5] = coords[(v1 << 1) + 1];
							vertexC[4] = coords[v2 << 1];
							vertexC[5] = coords[(v2 << 1) + 1];
							triangle8_texture_shadow_clip(vertexA, vertexB, vertexC, textures[texture], shadowBuffer, palettes[texture], pixels, width, height, key, shadowMapMode);
							if (v2 != v3) {
								vertexB[0] = screen[v3 << 2];
								vertexB[1] = screen[(v3 << 2) + 1];
								vertexB[2] = uv[v3 << 1];
								vertexB[3] = uv[(v3 << 1) + 1];
								vertexB[4] = coords[v3 << 1];
								vertexB[5] = coords[(v3 << 1) + 1];
								triangle8_texture_shadow_clip(vertexA, vertexB, vertexC, textures[texture], shadowBuffer, palettes[texture], pixels, width, height, key, shadowMapMode);
							}
							break;
						}
					case 13:
						{
							int[] coords = envCoords[object];
							vertexA[4] = coords[v0 << 1];
							vertexA[5] = coords[(v0 << 1) + 1];
							vertexB[4] = coords[v1 << 1];
							vertexB[5] = coords[(v1 << 1) + 1];
							vertexC[4] = coords[v2 << 1];
							vertexC[5] = coords[(v2 << 1) + 1];
							triangle8_texture_dual_clip(vertexA, vertexB, vertexC, textures[texture], envTexture, shadePalettes[texture], pixels, width, height);
							if (v2 != v3) {
								vertexB[0] = screen[v3 << 2];
								vertexB[1] = screen[(v3 << 2) + 1];
								vertexB[2] = uv[v3 << 1];
								vertexB[3] = uv[(v3 << 1) + 1];
								vertexB[4] = coords[v3 << 1];
								vertexB[5] = coords[(v3 << 1) + 1];
								triangle8_texture_dual_clip(vertexA, vertexB, vertexC, textures[texture], envTexture, shadePalettes[texture], pixels, width, height);
							}
							break;
						}
					case 14:
						{
							int[] coords = envCoords[object];
							vertexA[2] = coords[v0 << 1];
							vertexA[3] = coords[(v0 << 1) + 1];
							vertexB[2] = coords[v1 << 1];
							vertexB[3] = coords[(v1 << 1) + 1];
							vertexC[2] = coords[v2 << 1];
							vertexC[3] = coords[(v2 << 1) + 1];
							triangle8_texture_clip(vertexA, vertexB, vertexC, textures[texture], palettes[texture], pixels, width, height);
							if (v2 != v3) {
								vertexB[0] = screen[v3 << 2];
								vertexB[1] = screen[(v3 << 2) + 1];
								vertexB[2] = coords[v3 << 1];
								vertexB[3] = coords[(v3 << 1) + 1];
								triangle8_texture_clip(vertexA, vertexB, vertexC, textures[texture], palettes[texture], pixels, width, height);
							}
							break;
						}
					default:
						break;
				}
			}
		}
	}

	/**
	 * 影バッファーへ面番号を描く
	 * @param sortedFaces z-sort 済みバッファー
	 * @param faceCount バッファのデータ数
	 * @param buffer 描画先
	 */
	public void render_sbuf(int[] sortedFaces, int faceCount, int[] buffer) {
		int width = cameraSizes[viewIndex][0];
		int height = cameraSizes[viewIndex][1];
		int[] vertexA = this.vertexA;
		int[] vertexB = this.vertexB;
		int[] vertexC = this.vertexC;
		for (int n = 0; n < faceCount; n++) {
			int key = sortedFaces[n];
			int object = key >> 16;
			int face = key & 0xffff;
			if (object != 32767) {
				int[] faces = faceVertexIndices[object];
				int[] screen = screenVertices[object];
				int[] uv = texCoords[object];
				int v0 = faces[face << 2];
				int v1 = faces[(face << 2) + 1];
				int v2 = faces[(face << 2) + 2];
				int v3 = faces[(face << 2) + 3];
				vertexA[0] = screen[v0 << 2];
				vertexA[1] = screen[(v0 << 2) + 1];
				vertexA[2] = uv[v0 << 1];
				vertexA[3] = uv[(v0 << 1) + 1];
				vertexB[0] = screen[v1 << 2];
				vertexB[1] = screen[(v1 << 2) + 1];
				vertexB[2] = uv[v1 << 1];
				vertexB[3] = uv[(v1 << 1) + 1];
				vertexC[0] = screen[v2 << 2];
				vertexC[1] = screen[(v2 << 2) + 1];
				vertexC[2] = uv[v2 << 1];
				vertexC[3] = uv[(v2 << 1) + 1];
				triangle8_shadow_clip(vertexA, vertexB, vertexC, key, buffer, width, height);
				if (v2 != v3) {
					vertexB[0] = screen[v3 << 2];
					vertexB[1] = screen[(v3 << 2) + 1];
					vertexB[2] = uv[v3 << 1];
					vertexB[3] = uv[(v3 << 1) + 1];
					triangle8_shadow_clip(vertexA, vertexB, vertexC, key, buffer, width, height);
				}
			}
		}
	}

	/**
	 * 頂点ごとの gouraud 値を光源から計算
	 * @param object オブジェクト番号
	 */
	public void calc_gouraud(int object) {
		float[] normals = rotatedNormals[object];
		int[] shade = shades[object];
		int count = vertexCounts[object];
		int[] flags = vertexFlags[object];
		int lightCount = this.lightCount;
		for (int v = 0; v < count; v++) {
			if ((flags[v] & 0xa0000000) == -1610612736) {
				shade[v] = 131072;
			}
		}
		for (int l = 0; l < lightCount; l++) {
			if (lightTypes[l] == 1) {
				double intensity = lightIntensity[l];
				if (intensity != 0.0) {
					float[] position = lightPositions[l];
					float[] target = lightTargets[l];
					double dx = position[0] - target[0];
					double dy = position[1] - target[1];
					double dz = position[2] - target[2];
					double sqrt = Math.sqrt(dx * dx + dy * dy + dz * dz);
					double nx = dx / sqrt;
					double ny = dy / sqrt;
					double nz = dz / sqrt;
					for (int v = 0; v < count; v++) {
						if ((flags[v] & 0xa0000000) == -1610612736) {
							double dot = normals[v << 2] * nx + normals[(v << 2) + 1] * ny + normals[(v << 2) + 2] * nz;
							if (dot > 0.0) {
								shade[v] += (int) (intensity * dot * 256.0 * 65536.0);
							}
						}
					}
				}
			}
		}
		for (int v = 0; v < count; v++) {
			if (shade[v] > 16580607 && (flags[v] & 0xa0000000) == -1610612736) {
				shade[v] = 16580607;
			}
		}
	}

	public void set_fog(int fogMode, float fogStart, float fogEnd) {
		this.fogMode = fogMode;
		this.fogStart = fogStart;
		this.fogEnd = fogEnd;
	}

	/**
	 * 奥行きに応じて gouraud 値を減衰させる
	 * @param object オブジェクト番号
	 */
	public void calc_fog(int object) {
		int[] screen = screenVertices[object];
		int[] shade = shades[object];
		int count = vertexCounts[object];
		int[] flags = vertexFlags[object];
		float fogStart = this.fogStart;
		float fogEnd = this.fogEnd;
		float range = fogEnd - fogStart + 1.0F;
		for (int v = 0; v < count; v++) {
			if ((flags[v] & 0x80000000) != 0) {
				float z = screen[(v << 2) + 2];
				if (z > fogStart) {
					if (z > fogEnd) {
						shade[v] = 131072;
					} else {
						shade[v] = (int) (shade[v] * (fogEnd - z) / range);
					}
				}
			}
		}
	}

  int[] check_seq = {};
  int key_x;
  int key_y;
  int[] edge_table = {};
  int[] face_table = {};

  int liquidPosV = 500;

  // ★★★★★对象的各种数据成员

  float[][] vertices; // 顶点数据
  float[][] boundingBoxes;

  public void calc_liquid_mapping(int object)
  {
    int[] coords = this.dynamicCoords[object];
    int[] base = this.texCoords[object];
    int count = this.vertexCounts[object];
    int[] flags = this.vertexFlags[object];
    int[] heights = this.liquidHeights;
    int offset = 0;
    int posU = this.liquidPosU;
    int posV = this.liquidPosV;
    int j;
    for (j = 0; j < count; j++) {
      if ((flags[j] & 0x84000000) != -2080374784/* 0x84000000 */) {
        offset += 2;
      } else {
        coords[offset] = base[offset] + heights[(posU++)] & 0x7FFFFF;
        coords[(offset + 1)] = base[(offset + 1)] + heights[(posV++)] & 0x7FFFFF;
        offset += 2;
        if (posU > 999) {
          posU = 0;
        }
        if (posV > 999) {
          posV = 0;
        }
      }
    }
    this.liquidPosU = posU;
    this.liquidPosV = posV;
  }
  
  public void calc_metal_mapping(int object)
  {
    float[] normals = this.rotatedNormals[object];
    int[] coords = this.envCoords[object];
    int count = this.vertexCounts[object];
    int[] flags = this.vertexFlags[object];
    int normalOffset = 0;
    int coordOffset = 0;
    for (int j = 0; j < count; j++) {
      if ((flags[j] & 0x82000000) != -2113929216/* 0x82000000 */) {
        normalOffset += 4;
        coordOffset += 2;
      } else {
        float nx = normals[normalOffset];
        float ny = normals[(normalOffset + 1)];
        normalOffset += 4;
        coords[(coordOffset++)] = (int)((1.0F + nx) * 64.0D * 65536.0D) & 0xFFFFFF;
        coords[(coordOffset++)] = (int)((1.0F + ny) * 64.0D * 65536.0D) & 0xFFFFFF;
      }
    }
  }
  
  public void calc_phong_env(int object, int light)
  {
    int coordOffset = 0;
    if (this.lightTypes[light] != 1) {
      return;
    }
    float[] normals = this.rotatedNormals[object];
    int[] coords = this.envCoords[object];
    int count = this.vertexCounts[object];
    int[] flags = this.vertexFlags[object];

    double lightdx = this.lightPositions[light][0] - this.lightTargets[light][0];
    double lightdy = this.lightPositions[light][1] - this.lightTargets[light][1];
    double lightdz = this.lightPositions[light][2] - this.lightTargets[light][2];
    double length = Math.sqrt(lightdz * lightdz + lightdy * lightdy + lightdx * lightdx);
    double a = lightdz / length;
    double b = lightdy / length;
    double c = lightdx / length;

    double det2 = Math.sqrt(1.0D - b * b);
    // 由光线方向构造的旋转矩阵
    double g = a;
    double h = 0.0D;
    double d = c * b;
    double e = det2;
    double l = c * det2;
    double j = -b;

    int normalOffset = 0;
    for (int m = 0; m < count; m++) {
      if ((flags[m] & 0x90000000) != -1879048192/* 0x90000000 */) {
        normalOffset += 4;
        coordOffset += 2;
      } else {
        double nx = normals[normalOffset];
        double ny = normals[(normalOffset + 1)];
        double nz = normals[(normalOffset + 2)];
        normalOffset += 4;

        coords[(coordOffset++)] = (int)((1.0D + (nx * g + ny * d + nz * l)) * 64.0D * 65536.0D) & 0xFFFFFF;
        coords[(coordOffset++)] = (int)((1.0D + (nx * h + ny * e + nz * j)) * 64.0D * 65536.0D) & 0xFFFFFF;
      }

    }
  }

  public void calc_phong_gauss(int object) // 高光渲染
  {
    float[] normals = this.rotatedNormals[object];
    int[] coords = this.envCoords[object];
    int count = this.vertexCounts[object];
    int[] flags = this.vertexFlags[object];

    int lights = this.lightCount;
    byte[] types = this.lightTypes;
    float[] exponents = this.lightExponent;
    int pos1 = 0;
    for (int l = 0; l < count; l++) {
      if ((flags[l] & 0x88000000) == -2013265920/* 0x88000000 */) {
        coords[pos1] = 131072; coords[(pos1 + 1)] = 131072;
      }
      pos1 += 2;
    }
    for (int l = 0; l < lights; l++) {
      if (types[l] == 1) {
        float[] position = this.lightPositions[l];
        float[] target = this.lightTargets[l];
        double ldx = (position[0] - target[0]);
        double ldy = (position[1] - target[1]);
        double ldz = (position[2] - target[2]);
        double exp = exponents[l];
        double length = Math.sqrt(ldx * ldx + ldy * ldy + ldz * ldz);

        double nx = ldx / length;
        double ny = ldy / length;
        double nz = ldz / length;

        int pos2 = 0;
        for (int i2 = 0; i2 < count; i2++) {
          if ((flags[i2] & 0x88000000) != -2013265920/* 0x88000000 */) {
            pos2 += 2;
          }
          else {
            double dot = normals[(i2 << 2)] * nx + normals[((i2 << 2) + 1)] * ny + normals[((i2 << 2) + 2)] * nz;

            if (dot > 0.0D) {
              double deviation = dot - 1.0D;

              int highlight = (int)((Math.exp(-deviation * deviation / exp) * 125.0D + 1.0D) * 65536.0D) & 0xFFFFFF;

              coords[pos2] += highlight;
              coords[(pos2 + 1)] += highlight;
            }
            pos2 += 2;
          }
        }
      }
    }

    int pos3 = 0;
    for (int l = 0; l < count; l++) {
      if ((coords[pos3] > 8323071) && ((flags[l] & 0x88000000) == -2013265920/* 0x88000000 */)) {
        coords[pos3] = 8323071; coords[(pos3 + 1)] = 8323071;
      }
      pos3 += 2;
    }
  }

  public int load_object(String filename, int materialBase) throws IOException
  {
    int off = 0;
    InputStream in = new URL(getCodeBase(), filename).openStream();
    try {
      DataInputStream reader = new DataInputStream(in);

      int header = reader.readInt();
      if (header != 1163412803) {
        return -1;
      }
      int objCount = reader.readInt();

      for (int i = 0; i < objCount; i++) {
        int nVer = reader.readInt();
        int r3 = reader.readInt();
        int verKey = nVer ^ this.keyX;
        int faceKey = r3 ^ this.keyY;

        int verSize = reader.readInt() - verKey;
        int faceSize = reader.readInt() - faceKey;
        off = add_object(verSize, faceSize);

        int mat = 0;
        for (int k = 0; k < verSize; k++) {
          this.vertices[off][mat++] = reader.readFloat();
          this.vertices[off][mat++] = reader.readFloat();
          this.vertices[off][mat++] = reader.readFloat();
          this.vertices[off][mat++] = 0.0F;
        }

        int idx = 0;
        for (int k = 0; k < verSize; k++) {
          this.normals[off][idx++] = reader.readFloat();
          this.normals[off][idx++] = reader.readFloat();
          this.normals[off][idx++] = reader.readFloat();
          this.normals[off][idx++] = 0.0F;
        }

        int texPos = 0;
        for (int k = 0; k < verSize; k++) {
          this.texCoords[off][texPos++] = reader.readInt();
          this.texCoords[off][texPos++] = reader.readInt();
        }

        int ii = 0;
        for (int k = 0; k < faceSize; k++) {
          short x = reader.readShort();
          this.faceVertexIndices[off][ii++] = x;
          short y = reader.readShort();
          this.faceVertexIndices[off][ii++] = y;
          short z = reader.readShort();
          this.faceVertexIndices[off][ii++] = z;
          short w = reader.readShort();
          this.faceVertexIndices[off][ii++] = w;
        }

        int jj = 0;
        for (int k = 0; k < faceSize; k++) {
          this.faceMaterials[off][jj++] = reader.readByte() + materialBase;
        }

        this.verifyFaceChecksum(verSize, faceSize, this.faceVertexIndices[off][0], this.faceVertexIndices[off][1], this.faceVertexIndices[off][2], verKey, faceKey);
        this.calc_bounding(off);
        this.fix_material_obj(off);

      }

    } finally {
      in.close();
    }
    return off;
  }

  // 校验对象数据，不符时停止
  void verifyFaceChecksum(int Spare, int Face, int Misc0, int Misc1, int Misc2, int Key, int Seed) {
    int val1 = Spare & 0xF;
    int val2 = Spare >> 4 & 0xF;
    int val3 = Spare >> 8 & 0xF;
    int val4 = Spare >> 12 & 0xF;
    int check1 = Face & 0xF;
    int check2 = Face >> 4 & 0xF;
    int count = edge_table[val1] + face_table[Face >> 12 & 0xF] + edge_table[val3] + face_table[Face >> 8 & 0xF] + Misc2;
    int turn = edge_table[val2] + face_table[check1] + edge_table[val4] + face_table[check2] + Misc0 + Misc1;

    if ((count != Key) || (turn != Seed)) {
      showStatus(anfy3d.decodeString(""));
      stop();
    }
  }

  // 按check_seq校验两个值，不符时停止
  void verifyChecksum(int Key, int Seed) {
    int turn = Key;
    int count = Seed;
    for (int j = 0; j < 8; j++) {
      int val1 = check_seq[j];
      int val2 = val1 & 0xF;
      int val3 = val1 >> 4 & 0xF;
      turn -= edge_table[val2] + face_table[val3];
      count -= face_table[val2] + edge_table[val3];
    }
    if (turn != count) {
      showStatus(anfy3d.decodeString(""));
      stop();
    }
  }

  // 计算包围盒，并把顶点移到以包围盒中心为原点
  public void calc_bounding(int objnum)
  {
    int count = this.vertexCounts[objnum];
    float bx1 = 0.0F; float bx2 = 0.0F; float by1 = 0.0F; float by2 = 0.0F; float bz1 = 0.0F; float bz2 = 0.0F;
    int readOffset = 4;
    float x = this.vertices[objnum][0]; float y = this.vertices[objnum][1]; float z = this.vertices[objnum][2];
    bx1 = x; bx2 = x; by1 = y; by2 = y; bz1 = z; bz2 = z;
    for (int i = 1; i < count; i++) {
      x = this.vertices[objnum][(readOffset++)];
      y = this.vertices[objnum][(readOffset++)];
      z = this.vertices[objnum][(readOffset++)];
      readOffset++;
      if (x < bx1) {
        bx1 = x;
      }
      if (x > bx2) {
        bx2 = x;
      }
      if (y < by1) {
        by1 = y;
      }
      if (y > by2) {
        by2 = y;
      }
      if (z < bz1) {
        bz1 = z;
      }
      if (z <= bz2)
        continue;
      bz2 = z;
    }

    this.boundingBoxes[objnum][0] = bx1;
    this.boundingBoxes[objnum][1] = by1;
    this.boundingBoxes[objnum][2] = bz1;
    this.boundingBoxes[objnum][3] = bx2;
    this.boundingBoxes[objnum][4] = by2;
    this.boundingBoxes[objnum][5] = bz2;
    float cbx = (bx1 + bx2) / 2.0F;
    float cby = (by1 + by2) / 2.0F;
    float cbz = (bz1 + bz2) / 2.0F;
    this.boundingBoxes[objnum][0] = (bx1 - cbx);
    this.boundingBoxes[objnum][1] = (by1 - cby);
    this.boundingBoxes[objnum][2] = (bz1 - cbz);
    this.boundingBoxes[objnum][3] = (bx2 - cbx);
    this.boundingBoxes[objnum][4] = (by2 - cby);
    this.boundingBoxes[objnum][5] = (bz2 - cbz);

    int writeOffset = 0;
    for (int i = 0; i < count; i++) {
      this.vertices[objnum][writeOffset] -= cbx;
      this.vertices[objnum][(writeOffset + 1)] -= cby;
      this.vertices[objnum][(writeOffset + 2)] -= cbz;
      writeOffset += 4;
    }
  }

  public int add_ambient_light(float x, float y, float z, float tx, float ty, float tz, float intensity, float exponent) {
    if (this.lightCount == 0) {
      this.lightLocalPositions = new float[1][];
      this.lightLocalTargets = new float[1][];
      this.lightIntensity = new float[1];
      this.lightExponent = new float[1];
      this.lightTypes = new byte[1];

      this.lightMatrices = new float[1][];
      this.lightConcatMatrices = new float[1][];
      this.lightPositions = new float[1][];
      this.lightTargets = new float[1][];
      this.lightParents = new int[1];

      this.lightCount += 1;
    }
    else {
      float[][] oldLocalPositions = this.lightLocalPositions;
      this.lightLocalPositions = new float[this.lightCount + 1][];
      System.arraycopy(oldLocalPositions, 0, this.lightLocalPositions, 0, this.lightCount);
      float[][] oldLocalTargets = this.lightLocalTargets;
      this.lightLocalTargets = new float[this.lightCount + 1][];
      System.arraycopy(oldLocalTargets, 0, this.lightLocalTargets, 0, this.lightCount);
      float[] oldIntensity = this.lightIntensity;
      this.lightIntensity = new float[this.lightCount + 1];
      System.arraycopy(oldIntensity, 0, this.lightIntensity, 0, this.lightCount);
      float[] oldExponent = this.lightExponent;
      this.lightExponent = new float[this.lightCount + 1];
      System.arraycopy(oldExponent, 0, this.lightExponent, 0, this.lightCount);
      byte[] oldTypes = this.lightTypes;
      this.lightTypes = new byte[this.lightCount + 1];
      System.arraycopy(oldTypes, 0, this.lightTypes, 0, this.lightCount);

      float[][] oldPositions = this.lightPositions;
      this.lightPositions = new float[this.lightCount + 1][];
      System.arraycopy(oldPositions, 0, this.lightPositions, 0, this.lightCount);
      float[][] oldTargets = this.lightTargets;
      this.lightTargets = new float[this.lightCount + 1][];
      System.arraycopy(oldTargets, 0, this.lightTargets, 0, this.lightCount);
      float[][] oldMatrices = this.lightMatrices;
      this.lightMatrices = new float[this.lightCount + 1][];
      System.arraycopy(oldMatrices, 0, this.lightMatrices, 0, this.lightCount);
      float[][] oldConcatMatrices = this.lightConcatMatrices;
      this.lightConcatMatrices = new float[this.lightCount + 1][];
      System.arraycopy(oldConcatMatrices, 0, this.lightConcatMatrices, 0, this.lightCount);
      int[] oldParents = this.lightParents;
      this.lightParents = new int[this.lightCount + 1];
      System.arraycopy(oldParents, 0, this.lightParents, 0, this.lightCount);

      this.lightCount += 1;
    }
    this.lightLocalPositions[(this.lightCount - 1)] = new float[3];
    this.lightLocalTargets[(this.lightCount - 1)] = new float[3];
    this.lightPositions[(this.lightCount - 1)] = new float[3];
    this.lightTargets[(this.lightCount - 1)] = new float[3];

    this.lightMatrices[(this.lightCount - 1)] = new float[12];
    this.lightConcatMatrices[(this.lightCount - 1)] = new float[12];
    this.lightLocalPositions[(this.lightCount - 1)][0] = x;
    this.lightLocalPositions[(this.lightCount - 1)][1] = y;
    this.lightLocalPositions[(this.lightCount - 1)][2] = z;
    this.lightLocalTargets[(this.lightCount - 1)][0] = tx;
    this.lightLocalTargets[(this.lightCount - 1)][1] = ty;
    this.lightLocalTargets[(this.lightCount - 1)][2] = tz;
    this.lightIntensity[(this.lightCount - 1)] = intensity;
    this.lightExponent[(this.lightCount - 1)] = exponent;
    this.lightTypes[(this.lightCount - 1)] = 1;
    this.lightParents[(this.lightCount - 1)] = -1;
    return this.lightCount - 1;
  }

  public int add_dinamic_light(float x, float y, float z, float intensity, float exponent) {
    if (this.lightCount == 0) {
      this.lightLocalPositions = new float[1][];
      this.lightLocalTargets = new float[1][];
      this.lightIntensity = new float[1];
      this.lightExponent = new float[1];
      this.lightTypes = new byte[1];

      this.lightMatrices = new float[1][];
      this.lightConcatMatrices = new float[1][];
      this.lightPositions = new float[1][];
      this.lightTargets = new float[1][];
      this.lightParents = new int[1];

      this.lightCount += 1;
    }
    else {
      float[][] oldLocalPositions = this.lightLocalPositions;
      this.lightLocalPositions = new float[this.lightCount + 1][];
      System.arraycopy(oldLocalPositions, 0, this.lightLocalPositions, 0, this.lightCount);
      float[][] oldLocalTargets = this.lightLocalTargets;
      this.lightLocalTargets = new float[this.lightCount + 1][];
      System.arraycopy(oldLocalTargets, 0, this.lightLocalTargets, 0, this.lightCount);
      float[] oldIntensity = this.lightIntensity;
      this.lightIntensity = new float[this.lightCount + 1];
      System.arraycopy(oldIntensity, 0, this.lightIntensity, 0, this.lightCount);
      float[] oldExponent = this.lightExponent;
      this.lightExponent = new float[this.lightCount + 1];
      System.arraycopy(oldExponent, 0, this.lightExponent, 0, this.lightCount);
      byte[] oldTypes = this.lightTypes;
      this.lightTypes = new byte[this.lightCount + 1];
      System.arraycopy(oldTypes, 0, this.lightTypes, 0, this.lightCount);

      float[][] oldPositions = this.lightPositions;
      this.lightPositions = new float[this.lightCount + 1][];
      System.arraycopy(oldPositions, 0, this.lightPositions, 0, this.lightCount);
      float[][] oldTargets = this.lightTargets;
      this.lightTargets = new float[this.lightCount + 1][];
      System.arraycopy(oldTargets, 0, this.lightTargets, 0, this.lightCount);
      float[][] oldMatrices = this.lightMatrices;
      this.lightMatrices = new float[this.lightCount + 1][];
      System.arraycopy(oldMatrices, 0, this.lightMatrices, 0, this.lightCount);
      float[][] oldConcatMatrices = this.lightConcatMatrices;
      this.lightConcatMatrices = new float[this.lightCount + 1][];
      System.arraycopy(oldConcatMatrices, 0, this.lightConcatMatrices, 0, this.lightCount);
      int[] oldParents = this.lightParents;
      this.lightParents = new int[this.lightCount + 1];
      System.arraycopy(oldParents, 0, this.lightParents, 0, this.lightCount);

      this.lightCount += 1;
    }
    this.lightLocalPositions[(this.lightCount - 1)] = new float[3];
    this.lightLocalTargets[(this.lightCount - 1)] = new float[3];
    this.lightPositions[(this.lightCount - 1)] = new float[3];
    this.lightTargets[(this.lightCount - 1)] = new float[3];

    this.lightMatrices[(this.lightCount - 1)] = new float[12];
    this.lightConcatMatrices[(this.lightCount - 1)] = new float[12];
    this.lightLocalPositions[(this.lightCount - 1)][0] = x;
    this.lightLocalPositions[(this.lightCount - 1)][1] = y;
    this.lightLocalPositions[(this.lightCount - 1)][2] = z;
    this.lightLocalTargets[(this.lightCount - 1)][0] = 0.0F;
    this.lightLocalTargets[(this.lightCount - 1)][1] = 0.0F;
    this.lightLocalTargets[(this.lightCount - 1)][2] = 0.0F;
    this.lightIntensity[(this.lightCount - 1)] = intensity;
    this.lightExponent[(this.lightCount - 1)] = exponent;
    this.lightTypes[(this.lightCount - 1)] = 2;
    this.lightParents[(this.lightCount - 1)] = -1;
    return this.lightCount - 1;
  }

  public int add_material(int type, int map_mode) {
    if (this.materialCount == 0) {
      this.materials = new int[1][];
      this.materialCount += 1;
    }
    else {
      int[][] oldMaterials = this.materials;
      this.materials = new int[this.materialCount + 1][];
      System.arraycopy(oldMaterials, 0, this.materials, 0, this.materialCount);

      this.materialCount += 1;
    }
    this.materials[(this.materialCount - 1)] = new int[3];
    this.materials[(this.materialCount - 1)][0] = type;
    this.materials[(this.materialCount - 1)][1] = map_mode;

    if (type == 0) this.materials[(this.materialCount - 1)][2] = 0;
    else if (type == 1) this.materials[(this.materialCount - 1)][2] = 1610612736;
    else if (type == 2) this.materials[(this.materialCount - 1)][2] = 1342177280;
    else if (type == 3) this.materials[(this.materialCount - 1)][2] = 1207959552;
    else if (type == 4) this.materials[(this.materialCount - 1)][2] = 0;
    else if (type == 5) this.materials[(this.materialCount - 1)][2] = 0;
    else if (type == 6) this.materials[(this.materialCount - 1)][2] = 67108864;
    else if (type == 7) this.materials[(this.materialCount - 1)][2] = 1677721600;
    else if (type == 8) this.materials[(this.materialCount - 1)][2] = 1409286144;
    else if (type == 9) this.materials[(this.materialCount - 1)][2] = 67108864;
    else if (type == 10) this.materials[(this.materialCount - 1)][2] = 0;
    else if (type == 11) this.materials[(this.materialCount - 1)][2] = 0;
    else if (type == 12) this.materials[(this.materialCount - 1)][2] = 0;
    else if (type == 13) this.materials[(this.materialCount - 1)][2] = 1107296256;
    else if (type == 14) this.materials[(this.materialCount - 1)][2] = 1107296256;

    return this.materialCount - 1;
  }

  // 此材质是每顶点的材质，要用整个顶点的材质lightType的叠加值
  public void fix_material_obj(int objNum) {
    int[] flags = this.vertexFlags[objNum];
    int[] faces = this.faceVertexIndices[objNum];
    int[] materialIndices = this.faceMaterials[objNum];
    int faceCount = this.faceCounts[objNum];
    int vertexCount = this.vertexCounts[objNum];

    for (int i = 0; i < vertexCount; i++) {
      flags[i] = 0;
    }

    int objectFlags = 0;

    for (int i = 0; i < faceCount; i++) {
      int point0 = faces[(i << 2)];
      int point1 = faces[((i << 2) + 1)];
      int point2 = faces[((i << 2) + 2)];
      int point3 = faces[((i << 2) + 3)];
      int matNum = materialIndices[i];

      int materialFlags = this.materials[matNum][2];
      objectFlags |= materialFlags;
      flags[point0] |= materialFlags;
      flags[point1] |= materialFlags;
      flags[point2] |= materialFlags;
      flags[point3] |= materialFlags;
    }

    this.materialFlags[objNum] = objectFlags;
  }

  public void draw_light(int light, int[] target) {
    int viewWidth = this.cameraSizes[this.viewIndex][0];
    int viewHeight = this.cameraSizes[this.viewIndex][1];
    float scaleX = viewWidth / 320.0F;
    float scaleY = -viewHeight / 200.0F;
    float centerX = viewWidth / 2;
    float centerY = viewHeight / 2;
    float lightX = this.lightPositions[light][0];
    float lightY = this.lightPositions[light][1];
    float lightZ = this.lightPositions[light][2];
    float perspective = 256.0F / lightZ;
    float projectedX = lightX * perspective * scaleX;
    float projectedY = lightY * perspective * scaleY;
    int x = (int) ((projectedX + centerX) * 65536.0F);
    int y = (int) ((projectedY + centerY) * 65536.0F);
    int halfWidth = (int) (10.0F * perspective * scaleX * 65536.0F);
    int halfHeight = (int) (10.0F * perspective * scaleY * 65536.0F);
    int texture = this.envTextureIndex;
    // the flare is a quad of two triangles; 8323072 is 127 in 16.16 fixed point
    this.flareVertexA[0] = (x - halfWidth);
    this.flareVertexA[1] = (y - halfHeight);
    this.flareVertexA[2] = 0;
    this.flareVertexA[3] = 0;

    this.flareVertexB[0] = (x + halfWidth);
    this.flareVertexB[1] = (y - halfHeight);
    this.flareVertexB[2] = 8323072;
    this.flareVertexB[3] = 0;

    this.flareVertexC[0] = (x + halfWidth);
    this.flareVertexC[1] = (y + halfHeight);
    this.flareVertexC[2] = 8323072;
    this.flareVertexC[3] = 8323072;

    triangle8_light_clip(this.flareVertexA, this.flareVertexB, this.flareVertexC, this.textures[texture], this.palettes[texture], target, viewWidth, viewHeight, 0);

    // flareVertexB is rewritten only after the first triangle is drawn; both triangles share
    // flareVertexA and flareVertexC as the diagonal.
    this.flareVertexB[0] = (x - halfWidth);
    this.flareVertexB[1] = (y + halfHeight);
    this.flareVertexB[2] = 0;
    this.flareVertexB[3] = 8323072;
    triangle8_light_clip(this.flareVertexA, this.flareVertexB, this.flareVertexC, this.textures[texture], this.palettes[texture], target, viewWidth, viewHeight, 0);
  }

  int[][] cameraParents;

  public void concatenate_matrix(float[] matrix, float[] other) {
    float r0 = matrix[0] * other[0] + matrix[1] * other[3] + matrix[2] * other[6];
    float r1 = matrix[0] * other[1] + matrix[1] * other[4] + matrix[2] * other[7];
    float r2 = matrix[0] * other[2] + matrix[1] * other[5] + matrix[2] * other[8];
    float r3 = matrix[3] * other[0] + matrix[4] * other[3] + matrix[5] * other[6];
    float r4 = matrix[3] * other[1] + matrix[4] * other[4] + matrix[5] * other[7];
    float r5 = matrix[3] * other[2] + matrix[4] * other[5] + matrix[5] * other[8];
    float r6 = matrix[6] * other[0] + matrix[7] * other[3] + matrix[8] * other[6];
    float r7 = matrix[6] * other[1] + matrix[7] * other[4] + matrix[8] * other[7];
    float r8 = matrix[6] * other[2] + matrix[7] * other[5] + matrix[8] * other[8];
    float r9 = matrix[9] * other[0] + matrix[10] * other[3] + matrix[11] * other[6] + other[9];
    float r10 = matrix[9] * other[1] + matrix[10] * other[4] + matrix[11] * other[7] + other[10];
    float r11 = matrix[9] * other[2] + matrix[10] * other[5] + matrix[11] * other[8] + other[11];
    matrix[0] = r0;
    matrix[1] = r1;
    matrix[2] = r2;
    matrix[3] = r3;
    matrix[4] = r4;
    matrix[5] = r5;
    matrix[6] = r6;
    matrix[7] = r7;
    matrix[8] = r8;
    matrix[9] = r9;
    matrix[10] = r10;
    matrix[11] = r11;
  }

  public void setup_camera() {
    float[] camera = this.cameraMatrix;
    float[] temp = this.cameraTempMatrix;

    int view = this.viewIndex;
    float eyeX = this.cameraPoses[view][0];
    float eyeY = this.cameraPoses[view][1];
    float eyeZ = this.cameraPoses[view][2];

    float targetX = this.cameraPoses[view][3];
    float targetY = this.cameraPoses[view][4];
    float targetZ = this.cameraPoses[view][5];

    // move the eye into its parent object's space
    if (this.cameraParents[view][0] != -1) {
      int parent = this.cameraParents[view][0];
      float m0 = this.concatMatrices[parent][0];
      float m1 = this.concatMatrices[parent][1];
      float m2 = this.concatMatrices[parent][2];
      float m3 = this.concatMatrices[parent][3];
      float m4 = this.concatMatrices[parent][4];
      float m5 = this.concatMatrices[parent][5];
      float m6 = this.concatMatrices[parent][6];
      float m7 = this.concatMatrices[parent][7];
      float m8 = this.concatMatrices[parent][8];
      float m9 = this.concatMatrices[parent][9];
      float m10 = this.concatMatrices[parent][10];
      float m11 = this.concatMatrices[parent][11];

      float x = eyeX;
      float y = eyeY;
      float z = eyeZ;

      eyeX = x * m0 + y * m3 + z * m6 + m9;
      eyeY = x * m1 + y * m4 + z * m7 + m10;
      eyeZ = x * m2 + y * m5 + z * m8 + m11;
    }
    // move the target into its parent object's space
    if (this.cameraParents[view][1] != -1) {
      int parent = this.cameraParents[view][1];
      float m0 = this.concatMatrices[parent][0];
      float m1 = this.concatMatrices[parent][1];
      float m2 = this.concatMatrices[parent][2];
      float m3 = this.concatMatrices[parent][3];
      float m4 = this.concatMatrices[parent][4];
      float m5 = this.concatMatrices[parent][5];
      float m6 = this.concatMatrices[parent][6];
      float m7 = this.concatMatrices[parent][7];
      float m8 = this.concatMatrices[parent][8];
      float m9 = this.concatMatrices[parent][9];
      float m10 = this.concatMatrices[parent][10];
      float m11 = this.concatMatrices[parent][11];

      float x = targetX;
      float y = targetY;
      float z = targetZ;

      targetX = x * m0 + y * m3 + z * m6 + m9;
      targetY = x * m1 + y * m4 + z * m7 + m10;
      targetZ = x * m2 + y * m5 + z * m8 + m11;
    }
    double dx = eyeX - targetX;
    double dy = eyeY - targetY;
    double dz = eyeZ - targetZ;

    double pitchSin = dy / Math.sqrt(dz * dz + dy * dy + dx * dx);

    double pitchCos = Math.sqrt(1.0 - pitchSin * pitchSin);
    camera[0] = 1.0F;
    camera[1] = 0.0F;
    camera[2] = 0.0F;
    camera[3] = 0.0F;
    camera[4] = 1.0F;
    camera[5] = 0.0F;
    camera[6] = 0.0F;
    camera[7] = 0.0F;
    camera[8] = 1.0F;
    // The yaw rotation is skipped only when dx and dz are both zero, which keeps horizontal
    // above zero.
    if ((dz != 0.0D) | (dx != 0.0D)) {
      double horizontal = Math.sqrt(dx * dx + dz * dz);
      double yawCos = dz / horizontal;
      double yawSin = dx / horizontal;
      temp[0] = ((float) -yawCos);
      temp[1] = 0.0F;
      temp[2] = ((float) -yawSin);
      temp[3] = 0.0F;
      temp[4] = 1.0F;
      temp[5] = 0.0F;
      temp[6] = ((float) yawSin);
      temp[7] = 0.0F;
      temp[8] = ((float) -yawCos);

      concatenate_matrix(camera, temp);
    }
    temp[0] = 1.0F;
    temp[1] = 0.0F;
    temp[2] = 0.0F;
    temp[3] = 0.0F;
    temp[4] = ((float) pitchCos);
    temp[5] = ((float) -pitchSin);
    temp[6] = 0.0F;
    temp[7] = ((float) pitchSin);
    temp[8] = ((float) pitchCos);
    concatenate_matrix(camera, temp);
    camera[9] = (-eyeX * camera[0] - eyeY * camera[3] - eyeZ * camera[6]);
    camera[10] = (-eyeX * camera[1] - eyeY * camera[4] - eyeZ * camera[7]);
    camera[11] = (-eyeX * camera[2] - eyeY * camera[5] - eyeZ * camera[8]);
  }

  public int add_camera(int[] target, int width, int height) {
    if (this.cameraCount == 0) {
      this.cameraPoses = new float[1][];
      this.cameraParents = new int[1][];
      this.cameraTargets = new int[1][];
      this.cameraSizes = new int[1][];
      this.cameraCount += 1;
    } else {
      float[][] oldPoses = this.cameraPoses;
      this.cameraPoses = new float[this.cameraCount + 1][];
      System.arraycopy(oldPoses, 0, this.cameraPoses, 0, this.cameraCount);

      int[][] oldParents = this.cameraParents;
      this.cameraParents = new int[this.cameraCount + 1][];
      System.arraycopy(oldParents, 0, this.cameraParents, 0, this.cameraCount);

      int[][] oldTargets = this.cameraTargets;
      this.cameraTargets = new int[this.cameraCount + 1][];
      System.arraycopy(oldTargets, 0, this.cameraTargets, 0, this.cameraCount);

      int[][] oldSizes = this.cameraSizes;
      this.cameraSizes = new int[this.cameraCount + 1][];
      System.arraycopy(oldSizes, 0, this.cameraSizes, 0, this.cameraCount);

      this.cameraCount += 1;
    }
    this.cameraPoses[(this.cameraCount - 1)] = new float[6];
    this.cameraParents[(this.cameraCount - 1)] = new int[2];
    this.cameraSizes[(this.cameraCount - 1)] = new int[2];

    this.cameraParents[(this.cameraCount - 1)][0] = -1;
    this.cameraParents[(this.cameraCount - 1)][1] = -1;

    this.cameraSizes[(this.cameraCount - 1)][0] = width;
    this.cameraSizes[(this.cameraCount - 1)][1] = height;

    // The pixel array is kept by reference, and cameraSizes holds width then height.
    this.cameraTargets[(this.cameraCount - 1)] = target;
    return this.cameraCount - 1;
  }

  public void set_active_camera(int camera) {
    this.viewIndex = camera;
  }

  public void set_camera(int camera, float x, float y, float z) {
    this.cameraPoses[camera][0] = x;
    this.cameraPoses[camera][1] = y;
    this.cameraPoses[camera][2] = z;
  }

  public void set_target(int camera, float x, float y, float z) {
    this.cameraPoses[camera][3] = x;
    this.cameraPoses[camera][4] = y;
    this.cameraPoses[camera][5] = z;
  }

  public void set_camera_parent(int camera, int parent) {
    this.cameraParents[camera][0] = parent;
  }

  public void set_target_parent(int camera, int parent) {
    this.cameraParents[camera][1] = parent;
  }

  /**
   * Composes the camera into every object and light matrix in place, so running this twice in a
   * frame applies the camera twice.
   */
  public void concatenate_camera() {
    for (int i = 0; i < this.objectCount; i++) {
      concatenate_matrix(this.concatMatrices[i], this.cameraMatrix);
    }
    for (int i = 0; i < this.lightCount; i++) {
      concatenate_matrix(this.lightConcatMatrices[i], this.cameraMatrix);
    }
  }

  public void set_object_parent(int object, int parent) {
    this.objectParents[object] = parent;
  }

  public void set_light_parent(int light, int parent) {
    this.lightParents[light] = parent;
  }


  public void calc_liquid(float amount) {
    int count = 1000;
    this.liquidHeights = new int[count];
    for (int j = 0; j < count; j++) {
      this.liquidHeights[j] = ((int) (Math.random() * amount * 65536.0D));
    }
  }

  public void blur_motion(int blurAmount) {
    this.blurAmount = blurAmount;
  }

  public void set_mirror(int mirrorOn, int mirrorCamera, int mirrorObject) {
    this.mirrorOn = mirrorOn;
    this.mirrorCamera = mirrorCamera;
    this.mirrorObject = mirrorObject;
  }

  public void set_active_obj(int object, int visible) {
    this.objectActive[object] = visible;
  }

  public void set_shadow(int shadowOn, int shadowCamera, int shadowMapMode) {
    this.shadowOn = shadowOn;
    this.shadowCamera = shadowCamera;
    this.shadowMapMode = shadowMapMode;
  }

  /**
   * Takes the first two ints of every four in screenVertices, so screenVertices needs 4 * count
   * entries and dynamicCoords 2 * count.
   */
  public void shadow_map(int object) {
    int[] source = this.screenVertices[object];
    int[] coords = this.dynamicCoords[object];

    int count = this.vertexCounts[object];
    int out = 0;
    int in = 0;
    // copy the first two of every four values
    for (int m = 0; m < count; m++) {
      coords[(out++)] = source[(in++)];
      coords[(out++)] = source[(in++)];

      in += 2;
    }
  }

  public void calc_normals(int object) {
    float[] vertices = this.vertices[object];
    int[] faces = this.faceVertexIndices[object];
    float[] normals = this.normals[object];

    int vertexCount = this.vertexCounts[object];
    int faceCount = this.faceCounts[object];

    int[] faceUses = new int[vertexCount];
    int index = 0;
    for (int m = 0; m < vertexCount; m++) {
      normals[(index++)] = 0.0F;
      normals[(index++)] = 0.0F;
      normals[(index++)] = 0.0F;
      normals[(index++)] = 0.0F;

      faceUses[m] = 0;
    }
    // add each face's unit normal to its corners; the fourth index repeats the third on triangles
    for (int m = 0; m < faceCount; m++) {
      int a = faces[(m << 2)];
      int b = faces[(1 + (m << 2))];
      int c = faces[(2 + (m << 2))];
      int d = faces[(3 + (m << 2))];

      float e1x = vertices[(b << 2)] - vertices[(a << 2)];
      float e1y = vertices[(1 + (b << 2))] - vertices[(1 + (a << 2))];

      float e1z = vertices[(2 + (b << 2))] - vertices[(2 + (a << 2))];

      float e2x = vertices[(c << 2)] - vertices[(b << 2)];

      float e2y = vertices[(1 + (c << 2))] - vertices[(1 + (b << 2))];

      float e2z = vertices[(2 + (c << 2))] - vertices[(2 + (b << 2))];

      float nx = e1y * e2z - e1z * e2y;
      float ny = e1z * e2x - e1x * e2z;
      float nz = e1x * e2y - e1y * e2x;

      float length = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
      nx /= length;
      ny /= length;
      nz /= length;

      normals[(a << 2)] += nx;
      normals[(1 + (a << 2))] += ny;
      normals[(2 + (a << 2))] += nz;
      faceUses[a] += 1;
      normals[(b << 2)] += nx;
      normals[(1 + (b << 2))] += ny;
      normals[(2 + (b << 2))] += nz;
      faceUses[b] += 1;
      normals[(c << 2)] += nx;
      normals[(1 + (c << 2))] += ny;
      normals[(2 + (c << 2))] += nz;
      faceUses[c] += 1;
      if (c != d) {
        normals[(d << 2)] += nx;
        normals[(1 + (d << 2))] += ny;
        normals[(2 + (d << 2))] += nz;
        faceUses[d] += 1;
      }
    }
    for (int m = 0; m < vertexCount; m++) {
      int base = m << 2;

      float sumX = normals[base];
      float sumY = normals[(base + 1)];
      float sumZ = normals[(base + 2)];
      int uses = faceUses[m];

      float x = sumX / uses;
      float y = sumY / uses;
      float z = sumZ / uses;

      float length = (float) Math.sqrt(x * x + y * y + z * z);
      x /= length;
      y /= length;
      z /= length;

      normals[base] = x;
      normals[(base + 1)] = y;
      normals[(base + 2)] = z;
    }
  }

  public void triangle8_texture_clip(int[] top, int[] middle, int[] bottom, int[] texture, int[] palette, int[] target, int width, int height) {
    int edgeStep01 = 0;
    int edgeStep02 = 0;
    int edgeStep12 = 0;
    int uStep02 = 0;
    int vStep02 = 0;

    int y0 = top[1] >> 16;
    int y1 = middle[1] >> 16;
    int y2 = bottom[1] >> 16;
    int[] swap;
    int swapY;
    if (y0 > y1) {
      swap = top;
      top = middle;
      middle = swap;

      swapY = y0;
      y0 = y1;
      y1 = swapY;
    }
    if (y0 > y2) {
      swap = top;
      top = bottom;
      bottom = swap;

      swapY = y0;
      y0 = y2;
      y2 = swapY;
    }
    if (y1 > y2) {
      swap = middle;
      middle = bottom;
      bottom = swap;

      swapY = y1;
      y1 = y2;
      y2 = swapY;
    }
    int height01 = y1 - y0;
    int height02 = y2 - y0;
    int height12 = y2 - y1;
    if (height02 != 0) {
      edgeStep02 = (bottom[0] - top[0]) / height02;
      uStep02 = (bottom[2] - top[2]) / height02;
      vStep02 = (bottom[3] - top[3]) / height02;
    }
    if (height01 != 0) {
      edgeStep01 = (middle[0] - top[0]) / height01;
    }
    if (height12 != 0) {
      edgeStep12 = (bottom[0] - middle[0]) / height12;
    }
    int splitX = height01 * edgeStep02 + top[0];
    int splitU = height01 * uStep02 + top[2];
    int splitV = height01 * vStep02 + top[3];

    int spanWidth = splitX - middle[0] >> 16;
    if (spanWidth != 0) {
      // texture coordinates are packed with u in the top byte and v in the second byte
      int spanStep = ((splitU - middle[2]) / spanWidth & 0xFFFF00) << 8 | ((splitV - middle[3]) / spanWidth & 0xFFFF00) >> 8;
      int rightLimit = width << 16;
      int row = y0;
      int midRow = y1;
      int endRow = y2;
      int leftX = top[0];
      int rightX = leftX;
      int coords = (top[2] & 0xFFFF00) << 8 | (top[3] & 0xFFFF00) >> 8;
      if (height01 != 0) {
        int leftStep;
        int rightStep;
        int coordsStep;
        if (splitX >= middle[0]) {
          leftStep = edgeStep01;
          rightStep = edgeStep02;
          coordsStep = ((middle[2] - top[2]) / height01 & 0xFFFF00) << 8 | ((middle[3] - top[3]) / height01 & 0xFFFF00) >> 8;
        } else {
          leftStep = edgeStep02;
          rightStep = edgeStep01;
          coordsStep = (uStep02 & 0xFFFF00) << 8 | (vStep02 & 0xFFFF00) >> 8;
        }
        int rowOffset = row * width;
        for (; row < midRow; row++) {
          int pixel = (leftX >> 16) + rowOffset;
          int end = (rightX >> 16) + rowOffset;
          int coord = coords;
          if ((row >= 0) && (row < height)) {
            if (rightX >= rightLimit) {
              end = rowOffset + width - 1;
            }
            if (leftX < 0) {
              coord += spanStep * (rowOffset - pixel);
              pixel = rowOffset;
            }
            while (pixel < end) {
              // 128x128 texture: u in the low 7 bits, v in bits 8 to 14
              target[(pixel++)] = palette[texture[(coord >> 24 & 0x7F | coord & 0x7F00)]];
              coord += spanStep;
            }
          }
          leftX += leftStep;
          rightX += rightStep;
          coords += coordsStep;
          rowOffset += width;
        }
      }
      if (height12 != 0) {
        int lowerLeftX;
        int lowerRightX;
        int leftStep;
        int rightStep;
        int lowerCoords;
        int coordsStep;
        if (splitX >= middle[0]) {
          lowerLeftX = middle[0];
          lowerRightX = splitX;
          leftStep = edgeStep12;
          rightStep = edgeStep02;
          lowerCoords = (middle[2] & 0xFFFF00) << 8 | (middle[3] & 0xFFFF00) >> 8;
          coordsStep = ((bottom[2] - middle[2]) / height12 & 0xFFFF00) << 8 | ((bottom[3] - middle[3]) / height12 & 0xFFFF00) >> 8;
        } else {
          lowerLeftX = splitX;
          lowerRightX = middle[0];
          leftStep = edgeStep02;
          rightStep = edgeStep12;
          lowerCoords = (splitU & 0xFFFF00) << 8 | (splitV & 0xFFFF00) >> 8;
          coordsStep = (uStep02 & 0xFFFF00) << 8 | (vStep02 & 0xFFFF00) >> 8;
        }
        int rowOffset = midRow * width;
        for (; midRow < endRow; midRow++) {
          int pixel = (lowerLeftX >> 16) + rowOffset;
          int end = (lowerRightX >> 16) + rowOffset;
          int coord = lowerCoords;
          if ((midRow >= 0) && (midRow < height)) {
            if (lowerRightX >= rightLimit) {
              end = rowOffset + width - 1;
            }
            if (lowerLeftX < 0) {
              coord += spanStep * (rowOffset - pixel);
              pixel = rowOffset;
            }
            while (pixel < end) {
              target[(pixel++)] = palette[texture[(coord >> 24 & 0x7F | coord & 0x7F00)]];
              coord += spanStep;
            }
          }
          lowerLeftX += leftStep;
          lowerRightX += rightStep;
          lowerCoords += coordsStep;
          rowOffset += width;
        }
        return;
      }
    }
  }


    // Vertices hold 16.16 fixed-point x and y, then u, v and light. While stepping, u and v are
    // packed into one int (u in the high half, v in the low half) so a single add moves both.
    public void triangle8_texture_g_clip(int v0[], int v1[], int v2[], int texture[], int shade[], int dest[], int w, int h)
    {
        int x_slopelower = 0;
        int x_slopelong = 0;
        int x_slopeshort = 0;
        int u_slopelong = 0;
        int v_slopelong = 0;
        int l_slopelong = 0;
        int y0 = v0[1] >> 16;
        int y1 = v1[1] >> 16;
        int y2 = v2[1] >> 16;
        if(y0 > y1)
        {
            int tmp[] = v0;
            v0 = v1;
            v1 = tmp;
            int temp = y0;
            y0 = y1;
            y1 = temp;
        }
        if(y0 > y2)
        {
            int tmp[] = v0;
            v0 = v2;
            v2 = tmp;
            int temp = y0;
            y0 = y2;
            y2 = temp;
        }
        if(y1 > y2)
        {
            int tmp[] = v1;
            v1 = v2;
            v2 = tmp;
            int temp = y1;
            y1 = y2;
            y2 = temp;
        }
        int y1_y0 = y1 - y0;
        int y2_y0 = y2 - y0;
        int y2_y1 = y2 - y1;
        if(y2_y0 != 0)
        {
            x_slopelong = (v2[0] - v0[0]) / y2_y0;
            u_slopelong = (v2[2] - v0[2]) / y2_y0;
            v_slopelong = (v2[3] - v0[3]) / y2_y0;
            l_slopelong = (v2[4] - v0[4]) / y2_y0;
        }
        if(y1_y0 != 0)
            x_slopeshort = (v1[0] - v0[0]) / y1_y0;
        if(y2_y1 != 0)
            x_slopelower = (v2[0] - v1[0]) / y2_y1;
        int x1_new = y1_y0 * x_slopelong + v0[0];
        int u_new = y1_y0 * u_slopelong + v0[2];
        int v_new = y1_y0 * v_slopelong + v0[3];
        int l_new = y1_y0 * l_slopelong + v0[4];
        int dist = (x1_new - v1[0]) >> 16;
        if(dist != 0)
        {
            int u_local = ((((u_new - v1[2]) / dist) & 0xffff00) << 8) + (((v_new - v1[3]) / dist & 0xffff00) >> 8);
            int v_local = (l_new - v1[4]) / dist;
            int w2 = w << 16;
            int ys = y0;
            int ye1 = y1;
            int ye2 = y2;
            int xs = v0[0];
            int xe = xs;
            int ue = v0[2];
            ue = (ue & 0xffff00) << 8;
            ue += (v0[3] & 0xffff00) >> 8;
            int le;
            le = v0[4];
            if(y1_y0 != 0)
            {
                int x_t;
                int x_b;
                int u_t;
                int v_t;
                if(x1_new >= v1[0])
                {
                    x_t = x_slopeshort;
                    x_b = x_slopelong;
                    u_t = (((v1[2] - v0[2]) / y1_y0) & 0xffff00) << 8;
                    u_t += (((v1[3] - v0[3]) / y1_y0) & 0xffff00) >> 8;
                    v_t = (v1[4] - v0[4]) / y1_y0;
                } else
                {
                    x_t = x_slopelong;
                    x_b = x_slopeshort;
                    u_t = (u_slopelong & 0xffff00) << 8;
                    u_t += (v_slopelong & 0xffff00) >> 8;
                    v_t = l_slopelong;
                }
                int ps = ys * w;
                for(; ys < ye1; ys++)
                {
                    int pi = (xs >> 16) + ps;
                    int pe = (xe >> 16) + ps;
                    int u_l = ue;
                    int v_l = le;
                    if(ys >= 0 && ys < h)
                    {
                        if(xe >= w2)
                            pe = (ps + w) - 1;
                        if(xs < 0)
                        {
                            int sk = ps - pi;
                            u_l += u_local * sk;
                            v_l += v_local * sk;
                            pi = ps;
                        }
                        for(; pi < pe; pi++)
                        {
                            int pix = u_l & 0x7f00;
                            pix |= (u_l >> 24) & 127;
                            pix = texture[pix];
                            pix |= (v_l >> 8) & 65280;
                            dest[pi] = shade[pix];
                            u_l += u_local;
                            v_l += v_local;
                        }
                    }
                    xs += x_t;
                    xe += x_b;
                    ue += u_t;
                    le += v_t;
                    ps += w;
                }
            }
            if(y2_y1 != 0)
            {
                int x_t;
                int x_b;
                int x_t_slope;
                int x_b_slope;
                int u_t;
                int u_b;
                int v_t;
                int v_b;
                if(x1_new >= v1[0])
                {
                    x_t = v1[0];
                    x_b = x1_new;
                    x_t_slope = x_slopelower;
                    x_b_slope = x_slopelong;
                    u_t = (v1[2] & 0xffff00) << 8;
                    u_t += (v1[3] & 0xffff00) >> 8;
                    v_t = v1[4];
                    u_b = (((v2[2] - v1[2]) / y2_y1) & 0xffff00) << 8;
                    u_b += (((v2[3] - v1[3]) / y2_y1) & 0xffff00) >> 8;
                    v_b = (v2[4] - v1[4]) / y2_y1;
                } else
                {
                    x_t = x1_new;
                    x_b = v1[0];
                    x_t_slope = x_slopelong;
                    x_b_slope = x_slopelower;
                    u_t = (u_new & 0xffff00) << 8;
                    u_t += (v_new & 0xffff00) >> 8;
                    v_t = l_new;
                    u_b = (u_slopelong & 0xffff00) << 8;
                    u_b += (v_slopelong & 0xffff00) >> 8;
                    v_b = l_slopelong;
                }
                int ps = ye1 * w;
                for(; ye1 < ye2; ye1++)
                {
                    int pi = (x_t >> 16) + ps;
                    int pe = (x_b >> 16) + ps;
                    int u_l = u_t;
                    int v_l = v_t;
                    if(ye1 >= 0 && ye1 < h)
                    {
                        if(x_b >= w2)
                            pe = (ps + w) - 1;
                        if(x_t < 0)
                        {
                            int sk = ps - pi;
                            u_l += u_local * sk;
                            v_l += v_local * sk;
                            pi = ps;
                        }
                        for(; pi < pe; pi++)
                        {
                            int pix = u_l & 0x7f00;
                            pix |= (u_l >> 24) & 127;
                            pix = texture[pix];
                            pix |= (v_l >> 8) & 65280;
                            dest[pi] = shade[pix];
                            u_l += u_local;
                            v_l += v_local;
                        }
                    }
                    x_t += x_t_slope;
                    x_b += x_b_slope;
                    u_t += u_b;
                    v_t += v_b;
                    ps += w;
                }
            }
        }
    }

    // Two textures are sampled with their own packed coordinates; the pair of texels selects
    // the output colour from the blend table.
    public void triangle8_texture_dual_clip(int v0[], int v1[], int v2[], int texture1[], int texture2[], int blend[], int dest[], int w, int h)
    {
        int x_slopelower = 0;
        int x_slopelong = 0;
        int x_slopeshort = 0;
        int u_slopelong = 0;
        int v_slopelong = 0;
        int u2_slopelong = 0;
        int v2_slopelong = 0;
        int y0 = v0[1] >> 16;
        int y1 = v1[1] >> 16;
        int y2 = v2[1] >> 16;
        if(y0 > y1)
        {
            int tmp[] = v0;
            v0 = v1;
            v1 = tmp;
            int temp = y0;
            y0 = y1;
            y1 = temp;
        }
        if(y0 > y2)
        {
            int tmp[] = v0;
            v0 = v2;
            v2 = tmp;
            int temp = y0;
            y0 = y2;
            y2 = temp;
        }
        if(y1 > y2)
        {
            int tmp[] = v1;
            v1 = v2;
            v2 = tmp;
            int temp = y1;
            y1 = y2;
            y2 = temp;
        }
        int y1_y0 = y1 - y0;
        int y2_y0 = y2 - y0;
        int y2_y1 = y2 - y1;
        if(y2_y0 != 0)
        {
            x_slopelong = (v2[0] - v0[0]) / y2_y0;
            u_slopelong = (v2[2] - v0[2]) / y2_y0;
            v_slopelong = (v2[3] - v0[3]) / y2_y0;
            u2_slopelong = (v2[4] - v0[4]) / y2_y0;
            v2_slopelong = (v2[5] - v0[5]) / y2_y0;
        }
        if(y1_y0 != 0)
            x_slopeshort = (v1[0] - v0[0]) / y1_y0;
        if(y2_y1 != 0)
            x_slopelower = (v2[0] - v1[0]) / y2_y1;
        int x1_new = y1_y0 * x_slopelong + v0[0];
        int u_new = y1_y0 * u_slopelong + v0[2];
        int v_new = y1_y0 * v_slopelong + v0[3];
        int u2_new = y1_y0 * u2_slopelong + v0[4];
        int v2_new = y1_y0 * v2_slopelong + v0[5];
        int dist = (x1_new - v1[0]) >> 16;
        if(dist != 0)
        {
            int u_local = ((((u_new - v1[2]) / dist) & 0xffff00) << 8) + (((v_new - v1[3]) / dist & 0xffff00) >> 8);
            int v_local = ((((u2_new - v1[4]) / dist) & 0xffff00) << 8) + (((v2_new - v1[5]) / dist & 0xffff00) >> 8);
            int w2 = w << 16;
            int ys = y0;
            int ye1 = y1;
            int ye2 = y2;
            int xs = v0[0];
            int xe = xs;
            int ue = v0[2];
            ue = (ue & 0xffff00) << 8;
            ue += (v0[3] & 0xffff00) >> 8;
            int le;
            le = v0[4];
            le = (le & 0xffff00) << 8;
            le += (v0[5] & 0xffff00) >> 8;
            if(y1_y0 != 0)
            {
                int x_t;
                int x_b;
                int u_t;
                int v_t;
                if(x1_new >= v1[0])
                {
                    x_t = x_slopeshort;
                    x_b = x_slopelong;
                    u_t = (((v1[2] - v0[2]) / y1_y0) & 0xffff00) << 8;
                    u_t += (((v1[3] - v0[3]) / y1_y0) & 0xffff00) >> 8;
                    v_t = (((v1[4] - v0[4]) / y1_y0) & 0xffff00) << 8;
                    v_t += (((v1[5] - v0[5]) / y1_y0) & 0xffff00) >> 8;
                } else
                {
                    x_t = x_slopelong;
                    x_b = x_slopeshort;
                    u_t = (u_slopelong & 0xffff00) << 8;
                    u_t += (v_slopelong & 0xffff00) >> 8;
                    v_t = (u2_slopelong & 0xffff00) << 8;
                    v_t += (v2_slopelong & 0xffff00) >> 8;
                }
                int ps = ys * w;
                for(; ys < ye1; ys++)
                {
                    int pi = (xs >> 16) + ps;
                    int pe = (xe >> 16) + ps;
                    int u_l = ue;
                    int v_l = le;
                    if(ys >= 0 && ys < h)
                    {
                        if(xe >= w2)
                            pe = (ps + w) - 1;
                        if(xs < 0)
                        {
                            int sk = ps - pi;
                            u_l += u_local * sk;
                            v_l += v_local * sk;
                            pi = ps;
                        }
                        for(; pi < pe; pi++)
                        {
                            int pix = u_l & 0x7f00;
                            pix |= (u_l >> 24) & 127;
                            pix = texture1[pix];
                            int pix2 = v_l & 0x7f00;
                            pix2 |= (v_l >> 24) & 127;
                            pix2 = texture2[pix2];
                            pix = pix2 << 8 | pix;
                            dest[pi] = blend[pix];
                            u_l += u_local;
                            v_l += v_local;
                        }
                    }
                    xs += x_t;
                    xe += x_b;
                    ue += u_t;
                    le += v_t;
                    ps += w;
                }
            }
            if(y2_y1 != 0)
            {
                int x_t;
                int x_b;
                int x_t_slope;
                int x_b_slope;
                int u_t;
                int u_b;
                int v_t;
                int v_b;
                if(x1_new >= v1[0])
                {
                    x_t = v1[0];
                    x_b = x1_new;
                    x_t_slope = x_slopelower;
                    x_b_slope = x_slopelong;
                    u_t = (v1[2] & 0xffff00) << 8;
                    u_t += (v1[3] & 0xffff00) >> 8;
                    v_t = (v1[4] & 0xffff00) << 8;
                    v_t += (v1[5] & 0xffff00) >> 8;
                    u_b = (((v2[2] - v1[2]) / y2_y1) & 0xffff00) << 8;
                    u_b += (((v2[3] - v1[3]) / y2_y1) & 0xffff00) >> 8;
                    v_b = (((v2[4] - v1[4]) / y2_y1) & 0xffff00) << 8;
                    v_b += (((v2[5] - v1[5]) / y2_y1) & 0xffff00) >> 8;
                } else
                {
                    x_t = x1_new;
                    x_b = v1[0];
                    x_t_slope = x_slopelong;
                    x_b_slope = x_slopelower;
                    u_t = (u_new & 0xffff00) << 8;
                    u_t += (v_new & 0xffff00) >> 8;
                    v_t = (u2_new & 0xffff00) << 8;
                    v_t += (v2_new & 0xffff00) >> 8;
                    u_b = (u_slopelong & 0xffff00) << 8;
                    u_b += (v_slopelong & 0xffff00) >> 8;
                    v_b = (u2_slopelong & 0xffff00) << 8;
                    v_b += (v2_slopelong & 0xffff00) >> 8;
                }
                int ps = ye1 * w;
                for(; ye1 < ye2; ye1++)
                {
                    int pi = (x_t >> 16) + ps;
                    int pe = (x_b >> 16) + ps;
                    int u_l = u_t;
                    int v_l = v_t;
                    if(ye1 >= 0 && ye1 < h)
                    {
                        if(x_b >= w2)
                            pe = (ps + w) - 1;
                        if(x_t < 0)
                        {
                            int sk = ps - pi;
                            u_l += u_local * sk;
                            v_l += v_local * sk;
                            pi = ps;
                        }
                        for(; pi < pe; pi++)
                        {
                            int pix = u_l & 0x7f00;
                            pix |= (u_l >> 24) & 127;
                            pix = texture1[pix];
                            int pix2 = v_l & 0x7f00;
                            pix2 |= (v_l >> 24) & 127;
                            pix2 = texture2[pix2];
                            pix = pix2 << 8 | pix;
                            dest[pi] = blend[pix];
                            u_l += u_local;
                            v_l += v_local;
                        }
                    }
                    x_t += x_t_slope;
                    x_b += x_b_slope;
                    u_t += u_b;
                    v_t += v_b;
                    ps += w;
                }
            }
        }
    }

    // multi 0 adds the texel colour to the destination with per-channel saturation,
    // multi 1 averages the two.
    public void triangle8_light_clip(int v0[], int v1[], int v2[], int texture[], int palette[], int dest[], int w, int h, int multi)
    {
        int x_slopelower = 0;
        int x_slopelong = 0;
        int x_slopeshort = 0;
        int u_slopelong = 0;
        int v_slopelong = 0;
        int y0 = v0[1] >> 16;
        int y1 = v1[1] >> 16;
        int y2 = v2[1] >> 16;
        if(y0 > y1)
        {
            int tmp[] = v0;
            v0 = v1;
            v1 = tmp;
            int temp = y0;
            y0 = y1;
            y1 = temp;
        }
        if(y0 > y2)
        {
            int tmp[] = v0;
            v0 = v2;
            v2 = tmp;
            int temp = y0;
            y0 = y2;
            y2 = temp;
        }
        if(y1 > y2)
        {
            int tmp[] = v1;
            v1 = v2;
            v2 = tmp;
            int temp = y1;
            y1 = y2;
            y2 = temp;
        }
        int y1_y0 = y1 - y0;
        int y2_y0 = y2 - y0;
        int y2_y1 = y2 - y1;
        if(y2_y0 != 0)
        {
            x_slopelong = (v2[0] - v0[0]) / y2_y0;
            u_slopelong = (v2[2] - v0[2]) / y2_y0;
            v_slopelong = (v2[3] - v0[3]) / y2_y0;
        }
        if(y1_y0 != 0)
            x_slopeshort = (v1[0] - v0[0]) / y1_y0;
        if(y2_y1 != 0)
            x_slopelower = (v2[0] - v1[0]) / y2_y1;
        int x1_new = y1_y0 * x_slopelong + v0[0];
        int u_new = y1_y0 * u_slopelong + v0[2];
        int v_new = y1_y0 * v_slopelong + v0[3];
        int dist = (x1_new - v1[0]) >> 16;
        if(dist != 0)
        {
            int u_local = ((((u_new - v1[2]) / dist) & 0xffff00) << 8) + (((v_new - v1[3]) / dist & 0xffff00) >> 8);
            int w2 = w << 16;
            int ys = y0;
            int ye1 = y1;
            int ye2 = y2;
            int xs = v0[0];
            int xe = xs;
            int ue = v0[2];
            ue = (ue & 0xffff00) << 8;
            ue += (v0[3] & 0xffff00) >> 8;
            if(y1_y0 != 0)
            {
                int x_t;
                int x_b;
                int u_t;
                if(x1_new >= v1[0])
                {
                    x_t = x_slopeshort;
                    x_b = x_slopelong;
                    u_t = (((v1[2] - v0[2]) / y1_y0) & 0xffff00) << 8;
                    u_t += (((v1[3] - v0[3]) / y1_y0) & 0xffff00) >> 8;
                } else
                {
                    x_t = x_slopelong;
                    x_b = x_slopeshort;
                    u_t = (u_slopelong & 0xffff00) << 8;
                    u_t += (v_slopelong & 0xffff00) >> 8;
                }
                int ps = ys * w;
                if(multi == 0)
                {
                    for(; ys < ye1; ys++)
                    {
                        int pi = (xs >> 16) + ps;
                        int pe = (xe >> 16) + ps;
                        int u_l = ue;
                        if(ys >= 0 && ys < h)
                        {
                            if(xe >= w2)
                                pe = (ps + w) - 1;
                            if(xs < 0)
                            {
                                int sk = ps - pi;
                                u_l += u_local * sk;
                                pi = ps;
                            }
                            for(; pi < pe; pi++)
                            {
                                int pix = u_l & 0x7f00;
                                pix |= (u_l >> 24) & 127;
                                pix = texture[pix];
                                pix = palette[pix];
                                int sfinal = (dest[pi] & 0xfefefe) + (pix & 0xfefefe);
                                int spill = sfinal & 0x1010100;
                                pix = spill - (spill >> 8);
                                sfinal |= pix;
                                dest[pi] = sfinal;
                                u_l += u_local;
                            }
                        }
                        xs += x_t;
                        xe += x_b;
                        ue += u_t;
                        ps += w;
                    }
                } else
                if(multi == 1)
                {
                    for(; ys < ye1; ys++)
                    {
                        int pi = (xs >> 16) + ps;
                        int pe = (xe >> 16) + ps;
                        int u_l = ue;
                        if(ys >= 0 && ys < h)
                        {
                            if(xe >= w2)
                                pe = (ps + w) - 1;
                            if(xs < 0)
                            {
                                int sk = ps - pi;
                                u_l += u_local * sk;
                                pi = ps;
                            }
                            for(; pi < pe; pi++)
                            {
                                int pix = u_l & 0x7f00;
                                pix |= (u_l >> 24) & 127;
                                pix = texture[pix];
                                pix = palette[pix];
                                int spare = dest[pi];
                                int q1 = spare & 0xfefefe;
                                int q2 = pix & 0xfefefe;
                                int rem1 = spare & pix & 65793;
                                q1 >>= 1;
                                q2 >>= 1;
                                q1 += q2;
                                q1 += rem1;
                                dest[pi] = q1;
                                u_l += u_local;
                            }
                        }
                        xs += x_t;
                        xe += x_b;
                        ue += u_t;
                        ps += w;
                    }
                }
            }
            if(y2_y1 != 0)
            {
                int x_t;
                int x_b;
                int x_t_slope;
                int x_b_slope;
                int u_t;
                int u_b;
                if(x1_new >= v1[0])
                {
                    x_t = v1[0];
                    x_b = x1_new;
                    x_t_slope = x_slopelower;
                    x_b_slope = x_slopelong;
                    u_t = (v1[2] & 0xffff00) << 8;
                    u_t += (v1[3] & 0xffff00) >> 8;
                    u_b = (((v2[2] - v1[2]) / y2_y1) & 0xffff00) << 8;
                    u_b += (((v2[3] - v1[3]) / y2_y1) & 0xffff00) >> 8;
                } else
                {
                    x_t = x1_new;
                    x_b = v1[0];
                    x_t_slope = x_slopelong;
                    x_b_slope = x_slopelower;
                    u_t = (u_new & 0xffff00) << 8;
                    u_t += (v_new & 0xffff00) >> 8;
                    u_b = (u_slopelong & 0xffff00) << 8;
                    u_b += (v_slopelong & 0xffff00) >> 8;
                }
                int ps = ye1 * w;
                if(multi == 0)
                {
                    for(; ye1 < ye2; ye1++)
                    {
                        int pi = (x_t >> 16) + ps;
                        int pe = (x_b >> 16) + ps;
                        int u_l = u_t;
                        if(ye1 >= 0 && ye1 < h)
                        {
                            if(x_b >= w2)
                                pe = (ps + w) - 1;
                            if(x_t < 0)
                            {
                                int sk = ps - pi;
                                u_l += u_local * sk;
                                pi = ps;
                            }
                            for(; pi < pe; pi++)
                            {
                                int pix = u_l & 0x7f00;
                                pix |= (u_l >> 24) & 127;
                                pix = texture[pix];
                                pix = palette[pix];
                                int sfinal = (dest[pi] & 0xfefefe) + (pix & 0xfefefe);
                                int spill = sfinal & 0x1010100;
                                pix = spill - (spill >> 8);
                                sfinal |= pix;
                                dest[pi] = sfinal;
                                u_l += u_local;
                            }
                        }
                        x_t += x_t_slope;
                        x_b += x_b_slope;
                        u_t += u_b;
                        ps += w;
                    }
                } else
                if(multi == 1)
                {
                    for(; ye1 < ye2; ye1++)
                    {
                        int pi = (x_t >> 16) + ps;
                        int pe = (x_b >> 16) + ps;
                        int u_l = u_t;
                        if(ye1 >= 0 && ye1 < h)
                        {
                            if(x_b >= w2)
                                pe = (ps + w) - 1;
                            if(x_t < 0)
                            {
                                int sk = ps - pi;
                                u_l += u_local * sk;
                                pi = ps;
                            }
                            for(; pi < pe; pi++)
                            {
                                int pix = u_l & 0x7f00;
                                pix |= (u_l >> 24) & 127;
                                pix = texture[pix];
                                pix = palette[pix];
                                int spare = dest[pi];
                                int q1 = spare & 0xfefefe;
                                int q2 = pix & 0xfefefe;
                                int rem1 = spare & pix & 65793;
                                q1 >>= 1;
                                q2 >>= 1;
                                q1 += q2;
                                q1 += rem1;
                                dest[pi] = q1;
                                u_l += u_local;
                            }
                        }
                        x_t += x_t_slope;
                        x_b += x_b_slope;
                        u_t += u_b;
                        ps += w;
                    }
                }
            }
        }
    }


    public void triangle32_texture_clip(int vert0[],int vert1[],int vert2[],int texture[],int dest[],int destoffs,int clipy2)
    {
        int id_dx10=0;
        int id_dx20=0;
        int id_dx21=0;
        int id_du20=0;
        int id_dv20=0;

        int tmpvect[];

        int y0=vert0[1]>>16;
        int y1=vert1[1]>>16;
        int y2=vert2[1]>>16;
        if (y0>y1)
        {
            tmpvect=vert0;
            vert0=vert1;
            vert1=tmpvect;
            int y=y0;
            y0=y1;
            y1=y;
        }
        if (y0>y2)
        {
            tmpvect=vert0;
            vert0=vert2;
            vert2=tmpvect;
            int y=y0;
            y0=y2;
            y2=y;
        }
        if (y1>y2)
        {
            tmpvect=vert1;
            vert1=vert2;
            vert2=tmpvect;
            int y=y1;
            y1=y2;
            y2=y;
        }
        int dy10=y1-y0;
        int dy20=y2-y0;
        int dy21=y2-y1;
        if (dy20!=0)
        {
            id_dx20=(vert2[0]-vert0[0])/dy20;
            id_du20=(vert2[2]-vert0[2])/dy20;
            id_dv20=(vert2[3]-vert0[3])/dy20;
        }
        if (dy10!=0)
            id_dx10=(vert1[0]-vert0[0])/dy10;
        if (dy21!=0)
            id_dx21=(vert2[0]-vert1[0])/dy21;
        int xpos1=vert0[0]+dy10*id_dx20;
        int upos1=vert0[2]+dy10*id_du20;
        int vpos1=vert0[3]+dy10*id_dv20;
        int dxid=(xpos1-vert1[0])>>16;
        if (dxid!=0)
        {
            // u and v are packed into one int: u in the high half, v in the low half
            int dudx=((upos1-vert1[2])/dxid&0xffff00)<<8 | ((vpos1-vert1[3])/dxid&0xffff00)>>8;
            int dvdx;
            int xbound=destoffs<<16;
            int y;
            int x1=vert0[0];
            int x2=x1;
            int offs;
            int udx1,udx2;
            int u=(vert0[2]&0xffff00)<<8 | (vert0[3]&0xffff00)>>8;
            if (dy10!=0)
            {
                if (xpos1>=vert1[0])
                {
                    udx1=id_dx10;
                    udx2=id_dx20;
                    dvdx=((vert1[2]-vert0[2])/dy10&0xffff00)<<8 | ((vert1[3]-vert0[3])/dy10&0xffff00)>>8;
                }
                else
                {
                    udx1=id_dx20;
                    udx2=id_dx10;
                    dvdx=(id_du20&0xffff00)<<8 | (id_dv20&0xffff00)>>8;
                }
                offs=y0*destoffs;
                for (y=y0;y<y1;y++)
                {
                    int xx1=(x1>>16)+offs;
                    int xx2=(x2>>16)+offs;
                    int uu=u;
                    if ((y>=0)&&(y<clipy2))
                    {
                        int ulen;
                        if (x2>=xbound)
                            xx2=offs+destoffs-1;
                        if (x1<0)
                        {
                            ulen=offs-xx1;
                            uu+=dudx*ulen;
                            xx1=offs;
                        }
                        while (xx1<xx2) {
                            dest[xx1]=texture[(uu>>24 & 0x7f) | ((uu & 0x7f00)>>1)];
                            xx1++;
                            uu+=dudx;
                        }
                    }
                    x1+=udx1;
                    x2+=udx2;
                    u+=dvdx;
                    offs+=destoffs;
                }
            }
            if (dy21!=0)
            {
                if (xpos1>=vert1[0]) {
                    x1=vert1[0];
                    x2=xpos1;
                    u=(vert1[2]&0xffff00)<<8 | (vert1[3]&0xffff00)>>8;
                    udx2=id_dx20;
                    udx1=id_dx21;
                    dvdx=((vert2[2]-vert1[2])/dy21&0xffff00)<<8 | ((vert2[3]-vert1[3])/dy21&0xffff00)>>8;
                }
                else
                {
                    x1=xpos1;
                    x2=vert1[0];
                    u=(upos1&0xffff00)<<8 | (vpos1&0xffff00)>>8;
                    udx1=id_dx20;
                    udx2=id_dx21;
                    dvdx=(id_du20&0xffff00)<<8 | (id_dv20&0xffff00)>>8;
                }
                offs=y1*destoffs;
                for (y=y1;y<y2;y++)
                {
                    int xx1=(x1>>16)+offs;
                    int xx2=(x2>>16)+offs;
                    int uu=u;
                    if ((y>=0)&&(y<clipy2))
                    {
                        int ulen;
                        if (x2>=xbound)
                            xx2=offs+destoffs-1;
                        if (x1<0)
                        {
                            ulen=offs-xx1;
                            uu+=dudx*ulen;
                            xx1=offs;
                        }
                        while (xx1<xx2)
                        {
                            dest[xx1]=texture[(uu>>24 & 0x7f) | ((uu & 0x7f00)>>1)];
                            xx1++;
                            uu+=dudx;
                        }
                    }
                    x1+=udx1;
                    x2+=udx2;
                    u+=dvdx;
                    offs+=destoffs;
                }
            }
        }
    }

    public void triangle8_shadow_clip(int vert0[],int vert1[],int vert2[],
                                      int color,int dest[],int destoffs,int clipy2)
    {
        int id_dx10=0;
        int id_dx20=0;
        int id_dx21=0;

        int tmpvect[];

        int y0=vert0[1]>>16;
        int y1=vert1[1]>>16;
        int y2=vert2[1]>>16;
        if (y0>y1)
        {
            tmpvect=vert0;
            vert0=vert1;
            vert1=tmpvect;
            int y=y0;
            y0=y1;
            y1=y;
        }
        if (y0>y2)
        {
            tmpvect=vert0;
            vert0=vert2;
            vert2=tmpvect;
            int y=y0;
            y0=y2;
            y2=y;
        }
        if (y1>y2)
        {
            tmpvect=vert1;
            vert1=vert2;
            vert2=tmpvect;
            int y=y1;
            y1=y2;
            y2=y;
        }
        int dy10=y1-y0;
        int dy20=y2-y0;
        int dy21=y2-y1;
        if (dy20!=0)
            id_dx20=(vert2[0]-vert0[0])/dy20;
        if (dy10!=0)
            id_dx10=(vert1[0]-vert0[0])/dy10;
        if (dy21!=0)
            id_dx21=(vert2[0]-vert1[0])/dy21;
        int xpos1=vert0[0]+dy10*id_dx20;
        int dxid=(xpos1-vert1[0])>>16;
        if (dxid!=0) {
            int xbound=destoffs<<16;
            int y;
            int x1=vert0[0];
            int x2=x1;
            int offs;
            int dx1,dx2;
            if (dy10!=0)
            {
                if (xpos1>=vert1[0])
                {
                    dx1=id_dx10;
                    dx2=id_dx20;
                }
                else
                {
                    dx1=id_dx20;
                    dx2=id_dx10;
                }
                offs=y0*destoffs;
                for (y=y0;y<y1;y++)
                {
                    int xx1=(x1>>16)+offs;
                    int xx2=(x2>>16)+offs;
                    if ((y>=0)&&(y<clipy2))
                    {
                        if (x2>=xbound)
                            xx2=offs+destoffs-1;
                        if (x1<0)
                            xx1=offs;
                        while (xx1<=xx2)
                            dest[xx1++]=color;
                    }
                    x1+=dx1;
                    x2+=dx2;
                    offs+=destoffs;
                }
            }
            if (dy21!=0)
            {
                if (xpos1>=vert1[0])
                {
                    x1=vert1[0];
                    x2=xpos1;
                    dx2=id_dx20;
                    dx1=id_dx21;
                }
                else
                {
                    x1=xpos1;
                    x2=vert1[0];
                    dx1=id_dx20;
                    dx2=id_dx21;
                }
                offs=y1*destoffs;
                for (y=y1;y<y2;y++)
                {
                    int xx1=(x1>>16)+offs;
                    int xx2=(x2>>16)+offs;
                    if ((y>=0)&&(y<clipy2))
                    {
                        if (x2>=xbound)
                            xx2=offs+destoffs-1;
                        if (x1<0)
                            xx1=offs;
                        while (xx1<=xx2)
                            dest[xx1++]=color;
                    }
                    x1+=dx1;
                    x2+=dx2;
                    offs+=destoffs;
                }
            }
        }
    }

    /**
     * Textured triangle whose pixels are halved in brightness wherever the lightmap entry belongs to
     * another object than faceKey. Vertices add lightmap coordinates s and t at indices 4 and 5.
     * texture holds palette indices, and palette holds the RGB colors written to dest.
     */
    public void triangle8_texture_shadow_clip(int vert0[],int vert1[],int vert2[],int texture[],int lightmap[],int palette[],int dest[],int destoffs,int clipy2,int faceKey,int mapMode)
    {
        int id_dx10=0;
        int id_dx20=0;
        int id_dx21=0;
        int id_du20=0;
        int id_dv20=0;
        int id_ds20=0;
        int id_dt20=0;

        int tmpvect[];

        int y0=vert0[1]>>16;
        int y1=vert1[1]>>16;
        int y2=vert2[1]>>16;
        // Keep only the object number, matching lightmap entries, which are face keys too and are
        // also shifted right by 16 before comparing.
        faceKey>>=16;
        if (y0>y1)
        {
            tmpvect=vert0;
            vert0=vert1;
            vert1=tmpvect;
            int y=y0;
            y0=y1;
            y1=y;
        }
        if (y0>y2)
        {
            tmpvect=vert0;
            vert0=vert2;
            vert2=tmpvect;
            int y=y0;
            y0=y2;
            y2=y;
        }
        if (y1>y2)
        {
            tmpvect=vert1;
            vert1=vert2;
            vert2=tmpvect;
            int y=y1;
            y1=y2;
            y2=y;
        }
        int dy10=y1-y0;
        int dy20=y2-y0;
        int dy21=y2-y1;
        if (dy20!=0)
        {
            id_dx20=(vert2[0]-vert0[0])/dy20;
            id_du20=(vert2[2]-vert0[2])/dy20;
            id_dv20=(vert2[3]-vert0[3])/dy20;
            id_ds20=(vert2[4]-vert0[4])/dy20;
            id_dt20=(vert2[5]-vert0[5])/dy20;
        }
        if (dy10!=0)
            id_dx10=(vert1[0]-vert0[0])/dy10;
        if (dy21!=0)
            id_dx21=(vert2[0]-vert1[0])/dy21;
        int xpos1=vert0[0]+dy10*id_dx20;
        int upos1=vert0[2]+dy10*id_du20;
        int vpos1=vert0[3]+dy10*id_dv20;
        int spos1=vert0[4]+dy10*id_ds20;
        int tpos1=vert0[5]+dy10*id_dt20;
        int dxid=(xpos1-vert1[0])>>16;
        if (dxid!=0) {
            // texture (u,v) and lightmap (s,t) coordinates are each packed into one int,
            // the first coordinate in the high half, the second in the low half
            int dudx=((upos1-vert1[2])/dxid&0xffff00)<<8 | ((vpos1-vert1[3])/dxid&0xffff00)>>8;
            int dsdx=((spos1-vert1[4])/dxid&0xffff00)<<8 | ((tpos1-vert1[5])/dxid&0xffff00)>>8;
            int dvdx;
            int dtdx;
            int xbound=destoffs<<16;
            int y;
            int x1=vert0[0];
            int x2=x1;
            int offs;
            int udx1,udx2;
            int u=(vert0[2]&0xffff00)<<8 | (vert0[3]&0xffff00)>>8;
            int s=(vert0[4]&0xffff00)<<8 | (vert0[5]&0xffff00)>>8;
            if (dy10!=0)
            {
                if (xpos1>=vert1[0])
                {
                    udx1=id_dx10;
                    udx2=id_dx20;
                    dvdx=((vert1[2]-vert0[2])/dy10&0xffff00)<<8 | ((vert1[3]-vert0[3])/dy10&0xffff00)>>8;
                    dtdx=((vert1[4]-vert0[4])/dy10&0xffff00)<<8 | ((vert1[5]-vert0[5])/dy10&0xffff00)>>8;
                }
                else
                {
                    udx1=id_dx20;
                    udx2=id_dx10;
                    dvdx=(id_du20&0xffff00)<<8 | (id_dv20&0xffff00)>>8;
                    dtdx=(id_ds20&0xffff00)<<8 | (id_dt20&0xffff00)>>8;
                }
                offs=y0*destoffs;
                // mapMode selects the lightmap addressing. When it is 0, s and t wrap at 256 on
                // a 256-wide lightmap; otherwise they wrap at 128 on a 128-wide one.
                if (mapMode==0) {
                    for (y=y0;y<y1;y++)
                    {
                        int xx1=(x1>>16)+offs;
                        int xx2=(x2>>16)+offs;
                        int uu=u;
                        int ss=s;
                        if ((y>=0)&&(y<clipy2))
                        {
                            if (x2>=xbound)
                                xx2=offs+destoffs-1;
                            if (x1<0)
                            {
                                int ulen=offs-xx1;
                                uu+=dudx*ulen;
                                ss+=dsdx*ulen;
                                xx1=offs;
                            }
                            while (xx1<xx2) {
                                int litObject=lightmap[ss>>24 & 0xff | ss & 0xff00]>>16;
                                int col=palette[texture[uu>>24 & 0x7f | uu & 0x7f00]];
                                if (litObject!=faceKey)
                                    col=(col & 0xfefefe)>>1;
                                dest[xx1]=col;
                                xx1++;
                                uu+=dudx;
                                ss+=dsdx;
                            }
                        }
                        x1+=udx1;
                        x2+=udx2;
                        u+=dvdx;
                        s+=dtdx;
                        offs+=destoffs;
                    }
                }
                else {
                    for (y=y0;y<y1;y++) {
                        int xx1=(x1>>16)+offs;
                        int xx2=(x2>>16)+offs;
                        int uu=u;
                        int ss=s;
                        if ((y>=0)&&(y<clipy2)) {
                            if (x2>=xbound)
                                xx2=offs+destoffs-1;
                            if (x1<0) {
                                int ulen=offs-xx1;
                                uu+=dudx*ulen;
                                ss+=dsdx*ulen;
                                xx1=offs;
                            }
                            while (xx1<xx2) {
                                int litObject=lightmap[ss>>24 & 0x7f | (ss & 0x7f00)>>1]>>16;
                                int col=palette[texture[uu>>24 & 0x7f | uu & 0x7f00]];
                                if (litObject!=faceKey)
                                    col=(col & 0xfefefe)>>1;
                                dest[xx1]=col;
                                xx1++;
                                uu+=dudx;
                                ss+=dsdx;
                            }
                        }
                        x1+=udx1;
                        x2+=udx2;
                        u+=dvdx;
                        s+=dtdx;
                        offs+=destoffs;
                    }
                }
            }
            if (dy21!=0)
            {
                if (xpos1>=vert1[0])
                {
                    x1=vert1[0];
                    x2=xpos1;
                    u=(vert1[2]&0xffff00)<<8 | (vert1[3]&0xffff00)>>8;
                    s=(vert1[4]&0xffff00)<<8 | (vert1[5]&0xffff00)>>8;
                    udx2=id_dx20;
                    udx1=id_dx21;
                    dvdx=((vert2[2]-vert1[2])/dy21&0xffff00)<<8 | ((vert2[3]-vert1[3])/dy21&0xffff00)>>8;
                    dtdx=((vert2[4]-vert1[4])/dy21&0xffff00)<<8 | ((vert2[5]-vert1[5])/dy21&0xffff00)>>8;
                }
                else
                {
                    x1=xpos1;
                    x2=vert1[0];
                    u=(upos1&0xffff00)<<8 | (vpos1&0xffff00)>>8;
                    s=(spos1&0xffff00)<<8 | (tpos1&0xffff00)>>8;
                    udx1=id_dx20;
                    udx2=id_dx21;
                    dvdx=(id_du20&0xffff00)<<8 | (id_dv20&0xffff00)>>8;
                    dtdx=(id_ds20&0xffff00)<<8 | (id_dt20&0xffff00)>>8;
                }
                offs=y1*destoffs;
                if (mapMode==0) {
                    for (y=y1;y<y2;y++) {
                        int xx1=(x1>>16)+offs;
                        int xx2=(x2>>16)+offs;
                        int uu=u;
                        int ss=s;
                        if ((y>=0)&&(y<clipy2)) {
                            if (x2>=xbound)
                                xx2=offs+destoffs-1;
                            if (x1<0) {
                                int ulen=offs-xx1;
                                uu+=dudx*ulen;
                                ss+=dsdx*ulen;
                                xx1=offs;
                            }
                            while (xx1<xx2) {
                                int litObject=lightmap[ss>>24 & 0xff | ss & 0xff00]>>16;
                                int col=palette[texture[uu>>24 & 0x7f | uu & 0x7f00]];
                                if (litObject!=faceKey)
                                    col=(col & 0xfefefe)>>1;
                                dest[xx1]=col;
                                xx1++;
                                uu+=dudx;
                                ss+=dsdx;
                            }
                        }
                        x1+=udx1;
                        x2+=udx2;
                        u+=dvdx;
                        s+=dtdx;
                        offs+=destoffs;
                    }
                }
                else
                {
                    for (y=y1;y<y2;y++) {
                        int xx1=(x1>>16)+offs;
                        int xx2=(x2>>16)+offs;
                        int uu=u;
                        int ss=s;
                        if ((y>=0)&&(y<clipy2)) {
                            if (x2>=xbound)
                                xx2=offs+destoffs-1;
                            if (x1<0) {
                                int ulen=offs-xx1;
                                uu+=dudx*ulen;
                                ss+=dsdx*ulen;
                                xx1=offs;
                            }
                            while (xx1<xx2) {
                                int litObject=lightmap[ss>>24 & 0x7f | (ss & 0x7f00)>>1]>>16;
                                int col=palette[texture[uu>>24 & 0x7f | uu & 0x7f00]];
                                if (litObject!=faceKey)
                                    col=(col & 0xfefefe)>>1;
                                dest[xx1]=col;
                                xx1++;
                                uu+=dudx;
                                ss+=dsdx;
                            }
                        }
                        x1+=udx1;
                        x2+=udx2;
                        u+=dvdx;
                        s+=dtdx;
                        offs+=destoffs;
                    }
                }
            }
        }
    }

	public void scrollinitial() {
		String s1;
		scrollerOn = false;
		String s = null;
		for (s = getParameter(decodeString("")); s != null && !s.equalsIgnoreCase(decodeString("")); s = null) {
			String s4 = null;
			s4 = getParameter(decodeString(""));
			if (s4 == null) {
				s4 = decodeString("");
			}
			if (s4.equals(decodeString(""))) {
				scrollType = 0;
			} else if (s4.equals(decodeString(""))) {
				scrollType = 1;
			} else if (s4.equals(decodeString(""))) {
				scrollType = 2;
			} else if (s4.equals(decodeString(""))) {
				scrollType = 3;
			}
			if (scrollType == 0) {
				GetTheString(s, 0);
				if (loadedText != null) {
					scrollerOn = true;
				}
			} else {
				GetTheString(s, 1);
				if (lineTexts != null) {
					scrollerOn = true;
				}
			}
			break;
		}

		if (scrollerOn) {
			s1 = null;
			s1 = getParameter(decodeString(""));
			if (s1 == null) {
				s1 = "0";
			}
			scrollSpeed = Integer.valueOf(s1).intValue();
			String fontName = null;
			fontName = getParameter(decodeString(""));
			if (fontName == null) {
				fontName = decodeString("");
			}
			int fontStyle = Font.PLAIN;
			String s6 = null;
			s6 = getParameter(decodeString(""));
			if (s6 != null && s6.equalsIgnoreCase(decodeString(""))) {
				fontStyle += Font.BOLD;
			}
			String s7 = null;
			s7 = getParameter(decodeString(""));
			if (s7 == null) {
				s7 = decodeString("");
			}
			if (s7.equalsIgnoreCase(decodeString(""))) {
				fontStyle += Font.ITALIC;
			}
			String s8 = null;
			s8 = getParameter(decodeString(""));
			if (s8 == null) {
				s8 = decodeString("");
			}
			int fontSize = Integer.valueOf(s8).intValue();
			font = new Font(fontName, fontStyle, fontSize);
			s8 = null;
			s8 = getParameter(decodeString(""));
			if (s8 != null && s8.equalsIgnoreCase(decodeString(""))) {
				textShadow = true;
			} else {
				textShadow = false;
			}
			textColor = new Color(Integer.valueOf(getParameter(decodeString(""))).intValue(), Integer.valueOf(getParameter(decodeString(""))).intValue(), Integer.valueOf(getParameter(decodeString(""))).intValue());
			shadowColor = new Color(Integer.valueOf(getParameter(decodeString(""))).intValue(), Integer.valueOf(getParameter(decodeString(""))).intValue(), Integer.valueOf(getParameter(decodeString(""))).intValue());
			scrollerWidth = size().width;
			scrollerHeight = size().height;
			if (scrollType == 0) {
				String s2 = null;
				s2 = getParameter(decodeString(""));
				if (s2 == null) {
					s2 = "0";
				}
				textBaseY = Integer.valueOf(s2).intValue();
				if (textBaseY < 0) {
					textBaseY = 0;
				}
				String s11 = null;
				s11 = getParameter(decodeString(""));
				if (s11 == null) {
					s11 = "0";
				}
				bounceHeight = Integer.valueOf(s11).intValue();
				String s14 = null;
				s14 = getParameter(decodeString(""));
				if (s14 == null) {
					s14 = "0";
				}
				bounceStep = Integer.valueOf(s14).intValue();
				String s16 = null;
				s16 = getParameter(decodeString(""));
				if (s16 == null) {
					s16 = "0";
				}
				waveAmplitude = Integer.valueOf(s16).intValue();
				String s18 = null;
				s18 = getParameter(decodeString(""));
				if (s18 == null) {
					s18 = "0";
				}
				waveSpeed = Integer.valueOf(s18).intValue();
				String s19 = null;
				s19 = getParameter(decodeString(""));
				if (s19 == null) {
					s19 = "0";
				}
				waveFrequency = Integer.valueOf(s19).intValue();
				FontMetrics fontmetrics = getGraphics().getFontMetrics(font);
				textWidth = fontmetrics.stringWidth(loadedText);
				fontHeight = fontmetrics.getHeight();
				descent = fontmetrics.getMaxDescent();
				scrollX = scrollerWidth;
				if (textBaseY < fontHeight - descent) {
					textBaseY = fontHeight - descent;
				} else if (textBaseY > scrollerHeight - descent) {
					textBaseY = scrollerHeight - descent;
				}
				if (waveAmplitude != 0) {
					// Precomputed sine-wave column offsets for the wavy scroller
					waveRows = new int[scrollerWidth + 360];
					waveBackShifts = new int[scrollerWidth + 360];
					for (int j = 0; j < scrollerWidth + 360; j++) {
						waveRows[j] = (int) (waveAmplitude * Math.sin((double) waveFrequency * j * Math.PI / 180D)) - fontHeight - descent + textBaseY;
						waveBackShifts[j] = waveRows[j] - scaledHeight;
					}

					wavePhase = 360;
					copyHeight = fontHeight + descent + 1;
					copyLength = copyHeight - 1;
				}
			} else if (scrollType == 1) {
				String s3 = null;
				s3 = getParameter(decodeString(""));
				if (s3 == null) {
					s3 = decodeString("");
				}
				int i = Integer.valueOf(s3).intValue();
				FontMetrics fontmetrics = getGraphics().getFontMetrics(font);
				lineSpacing = fontmetrics.getHeight() + i;
				lineX = new int[lineTexts.length];
				for (int k = 0; k < lineTexts.length; k++) {
					lineX[k] = (scrollerWidth - fontmetrics.stringWidth(lineTexts[k])) / 2;
				}

				scrollY = -lineSpacing;
			} else if (scrollType >= 2) {
				String s5 = null;
				s5 = getParameter(decodeString(""));
				if (s5 == null) {
					s5 = "0";
				}
				minFontSize = Integer.valueOf(s5).intValue();
				String s10 = null;
				s10 = getParameter(decodeString(""));
				if (s10 == null) {
					s10 = decodeString("");
				}
				maxFontSize = Integer.valueOf(s10).intValue();
				fontSteps = maxFontSize - minFontSize;
				font = null;
				fontTable = new Font[fontSteps];
				int l = minFontSize;
				for (int i1 = 0; i1 < fontSteps; i1++) {
					fontTable[i1] = new Font(fontName, fontStyle, l++);
				}

				centerX = scrollerWidth / 2.0F;
				centerY = scrollerHeight / 2.0F;
				if (scrollType == 3) {
					zoomFontIndex = fontSteps - 1;
				} else {
					zoomFontIndex = 0;
				}
			}
		}
	}

	public void scrolltext(Graphics g) {
		switch (scrollType) {
		case 0: // '\0'
			horizscroll(g);
			break;

		case 1: // '\001'
			vertscroll(g);
			break;

		default:
			zoomscroll(g);
			break;
		}
	}

	public void vertscroll(Graphics g) {
		g.setFont(font);
		scrollY += scrollSpeed;
		if (scrollY > scrollerHeight + lineTexts.length * lineSpacing) {
			scrollY = -lineSpacing;
		}
		if (textShadow) {
			for (int i = 0; i < lineTexts.length; i++) {
				String s = lineTexts[i];
				int j = lineX[i];
				int k = scrollerHeight - scrollY + i * lineSpacing;
				g.setColor(shadowColor);
				g.drawString(s, j + 1, k + 1);
				g.setColor(textColor);
				g.drawString(s, j, k);
			}

		} else {
			g.setColor(textColor);
			for (int l = 0; l < lineTexts.length; l++) {
				g.drawString(lineTexts[l], lineX[l], scrollerHeight - scrollY + l * lineSpacing);
			}

		}
	}

	public void zoomscroll(Graphics g) {
		String s = lineTexts[lineIndex];
		g.setFont(fontTable[zoomFontIndex]);
		FontMetrics fontmetrics = g.getFontMetrics(fontTable[zoomFontIndex]);
		int i = (int) (centerX - fontmetrics.stringWidth(s) / 2.0F);
		int j = (int) (centerY + fontmetrics.getHeight() / 4F);
		if (textShadow) {
			g.setColor(shadowColor);
			g.drawString(s, i + 1, j + 1);
		}
		g.setColor(textColor);
		g.drawString(s, i, j);
		if (scrollType == 3) {
			zoomFontIndex -= scrollSpeed;
			if (zoomFontIndex <= 1) {
				zoomFontIndex = fontSteps - 1;
				lineIndex++;
				if (lineIndex >= lineTexts.length) {
					lineIndex = 0;
				}
			}
		} else {
			zoomFontIndex += scrollSpeed;
			if (zoomFontIndex >= fontSteps) {
				zoomFontIndex = 0;
				lineIndex++;
				if (lineIndex >= lineTexts.length) {
					lineIndex = 0;
				}
			}
		}
	}

	int scrollX;

	public void horizscroll(Graphics g) {
		g.setFont(font);
		if (bounceHeight == 0) {
			horizY = textBaseY;
		} else {
			bounceAngle += bounceStep;
			horizY = textBaseY - (int) Math.abs(bounceHeight * Math.sin(bounceAngle / 90D * Math.PI));
		}
		if (waveAmplitude != 0) {
			for (int i = 0; i < scrollerWidth; i++) {
				int j = waveRows[wavePhase + i];
				g.copyArea(i, j, 1, copyHeight, 0, scaledHeight - j);
			}

			if (textShadow) {
				g.setColor(shadowColor);
				g.drawString(loadedText, scrollX + 1, scaledHeight + fontHeight + 1);
			}
			g.setColor(textColor);
			g.drawString(loadedText, scrollX, scaledHeight + fontHeight);
			for (int k = 0; k < scrollerWidth; k++) {
				g.copyArea(k, scaledHeight, 1, copyLength, 0, waveBackShifts[wavePhase + k]);
			}

			wavePhase -= waveSpeed;
			if (wavePhase < 0) {
				wavePhase += 360;
			}
		} else {
			if (textShadow) {
				g.setColor(shadowColor);
				g.drawString(loadedText, scrollX + 1, horizY + 1);
			}
			g.setColor(textColor);
			g.drawString(loadedText, scrollX, horizY);
		}
		scrollX -= scrollSpeed;
		if (scrollX < -textWidth) {
			scrollX = scrollerWidth;
		}
	}

	public void GetTheString(String s, int i) {
		try {
			GetTheString1(s, i);
		} catch (NoSuchMethodError e) {
			GetTheString1(s, i);
		}
	}

	public void GetTheString1(String s, int i) {
		try {
			URL url = new URL(getDocumentBase(), s);
			try {
				DataInputStream input = new DataInputStream(url.openStream());
				if (input == null) {
					return;
				}
				ByteArrayOutputStream output = new ByteArrayOutputStream(1024);
				byte data[] = new byte[512];
				int bytesRead = 0;
				int totalRead = 0;
				boolean done = false;
				try {
					while (!done) {
						if ((bytesRead = input.read(data, 0, 512)) == -1) {
							done = true;
						} else {
							output.write(data, 0, bytesRead);
							output.flush();
							totalRead += bytesRead;
						}
					}
					data = output.toByteArray();
					output.close();
					output = null;
					input.close();
					input = null;
					System.gc();
					if (i == 0) {
						for (int j = 0; j < totalRead; j++) {
							if (data[j] == 13 || data[j] == 10) {
								data[j] = 32;
							}
						}

						try {
							loadedText = new String(data);
						} catch (NoSuchMethodError e) {
							loadedText = new String(data, 0);
						}
					} else {
						int l = 1;
						for (int i1 = 0; i1 < totalRead; i1++) {
							if (data[i1] == 10) {
								l++;
							}
						}
						if (totalRead > 0 && data[totalRead - 1] != 10) {
							l++;
						}

						lineTexts = new String[l - 1];
						int lineStarts[] = new int[l + 1];
						int lineLengths[] = new int[l + 1];
						lineStarts[0] = 0;
						int line = 0;
						byte previous = 0;
						for (int l1 = 0; l1 < totalRead; l1++) {
							byte current = data[l1];
							if (current == 10) {
								lineStarts[line + 1] = l1 + 1;
								if (previous == 13) {
									lineLengths[line] = (l1 - lineStarts[line]) - 1;
								} else {
									lineLengths[line] = l1 - lineStarts[line];
								}
								line++;
							}
							previous = current;
						}

						lineLengths[line] = totalRead - lineStarts[line];
						int k = 0;
						try {
							for (k = 0; k < l - 1; k++) {
								try {
									lineTexts[k] = new String(data, lineStarts[k], lineLengths[k]);
								} catch (NoSuchMethodError e) {
									lineTexts[k] = new String(data, 0, lineStarts[k], lineLengths[k]);
								}
							}

						} catch (StringIndexOutOfBoundsException e) {
							lineTexts = null;
						}
					}
				} catch (IOException e) {
					input.close();
					return;
				}
			} catch (IOException e) {
				return;
			}
		} catch (MalformedURLException e) {
			return;
		}
	}

	int minFontSize;
	int maxFontSize;

	// XOR-decodes a string with a repeating five-value key
	private static String decodeString(String keyB) {
		int keyBA = 7;
		char[] bKey = keyB.toCharArray();
		int keyLength = bKey.length;
		for (int loop = 0; loop < keyLength; loop++) {
			switch (loop % 5) {
			case 0: // '\0'
				keyBA = 84;
				break;

			case 1: // '\001'
				keyBA = 126;
				break;

			case 2: // '\002'
				keyBA = 108;
				break;

			case 3: // '\003'
				keyBA = 56;
				break;

			default:
				keyBA = 7;
				break;
			}
			bKey[loop] ^= keyBA;
		}

		return new String(bKey);
	}
}
