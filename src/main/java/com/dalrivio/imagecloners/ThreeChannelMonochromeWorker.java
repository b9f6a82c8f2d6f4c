package com.dalrivio.imagecloners;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.tools.RasterImageFactory;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Builds a single-band image from sourceImages[1] by averaging its non-zero red, green and blue
 * samples, with red and blue scaled, and clamping each result to 0..maxValue.
 */
public class ThreeChannelMonochromeWorker extends SwingWorker<BufferedImage, Void> {
    
    private Object[] sourceImages;
    /**
     * Read directly by ThreeChannelRowCloner, so these must be set before the row tasks are
     * submitted.
     */
    BufferedImage sourceImage;
    BufferedImage cloneImage;
    private double maxValue;
    int width;
    int height;
    private int numBands;
    /**
     * Multipliers for red and blue; green is always used unscaled.
     */
    double redScale;
    double blueScale;

    public ThreeChannelMonochromeWorker(Object[] sourceImages, double maxValue) {
        super();
        this.sourceImages=sourceImages;
        this.sourceImage=(BufferedImage)(this.sourceImages[1]);
        this.maxValue=maxValue;
    }
    
    /**
     * Returns null unless the image has exactly three bands, and also when this task is cancelled
     * or any row task fails or is cancelled.
     */
    protected BufferedImage buildMonochrome() {
        numBands = sourceImage.getRaster().getNumBands();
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
        if(numBands==3) {
            // The defaults stay in use if the scale task is interrupted or fails.
            this.redScale=1;
            this.blueScale=1;
            
            ThreeChannelScalingFactorWorker scaler = new ThreeChannelScalingFactorWorker(this.sourceImages);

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
                Object[] scaleFactors=(Object[])scaler.get();//this line may throw exceptions, handled below
                                
                // Entry 0 holds the red factor and entry 1 the blue factor, both as Double.
                this.redScale=((Double)scaleFactors[0]).doubleValue();
                this.blueScale=((Double)scaleFactors[1]).doubleValue();
                scaleFactors=null;
            }
            catch(InterruptedException | CancellationException e){
                //ignored; the default scale factors are used
            }
            catch(ExecutionException ex) {
                // The error is shown, but building goes on with the default factors.
                ModuleErrorDialog.showModuleError(ex, "GetScalingFactorForThreeChannelsOfImage");
            }
            
            //create one ThreeChannelRowCloner per thread     
            ThreeChannelRowCloner[] threeChannelRowClonerThreads = new ThreeChannelRowCloner[taskCount];
            // The scale factors must be final before this point, because the row tasks read them.
            for(int k=0; k<taskCount; k++) {
                threeChannelRowClonerThreads[k] = new ThreeChannelRowCloner(this, rowsToProcess[k][0], rowsToProcess[k][1]);
                AstroPixelProcessor.primaryExecutor.submit(threeChannelRowClonerThreads[k]);
            }
            
            //wait for each thread to complete and check for cancellation
            for(int k=0; k<taskCount; k++) {
                // An interrupt here means this task was cancelled: unfinished row tasks are
                // cancelled and null is returned.
                while(!threeChannelRowClonerThreads[k].isDone()) {
                    try{
                        Thread.sleep(1);
                    }
                    catch(InterruptedException e){//we were cancelled
cancelRemainingThreeChannelRowClonerThreads:                   
                        if(threeChannelRowClonerThreads!=null){
                            for(int i=0; i<taskCount; i++){
                                if(threeChannelRowClonerThreads[i]!=null){
                                    if(!threeChannelRowClonerThreads[i].isDone())threeChannelRowClonerThreads[i].cancel(true);
                                    threeChannelRowClonerThreads[i]=null;
                                }
                            }
                            threeChannelRowClonerThreads=null;
                        }
                        
                        return null;//break out of the main loop legally
                    }
                }
                
                //this generates the thrown exceptions that lead to catch clauses below if the threads are exceptionally completed
                try {
                    //this line causes exceptions if the thread is cancelled or other exceptions occurs therein
                    threeChannelRowClonerThreads[k].get();
                    // Finished entries are cleared so the cancel loops below skip them.
                    threeChannelRowClonerThreads[k]=null;
                }
                catch(InterruptedException e) {
                    // Any failed or cancelled row task cancels this task; the isCancelled check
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
                    if(threeChannelRowClonerThreads!=null){
                        for(int i = 0; i<taskCount; i++){
                            if(threeChannelRowClonerThreads[i]!=null){
                                if(!threeChannelRowClonerThreads[i].isDone())threeChannelRowClonerThreads[i].cancel(true);
                                threeChannelRowClonerThreads[i]=null;
                            }
                        }
                        threeChannelRowClonerThreads=null;
                    }
                    return null;
                }
            }
            
            threeChannelRowClonerThreads=null;
            return cloneImage;
        }
        else return null;//the image does not have three channels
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
            ModuleErrorDialog.showModuleError(e, new String("MonochromeCloneOfThreeChannelOfBufferedImageWorker"));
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
