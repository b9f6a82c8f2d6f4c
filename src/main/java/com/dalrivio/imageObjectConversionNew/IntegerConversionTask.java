package com.dalrivio.imageObjectConversionNew;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.tools.PowerUtil;

import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferInt;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.WritableRaster;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Converts arguments[1] to an interleaved 32-bit int raster, scaling the source maximum to
 * integerLevel.
 */
class IntegerConversionTask implements Callable {

	private final Object[] arguments;
	/**
	 * 2^32 - 1 = 4294967295, held as a double because it exceeds the int range.
	 */
	static final double integerLevel = PowerUtil.power(2.0d, 32.0d) - 1;
		
	/**
	 * 2^32 = 4294967296, one above integerLevel.
	 */
	static final long INTEGER_LEVEL2 = (long) Math.pow(2d, 32d);

	
	protected IntegerConversionTask(final Object[] arguments) {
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
		double maxPixelValue = 0;		
		// use already set maxPixelValue
		if (arguments[23] != null) {
			// A stored level must be a Double, since the cast unboxes it; it is narrowed to float
			// before use.
			maxPixelValue = (float) (double) arguments[23];
		} else {
			for (int b = 0; b < bands; b++) {
				for (int y = 0; y < h; y++) {
					for (int x = 0; x < w; x++) {
						// Read as double so wide integer samples are compared at full precision.
						final double thisPixelValue = src.getSampleDouble(x, y, b);
						if (thisPixelValue > maxPixelValue) {
							maxPixelValue = thisPixelValue;
						}
					}
				}
			}
			// image may be blank or very dark, so keep maxPixelValue at
			// least 1.0d
			if (maxPixelValue < 1.0d) {
				// The floor avoids a zero scale factor. Example: a maximum of 65535 gives 65535 /
				// 4294967295 ≈ 1.53e-5.
				maxPixelValue = 1.0d;
			}
		}
		// create the data buffer and buffer images
		// create the data buffer (all bands are interleaved in this single
		// buffer)
		final DataBufferInt buff = new DataBufferInt(imgSize * bands);
		final PixelInterleavedSampleModel csm = new PixelInterleavedSampleModel(DataBuffer.TYPE_INT, w, h, bands, (w * bands), bandsArray);
		// create output raster
		final WritableRaster raster = java.awt.image.Raster.createWritableRaster(csm, buff, null);
		// scale factor from the maximum value to the integer range
		final double scaleFactor = (maxPixelValue / integerLevel);

		// convert the rows in parallel chunks
		// wait for workers to finish
		LOOP: {
			// stop if the current thread is interrupted
			if (Thread.currentThread().isInterrupted()) {
				break LOOP;
			}
			// split the rows into one chunk per worker
			final int chunks = AstroPixelProcessor.threadCount;
			// Example: h = 7 and 3 workers give chunkSize 2, remainder 1 and rows [0,3), [3,5),
			// [5,7).
			final int chunkSize = h / chunks;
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
				workers[w2] = AstroPixelProcessor.secondaryExecutor
						.submit(new IntegerConversionWorker(this, chunkArray[w2][0], chunkArray[w2][1], src, raster, bands, w, scaleFactor));
			}
			// Waits for each chunk in order. Any error or interrupt ends the wait and skips
			// building the output image.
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
		// The transfer type comes from the int buffer, so the colour model matches the new raster
		// rather than the source one.
		final ComponentColorModel internalCM = new ComponentColorModel(srcCspace, hasAlpha, isAlphaPremultiplied, transparency, raster.getDataBuffer().getDataType());
		// create image
		final BufferedImage outImg = new BufferedImage(internalCM, raster, false, new Properties());
		// replace the image with the converted one and store the new level
		arguments[1] = outImg;
		// Later conversions read this level from arguments[23] instead of rescanning pixels.
		arguments[23] = integerLevel;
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
