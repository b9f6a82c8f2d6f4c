package com.dalrivio.imageObjectConversionNew;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.tools.PowerUtil;

import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferUShort;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.WritableRaster;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Converts the image in arguments[1] to an interleaved 16-bit unsigned raster so the source
 * maximum maps to shortLevel, then hands the result to post processing.
 */
class ShortConversionTask2 implements Callable {

	private final Object[] arguments;
	/**
	 * 2^16 - 1 = 65535, the largest value a ushort sample holds.
	 */
	static final double shortLevel = PowerUtil.power(2.0d, 16.0d) - 1;

	
	protected ShortConversionTask2(final Object[] arguments) {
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
		double maxPixelValue = 0l;		
		// use already set maxPixelValue
		if (arguments[23] != null) {
			// arguments[23] must hold a Double, since the cast unboxes it; a stored level skips
			// the full scan below.
			maxPixelValue = (float) (double) arguments[23];
		} else {
			// The scan starts from 0, so negative samples never raise the maximum.
			for (int b = 0; b < bands; b++) {
				for (int y = 0; y < h; y++) {
					for (int x = 0; x < w; x++) {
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
				// Without this floor an all-zero image would give a scale factor of 0.
				maxPixelValue = 1.0d;
			}
		}
		// create the data buffer and buffer images
		// create the data buffer (all bands are interleaved in this single
		// buffer)
		final DataBufferUShort buff = new DataBufferUShort(imgSize * bands);
		// Scanline stride w * bands with band offsets 0..bands-1 puts pixel (x, y) band b at index
		// (y * w + x) * bands + b.
		final PixelInterleavedSampleModel csm = new PixelInterleavedSampleModel(DataBuffer.TYPE_USHORT, w, h, bands, (w * bands), bandsArray);
		// create output raster
		final WritableRaster raster = java.awt.image.Raster.createWritableRaster(csm, buff, null);
		// scale factor from the maximum value to the short range
		final double scaleFactor = (maxPixelValue / shortLevel);
		// convert the rows in parallel chunks
		// wait for workers to finish
		LOOP: {
			// stop if the current thread is interrupted
			if (Thread.currentThread().isInterrupted()) {
				break LOOP;
			}
			// split the rows into one chunk per worker
			final int chunks = AstroPixelProcessor.threadCount;
			// workerCount must be at least 1, since zero makes this division throw
			// ArithmeticException. Example: h = 10 and 4 workers give chunkSize 2, remainder 2 and
			// rows [0,3), [3,6), [6,8), [8,10), covering every row once.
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
						.submit(new ShortConversionWorker(this, chunkArray[w2][0], chunkArray[w2][1], src, raster, bands, w, scaleFactor));
			}
			// Futures are awaited in submission order. A failure or interrupt re-asserts the
			// interrupt flag, so the check after the block aborts.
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
			// On abort arguments is left unchanged and post processing is skipped.
			return null;
		}
		// create new brawImage color model
		final ColorSpace srcCspace = img.getColorModel().getColorSpace();
		final boolean hasAlpha = img.getColorModel().hasAlpha();
		final boolean isAlphaPremultiplied = img.getColorModel().isAlphaPremultiplied();
		final int transparency = img.getColorModel().getTransparency();
		// Keeps the source colour space and alpha settings but takes the transfer type from the
		// new buffer, because BufferedImage requires the model to match the raster.
		final ComponentColorModel internalCM = new ComponentColorModel(srcCspace, hasAlpha, isAlphaPremultiplied, transparency, raster.getDataBuffer().getDataType());
		// create image
		final BufferedImage outImg = new BufferedImage(internalCM, raster, false, new Properties());
		// replace the image with the converted one and store the new level
		arguments[1] = outImg;
		// Records the new level so a later conversion reads it instead of rescanning.
		arguments[23] = shortLevel;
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
