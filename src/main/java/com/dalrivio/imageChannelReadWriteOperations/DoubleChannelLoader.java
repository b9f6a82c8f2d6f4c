package com.dalrivio.imageChannelReadWriteOperations;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Loads one band into a flat double array, row-major, splitting the rows across worker tasks on
 * the shared thread pool.
 */
public class DoubleChannelLoader extends SwingWorker {

    //declare variables
    final int height, width, channel;
    /**
     * Must hold at least width * height entries; sample (col, row) goes to index row * width +
     * col.
     */
    final double[] data;
    final WritableRaster raster;

    /**
     * Constructor that purpose is to store all values to be passed to other classes and methods.
     * @param channel , the channel being processed.
     * @param data , the data array where data will be stored.
     * @param argsArray , array of arguments holding the source BufferedImage at index 1.
     */
    public DoubleChannelLoader(int channel, double[] data, Object[] argsArray) {

        this.channel = channel;
        this.data = data;
        // argsArray[1] must be a BufferedImage; its raster and size are captured once here.
        this.raster = ((BufferedImage)argsArray[1]).getRaster();
        this.height = ((BufferedImage)argsArray[1]).getHeight();
        this.width = ((BufferedImage)argsArray[1]).getWidth();
    }



    /**
     * Method readChannel - loads the image channel into memory using multiple worker threads.
     * @return data, The channel data.
     */
    protected double[] readChannel() {

        //check if already cancelled
        if(isCancelled())
            return null;

        //create worker array
        DoubleChannelRowWorker[] workers = new DoubleChannelRowWorker[AstroPixelProcessor.threadCount];

        //calculate height for workers
        int stripHeight = (height / workers.length) + 1;

        //initialize start and end rows for each worker
        int[][] rows = new int[workers.length][2];
        // The +1 in stripHeight makes the strips cover every row. Height 10 with 4 threads gives
        // [0,3), [3,6), [6,9), [9,10). A start past the height leaves that worker an empty range.
        for(int t = 0; t < workers.length; t++) {

            rows[t][0] = t * stripHeight; //Start Row
            rows[t][1] = (t * stripHeight) + stripHeight; //End Row
            if(rows[t][1] > height) {

                rows[t][1] = height;
            }
        }

        //initialize and start workers
        for(int t = 0; t < workers.length; t++) {

            workers[t] = new DoubleChannelRowWorker(this, rows[t][0], rows[t][1]);
            // Submitted to the pool rather than started with execute(); get() below still blocks
            // until the worker ends.
            AstroPixelProcessor.primaryExecutor.submit(workers[t]);
        }

        //retrieve thread results
        for(int t = 0; t < workers.length; t++){

            try {

                workers[t].get(); //waits for worker thread to finish work
                workers[t] = null; //make available for garbage collection
            }
            catch(InterruptedException th) {

                // A failure or interruption in any one worker cancels this whole load.
                cancel(true);
            }
            catch(ExecutionException th) {

                cancel(true);
            }
            catch(CancellationException th) {

                cancel(true);
            }

            //check if cancelled, if worker threads already returned then this won't do anything else, if not threads are terminated
            if(isCancelled()) {

                //Cancel all other threads
                if(workers != null) {

                    for (int t1 = 0; t1 < workers.length; t1++) {

                        if(workers[t1] != null) {


                            if(!workers[t1].isDone()) //stops thread
                                workers[t1].cancel(true);

                            workers[t1] = null; //make available for garbage collection
                        }
                    }

                    workers = null; //make array available for garbage collection
                }

                // Returning null here leaves data possibly partly written.
                return null;
            }
        }

        // The same array passed to the constructor.
        return data;
    }



    /**
     * Method done - called upon completion of doInBackground.
     */
    @Override
    public void done() {

        try {

            get();
        }
        catch(InterruptedException th) {

        }
        catch(ExecutionException th) {

            // Only a real failure raises a dialog; cancellation and interruption end quietly.
            ModuleErrorDialog.showModuleError(th, new String("LoadIntegrationLayerDouble"));
        }
        catch(CancellationException th) {

        }
    }



    /**
     * Method doInBackground - starts work for worker thread.
     * @return Object , returns results.
     */
    @Override
    protected Object doInBackground() {

        return readChannel();
    }
}
