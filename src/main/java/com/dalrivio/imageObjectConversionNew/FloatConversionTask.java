/*
 * Converts the image in params[1] into an interleaved float image using a fixed divider of 255 /
 * scale. The divider does not depend on image content, so inputs from 0 to 255 map onto 0 to scale
 * and anything higher clamps to scale. Rows are split into one contiguous range per thread, and
 * each range runs through a FloatRowConverter on the shared executor. After all workers finish,
 * the new raster is wrapped with the source's color settings. params[1], params[15] and params[23]
 * are updated, and scaleArrays gets the divider. An interrupt or failure returns before params
 * change.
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
import java.awt.image.WritableRaster;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/** Converts a multi-band image to a float image by linear scaling.<br>Note: Bands are computed from [0...n] instead 
 * of [n...0] */
class FloatConversionTask implements Callable
{
	private final Object[] params;
	/**
	 * 2^8 − 1 (255), the input level that maps to scale.
	 */
	private final static float byteLevel = (float) PowerUtil.power(2.0, 8.0)-1; 
	private final float scale;

	protected FloatConversionTask(Object[] passedParams, float passedScale)
	{
		params = passedParams;
		scale = passedScale;
	}

	@SuppressWarnings(
	{ "unused", "null" })
	public Void convert()
	{
		int r, y;
		WritableRaster trec, orec;
		ColorSpace cs;
		boolean isRasterPremultiplied;
		BufferedImage bi = (BufferedImage) params[1]; // source and destination
		WritableRaster rec = bi.getRaster();
		int bheight = bi.getHeight(), bwidth = bi.getWidth();
		int bimgLen = bheight * bwidth;
		int numBands = rec.getNumBands();
		int numBanks = numBands;
		int[] bands = new int[numBanks];
		for (r = 0; r < numBands; r++)
			bands[r] = r;
		DataBufferFloat buffer = new DataBufferFloat(bimgLen * numBands);
		PixelInterleavedSampleModel sampleModel = new PixelInterleavedSampleModel(DataBuffer.TYPE_FLOAT, bwidth, bheight, numBands, bwidth * numBands,
			bands);
		orec = null;
		orec = WritableRaster.createWritableRaster(sampleModel, buffer, null);
		trec = null;
		cs = null;
		// Example: scale 1.0 gives divider 255, so a sample of 128 becomes about 0.502.
		float divider = byteLevel / scale;
		if (Thread.currentThread().isInterrupted()) return null;
		int c = AstroPixelProcessor.threadCount;
		// 10 rows over 4 threads gives batchSize 2 and extra 2, so the ranges are [0,3), [3,6),
		// [6,8) and [8,10).
		float pixFraction = (float) bheight % c;
		int batchSize = bheight / c;
		int extra = (int) pixFraction;
		// split the rows into one contiguous range per worker, the first ranges take the remainder
		int[][] rows = new int[c][2];
		for (y = 0; y < c; y++)
			if (y == 0)
			{
				rows[y][0] = 0;
				if (extra > 0)
				{
					rows[y][1] = rows[y][0] + batchSize + 1;
					extra--;
				} else rows[y][1] = rows[y][0] + batchSize;
			} else
			{
				rows[y][0] = rows[y - 1][1];
				if (extra > 0)
				{
					rows[y][1] = rows[y][0] + batchSize + 1;
					extra--;
				} else rows[y][1] = rows[y][0] + batchSize;
			}
		@SuppressWarnings(
		{ "unchecked", "rawtypes" })
		Future<?>[] tasks = new Future[c];
		for (y = 0; y < c; y++)
			tasks[y] = AstroPixelProcessor.tertiaryExecutor.submit(new FloatRowConverter(this, rows[y][0], rows[y][1], rec, orec, numBands, bwidth, divider, scale));
		// Waits in order; interrupt, cancellation or a worker exception sets the interrupt flag,
		// and convert returns null.
		for (y = 0; y < c; y++)
		{
			try
			{
				tasks[y].get();
				tasks[y] = null;
			}
			catch (InterruptedException | CancellationException e)
			{
				Thread.currentThread().interrupt();
			}
			catch (ExecutionException e)
			{
				ModuleErrorDialog.showModuleError(e, "ConvertPixelsWorker");
				Thread.currentThread().interrupt();
			}

			if (Thread.currentThread().isInterrupted()) return null;
		}
		tasks = null;
		cs = null;
		// Copies color space, alpha flag, premultiplied flag and transparency from the source; the
		// data type comes from orec, which is float.
		cs = ((BufferedImage) params[1]).getColorModel().getColorSpace();
		boolean isAlphaPremultiplied = ((BufferedImage) params[1]).getColorModel().hasAlpha();
		isRasterPremultiplied = ((BufferedImage) params[1]).getColorModel().isAlphaPremultiplied();
		int wTransparency = ((BufferedImage) params[1]).getColorModel().getTransparency();
		ColorModel colorModel = new ComponentColorModel(cs, isAlphaPremultiplied, isRasterPremultiplied, wTransparency, orec.getDataBuffer().getDataType());
		BufferedImage img = new BufferedImage(colorModel, orec, false, new Properties());
		// params[23] stores scale widened to double as the new maximum, and params[15] becomes a
		// zeroed int[4].
		params[1] = img;
		params[23] = (double) scale;
		params[15] = new int[4];
		img = null;
		// Gets the same divider used on the pixels.
		ImageObjectConverter.scaleArrays(params, divider);
		return null;
	}

	@Override
	public Object call()
	{
		return convert();
	}
}
