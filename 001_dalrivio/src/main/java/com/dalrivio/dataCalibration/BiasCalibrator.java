/*
 * Runs a bias calibration from images[1] into outputImages[1] by splitting the image rows into one
 * range per configured thread and handing each range to a row worker on the shared primary
 * executor. The worker type follows the source buffer: direct float or unsigned-short arrays when
 * both rasters use pixel-interleaved sample models, otherwise a generic BufferedImage worker.
 * calibrate runs on this task's own background thread, waits for the workers in submission order,
 * forwards the first worker's progress, and cancels every unfinished worker if it is interrupted
 * or any worker fails. On success it returns the images array it was given.
 */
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
 * BiasCalibrator calibrates bias frames by manipulating pixel values, supporting
 * different data types like floats and shorts.
 */
public class BiasCalibrator extends SwingWorker {
    /**
     * Mask for short to represent 16-bit unsigned integers.
     */
    private static final int SHORT_MASK = 0xFFFF;
    
    /**
     * Only element 1 of each array is read by this class, and the images array itself is the
     * task's result.
     */
    Object []images, outputImages;
    /**
     * Backing arrays of the two rasters, set only on the matching interleaved path and cleared
     * after a successful run.
     */
    float []sourceFloats, outputFloats;
    short []sourceShorts, outputShorts;
    /**
     * width, height and the band counts are set by calibrate before any worker is created; mode,
     * level, gain and offset are only stored by this class, whose workers are handed the whole
     * instance.
     */
    int width, height, sourceBands, outputBands, mode, level, gain, offset;
    boolean sourceNormalized, outputNormalized;
    /**
     * Reset to 0 at the start of every calibrate; nothing in this class raises it, and getCount
     * returns whatever it holds.
     */
    int count;
    /**
     * Like the normalized flags, these bounds are stored here and not read by this class's own
     * methods.
     */
    double lowScale, highScale;
    
    /**
     * Constructs an instance of BiasCalibrator.
     * 
     * @param images the source images
     * @param outputImages the output images
     * @param sourceNormalized the source normalized flag
     * @param outputNormalized the output normalized flag
     * @param lowScale the low scale value
     * @param highScale the high scale value
     * @param mode the mode
     * @param level the level
     * @param gain the gain
     * @param offset the offset
     */
    public BiasCalibrator(
            Object[] images,
            Object[] outputImages,
            boolean sourceNormalized,
            boolean outputNormalized,
            double lowScale,
            double highScale,
            int mode,
            int level,
            int gain,
            int offset)
    {
        // All arguments are stored by reference; nothing is inspected until calibrate runs.
        this.images = images;
        this.outputImages = outputImages;
        this.sourceNormalized = sourceNormalized;
        this.outputNormalized = outputNormalized;
        this.lowScale = lowScale;
        this.highScale = highScale;
        this.mode = mode;
        this.level = level;
        this.gain = gain;
        this.offset = offset;
    }
    
    /**
     * Gets the count.
     * 
     * @return the count
     */
    public int getCount() {
        return count;
    }
    
    /**
     * Calibrates the images using the specified parameters.
     * 
     * @return the source images, or null if cancelled or interrupted
     */
    protected Object []calibrate() {
        int bandi = 1;
        // Data type and geometry come from images[1] only; the float and short paths cast
        // outputImages[1]'s buffer to the same buffer class, so a different buffer type there
        // would throw ClassCastException.
        int dataType = ((BufferedImage)images[1]).getRaster().getDataBuffer().getDataType();
        boolean sourcePixelInterleaved, outputPixelInterleaved;
        // Both rasters must be pixel-interleaved to use a direct-array path; otherwise even float
        // or short data goes to the generic BufferedImage worker.
        sourcePixelInterleaved = ((BufferedImage)images[1]).getRaster().getSampleModel() instanceof PixelInterleavedSampleModel;
        outputPixelInterleaved = ((BufferedImage)outputImages[1]).getRaster().getSampleModel() instanceof PixelInterleavedSampleModel;
        width = ((BufferedImage)images[1]).getSampleModel().getWidth();
        height = ((BufferedImage)images[1]).getSampleModel().getHeight();
        sourceBands = ((BufferedImage)images[1]).getRaster().getNumBands();
        outputBands = ((BufferedImage)outputImages[1]).getRaster().getNumBands();
        count = 0;
        // threadCount is read once and sets both the number of row ranges and the number of
        // workers.
        int c, noCpus = AstroPixelProcessor.threadCount;
        int step;
        int [][]rows = new int[noCpus][2];
        // The +1 keeps step * noCpus at or above height despite integer division, so every row
        // lands in a range: 1000 rows on 8 threads gives step 126 and ranges 0..126 through
        // 882..1000 after clamping. With fewer rows than threads the trailing ranges are empty,
        // e.g. height 3 on 8 threads gives step 1, and from c = 4 the start exceeds the clamped
        // end of 3.
        step = height / noCpus + 1;
        for(c = 0; c < noCpus; c++) {
            rows[c][0] = c * step;
            rows[c][1] = c * step + step;
            if(rows[c][1] > height)
                rows[c][1] = height;
        }
        
        /*
        Progress monitor:
            Setup 5
            Workers 94
            Cleanup 1
        */
        
        int progressStep = 5;
        
        if(dataType == DataBuffer.TYPE_FLOAT && sourcePixelInterleaved && outputPixelInterleaved) {
            // The arrays are placed in fields before any worker is created, since each worker
            // receives only this instance and its row bounds.
            sourceFloats = ((DataBufferFloat)((BufferedImage)images[1]).getRaster().getDataBuffer()).getData();
            outputFloats = ((DataBufferFloat)((BufferedImage)outputImages[1]).getRaster().getDataBuffer()).getData();
            BiasCalibratorFloatWorker []worker = new BiasCalibratorFloatWorker[noCpus];
            for(c = 0; c < noCpus; c++) {
                worker[c] = new BiasCalibratorFloatWorker(this, rows[c][0], rows[c][1]);
                AstroPixelProcessor.primaryExecutor.submit(worker[c]);
            }
            // Workers are collected strictly in submission order, polling every millisecond; one
            // that finishes early simply waits its turn.
            for(c = 0; c < noCpus; c++) {
                while(worker[c].isDone() == false) {
                    try {
                        Thread.sleep(1);
                    } catch(InterruptedException ex) {
                        // An interrupt while waiting cancels every worker not yet done and returns
                        // null at once, without cancelling this task itself.
                        if(worker != null) {
                            for(int i = 0; i < noCpus; i++)
                                if(worker[i] != null) {
                                    if(worker[i].isDone() == false)
                                        worker[i].cancel(true);
                                    worker[i] = null;
                                }
                            worker = null;
                        }
                        return null;
                    }
                    // Only worker 0 drives the bar, mapped into 5..99: worker progress 50 shows as
                    // (int)(5 + 47) = 52 and 100 shows as 99; after worker 0 is collected the bar
                    // stays there until the final 100.
                    if(c == 0)
                        setProgress((int)(5.0 + 0.94 * worker[c].getProgress()));
                }
                try {
                    // The worker is already done, so get returns at once; it rethrows the worker's
                    // failure or cancellation, and each of those cancels this task.
                    worker[c].get();
                    worker[c] = null;
                }
                catch(InterruptedException ex) {
                    cancel(true);
                }
                catch(ExecutionException ex) {
                    cancel(true);
                }
                catch(CancellationException ex) {
                    cancel(true);
                }
                // Cancellation, from a worker failure above or from outside, is checked only
                // between workers; the rest are then cancelled and null is returned instead of the
                // images.
                if(isCancelled()) {
                    if(worker != null) {
                        for(int i = 0; i < noCpus; i++)
                            if(worker[i] != null) {
                                if(worker[i].isDone() == false)
                                    worker[i].cancel(true);
                                worker[i] = null;
                            }
                        worker = null;
                    }
                    return null;
                }
            }
            worker = null;
        }
        else if(dataType == DataBuffer.TYPE_USHORT && sourcePixelInterleaved && outputPixelInterleaved) {
            // Same submit-and-wait scheme as the float path, over the raw 16-bit arrays of both
            // rasters.
            sourceShorts = ((DataBufferUShort)((BufferedImage)images[1]).getRaster().getDataBuffer()).getData();
            outputShorts = ((DataBufferUShort)((BufferedImage)outputImages[1]).getRaster().getDataBuffer()).getData();
            BiasCalibratorShortWorker []worker = new BiasCalibratorShortWorker[noCpus];
            for(c = 0; c < noCpus; c++) {
                worker[c] = new BiasCalibratorShortWorker(this, rows[c][0], rows[c][1]);
                AstroPixelProcessor.primaryExecutor.submit(worker[c]);
            }
            for(c = 0; c < noCpus; c++) {
                while(worker[c].isDone() == false) {
                    try {
                        Thread.sleep(1);
                    } catch(InterruptedException ex) {
                        if(worker != null) {
                            for(int i = 0; i < noCpus; i++)
                                if(worker[i] != null) {
                                    if(worker[i].isDone() == false)
                                        worker[i].cancel(true);
                                    worker[i] = null;
                                }
                            worker = null;
                        }
                        return null;
                    }
                    if(c == 0)
                        setProgress((int)(5.0 + 0.94 * worker[c].getProgress()));
                }
                try {
                    worker[c].get();
                    worker[c] = null;
                }
                catch(InterruptedException ex) {
                    cancel(true);
                }
                catch(ExecutionException ex) {
                    cancel(true);
                }
                catch(CancellationException ex) {
                    cancel(true);
                }
                if(isCancelled()) {
                    if(worker != null) {
                        for(int i = 0; i < noCpus; i++)
                            if(worker[i] != null) {
                                if(worker[i].isDone() == false)
                                    worker[i].cancel(true);
                                worker[i] = null;
                            }
                        worker = null;
                    }
                    return null;
                }
            }
            worker = null;
        }
        else {
            // No arrays are extracted on this path; each worker gets only this instance and its
            // rows, and progress is mapped into 5..99 as in the other paths.
            BiasCalibratorBufferedImageWorker []worker = new BiasCalibratorBufferedImageWorker[noCpus];
            for(c = 0; c < noCpus; c++) {
                worker[c] = new BiasCalibratorBufferedImageWorker(this, rows[c][0], rows[c][1]);
                AstroPixelProcessor.primaryExecutor.submit(worker[c]);
            }
            for(c = 0; c < noCpus; c++) {
                while(worker[c].isDone() == false) {
                    try {
                        Thread.sleep(1);
                    } catch(InterruptedException ex) {
                        if(worker != null) {
                            for(int i = 0; i < noCpus; i++)
                                if(worker[i] != null) {
                                    if(worker[i].isDone() == false)
                                        worker[i].cancel(true);
                                    worker[i] = null;
                                }
                            worker = null;
                        }
                        return null;
                    }
                    if(c == 0)
                        setProgress((int)(worker[c].getProgress() * 0.94 + 5.0));
                }
                try {
                    worker[c].get();
                    worker[c] = null;
                }
                catch(InterruptedException ex) {
                    cancel(true);
                }
                catch(ExecutionException ex) {
                    cancel(true);
                }
                catch(CancellationException ex) {
                    cancel(true);
                }
                if(isCancelled()) {
                    if(worker != null) {
                        for(int i = 0; i < noCpus; i++)
                            if(worker[i] != null) {
                                if(worker[i].isDone() == false)
                                    worker[i].cancel(true);
                                worker[i] = null;
                            }
                        worker = null;
                    }
                    return null;
                }
            }
            worker = null;
        }
        // Reached only after every worker was collected; the early returns above leave these
        // fields holding the raster arrays.
        sourceFloats = null;
        outputFloats = null;
        sourceShorts = null;
        outputShorts = null;
        // The final step of the progress budget is reported only after all workers finished.
        setProgress(100);
        return images;
    }
    
    /**
     * Called when the calibration task is complete. Handles exceptions.
     */
    @Override
    public void done() {
        // Worker failures do not arrive here as ExecutionException, because calibrate catches them
        // and cancels this task, making get throw CancellationException; the dialog shows only
        // exceptions thrown by calibrate itself, such as a failed cast of an image.
        try {
            get();
        }
        catch(InterruptedException ex) {
        }
        catch(ExecutionException ex) {
            ModuleErrorDialog.showModuleError(ex, new String("BiasCalibrator"));
        }
        catch(CancellationException ex) {
        }
    }
    
    /**
     * Executes the calibration in the background.
     * 
     * @return the source images, or null if cancelled or interrupted
     */
    @Override
    protected Object doInBackground() {
        // Yields the images array on success and null after an interrupt or a cancellation.
        return calibrate();
    }
}
