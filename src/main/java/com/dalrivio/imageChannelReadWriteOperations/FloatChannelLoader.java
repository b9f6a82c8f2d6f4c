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
 * Loads one band into a flat float array at row * width + col, using plain Runnable tasks. call()
 * always returns null; the result is the filled data array.
 */
public class FloatChannelLoader implements Callable{

    //declare variables
    private final int height;
    final int width, channel;
    /**
     * Must hold at least width * height entries.
     */
    final float[] data;
    private final WritableRaster raster;

    /**
     * Constructor
     * @param channel, the image channel to load
     * @param data, the empty 1D array to store the loaded channel data.
     * @param argsArray, an array of objects holding the source BufferedImage at index 1
     */
    public FloatChannelLoader(int channel, float[] data, Object[] argsArray) {

        this.channel = channel;
        this.data = data;
        this.raster = ((BufferedImage)argsArray[1]).getRaster();
        this.height = ((BufferedImage) argsArray[1]).getHeight();
        this.width = ((BufferedImage) argsArray[1]).getWidth();
    }

    /**
     * The actual call function for using the FloatChannelLoader class.
     * This function splits up the data into sections and loads it concurrently using multiple threads.
     * @return Void.
     */
    public Void readChannel() {

        int numThreads = AstroPixelProcessor.threadCount;
        // Rows are split as evenly as possible: the first height % numThreads tasks get one extra
        // row. Height 10 with 4 threads gives [0,3), [3,6), [6,8), [8,10).
        int rowBase = height / numThreads;
        int rowRemainder = height % numThreads;
        int[][] rows = new int[numThreads][2];

        // Stays 1 for height 0, where the single range [0,0) already ends at the height. With
        // fewer rows than threads, only height tasks are made: height 2 with 4 threads gives
        // [0,1), [1,2).
        int threadCount = 1;
        for(int t = 0; t < numThreads; t++) {

            //calculate start and end row
            if(t == 0) rows[t][0] = 0;
            else rows[t][0] = rows[t-1][1];

            if(rowRemainder > 0) {

                rows[t][1] = rows[t][0] + rowBase + 1;
                rowRemainder--;
            }
            else {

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

            // The raster is passed in because the field is private to this class.
            futures.add(AstroPixelProcessor.tertiaryExecutor.submit(new FloatChannelRowTask(this, rows[t][0], rows[t][1], raster)));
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
                // flag is still set when this method returns.
                Thread.currentThread().interrupt();
                ModuleErrorDialog.showModuleError(th, "LoadImageChannelToOneDFloatArray");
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
     * Returns the result accomplished by the call() method.
     * @return Object.
     */
    @Override
    public Object call() {

        return readChannel();
    }
}
