/*
 * Applies the same bias subtraction, pedestal and [0, maxValue] clip as ClampRowRunnable over a
 * range of rows. It also counts samples that fall below zero inside the owner's window, strictly
 * between minX and maxX and between minY and maxY, adding them to calibrator.clippedCount. Results
 * are written back only when storeResult is set, so the same runnable can do a count-only pass
 * that leaves the frame untouched. In the three-band frame branches, zero samples are neither
 * changed nor counted. The interrupt flag is checked after each row.
 */
package com.dalrivio.dataCalibration;

import java.util.Objects;

class PedestalRunnable implements Runnable
{
    private final int startRow, endRow;
    private final short[] pixels, background;
    
    final BiasCalibrator calibrator;

    PedestalRunnable(final BiasCalibrator owner, final int startRow, final int endRow, final short[] pixels, final short[] background)
    {
        super();
        this.calibrator = Objects.requireNonNull(owner);
        this.startRow = startRow;
        // Capping lets the last chunk of a row split run past height without indexing beyond the
        // image.
        this.endRow = Math.min(endRow, this.calibrator.height);
        this.pixels = pixels;
        this.background = background;
    }

    @Override
    public void run()
    {
        int i, j, k, index, value, flat;
        boolean doStats;

        final int maxVal = (int) calibrator.maxValue;
        // Casting drops any fraction, e.g. a pedestal of 300.9 is applied as 300.
        final int ped = (int) calibrator.pedestal;

        if(calibrator.frameBands == 1 && calibrator.biasBands == 1)
        {
            for(i = this.startRow; i < this.endRow; ++i)
            {
                j = calibrator.width * i;

                // Window bounds are exclusive, e.g. minY 10 and maxY 20 count clipping only in
                // rows 11 to 19.
                doStats = i > calibrator.minY && i < calibrator.maxY;

                for(k = 0; k < calibrator.width; ++k)
                {
                    index = j + k;

                    flat = background[index] & 0xffff;

                    // E.g. value 500, bias 700 and pedestal 100 give −100, which clips to 0 and is
                    // counted when inside the window.
                    value = clipValue(((pixels[index] & 0xffff) - flat + ped), maxVal, k, doStats);

                    // With storeResult false only clippedCount changes.
                    if (calibrator.storeResult) pixels[index] = (short) value;
                }

                if(Thread.currentThread().isInterrupted()) return;
            }
        }

        else if(calibrator.frameBands == 1 && calibrator.biasBands == 3)
        {
            for(i = this.startRow; i < this.endRow; ++i)
            {
                j = calibrator.width * i;

                doStats = i > calibrator.minY && i < calibrator.maxY;

                for(k = 0; k < calibrator.width; ++k)
                {
                    index = j + k;

                    flat = background[3 * index] & 0xffff;

                    value = clipValue(((pixels[index] & 0xffff) - flat + ped), maxVal, k, doStats);

                    if (calibrator.storeResult) pixels[index] = (short) value;
                }

                if(Thread.currentThread().isInterrupted()) return;
            }
        }

        else if(calibrator.frameBands == 3 && calibrator.biasBands == 1)
        {
            for(i = this.startRow; i < this.endRow; ++i)
            {
                j = calibrator.width * i;

                doStats = i > calibrator.minY && i < calibrator.maxY;

                for(k = 0; k < calibrator.width; ++k)
                {
                    index = k + j;

                    final int index3 = 3 * index;

                    // A mono bias is shared by all three bands of the pixel.
                    flat = background[index] & 0xffff;

                    value = (pixels[index3] & 0xffff);

                    // A zero sample is skipped, so it is neither rewritten nor counted as
                    // clipping.
                    if (value != 0)
                    {
                        value = clipValue((value - flat + ped), maxVal, k, doStats);

                        if (calibrator.storeResult) pixels[index3] = (short) value;
                    }

                    value = (pixels[index3 + 1] & 0xffff);

                    if (value != 0)
                    {
                        value = clipValue((value - flat + ped), maxVal, k, doStats);

                        if (calibrator.storeResult) pixels[index3 + 1] = (short) value;
                    }

                    value = (pixels[index3 + 2] & 0xffff);

                    if (value != 0)
                    {
                        value = clipValue((value - flat + ped), maxVal, k, doStats);

                        if (calibrator.storeResult) pixels[index3 + 2] = (short) value;
                    }
                }

                if(Thread.currentThread().isInterrupted()) return;
            }
        }

        else if(calibrator.frameBands == 3 && calibrator.biasBands == 3)
        {
            for (i = this.startRow; i < this.endRow; ++i)
            {
                j = calibrator.width * i;

                doStats = i > calibrator.minY && i < calibrator.maxY;

                for(k = 0; k < calibrator.width; ++k)
                {
                    index = 3 * (k + j);

                    value = (pixels[index] & 0xffff);

                    if (value != 0)
                    {
                        // Each band subtracts its own interleaved bias value.
                        flat = background[index] & 0xffff;

                        value = clipValue((value - flat + ped), maxVal, k, doStats);

                        if (calibrator.storeResult) pixels[index] = (short) value;
                    }

                    value = (pixels[index + 1] & 0xffff);

                    if (value != 0)
                    {
                        flat = (background[index + 1] & 0xffff);

                        value = clipValue((value - flat + ped), maxVal, k, doStats);

                        if (calibrator.storeResult) pixels[index + 1] = (short) value;
                    }

                    value = (pixels[index + 2] & 0xffff);

                    if (value != 0)
                    {
                        flat = (background[index + 2] & 0xffff);

                        value = clipValue((value - flat + ped), maxVal, k, doStats);

                        if (calibrator.storeResult) pixels[index + 2] = (short) value;
                    }
                }

                // Returning leaves later rows unprocessed, and clippedCount reflects only the rows
                // already done.
                if(Thread.currentThread().isInterrupted()) return;
            }
        }
    }

    
    //
    //  PRIVATE METHODS
    //
    
    private int clipValue(final int val, final int maxVal, final int x, final boolean doStats)
    {
        // Only negative results are counted; values above maxVal are clipped without counting.
        if (val < 0)
        {
            if (doStats)
                if (x > calibrator.minX && x < calibrator.maxX)
                    synchronized (calibrator) {
                        ++calibrator.clippedCount;
                    }
            
            return 0;
        }
        else if (val > maxVal) return maxVal;

        return val;
    }
}
