/*
 * Converts the image in args[1] into a new image of the same dimensions and band count, backed by
 * an interleaved unsigned-short buffer. convert splits the rows into one contiguous range per
 * configured thread. It submits one ShortLevelRowTask per range, each reading the source raster
 * and writing the shared target. After all tasks complete, the target is wrapped as a
 * BufferedImage and stored in args with shortLevel and a new int array, and scaleArrays runs only
 * when postProcess is set. Interruption, cancellation or task failure returns early and leaves
 * args as it was.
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
import java.awt.image.DataBufferUShort;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

class ShortLevelWorker implements Callable {


	/**
	 * Written to args[23] after a successful conversion.
	 */
	static final double shortLevel = PowerUtil.power(2., 16.) - 1d;
	/**
	 * The caller's array; index 1 is both read and replaced, and indexes 15 and 23 are overwritten
	 * on success.
	 */
	private final Object[] args;
	/**
	 * Forwarded to every row task and decides whether scaleArrays runs.
	 */
	private final boolean postProcess;


	protected ShortLevelWorker(final Object[] args, final boolean postProcess) {
		this.args = args;
		this.postProcess = postProcess;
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

    	Short[] pixArrayWH;
    	// Needs h*w*numBands shorts; the product must fit in an int. Band b of pixel (x, y) is
    	// stored at y*w*numBands + x*numBands + b.
    	final DataBufferUShort db = new DataBufferUShort(size * numBands);
		PixelInterleavedSampleModel csm = new PixelInterleavedSampleModel(DataBuffer.TYPE_USHORT, w,
				h, numBands, w*numBands, bandArray);
    	WritableRaster random = Raster.createWritableRaster(csm, db, null);
    	bandArray = null;
    	// Passed to every row task and, when postProcess is set, to scaleArrays.
    	final double specialLevel = PowerUtil.powerFloat(2f, 16.0f);

		// A pending interrupt stops the method before any task is queued.
		if (Thread.currentThread().isInterrupted()) {
			return null;
		}

		// The first h % threads ranges get partitionSize + 1 rows and the rest get partitionSize.
		// For h=1 and threads=4 this gives one range 0-1 followed by three empty ranges 1-1.
		// threadCount must be positive, because h / threads throws ArithmeticException at zero.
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

		// Every task shares the source raster rs and target raster random and works only on its
		// own row range.
		for(int i = 0; i < threads; i++){
			futures[i] = AstroPixelProcessor.secondaryExecutor.submit(
					new ShortLevelRowTask(this, forkArgs[i][0], forkArgs[i][1], rs, random, numBands, w,
							specialLevel, postProcess));
		}

		// Futures are joined in submission order. Interruption, cancellation or a task exception
		// (also reported through ModuleErrorDialog) sets the interrupt flag, and the method exits
		// before any args entry changes.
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

		pixArrayWH = null;

    	ColorSpace cs          = bi.getColorModel().getColorSpace();
		boolean hasAlpha       = bi.getColorModel().hasAlpha();
		boolean isAlphaPre     = bi.getColorModel().isAlphaPremultiplied();
		int transparency       = bi.getColorModel().getTransparency();
		// Colour settings are copied from the source model, while the transfer type matches the
		// new unsigned-short buffer.
		ColorModel cm = new ComponentColorModel(cs, hasAlpha, isAlphaPre,transparency,
				random.getDataBuffer().getDataType());
		bi = new BufferedImage(cm, random, false, new Properties());
		random = null;
		args[1] = bi;
		// args[23] becomes shortLevel, and args[15] becomes a new zero-filled array of four ints.
		args[23] = ShortLevelWorker.shortLevel;
		final int[] clipValues = new int[4];
		args[15] = clipValues;
		bi = null;
		cs = null;
		cm = null;

		// Without postProcess, no scaling is applied after conversion.
		if (postProcess) {
			ImageObjectConverter.scaleArrays(args, specialLevel);
		}

		return null;
	}


	@Override
	public Object call() {

		return convert();
	}

}
