/*
 * Subtracts a bias frame in place from 16-bit samples over a range of rows, adds the owner's
 * pedestal and clips the result to [0, maxValue]. Samples are read as unsigned through & 0xffff,
 * and three-band data is interleaved three values per pixel. Four branches cover one- or
 * three-band frame and bias. A mono frame uses the first band of an RGB bias, and an RGB frame
 * subtracts one mono bias value from all three bands. Any other band combination leaves the pixels
 * unchanged. The interrupt flag is checked after each row.
 */
package com.dalrivio.dataCalibration;

import java.util.Objects;

class ClampRowRunnable implements Runnable
{
    private final int startRow, endRow;
    private final short[] pixels, background;

    final BiasCalibrator calibrator;
    
    ClampRowRunnable(final BiasCalibrator owner, final int startRow, final int endRow, final short[] pixels, final short[] background)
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

        final int maxVal = (int) calibrator.maxValue;
        // Casting drops any fraction, e.g. a pedestal of 300.9 is applied as 300.
        final int ped = (int) calibrator.pedestal;

        if(calibrator.frameBands == 1 && calibrator.biasBands == 1)
        {
            for(i = this.startRow; i < this.endRow; ++i)
            {
                j = calibrator.width * i;

                for(k = 0; k < calibrator.width; ++k)
                {
                    index = j + k;

                    flat = background[index] & 0xffff;

                    value = (pixels[index] & 0xffff);

                    // E.g. value 1000, bias 1200 and pedestal 300 give 100; without the pedestal
                    // the result would be −200 and clip to 0. Results above 32767 wrap negative as
                    // short but read back correctly through & 0xffff.
                    pixels[index] = (short) clipValue(((value - flat) + ped), maxVal);
                }

                // Returning leaves later rows unprocessed, and the rows already done stay
                // modified.
                if(Thread.currentThread().isInterrupted()) return;
            }
        }

        else if(calibrator.frameBands == 1 && calibrator.biasBands == 3)
        {
            for(i = this.startRow; i < this.endRow; ++i)
            {
                j = calibrator.width * i;

                for(k = 0; k < calibrator.width; ++k)
                {
                    index = j + k;

                    flat = background[3 * index] & 0xffff;

                    value = (pixels[index] & 0xffff);

                    pixels[index] = (short) clipValue(((value - flat) + ped), maxVal);
                }

                if(Thread.currentThread().isInterrupted()) return;
            }
        }

        else if(calibrator.frameBands == 3 && calibrator.biasBands == 1)
        {
            for(i = this.startRow; i < this.endRow; ++i)
            {
                j = calibrator.width * i;

                for(k = 0; k < calibrator.width; ++k)
                {
                    index = k +j;

                    final int index3 = 3*index;

                    flat = background[index] & 0xffff;

                    value = (pixels[index3] & 0xffff);

                    // In the three-band branches a zero sample stays zero, whereas the mono
                    // branches process every pixel.
                    if(value != 0)
                        pixels[index3] = (short) clipValue((value - flat + ped), maxVal);

                    value = (pixels[index3 +1] & 0xffff);

                    if(value !=0 )
                        pixels[index3 +1] = (short) clipValue((value - flat + ped), maxVal);

                    value = (pixels[index3 +2] & 0xffff);

                    if(value != 0)
                        pixels[index3 +2] = (short) clipValue((value - flat + ped), maxVal);
                }

                if(Thread.currentThread().isInterrupted()) return;
            }
        }

        else if(calibrator.frameBands == 3 && calibrator.biasBands == 3)
        {
            for (i = this.startRow; i < this.endRow; ++i)
            {
                j = calibrator.width * i;

                for(k = 0; k < calibrator.width; ++k)
                {
                    // Frame and bias share the interleaved layout, so each band subtracts its own
                    // bias value.
                    index = 3 * (k + j);

                    value = (pixels[index] & 0xffff);

                    if(value != 0)
                    {
                        flat = background[index] & 0xffff;
                        pixels[index] = (short) clipValue((value - flat + ped), maxVal);
                    }

                    value = (pixels[index + 1] & 0xffff);

                    if(value != 0)
                    {
                        flat = (background[index + 1] & 0xffff);
                        pixels[index + 1] = (short) clipValue((value - flat + ped), maxVal);
                    }

                    value = (pixels[index + 2] & 0xffff);

                    if(value  != 0)
                    {
                        flat = (background[index + 2] & 0xffff);
                        pixels[index + 2] = (short) clipValue((value - flat + ped), maxVal);
                    }
                }

                if(Thread.currentThread().isInterrupted()) return;
            }
        }
    }

    
    //
    //  PRIVATE STATIC METHODS
    //

    private static int clipValue(final int val, final int maxVal)
    {
        // Plain clamp to [0, maxVal]; unlike the PedestalRunnable version it counts nothing.
        if(val < 0) return 0;

        else if(val >maxVal) return maxVal;

        return val;
    }
}
