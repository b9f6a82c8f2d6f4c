/*
 * Builds a feathered blending mask from the image in inputs[1]: pixels with any positive band get
 * weight 100, and weights ramp down linearly near the ends of the data in each row and column.
 * compute runs four parallel phases on AstroPixelProcessor.secondaryExecutor, waiting on all
 * futures before the next phase starts, because each phase reads what the previous one wrote. The
 * phases are a bounds scan over all rows, horizontal feathering over the bounding-box rows,
 * vertical feathering over its columns, and a copy into a band-interleaved short array. The tasks
 * use this object's fields as their shared state.
 */
package com.dalrivio.multiBandBlending;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

public class MaskFiller implements Callable
{
    final Object [] inputs;
    /**
     * One weight per pixel at index y*width + x, where 0 means no data and 100 means full weight.
     */
    short [] weights;
    short [] output;
    int width, height, bands, featherRadius;

    /**
     * The bounds start empty (min at Integer.MAX_VALUE, max at 0) and the bounds scan tasks widen
     * them atomically.
     */
    AtomicInteger minX = new AtomicInteger(Integer.MAX_VALUE);
    AtomicInteger maxX = new AtomicInteger( 0 );
    AtomicInteger minY = new AtomicInteger(Integer.MAX_VALUE);
    AtomicInteger maxY = new AtomicInteger( 0 );
    private int boundsWidth, boundsHeight;
    /**
     * Inclusive bounding box of the pixels with data, clamped to the image. The feathering and
     * copy phases work only inside it.
     */
    int left, right, top, bottom;
    private final double featherPercent;

    public MaskFiller(Object[] inputs, double featherPercent)
    {
        this.inputs = inputs;
        this.featherPercent = featherPercent;
    }

    public short [] compute()
    {
        width = ((BufferedImage)inputs[1]).getWidth();
        height = ((BufferedImage)inputs[1]).getHeight();

        bands = ((BufferedImage)inputs[1]).getRaster().getNumBands();

        weights = new short[height * width];

        int threads = AstroPixelProcessor.threadCount;

        // split the image rows evenly over the threads
        int stride = height / threads;
        // Each range gets stride rows and the first remainder ranges get one more. For example,
        // height 10 and 4 threads give [0,3), [3,6), [6,8), [8,10). With more threads than rows,
        // the later ranges are empty.
        int remainder = (int)(height % (float)threads );

        int [][] loops = new int [threads][2];

        for(int k = 0; k < threads; ++k)
        {
            if(k == 0) loops[k][0] = 0;
            else loops[k][0]=loops[k -1][1];

            if( remainder > 0 )
            {
                loops[k][1] = loops[k][0]+ stride + 1;
                --remainder;
            }
            else loops[k][1] = loops[k][0]+ stride;
        }


        // This list keeps every phase's futures, so later wait loops also call get on earlier
        // ones. Those are already done, so get returns at once.
        List futuresList = new ArrayList();
        for(int k = 0; k < threads; ++k)
            futuresList.add(AstroPixelProcessor.secondaryExecutor.submit(new BoundsScanTask(this, loops[k][0], loops[k][1])));

        for(Object future : futuresList)
        {
            try
            {
                ((Future)future).get();
            }
            catch(InterruptedException | CancellationException e)
            {
                // Sets the interrupt flag so the check below cancels the remaining tasks and
                // compute returns null.
                Thread.currentThread().interrupt();
            }
            catch(ExecutionException e)
            {
                Thread.currentThread().interrupt();
                ModuleErrorDialog.showModuleError(e, "MBBFillerWorker");
            }

            // On interruption or a failed task, each future not yet done is cancelled with
            // interruption, and compute returns null instead of a partial mask.
            if(Thread.currentThread().isInterrupted())
            {
                for(Object future1 : futuresList)
                {
                    if(future1 != null)
                    {
                        if(!((Future)future1).isDone())
                            ((Future)future1).cancel(true);
                        future1 = null;
                    }
                }
                future = null;
                return null;
            }
            future = null;
        }

        left = minX.get(); right = maxX.get(); top = minY.get(); bottom = maxY.get();

        if(left < 0) left = 0;
        if(top < 0) top = 0;
        if(right > width -1) right = width -1;
        if(bottom > height -1) bottom = height -1;

        boundsWidth = right - left + 1;
        boundsHeight = bottom - top + 1;

        // The radius is featherPercent of the longer bounding-box side, rounded up. A 200 by 150
        // box at 5 percent gives ceil(10.0) = 10.
        featherRadius = (int)Math.ceil(( featherPercent * boundsWidth)/100.0);
        if(boundsHeight > boundsWidth)
            featherRadius = (int)Math.ceil(( featherPercent * boundsHeight)/100.0);

        // no usable bounds found: fall back to the whole image
        if(featherRadius < 0 )
        {
            // When no pixel had data, left stays Integer.MAX_VALUE and right stays 0, so
            // boundsWidth is 0 - 2147483647 + 1 = -2147483646, and any positive featherPercent
            // makes the radius negative.
            left = 0;
            top = 0;
            right = width - 1;
            bottom = height - 1;

            boundsWidth = right - left + 1;
            boundsHeight = bottom - top + 1;

            featherRadius = (int)Math.ceil(( featherPercent * boundsWidth)/100.0);
            if(boundsHeight > boundsWidth)
                featherRadius = (int)Math.ceil(( featherPercent * boundsHeight)/100.0);
        }

        // Splits the bounding-box rows starting at top. These row ranges are also reused for the
        // copy phase.
        stride = boundsHeight / threads;
        remainder = (int)(boundsHeight % (float)threads );

        loops = new int [threads][2];

        for(int k = 0; k < threads; ++k)
        {
            if(k == 0) loops[k][0] = top;
            else loops[k][0]=loops[k -1][1];

            if( remainder > 0 )
            {
                loops[k][1] = loops[k][0]+ stride + 1;
                --remainder;
            }
            else loops[k][1] = loops[k][0]+ stride;
        }

        for(int k = 0; k < threads; ++k)
            futuresList.add(AstroPixelProcessor.secondaryExecutor.submit(new HorizontalFixTask(this, loops[k][0], loops[k][1])));

        for(Object future : futuresList)
        {
            try {
                ((Future) future).get();
            } catch (InterruptedException | CancellationException e)
            {
                Thread.currentThread().interrupt();
            } catch (ExecutionException e) {
                Thread.currentThread().interrupt();
                ModuleErrorDialog.showModuleError(e, "MBBFixHorzontalWorker");
            }
            if(Thread.currentThread().isInterrupted())
            {
                for(Object future1 : futuresList)
                {
                    if(future1 != null)
                    {
                        if (!((Future)future1).isDone())
                            ((Future)future1).cancel(true);
                        future1 = null;
                    }
                }
                future = null;
                return null;
            }
            future = null;
        }

        // Splits the bounding-box columns starting at left, in the same way as the rows.
        stride = boundsWidth / threads;
        remainder = (int)(boundsWidth % (float)threads );

        int [][] columnLoops = new int [threads][2];

        for(int k = 0; k < threads; ++k)
        {
            if(k == 0) columnLoops[k][0] = left;
            else columnLoops[k][0]=columnLoops[k -1][1];

            if( remainder > 0 )
            {
                columnLoops[k][1] = columnLoops[k][0]+ stride + 1;
                --remainder;
            }
            else columnLoops[k][1] = columnLoops[k][0]+ stride;
        }

        // Starts only after every horizontal task has finished, since both passes lower the same
        // weights and each keeps the smaller value.
        for(int k = 0; k < threads; ++k)
            futuresList.add(AstroPixelProcessor.secondaryExecutor.submit(new VerticalFixTask(this, columnLoops[k][0], columnLoops[k][1])));

        for(Object future : futuresList)
        {
            try {
                ((Future) future).get();
            } catch (InterruptedException | CancellationException e)
            {
                Thread.currentThread().interrupt();
            } catch (ExecutionException e) {
                Thread.currentThread().interrupt();
                ModuleErrorDialog.showModuleError(e, "MBBFixHorzontalWorker");
            }
            if(Thread.currentThread().isInterrupted())
            {
                for(Object future1 : futuresList)
                {
                    if(future1 != null)
                    {
                        if (!((Future)future1).isDone())
                            ((Future)future1).cancel(true);
                        future1 = null;
                    }
                }
                future = null;
                return null;
            }
            future = null;
        }

        // Allocated once the weights are final. Java zero-fills it, so entries outside the
        // bounding box stay 0.
        output = new short[bands * height * width];

        // The copy phase reuses the bounding-box row ranges, and each task covers columns left to
        // right.
        for(int k = 0; k < threads; ++k)
            futuresList.add(AstroPixelProcessor.secondaryExecutor.submit(new FillCopyTask(this, loops[k][0], loops[k][1])));

        for(Object future : futuresList)
        {
            try {
                ((Future) future).get();
            } catch (InterruptedException | CancellationException e)
            {
                Thread.currentThread().interrupt();
            } catch (ExecutionException e) {
                Thread.currentThread().interrupt();
                ModuleErrorDialog.showModuleError(e, "MBBFixHorzontalWorker");
            }
            if(Thread.currentThread().isInterrupted())
            {
                for(Object future1 : futuresList)
                {
                    if(future1 != null)
                    {
                        if (!((Future)future1).isDone())
                            ((Future)future1).cancel(true);
                        future1 = null;
                    }
                }
                future = null;
                return null;
            }
            future = null;
        }

        // Drops this object's reference to the per-pixel weights once they have been copied into
        // output.
        weights = null;

        return output;
    }

    @Override
    public Object call()
    {
        // Returns the mask, or null when a phase was interrupted or failed.
        return compute();
    }
}
