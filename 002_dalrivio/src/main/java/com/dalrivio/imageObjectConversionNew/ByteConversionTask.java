package com.dalrivio.imageObjectConversionNew;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.tools.PowerUtil;

import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.WritableRaster;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Converts arguments[1] to an interleaved 8-bit raster, using float arithmetic to scale the source
 * maximum to byteLevel.
 */
class ByteConversionTask implements Callable {

	private final Object[] arguments;
	/**
	 * 2^8 - 1 = 255, the largest unsigned byte value.
	 */
	static final float byteLevel = (float) PowerUtil.power(2.0d, 8.0d) - 1;

	
	protected ByteConversionTask(final Object[] arguments) {
		this.arguments = arguments;
	}

	public Void convert() {
		final BufferedImage img = (BufferedImage) arguments[1];
		// get the source raster
		final WritableRaster src = img.getRaster();
		final int h = img.getHeight();
		final int w = img.getWidth();
		final int imgSize = w * h;
		// get every band (e.g. for RGBA, 4 bands)
		final int bands = src.getNumBands();
		final int[] bandsArray = new int[bands];
		for (int i = 0; i < bands; i++) {
			bandsArray[i] = i;
		}
		// set maxPixelValue
		float maxPixelValue = 0;		
		// use already set maxPixelValue
		if (arguments[23] != null) {
			// A stored level must be a Double; it is narrowed to float before use.
			maxPixelValue = (float) (double) arguments[23];
		} else {
			for (int b = 0; b < bands; b++) {
				for (int y = 0; y < h; y++) {
					for (int x = 0; x < w; x++) {
						// Samples are read as float, so source values beyond float precision are
						// rounded before the comparison.
						final float thisPixelValue = src.getSampleFloat(x, y, b);
						if (thisPixelValue > maxPixelValue) {
							maxPixelValue = thisPixelValue;
						}
					}
				}
			}
			// image may be blank or very dark, so keep maxPixelValue at
			// least 1.0f
			if (maxPixelValue < 1.0f) {
				// The floor keeps the scale factor at least 1 / 255 ≈ 0.0039. Example: a maximum
				// of 4095 gives 4095 / 255 ≈ 16.06.
				maxPixelValue = 1.0f;
			}
		}
		// create the data buffer and buffer images
		final DataBufferByte buff = new DataBufferByte(imgSize * bands);
		final PixelInterleavedSampleModel csm = new PixelInterleavedSampleModel(DataBuffer.TYPE_BYTE, w, h, bands, (w * bands), bandsArray);
		// create output raster
		final WritableRaster raster = java.awt.image.Raster.createWritableRaster(csm, buff, null);
		// prepare normalization
		final float scaleFactor = (maxPixelValue / byteLevel);
		// convert the rows in parallel chunks
		// wait for workers to finish
		LOOP: {
			// stop if the current thread is interrupted
			if (Thread.currentThread().isInterrupted()) {
				break LOOP;
			}
			// split the rows into one chunk per worker
			final int chunks = AstroPixelProcessor.threadCount;
			final int chunkSize = (int) (h / chunks);
			// The float modulo equals the integer h % chunks for heights up to 2^24, which float
			// represents exactly.
			int remainder = (int) ((float) h % (float) chunks);
			final int[][] chunkArray = new int[chunks][2];
			for (int cs = 0; cs < chunks; cs++) {
				// start
				if (cs == 0) {
					chunkArray[cs][0] = 0;
				} else {
					chunkArray[cs][0] = chunkArray[cs - 1][1];
				}
				// end
				if (remainder > 0) {
					// spread the remainder rows over the first chunks
					chunkArray[cs][1] = chunkArray[cs][0] + chunkSize + 1;
					remainder--;
				} else {
					// add normally
					chunkArray[cs][1] = chunkArray[cs][0] + chunkSize;
				}
			}
			// initialize workers
			final Future<?>[] workers = new Future<?>[chunks];
			for (int w2 = 0; w2 < chunks; w2++) {
				workers[w2] = AstroPixelProcessor.tertiaryExecutor
						.submit(new ByteConversionWorker(this, chunkArray[w2][0], chunkArray[w2][1], src, raster, bands, w, scaleFactor));
			}
			// An interrupt or worker error stops waiting at the first failing future and leaves
			// arguments unchanged.
			for (int w2 = 0; w2 < chunks; w2++) {
				try {
					// get method waits for completion
					workers[w2].get();
					workers[w2] = null;
				} catch (InterruptedException | CancellationException ie) {
					Thread.currentThread().interrupt();
				} catch (ExecutionException ee) {
					ModuleErrorDialog.showModuleError(ee, "ConvertPixelsWorker");
					Thread.currentThread().interrupt();
				}
				// break out of worker loop if interrupted
				if (Thread.currentThread().isInterrupted()) {
					break LOOP;
				}
			}
		}
		// abort cleanly if cancel is pushed
		if (Thread.currentThread().isInterrupted()) {
			return null;
		}
		// create new brawImage color model
		final ColorSpace srcCspace = img.getColorModel().getColorSpace();
		final boolean hasAlpha = img.getColorModel().hasAlpha();
		final boolean isAlphaPremultiplied = img.getColorModel().isAlphaPremultiplied();
		final int transparency = img.getColorModel().getTransparency();
		final ComponentColorModel internalCM = new ComponentColorModel(srcCspace, hasAlpha, isAlphaPremultiplied, transparency, raster.getDataBuffer().getDataType());
		// create image
		final BufferedImage outImg = new BufferedImage(internalCM, raster, false, new Properties());
		// replace the image with the converted one and store the new level
		arguments[1] = outImg;
		// Stored as a Double so the next read of arguments[23] can unbox it.
		arguments[23] = (double) byteLevel;
		arguments[15] = new int[4];
		// sent to post processing
		ImageObjectConverter.scaleArrays(arguments, scaleFactor);
		return null;
	}
	
	@Override
	public Object call() {
		return convert();
	}

}
