/*
 * Copies one rectangular region of an interleaved float image into a flat scratch buffer, one band
 * at a time, and runs a WaveletNoiseEstimator on each band's copy. The owner supplies the image
 * width and band count and receives each band's statistics in its results table, in the column
 * given by this task's slot. The scratch arrays are overwritten for every band, so only the
 * estimator result stored in the owner survives a pass.
 */
package com.dalrivio.backgroundAnalysis;

import com.dalrivio.statistics.WaveletNoiseEstimator;
import com.dalrivio.statistics.median.RadixSelector;

import java.util.Objects;

class FloatRowNormalizer implements Runnable
{	
    private final float[] samples;
    private final float[] buffer;
    private final float[] smoothed;
    private final float[] residual;
    private final float[] workBuffer;
    private final float[] coarse;
    private final byte[] mask;
    private final RadixSelector selector;
    /**
     * Region bounds as xStart, xEnd, yStart, yEnd, where both ends are exclusive.
     */
    private final int[] region;
    /**
     * Column of owner.results that this task fills, one entry per band.
     */
    private final int slot;
    final GaussianNoiseEstimator owner;
    
    FloatRowNormalizer(GaussianNoiseEstimator owner, float[] samples, int slot, int[] region,float[] buffer, float[] smoothed, float[] residual, 
            float[] workBuffer, float[] coarse, byte[] mask, RadixSelector selector)
    {
        this.owner = Objects.requireNonNull(owner);
    
        this.samples = samples;
        this.slot = slot;
        this.region = region;
        this.buffer = buffer;
        this.smoothed = smoothed;
        this.residual = residual;
        this.workBuffer = workBuffer;
        this.coarse = coarse;
        this.mask = mask;
        this.selector = selector; 
    }
    
    @Override
    public void run() 
    {                                                                                     
       int numBands = owner.numBands;
       // Distance between rows in the interleaved samples; for example, width 100 with 3 bands
       // gives 300.
       int rowLength = owner.width*numBands;
       float[] buffer = this.buffer;
       
       int xMin = region[0];
       int xMax = region[1]-1;
       int yMin = region[2];
       int yMax = region[3]-1;
       
       // Region size in pixels; for example, a region of {10, 20, 5, 8} gives 10 columns (x
       // 10..19) by 3 rows (y 5..7).
       int subWidth = region[1]-xMin;
       int subHeight = region[3]-yMin;

       for (int band=0;band<owner.numBands;band++)
       {
          // The index restarts for each band, so the first subWidth*subHeight entries of buffer
          // hold only the current band.
          int index=0;
           
          for (int y=yMin;y<=yMax;y++)
          {		
            int rowBase = rowLength*y;
			
            for (int x=xMin;x<=xMax;x++)
            {
                 // Pixel x of row y at its band offset; for example, x=2, y=1, width 100, 3 bands
                 // and band 1 give 2*3+300+1 = 307.
                 float value = samples[x*numBands+rowBase+band];
                 // NaN samples enter the estimate as 0 rather than propagating through it.
                 if (Float.isNaN(value)) value = 0; 
                 buffer[index++]=value;
            }
          }

          // compute the noise estimate for this plane
          Object []stats = new WaveletNoiseEstimator(buffer,subWidth,subHeight,smoothed,residual,workBuffer,coarse,mask,selector).estimate();
          // Each band of this slot is written once, after that band's estimate finishes.
          owner.results[band][slot] = stats;
        }
    }
}
