package com.dalrivio.imageObjectConversionNew;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.tools.PowerUtil;

import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferInt;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.WritableRaster;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Converts the image in state[1] to a 32 bit integer raster in which the current maximum maps onto
 * integerLevel, then writes the new image and level back into state. It reads state[1] (a
 * BufferedImage) and state[23] (a Double or null), and writes state[1], state[23] and state[15].
 */
class IntegerImageConverter implements Callable
{
    private final Object[] state;
    static final double         integerLevel   = PowerUtil.power(2.0, 32.0) - 1.0;   /* possible range: 4,294,967,295 (32 bits integer) */
    /**
     * Exactly 2^32 = 4,294,967,296, one more than integerLevel. Subtracting it turns an unsigned
     * 32 bit value into the int with the same bit pattern.
     */
    static final long           INTEGER_LEVEL2 = (long) Math.pow(2.0, 32.0);



    /**
     * IMAGE CONVERSION FUNCTION
     * @param state Object [] containing class state
     */
    protected IntegerImageConverter(Object[] state)
    {
        this.state = state;
    }


    /**
     * Method convert normalizes images to 32 bits integer range [0 - 4,294,967,295]
     * @return null
     */
    public Void convert()
    {
        /*
          Invariant converter variables
        */
        final BufferedImage             image            = (BufferedImage) state[1];
        final WritableRaster            raster           = image.getRaster();  // This is the input raster
        final int                       height           = image.getHeight();
        final int                       width            = image.getWidth();
        final int                       pixelCount       = height * width;
        final int                       numBands         = raster.getNumBands();
        final int[]                     bandOffsets      = new int[numBands];
        /*
          Initialize band offsets
        */
        for(int band = 0; band < numBands; band++){
            // Offsets 0..numBands-1 with a pixel stride of numBands give an interleaved layout.
            // Band b of pixel (x, y) sits at (y*width + x)*numBands + b; e.g. at width 100 with 3
            // bands, band 1 of pixel (2, 1) is element 307.
            bandOffsets[band] = band; // Set the band offsets
        }
        double maximumCurrentLevel = 0;
        // A stored level is used as is and must be a Double. Otherwise every sample of every band
        // is scanned.
        if(state[23] != null) {
            maximumCurrentLevel = (float) (double) state[23];
        } else {
            /*
              Single-threaded search for maximum current level
            */
            for(int band = 0; band < numBands; band++){
                for(int row = 0; row < height; row++){
                    for(int col = 0; col < width; col++){
                        final double sampleValue = raster.getSampleDouble(col, row, band);
                        if(sampleValue > maximumCurrentLevel){
                            maximumCurrentLevel = sampleValue;
                        }
                    }
                }
            }
            // A floor of 1.0 keeps scaleFactor above zero for an all-zero or all-negative image,
            // so the workers never divide by zero.
            if(maximumCurrentLevel < 1.00){
                maximumCurrentLevel = 1.00;
            }
        }
        /*
          Create the new data buffer using DataBufferInt if we are using 32 bit integer images
        */
        DataBuffer outputBuffer = new DataBufferInt(pixelCount * numBands);
        PixelInterleavedSampleModel newSampleModel = new PixelInterleavedSampleModel(DataBuffer.TYPE_INT, width, height, numBands, width * numBands, bandOffsets);
        WritableRaster outputRaster = WritableRaster.createWritableRaster(newSampleModel, outputBuffer, null);

        // Dividing by this maps maximumCurrentLevel onto integerLevel. For example, a maximum of
        // 65535 gives about 1.526e-5, and a 65535 sample becomes 4,294,967,295.
        final double scaleFactor = maximumCurrentLevel / integerLevel;
        // Returning here leaves state untouched and submits no work.
        if(Thread.currentThread().isInterrupted()){
            return null;
        }
        /*
          Split the rows among the worker threads
        */
        int workerCount = AstroPixelProcessor.threadCount;
        // Rows are dealt out in contiguous blocks, with the first rem blocks one row longer. For
        // example, 10 rows over 4 workers give [0,3), [3,6), [6,8), [8,10). The last end is always
        // height, and with fewer rows than workers the extra blocks are empty.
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
        IntegerConvertTask[] workerList = new IntegerConvertTask[workerCount];
        Future<?> [] threadedObject = new Future<?>[workerCount];
        for(int z = 0; z < workerCount; z++){
            workerList[z] = new IntegerConvertTask(this, rowLimits[z][0], rowLimits[z][1], raster, outputRaster, numBands, width, scaleFactor);
            threadedObject[z] = AstroPixelProcessor.tertiaryExecutor.submit(workerList[z]);
        }
        // Waits in submission order. An interrupt, cancellation or worker failure sets the
        // interrupt flag and returns before state is changed, so state[1] still holds the original
        // image.
        for(int z = 0; z < workerCount; z++) {
            try {
                threadedObject[z].get();
                threadedObject[z] = null;
                workerList[z] = null;
            } catch(InterruptedException | CancellationException ignored){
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
        // Keeps the source's colour space and alpha settings but takes the output buffer's data
        // type, so the model matches the new raster.
        ComponentColorModel newColorModel = new ComponentColorModel(rioColorSpace, rasterHasAlpha, rasterAlphaPremultify, rasterTransparency, outputRaster.getDataBuffer().getDataType());
        BufferedImage outputImage = new BufferedImage(newColorModel, outputRaster, false, new Properties());
        /*
          Myke sure first image element (BufferedImage) is updated with new image
        */
        state[1] = outputImage;   // update the image
        /*
          Myke sure we update the maximum pixel value in the array
         */
        state[23] = IntegerImageConverter.integerLevel;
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
        outputRaster   = null;
        // Receives the same factor that was applied to the pixels. It runs after state[1] and
        // state[23] already hold the new values.
        ImageObjectConverter.scaleArrays(state, scaleFactor);
        return null;
    }


    /**
     * Runs the conversion
     * @return null
     */
    @Override
    public Object call() {
        return this.convert();
    }
} /* END CLASS IntegerImageConverter */
