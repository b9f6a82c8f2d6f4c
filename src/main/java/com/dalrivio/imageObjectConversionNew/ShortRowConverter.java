/*
 * Worker for ShortConversionTask. For each row in [rowStart, rowEnd) and each band, it reads
 * samples as doubles, divides each by the divisor, and clamps the result to [0, 65535]. The values
 * are truncated to int and written into the ushort target raster.
 */
package com.dalrivio.imageObjectConversionNew;

import java.awt.image.WritableRaster;
import java.util.Objects;

class ShortRowConverter implements Runnable
{

	private final int rowStart;
	private final int rowEnd;
	final WritableRaster source, target;
	private final int bandCount;
	private final int width;
	private final double divisor;
	
	public ShortRowConverter(ShortConversionTask shortConversionTask, int rowStart, int rowEnd, WritableRaster rec, WritableRaster orec, int ccnt, int bwidth, double divideVal)
	{
		super();
		Objects.requireNonNull(shortConversionTask);
		this.rowStart = rowStart;
		this.rowEnd = rowEnd;
		this.source = rec;
		this.target = orec;
		this.bandCount = ccnt;
		this.width = bwidth;
		this.divisor = divideVal;
	}
	
	@Override
	public void run()
	{
		double[] rowBuffer = new double[width];
		int[] nrowBuffer = new int[width];
		double value;
		for(int r = rowStart; r < rowEnd; ++r)
		{
			// Interrupt is checked on row 0 and every 1024th row; the check clears the flag.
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
					// Zero samples skip the division and are written as 0.
					if(rowBuffer[col] != 0)
					{
						// Example: a divisor of 1 / 65535 turns 0.25 into 16383.75.
						value = rowBuffer[col] / divisor;
						if(value < 0)
							value = 0;
						if(value > ShortConversionTask.shortLevel)
							value = ShortConversionTask.shortLevel;
						// The cast truncates, so 16383.75 is stored as 16383; a NaN quotient
						// becomes 0.
						nrowBuffer[col] = (int) value;
					} else nrowBuffer[col] = 0;
				}
				target.setSamples(0, r, width, 1, band, nrowBuffer);
			}
		}
	}
}
