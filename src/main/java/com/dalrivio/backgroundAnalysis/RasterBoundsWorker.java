/*
 * Finds the bounding box of pixels that are non-zero in both rasters, over a range of rows in one
 * band. Each worker reads whole rows and widens the min and max fields of a shared
 * OverlapCropCreator, so several workers with separate row ranges can feed one box.
 */
package com.dalrivio.backgroundAnalysis;

import java.awt.image.WritableRaster;
import java.util.Objects;

/**
 * Scans rows startRow (inclusive) to endRow (exclusive) of one band. Only pixels that are non-zero
 * in both rasters count toward the shared bounds.
 */
class RasterBoundsWorker implements Runnable
{	
	final WritableRaster firstRaster;
	final WritableRaster secondRaster;
	final OverlapCropCreator bounds;
	
	private final int startRow;
	private final int endRow;
	private final int width;
	private final int band;
	
	public RasterBoundsWorker(OverlapCropCreator bounds, int startRow, int endRow, int width, int band,
		WritableRaster firstRaster, WritableRaster secondRaster)
	{
		Objects.requireNonNull(bounds);
		
		this.bounds = bounds;
		this.startRow = startRow;
		this.endRow = endRow;
		this.width = width;
		this.band = band;
		this.firstRaster = firstRaster;
		this.secondRaster = secondRaster;
	}
	
	@Override
	public void run()
	{
		// Row buffers are made once and reused for every row.
		float[] firstRow = new float[width];
		float[] secondRow = new float[width];

		for(int y = startRow; y < endRow; y++)
		{
			firstRaster.getSamples(0, y, width, 1, band, firstRow);
			secondRaster.getSamples(0, y, width, 1, band, secondRow);

			for(int x = 0; x < width; x++)
			{
				if(firstRow[x] != 0.0f && secondRow[x] != 0.0f)
				{
					// The plain read skips most updates. accumulateAndGet applies min atomically,
					// so a smaller value from another worker is never overwritten: minX 5 and x 3
					// gives 3.
					if(x < bounds.minX.get())
						bounds.minX.accumulateAndGet(x, Math::min);

					if(x > bounds.maxX.get())
						bounds.maxX.accumulateAndGet(x, Math::max);

					if(y < bounds.minY.get())
						bounds.minY.accumulateAndGet(y, Math::min);

					if(y > bounds.maxY.get())
						bounds.maxY.accumulateAndGet(y, Math::max);
				}
			}
		}
	}
}
