/*
 * Converts the image in imageData[1] into a new image whose samples are 32-bit ints, stored
 * pixel-interleaved with one int per band. The rows are split into contiguous ranges, and one
 * ConvertRowsTask per range runs on the tertiary executor. convert waits on every future, then
 * builds a ComponentColorModel from the source image's colour space and alpha flags. Slots 1, 15
 * and 23 of imageData are replaced, and ImageObjectConverter.scaleArrays is called, only after all
 * tasks finish. An interrupt or a task failure returns early and leaves those slots as they were.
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
import java.awt.image.DataBufferInt;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.WritableRaster;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

class IntegerImageConverter implements Callable {	

    /**
     * Shared image record; this class reads slot 1 and writes slots 1, 15 and 23.
     */
    private final Object[] imageData;
    /**
     * 2^16 - 1 = 65535.
     */
    private final static double shortLevel = PowerUtil.power(2.0D, 16.0D) - 1;
    /**
     * 2^32 - 1 = 4294967295, stored in imageData[23] after conversion.
     */
    final static double integerLevel = PowerUtil.power(2.0D, 32.0D) - 1;    
    /**
     * 2^32 as a long, one more than integerLevel.
     */
    final static long INTEGER_LEVEL2 = (long) Math.pow (2.0D, 32.0D);

    protected IntegerImageConverter (Object[] imageData) {        

        this.imageData = imageData;
    }

        
    public Void convert() {

        BufferedImage bufImage = (BufferedImage) imageData[1];  
        WritableRaster raster = bufImage.getRaster();

        final int height = bufImage.getHeight();
        final int width = bufImage.getWidth();        
        final int numPixels = height * width;
        final int numBands = raster.getNumBands();

        int[] bandOffsets = new int[numBands];
        for (int bank = 0; bank < numBands; bank++) 
            bandOffsets[bank] = bank;

        // Despite its name this buffer holds int samples, numPixels * numBands of them.
        DataBufferInt shortBuffer = new DataBufferInt(numPixels * numBands); 
        // Pixel stride numBands and band offsets 0..numBands-1 put sample (x, y, b) at index (y *
        // width + x) * numBands + b; width 4 with 3 bands puts pixel (1, 2), band 2 at (2 * 4 + 1)
        // * 3 + 2 = 29.
        PixelInterleavedSampleModel sampleModel = new PixelInterleavedSampleModel(DataBuffer.TYPE_INT, width, height, numBands, width * numBands, bandOffsets);
            
        bandOffsets = null;
            
        WritableRaster interleavedRaster = WritableRaster.createWritableRaster(sampleModel, shortBuffer, null);
            
        shortBuffer = null;
        sampleModel = null;
                
        // 65535 / 4294967295 equals 1 / 65537, because 2^32 - 1 = 65535 * 65537; the same factor
        // goes to every row task and to scaleArrays.
        final double scale = shortLevel / integerLevel;
                            
        if (Thread.currentThread().isInterrupted())
            return null;
                                    
        int numTasks = AstroPixelProcessor.threadCount; 
        
        // The first heightRemainder ranges get one extra row, so the ranges tile 0..height with no
        // gap: height 10 and 4 tasks give blockHeight 2, remainder 2, and rows [0,3), [3,6),
        // [6,8), [8,10).
        int blockHeight = height / numTasks;
        int heightRemainder = (int)((float)height % numTasks);
            
        int rowPositions[][] = new int[numTasks][2];
            
        for (int i = 0; i < numTasks; i++) {

            if (i == 0) rowPositions[i][0] = 0;
            else rowPositions[i][0] = rowPositions[i - 1][1];

            if (heightRemainder > 0) {
                rowPositions[i][1] = rowPositions[i][0] + blockHeight + 1;
                heightRemainder--;
            } 
            else 
                rowPositions[i][1] = rowPositions[i][0] + blockHeight;
        }   
            
        
        Future[] taskFutures = new Future[numTasks];
        
        for (int task = 0; task < numTasks; task++) 
            taskFutures[task] = AstroPixelProcessor.tertiaryExecutor.submit (
                new ConvertRowsTask(this, rowPositions[task][0], rowPositions[task][1], 
                    raster, interleavedRaster, numBands, width, scale));
        

        for (int k = 0; k < numTasks; k++) {
            try {
                // Futures are awaited in submission order, so a failure in a later task is seen
                // only after the earlier ones finish.
                taskFutures[k].get();
                taskFutures[k] = null;
            } catch (InterruptedException | CancellationException e) {
                // Restores the interrupt flag so the check below returns without waiting on the
                // rest or replacing the image.
                Thread.currentThread().interrupt();
            } catch (ExecutionException e) {
                ModuleErrorDialog.showModuleError (e, "ConvertPixelsWorker");
                e = null;
                // A failed row task is turned into an interrupt, so the same early return skips
                // building the new image.
                Thread.currentThread().interrupt();
            }
            
            if (Thread.currentThread().isInterrupted()) return null;                                       
        }       

        
        ColorModel newColorModel = null;
        
        ColorSpace colorSpace = bufImage.getColorModel().getColorSpace();
        boolean hasAlpha = bufImage.getColorModel().hasAlpha();
        boolean isAlphaPremultiplied = bufImage.getColorModel().isAlphaPremultiplied();
        int transparency = bufImage.getColorModel().getTransparency();
        int dataType = interleavedRaster.getDataBuffer().getDataType();
                          
        // The data type comes from the int buffer, so the model describes int samples while
        // keeping the source's colour space, alpha and transparency.
        newColorModel = new ComponentColorModel(colorSpace, hasAlpha, isAlphaPremultiplied, transparency, dataType);
                
        BufferedImage newBufferedImage = new BufferedImage(newColorModel, interleavedRaster, false, new Properties());
                
        imageData[1] = newBufferedImage;
        // Records the new maximum sample level next to the image.
        imageData[23] = integerLevel;
                
        int[] pixelRGB = new int[4];            
        // A fresh four-element pixel buffer is stored with the new image.
        imageData[15] = pixelRGB;
            
        newColorModel = null;
        colorSpace = null;  
        newBufferedImage = null;    
            
        // Runs last, after the new image is in place, with the same scale the row tasks used.
        ImageObjectConverter.scaleArrays(imageData, scale);
            
        return null;
    }
        
    
    
    @Override
    public Object call() {
        
        return convert();
    }

    
}
