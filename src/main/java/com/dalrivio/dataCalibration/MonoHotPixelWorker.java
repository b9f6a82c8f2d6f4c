/*
 * Scans one band of rows of a single-band image and marks hot pixels in the owner's shared map.
 * Each pixel is compared with the eight pixels one step away and the eight pixels two steps away.
 * A pixel is a candidate when it exceeds its tile's location plus kappa times its tile's sigma,
 * read from rows 2 and 3 of stats. It is marked -1, and the owner's count raised, only when it is
 * brighter than one full group of four neighbours and the two neighbour medians pass the owner's
 * limits. The owner must fill _pixelData_, _hotPixelMap_ and _kappa_ before run is called.
 */
package com.dalrivio.dataCalibration;

import com.dalrivio.statistics.Statistics;

import java.util.Objects;

class MonoHotPixelWorker implements Runnable 
{
   private final int startRow;
   private final int endRow;
   private final int colBlockWidth;
   private final int colOffset;
   private final int rowBlockHeight;
   private final int rowOffset;
   private final int blocksPerRow;
   private final int blockRows;
   private final double[][] stats;
   final HotPixelCorrector owner;


   /**
    * Only endRow is clamped, to the image height. startRow is taken as given, so the caller must
    * keep it at 2 or more, and endRow at most height-2, for the reads two rows away to stay inside
    * the array.
    */
   MonoHotPixelWorker(final HotPixelCorrector _owner,final int startRow, final int endRow, final int colBlockWidth, final int rowBlockHeight, final int colOffset, final int rowOffset, final int blocksPerRow, final int blockRows, final double[][] stats)
   {
        this.owner=Objects.requireNonNull(_owner);
        this.startRow = startRow;
        if(endRow > owner._height_)
        {
            this.endRow=owner._height_;
        }
        else
        {
            this.endRow = endRow;
        }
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
      // This is the number of tiles, used to clamp each lookup to the last entry of stats.
      int tileCount = blocksPerRow*blockRows;

   //  neighbours at distance 1 and 2
      double[] neighbors = new double[8];
      double[] neighbors2N = new double[8];
       
      float tileLocation;
      float tileSigma;
      double nid1,sid1,eid1,wid1,neid1,nwid1,seid1,swid1; 
      double nid2,sid2,eid2,wid2,neid2,nwid2,seid2,swid2;

      for(int r=startRow; r < endRow;r++)
      {
         index = r*owner._width_;
         // Example: with rowOffset 0 and rowBlockHeight 100, row 250 falls in tile row 2. Rows
         // beyond the last tile row are clamped to it on the next line.
         final int tile_index = (r-rowOffset)/rowBlockHeight;
         final int tile_index_throttle = tile_index > (blockRows-1)? (blockRows-1) : tile_index;
         // Columns run from 2 to width-3, so the reads two columns left or right stay inside the
         // current row.
         for(int c = 2; c < owner._width_-2;c++)
         {
            final double adu_c=owner._pixelData_[c+index];
            wid1 = neighbors[0] = owner._pixelData_[c+index - 1];
            eid1 = neighbors[1] = owner._pixelData_[c+index + 1];
            wid2 = neighbors2N[0] = owner._pixelData_[c+index - 2];
            eid2 = neighbors2N[1] = owner._pixelData_[c+index + 2];
            final int tile_index_callable_blocks = (c-colOffset)/colBlockWidth;
            final int tile_index_callable_throttled = tile_index_callable_blocks > (blocksPerRow-1)? (blocksPerRow-1) : tile_index_callable_blocks;
            // Example: tile row 2 and column 730 with colOffset 0 and colBlockWidth 100 give tile
            // column 7. With blocksPerRow 8 this is index 2*8+7 = 23.
            final int idx = tile_index_throttle*blocksPerRow + tile_index_callable_throttled;
            final int idx_Tr=idx>(tileCount-1)?(tileCount-1):idx;
            tileLocation = (float) stats[2][idx_Tr];
            tileSigma = (float) stats[3][idx_Tr];

        //  candidate: above the tile location plus kappa times the tile sigma
            if(adu_c > tileLocation + HotPixelCorrector._kappa_*tileSigma)
            {
                // All eight slots of both arrays are filled again before the medians, so no value
                // from an earlier pixel reaches them.
                nid1 = neighbors[2] = owner._pixelData_[c+(index - owner._width_)];
                sid1 = neighbors[3] = owner._pixelData_[c+(index + owner._width_)];
                nwid1 = neighbors[4] = owner._pixelData_[c+(index - owner._width_ - 1)];
                neid1 = neighbors[5] = owner._pixelData_[c+(index - owner._width_ + 1)];
                swid1 = neighbors[6] = owner._pixelData_[c+(index + owner._width_ - 1)];
                seid1 = neighbors[7] = owner._pixelData_[c+(index + owner._width_ + 1)];
                nid2 = neighbors2N[2] = owner._pixelData_[c+(index - 2*owner._width_)];
                sid2 = neighbors2N[3] = owner._pixelData_[c+(index + 2*owner._width_)];
                nwid2 = neighbors2N[4] = owner._pixelData_[c+(index - 2*owner._width_ - 2)];
                neid2 = neighbors2N[5] = owner._pixelData_[c+(index - 2*owner._width_ + 2)];
                swid2 = neighbors2N[6] = owner._pixelData_[c+(index + 2*owner._width_ - 2)];
                seid2 = neighbors2N[7] = owner._pixelData_[c+(index + 2*owner._width_ + 2)];

            //  brighter than one complete group of four neighbours
                if(wid1 < adu_c && eid1 < adu_c && nid1 < adu_c && sid1 < adu_c
                        || nwid1 < adu_c && neid1 < adu_c && swid1 < adu_c && seid1 < adu_c
                        || wid2 < adu_c && eid2 < adu_c && nid2 < adu_c && sid2 < adu_c
                        || nwid2 < adu_c && neid2 < adu_c && swid2 < adu_c && seid2 < adu_c)
                { 
                    // Example: location 500 and sigma 20 give an upper threshold of 522. A far
                    // median of 510 passes, and a near median of 540 passes too, because it is
                    // below 1.1*510 = 561.
                    final float upperThreshold = tileLocation + 1.1F*tileSigma;
                    final double median = Statistics.median(neighbors, false);
                    final double median2N = Statistics.median(neighbors2N, false);
                    if((median < (1.1*median2N)) && (median2N < upperThreshold))
                    {
                        owner.incrementCorrectedCount();
                        // The row bands given to workers do not overlap, so each map entry is
                        // written by at most one worker.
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
