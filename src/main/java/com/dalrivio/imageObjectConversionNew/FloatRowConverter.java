/*
 * Worker for FloatConversionTask. For each row in [rowStart, rowEnd) and each band, it reads the
 * source samples into an int buffer, so they arrive as whole numbers. Each nonzero sample is
 * divided by divisor and clamped to [0, maxLevel]. The float results are written into the matching
 * row of the target raster.
 */
package com.dalrivio.imageObjectConversionNew;

import java.awt.image.WritableRaster;
import java.util.Objects;

class FloatRowConverter implements Runnable
{
	private final int rowStart;
	private final int rowEnd;
	final WritableRaster source, target;
	private final int bandCount;
	private final int width;
	private final float divisor, maxLevel;
	
	FloatRowConverter(FloatConversionTask floatConversionTask, int rowStart, int rowEnd, WritableRaster rec, WritableRaster orec, int numBands, int bwidth, float divisor, float maxLevel)
	{
		super();
		Objects.requireNonNull(floatConversionTask);
		this.rowStart = rowStart;
		this.rowEnd = rowEnd;
		this.source = rec;
		this.target = orec;
		this.bandCount = numBands;
		this.width = bwidth;
		this.divisor = divisor;
		this.maxLevel = maxLevel;
	}
	@Override
	public void run()
	{
		int[] rowBuffer = new int[width];
		float[] nrowBuffer = new float[width];
		for(int r = rowStart; r < rowEnd; ++r)
		{
			// Polls for interrupt on row 0 and every 1024th row; Thread.interrupted clears the
			// flag.
			if(((r & 0x03ff) == 0))
			{
				if(Thread.interrupted())
					return;
			}
			for(int band = 0; band < bandCount; band++)
			{
				source.getSamples(0, r, width, 1, band, rowBuffer);
				for(int col = 0; col < width; col++)
				{
					// Zero samples bypass the division and are written as 0.
					if(rowBuffer[col] != 0)
					{
						// Example: divisor 255 with maxLevel 1.0 maps 51 to 0.2 and 300 to 1.176,
						// which then clamps to 1.0.
						float value = (float) rowBuffer[col] / divisor;
						if(value < 0)
							value = 0;
						else if(value > maxLevel)
							value = maxLevel;
						nrowBuffer[col] = value;
					} else
					{
						nrowBuffer[col] = 0;
					}
				}
				target.setSamples(0, r, width, 1, band, nrowBuffer);
			}
		}	
	}
}
