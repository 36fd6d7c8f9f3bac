import java.applet.Applet;
import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class anfy3d extends Applet implements Runnable, ImageObserver {

	anfy anfyInstance;
	MemoryImageSource imageSource;
	// GIF アニメーション用フラグ
	boolean aniGifMode = false;
	boolean ready;
	Lware overlay;
	// フレーム間の待ち時間 (ms)
	int frameSpeed = 10;

	// 前回の同期待機の時刻
	long loopStartTime;
	int frameCounter;
	long loopYieldTime;
	long loopElapsedTime;
	Color flashingColor;
	// アプレットのスレッド
	Thread animThread;
	int lineIndex2;
	String speedText;
	String priorityText;
	int scrollSpeed;
	int aniX2;
	// 画面の大きさ
	int canvasWidth;
	int canvasHeight;
	// 表示時に拡大・縮小する大きさ
	int scaledWidth;
	int baseY;
	anfy3ds0 renderer;
	anfy3ds1 controller;
	int pixelCount;
	// 内部で使う Toolkit
	Toolkit toolkit;
	int pixelBuffer[];
	int pixelBuffer2[];
	// ダブルバッファに描き込む元の画像
	private Image bufferImage;
	private Graphics bufferGraphics;
	private Graphics altGraphics;
	// ダブルバッファ用の画像オブジェクト
	private Image backBuffer;
	// 本体ダブルバッファのグラフィクス
	private Graphics backGraphics;
	int gapCount;
	// アニメ画像のフレームの準備完了
	boolean aniFrameReady = false;
	// フレームの準備を待つかどうか
	boolean aniWaiting = false;
	final String statusPrefix = decodeString("");
	boolean pausedFlag = false;
	URL documentUrl;
	boolean loaded = false;
	Frame parentFrame;
	// アニメ GIF のイメージ
	private Image aniGif;
	// アニメ GIF の X 座標
	int aniX;
	// アニメ GIF の Y 座標
	int aniY;
	String progressCaption;
	int[] widthTable;
	int[] checkSeq = {};
	int keyX;
	int keyY;
	int[] edgeTable = {};
	int[] faceTable = {};
	// 最後に読み込んだイメージの幅
	int imageWidth;
	// 最後に読み込んだイメージの高さ
	int imageHeight;
	int vertexCount;
	int[] sortOrder;
	int[] sortBuffer;
	int[] sortTemp;
	int[] colorTable;
	int nearPlane;
	int edgeCount;
	int blurAmount;
	int fogColor;
	float fogNear;
	float fogFar;
	int mirrorX;
	int mirrorY;
	int mirrorZ;
	int camDist;
	int shadowY;
	int viewY;
	int shadowDepth;
	int[] buffer = new int[6];
	int[] faceDepths = new int[6];
	int[] faceIndices = new int[6];
	int[] colorLookup = new int[65536];
	float[] frustumCorners = new float[24];
	int[] liquidHeights;
	int liquidPosU;
	int depthLimit = 500;
	int clipMin;
	float[][] matrixRows;
	float[][] normalRows;
	float[][] lightRows;
	int[][] faceVertices;
	int[][] faceNormals;
	int[][] faceUv;
	int[][] faceTextures;
	int[][] faceEdges;
	byte[][] clipFlags;
	int[][] vertexFlags;
	int[][] faceVertexIndices;
	int[][] faceAttributes;
	int[] vertexCounts;
	int[] faceCounts;
	byte[] objectVisibility;
	float[][] objectMatrices;
	float[][] objectMatrices2;
	float[][] boundingBoxes;
	int[] objectParents;
	int[] materialFlags;
	int[] objectVisible;
	int paletteSize;
	int[][] spanStart;
	int[][] paletteMaps;
	int[][] gouraudMaps;
	int[][] dualTextureMaps;
	int activeTexture;
	int scrollStep;
	int blendMode;
	int lightCount;
	float[][] lightDirections;
	float[][] lightColors;
	float[][] lightPositions;
	float[][] lightOrigins;
	float[][] lightCache1;
	float[][] lightCache2;
	float[] lightIntensity;
	float[] lightExponent;
	byte[] lightStates;
	int[] lightParents;
	int materialCount;
	int[][] faceTypes;
	int cameraCount;
	int viewIndex;
	float[][] cameraPoses;
	int[][] cameraParams;
	float cameraMatrix[] = new float[12];
	float cameraTempMatrix[] = new float[12];
	int[][] cacheA;
	int[][] cacheB;
	int frameTick;
	int fadeLevel;
	int fontIndex;
	int lineHeight;
	int charWidth;
	int lineCount;
	int descent;
	String loadedText;
	int messageCode;
	// スクロールテキストを描くかどうか
	boolean loaded2;
	boolean fullscreen;
	Color textColor;
	Color shadowColor;
	Font font;
	int amplitude;
	int textY;
	int scrollDirection;
	int scrollLimit;
	int[] charCodes;
	int[] charWidths;
	String[] lineTexts;
	int lineFrom;
	int fontSteps;
	Font[] fontTable;
	int cursorX;
	int cursorY;
	private int pendingCount;
	int horizY;
	int angle;
	int angleStep;
	int sceneFlags;
	int lineSpacing;
	int lineX[];
	int fontIndex2;
	int lineIndex;
	float centerX;
	float centerY;
	int copyHeight;
	int copyLength;
	public static boolean debugMode;

	public boolean imageUpdate(final Image image, final int infoflags, final int x, final int y, final int width, final int height) {
		if (image == aniGif) {
			if (infoflags == ImageObserver.FRAMEBITS) {
				aniFrameReady = true;
			}
			return true;
		}
		return true;
	}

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
		backGraphics.drawImage(aniGif, aniX, aniY, this);
	}

	public synchronized boolean CheckAniGIF() {
		prepareImage(aniGif, this);
		// アニメ GIF モードならフレームが届くかを確かめる
		if (aniGifMode) {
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
		try {
			return loadImageFromUrl(s);
		} catch (NoSuchMethodError no) {
			return loadImageFromUrl(s);
		}
	}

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
				final InputStream inputStream = getClass().getResourceAsStream(url.toString());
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
		if (image == null) {
			int i = 0;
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
					notifyAll();
					Thread.currentThread();
					Thread.yield();
					try {
						// 読み込み可能かどうかテストする
						tracker.addImage(image, 0);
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
			for (int i = 0; i < 25; i++) {
				showStatus((new StringBuffer(decodeString(""))).append(s).append(decodeString("")).toString());
				try {
					Thread.currentThread();
					Thread.sleep(250L);
				} catch (final InterruptedException ie) {
				}
			}
		} else {
			while (image.getWidth(this) < 0) {
				notifyAll();
				Thread.currentThread();
				Thread.yield();
				try {
					Thread.currentThread();
					Thread.sleep(100L);
				} catch (final InterruptedException ie) {
				}
			}
		}
		imageWidth = image.getWidth(this);
		imageHeight = image.getHeight(this);
		return image;
	}

	// 画像を取出す
	void grabPixels(final Image image, final int x, final int y, final int width, final int height, final int[] buf, final int n, final int width2) {
		final PixelGrabber grabber = new PixelGrabber(image, x, y, width, height, buf, n, width2);
		try {
			grabber.grabPixels();
		} catch (final InterruptedException ie) {
		}
	}

	// 自動的に呼ばれる paint メソッド
	public final void paint(final Graphics g) {
		if (bufferImage != null) {
			doublebuf(g);
		}
	}

	// 自動的に呼ばれる update メソッド
	public final void update(final Graphics g) {
		paint(g);
	}

	// ダブルバッファを使って描画する
	public final void doublebuf(final Graphics g) {
		if (canvasWidth == scaledWidth && canvasHeight == baseY) {
			backGraphics.drawImage(bufferImage, 0, 0, this);
			if (aniGif != null) {
				prepaniframe();
			}
			if (loaded2) {
				scrolltext(backGraphics);
			}
			g.drawImage(backBuffer, 0, 0, this);
		} else {
			prepscaled();
			backGraphics.drawImage(bufferImage, 0, 0, scaledWidth, baseY, this);
			if (aniGif != null) {
				prepaniframe();
			}
			if (loaded2) {
				scrolltext(backGraphics);
			}
			g.drawImage(backBuffer, 0, 0, scaledWidth, baseY, this);
		}
	}

	// スケーリング時の処理待ち
	public synchronized void prepscaled() {
		int i = 0;
		prepareImage(bufferImage, scaledWidth, baseY, this);
		notifyAll();
		// FRAMEBITS, ALLBITS, ERROR, ABORT のどれかが立つまで待つ
		while ((i & 0xf0) == 0) {
			Thread.yield();
			i = checkImage(bufferImage, scaledWidth, baseY, this);
		}
	}

	// 同期待機処理
	public synchronized void waitsync() {
		Thread.yield();
		toolkit.sync();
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
		if (overlay != null) {
			overlay.hide();
		}
		overlay = null;
		System.gc();
	}

	// Applet が開始時に呼ばれる start メソッド
	public void start() {
		if (animThread == null) {
			animThread = new Thread(this);
			animThread.start();
		}
	}

	// Applet が停止時に呼ばれる stop メソッド
	public void stop() {
		if (animThread != null && animThread.isAlive()) {
			animThread.stop();
		}
		animThread = null;
	}

	// ステータス表示を繰り返す無限ループ
	private final void runStatusLoop() {
		while (true) {
			showStatus(decodeString(""));
			try {
				Thread.sleep(500L);
			} catch (final InterruptedException e) {
			}
		}
	}
}
