/*
 * Runs a per-channel hole-filling pass over the BufferedImage in arguments[1] as a SwingWorker.
 * For each band, a FloatChannelLoader loads the channel into the shared pixels array and the
 * worker waits for it. It then splits the rows into threadCount ranges, gives each to a
 * DrizzleHoleFillerRowWorker along with this object, and waits for all of them. Finally it writes
 * pixels back into that band of the image. Progress runs from 5 to 95 across channels and ends at
 * 100. Interruption, cancellation or a failed task makes it return null.
 */
package com.dalrivio.integration;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.imageChannelReadWriteOperations.FloatChannelLoader;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.swing.SwingWorker;

public class IntegrationWorker extends SwingWorker {

    /**
     * arguments[1] must be a BufferedImage. The whole array goes to each loader and is returned on
     * success.
     */
    private Object[] arguments;
    float[] pixels;
    int width, height;

    private int numBands;
    long elapsed = 0L;

    public long getElapsed() {
        return elapsed;
    }

    public IntegrationWorker(Object[] _arguments) {
        this.arguments = _arguments;
    }

    protected Object[] processChannels() {
        if (isCancelled()) return null;
        int channel, i;
        setProgress(1);
        int numLoaders = AstroPixelProcessor.threadCount;
        width = ((BufferedImage) arguments[1]).getWidth();
        height = ((BufferedImage) arguments[1]).getHeight();
        numBands = ((BufferedImage) arguments[1]).getRaster().getNumBands();
        // Adding one rounds the range height up so the ranges cover every row, and later ranges
        // may reach or start past height. Example: height 100 and 8 loaders give 13, so the last
        // range is 91 to 104.
        int tileHeight = (height / numLoaders) + 1;
        int[][] floatDataLoaderArguments = new int[numLoaders][2];
        for (i = 0; i < numLoaders; i++) {
            floatDataLoaderArguments[i][0] = i * tileHeight;
            floatDataLoaderArguments[i][1] = (i * tileHeight) + tileHeight;
        }
        elapsed = 0L;
        // One width × height plane is reused for every channel.
        pixels = new float[width * height];
        setProgress(5);
        DrizzleHoleFillerRowWorker[] blenders;
        for (channel = 0; channel < numBands; channel++) {
            Future loaderFuture = AstroPixelProcessor.primaryExecutor.submit(new FloatChannelLoader(channel, pixels, arguments));
            try {
                // Each channel is fully loaded before any row worker for it is started.
                loaderFuture.get();
            } catch (InterruptedException | CancellationException intEx) {
                // Both cases set the interrupt flag, and the check below turns that into
                // cancelling the loader and returning null.
                Thread.currentThread().interrupt();
            } catch (ExecutionException execX) {
                ModuleErrorDialog.showModuleError(execX, "LoadImageChannelToOneDFloatArray");
                Thread.currentThread().interrupt();
            }
            if (Thread.currentThread().isInterrupted()) {
                loaderFuture.cancel(true);
                return null;
            }
            // pixels now loaded with image data
            // array is row major order

            blenders = new DrizzleHoleFillerRowWorker[numLoaders];
            for (i = 0; i < numLoaders; i++) {
                blenders[i] = new DrizzleHoleFillerRowWorker(this, floatDataLoaderArguments[i][0], floatDataLoaderArguments[i][1]);
                AstroPixelProcessor.primaryExecutor.submit(blenders[i]);
            }
            for (i = 0; i < numLoaders; i++) {
                // Polls each row worker every millisecond. Only the first worker's progress drives
                // the bar, mapped into 5 to 95.
                while (!blenders[i].isDone()) {
                    try {
                        Thread.sleep(1L);
                    } catch (InterruptedException intEx) {
                        // On interrupt, every unfinished worker is cancelled and the references
                        // are dropped before returning null.
                        if (blenders != null) {
                            for (i = 0; i < numLoaders; i++) {
                                if (blenders[i] != null) {
                                    if (!blenders[i].isDone()) {
                                        blenders[i].cancel(true);
                                    }
                                    blenders[i] = null;
                                }
                            }
                            i = 0;
                            blenders = null;
                        }
                        return null;
                    }
                    if (i == 0) {
                        setProgress((int) (5 + (0.9 * blenders[i].getProgress())));
                    }
                }
                try {
                    // get() surfaces a worker's exception. Any failure cancels this worker, and
                    // the check below then cancels the rest and returns null.
                    blenders[i].get();
                    blenders[i] = null;
                } catch (InterruptedException ex) {
                    this.cancel(true);
                } catch (ExecutionException execX) {
                    ModuleErrorDialog.showModuleError(execX, new String("DrizzleHoleFillerWorker"));
                    this.cancel(true);
                } catch (CancellationException cx) {
                    this.cancel(true);
                }
                if (this.isCancelled()) {
                    if (blenders != null) {
                        for (i = 0; i < numLoaders; i++) {
                            if (blenders[i] != null) {
                                if (!blenders[i].isDone()) {
                                    blenders[i].cancel(true);
                                }
                                blenders[i] = null;
                            }
                        }
                        i = 0;
                        blenders = null;
                    }
                    return null;
                }
            }
            ((BufferedImage) arguments[1]).getRaster().setSamples(0, 0, width, height, channel, pixels);
            // Example: after channel 0 of 3 bands, 5 + (1 / 3) × 90 = 35.
            double prog = 5 + (((channel + 1) / (double) numBands) * 90);
            setProgress(Math.min((int) prog, 100));
        }
        setProgress(100);
        pixels = null;
        return arguments;
    }

    @Override
    public void done() {
        // get() rethrows a failure from the background work. Interrupts and cancellations are
        // ignored, and only execution errors are shown. The references are dropped afterwards in
        // every case.
        try {
            get();
        } catch (InterruptedException ex) {
        } catch (ExecutionException execX) {
            ModuleErrorDialog.showModuleError(execX, new String("DrizzleHoleFiller"));
        } catch (CancellationException cx) {
        }
        arguments = null;
        pixels = null;
    }

    @Override
    protected Object doInBackground() {
        return processChannels();
    }
}
