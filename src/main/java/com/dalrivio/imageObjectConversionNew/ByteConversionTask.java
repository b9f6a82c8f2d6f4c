/*
 * Converts the image in params[1] into an 8-bit interleaved byte image with the same size and band
 * count. Each sample is divided by the image maximum over 255. convert first settles the maximum,
 * taken from params[23] or found by scanning every sample. It then gives each thread a contiguous
 * range of rows and runs one ByteRowConverter per range on the shared executor. Once all workers
 * finish, it wraps the new raster in a BufferedImage and writes the results back into params. An
 * interrupt or worker failure returns early, before any params entry is changed.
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
import java.awt.image.WritableRaster;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/** Converts a multi-band image to a byte image by linear scaling.<br>Note: Bands are computed from [0...n] instead 
 * of [n...0] */
class ByteConversionTask implements Callable
{
	private final Object[] params;
	/**
	 * 2^8 − 1, the top byte level; ByteRowConverter clamps to it and convert stores it in
	 * params[23] as the new maximum.
	 */
	final static float byteLevel = (float) PowerUtil.power(2.0, 8.0) -1;

	protected ByteConversionTask(Object[] params)
	{
		// The array is kept, not copied; convert reads entries 1 and 23 and overwrites entries 1,
		// 15 and 23 in place.
		this.params = params;
	}

	@SuppressWarnings(
	{ "null", "unused" })
	public Void convert()
	{
		WritableRaster orec = null;
		ColorSpace cs;
		boolean isRasterPremultiplied;
		BufferedImage bi = (BufferedImage) params[1]; // source and destination
		WritableRaster rec = bi.getRaster();
		int bheight = bi.getHeight(), bwidth = bi.getWidth();
		int bimgLen = bheight * bwidth;
		int ccnt = rec.getNumBands();
		float maxValue = 0;
		int numBanks = ccnt;
		int[] bands = new int[numBanks];
		int r;
		float value;
		for (r = 0; r < ccnt; r++)
			bands[r] = r;
		DataBufferByte dbuffer;
		// One bank of width × height × bands bytes; a 100 × 50 three-band image needs 15000. With
		// stride width × ccnt and offsets 0..n-1, each pixel's bands sit side by side.
		dbuffer = new DataBufferByte(bimgLen * ccnt);
		PixelInterleavedSampleModel sampleModel = new PixelInterleavedSampleModel(DataBuffer.TYPE_BYTE, bwidth, bheight, ccnt, bwidth * ccnt, bands);
		orec = WritableRaster.createWritableRaster(sampleModel, dbuffer, null);
		// resolve max pixel statistics
		if (params[23] != null)
		{
			// A supplied maximum must be a Double and skips the full scan.
			maxValue = (float) ((Double) params[23]).doubleValue();
		} else
		{
			// maxValue starts at 0, so only positive samples can raise it.
			for (r = 0; r < ccnt; r++)
			{
				for (int i = 0; i < bheight; i++)
					for (int j = 0; j < bwidth; j++)
					{
						value = rec.getSampleFloat(j, i, r);
						if (value > maxValue)
							maxValue = value;
					}
			}
			// The floor of 1 keeps divideVal above zero for an all-zero or all-negative image.
			if (maxValue < 1)
				maxValue = 1;
		}
		// Maps maxValue onto 255: a maximum of 4095 gives about 16.06, so a sample of 2048 becomes
		// 127.
		float divideVal = maxValue / byteLevel;
		if (Thread.currentThread().isInterrupted()) return null;
		int c = AstroPixelProcessor.threadCount;
		// Example: 10 rows over 4 threads gives batchSize 2 and extra 2, so the ranges are [0,3),
		// [3,6), [6,8) and [8,10). With more threads than rows, the first bheight ranges get one
		// row each and the rest are empty.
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
		{ "unchecked", "rawtypes" })
		Future<?>[] tasks = new Future[tasks2do];
		for (y = 0; y < tasks2do; y++)
			tasks[y] = AstroPixelProcessor.tertiaryExecutor.submit(new ByteRowConverter(this, rows[y][0], rows[y][1], rec, orec, ccnt, bwidth, divideVal));
		// Waits in submission order. On interrupt, cancellation or a worker exception, the
		// interrupt flag is set and convert returns null without waiting for the rest.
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
				// A worker's exception is shown in the module error dialog before aborting.
				ModuleErrorDialog.showModuleError(e, "ConvertPixelsWorker");
				Thread.currentThread().interrupt();
			}

			if (Thread.currentThread().isInterrupted()) return null;
		}
		// The new color model takes its color space, alpha flag, premultiplied flag and
		// transparency from the source image, but its data type from orec, which is byte.
		cs = ((BufferedImage) params[1]).getColorModel().getColorSpace();
		boolean isAlphaPremultiplied = ((BufferedImage) params[1]).getColorModel().hasAlpha();
		isRasterPremultiplied = ((BufferedImage) params[1]).getColorModel().isAlphaPremultiplied();
		int wTransparency = ((BufferedImage) params[1]).getColorModel().getTransparency();
		ColorModel colorModel = new ComponentColorModel(cs, isAlphaPremultiplied, isRasterPremultiplied, wTransparency, orec.getDataBuffer().getDataType());
		BufferedImage img = new BufferedImage(colorModel, orec, false, new Properties());
		// The caller sees the byte image in params[1], 255 as its maximum in params[23], and a
		// fresh zeroed int[4] in params[15].
		params[1] = img;
		params[23] = (double) byteLevel;
		params[15] = new int[4];
		img = null;
		// Gets the same divisor that was applied to the pixels.
		ImageObjectConverter.scaleArrays(params, divideVal);
		return null;
	}

	@Override
	public Object call()
	{
		// Lets the task run on an executor; the result is always null.
		return convert();
	}
}
