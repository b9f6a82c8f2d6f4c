/*
 * Converts the image in params[1] into a 16-bit unsigned interleaved image with the same size and
 * band count. Each sample is divided by the image maximum over 65535. The maximum comes from
 * params[23] or from a scan of every sample, with a floor of 1. Rows are split into one contiguous
 * range per thread, and each range runs through a ShortRowConverter on the shared executor.
 * Afterwards, the raster is wrapped with the source's color settings, params[1], params[15] and
 * params[23] are updated, and scaleArrays gets the divisor. An interrupt or failure returns before
 * params change.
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
import java.awt.image.WritableRaster;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/** Converts a multi-band image to a ushort image by linear scaling.<br />
 * Note: Bands are computed from [0...n] instead of [n...0] */
class ShortConversionTask implements Callable
{
	private final Object[] params;
	/**
	 * 2^16 − 1 (65535), the top ushort level; ShortRowConverter clamps to it and convert stores it
	 * in params[23].
	 */
	final static double shortLevel = PowerUtil.power(2.0, 16.0) - 1;

	protected ShortConversionTask(Object[] params)
	{
		// The array is held without copying; convert overwrites entries 1, 15 and 23 in place.
		this.params = params;
	}

	@SuppressWarnings(
	{ "unused", "null", "unused" })
	public Void convert()
	{
		WritableRaster trec, orec;
		ColorSpace cs;
		boolean isRasterPremultiplied;
		BufferedImage bi = (BufferedImage) params[1]; // source and destination
		WritableRaster rec = bi.getRaster();
		int bheight = bi.getHeight(), bwidth = bi.getWidth();
		int bimgLen = bheight * bwidth;
		int ccnt = rec.getNumBands();
		int numBanks = ccnt;
		int[] bands = new int[numBanks];
		int r;
		double maxValue = 0, value;
		for (r = 0; r < ccnt; r++)
			bands[r] = r;
		DataBufferUShort dbuffer;
		// One bank of width × height × bands ushort elements, interleaved per pixel by the sample
		// model below.
		dbuffer = new DataBufferUShort(bimgLen * ccnt);
		PixelInterleavedSampleModel sampleModel = new PixelInterleavedSampleModel(DataBuffer.TYPE_USHORT, bwidth, bheight, ccnt, bwidth * ccnt, bands);
		orec = null;
		orec = WritableRaster.createWritableRaster(sampleModel, dbuffer, null);
		trec = null;
		cs = null;
		// resolve max pixel statistics
		if (params[23] != null)
		{
			// A supplied maximum must be a Double; the cast through float rounds it to float
			// precision before use.
			maxValue = (float) ((Double) params[23]).doubleValue();
		} else
		{
			// maxValue starts at 0, so only positive samples raise it.
			for (r = 0; r < ccnt; r++)
			{
				for (int i = 0; i < bheight; i++)
					for (int j = 0; j < bwidth; j++)
					{
						value = rec.getSampleDouble(j, i, r);
						if (value > maxValue)
							maxValue = value;
					}
			}
			// The floor of 1 keeps divideVal nonzero when no sample is positive.
			if (maxValue < 1)
				maxValue = 1;
		}
		// Example: a normalized maximum of 1.0 gives 1 / 65535, so a sample of 0.5 becomes 32767.5
		// and is stored as 32767.
		double divideVal = maxValue / shortLevel;
		if (Thread.currentThread().isInterrupted()) return null;
		int c = AstroPixelProcessor.threadCount;
		// 10 rows over 4 threads gives [0,3), [3,6), [6,8) and [8,10); extra rows go to the first
		// ranges.
		float pixFraction = (float) bheight % c;
		int batchSize = bheight / c;
		int extra = (int) pixFraction;
		int tasks2do = c;
		// split the rows into one contiguous range per worker, the first ranges take the remainder
		int[][] rows = new int[tasks2do][2];
		int y;
		for (y = 0; y < tasks2do; y++)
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
		{ "rawtypes", "unchecked" })
		Future<?>[] tasks = new Future[tasks2do];
		for (y = 0; y < tasks2do; y++)
			tasks[y] = AstroPixelProcessor.tertiaryExecutor.submit(new ShortRowConverter(this, rows[y][0], rows[y][1], rec, orec, ccnt, bwidth, divideVal));
		// Waits in submission order; interrupt, cancellation or a worker exception sets the flag,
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
				// Shows the worker's exception in the module error dialog.
				ModuleErrorDialog.showModuleError(e, "ConvertPixelsWorker");
				Thread.currentThread().interrupt();
			}
			if (Thread.currentThread().isInterrupted()) return null;
		}
		// The color model takes its color space, alpha flag, premultiplied flag and transparency
		// from the source, and its data type from orec, which is ushort.
		cs = ((BufferedImage) params[1]).getColorModel().getColorSpace();
		boolean isAlphaPremultiplied = ((BufferedImage) params[1]).getColorModel().hasAlpha();
		isRasterPremultiplied = ((BufferedImage) params[1]).getColorModel().isAlphaPremultiplied();
		int wTransparency = ((BufferedImage) params[1]).getColorModel().getTransparency();
		ColorModel colorModel = new ComponentColorModel(cs, isAlphaPremultiplied, isRasterPremultiplied, wTransparency, orec.getDataBuffer().getDataType());
		BufferedImage img = new BufferedImage(colorModel, orec, false, new Properties());
		// params[23] becomes 65535 as the new maximum, and params[15] is reset to a zeroed int[4].
		params[1] = img;
		params[23] = shortLevel;
		params[15] = new int[4];
		img = null;
		// Gets the divisor that was applied to the pixels.
		ImageObjectConverter.scaleArrays(params, divideVal);
		return null;
	}

	@Override
	public Object call()
	{
		// Executor entry point; the result is always null.
		return convert();
	}
}
