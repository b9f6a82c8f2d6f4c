/*
 * Converts the image in args[1] into a new image with the same dimensions and band count, backed
 * by an interleaved byte buffer. convert divides the rows into one contiguous range per configured
 * thread. It runs one IntByteRowTask per range on the secondary executor, each reading the source
 * raster and writing the shared target. After all tasks complete, the target becomes a
 * BufferedImage stored in args with a level and a new int array, and scaleArrays runs only when
 * postProcess is set. Interruption, cancellation or failure returns early with args untouched.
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
import java.awt.image.DataBufferByte;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

class IntByteLevelWorker implements Callable {

	static final int byteLevel = (int) PowerUtil.power(2., 8.) - 1;
	private final Object[] args;
	/**
	 * Decides whether scaleArrays runs after conversion; it is also forwarded to every row task.
	 */
	private final boolean postProcess;


	protected IntByteLevelWorker(final Object[] args, final boolean postProcess) {
		this.args = args;
		this.postProcess = postProcess;
	}

	public Void convert() {

		BufferedImage bi = (BufferedImage) args[1];
		final WritableRaster rs = bi.getRaster();
		final int h = bi.getHeight();
		final int w = bi.getWidth();
		final int size = h * w;
		final int numBands = rs.getNumBands();
		int[] bandArray = new int[numBands];

    	for (int i = 0; i < numBands; i++) {
			bandArray[i] = i;
    	}

    	// Holds h*w*numBands bytes; that product must fit in an int. Band b of pixel (x, y) is at
    	// y*w*numBands + x*numBands + b, for example index 4*6 + 1*2 + 0 = 26 for w=3, two bands
    	// and pixel (1, 4).
    	final DataBufferByte db = new DataBufferByte(size * numBands);
    	final PixelInterleavedSampleModel csm = new PixelInterleavedSampleModel(DataBuffer.TYPE_BYTE,
    					w, h, numBands, w*numBands, bandArray);
    	WritableRaster random = Raster.createWritableRaster(csm, db, null);
    	bandArray = null;
    	// Math.pow(2, 8) truncated to int, which is 256. It goes to every row task and, with
    	// postProcess, to scaleArrays.
    	final int level = (int) Math.pow(2.0, 8.0);

		// An interrupt that is already pending skips all parallel work.
		if (Thread.currentThread().isInterrupted()) {
			return null;
		}

		final int threads = AstroPixelProcessor.threadCount;
		// Rows per range before spreading the remainder; for h=9 and threads=2 this gives 4 with
		// remainder 1, so the ranges are 0-5 and 5-9. threadCount must be positive.
		final int partitionSize = h / threads;
		int remainder = (int) (h % ((float) threads));
		final int[][] forkArgs = new int[threads][2];
		// One index is reused by the partition, submit and wait loops.
		int i;

		for (i = 0; i < threads; i++) {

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

		for (i = 0; i < threads; i++) {
			futures[i] = AstroPixelProcessor.secondaryExecutor.submit(
						new IntByteRowTask(this, forkArgs[i][0], forkArgs[i][1], rs, random,
									numBands, w, level, postProcess));
		}

		// Futures are joined in order. Interruption, cancellation or a task exception (reported
		// through ModuleErrorDialog) sets the interrupt flag, and the method leaves before args is
		// written.
		for (i = 0; i < threads; i++ ){

			try {futures[i].get();
			futures[i] = null;
			}

			catch (InterruptedException | CancellationException e) {
				Thread.currentThread().interrupt();
			}

			catch (ExecutionException e) {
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
		// Reuses the source colour space and alpha settings, with the byte transfer type of the
		// new buffer.
		ColorModel cm = new ComponentColorModel(cs, hasAlpha, isAlphaPre,transparency,
				random.getDataBuffer().getDataType());
		bi = new BufferedImage(cm, random, false, new Properties());
		random = null;
		args[1] = bi;
		// byteLevel is stored boxed as an Integer, and args[15] gets a new zero-filled array of
		// four ints.
		args[23] = IntByteLevelWorker.byteLevel;
		final int[] clipValues = new int[4];
		args[15] = clipValues;
		bi = null;
		cs = null;
		cm = null;

		// Skipped unless postProcess is true.
		if (postProcess) {
			ImageObjectConverter.scaleArrays(args, level);
		}

		return null;
	}


	@Override
	public Object call(){

		return convert();
	}
}
