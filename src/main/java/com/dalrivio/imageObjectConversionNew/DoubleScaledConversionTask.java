/*
 * Converts the image in params[1] into an interleaved float image whose maximum sample maps to
 * scale. The maximum comes from Statistics.maxImageValue, and divider is that maximum over scale.
 * Rows are split into one contiguous range per thread. Each range runs through a
 * DoubleRowConverter on the shared executor, writing into a new float raster. When all finish,
 * convert wraps the raster in a BufferedImage with the source's color settings, updates params[1],
 * params[15] and params[23], and calls scaleArrays with divider. An interrupt or failure returns
 * before any params entry changes.
 */
package com.dalrivio.imageObjectConversionNew;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.statistics.Statistics;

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

/** Converts a multi-band image to a float image scaled to the given maximum.<br>Note: Bands are computed from [0...n] instead 
 * of [n...0] */
class DoubleScaledConversionTask implements Callable
{
	private final Object[] params;
	private double scale;

	protected DoubleScaledConversionTask(Object[] passedParams, double scale)
	{
		this.params = passedParams;
		// scale is both the output range's top and the clamp ceiling handed to each worker.
		this.scale = scale;
	}

	@SuppressWarnings(
	{ "unused", "null", "null" })
	public Void convert()
	{
		int r, y;
		WritableRaster orec = null;
		boolean isRasterPremultiplied;
		BufferedImage bi = (BufferedImage) params[1]; // source and destination
		WritableRaster rec = bi.getRaster();
		int bheight = bi.getHeight();
		int bwidth = bi.getWidth();
		int bimgLen = bheight * bwidth;
		int numBands = rec.getNumBands();
		double maxVal = Statistics.maxImageValue(params);
		// Example: a maximum of 65535 with scale 1.0 gives divider 65535, so a sample of 32768
		// becomes about 0.5.
		double divider = maxVal / scale;
		int numBanks = numBands;
		int[] bands = new int[numBanks];
		for (r = 0; r < numBands; r++)
			bands[r] = r;
		// One bank sized width × height × bands floats, laid out pixel-interleaved by the sample
		// model below.
		DataBufferFloat buffer = new DataBufferFloat(bimgLen * numBands);
		PixelInterleavedSampleModel sampleModel = new PixelInterleavedSampleModel(DataBuffer.TYPE_FLOAT, bwidth, bheight, numBands, bwidth * numBands,
			bands);
		orec = WritableRaster.createWritableRaster(sampleModel, buffer, null);
		if (Thread.currentThread().isInterrupted()) return null;
		int c = AstroPixelProcessor.threadCount;
		// Same split as the other tasks: 10 rows over 4 threads gives [0,3), [3,6), [6,8) and
		// [8,10); the first bheight % c ranges get one extra row.
		float pixFraction = (float) bheight % c;
		int batchSize = bheight / c;
		int extra = (int) pixFraction;
		int tasks2do = c;
		// split the rows into one contiguous range per worker, the first ranges take the remainder
		int[][] rows = new int[tasks2do][2];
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
		Future<?>[] tasks = new Future[c];
		for (y = 0; y < c; y++)
			tasks[y] = AstroPixelProcessor.tertiaryExecutor.submit(new DoubleRowConverter(this, rows[y][0], rows[y][1], rec, orec, numBands, bwidth, divider, scale));
		// Waits in submission order. Interrupt, cancellation or a worker exception sets the
		// interrupt flag, and the next check returns null.
		for (y = 0; y < c; y++)
		{
			try
			{
				tasks[y].get();
				tasks[y] = null;
			}
			catch (InterruptedException | CancellationException ie)
			{
				Thread.currentThread().interrupt();
			}
			catch (ExecutionException ee)
			{
				// The worker's exception is shown in the module error dialog.
				ModuleErrorDialog.showModuleError(ee, "ConvertPixelsWorker");
				Thread.currentThread().interrupt();
			}
			if (Thread.currentThread().isInterrupted()) return null;
		}
		// Color space, alpha flag, premultiplied flag and transparency come from the source; the
		// data type comes from orec, which is float.
		ColorSpace cs = ((BufferedImage) params[1]).getColorModel().getColorSpace();
		boolean isAlphaPremultiplied = ((BufferedImage) params[1]).getColorModel().hasAlpha();
		isRasterPremultiplied = ((BufferedImage) params[1]).getColorModel().isAlphaPremultiplied();
		int wTransparency = ((BufferedImage) params[1]).getColorModel().getTransparency();
		ColorModel colorModel = new ComponentColorModel(cs, isAlphaPremultiplied, isRasterPremultiplied, wTransparency, orec.getDataBuffer().getDataType());
		BufferedImage img = new BufferedImage(colorModel, orec, false, new Properties());
		// params[23] now holds scale as the new maximum, and params[15] is reset to a zeroed
		// int[4].
		params[1] = img;
		params[23] = scale;
		params[15] = new int[4];
		img = null;
		// Gets the same divider that was applied to the pixels.
		ImageObjectConverter.scaleArrays(params, divider);
		return null;
	}

	@Override
	public Object call()
	{
		// Executor entry point; always yields null.
		return convert();
	}
}
