/*
 * Converts a span of rows from a source raster into an int raster for IntConversionTask, one row
 * and one band at a time. Each sample is divided by the given scale, clamped to 0..2^32-1, and
 * stored as a signed int whose bits carry the unsigned value.
 */
package com.dalrivio.imageObjectConversionNew;

import java.awt.image.WritableRaster;
import java.util.Objects;

// Called by IntConversionTask
class IntConversionWorker implements Runnable
{
    private final int startRow;
    private final int endRow;
    final WritableRaster source;
    final WritableRaster target;
    private final int bandCount;
    private final int width;
    /**
     * IntConversionTask passes 2^-24 here, so dividing by it multiplies each sample by 16777216.
     */
    private final double scale;

    /**
     * imageData is only checked for null and is not kept. endRow is exclusive.
     */
    public IntConversionWorker(IntConversionTask imageData,
        int startRow, int endRow,
        WritableRaster source, WritableRaster target,
        int bandCount, int width, double scale)
    {
        Objects.requireNonNull(imageData);
        this.startRow = startRow;
        this.endRow = endRow;
        this.source = source;
        this.target = target;
        this.bandCount = bandCount;
        this.width = width;
        this.scale = scale;
    }

    @Override
    public void run()
    {
        double sourceSample, newSample;

        int[] byteData = new int[width];
        int[] intData = new int[width];

        // Interrupts are polled only when row is a multiple of 1024, such as rows 0 and 1024.
        // Thread.interrupted() also clears the flag.
        final int CHECK_MASK = 0x0003FF;

        for(int row = startRow; row < endRow; row++)
        {
            if((row & CHECK_MASK) == 0)
                if(Thread.interrupted()) return;

            for(int b = 0; b < bandCount; b++)
            {
                // Reads one row of band b into byteData, which is reused for every row and band.
                source.getSamples(0, row, width, 1, b, byteData);

                for(int i = 0; i < width; i++)
                {
                    sourceSample = (double)byteData[i];
                    // Zero stays zero without going through the division.
                    if(sourceSample == 0.0f) intData[i] = 0;
                    else
                    {
                        newSample = sourceSample / this.scale;

                        if(newSample < 0.0) newSample = 0.0;
                        else if(newSample > IntConversionTask.integerLevel)
                            newSample = IntConversionTask.integerLevel;
                        // Values above Integer.MAX_VALUE wrap into the
                        // negative int range.
                        if(newSample > Integer.MAX_VALUE)
                            newSample -= IntConversionTask.INTEGER_LEVEL2;
                        // Example with scale 2^-24: a sample of 255 gives 4278190080, which is
                        // above Integer.MAX_VALUE, so 4294967296 is subtracted and -16777216 is
                        // stored.
                        intData[i] = (int)newSample;
                    }
                }
                // Second argument is the row (y) being written.
                target.setSamples(0, row, width, 1, b, intData);
            }
        }
    }
}
