/*
 * Worker for DoubleScaledConversionTask. It converts rows [rowStart, rowEnd) of every band from
 * the source raster into a float target raster. Each sample is divided by divisor and clamped to
 * [0, maxLevel]. Samples are read as doubles and narrowed to float only after clamping, so no
 * rounding to whole numbers takes place.
 */
package com.dalrivio.imageObjectConversionNew;

import java.awt.image.WritableRaster;
import java.util.Objects;

class DoubleRowConverter implements Runnable
{
	private final int rowStart;
	private final int rowEnd;
	final WritableRaster source, target;
	private final int bandCount;
	private final int width;
	private final double divisor, maxLevel;
	
	DoubleRowConverter(DoubleScaledConversionTask doubleScaledConversionTask, int rowStart, int rowEnd, WritableRaster rec, WritableRaster orec, int numBands, int bwidth, double divideVal, double scale)
	{
		super();
		Objects.requireNonNull(doubleScaledConversionTask);
		this.rowStart = rowStart;
		this.rowEnd = rowEnd;
		this.source = rec;
		this.target = orec;
		this.bandCount = numBands;
		this.width = bwidth;
		this.divisor = divideVal;
		this.maxLevel = scale;
	}
	@Override
	public void run()
	{
		double[] rowBuffer = new double[width];
		float[] nrowBuffer = new float[width];
		for(int r = rowStart; r < rowEnd; ++r)
		{
			// Interrupt is polled on row 0 and on every 1024th row after it; the poll clears the
			// flag.
			if((r & 0x03ff) == 0)
			{
				if(Thread.interrupted())
					return;
			}	
			for(int band = 0; band < bandCount; band++)
			{
				source.getSamples(0, r, width, 1, band, rowBuffer);
				for(int col = 0; col < width; col++)
				{
					// Zero samples are written as 0 without dividing.
					if(rowBuffer[col] != 0)
					{
						double value = rowBuffer[col] / divisor;
						// Example: divisor 65535 and maxLevel 1.0 turn a sample of 32768 into
						// about 0.5; a sample of 70000 clamps to 1.0.
						if(value < 0)
							value = 0;
						else if(value > maxLevel)
							value = maxLevel;
						nrowBuffer[col] = (float) value;
					} else
						nrowBuffer[col] = 0;
				}
				target.setSamples(0, r, width, 1, band, nrowBuffer);
			}
		}
	}
}
