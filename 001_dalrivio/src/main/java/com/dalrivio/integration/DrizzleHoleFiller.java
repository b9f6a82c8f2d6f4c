/*
 * Fills empty (zero) samples in every band of the image at args[1], one band at a time. For each
 * band, a FloatChannelLoader is given the band index and the shared channelSamples array. Then one
 * DrizzleHoleFillerRowWorker per row slice runs, and the array is written back into that band with
 * setSamples before the next band is loaded. Progress runs from 5 to 95 across the bands and ends
 * at 100. The method returns args on success, or null when interrupted or cancelled, and done()
 * drops the args and the sample array.
 */
package com.dalrivio.integration;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.imageChannelReadWriteOperations.FloatChannelLoader;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.swing.SwingWorker;

public class DrizzleHoleFiller extends SwingWorker {

    private Object[] args;
    float[] channelSamples;
    int width, height;
    private int bandCount;
    /**
     * Reset to 0 at the start of each run.
     */
    long fillCount = 0;

    public long getFillCount() {
        return fillCount;
    }

    public DrizzleHoleFiller(Object[] args) {
        this.args = args;
    }

    protected Object[] computeFilledChannels() {
        if (isCancelled()) {
            return null;
        }
        setProgress(1);
        int procCount = AstroPixelProcessor.threadCount;
        width = ((BufferedImage) args[1]).getWidth();
        height = ((BufferedImage) args[1]).getHeight();
        bandCount = ((BufferedImage) args[1]).getRaster().getNumBands();
        // Slices are not clamped here. With height 100 and 8 threads each slice is 13 rows, and
        // the last reaches 104. The row worker cuts ends back to height - 1 and raises starts to
        // at least 1.
        int incr = height / procCount + 1;
        int[][] bounds = new int[procCount][2];
        for (int i = 0; i < procCount; i++) {
            bounds[i][0] = i * incr;
            bounds[i][1] = i * incr + incr;
        }
        fillCount = 0;
        // One float per pixel, reused for each band in turn.
        channelSamples = new float[width * height];
        setProgress(5);
        for (int chan = 0; chan < bandCount; chan++) {
            FloatChannelLoader fcl = new FloatChannelLoader(chan, channelSamples, args);
            // Blocks until the load for this band finishes before any row worker for the band is
            // started.
            Future future = AstroPixelProcessor.primaryExecutor.submit(fcl);
            try {
                future.get();
                fcl = null;
            } catch (InterruptedException | CancellationException ex) {
                Thread.currentThread().interrupt();
            } catch (ExecutionException ex) {
                com.dalrivio.exceptionHandlers.ModuleErrorDialog.showModuleError(ex, "LoadImageChannelToOneDFloatArray");
                Thread.currentThread().interrupt();
            }
            
            if (Thread.currentThread().isInterrupted()) {
                future.cancel(true);
                future = null;
                return null;
            }
            
            future = null;
            DrizzleHoleFillerRowWorker[] workers = new DrizzleHoleFillerRowWorker[procCount];
            for (int i = 0; i < procCount; i++) {
                workers[i] = new DrizzleHoleFillerRowWorker(this, bounds[i][0], bounds[i][1]);
                AstroPixelProcessor.primaryExecutor.submit(workers[i]);
            }
            // Row workers are joined in index order, polling every millisecond. An interrupt
            // cancels all unfinished workers and returns null.
            for (int i = 0; i < procCount; i++) {
                while (!workers[i].isDone()) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException ex) {
                        if (workers != null) {
                            for (int j = 0; j < procCount; j++) {
                                if (workers[j] != null) {
                                    if (!workers[j].isDone()) {
                                        workers[j].cancel(true);
                                    }
                                    workers[j] = null;
                                }
                            }
                            workers = null;
                        }
                        
                        return null;
                    }
                    // Only worker 0 drives progress while waiting, mapped into the range 5 to 95.
                    // For example, when it is at 50 percent this reports 5 + 0.90 * 50 = 50.
                    if (i == 0) {
                        setProgress((int) (5d + 0.90 * workers[i].getProgress()));
                    }
                }
                try {
                    // A failed slice is reported first. Any failure or cancellation then cancels
                    // this worker, and the check below stops the other slices.
                    workers[i].get();
                    workers[i] = null;
                } catch (InterruptedException ex) {
                            cancel(true);
                } catch (ExecutionException ex) {
                    com.dalrivio.exceptionHandlers.ModuleErrorDialog.showModuleError(ex, new String("DrizzleHoleFillerWorker"));
                            cancel(true);
                } catch (CancellationException ex) {
                            cancel(true);
                }
                if (isCancelled()) {
                    if (workers != null) {
                        for (int j = 0; j < procCount; j++) {
                            if (workers[j] != null) {
                                if (!workers[j].isDone()) {
                                    workers[j].cancel(true);
                                }
                                workers[j] = null;
                            }
                        }
                        workers = null;
                    }
                    return null;
                }
            }
            // Once every slice is done, the band's samples are copied back into the image, so each
            // band is finished before the next load reuses channelSamples.
            workers = null;

            ((BufferedImage) args[1]).getRaster().setSamples(0, 0, width, height, chan, channelSamples);
            // With 3 bands, the value reaches 35, 65 and 95 after bands 0, 1 and 2.
            setProgress(Math.min((int) (5 + (double) (1 + chan) / (double) bandCount * 90d), 100));
        }

        setProgress(100);
        channelSamples = null;
        return args;
    }

    @Override
    public void done() {
        try {
            get();
        } catch (InterruptedException ex) {
        } catch (ExecutionException ex) {
            com.dalrivio.exceptionHandlers.ModuleErrorDialog.showModuleError(ex, new String("DrizzleHoleFiller"));
        } catch (CancellationException ex) {
        }
        
        args = null;
        channelSamples = null;
    }

    @Override
    protected Object doInBackground() {
        Object output = computeFilledChannels();
        return output;
    }
}
