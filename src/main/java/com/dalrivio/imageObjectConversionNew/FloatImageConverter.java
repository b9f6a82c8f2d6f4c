package com.dalrivio.imageObjectConversionNew;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.statistics.Statistics;

import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferFloat;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.WritableRaster;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Rescales the image in state[1] into a 32 bit float raster whose values run up to currentMax. The
 * scale factor depends on both the image's present maximum and the target. When no change is
 * needed the method returns early and leaves state untouched, with no call to scaleArrays.
 */
class FloatImageConverter implements Callable
{
    private final Object[] state;
    private static float        maxFloatLevel = (float) Math.pow(2.0, 32.0) - 1.0F;
    private float               currentMax;


    /**
     * IMAGE CONVERSION FUNCTION
     * @param state Object [] containing class state
     * @param currentMax the maximum level the converted data is scaled to
     */
    protected FloatImageConverter(Object[] state, float currentMax)
    {
        this.state = state;
        this.currentMax = currentMax;
    }


    /**
     * Method convert normalizes images to the floating-point range [0 - currentMax]
     * @return null
     */
    public Void convert()
    {
        float currentImageMax = (float) Statistics.maxImageValue(state);
        float scaleFactor = 1.00f;
        /*
          Check maximum current level first before processing
        */
        if(currentImageMax == currentMax){  // checks whether image data is ALREADY normalized
            ConsolePanel.writeLine("IMAGE CONVERTER: image conversion not needed, data is already normalized...");
            return null;
        } else {  // DIFFERENT MAX, NOT NORMALIZED
            /*
              Many possibilities here, need to cover them all
            */
            if(currentMax == 1.00f){  // target max is 1
                if(currentImageMax <= 1.00f){  // current image max is also 1 (nothing to do, data is already normalized)
                    return null;
                } else {  // current data is NOT normalized
                    if (currentImageMax > 2.0f && currentImageMax <= 65535.0f){
                        scaleFactor = 65535.0f / currentMax;
                    }else {
                        scaleFactor = (currentImageMax / currentMax);
                    }
                }
            } else if (currentMax == 65535.0f) {  // target max is 65535
                if(currentImageMax <= 1.00f){  // current image max is 1 (need to SCALE UP data)
                     // For example, a factor of 1/65535 turns a sample of 0.5 into 32767.5.
                     scaleFactor = 1.00f / currentMax;
                } else if (currentImageMax > 1.00f && currentImageMax <= 65535.0f){  // current image max is already correct (nothing to do)
                     // Data already within 1..65535 is left as is, and state[23] is not updated.
                     return null;
                } else if (currentImageMax > 65535.0f) {   // current image max is greater than 65535 (need to SCALE DOWN data)
                     scaleFactor = (currentImageMax / currentMax);
                }
            } else if (currentMax == maxFloatLevel) {  // target max is the 32 bit level
                if(currentImageMax <= 1.00f){  // current image max is 1.00 (need to SCALE UP data)
                     // Data up to 1 is multiplied by currentMax, and 16 bit data is divided by
                     // 65535/currentMax so that 65535 maps onto currentMax.
                     scaleFactor = 1.00f / currentMax;
                } else if(currentImageMax > 1.00f && currentImageMax <= 65535.0f){  // current image max is 1..65535 (need to SCALE UP data)
                     scaleFactor = 65535.0f / currentMax;
                } else if (currentImageMax > 65535.0f) {   // current image max is greater than 65535
                     scaleFactor = (currentImageMax / currentMax);
                }
            } else {
                // Any other target maps the present maximum onto currentMax; e.g. a maximum of
                // 1000 with a target of 100 gives a factor of 10.
                scaleFactor = (currentImageMax / currentMax);
            }
            /*
              The following variables are used for the worker threads
              Input variables
            */
            BufferedImage             image           = (BufferedImage) state[1];
            WritableRaster            raster          = image.getRaster();  // This is the input raster
            int                       height          = image.getHeight();
            int                       width           = image.getWidth();
            int                       pixelCount      = height * width;
            int                       numBands        = raster.getNumBands();
            int[]                     bandOffsets     = new int[numBands];
            for(int band = 0; band < numBands; band++){
                // Same interleaved layout as the integer raster: band b of pixel (x, y) sits at
                // (y*width + x)*numBands + b.
                bandOffsets[band] = band; // Set the band offsets
            }
            /*
                    Create the new data buffer using DataBufferFloat for 32 bit floating-point images,
                    with the pixel interleaved sample model for the output raster
             */
            DataBuffer dataBuffer = new DataBufferFloat(pixelCount * numBands);
            PixelInterleavedSampleModel newSampleModel = new PixelInterleavedSampleModel(DataBuffer.TYPE_FLOAT, width, height, numBands, width * numBands, bandOffsets);
            WritableRaster outputRaster = WritableRaster.createWritableRaster(newSampleModel, dataBuffer, null); // create the new raster object
            // Returning here leaves state untouched and submits no work.
            if(Thread.currentThread().isInterrupted()){
                return null;
            }
            /*
                    Split the rows among the worker threads
             */
            int workerCount = AstroPixelProcessor.threadCount;
            // Contiguous row blocks, the first rem of them one row longer; e.g. 10 rows over 4
            // workers give [0,3), [3,6), [6,8), [8,10).
            int div = height / workerCount;
            int rem = (int)((float) height % (float) workerCount);
            int[][] rowLimits = new int[workerCount][2];
            for(int z = 0; z < workerCount; z++){
                if(z == 0){
                    rowLimits[z][0] = 0;   /* start index */
                } else {
                    rowLimits[z][0] = rowLimits[z - 1][1];  /* start index */
                }
                if(rem > 0){
                    rowLimits[z][1] = rowLimits[z][0] + div + 1;  /* end index */
                    rem--;
                } else {
                    rowLimits[z][1] = rowLimits[z][0] + div; /* end index */
                }
            }
            FloatConvertTask [] workerList = new FloatConvertTask[workerCount];
            Future<?> [] threadedObject = new Future<?>[workerCount];
            for(int z = 0; z < workerCount; z++){
                workerList[z] = new FloatConvertTask(this, rowLimits[z][0], rowLimits[z][1], raster, outputRaster, numBands, width, scaleFactor, currentMax);
                threadedObject[z] = AstroPixelProcessor.tertiaryExecutor.submit(workerList[z]);
            }
            // Any interrupt, cancellation or worker failure returns before state is changed, so
            // state[1] keeps the source image.
            for(int z = 0; z < workerCount; z++) {
                try {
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
                    Create new BufferedImage using the original buffered image model properties
             */
            ColorSpace rioColorSpace         = ((BufferedImage) state[1]).getColorModel().getColorSpace();
            boolean    rasterHasAlpha        = ((BufferedImage) state[1]).getColorModel().hasAlpha();
            boolean    rasterAlphaPremultify = ((BufferedImage) state[1]).getColorModel().isAlphaPremultiplied();
            int        rasterTransparency    = ((BufferedImage) state[1]).getColorModel().getTransparency();
            ComponentColorModel newColorModel = new ComponentColorModel(rioColorSpace, rasterHasAlpha, rasterAlphaPremultify, rasterTransparency, outputRaster.getDataBuffer().getDataType());
            BufferedImage outputImage = new BufferedImage(newColorModel, outputRaster, false, new Properties());
            /*
                Myke sure first image element (BufferedImage) is updated with new image
            */
            state[1] = outputImage;    // update the image
            /*
                Myke sure we update the maximum pixel value in the array
            */
            state[23] = (double) currentMax;
            /*
                Reset Null Pixels because it is now zero
            */
            int[] ret = new int[4];
            // A fresh four-element array of zeros replaces state[15].
            state[15] = ret;
            ret = null;
            /*
                Now that we have the new image, remap the pixel data
            */
            outputRaster = null;  // myke sure the outputRaster is NULL
            // Runs after state[1] and state[23] hold the new values, and passes the same factor
            // that was applied to the pixels.
            ImageObjectConverter.scaleArrays(state, scaleFactor);
            return null;
        }
    }


    /**
     * Runs the conversion
     * @return null
     */
    @Override
    public Object call() {
        return this.convert();
    }
} /* END CLASS FloatImageConverter */
