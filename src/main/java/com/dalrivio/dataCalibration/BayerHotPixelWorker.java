/*
 * Scans one band of rows of a single-plane Bayer colour filter array image and marks hot pixels in
 * the owner's shared map. Each pixel is compared only with pixels two and four places away, which
 * lie under the same filter colour. For each pixel the worker looks up its tile's location and
 * sigma in rows 2 and 3 of stats. It marks the pixel -1 only after a threshold test, a
 * neighbour-group test and two median tests. The owner must fill _pixelData_, _hotPixelMap_ and
 * _kappa_ before run starts.
 */
package com.dalrivio.dataCalibration;

import com.dalrivio.statistics.Statistics;

import java.util.Objects;

class BayerHotPixelWorker implements Runnable
{
	private final int startRow;
	private final int endRow;
	private final int colLimit;
	private final int colBlockWidth;
	private final int colOffset;
	private final int rowBlockHeight;
	private final int rowOffset;
	private final int blocksPerRow;
	private final int blockRows;
	private final double[][] stats;
    final HotPixelCorrector owner;

	/**
	 * The constructor checks only the owner. The caller must keep startRow at 4 or more, endRow
	 * and colLimit at least four short of the image edges, because run reads four rows and four
	 * columns on each side of every pixel it visits.
	 */
	BayerHotPixelWorker(final HotPixelCorrector _owner,final int startRow, final int endRow,final int colLimit, final int colBlockWidth, final int rowBlockHeight, final int colOffset, final int rowOffset, final int blocksPerRow, final int blockRows, final double[][] stats)
	{
        this.owner=Objects.requireNonNull(_owner);
		this.startRow = startRow;
		this.endRow = endRow;
		this.colLimit = colLimit;
		this.colBlockWidth = colBlockWidth;
		this.rowBlockHeight = rowBlockHeight;
		this.colOffset = colOffset;
		this.rowOffset = rowOffset;
		this.blocksPerRow = blocksPerRow;
		this.blockRows = blockRows;
		this.stats = stats;
	}

	@Override
	public void run()
	{
        int index=-1;
		// This is the highest usable tile number plus one, used below so that no lookup runs past
		// the end of stats.
		int tileCount = blocksPerRow*blockRows;

	//  neighbours of the same CFA colour at distance 2 and 4
		double[] neighbors = new double[8];
		double[] neighbors2N = new double[8];

		float tileLocation;
		float tileSigma;
		int idx;
		double northid11,southid11,eastid11,westid11,northid13,southid13,eastid13,westid13; 
		double northeastid13,northwestid13,southeastid13,southwestid13;
		double northeastid11,northwestid11,southeastid11,southwestid11;

		for(int r=startRow; r < endRow; r++)
		{
			index = r*owner._width_;
			// Example: with rowOffset 0 and rowBlockHeight 100, row 250 falls in tile row 2. Java
			// division truncates toward zero, so rows less than one block above rowOffset also
			// give tile row 0.
			final int tile_index = (r-rowOffset)/rowBlockHeight;

		//  clamp to the last tile row
			final int tile_index_throttle = tile_index > (blockRows-1)? (blockRows-1) : tile_index;
			// Starting at column 4 keeps the reads at c-4 inside the current row.
			for(int c = 4; c < colLimit;c++)
			{
                final double adu_c=owner._pixelData_[c+index];
				westid11 = neighbors[0] = owner._pixelData_[c+index - 2];
				eastid11 = neighbors[1] = owner._pixelData_[c+index + 2];

				westid13 = neighbors2N[0] = owner._pixelData_[c+index - 4];
				eastid13 = neighbors2N[1] = owner._pixelData_[c+index + 4];

				final int tile_index_callable_blocks = ((c-colOffset)/colBlockWidth);
				
			//  clamp to the last tile column
				final int tile_index_callable_throttled = tile_index_callable_blocks > (blocksPerRow-1)? (blocksPerRow-1) : tile_index_callable_blocks;
				// Example: tile row 2, column 1050 with colOffset 0 and colBlockWidth 100 gives
				// tile column 10. With blocksPerRow 8 that is clamped to 7, so idx = 2*8+7 = 23.
				idx = tile_index_throttle*blocksPerRow + tile_index_callable_throttled;
				
			//  clamp to the last tile
                final int idx_Tr=idx>(tileCount-1)?(tileCount-1):idx;
				tileLocation = (float) stats[2][idx_Tr];
				tileSigma = (float) stats[3][idx_Tr];

			//  candidate: above the tile location plus kappa times the tile sigma
				if(adu_c > tileLocation + HotPixelCorrector._kappa_*tileSigma)
				{
					// The rows two and four away are read only for candidates. Slots 2 to 7 of
					// both arrays are always refilled here before the medians, so no value left
					// over from an earlier pixel reaches them.
					northid11 = neighbors[2] = owner._pixelData_[c+(index - 2*owner._width_)];
					southid11 = neighbors[3] = owner._pixelData_[c+(index + 2*owner._width_)];

					northwestid11 = neighbors[4] = owner._pixelData_[c+(index - 2*owner._width_ - 2)];
					northeastid11 = neighbors[5] = owner._pixelData_[c+(index - 2*owner._width_ + 2)];
					southwestid11 = neighbors[6] = owner._pixelData_[c+(index + 2*owner._width_ - 2)];
					southeastid11 = neighbors[7] = owner._pixelData_[c+(index + 2*owner._width_ + 2)];

					northid13 = neighbors2N[2] = owner._pixelData_[c+(index - 4*owner._width_)];
					southid13 = neighbors2N[3] = owner._pixelData_[c+(index + 4*owner._width_)];

					northwestid13 = neighbors2N[4] = owner._pixelData_[c+(index - 4*owner._width_ - 4)];
					northeastid13 = neighbors2N[5] = owner._pixelData_[c+(index - 4*owner._width_ + 4)];
					southwestid13 = neighbors2N[6] = owner._pixelData_[c+(index + 4*owner._width_ - 4)];
					southeastid13 = neighbors2N[7] = owner._pixelData_[c+(index + 4*owner._width_ + 4)];

				//  brighter than one complete group of four neighbours
					if(westid11 < adu_c && eastid11 < adu_c && northid11 < adu_c && southid11 < adu_c
							|| northwestid11 < adu_c && northeastid11 < adu_c && southwestid11 < adu_c && southeastid11 < adu_c
							|| westid13 < adu_c && eastid13 < adu_c && northid13 < adu_c && southid13 < adu_c
							|| northwestid13 < adu_c && northeastid13 < adu_c && southwestid13 < adu_c && southeastid13 < adu_c)
					{ 
						// Example: location 1000, sigma 50 and kappa 3 give a candidate threshold
						// of 1150 and an upper threshold of 1055. A pixel of 1400 with a far
						// median of 1020 (below 1055) and a near median of 1050 (below 1.1*1020 =
						// 1122) is marked.
						final float upperThreshold = tileLocation + 1.1F*tileSigma;
						final double median = Statistics.median(neighbors,false);
						final double median2N = Statistics.median(neighbors2N, false);
						if((median < 1.1 * median2N) && (median2N < upperThreshold))
						{
						    owner.incrementCorrectedCount();
							// Workers get row bands that do not overlap, so each map entry is
							// written by at most one worker. Only the count needs the synchronized
							// increment.
							owner._hotPixelMap_[c+index] = -1;
						}
					}
				}
			}
		}
		neighbors=null;
		neighbors2N=null;
	}
}
