package com.dalrivio.dataCalibration;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferFloat;
import java.awt.image.DataBufferUShort;
import java.awt.image.PixelInterleavedSampleModel;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Runs a bias-and-flat calibration of one target frame in the background. The rows are split among
 * AstroPixelProcessor.threadCount workers, which read and write the fields below directly. With
 * overwriteTarget set, the target image is changed in place.
 */
public class BiasFlatCalibrator extends SwingWorker {

    /**
     * Each frame is an Object array whose element 1 must be a BufferedImage.
     */
    Object [] targetFrame;
    Object [] biasFrame;
    Object [] flatFrame;
    /**
     * Only the arrays matching the chosen fast path are filled, and all are set back to null once
     * the workers finish.
     */
    float [] targetFloats;
    float [] biasFloats;
    float [] flatFloats;
    short [] targetShorts;
    short [] biasShorts;
    short [] flatShorts;   
    int height;
    int width;  //the size of the images;
    int targetBands;
    int biasBands;
    int flatBands;
    double maxValue; //Largest legal sample value, anything above is clamped to it
    double [] normalizations; //One value for each band, taken from the flat frame.
    int minX; //Coordinates of the region in which clipped pixels are counted.
    int maxX;
    int minY;
    int maxY;
    boolean countInRegion;
    boolean overwriteTarget; //if this is true, the target (light) frames will be overwritten!
    int clippedCount; //total of pixels clipped at zero.  ONLY considered if the pixel was within the region of interest (ROI) and countInRegion was set

    private static final int SHORT_MASK = 65535;
    /**
     * Added to every corrected sample before clamping.
     */
    double offset;

    //Constructor
    public BiasFlatCalibrator(Object [] target, Object [] bias, Object [] flat, boolean inRegion, boolean replace, double calibrationOffset, double limit, int lX, int hX, int lY, int hY) {
        targetFrame = target;
        biasFrame = bias;
        flatFrame = flat;
        countInRegion = inRegion;
        overwriteTarget = replace;
        offset = calibrationOffset;
        maxValue = limit;
        // Element 5 of the flat frame must be a double array, or this cast fails while the
        // calibrator is being built. The general worker indexes it by target band, so it needs one
        // entry per target band.
        normalizations = (double [])flatFrame[5];
        // The ROI bounds are exclusive. A pixel is counted only when minX < col < maxX and minY <
        // row < maxY.
        minX = lX;
        maxX = hX;
        minY = lY;
        maxY = hY;
    }

    /**
     * Meaningful only after calibrate() has finished, because every run resets it to zero.
     */
    public int getClippedCount() {
        return clippedCount;
    }

    //Only the first normalization term is used for mono images
    protected Object[] calibrate() {
        // Returns targetFrame when all workers finish. Returns null on interrupt, on cancellation
        // or when any worker fails.
        DataBuffer targetDB;
        boolean targetInterleaved, flatInterleaved,biasInterleaved;
        int dbType;
        int startRows[][];
        int numRowsPerWorker;
        BiasFlatCalibratorFloatWorker[] calibrateFloatWorkers = null;
        BiasFlatCalibratorShortWorker[] calibrateShortWorkers = null;
        BiasFlatBufferedImageCalibratorWorker[] calibrateBufferedImageWorkers = null;

        //Get the data type of the target image.
        dbType = ((BufferedImage)targetFrame[1]).getRaster().getDataBuffer().getDataType();
        //Get access to the images to check the sample model.
        targetDB = ((BufferedImage) targetFrame[1]).getRaster().getDataBuffer();
        // The float and short paths index raw data arrays directly, so they are taken only when
        // all three images are pixel-interleaved. Any other layout goes to the per-sample worker.
        targetInterleaved = (((BufferedImage) targetFrame[1]).getRaster().getSampleModel() instanceof PixelInterleavedSampleModel);
        biasInterleaved = (((BufferedImage) biasFrame[1]).getRaster().getSampleModel() instanceof PixelInterleavedSampleModel);
        flatInterleaved = (((BufferedImage) flatFrame[1]).getRaster().getSampleModel() instanceof PixelInterleavedSampleModel);

        //Assume all the images are the same size.
        width = ((BufferedImage) targetFrame[1]).getSampleModel().getWidth();
        // Only the target's size is read. Workers address bias and flat with the same coordinates.
        height = ((BufferedImage) targetFrame[1]).getSampleModel().getHeight();
        targetBands = ((BufferedImage) targetFrame[1]).getRaster().getNumBands();
        biasBands = ((BufferedImage) biasFrame[1]).getRaster().getNumBands();
        flatBands = ((BufferedImage) flatFrame[1]).getRaster().getNumBands();
        // Reset here so counts from an earlier run do not carry over.
        clippedCount = 0;

        int maxNumWorkers = AstroPixelProcessor.threadCount;
        // The +1 rounds up so no row is left out. For example, height 1000 with 8 threads gives
        // 126 rows each, and the last range 882 to 1008 is cut back to 1000.
        numRowsPerWorker = height / maxNumWorkers + 1;
        startRows = new int[maxNumWorkers][2]; //Each row is a start and end value, actually the endrow is 1 greater than the data!
        //Assign the starting rows to each worker.
        for (int k = 0; k < maxNumWorkers; k++) {
            // A start can pass height. Height 3 with 8 threads gives 1 row each, so workers 3 to 7
            // get empty ranges because their start is not below their clamped end of 3.
            startRows[k][0] = k * numRowsPerWorker;
            startRows[k][1] = (k) * numRowsPerWorker + numRowsPerWorker;
            if (startRows[k][1] > height)
                startRows[k][1] = height;
        }  //k loop

        // The bias and flat buffers are cast to the target's buffer type, so in this path they
        // must hold floats too.
        if ((dbType == DataBuffer.TYPE_FLOAT) && (targetInterleaved) && (biasInterleaved) && (flatInterleaved)) {

            targetFloats = ((DataBufferFloat) targetDB).getData();
            flatFloats = ((DataBufferFloat) ((BufferedImage) flatFrame[1]).getRaster().getDataBuffer()).getData();
            biasFloats = ((DataBufferFloat) ((BufferedImage) biasFrame[1]).getRaster().getDataBuffer()).getData();
            calibrateFloatWorkers = new BiasFlatCalibratorFloatWorker[maxNumWorkers];
            for (int k = 0; k < maxNumWorkers; k++) {
                calibrateFloatWorkers[k] = new BiasFlatCalibratorFloatWorker(this, startRows[k][0],startRows[k][1]);
                // Every worker is submitted before any is waited on, so all run together on
                // disjoint row ranges.
                AstroPixelProcessor.primaryExecutor.submit(calibrateFloatWorkers[k]);
            }
            //The workers fire up  and perform their operations, now wait for them all to finish.
            for (int k = 0; k < maxNumWorkers; k++) {
                // Polls each worker in order with 1 ms sleeps. Progress comes only from worker 0,
                // whose 0 to 100 maps to 0 to 94 here, so 50 shows as 47.
                while (calibrateFloatWorkers[k].isDone() == false) {
                    //Sleep until the workers finish their job.
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException ex) {
                        // On interrupt, every unfinished worker is cancelled and null is returned.
                        // Rows already written stay changed.
                        if (calibrateFloatWorkers != null) {
                            for (k = 0; k < maxNumWorkers; ++k) {
                                if (calibrateFloatWorkers[k] != null) {
                                    if (!calibrateFloatWorkers[k].isDone())
                                        calibrateFloatWorkers[k].cancel(true);
                                    calibrateFloatWorkers[k] = null;
                                }  //if
                            } //k
                            calibrateFloatWorkers = null;
                        }  //if
                        return null;
                    } //catch

                    //Update the progress.  Worker 0 has that information
                    if (k == 0) {
                        //Track the progress of the first workers.
                        setProgress((int)(0.05 + .94*calibrateFloatWorkers[k].getProgress()));
                    }
                }  //while workers not done

                try {
                    // get() rethrows a worker's failure. Any failure cancels this calibrator, and
                    // the check below then cancels the remaining workers and returns null.
                    calibrateFloatWorkers[k].get();
                    calibrateFloatWorkers[k] = null; //Make sure memory is recovered
                } catch (InterruptedException ex) {
                    cancel(true);
                } catch (ExecutionException ex) {
                    cancel(true);
                } catch (CancellationException ex) {
                    cancel(true);
                }  //catch

                //Check for cancellation here.
                if (isCancelled()) {
                    if (calibrateFloatWorkers != null) {
                        for (k = 0; k < maxNumWorkers; ++k) {
                            if (calibrateFloatWorkers[k] != null) {
                                if (!calibrateFloatWorkers[k].isDone())
                                    calibrateFloatWorkers[k].cancel(true);
                                calibrateFloatWorkers[k] = null;
                            }  //if
                        } //k
                        calibrateFloatWorkers = null;
                    }  //if
                    return null;
                }  //cancelled?
            } //workers all done.
            calibrateFloatWorkers = null;
        }  //OK to handle as floating point.

        else if ((dbType == DataBuffer.TYPE_USHORT) && (targetInterleaved) && (biasInterleaved) && (flatInterleaved)) {
            // As in the float path, bias and flat must share the target's unsigned short buffer
            // type.
            targetShorts = ((DataBufferUShort) targetDB).getData();
            flatShorts = ((DataBufferUShort) ((BufferedImage) flatFrame[1]).getRaster().getDataBuffer()).getData();
            biasShorts = ((DataBufferUShort) ((BufferedImage) biasFrame[1]).getRaster().getDataBuffer()).getData();
            calibrateShortWorkers = new BiasFlatCalibratorShortWorker[maxNumWorkers];
            for (int k = 0; k < maxNumWorkers; k++) {
                calibrateShortWorkers[k] = new BiasFlatCalibratorShortWorker(this, startRows[k][0],startRows[k][1]);
                AstroPixelProcessor.primaryExecutor.submit(calibrateShortWorkers[k]);
            }
            //The workers fire up  and perform their operations, now wait for them all to finish.
            for (int k = 0; k < maxNumWorkers; k++) {
                while (calibrateShortWorkers[k].isDone() == false) {
                    //Sleep until the workers finish their job.
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException ex) {
                        if (calibrateShortWorkers != null) {
                            for (k = 0; k < maxNumWorkers; ++k) {
                                if (calibrateShortWorkers[k] != null) {
                                    if (!calibrateShortWorkers[k].isDone())
                                        calibrateShortWorkers[k].cancel(true);
                                    calibrateShortWorkers[k] = null;
                                }  //if
                            } //k
                            calibrateShortWorkers = null;
                        }  //if
                        return null;
                    } //catch

                    //Update the progress.  Worker 0 has that information
                    if (k == 0) {
                        //Track the progress of the first workers.
                        setProgress((int)(0.05 + .94*calibrateShortWorkers[k].getProgress()));
                    }
                }  //while workers not done

                try {
                    calibrateShortWorkers[k].get();
                    calibrateShortWorkers[k] = null; //Make sure memory is recovered
                } catch (InterruptedException ex) {
                    cancel(true);
                } catch (ExecutionException ex) {
                    cancel(true);
                } catch (CancellationException ex) {
                    cancel(true);
                }  //catch

                //Check for cancellation here.
                if (isCancelled()) {
                    if (calibrateShortWorkers != null) {
                        for (k = 0; k < maxNumWorkers; ++k) {
                            if (calibrateShortWorkers[k] != null) {
                                if (!calibrateShortWorkers[k].isDone())
                                    calibrateShortWorkers[k].cancel(true);
                                calibrateShortWorkers[k] = null;
                            }  //if
                        } //k
                        calibrateShortWorkers = null;
                    }  //if
                    return null;
                }  //cancelled?
            } //workers all done.
            calibrateShortWorkers = null;
        }  //OK to handle as short int.
        else {
            // Fallback for any other buffer type or a non-interleaved layout. It uses per-sample
            // raster access.
            calibrateBufferedImageWorkers = new BiasFlatBufferedImageCalibratorWorker[maxNumWorkers];
            for (int k = 0; k < maxNumWorkers; k++) {
                calibrateBufferedImageWorkers[k] = new BiasFlatBufferedImageCalibratorWorker(this, startRows[k][0],startRows[k][1]);
                AstroPixelProcessor.primaryExecutor.submit(calibrateBufferedImageWorkers[k]);
            }
            // The workers fire up  and perform their operations, now wait for them all to finish.
            for (int k = 0; k < maxNumWorkers; k++) {
                // Here worker 0's progress maps to 30 plus 0.4 times its value, so 50 shows as 50
                // and 100 as 70.
                while (calibrateBufferedImageWorkers[k].isDone() == false) {
                    //Sleep until the workers finish their job.
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException ex) {
                        if (calibrateBufferedImageWorkers != null) {
                            for (k = 0; k < maxNumWorkers; ++k) {
                                if (calibrateBufferedImageWorkers[k] != null) {
                                    if (!calibrateBufferedImageWorkers[k].isDone())
                                        calibrateBufferedImageWorkers[k].cancel(true);
                                    calibrateBufferedImageWorkers[k] = null;
                                }  //if
                            } //k
                            calibrateBufferedImageWorkers = null;
                        }  //if
                        return null;
                    } //catch

                    //Update the progress.  Worker 0 has that information
                    if (k == 0) {
                        //Track the progress of the first workers.
                        setProgress(30 + (int)(.4 * calibrateBufferedImageWorkers[k].getProgress()));  //Progress bbar 30 to 70%
                    }
                }  //while workers not done

                try {
                    calibrateBufferedImageWorkers[k].get();
                    calibrateBufferedImageWorkers[k] = null; //Make sure memory is recovered
                } catch (InterruptedException ex) {
                    cancel(true);
                } catch (ExecutionException ex) {
                    cancel(true);
                } catch (CancellationException ex) {
                    cancel(true);
                }  //catch

                //Check for cancellation here.
                if (isCancelled()) {
                    if (calibrateBufferedImageWorkers != null) {
                        for (k = 0; k < maxNumWorkers; ++k) {
                            if (calibrateBufferedImageWorkers[k] != null) {
                                if (!calibrateBufferedImageWorkers[k].isDone())
                                    calibrateBufferedImageWorkers[k].cancel(true);
                                calibrateBufferedImageWorkers[k] = null;
                            }  //if
                        } //k
                        calibrateBufferedImageWorkers = null;
                    }  //if
                    return null;
                }  //cancelled?
            } //workers all done.
            calibrateBufferedImageWorkers = null;
        }  //Needs type conversions.
        
        //Clean up and get out.
        targetFloats = null;  //Frees up some memory
        flatFloats = null;
        biasFloats = null;
        targetShorts = null;
        flatShorts = null;
        biasShorts = null;
        //All done
        setProgress(100);  //Done!
        // This is the array passed in. When overwriteTarget is set, the calibrated data is in its
        // BufferedImage.
        return targetFrame;  //returns target, which is the answer
    }

    @Override
    public void done() {
        // A failure inside calibrate() is reported. An interrupt is ignored silently.
        try {
            get();
        } catch (InterruptedException ignore) {
        } catch (java.util.concurrent.ExecutionException e) {
            ModuleErrorDialog.showModuleError(e, new String("BiasFlatCalibrator"));
        } catch (CancellationException e) {
            //This can happen if user hit cancel button while doing this stage
        }
    }

    @Override
    protected Object doInBackground() {
        return calibrate();
    }

}
