/*
 * Finds the region where two images overlap and returns a crop of the first image covering that
 * region. The rows of the second image are split into one contiguous tile per configured thread.
 * Each tile goes to a RasterBoundsWorker on the secondary executor, and the workers receive this
 * object together with the four shared AtomicInteger bounds. After waiting for every tile, the
 * method cancels the remaining tasks and returns null if the wait was interrupted or a tile
 * failed. Otherwise it crops only when the final box spans more than 32 pixels in both directions.
 */
package com.dalrivio.backgroundAnalysis;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.tools.ImageDataCloner;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

public class OverlapCropCreator implements Callable
{	
    private final Object[] firstImage;
    private final Object[] secondImage;
    
    /**
     * Shared by all tile workers, so they are atomic; they are rebuilt on each call to
     * createOverlapCrop.
     */
    AtomicInteger minX;
    AtomicInteger maxX;
    AtomicInteger minY;
    AtomicInteger maxY;
    
    public OverlapCropCreator(Object[] firstImage, Object[] secondImage)
    {
        this.firstImage = firstImage;
        this.secondImage = secondImage;
    }
    
    public Object[] createOverlapCrop()
    {              
        int scanBand;
        
        int width = ((BufferedImage)secondImage[1]).getWidth();
        int height = ((BufferedImage)secondImage[1]).getHeight();
        
        int rasterAndImageLength = ((BufferedImage)secondImage[1]).getRaster().getNumBands();
        
        // Band 1 is scanned when both images have 3 bands; otherwise band 0 is scanned.
        if (((BufferedImage)firstImage[1]).getRaster().getNumBands()==3 && rasterAndImageLength==3) 
            scanBand = 1;   
        else scanBand = 0;
        
        // The box starts inverted; for example, width 1000 gives minX 984 and maxX 16, so if no
        // worker moves them, endX-startX is -968 and null is returned.
        minX = new AtomicInteger(width-16);
        maxX = new AtomicInteger(16);
        minY = new AtomicInteger(height-16);
        maxY = new AtomicInteger(16);
        
        int tileCount = AstroPixelProcessor.threadCount;
        // Extra rows go one each to the first tiles; for example, height 10 with 4 threads gives
        // chunk 2 and remainder 2, so the tiles are [0,3), [3,6), [6,8) and [8,10).
        int chunk = height/tileCount;
        int remainder = (int)((float)height%tileCount);
        int interval;
        
        // Row ranges [start, end) of each tile.
        int [][]spacer = new int [tileCount][2]; 

        for (int m=0; m<tileCount; m++)
        {
            if (m==0) spacer[m][0] = 0;
            else spacer[m][0] = spacer[m-1][1];
            
            if (remainder>0)
            {
                interval = chunk+1;
                spacer[m][1] = spacer[m][0]+interval;
                remainder--;
            }
            
            else
            {
                interval = chunk;
                spacer[m][1] = spacer[m][0]+interval;
            }
        }
        
        WritableRaster firstRaster = ((BufferedImage)firstImage[1]).getRaster();
        WritableRaster secondRaster = ((BufferedImage)secondImage[1]).getRaster();
        
        // Each tile must find its own overlap.
        List<Future> futures = new ArrayList<>(); 
        
        for (int m=0; m<tileCount; m++)
        {
            // Each tile receives its own row range but the same width, band and both rasters.
            futures.add(AstroPixelProcessor.secondaryExecutor.submit(new RasterBoundsWorker(this, 
                spacer[m][0], spacer[m][1], width, scanBand, firstRaster, secondRaster)));
        }
        
        for (Future task: futures)
        {              
            try 
            {
                task.get();
            }
            
            catch (InterruptedException | CancellationException ex) 
	    {
                // The interrupt flag is restored so the check below starts the cleanup.
                Thread.currentThread().interrupt();
            }
            
            catch (ExecutionException ex) 
            {
                // A failing tile also sets the interrupt flag, so it triggers the same
                // cancellation path as an interruption, and the flag stays set on the calling
                // thread after null is returned.
                Thread.currentThread().interrupt();
                ModuleErrorDialog.showModuleError(ex,"OverlapBetweenTwoImageObjectsCreatorWorkerWorker");
            } 
            
            if(Thread.currentThread().isInterrupted())
            { 
                // The list is drained from its head, and every task that has not finished is
                // cancelled.
                for (Future failedTask; futures.size()>0; futures.remove(0))
                {  
                    failedTask = futures.get(0);
                    if(failedTask!=null)
                    {
                        if(!failedTask.isDone())
                            failedTask.cancel(true);
 
                        failedTask = null;
                    }
                         
                    failedTask = null;
                }
                futures = null;
                return null;
            }
              
            task = null;
        }             
        futures = null;
        spacer = null;
        
        int startX = minX.get();
        int endX = maxX.get();
        int startY = minY.get();
        int endY = maxY.get();
        
        // Both spans must exceed 32; for example, startX 16 with endX 48 gives exactly 32 and
        // yields null.
        if ((endX-startX)>32  && (endY-startY)>32)
        {
            // The crop is taken from the first image, using the bounds found by the workers.
            return ImageDataCloner.cloneWithRegion(firstImage, startX, startY, endX, endY);
        }
        else return null;
    }

    // Override Callable.
    @Override
    public Object call()
    {
        return createOverlapCrop();
    }
}
