package com.dalrivio.imageChannelReadWriteOperations;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Loads one band into a flat int array, row-major, splitting the rows across worker tasks on the
 * shared thread pool.
 */
public class IntChannelLoader extends SwingWorker{

    //declare variables
    final int height, width, channel;
    /**
     * Must hold at least width * height entries; sample (col, row) goes to index row * width +
     * col.
     */
    final int[] data;
    final WritableRaster raster;

    /**
     * Constructor
     * Initializes stored variables to be used in reading image channel data.
     * @param channel , the channel that will be read from the image.
     * @param data , the 1D array to store the channel data
     * @param argsArray , an array holding the source BufferedImage at index 1.
     */
    public IntChannelLoader(int channel, int[] data, Object[] argsArray) {

        this.channel = channel;
        this.data = data;
        // argsArray[1] must be a BufferedImage; its raster and size are captured once here.
        this.raster = ((BufferedImage)argsArray[1]).getRaster();
        this.height = ((BufferedImage)argsArray[1]).getHeight();
        this.width = ((BufferedImage)argsArray[1]).getWidth();
    }



    /**
     * Method readChannel - reads the channel data from an image into memory using worker threads.
     * @return data, The loaded image channel.
     */
    protected int[] readChannel() {

        //check if already cancelled
        if(isCancelled())
            return null;

        //create worker array
        IntChannelRowWorker[] workers = new IntChannelRowWorker[AstroPixelProcessor.threadCount];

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

            workers[t] = new IntChannelRowWorker(this, rows[t][0], rows[t][1]);
            // Submitted to the pool rather than started with execute(); get() below still waits
            // for it.
            AstroPixelProcessor.primaryExecutor.submit(workers[t]);
        }

        //retrieve thread results
        for(int t = 0; t < workers.length; t++){

            try {

                workers[t].get();
                // Cleared so the cancel loop below skips workers that already finished.
                workers[t] = null;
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

            //check if worker cancelled
            if(isCancelled()) {

                //Cancel all other threads
                if(workers != null) {

                    // Unfinished workers are cancelled and null is returned; data may be partly
                    // written.
                    for (int t1 = 0; t1 < workers.length; t1++) {

                        if(workers[t1] != null) {


                            if(!workers[t1].isDone())
                                workers[t1].cancel(true);

                            workers[t1] = null;
                        }
                    }

                    workers = null;
                }

                return null;
            }
        }

        // The same array passed to the constructor.
        return data;
    }



    /**
     * Method done - handles complete of worker thread.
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
            ModuleErrorDialog.showModuleError(th, new String("LoadIntegrationLayerInt"));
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
