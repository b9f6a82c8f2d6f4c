/*
 * Runs in the background as a SwingWorker that turns a two- or three-dimensional int array into a
 * BufferedImage of 32-bit samples plus its maximum level. convert() splits the rows into one slice
 * per available processor and submits a worker for each to the primary executor. The workers read
 * data2D or data3D, width, channels, pixelStride, offset, scale and applyInverseScale straight
 * from this object and write into its pixels array, so these fields must all be set before
 * submission. The converter then polls the workers, reports progress from the first slice, and
 * wraps the filled array in a raster.
 */
package com.dalrivio.fitsConvertors;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.tools.RasterImageFactory;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferInt;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.WritableRaster;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

public class ThirtyTwoBitsFitsConverter extends SwingWorker {

    // Auxiliary properties

    private static final long INTEGER_MASK = 4_294_967_295L; // for 0xFFFF_FFFF
    /**
     * Highest unsigned 32-bit value, 4294967295; inputs above it are clamped to it.
     */
    private static final long INTEGER_LEVEL = (long) Math.pow(2.0, 32.0) - 1L;
    /**
     * 4294967296, subtracted from values above Integer.MAX_VALUE so the int keeps the same low 32
     * bits.
     */
    private static final long INTEGER_LEVEL2 = (long) Math.pow(2.0, 32.0);

    // Main properties

    private Object data;

    /**
     * Added to scale times each raw sample by the workers.
     */
    double offset;

    double scale;

    private int channelCount;

    /**
     * Interleaved output written by all workers at once; each worker writes only the rows of its
     * own slice.
     */
    int[] pixels;

    int width;

    /**
     * Raw input cast from data in convert(); set before the workers start and cleared once they
     * finish.
     */
    int[][] data2D;
    int[][][] data3D;

    /**
     * Number of output bands, 1 or 3, used by ColorIntWorker as the number of planes to read.
     */
    int channels;
    /**
     * Samples per row, channels times width; the raster uses it as the scanline stride.
     */
    int pixelStride;

    boolean applyInverseScale;

    private boolean grayscale;

    /**
     * Only stores the arguments; the cast of data happens in convert(), where channels 2 means
     * int[][], 3 means int[][][], and any other value cancels the conversion.
     */
    protected ThirtyTwoBitsFitsConverter(Object data, double offset, double scale, int channels, boolean inverse, boolean grayscaleImage) {
        
        super();
        
        this.data = data;
        
        this.offset = offset;
        
        this.scale = scale;
        
        this.channelCount = channels;
        
        this.applyInverseScale = inverse;
        
        this.grayscale = grayscaleImage;

    }
    
    /**
     * Returns null when cancelled, on a worker failure or on an unsupported layout; otherwise it
     * returns the image and the maximum level.
     */
    protected Object[] convert() {
        
        if (isCancelled()) {
            return null;
        }
        
        setProgress(0);
        
        Object[] returned = null;
        
        BufferedImage newImage = null;
        
        if (this.channelCount == 2) { // Mono

             
            // Local properties
            
            int height;
            int elementNumberOrArea;
            int bands;
            
            Object dimensionBandsIndex;
            int[] bandsOffset;
            
            int pixelStride;
            
            DataBufferInt bufferInt;
            WritableRaster raster;
            
            ColorModel colorModel;
                    
            data2D = (int[][]) data;
            
            // Drops the untyped reference so data2D is the only field left holding the input.
            data = null;
            
            // raster image
            this.width = data2D[0].length;
            
            height = data2D.length;
            elementNumberOrArea = width * height;

            // not necessary, just a way to refer to element zero of the bandsOffset
            bands = 1;
            
            bandsOffset = new int[]{0};
            // This local shadows the field, so the mono branch leaves this.pixelStride and
            // this.channels unchanged; for one band it equals width.
            pixelStride = bands * width;
            
            pixels = new int[elementNumberOrArea];
            // end local properties
            
            // Define row slices, one per worker
            int processorNumber = AstroPixelProcessor.noProcAvailable;

            int[][] rowIndex = new int[processorNumber][2];
            // The +1 makes the slices cover every row: height 10 over 4 slices gives step 3 and
            // slices [0,3), [3,6), [6,9), [9,10); with height 2 and 4 slices, the last slices
            // start at or past height, so their workers write nothing.
            int step = (height / processorNumber) + 1;

            for (int k = 0; k < processorNumber; k++) {
                
                rowIndex[k][0] = step * k;
                rowIndex[k][1] = (step * k) + step;
                
                if (rowIndex[k][1] > height) {
                    rowIndex[k][1] = height;
                }
            }

            if (isCancelled()) {
                return null;
            }
            
            setProgress(10);
            
            MonoIntWorker[] tasks = new MonoIntWorker[processorNumber];

             // The Future returned by submit is not kept; each task is tracked through its own
             // isDone, getProgress, cancel and get.
             for(int k = 0; k < processorNumber; k++) {
                tasks[k] = new MonoIntWorker(this, rowIndex[k][0], rowIndex[k][1]);
                AstroPixelProcessor.primaryExecutor.submit(tasks[k]);
            }

            for (int k = 0; k < processorNumber; k++) {
                // Polls every millisecond; an InterruptedException is swallowed, so only cancel()
                // on this converter stops the wait.
                while (!tasks[k].isDone()) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException ex) {
                        // keep waiting
                    }

                    if (isCancelled()) {

                        // Cancels every worker still running before returning null, so none keeps
                        // writing into pixels.
                        for (int m = 0; m < tasks.length; m++) {
                            if (tasks[m] != null && !tasks[m].isDone()) {
                                tasks[m].cancel(true);
                            }
                            tasks[m] = null; // garbage collection
                        }

                        dimensionBandsIndex = null;
                        colorModel = null;

                        return returned;
                    }

                    // the first slice drives the displayed progress
                    if (k == 0) {
                        // A slice at progress 50 gives 10 + 42.5, reported as 52; at 100 it
                        // reaches 95.
                        setProgress((int) (10 + 0.85 * tasks[k].getProgress()));
                    }

                }

                try {
                    // get() rethrows the worker's failure; any failure cancels this converter, so
                    // the check after the loop returns null.
                    tasks[k].get();
                    tasks[k] = null; // garbage collection   
                } catch (InterruptedException ex) {
                    cancel(true);
                } catch (ExecutionException exE) {
                    ModuleErrorDialog.showModuleError(exE, new String("ConverterWorkerMono"));
                    cancel(true);
                } catch (CancellationException cEx) {
                    cancel(true);
                }

            }

            dimensionBandsIndex = null;
            
            if (isCancelled()) {
                return null;
            }

            data2D = null; // no more needed

            // Create int buffered image
            bufferInt = new DataBufferInt(pixels, elementNumberOrArea);
            pixels = null;
            
            // The fourth argument is the pixel stride in samples (the band count) and the fifth
            // the scanline stride, so for mono each row holds width ints.
            raster = WritableRaster.createWritableRaster(
                                new PixelInterleavedSampleModel(
                                    DataBuffer.TYPE_INT, width, height, 
                                    bands, pixelStride, bandsOffset), 
                                    bufferInt, null);
                        
            bufferInt = null; // prepare garbage collection
            colorModel = null; // prepare garbage collection
            
            newImage = RasterImageFactory.createGrayImage(raster);

            raster = null; // prepare garbage collection
            colorModel = null; // prepare garbage collection

        } else if (this.channelCount == 3) { // Color
            
            // Local properties
            
            int height;
            int elementNumberOrArea;
            int bands;
            
            Object dimensionBandsIndex;
            int[] bandsOffset;
            
            DataBufferInt bufferInt;
            WritableRaster raster;
            
            ColorModel colorModel;
            
            data3D = (int[][][]) data;
            
            data = null; // no more needed
            
            // cube image
            this.width = data3D[0][0].length;
            
            height = data3D[0].length;
            
            elementNumberOrArea = width * height;
            bands = data3D.length;
            
            // Only exactly three planes without grayscale keep three bands; four planes, for
            // example, give one band and an area of width times height.
            if (this.grayscale || bands != 3) {
                bands = 1;
            }
            
            elementNumberOrArea *= bands;
            
            bandsOffset = new int[bands];
            
            for(int k = 0; k < bands; k++) {
                bandsOffset[k] = k;
            }
            
            // Set on the fields before the workers are submitted, since ColorIntWorker reads them.
            this.channels = bands;
            this.pixelStride = this.channels * width;
                        
            pixels = new int[elementNumberOrArea];
            // end local properties

            
            // Define row slices, one per worker
            int processorNumber = AstroPixelProcessor.noProcAvailable;

            int[][] rowIndex = new int[processorNumber][2];
            int step = (height / processorNumber) + 1;

            for (int k = 0; k < processorNumber; k++) {
                rowIndex[k][0] = step * k;
                rowIndex[k][1] = (step * k) + step;

                if (rowIndex[k][1] > height) {
                    rowIndex[k][1] = height;
                }
            }

            if (isCancelled()) {
                return null;
            }
            
            setProgress(10);
            
            ColorIntWorker[] tasks = new ColorIntWorker[processorNumber];

            for(int k = 0; k < processorNumber; k++) {
                tasks[k] = new ColorIntWorker(this, rowIndex[k][0], rowIndex[k][1]);

                AstroPixelProcessor.primaryExecutor.submit(tasks[k]);
            }

            
            for (int k = 0; k < processorNumber; k++) {
                while (!tasks[k].isDone()) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException ex) {
                        // keep waiting
                    }

                    if (isCancelled()) {

                        for (int m = 0; m < tasks.length; m++) {
                            if (tasks[m] != null && !tasks[m].isDone()) {
                                tasks[m].cancel(true);
                            }
                            tasks[m] = null; // garbage collection
                        }

                        dimensionBandsIndex = null;
                        colorModel = null;

                        return returned;
                    }

                    // the first slice drives the displayed progress
                    if (k == 0) {
                        setProgress((int) (10 + 0.85 * tasks[k].getProgress()));
                    }

                }

                try {
                    tasks[k].get();
                    tasks[k] = null; // garbage collection   
                } catch (InterruptedException ex) {
                    cancel(true);
                } catch (ExecutionException exE) {
                    ModuleErrorDialog.showModuleError(exE, new String("ConverterWorkerColor"));
                    cancel(true);
                } catch (CancellationException cEx) {
                    cancel(true);
                }

            }

            dimensionBandsIndex = null;
           
            if (isCancelled()) {
                return null;
            }

            data3D = null; // no more needed
            
            // Create int buffered image
            bufferInt = new DataBufferInt(pixels, elementNumberOrArea);
            pixels = null;
            
            // With width 4 and 3 bands, each pixel spans 3 ints at band offsets 0, 1 and 2, and
            // each row spans 12 ints.
            raster = WritableRaster.createWritableRaster(
                                    new PixelInterleavedSampleModel(
                                    DataBuffer.TYPE_INT, width, height, 
                                    channels, pixelStride, bandsOffset),
                                    bufferInt, null);
                        
            bufferInt = null; // prepare garbage collection
            colorModel = null; // prepare garbage collection
            
            // An sRGB image is built only for three bands without grayscale; every other case
            // becomes a gray image.
            if (!this.grayscale && bands == 3) {
                newImage = RasterImageFactory.createSRGBImage(raster);
            } else {
                newImage = RasterImageFactory.createGrayImage(raster);
            }

            raster = null; // prepare garbage collection
            colorModel = null; // prepare garbage collection

        } else { // unsupported data layout
            // Cancelling here makes the following check return null for an unsupported channel
            // count.
            cancel(true);
        }
        
        if (isCancelled()) {
            return null;
        }
         
        setProgress(100);
        
        returned = new Object[2];
        
        returned[0] = newImage;
        newImage = null; // prepare garbage collection

        // Maximum level 4294967295 as a Double, the top of the unsigned 32-bit range.
        returned[1] = Math.pow(2.0, 32.0) - 1.0;

        return returned;
    }
    
    /**
     * Runs after doInBackground ends; get() rethrows a failure of convert() for the error dialog,
     * and the large arrays are then released.
     */
    @Override
    public void done() {
        
        try {
            this.get();
        } catch (InterruptedException ex) {
            // do nothing
        } catch (ExecutionException exE) {
            ModuleErrorDialog.showModuleError(exE, new String("ThirtytwoBitsFitsConverter"));
        } catch (CancellationException cEx) {
            // do nothing
        }
        
        // must be instanced when call this instance again
        this.data = null;
        this.pixels = null;
        
        this.data2D = null;
        this.data3D = null;
    }

    @Override
    protected Object doInBackground() {
        return convert();
    }

    // Auxiliary inherits methods

    /**
     * Clamps the value to the unsigned 32 bits range and stores it in the bits of an int.
     */
    static int clampToInt(double input) {

        // Clamps to 0..4294967295 first, so 5e9 becomes 4294967295 and a negative input becomes 0.
        if (input > INTEGER_LEVEL) {
            input = (double) INTEGER_LEVEL;
        } else if (input < 0.0d) {
            input = 0.0d;
        }
        
        // Values above Integer.MAX_VALUE wrap to negative ints with the same bits: 3000000000
        // becomes -1294967296.
        if (input > Integer.MAX_VALUE) {
            input -= INTEGER_LEVEL2;
        }
        
        // The cast truncates any fraction toward zero.
        return (int) input;
        
    }
}
