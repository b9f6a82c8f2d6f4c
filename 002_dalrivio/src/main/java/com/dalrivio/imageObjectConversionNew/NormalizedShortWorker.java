/*
 * Converts the image in args[1] into a 16-bit unsigned interleaved image of the same size and band
 * count. convert first fixes a maximum sample value, either from args[23] or by scanning every
 * sample, and divides it by shortLevel to get norm. The rows are split into one contiguous range
 * per thread, and one ShortRowTask per range writes into the shared target raster using norm. On
 * success, the new image, shortLevel and a fresh int array are stored in args, and scaleArrays
 * always runs with norm. Interruption, cancellation or failure returns early with args unchanged.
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

class NormalizedShortWorker implements Callable {

	/**
	 * Written to args[23] after conversion and used as the divisor of norm.
	 */
	static final float shortLevel = (float)(PowerUtil.power(2., 16.) - 1d);
	/**
	 * The caller's array; index 23 may supply the maximum, and indexes 1, 15 and 23 are
	 * overwritten on success.
	 */
	private final Object[] args;


	protected NormalizedShortWorker(final Object[] args) {
		this.args = args;
	}

	public Void convert() {

		BufferedImage bi = (BufferedImage) args[1];
		final WritableRaster rs = bi.getRaster();
		final int h = bi.getHeight();
		final int w = bi.getWidth();
		final int size = h * w;
		final int numBands = rs.getNumBands();
		final float maxVal;

		int[] bandArray = new int[numBands];

    	for (int i = 0; i < numBands; i++) {
			bandArray[i] = i;
    	}

    	float mx = 0;

    	// A non-null args[23] must hold a Double; the cast unboxes it, and any other type throws
    	// ClassCastException.
    	if (args[23] != null) {
    		mx = (float) ((double) args[23]);
    	}

    	else {
    		// Otherwise every band, row and column is scanned for the largest sample.
    		for (int i = 0; i < numBands; i++){
    			for (int j = 0; j < h; j++){
    				for (int k = 0; k < w; k++){
    					float tmp = rs.getSampleFloat(k, j, i);
    					if (tmp > mx) {
    						mx = tmp;
    					}
    				}
    			}
    		}

    		// mx starts at 0, so negative samples never raise it, and any result below 1 becomes
    		// 1. An image whose largest sample is 0.25 therefore gets maxVal 1, which keeps norm
    		// above zero.
    		if (mx < 1) {
    			mx = 1;
    		}
    	}

    	maxVal = mx;
       	// Sized h*w*numBands, a product that must fit in an int. With pixel stride numBands and
       	// scanline stride w*numBands, band b of pixel (x, y) is at y*w*numBands + x*numBands + b.
       	final DataBufferUShort db = new DataBufferUShort(size * numBands);
		PixelInterleavedSampleModel csm = new PixelInterleavedSampleModel(DataBuffer.TYPE_USHORT, w,
				h, numBands, w*numBands, bandArray);
    	WritableRaster random = Raster.createWritableRaster(csm, db, null);
    	bandArray = null;
    	// Float division of the maximum by shortLevel. Each ShortRowTask gets this value, and so
    	// does scaleArrays at the end.
    	final float norm = maxVal / shortLevel;

    	if (Thread.currentThread().isInterrupted()) {
			return null;
		}

		// Ranges chain start to end, and the first h % threads ranges get an extra row. For h=5
		// and threads=8, partitionSize is 0 and remainder is 5, giving five one-row ranges 0-1
		// through 4-5, then three empty ranges 5-5. threadCount must be positive.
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
			futures[i] = AstroPixelProcessor.secondaryExecutor.submit(
						new ShortRowTask(this, forkArgs[i][0], forkArgs[i][1], rs, random, numBands, w, norm));
		}

		// Waits for each task in order. Interruption, cancellation or an ExecutionException (shown
		// through ModuleErrorDialog) sets the interrupt flag and returns before args is written.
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
		// The unsigned-short transfer type comes from the new buffer; the other colour settings
		// come from the source model.
		ColorModel cm = new ComponentColorModel(cs, hasAlpha, isAlphaPre,transparency,
				random.getDataBuffer().getDataType());

		bi = new BufferedImage(cm, random, false, new Properties());

		args[1] = bi;
		// Because args[23] is now non-null, running convert again on the same args skips the scan
		// and uses shortLevel as the maximum.
		args[23] = (double) shortLevel;
		final int[] clipValues = new int[4];
		args[15] = clipValues;
		cs = null;
		cm = null;
		// Runs on every successful conversion, with no flag to skip it.
		ImageObjectConverter.scaleArrays(args, norm);

		return null;
	}


	@Override
	public Object call() {

		return convert();

	}
}
