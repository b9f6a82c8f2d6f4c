/*
 * Converts the image in imageData[1] into a new image with unsigned 16-bit samples, stored
 * pixel-interleaved with one sample per band. Rows are divided into contiguous ranges, each
 * handled by a ConvertRowsTaskShort on the tertiary executor; these tasks get no scale factor.
 * After every future has returned, a ComponentColorModel copied from the source's colour space and
 * alpha flags wraps the new raster, and imageData slots 1, 15 and 23 are replaced. An interrupt or
 * a failed task returns null before that point, so imageData keeps the old image.
 */
package com.dalrivio.imageObjectConversionNew;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.tools.PowerUtil;

import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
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

class ShortImageConverter implements Callable {

	
    /**
     * Shared image record; slot 1 is read, and slots 1, 15 and 23 are written.
     */
    private final Object[] imageData;
    /**
     * 2^16 - 1 = 65535, the largest unsigned 16-bit value.
     */
    static final int shortLevel = ((int) PowerUtil.power(2.0D, 16.0D)) - 1;
    

    protected ShortImageConverter (Object[] imageData) {
        
        this.imageData = imageData;
    }
    
    
    public Void convert () {
        
        BufferedImage bufImage = (BufferedImage) imageData[1];          
        WritableRaster raster = bufImage.getRaster();
                                
        final int height = bufImage.getHeight();
        final int width = bufImage.getWidth();
        final int numPixels = height * width;
        final int numBands = raster.getNumBands();

        int[] bandOffsets = new int[numBands];
        for (int band = 0; band < numBands; band++) 
            bandOffsets[band] = band;
            
        // Room for numPixels * numBands unsigned 16-bit samples; a 1000 x 800 image with 3 bands
        // needs 2,400,000.
        DataBufferUShort shortBuffer = new DataBufferUShort(numPixels * numBands); 
        // A scanline stride of width * numBands with band offsets 0..numBands-1 keeps all bands of
        // one pixel next to each other.
        PixelInterleavedSampleModel sampleModel = new PixelInterleavedSampleModel(DataBuffer.TYPE_USHORT, width, height, numBands, width * numBands, bandOffsets);
        bandOffsets = null;
            
        WritableRaster interleavedRaster = WritableRaster.createWritableRaster(sampleModel, shortBuffer, null);
           
        shortBuffer = null;
        sampleModel = null;
            
        // Checked before any task is submitted, so an interrupted caller starts no conversion
        // work.
        if (Thread.currentThread().isInterrupted())
            return null;
            
        int numTasks = AstroPixelProcessor.threadCount; 
            
        // Remainder rows go one each to the first ranges: height 7 and 3 tasks give blockHeight 2,
        // remainder 1, and rows [0,3), [3,5), [5,7).
        int blockHeight = height / numTasks;
        int heightRemainder = (int)((float)height % numTasks);

        int[][] rowPositions = new int[numTasks][2];
        for (int i = 0; i < numTasks; i++) {
            if (i == 0) rowPositions[i][0] = 0;
            else rowPositions[i][0] = rowPositions[i - 1][1];
            if (heightRemainder > 0) {
                rowPositions[i][1] = rowPositions[i][0] + blockHeight + 1;
                heightRemainder--;
            } else 
                rowPositions[i][1] = rowPositions[i][0] + blockHeight;
        }
                                                        
        Future[] taskFutures = new Future[numTasks];
            
        for (int task = 0; task < numTasks; task++)
            taskFutures[task] = AstroPixelProcessor.tertiaryExecutor.submit(new ConvertRowsTaskShort(this, rowPositions[task][0], rowPositions[task][1], 
                raster, interleavedRaster, numBands, width));
                
        for (int k = 0; k < numTasks; k++) {
            try {
                // Futures are waited on in submission order; a task that ends early is only
                // checked when its turn comes.
                taskFutures[k].get();
                taskFutures[k] = null;
            } catch(InterruptedException | CancellationException e) {
                // Sets the interrupt flag again so the check after the catch returns null.
                Thread.currentThread().interrupt();
            } catch(ExecutionException e) {
                ModuleErrorDialog.showModuleError(e, "ConvertPixelsWorker");
                e = null;
                // A task failure is reported, then handled as an interrupt, so the new image is
                // never installed.
                Thread.currentThread().interrupt();
            }
            if(Thread.currentThread().isInterrupted()) return null;
        }
                
        ColorModel newColorModel = null;
            
        ColorSpace colorSpace = bufImage.getColorModel().getColorSpace();
        boolean hasAlpha = bufImage.getColorModel().hasAlpha();
        boolean isAlphaPremultiplied = bufImage.getColorModel().isAlphaPremultiplied();
        int transparency = bufImage.getColorModel().getTransparency();
        // Taken from the new buffer, so the colour model matches the 16-bit samples rather than
        // the source's data type.
        int dataType = interleavedRaster.getDataBuffer().getDataType();
            
        newColorModel = new ComponentColorModel(colorSpace, hasAlpha, isAlphaPremultiplied, transparency, dataType);
            
        BufferedImage newBufferedImage = new BufferedImage (newColorModel, interleavedRaster, false, new Properties());
            
        imageData[1] = newBufferedImage;
        // Boxed as a Double, the same type IntegerImageConverter stores in this slot.
        imageData[23] = (double) shortLevel;

        int[] pixelRGB = new int[4];            
        imageData[15] = pixelRGB;

        newColorModel = null;
        colorSpace = null;
        newBufferedImage = null;            
                            
        return null;
    }


    @Override
    public Object call() {
        return convert();
    }
    
}
