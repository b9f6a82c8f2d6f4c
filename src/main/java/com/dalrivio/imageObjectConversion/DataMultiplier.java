/*
 * Applies a block-wise operation to the image in imageData[1] as a SwingWorker. multiplyInBlocks
 * reads the image size and band count into fields, splits the rows into one range per thread, and
 * hands each range to a MultiplyInBlockTask on the primary executor together with this worker.
 * Tasks are waited on in order, and cancelling the worker cancels every unfinished task. On
 * success the same imageData array is returned; cancellation or any task failure gives null.
 * Progress goes to 1 and 15, then follows the first task up to 95, and ends at 100.
 */
package com.dalrivio.imageObjectConversion;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.statistics.Statistics;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

public class DataMultiplier extends SwingWorker {

    
    /**
     * The array passed in; it is returned on success and released in done.
     */
    Object[] imageData;
    double scale;
    /**
     * Filled in by multiplyInBlocks before the tasks are built.
     */
    int numBands, width;
    /**
     * Holds Statistics.maxImageValue of the image, computed before any task runs.
     */
    double meanValue;
    

    public DataMultiplier(Object[] imageData, double scale) {
        
        this.imageData = imageData;
        this.scale = scale;        
    }        

  
    protected Object[] multiplyInBlocks () {
                                   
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
        
        // Adding 1 keeps the blocks from missing rows, and ends are clamped to height: height 12
        // and 4 tasks give size 4 and rows [0,4), [4,8), [8,12), [12,12), so the last block is
        // empty.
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
    
        MultiplyInBlockTask[] tasks = new MultiplyInBlockTask[numTasks];
        
        for (int t = 0; t < numTasks; t++)  {            
            tasks[t] = new MultiplyInBlockTask(this, rowIndices[t][0], rowIndices[t][1]);                        
            AstroPixelProcessor.primaryExecutor.submit(tasks[t]);                                    
        }

        for (int t = 0; t < numTasks; t++) {

            while (!tasks[t].isDone())  {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {}
                
                // Cancellation is checked only while a task is still running; all unfinished tasks
                // are cancelled and null is returned.
                if (isCancelled()) {
                    for (int k = 0; k < tasks.length; k++) {
                        if ((tasks[k] != null) && !tasks[k].isDone())
                            tasks[k].cancel(true);                  
                        tasks[k] = null;
                    }       
                    
                    tasks = null;
                    return null;
                }
                
                // Overall progress follows only task 0, scaled so its 0..100 becomes 15..95.
                if (t == 0)
                     setProgress((int)(15 + 0.8*tasks[t].getProgress()));                     
            }
            
            try {
                tasks[t].get();
                tasks[t] = null;
                 
            } catch (InterruptedException e) {   
                // A failed get cancels this worker, and the check after the loop then returns
                // null.
                cancel(true);
            } catch (ExecutionException e) {
                ModuleErrorDialog.showModuleError(e, new String ("MultiplyInBlockWorker"));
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
            ModuleErrorDialog.showModuleError(e, new String ("DataMultiplier"));            
        } catch(java.util.concurrent.CancellationException e) {
        
        }
        imageData = null;
    }

    
    
    /**
     * Keeps value within [0, upperLevel]: clamp(-1, 255) gives 0 and clamp(300, 255) gives 255;
     * NaN passes through unchanged.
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
        
        return multiplyInBlocks();
    }
  
    
}
