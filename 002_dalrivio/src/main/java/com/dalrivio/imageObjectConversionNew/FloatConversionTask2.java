package com.dalrivio.imageObjectConversionNew;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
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
 * Converts arguments[1] to an interleaved float raster. The scale factor is the image maximum over
 * the given divisor, and the divisor becomes the stored level.
 */
class FloatConversionTask2 implements Callable {

	private final Object[] arguments;
	private double divisor;
	
	protected FloatConversionTask2(final Object[] arguments, final double divisor) {
		this.arguments = arguments;
		this.divisor=divisor;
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
		// scale factor from the image maximum and the divisor
		final double scaleFactor = Statistics.maxImageValue(arguments)/divisor;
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
			// Rows are split as in the other conversion tasks. If h is smaller than workerCount,
			// the trailing chunks are empty (start equals end).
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
				workers[w2] = AstroPixelProcessor.secondaryExecutor
						.submit(new FloatConversionWorker(this, chunkArray[w2][0], chunkArray[w2][1], src, raster, bands, w, scaleFactor,divisor));
			}
			// A worker failure shows a dialog and interrupts, so later futures are not awaited and
			// the image is not replaced.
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
		// These reads come before arguments[1] is overwritten below, so they still describe the
		// source image.
		final boolean hasAlpha = ((BufferedImage) arguments[1]).getColorModel().hasAlpha();
		final boolean isAlphaPremultiplied = ((BufferedImage) arguments[1]).getColorModel().isAlphaPremultiplied();
		final int transparency = ((BufferedImage) arguments[1]).getColorModel().getTransparency();
		final ComponentColorModel internalCM = new ComponentColorModel(srcCspace, hasAlpha, isAlphaPremultiplied, transparency, raster.getDataBuffer().getDataType());
		// create image
		final BufferedImage outImg = new BufferedImage(internalCM, raster, false, new Properties());
		// replace the image with the converted one and store the new level
		arguments[1] = outImg;
		// The stored level is the divisor, not the measured maximum.
		arguments[23] = (double) divisor;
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
