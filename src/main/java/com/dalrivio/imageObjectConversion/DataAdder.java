/*
 * Runs a block-wise operation over the image in imageData[1] as a SwingWorker. computeInBlocks
 * reads the size and band count, splits the rows into one range per thread, and submits an
 * AddInBlockTask for each range to the primary executor, passing this worker to every task. It
 * waits on the tasks in order and cancels all of them if the worker is cancelled. It returns
 * imageData when every task succeeds and null otherwise. Progress goes to 1 and 15, then follows
 * the first task up to 95, then reaches 100.
 */
package com.dalrivio.imageObjectConversion;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.statistics.Statistics;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

public class DataAdder extends SwingWorker {

    
    /**
     * The array passed in; it is returned as the result on success and dropped in done.
     */
    Object[] imageData;
    double scale;
    /**
     * Set by computeInBlocks before any task is created.
     */
    int numBands, width;
    /**
     * Holds Statistics.maxImageValue of the image and is set before the tasks start.
     */
    double meanValue;
    

    public DataAdder(Object[] imageData, double scale) {
        
        this.imageData = imageData;
        this.scale = scale;        
    }        

  
    protected Object[] computeInBlocks () {
                                   
        if (isCancelled()) {
            return null;
        }
 
        setProgress(1);

        int height = ((BufferedImage)imageData[1]).getHeight();
        width = ((BufferedImage)imageData[1]).getWidth();

        numBands = ((BufferedImage)imageData[1]).
            getRaster().getNumBands();     

        meanValue = Statistics.maxImageValue(imageData);

        int numTasks = AstroPixelProcessor.threadCount;
        
        // The +1 makes the blocks cover every row, and each end is clamped to height: height 10
        // and 4 tasks give size 3 and rows [0,3), [3,6), [6,9), [9,10).
        int blockSize = (height / numTasks) + 1;
        
        int [][] rowIndices = new int[numTasks][2];                
        for (int i = 0; i < numTasks; i++) {
            
            rowIndices[i][0] = i * blockSize;
            rowIndices[i][1] = (i * blockSize) + blockSize;
            if (rowIndices[i][1] > height)
                rowIndices[i][1] = height;
        }

        if (isCancelled()) {
            return null;
        }
        
        setProgress(15);
    
        AddInBlockTask[] tasks = new AddInBlockTask[numTasks];
        
        for (int t = 0; t < numTasks; t++)  {            
            tasks[t] = new AddInBlockTask(this, rowIndices[t][0], rowIndices[t][1]);                        
            AstroPixelProcessor.primaryExecutor.submit(tasks[t]);                                    
        }

        for (int t = 0; t < numTasks; t++) {

            while (!tasks[t].isDone())  {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {}
                
                // Cancellation is noticed only while waiting; every task not yet done is cancelled
                // before null is returned.
                if (isCancelled()) {
                    for (int k = 0; k < tasks.length; k++) {
                        if ((tasks[k] != null) && !tasks[k].isDone())
                            tasks[k].cancel(true);                  
                        tasks[k] = null;
                    }       
                    
                    tasks = null;
                    return null;
                }
                
                // Only the first task's progress is shown, mapped from 0..100 onto 15..95.
                if (t == 0)
                     setProgress((int)(15 + 0.8*tasks[t].getProgress()));                     
            }
            
            try {
                tasks[t].get();
                tasks[t] = null;
                 
            } catch (InterruptedException e) {   
                // Any failure to get a task cancels the whole worker, so the isCancelled check
                // after the loop returns null.
                cancel(true);
            } catch (ExecutionException e) {
                ModuleErrorDialog.showModuleError(e, new String ("AddInBlockWorker"));
                cancel(true);                   
            } catch (CancellationException e) {
                cancel(true);
            }           
        }        
                    
        tasks = null;
        rowIndices = null;
        
        if (isCancelled()) {
            return null;
        }
 
        setProgress(100);

        return imageData;
    }

    
    @Override
    public void done() {
        
        try {
            
            get();
            
        } catch (InterruptedException e) {
             
        } catch (ExecutionException e) {           
            ModuleErrorDialog.showModuleError(e, new String ("DataAdder"));            
        } catch(java.util.concurrent.CancellationException e) {
        
        }
        imageData = null;
    }

    
    
    /**
     * Limits value to [0, upperLevel]: clamp(70000, 65535) gives 65535 and clamp(-3, 65535) gives
     * 0; NaN fails both tests and comes back unchanged.
     */
    static double clamp (double value, double upperLevel) {
        
        if (value > upperLevel)
            value = upperLevel;  
        
        else if (value < 0.0D) 
            value = 0.0D; 

        return value;                           
    }


    @Override
    protected Object doInBackground() {
        
        return computeInBlocks();
    }
  
    
}
