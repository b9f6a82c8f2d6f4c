/*
 * Copies an interleaved float sample array into the raster of a given image, splitting the rows
 * into contiguous stripes and writing each stripe on the shared tertiary executor through a
 * SaveRowsWorker that reads this object's fields. The calling thread blocks in saveImage until
 * every stripe is done. An interruption or a failed stripe cancels the stripes still pending and
 * ends the wait early. saveImage returns null on every path.
 */
package com.dalrivio.imageChannelReadWriteOperations;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class SaveOneDFloatImageToRGBImageWorker implements Callable
{
    private final int height;
    final int width, bands;
    /**
     * Samples are interleaved per pixel in row-major order, so the array must hold at least height
     * * width * bands values.
     */
    final float[] samples;
    final WritableRaster raster;
    public SaveOneDFloatImageToRGBImageWorker(int height, int width, int bands, float[] samples, BufferedImage newImage)
    {
        this.height = height;
        this.width = width;
        this.bands = bands;
        this.samples = samples;
        raster = newImage.getRaster();
    }

    public Void saveImage()
    {
        final int rowStride = width * bands;
        int end = 1;
        final int stripeCount = AstroPixelProcessor.threadCount;
        // Rows are split as evenly as possible, and the first height % stripeCount stripes get one
        // extra row. For height 10 and 4 threads, delta is 2 and extra is 2, giving [0,3), [3,6),
        // [6,8) and [8,10).
        final int delta = height / stripeCount;
        int extra = height % stripeCount;
        final int[][] range = new int[stripeCount][2];
        for (int stripeIndex = 0; stripeIndex < stripeCount; stripeIndex++)
        {
            //calculate startRow
            if (stripeIndex == 0) range[stripeIndex][0] = 0;
            else range[stripeIndex][0] = range[stripeIndex - 1][1];
            //calculate endRow
            if (extra > 0)
            {
                range[stripeIndex][1] = range[stripeIndex][0] + delta + 1;
                extra--;
            } else range[stripeIndex][1] = range[stripeIndex][0] + delta;
            // The loop stops at the first stripe that reaches the last row, and end counts the
            // stripes to submit. With height 3 and 4 threads, only three one-row stripes are made.
            if (range[stripeIndex][1] == height)
            {
                end = stripeIndex + 1;
                break;
            }
        }

        final List<Future<?>> futures = new ArrayList<>();
        for (int stripeIndex = 0; stripeIndex < end; stripeIndex++)
        {
            futures.add(AstroPixelProcessor.tertiaryExecutor.submit(new SaveRowsWorker(this,
                    range[stripeIndex][0], range[stripeIndex][1], rowStride)));
        }

        //make sure all calculations are done
        // Wait for all tasks to complete
        for(Future<?> f : futures)
        {
            try
            {
                // Futures are awaited in submission order, so a failure in a later stripe is seen
                // only after the earlier stripes return.
                f.get();
            }
            catch (InterruptedException | CancellationException ex)
            {
                Thread.currentThread().interrupt();
            }
            catch (ExecutionException ex)
            {
                // A failed stripe also sets the interrupt flag, so the check below cancels the
                // rest as it would for a real interruption.
                Thread.currentThread().interrupt();
                ModuleErrorDialog.showModuleError(ex, "SaveOneDFloatImageToRGBImageWorker");
            }
            if (Thread.currentThread().isInterrupted())
            {
                // If this thread or one of tasks threads was interrupted, cancel all tasks
                for(Future<?> w : futures)
                {
                    if(w != null)
                    {
                        if(!w.isDone())
                            w.cancel(true);
                        //  free future memory
                        w = null;
                    }
                }
                // Returning here leaves the raster partly written and the interrupt flag set.
                return null;
            }
        }
        //done
        return null;
    }

    @Override
    public Object call()
    {
        return saveImage();
    }
}
