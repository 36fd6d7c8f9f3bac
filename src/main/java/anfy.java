import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.MemoryImageSource;

/**
 * Frame producer for a JVM whose MemoryImageSource has no newPixels: it keeps the consumer that
 * the picture registers, so that startProduction(getConsumer()) sends the current pixels again.
 */
public class anfy extends MemoryImageSource {

	ImageConsumer consumer;

	public anfy(int w, int h, ColorModel cm, int[] pixels, int offset, int scan) {
		super(w, h, cm, pixels, offset, scan);
	}

	/**
	 * Only the newest consumer is kept. Earlier consumers still get frames from super, but
	 * getConsumer returns the last one added.
	 */
	public synchronized void addConsumer(ImageConsumer ic) {
		consumer = ic;
		super.addConsumer(ic);
	}

	public ImageConsumer getConsumer() {
		return consumer;
	}
}
