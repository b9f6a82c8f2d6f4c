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

/**
 * Loads every band into one interleaved float array: band ch of pixel (col, row) goes to (row *
 * width + col) * channels + ch.
 */
public class RgbFloatLoader implements Callable {

    //declare variables
    private final int height;
    final int width, channels;
    /**
     * Must hold at least height * width * channels floats.
     */
    final float[] data;
    final WritableRaster raster;

    /**
     * Constructor
     * @param height, the height of the image to be loaded.
     * @param width, the width of the image to be loaded.
     * @param numChannels, the channels contained in the image.
     * @param data, the data array used to store the loaded image data.
     * @param imageFile, the BufferedImage to be loaded into the data array.
     */
    public RgbFloatLoader(int height, int width, int numChannels, float[] data, BufferedImage imageFile) {

        // Height and width come from the caller, not the image. If they exceed the raster,
        // getSampleFloat throws inside a task.
        this.height = height;
        this.width = width;
        this.channels = numChannels;
        this.data = data;
        this.raster = imageFile.getRaster();
    }

    //loads the image concurrently using multiple threads
    public Void readAllPixels() {

        // Floats per image row; width 100 with 3 channels gives 300.
        int rowStride = width * channels;
        int numThreads = AstroPixelProcessor.threadCount;
        int rowBase = height / numThreads;
        // Same split as FloatChannelLoader: the first height % numThreads tasks get one extra row.
        // Height 10 with 4 threads gives [0,3), [3,6), [6,8), [8,10).
        int rowRemainder = height % numThreads;
        int[][] rows = new int[numThreads][2];
        // Stays 1 for height 0. With fewer rows than threads, only height tasks are made.
        int threadCount = 1;
        for(int t = 0; t < numThreads; t++) {

            //calculate start and end row
            if(t == 0) rows[t][0] = 0;
            else rows[t][0] = rows[t-1][1];

            if(rowRemainder > 0) {

                rows[t][1] = rows[t][0] + rowBase + 1;
                rowRemainder--;
            } else {

                rows[t][1] = rows[t][0] + rowBase;
            }

            //check if this is the last row
            if(rows[t][1] == height) {
                //keep track of how many rows are needed
                threadCount = t + 1;
                //break loop, no more assignments needed
                break;
            }
        }

        //array list to hold future objects from submitted runnables
        List<Future<?>> futures = new ArrayList();

        //submit threads to process rows
        for(int t = 0; t < threadCount; t++) {

            futures.add(AstroPixelProcessor.tertiaryExecutor.submit(new RgbFloatRowTask(this, rows[t][0], rows[t][1], rowStride)));
        }

        //wait for tasks to complete
        for(Future<?> future : futures) {

            try {

                future.get();
            } catch(InterruptedException | CancellationException th) {

                // Sets the interrupt flag so the check below stops waiting and returns.
                Thread.currentThread().interrupt();
            } catch(ExecutionException th) {

                // Follows the interruption path after the dialog. The calling thread's interrupt
                // flag is still set on return.
                Thread.currentThread().interrupt();
                ModuleErrorDialog.showModuleError(th, "LoadRGBImageToOneDFloatArrayWorker");
            }

            if(Thread.currentThread().isInterrupted()) {
                //cancel the tasks that are still running
                for(int t = 0; t < threadCount; t++) {
                    Future<?> pending = futures.get(t);
                    if(pending != null) {
                        if(!pending.isDone()) {
                            pending.cancel(true);
                        }
                    }
                }

                // Returning here can leave data partly written.
                return null;
            }
        }

        return null;
    }

    /**
     * Always returns null; the result is read from data.
     */
    @Override
    public Object call() {

        return readAllPixels();
    }
}
