package com.dalrivio.imageObjectConversionNew;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.statistics.Statistics;

import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferFloat;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.WritableRaster;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Rescales arguments[1] into a float raster so its maximum lands on targetLevel. When the data
 * already fits the target range it returns early, leaving arguments unchanged and skipping post
 * processing.
 */
class NormalizingConversionTask implements Callable {

	private final Object[] arguments;
	private float targetLevel;
	/**
	 * In float arithmetic the -1 is lost, so this equals 4294967296f; a targetLevel computed the
	 * same way still matches the comparison below.
	 */
	private static float integerMax = (float) Math.pow(2d, 32d) - 1;

	
	protected NormalizingConversionTask(final Object[] arguments, final float targetLevel) {
		this.arguments = arguments;
		this.targetLevel = targetLevel;
	}

	public Void convert() {
		// check what max value currently is
		final float imgMax = (float) Statistics.maxImageValue(arguments);
		// Each branch sets source range over targetLevel. For target 1, a maximum in (2, 65535]
		// counts as 16-bit data (factor 65535) while one in (1, 2] uses the actual maximum. For
		// target 65535, data at or below 1 gives 1/65535 and data in (1, 65535] is left as is. A
		// NaN maximum under the 65535 or integerMax targets leaves the factor at 1.
		float scaleFactor = 1;
		// if max value is same as target level, then do nothing
		if (imgMax == targetLevel) {
			// This is exact float equality, so a maximum that differs only by rounding still goes
			// through conversion.
			ConsolePanel.writeLine("IMAGE CONVERTER: image conversion not needed, data is already normalized...");
			return null;
		} else if (targetLevel == 1d) {
			// normalize to 1f
			if (imgMax <= 1f) {
				// data is already within 0..1f
				return null;
			} else if (imgMax > 2f && imgMax <= 65535f) {
				// data in the 16 bit range is scaled by 65535f
				scaleFactor = 65535f / targetLevel;
			} else {
				// otherwise scale by the actual maximum
				scaleFactor = imgMax / targetLevel;
			}
		} else if (targetLevel == 65535f) {
			// if target level is 65535f, don't normalize if current max is >1f
			// and <=65535f, but anything outside these limits needs normalizing
			if (imgMax <= 1f) {
				// scale up
				scaleFactor = 1f / targetLevel;
			} else if (imgMax > 1f && imgMax <= 65535f) {
				// do nothing
				return null;
			} else if (imgMax > 65535f) {
				// scale down
				scaleFactor = imgMax / targetLevel;
			}
		} else if (targetLevel == integerMax) {
			// if target level is integerMax, scale according to the range the
			// current max falls in
			if (imgMax <= 1f) {
				// scale up
				scaleFactor = 1f / targetLevel;
			} else if (imgMax > 1f && imgMax <= 65535f) {
				// normalize
				scaleFactor = 65535f / targetLevel;
			} else if (imgMax > 65535f) {
				// scale down
				scaleFactor = imgMax / targetLevel;
			}
		} else {
			// Any other target scales by the actual maximum, e.g. imgMax 1000 to target 255 gives
			// about 3.92.
			scaleFactor = imgMax / targetLevel;
		}
		// if max value is not same as target level, then normalize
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
		// create the data buffer (all bands are interleaved in this single
		// buffer)
		final DataBufferFloat buff = new DataBufferFloat((imgSize * bands));
		final PixelInterleavedSampleModel csm = new PixelInterleavedSampleModel(DataBuffer.TYPE_FLOAT, w, h, bands, (w * bands), bandsArray);
		// create output raster
		final WritableRaster raster = java.awt.image.Raster.createWritableRaster(csm, buff, null);
		// convert the rows in parallel chunks
		// wait for workers to finish
		LOOP: {
			// stop if the current thread is interrupted
			if (Thread.currentThread().isInterrupted()) {
				break LOOP;
			}
			// split the rows into one chunk per worker
			final int chunks = AstroPixelProcessor.threadCount;
			// workerCount must be at least 1. Extra rows go one each to the first chunks, so chunk
			// sizes differ by at most one.
			final int chunkSize = (int) (h / chunks);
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
				// Each worker gets both the factor and targetLevel.
				workers[w2] = AstroPixelProcessor.secondaryExecutor
						.submit(new NormalizingConversionWorker(this, chunkArray[w2][0], chunkArray[w2][1], src, raster, bands, w, scaleFactor, targetLevel));
			}
			// Futures are awaited in order; an error or interrupt aborts before the image is
			// replaced.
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
		final ColorSpace srcCspace = ((BufferedImage) arguments[1]).getColorModel().getColorSpace();
		// These reads come before arguments[1] is overwritten below, so they describe the source
		// image.
		final boolean hasAlpha = ((BufferedImage) arguments[1]).getColorModel().hasAlpha();
		final boolean isAlphaPremultiplied = ((BufferedImage) arguments[1]).getColorModel().isAlphaPremultiplied();
		final int transparency = ((BufferedImage) arguments[1]).getColorModel().getTransparency();
		final ComponentColorModel internalCM = new ComponentColorModel(srcCspace, hasAlpha, isAlphaPremultiplied, transparency, raster.getDataBuffer().getDataType());
		// create image
		final BufferedImage outImg = new BufferedImage(internalCM, raster, false, new Properties());
		// replace the image with the converted one and store the new level
		arguments[1] = outImg;
		// targetLevel is stored even when the factor came from the fixed 65535 range.
		arguments[23] = (double) targetLevel;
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
