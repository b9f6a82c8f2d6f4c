package com.dalrivio.imagecloners;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.tools.RasterImageFactory;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Builds a single-band image from two bands of sourceImages[1]. Its BlendWorker tasks fill the
 * rows, using a factor from TwoChannelScalingFactorWorker and clamping to 0..maxValue.
 */
public class TwoChannelMonochromeWorker extends SwingWorker<BufferedImage, Void> {
    
    private Object[] sourceImages;
    BufferedImage sourceImage;
    BufferedImage cloneImage;
    int firstChannel;
    int secondChannel;//channels are indexed from 0
    private double maxValue;
    int width;
    int height;
    private int numBands;
    /**
     * Taken from scaleFactors[0]; stays 1.0 if the scale task is interrupted or fails.
     */
    double scale;

    public TwoChannelMonochromeWorker(Object[] sourceImages, int firstChannel, int secondChannel, double maxValue) {
        super();
        this.sourceImages=sourceImages;
        this.sourceImage=(BufferedImage)(this.sourceImages[1]);
        this.firstChannel=firstChannel;
        this.secondChannel=secondChannel;
        this.maxValue=maxValue;
    }
    
    /**
     * Returns null unless both channel indices are below the band count, and also when this task
     * is cancelled or any blend task fails or is cancelled.
     */
    protected BufferedImage buildMonochrome() {
        this.numBands = sourceImage.getRaster().getNumBands();
        this.width = sourceImage.getSampleModel().getWidth();
        this.height = sourceImage.getSampleModel().getHeight();
        int imageType=sourceImage.getRaster().getDataBuffer().getDataType();
        
        //set up row processing
        int taskCount = AstroPixelProcessor.threadCount;
        // The +1 makes the chunks cover every row. Example: height 1000 and 8 threads give chunks
        // of 126 and a last range of 882..1000. threadCount must be positive.
        int chunkSize = this.height/taskCount + 1;
        int[][] rowsToProcess = new int[taskCount][2];
        
        for(int k=0; k<taskCount; k++) {
            rowsToProcess[k][0] = k*chunkSize;//start row
            rowsToProcess[k][1] = k*chunkSize + chunkSize;//end row
            if(rowsToProcess[k][1]>this.height)rowsToProcess[k][1] = this.height;
        }
        
        cloneImage = RasterImageFactory.createSingleBandImage(width, height, imageType);
        
        //if the particular colours to be averaged in this method are present
        if(firstChannel<numBands && secondChannel<numBands) {
            this.scale=1.0;
            
            TwoChannelScalingFactorWorker scaler = new TwoChannelScalingFactorWorker(this.sourceImages, this.firstChannel, this.secondChannel);
            AstroPixelProcessor.primaryExecutor.submit(scaler);
            
            // Polls every millisecond; an interrupt cancels the scale task so the wait ends.
            while(!scaler.isDone()) {//wait for the scale factor thread to finish
                try{
                    Thread.sleep(1);
                }
                catch(InterruptedException interruptedException){
                    //we were cancelled
                    scaler.cancel(true);
                }
            }
            try{
                //the scale factor task has finished ahead of this line
                Object[] scaleFactors=(Object[])scaler.get();
                     
                this.scale=((Double)scaleFactors[0]).doubleValue();
                scaleFactors=null;
            }
            catch(InterruptedException | CancellationException e){
                //ignored; the default scale factor is used
            }
            catch(ExecutionException ex) {
                // The error is shown, but building goes on with the default factor.
                ModuleErrorDialog.showModuleError(ex, "GetScalingFactorForTwoChannelsOfImage");
            }
            
            //create one BlendWorker per thread     
            BlendWorker[] blendWorkerThreads = new BlendWorker[taskCount];
            // scale must be final before this point, because the blend tasks are given this
            // worker.
            for(int k=0; k<taskCount; k++) {
                blendWorkerThreads[k] = new BlendWorker(this, rowsToProcess[k][0], rowsToProcess[k][1]);
                AstroPixelProcessor.primaryExecutor.submit(blendWorkerThreads[k]);
            }
            
            //wait for each thread to complete and check for cancellation
            for(int k=0; k<taskCount; k++) {
                // An interrupt here means this task was cancelled: unfinished blend tasks are
                // cancelled and null is returned.
                while(!blendWorkerThreads[k].isDone()) {
                    try{
                        Thread.sleep(1);
                    }
                    catch(InterruptedException e){//we were cancelled
cancelRemainingBlendWorkerThreads:                   
                        if(blendWorkerThreads!=null){
                            for(int i=0; i<taskCount; i++){
                                if(blendWorkerThreads[i]!=null){
                                    if(!blendWorkerThreads[i].isDone())blendWorkerThreads[i].cancel(true);
                                    blendWorkerThreads[i]=null;
                                }
                            }
                            blendWorkerThreads=null;
                        }
                        
                        return null;//break out of the main loop legally
                    }
                }
                
                //this generates the thrown exceptions that lead to catch clauses below if the threads are exceptionally completed
                try {
                    //this line causes exceptions if the thread is cancelled or other exceptions occurs therein
                    blendWorkerThreads[k].get();
                    // Finished entries are cleared so the cancel loops below skip them.
                    blendWorkerThreads[k]=null;
                }
                catch(InterruptedException e) {
                    // Any failed or cancelled blend task cancels this task; the isCancelled check
                    // below then stops the rest.
                    cancel(true);
                }
                catch(ExecutionException e) {
                    cancel(true);
                }
                catch(CancellationException e) {
                    cancel(true);
                }
                
                //stop if any thread's cancellation or exceptional completion caused this thread to be cancelled
                if(isCancelled()) {
                    if(blendWorkerThreads!=null){
                        for(int i = 0; i<taskCount; i++){
                            if(blendWorkerThreads[i]!=null){
                                if(!blendWorkerThreads[i].isDone())blendWorkerThreads[i].cancel(true);
                                blendWorkerThreads[i]=null;
                            }
                        }
                        blendWorkerThreads=null;
                    }
                    return null;
                }
            }
            
            blendWorkerThreads=null;
            return cloneImage;
        }
        else return null;//the two desired channels weren't present
   }
    
    /**
     * Example: with maxValue 1.0, 1.3 becomes 1.0 and -0.2 becomes 0.0. NaN comes back unchanged.
     */
    final double clamp(double pixel){
        if(pixel>this.maxValue)pixel=this.maxValue;
        else if(pixel<0.0) pixel=0.0;
        return pixel;
    }
    
    @Override
    public void done() {
        try{
            get();
        }
        catch(InterruptedException | CancellationException ignore){
            
        }
        catch(java.util.concurrent.ExecutionException e) {
            ModuleErrorDialog.showModuleError(e, new String("MonochromeCloneOfTwoChannelOfBufferedImageWorker"));
        }
        
        // The result stays available through get() after these references are dropped. A
        // cancelled run keeps them, since its row workers may still be reading them.
        if(!isCancelled()) {
            sourceImages=null;
            cloneImage=null;
            sourceImage=null;
        }
    }    
  
    @Override
    protected BufferedImage doInBackground() {
        return buildMonochrome();
    }
}
