/*
 * Splits an image record into one record per raster band of the BufferedImage at index 1. A
 * single-band record is returned uncopied, wrapped in a one-element array. For more bands, each
 * band's OneChannelCloneHeaderWorker is submitted to the shared primary executor and polled every
 * millisecond until done before the next band starts. A band whose worker fails or is cancelled
 * leaves a null slot.
 */
package com.dalrivio.tools;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.imagecloners.OneChannelCloneHeaderWorker;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

public class ParallelBandSplitter {
    
    public static Object[][] splitByBand(Object[] _v) {
        BufferedImage img = (BufferedImage) _v[1];
        int numBands = img.getRaster().getNumBands();
        
        if (numBands == 1) {
            Object[][] buff = new Object[1][];
            buff[0] = _v;
            return buff;
        } else if (numBands > 1) {
            Object[][] buff = new Object[numBands][];
            
            for (int i = 0; i < numBands; i++) {
                OneChannelCloneHeaderWorker ocw = new OneChannelCloneHeaderWorker(_v, i);
                
                AstroPixelProcessor.primaryExecutor.submit(ocw);
                while (!ocw.isDone()) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException ex) {
                        // Cancelling makes isDone true and ends the wait. The interrupt status
                        // is set again so the caller can see it.
                        ocw.cancel(true);
                        // The restored flag makes the next sleep throw at once, so each later band
                        // whose worker is not done at the first check is also cancelled and left
                        // null.
                        Thread.currentThread().interrupt();
                    }
                }
                try {
                    buff[i] = (Object[]) ocw.get();
                } catch(InterruptedException | ExecutionException | CancellationException e) {
                    buff[i] = null;
                }
            }
            return buff;
        } else {
            // Reached only when getNumBands returns zero or less.
            return null;
        }
    }
}
