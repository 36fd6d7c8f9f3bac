import java.applet.Applet;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.image.ImageObserver;
import java.awt.image.MemoryImageSource;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

public class anfy3d extends Applet implements Runnable, ImageObserver {

	MemoryImageSource imageSource;
	boolean aniGifMode = false;
	long lastTime;
	int frameStep;
	int[] settings = new int[6];
	int counter;
	boolean loaded2;
	int messageCode;

	String loadedText;
	Font font;
	boolean fullscreen;
	Color textColor;
	Color shadowColor;
	int frameTick;
	int fadeLevel;

	public void scrollinitial() {
		String s1;
		loaded2 = false;
		String s = null;
		for (s = getParameter(decodeString("")); s != null && !s.equalsIgnoreCase(decodeString("")); s = null) {
			String s4 = null;
			s4 = getParameter(decodeString(""));
			if (s4 == null) {
				s4 = decodeString("");
			}
			if (s4.equals(decodeString(""))) {
				lineFrom = 0;
			} else if (s4.equals(decodeString(""))) {
				lineFrom = 1;
			} else if (s4.equals(decodeString(""))) {
				lineFrom = 2;
			} else if (s4.equals(decodeString(""))) {
				lineFrom = 3;
			}
			if (lineFrom == 0) {
				GetTheString(s, 0);
				if (loadedText != null) {
					loaded2 = true;
				}
			} else {
				GetTheString(s, 1);
				if (lineTexts != null) {
					loaded2 = true;
				}
			}
			break;
		}

		if (loaded2) {
			s1 = null;
			s1 = getParameter(decodeString(""));
			if (s1 == null) {
				s1 = "";
			}
			messageCode = Integer.valueOf(s1).intValue();
			String s12 = null;
			s12 = getParameter(decodeString(""));
			if (s12 == null) {
				s12 = decodeString("");
			}
			int mycode = 0;
			String s6 = null;
			s6 = getParameter(decodeString(""));
			if (s6.equalsIgnoreCase(decodeString(""))) {
				mycode++;
			}
			String s7 = null;
			s7 = getParameter(decodeString(""));
			if (s7 == null) {
				s7 = decodeString("");
			}
			if (s7.equalsIgnoreCase(decodeString(""))) {
				mycode += 2;
			}
			String s8 = null;
			s8 = getParameter(decodeString(""));
			if (s8 == null) {
				s8 = decodeString("");
			}
			int fontSize = Integer.valueOf(s8).intValue();
			font = new Font(s12, mycode, fontSize);
			s8 = null;
			s8 = getParameter(decodeString(""));
			if (s8.equalsIgnoreCase(decodeString(""))) {
				fullscreen = true;
			} else {
				fullscreen = false;
			}
			textColor = new Color(Integer.valueOf(getParameter(decodeString(""))).intValue(), Integer.valueOf(getParameter(decodeString(""))).intValue(), Integer.valueOf(getParameter(decodeString(""))).intValue());
			shadowColor = new Color(Integer.valueOf(getParameter(decodeString(""))).intValue(), Integer.valueOf(getParameter(decodeString(""))).intValue(), Integer.valueOf(getParameter(decodeString(""))).intValue());
			frameTick = size().width;
			fadeLevel = size().height;
			if (lineFrom == 0) {
				String s2 = null;
				s2 = getParameter(decodeString(""));
				if (s2 == null) {
					s2 = "";
				}
				lineHeight = Integer.valueOf(s2).intValue();
				if (lineHeight < 0) {
					lineHeight = 0;
				}
				String s11 = null;
				s11 = getParameter(decodeString(""));
				if (s11 == null) {
					s11 = "";
				}
				pendingCount = Integer.valueOf(s11).intValue();
				String s14 = null;
				s14 = getParameter(decodeString(""));
				if (s14 == null) {
					s14 = "";
				}
				angleStep = Integer.valueOf(s14).intValue();
				String s16 = null;
				s16 = getParameter(decodeString(""));
				if (s16 == null) {
					s16 = "";
				}
				amplitude = Integer.valueOf(s16).intValue();
				String s18 = null;
				s18 = getParameter(decodeString(""));
				if (s18 == null) {
					s18 = "";
				}
				textY = Integer.valueOf(s18).intValue();
				String s19 = null;
				s19 = getParameter(decodeString(""));
				if (s19 == null) {
					s19 = "";
				}
				scrollDirection = Integer.valueOf(s19).intValue();
				FontMetrics fontmetrics = getGraphics().getFontMetrics(font);
				charWidth = fontmetrics.stringWidth(loadedText);
				lineCount = fontmetrics.getHeight();
				descent = fontmetrics.getMaxDescent();
				scrollX = frameTick;
				if (lineHeight < lineCount - descent) {
					lineHeight = lineCount - descent;
				} else if (lineHeight > fadeLevel - descent) {
					lineHeight = fadeLevel - descent;
				}
				if (amplitude != 0) {
					// Precomputed sine-wave column offsets for the wavy scroller
					charCodes = new int[frameTick + 360];
					charWidths = new int[frameTick + 360];
					for (int j = 0; j < frameTick + 360; j++) {
						charCodes[j] = (int) ((double) amplitude * Math.sin(((double) ((double) scrollDirection * (double) j) * 3.1415926535897931D) / 180D)) - lineCount - descent + lineHeight;
						charWidths[j] = charCodes[j] - baseY;
					}

					scrollLimit = 360;
					copyHeight = lineCount + descent + 1;
					copyLength = copyHeight - 1;
				}
			} else if (lineFrom == 1) {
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
					lineX[k] = (frameTick - fontmetrics.stringWidth(lineTexts[k])) / 2;
				}

				sceneFlags = -lineSpacing;
			} else if (lineFrom >= 2) {
				String s5 = null;
				s5 = getParameter(decodeString(""));
				if (s5 == null) {
					s5 = "";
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
					fontTable[i1] = new Font(s12, mycode, l++);
				}

				centerX = (float) frameTick / 2.0F;
				centerY = (float) fadeLevel / 2.0F;
				if (lineFrom == 3) {
					fontIndex2 = fontSteps - 1;
				} else {
					fontIndex2 = 0;
				}
			}
		}
	}

	public void scrolltext(Graphics g) {
		switch (lineFrom) {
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
		sceneFlags += messageCode;
		if (sceneFlags > fadeLevel + lineTexts.length * lineSpacing) {
			sceneFlags = -lineSpacing;
		}
		if (fullscreen) {
			for (int i = 0; i < lineTexts.length; i++) {
				String s = lineTexts[i];
				int j = lineX[i];
				int k = fadeLevel - sceneFlags + i * lineSpacing;
				g.setColor(shadowColor);
				g.drawString(s, j + 1, k + 1);
				g.setColor(textColor);
				g.drawString(s, j, k);
			}

		} else {
			g.setColor(textColor);
			for (int l = 0; l < lineTexts.length; l++) {
				g.drawString(lineTexts[l], lineX[l], fadeLevel - sceneFlags + l * lineSpacing);
			}

		}
	}

	public void zoomscroll(Graphics g) {
		String s = lineTexts[lineIndex];
		g.setFont(fontTable[fontIndex2]);
		FontMetrics fontmetrics = g.getFontMetrics(fontTable[fontIndex2]);
		int i = (int) (centerX - (float) fontmetrics.stringWidth(s) / 2.0F);
		int j = (int) (centerY + (float) fontmetrics.getHeight() / 4F);
		if (fullscreen) {
			g.setColor(shadowColor);
			g.drawString(s, i + 1, j + 1);
		}
		g.setColor(textColor);
		g.drawString(s, i, j);
		if (lineFrom == 3) {
			fontIndex2 -= messageCode;
			if (fontIndex2 <= 1) {
				fontIndex2 = fontSteps - 1;
				lineIndex++;
				if (lineIndex >= lineTexts.length) {
					lineIndex = 0;
				}
			}
		} else {
			fontIndex2 += messageCode;
			if (fontIndex2 >= fontSteps) {
				fontIndex2 = 0;
				lineIndex++;
				if (lineIndex >= lineTexts.length) {
					lineIndex = 0;
				}
			}
		}
	}

	int copyHeight;
	int copyLength;
	int amplitude;
	int textY;
	int lineHeight;
	int scrollX;
	int charWidth;
	int lineCount;
	int baseY;
	int descent;
	int scrollDirection;
	int scrollLimit;
	int charCodes[];
	int charWidths[];
	private int pendingCount;
	int horizY;
	int angle;
	int angleStep;
	int sceneFlags;

	public void horizscroll(Graphics g) {
		g.setFont(font);
		if (pendingCount == 0) {
			horizY = lineHeight;
		} else {
			angle += angleStep;
			horizY = lineHeight - (int) Math.abs((double) pendingCount * Math.sin(((double) angle / 90D) * 3.1415926535897931D));
		}
		if (amplitude != 0) {
			for (int i = 0; i < frameTick; i++) {
				int j = charCodes[scrollLimit + i];
				g.copyArea(i, j, 1, copyHeight, 0, baseY - j);
			}

			if (fullscreen) {
				g.setColor(shadowColor);
				g.drawString(loadedText, scrollX + 1, baseY + lineCount + 1);
			}
			g.setColor(textColor);
			g.drawString(loadedText, scrollX, baseY + lineCount);
			for (int k = 0; k < frameTick; k++) {
				g.copyArea(k, baseY, 1, copyLength, 0, charWidths[scrollLimit + k]);
			}

			scrollLimit -= textY;
			if (scrollLimit < 0) {
				scrollLimit += 360;
			}
		} else {
			if (fullscreen) {
				g.setColor(shadowColor);
				g.drawString(loadedText, scrollX + 1, horizY + 1);
			}
			g.setColor(textColor);
			g.drawString(loadedText, scrollX, horizY);
		}
		scrollX -= messageCode;
		if (scrollX < -charWidth) {
			scrollX = frameTick;
		}
	}

	public void GetTheString(String s, int i) {
		try {
			GetTheString1(s, i);
		} catch (NoSuchMethodError _ex) {
			GetTheString1(s, i);
		}
	}

	public void GetTheString1(String s, int i) {
		try {
			URL url = new URL(getDocumentBase(), s);
			try {
				DataInputStream _datain = new DataInputStream(url.openStream());
				if (_datain == null) {
					return;
				}
				ByteArrayOutputStream _byteout = new ByteArrayOutputStream(1024);
				byte _buffer[] = new byte[512];
				int _bytesRead = 0;
				int _totalRead = 0;
				boolean _done = false;
				try {
					while (!_done) {
						if ((_bytesRead = _datain.read(_buffer, 0, 512)) == -1) {
							_done = true;
						} else {
							_byteout.write(_buffer, 0, _bytesRead);
							_byteout.flush();
							_totalRead += _bytesRead;
						}
					}
					_buffer = _byteout.toByteArray();
					_byteout.close();
					_byteout = null;
					_datain.close();
					_datain = null;
					System.gc();
					if (i == 0) {
						for (int j = 0; j < _totalRead; j++) {
							if (_buffer[j] == 13 || _buffer[j] == 10) {
								_buffer[j] = 32;
							}
						}

						try {
							loadedText = new String(_buffer);
						} catch (NoSuchMethodError _ex) {
							loadedText = new String(_buffer, 0);
						}
					} else {
						int l = 1;
						for (int i1 = 0; i1 < _totalRead; i1++) {
							if (_buffer[i1] == 10) {
								l++;
							}
						}

						lineTexts = new String[l - 1];
						int ai[] = new int[l + 1];
						int ai1[] = new int[l + 1];
						ai[0] = 0;
						int j1 = 0;
						byte byte0 = 0;
						for (int l1 = 0; l1 < _totalRead; l1++) {
							byte byte1 = _buffer[l1];
							if (byte1 == 10) {
								ai[j1 + 1] = l1 + 1;
								if (byte0 == 13) {
									ai1[j1] = (l1 - ai[j1]) - 1;
								} else {
									ai1[j1] = l1 - ai[j1];
								}
								j1++;
							}
							byte0 = byte1;
						}

						ai1[j1] = (_totalRead - ai[j1 + 1]) - 1;
						int k = 0;
						try {
							for (k = 0; k < l - 1; k++) {
								try {
									lineTexts[k] = new String(_buffer, ai[k], ai1[k]);
								} catch (NoSuchMethodError _ex) {
									lineTexts[k] = new String(_buffer, 0, ai[k], ai1[k]);
								}
							}

						} catch (StringIndexOutOfBoundsException _ex) {
							lineTexts = null;
						}
					}
				} catch (IOException _ioex) {
					return;
				}
			} catch (IOException _ioex) {
				return;
			}
		} catch (MalformedURLException _ex) {
			return;
		}
	}

	int lineFrom;
	String lineTexts[];
	int lineSpacing;
	int[] lineX;
	int minFontSize;
	int maxFontSize;
	int fontIndex2;
	int lineIndex;
	float centerX;
	float centerY;
	int fontSteps;
	Font[] fontTable;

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
