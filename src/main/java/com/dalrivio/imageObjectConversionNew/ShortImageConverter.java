/*
 * Converts the image in state[1] into a 16-bit unsigned, pixel-interleaved image whose samples
 * span 0 to 65535. The source peak comes from state[23], or from a scan of every sample, and its
 * ratio to 65535 becomes the divisor that each ShortConvertTask applies to its own block of rows
 * on the tertiary executor. Once all tasks finish, the new image replaces state[1], state[23]
 * becomes 65535, state[15] gets a fresh zeroed four-element array, and
 * ImageObjectConverter.scaleArrays gets the same factor. An interrupt or a task failure returns
 * early, before state is written.
 */
package com.dalrivio.imageObjectConversionNew;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.tools.PowerUtil;

import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferUShort;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.WritableRaster;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

class ShortImageConverter implements Callable
{
    private final Object[] state;
    /**
     * 2^16 − 1 = 65535 is both the clamp for every output sample and the maximum recorded in
     * state[23].
     */
    static final float          shortLevel = (float) (PowerUtil.power(2.0, 16.0) - 1.0);


    /**
     * IMAGE CONVERSION FUNCTION
     * @param state Object [] containing class state
     */
    protected ShortImageConverter(Object[] state)
    {
        // The array is held by reference, so convert writes its results straight into the caller's
        // state.
        this.state = state;
    }


    /**
     * Method convert normalizes images to 16 bits short range [0 - 65,535]
     * @return null
     */
    public Void convert()
    {
        /*
          Invariant converter variables
        */
        final BufferedImage             image           = (BufferedImage) state[1];
        final WritableRaster            raster          = image.getRaster();  // This is the input raster
        final int                       height          = image.getHeight();
        final int                       width           = image.getWidth();
        final int                       pixelCount      = height * width;
        final int                       numBands        = raster.getNumBands();
        // Offsets 0..numBands-1 with a scanline stride of width*numBands keep each pixel's bands
        // adjacent; with 3 bands, band b of pixel (x,y) sits at y*width*3 + x*3 + b.
        final int[]                     bandOffsets      = new int[numBands];
        /*
          Initialize band offsets
        */
        for(int band = 0; band < numBands; band++){
            bandOffsets[band] = band; // Set the band offsets
        }
        float maximumCurrentLevel = 0;
        if(state[23] != null) {
            // A non-null state[23] is a Double, unboxed and then narrowed to float; the scan below
            // runs only when it is absent.
            maximumCurrentLevel = (float) (double) state[23];
        } else {
            /*
              Single-threaded search for maximum current level
            */
            for(int band = 0; band < numBands; band++){
                for(int row = 0; row < height; row++){
                    for(int col = 0; col < width; col++){
                        final float sampleValue = raster.getSampleFloat(col, row, band);
                        if(sampleValue > maximumCurrentLevel){
                            maximumCurrentLevel = sampleValue;
                        }
                    }
                }
            }
            // The floor of 1 keeps scaleFactor above zero, so an all-zero or all-negative image
            // gives a divisor of 1/65535 rather than 0.
            if(maximumCurrentLevel < 1.00){
                maximumCurrentLevel = 1.00f;
            }
        }
        /*
          Create the new data buffer using DataBufferUShort for 16 bit images
        */
        DataBuffer outputBuffer = new DataBufferUShort(pixelCount * numBands);

        PixelInterleavedSampleModel newSampleModel = new PixelInterleavedSampleModel(DataBuffer.TYPE_USHORT, width, height, numBands, width * numBands, bandOffsets);
        WritableRaster outputRaster = WritableRaster.createWritableRaster(newSampleModel, outputBuffer, null);

        // For example, a peak of 4095 gives about 0.0625, so a sample of 4095 divided by it
        // becomes 65535 and a sample of 2048 becomes 32775 after truncation.
        final float scaleFactor = maximumCurrentLevel / shortLevel;
        /*
          Split the rows among the worker threads
        */
        if(Thread.currentThread().isInterrupted()){
            return null;
        }
        int workerCount = AstroPixelProcessor.threadCount;
        int div = height / workerCount;
        // The first height % workerCount ranges get one extra row; height 10 with 4 workers gives
        // div 2, rem 2 and the ranges [0,3), [3,6), [6,8), [8,10).
        int rem = (int)((float) height % (float) workerCount);
        int[][] rowLimits = new int[workerCount][2];
        for(int z = 0; z < workerCount; z++){
            if(z == 0){
                rowLimits[z][0] = 0;   /* start index */
            } else {
                // Each start equals the previous end, so the ranges are contiguous and cover every
                // row.
                rowLimits[z][0] = rowLimits[z - 1][1];  /* start index */
            }
            if(rem > 0){
                rowLimits[z][1] = rowLimits[z][0] + div + 1;  /* end index */
                rem--;
            } else {
                rowLimits[z][1] = rowLimits[z][0] + div; /* end index */
            }
        }
        ShortConvertTask[] workerList = new ShortConvertTask[workerCount];
        Future<?>[] threadedObject = new Future<?>[workerCount];
        for(int z = 0; z < workerCount; z++){
            // Every task reads the shared source raster but writes only its own rows of
            // outputRaster.
            workerList[z] = new ShortConvertTask(this, rowLimits[z][0], rowLimits[z][1], raster, outputRaster, numBands, width, scaleFactor);
            threadedObject[z] = AstroPixelProcessor.tertiaryExecutor.submit(workerList[z]);
        }
        for(int z = 0; z < workerCount; z++) {
            try {
                // Waits in submission order; an interrupt, a cancellation or a failed task sets
                // the interrupt flag, and the check below then returns.
                threadedObject[z].get();
                threadedObject[z] = null;
                workerList[z] = null;
            } catch (InterruptedException | CancellationException ignored) {
                Thread.currentThread().interrupt();
            } catch (ExecutionException err) {
                ModuleErrorDialog.showModuleError(err, "ConvertPixelsWorker");
                Thread.currentThread().interrupt();
            }
            if(Thread.currentThread().isInterrupted()){
                return null;
            }
        }
        /*
                Create new BufferedImage using the original buffered image properties
         */
        ColorSpace rioColorSpace         = image.getColorModel().getColorSpace();
        boolean    rasterHasAlpha        = image.getColorModel().hasAlpha();
        boolean    rasterAlphaPremultify = image.getColorModel().isAlphaPremultiplied();
        int        rasterTransparency    = image.getColorModel().getTransparency();
        // Keeps the source's color space, alpha and transparency but takes the USHORT data type
        // from the output buffer so the model matches the new raster.
        ComponentColorModel newColorModel = new ComponentColorModel(rioColorSpace, rasterHasAlpha, rasterAlphaPremultify, rasterTransparency, outputRaster.getDataBuffer().getDataType());
        BufferedImage outputImage = new BufferedImage(newColorModel, outputRaster, false, new Properties());
        /*
                Update image and maximum pixel value in the array
        */
        state[1]  = outputImage;   // update the image
        // Stored as a Double so that a later conversion can unbox it the same way the read above
        // does.
        state[23] =  (double) ShortImageConverter.shortLevel;  // Force maximum pixel value to be what we want..
        /*
                Reset Null Pixels because it is now zero
         */
        int[] ret = new int[4];
        state[15] = ret;
        ret = null;
        outputRaster = null;
        // The divisor used for the pixels is passed on unchanged.
        ImageObjectConverter.scaleArrays(state, scaleFactor);
        return null;
    }



    /**
     * Runs the conversion
     * @return null
     */
    @Override
    public Object call() {
        // Lets the converter be submitted as a Callable; the result is always null.
        return this.convert();
    }
} /* END CLASS ShortImageConverter */
