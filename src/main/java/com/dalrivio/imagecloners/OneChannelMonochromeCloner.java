package com.dalrivio.imagecloners;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.tools.RasterImageFactory;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Copies one band of an image into a new single-band image of the same size and data type,
 * splitting the rows across tasks on rowExecutor.
 */
public class OneChannelMonochromeCloner extends SwingWorker<BufferedImage, Void> {
    
    /**
     * These fields are read directly by OneChannelRowCloner, so they must be set before any row
     * task is submitted.
     */
    BufferedImage sourceImage;
    BufferedImage cloneImage;
    int width;
    int height;
    int channel;
    private int numBands;

    public OneChannelMonochromeCloner(BufferedImage sourceImage, int channel) {
        super();
        this.sourceImage=sourceImage;
        this.channel=channel;
    }
    
    /**
     * Returns null when channel is not below the band count, when this task is cancelled, or when
     * any row task fails or is cancelled.
     */
    protected BufferedImage cloneChannel() {
        numBands = this.sourceImage.getRaster().getNumBands();
        this.width = this.sourceImage.getSampleModel().getWidth();
        this.height = this.sourceImage.getSampleModel().getHeight();
        int imageType=sourceImage.getRaster().getDataBuffer().getDataType();
        
        //set up row processing
        int taskCount = AstroPixelProcessor.threadCount;
        // The +1 makes the chunks cover every row. Example: height 1000 and 8 threads give chunks
        // of 126 and a last range of 882..1000. threadCount must be positive. With more threads
        // than rows, the extra ranges come out empty.
        int chunkSize = this.height/taskCount + 1;
        int[][] rowsToProcess = new int[taskCount][2];
        
        for(int k=0; k<taskCount; k++) {
            rowsToProcess[k][0] = k*chunkSize;//start row
            rowsToProcess[k][1] = k*chunkSize + chunkSize;//end row
            if(rowsToProcess[k][1]>this.height)rowsToProcess[k][1] = this.height;
        }
        
        // The new image starts zero-filled and is created even when the channel turns out to be
        // missing.
        cloneImage = RasterImageFactory.createSingleBandImage(width, height, imageType);
        
        //if the particular colour to be cloned exists
        if(channel<numBands) {
            
            //create one OneChannelRowCloner per thread     
            OneChannelRowCloner[] oneChannelRowClonerThreads = new OneChannelRowCloner[taskCount];
            // Every task is submitted before any wait, so the row ranges run in parallel.
            for(int k=0; k<taskCount; k++) {
                oneChannelRowClonerThreads[k] = new OneChannelRowCloner(this, rowsToProcess[k][0], rowsToProcess[k][1]);
                AstroPixelProcessor.primaryExecutor.submit(oneChannelRowClonerThreads[k]);
            }
            
            //wait for each thread to complete and check for cancellation
            for(int k=0; k<taskCount; k++) {
                // An interrupt here means this task was cancelled: unfinished row tasks are
                // cancelled and null is returned.
                while(!oneChannelRowClonerThreads[k].isDone()) {
                    try{
                        Thread.sleep(1);
                    }
                    catch(InterruptedException e){//we were cancelled
cancelRemainingOneChannelRowClonerThreads:                   
                        if(oneChannelRowClonerThreads!=null){
                            for(int i=0; i<taskCount; i++){
                                if(oneChannelRowClonerThreads[i]!=null){
                                    if(!oneChannelRowClonerThreads[i].isDone())oneChannelRowClonerThreads[i].cancel(true);
                                    oneChannelRowClonerThreads[i]=null;
                                }
                            }
                            oneChannelRowClonerThreads=null;
                        }
                        
                        return null;//break out of the main loop legally
                    }
                }
                
                //this generates the thrown exceptions that lead to catch clauses below if the threads are exceptionally completed
                try {
                    //this line causes exceptions if the thread is cancelled or other exceptions occurs therein
                    oneChannelRowClonerThreads[k].get();
                    // Finished entries are cleared so the cancel loops below skip them.
                    oneChannelRowClonerThreads[k]=null;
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
                    if(oneChannelRowClonerThreads!=null){
                        for(int i = 0; i<taskCount; i++){
                            if(oneChannelRowClonerThreads[i]!=null){
                                if(!oneChannelRowClonerThreads[i].isDone())oneChannelRowClonerThreads[i].cancel(true);
                                oneChannelRowClonerThreads[i]=null;
                            }
                        }
                        oneChannelRowClonerThreads=null;
                    }
                    return null;
                }
            }
            
            oneChannelRowClonerThreads=null;
            return cloneImage;
        }
        else return null;//the image did not contain the desired channel, e.g. a blue channel being asked for in a red/green image
   }
    
    @Override
    public void done() {
        try{
            get();
        }
        catch(InterruptedException ignore){
            
        }
        catch(java.util.concurrent.ExecutionException e) {
            ModuleErrorDialog.showModuleError(e, new String("MonochromeCloneOfOneChannelOfBufferedImage"));
        }
        catch(java.util.concurrent.CancellationException e) {
            // the task has been cancelled, nothing to do here
        }
        
        // The result stays available through get() after these references are dropped. A
        // cancelled run keeps them, since its row workers may still be reading them.
        if(!isCancelled()) {
            cloneImage=null;
            sourceImage=null;
        }
    }    
  
    @Override
    protected BufferedImage doInBackground() {
        return cloneChannel();
    }
}
