/*
 * Copies one rectangular region of an interleaved 16-bit image into a float scratch buffer, one
 * band at a time, reading each sample as unsigned. Each band's copy is passed to a
 * WaveletNoiseEstimator, and the result is stored in the owner's results table under this task's
 * slot. The owner provides the image width and band count. The region array gives start and
 * exclusive end for x and then for y. The scratch arrays are overwritten for each band.
 */
package com.dalrivio.backgroundAnalysis;

import com.dalrivio.statistics.WaveletNoiseEstimator;
import com.dalrivio.statistics.median.RadixSelector;

import java.util.Objects;

class ShortRowNormalizer implements Runnable
{	
    private final short [] shortSamples;
    private final float[] buffer;
    private final float[] smoothed;
    private final float[] residual;
    private final float[] workBuffer;
    private final float[] coarse;
    private final byte[] mask;
    private final RadixSelector selector;
    private final int[] region;
    /**
     * Column of owner.results filled by this task, one entry per band.
     */
    private final int slot;
    final GaussianNoiseEstimator owner;
    
    /**
     * Masking widens a short as unsigned, giving values 0 to 65535; for example, the short -1
     * becomes 65535.
     */
    private static final int SHORT_MASK = 0xFFFF;
    
    ShortRowNormalizer(GaussianNoiseEstimator owner, short[] shortSamples, int slot, int[] region,float[] buffer, float[] smoothed, float[] residual, 
            float[] workBuffer, float[] coarse, byte[] mask, RadixSelector selector)
    {
        this.owner = Objects.requireNonNull(owner);
    
        this.shortSamples = shortSamples;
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
        // Row stride of the interleaved samples; for example, width 100 with 3 bands gives 300.
        int rowLength = owner.width*numBands;
        float[] buffer = this.buffer;
       
        int xMin = region[0];
        int xMax = region[1]-1;
        int yMin = region[2];
        int yMax = region[3]-1;
       
        // The inclusive loops over xMin..xMax and yMin..yMax visit exactly subWidth*subHeight
        // samples, filling the buffer from 0.
        int subWidth = region[1]-xMin;
        int subHeight = region[3]-yMin;

        for (int band=0;band<owner.numBands;band++)
        {
            int index=0;
		
            for (int y=yMin;y<=yMax;y++)
            {		
                int rowBase = rowLength*y;
			
                for (int x=xMin;x<=xMax;x++)
                {
                        // The index is the pixel offset plus the band; for example, x=2, y=1,
                        // width 100, 3 bands and band 2 give 6+300+2 = 308.
                        short sample = shortSamples[x*numBands+rowBase+band];
                        buffer[index++] = sample&SHORT_MASK;
                }
            }

            // compute the noise estimate for this plane
            Object []stats = new WaveletNoiseEstimator(buffer,subWidth,subHeight,smoothed,residual,workBuffer,coarse, mask, selector).estimate();
            // The band's statistics are stored once its estimate completes.
            owner.results[band][slot] = stats;
        }
        
    }
}
