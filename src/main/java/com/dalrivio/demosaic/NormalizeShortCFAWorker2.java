/*
 * Passes the unsigned 16-bit samples of a raster that has three samples per pixel, together with a
 * black level, to row workers on the shared executor. subtractBlackRaster skips all work when the
 * level is zero. Otherwise it cuts the rows into contiguous bands that do not overlap and submits
 * one NormalizeShortCFARowWorker per band. Each worker is built with this instance, so it can
 * reach the package-private fields. The raster's own array is shared rather than copied, so the
 * raster returned is the input object; the method returns null on interruption, failure or
 * cancellation.
 */
package com.dalrivio.demosaic;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;

import java.awt.image.DataBufferUShort;
import java.awt.image.WritableRaster;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

public class NormalizeShortCFAWorker2 extends SwingWorker
{
    private static final int SHORT_MASK = 0x0000FFFF;
    private WritableRaster raster;
    private int width;
    private int height;
    private int channels;
    /**
     * Samples per row: 3 * width, for the three samples of each pixel.
     */
    int rowStride;
    int blackLevel;

    /**
     * The raster's own backing array, not a clone, so any changes the workers make appear in the
     * returned raster.
     */
    short [] shortData;

    public NormalizeShortCFAWorker2(WritableRaster raster, int blackLevel)
    {
        this.raster = raster;
        this.blackLevel =  blackLevel;
    }

    protected WritableRaster subtractBlackRaster()
    {
        if(isCancelled()) return null;
        setProgress(1);
        // A zero black level returns the input raster unchanged, without starting any workers.
        if(blackLevel == 0) return raster;
        width = raster.getWidth();
        height = raster.getHeight();
        channels = 3;
        rowStride = channels*width;
        // Split the rows into contiguous bands, one per worker
        int cores =  AstroPixelProcessor.threadCount;
        // No guarantee rows divide up perfectly, so plan for it
        int x = height/cores;
        // Each band gets x rows and the first y bands get one more. For height 10 and 4 cores:
        // [0,3), [3,6), [6,8), [8,10).
        int y = height%cores;
        int [][] startEndRows = new int [cores][2];
        // Stays 1 only if no band reaches the height; with height 0, core 0's band [0,0) ends at
        // the height, giving 1 worker with no rows.
        int workerCount = 1;
        for(int core = 0; core < cores; core++)
        {
            if(core == 0) startEndRows[core][0] = 0; // start
            else startEndRows[core][0] = startEndRows[core-1][1]; // start
            if(y > 0)
            {
                startEndRows[core][1] = startEndRows[core][0] + x + 1; // end
                y--;
            }
            else startEndRows[core][1] = startEndRows[core][0] + x; // end
            // Stops at the first band that ends at the height, so short images use fewer workers.
            // For height 3 and 8 cores, the bands are [0,1), [1,2), [2,3) and workerCount is 3.
            if(startEndRows[core][1] == height)
            {
                workerCount = core + 1;
                break;
            }
        }
        // The cast needs a DataBufferUShort; any other buffer type throws a ClassCastException
        // here.
        shortData = ((DataBufferUShort)(raster.getDataBuffer())).getData();
        NormalizeShortCFARowWorker [] rgbaWorkerChain = new NormalizeShortCFARowWorker[workerCount];
        for(int core = 0; core < workerCount; core++)
        {
            // Each worker gets this instance plus its start row and its exclusive end row.
            rgbaWorkerChain[core] =  new NormalizeShortCFARowWorker(this,
                    startEndRows[core][0], startEndRows[core][1]);
            AstroPixelProcessor.primaryExecutor.submit(rgbaWorkerChain[core]);
        }
        for(int core = 0; core < workerCount; core++)
        {
            while(!rgbaWorkerChain[core].isDone())
            {
                // If this thread is interrupted, unfinished workers are cancelled and null is
                // returned without marking this worker as cancelled.
                try{Thread.sleep(1);}catch(InterruptedException e)
                {
                    if(rgbaWorkerChain != null)
                    {
                        for (int c = 0; c < workerCount; c++)
                        {
                            if(rgbaWorkerChain[c] != null)
                            {
                                if(!rgbaWorkerChain[c].isDone()) rgbaWorkerChain[c].cancel(true);
                                rgbaWorkerChain[c] = null;
                            }
                        }
                        rgbaWorkerChain = null;
                    }
                    return null;
                }
                // Worker 0's progress is mapped into 1..100: a worker progress of 50 gives 1 +
                // 49.5, which is truncated to 50.
                if(core == 0) setProgress((int)(1 + (0.99 * rgbaWorkerChain[core].getProgress())));
            }
            try
            {
                // get rethrows a worker's failure. Each catch cancels this worker so that the
                // check below stops the run.
                rgbaWorkerChain[core].get();
                rgbaWorkerChain[core] = null;
            } catch (InterruptedException e) {
                cancel(true);
            } catch(ExecutionException e) {
                ModuleErrorDialog.showModuleError(e, new String("NormalizeShortCFAWorker"));
                cancel(true);
            } catch(java.util.concurrent.CancellationException e)
            { cancel(true); }

            // Workers not yet collected are cancelled before returning null.
            if(isCancelled())
            {
                if(rgbaWorkerChain != null)
                {
                    for (int c = 0; c < workerCount; c++)
                    {
                        if(rgbaWorkerChain[c] != null)
                        {
                            if(!rgbaWorkerChain[c].isDone()) rgbaWorkerChain[c].cancel(true);
                            rgbaWorkerChain[c] = null;
                        }
                    }
                    rgbaWorkerChain = null;
                }
                return null;
            }
        }
        rgbaWorkerChain = null;
        if(isCancelled()) return null;
        setProgress(100);
        return raster;
    }

    /**
     * Shows an error dialog for any exception thrown by the background work, ignores interruption
     * and cancellation, then drops the array reference.
     */
    @Override
    public void done()
    {
        try
        {
            get();
        } catch (InterruptedException e) {
        } catch(ExecutionException e) {
            ModuleErrorDialog.showModuleError(e, new String("SubtractBlackFromCFAPixels"));
        } catch(java.util.concurrent.CancellationException e) {}
        shortData = null;
    }

    /**
     * Runs on the background thread; returns the same raster, or null when the run stops early.
     */
    @Override
    protected Object doInBackground()
    {
        return subtractBlackRaster();
    }
}
