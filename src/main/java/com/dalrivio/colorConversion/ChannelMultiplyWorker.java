/*
 * SwingWorker that applies per-channel factors to a multi-band image by splitting its rows into
 * one block per configured thread and submitting a LayoutRefreshTask for each block to the shared
 * primary executor. Before submitting, it stores the band count, image width, image maximum and a
 * per-band factor table in package-visible fields of this worker, which each task receives. It
 * then waits on the tasks in order, forwards the first block's progress, cancels outstanding tasks
 * when the worker is cancelled, and reports a failed task through the error dialog.
 */
package com.dalrivio.colorConversion;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.statistics.Statistics;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

public class ChannelMultiplyWorker extends SwingWorker{

    /**
     * Only entry 1 is read here as the BufferedImage; the whole array is passed to
     * Statistics.maxImageValue.
     */
    Object[] images;
    private double factor0;
    private double factor1;
    private double factor2;
    private double factor3;
    /**
     * Set by multiplyChannels before the block tasks are created, and readable by them through the
     * worker reference each task is given.
     */
    double[] channelValues;
    int bandCount;
    int imageWidth;
    double maxValue;
    
    public ChannelMultiplyWorker(Object[] images, double factor0,
                                   double factor1, double factor2, double factor3){
                                   
        this.images = images;
        this.factor0 = factor0;
        this.factor1 = factor1;
        this.factor2 = factor2;
        this.factor3 = factor3;

    }
    
    protected Void multiplyChannels(){

        if(isCancelled()) return null;
        setProgress(1);
    
        // All four factors equal to 1 leave the image unchanged, so nothing is submitted and
        // progress stays at 1.
        if(factor0 == 1 && factor1 == 1 && factor2 == 1 && factor3 == 1) return null;
    
        bandCount = ((BufferedImage) images[1]).getRaster().getNumBands();
        // Single-band images are skipped; the factor table below writes indices 0 to 2, so at
        // least three bands are expected past this point.
        if(bandCount == 1) return null;

        int imageHeight = ((BufferedImage) images[1]).getHeight();
        imageWidth = ((BufferedImage) images[1]).getWidth();

        maxValue = Statistics.maxImageValue(images);  
        
        int blocks = AstroPixelProcessor.threadCount;
        // The +1 rounds the block size up so the blocks cover every row; e.g. 1000 rows and 8
        // threads give 126 rows per block, and the last block, 882..1008, is clipped to 1000.
        int blockSize = imageHeight / blocks + 1;
    
        int[][] block = new int[blocks][2];

        for (int b = 0; b < blocks; b++) {
            block[b][0] = b * blockSize;
            block[b][1] = b * blockSize + blockSize;
            if (block[b][1] > imageHeight) {
                block[b][1] = imageHeight;
            }
        } 
        channelValues = new double[bandCount];
        channelValues[0] = factor0;
        // Band 1 takes the mean of the two middle factors, e.g. factors 1.2, 0.9, 1.1, 1.5 give
        // 1.2, 1.0, 1.5.
        channelValues[1] = (factor1 + factor2) / 2;
        channelValues[2] = factor3;

        setProgress(10);

        LayoutRefreshTask[] refreshTask = new LayoutRefreshTask[blocks];
        
        for (int b = 0; b < blocks; b++) {
            refreshTask[b] = new LayoutRefreshTask(this, block[b][0], block[b][1]);
            AstroPixelProcessor.primaryExecutor.submit(refreshTask[b]);
            
        }

        for (int b = 0; b < blocks; b++) {

            // Polls each task every millisecond in block order, so a later task that finishes
            // early is only collected after all earlier ones.
            while (!refreshTask[b].isDone()) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException ignore) {
                }
                
                // On cancellation every unfinished task is cancelled and the task array is dropped
                // before returning.
                if (this.isCancelled()) {
                    for (int k = 0; k < refreshTask.length; k++) {
                        if (refreshTask[k] != null && !refreshTask[k].isDone()) {
                            refreshTask[k].cancel(true);
                        }
                        refreshTask[k] = null;
                    }
                    refreshTask = null;
                    return null;
                }

                // Only the first block drives the progress bar, mapping its 0..100 onto 15..95;
                // e.g. 50 gives 55.
                if (b == 0) this.setProgress((int) (15 + refreshTask[b].getProgress() * 0.8));
            }
            
            try {
                // get() rethrows a task failure; every failure path cancels this worker, so tasks
                // still running are cancelled at the next poll.
                refreshTask[b].get();
                refreshTask[b] = null;
            } catch (InterruptedException ignore) {
                cancel(true);
            } catch (ExecutionException e) {
                ModuleErrorDialog.showModuleError(e, new String("MultiplyChannelsInBlockWorker"));
                cancel(true);
            } catch (CancellationException ignore) {
                cancel(true);
            }
        }

        refreshTask = null;
        block = null;


        if (this.isCancelled()) return null;

        if (this.isCancelled()) return null;
        setProgress(100);
        return null;
    }
    
    @Override
    public void done() {
    
        try {
            get();
        } catch (InterruptedException ignore) {} catch (ExecutionException e) {
            ModuleErrorDialog.showModuleError(e, new String("ImageObjectApplyChannelMultiplerWorker"));
        } catch (CancellationException ignore) {
        }
        // Cleared whatever the outcome, so this worker no longer holds the image data.
        images = null;
        channelValues = null;
    }

    /**
     * Limits a value to 0..max, e.g. with max 1, 1.3 becomes 1 and -0.2 becomes 0.
     */
    static double clamp(double value, double max) {
        if (value > max) {
            value = max;
        } else if (value < 0) {
            value = 0;
        }
        return value;
    }
    
@Override
protected Object doInBackground(){ return multiplyChannels(); }    
    
}
