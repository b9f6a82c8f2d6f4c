/*
 * Converts the image in args[1] into a new image of the same size and band count, backed by an
 * interleaved float buffer. convert derives a normalisation factor from maxValue and splits the
 * rows into one contiguous range per configured thread. It submits one FloatRowTask per range,
 * reading the source raster and writing the shared target. Once all tasks finish, it wraps the
 * target in a BufferedImage, stores it and maxValue in args, and always calls scaleArrays with the
 * factor. Interruption, cancellation or a task failure returns early with args unchanged.
 */
package com.dalrivio.imageObjectConversionNew;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.tools.PowerUtil;

import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferFloat;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

class FloatLevelWorker implements Callable {


	private static final double integerLevel = PowerUtil.power(2, 32.) - 1d;
	/**
	 * The caller's array; index 1 supplies the source and is replaced, and indexes 15 and 23 are
	 * overwritten on success.
	 */
	private final Object[] args;
	/**
	 * Divisor of norm; it is also passed to every row task and written to args[23].
	 */
	private final double maxValue;


	protected FloatLevelWorker(final Object[] args, final double maxValue) {
		this.args = args;
		this.maxValue = maxValue;
	}

	/*******************************************************************************
	 * The PixelInterleavedSampleModel below is passed to Raster.createWritableRaster, which returns
	 * a WritableRaster. The WritableRaster is passed, with ColorSpace descended from the BufferedImage,
     * to a BufferedImage constructor which returns a BufferedImage.
	 ******************************************************************************/
	public Void convert() {

		BufferedImage bi = (BufferedImage) args[1];
		final WritableRaster rs = bi.getRaster();
		final int h = bi.getHeight();
		final int w = bi.getWidth();
		final int size = h * w;
		final int numBands = rs.getNumBands();
		int[] bandArray;

		bandArray = new int[numBands];
    	for (int i = 0; i < numBands; i++) {
			bandArray[i] = i;
    	}

    	Float[] pixArrayWH;

    	// Sized h*w*numBands, a product that must fit in an int. With pixel stride numBands and
    	// scanline stride w*numBands, band b of pixel (x, y) lives at y*w*numBands + x*numBands +
    	// b.
    	final DataBufferFloat db = new DataBufferFloat(size * numBands);
		PixelInterleavedSampleModel csm = new PixelInterleavedSampleModel(DataBuffer.TYPE_FLOAT, w,
				h, numBands, w*numBands, bandArray);
    	WritableRaster random = Raster.createWritableRaster(csm, db, null);
    	bandArray = null;
    	// Computed in double arithmetic, so a zero maxValue gives an infinite norm instead of
    	// throwing.
    	final double norm = (FloatLevelWorker.integerLevel + 1d) / maxValue;

		// Returns before submitting work if the caller is already interrupted.
		if (Thread.currentThread().isInterrupted()) {
			return null;
		}

		// One row range per thread, with the first h % threads ranges one row longer. For h=7 and
		// threads=3, partitionSize is 2 and remainder is 1, giving 0-3, 3-5, 5-7; each start
		// equals the previous end. A threadCount of zero throws ArithmeticException here.
		final int threads = AstroPixelProcessor.threadCount;
		final int partitionSize = h / threads;
		int remainder = (int) (h % ((float) threads));
		final int[][] forkArgs = new int[threads][2];

		for (int i = 0; i < threads; i++) {

			if (i == 0) {
				forkArgs[i][0] = 0;
			}

			else {
				forkArgs[i][0] = forkArgs[i-1][1];
			}

			if (remainder > 0) {
				forkArgs[i][1] = forkArgs[i][0] + partitionSize + 1;
				remainder--;
			}

			else {
				forkArgs[i][1] = forkArgs[i][0]  + partitionSize;
			}
		}

		final Future[] futures = new Future[threads];

		for(int i = 0; i < threads; i++){

			// Each task gets its row range, both rasters, the band count, the width, norm and
			// maxValue.
			futures[i] = AstroPixelProcessor.secondaryExecutor.submit(
						new FloatRowTask(this, forkArgs[i][0], forkArgs[i][1], rs, random,
											numBands, w, norm, maxValue));
		}

		// Waits in submission order. Any interruption, cancellation or failure (the last also
		// shown through ModuleErrorDialog) sets the interrupt flag and exits before args is
		// changed.
		for (int i = 0; i < threads; i++){

			try {futures[i].get();
				 futures[i] = null;
			}

			catch (InterruptedException | CancellationException e) {
				Thread.currentThread().interrupt();
			}

			catch (ExecutionException e ) {
				ModuleErrorDialog.showModuleError(e, "ConvertPixelsWorker");
				Thread.currentThread().interrupt();
			}

			if (Thread.currentThread().isInterrupted()) {
				return null;
			}
		}

    	ColorSpace cs          = bi.getColorModel().getColorSpace();
		boolean hasAlpha       = bi.getColorModel().hasAlpha();
		boolean isAlphaPre     = bi.getColorModel().isAlphaPremultiplied();
		int transparency       = bi.getColorModel().getTransparency();
		// The transfer type comes from the new float buffer; the other colour settings are copied
		// from the source model.
		ColorModel cm = new ComponentColorModel(cs, hasAlpha, isAlphaPre,transparency,
									random.getDataBuffer().getDataType());
		bi = new BufferedImage(cm, random, false, new Properties());
		random = null;
		args[1] = bi;
		// args[23] gets maxValue as a boxed Double, and args[15] gets a fresh zero-filled array of
		// four ints.
		args[23] = maxValue;
		final int[] clipValues = new int[4];
		args[15] = clipValues;
		pixArrayWH = null;
		cs = null;
		cm = null;
		bi = null;
		// Runs after every successful conversion; no flag skips it.
		ImageObjectConverter.scaleArrays(args, norm);

		return null;
	}


	@Override
	public Object call() {

		// Executor entry point; always returns null.
		return convert();
	}


}
