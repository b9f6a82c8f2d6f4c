/*
 * Computes the location and scale values for the normalization map on a background thread. It
 * submits a LocationAndScaleCalculator to the primary executor and waits for its double[][]
 * result, reporting progress 1 before the wait and 100 after it. If the wait is interrupted,
 * cancelled or the calculator throws, the worker cancels itself, and a calculator failure also
 * opens an error dialog. done() shows only execution failures and then drops the input reference.
 */
package com.dalrivio.backgroundAnalysis;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.swing.SwingWorker;

public class NormalizationMapWorker extends SwingWorker
{     
    private Object[] inputData;
    
    public NormalizationMapWorker(Object[] inputData)
    {
        this.inputData = inputData;
    }
    
    /**
     * Returns null whenever the worker is cancelled, either before the submit or as a result of a
     * failed wait; otherwise returns the calculator's array.
     */
    protected double[][] computeLokationAndScale() 
    {
        if(isCancelled())
        {
            return null;
        }
          
        setProgress(1);
     	  
     	// Compute the "lokation" and "scale" values for the normalization map.
        LocationAndScaleCalculator lokationCalculator = 
            new LocationAndScaleCalculator(inputData, "lokationForNormalizationMap", "scaleForNormalizationMap", false);
        
        // Blocks this background thread until the calculator finishes on the other executor.
        Future task = AstroPixelProcessor.primaryExecutor.submit(lokationCalculator);
     		
        double [][] result = null; 
        
        try 
        {
            result = (double [][])task.get();
        }
        
        catch (InterruptedException | CancellationException ex) 
	{
            // Cancelling here makes the later isCancelled check return null instead of a partial
            // result.
            cancel(true);
	}
        
	catch (ExecutionException ex) 
	{
            // The calculator's failure is shown to the user before the worker is cancelled, so the
            // caller still receives null.
            ModuleErrorDialog.showModuleError(ex,new String("LokationAndScaleCalculator"));
            cancel(true);
	}
     		
        task = null;   
     	
     	if(isCancelled())
        {
            return null;
        }
     	
     	if(isCancelled())
        {
            return null;
        }
     	
     	setProgress(100);
     	
     	return result;
    }
  
    @Override
    public void done() 
    {   	
        try 
        {  
            get();
        } 
        
        catch (InterruptedException ignore) 
        {
            // Safe to ignore.
        }
        
        catch (ExecutionException ex)
        {
            ModuleErrorDialog.showModuleError(ex,new String("NormalizationMapAnalyzer")); 
        }
        
        catch (CancellationException ex)
        {
            // Safe to ignore
        }
        
        // The input is released once the outcome has been read, whether it succeeded, failed or
        // was cancelled.
        inputData = null;
    }
     	  	  
    @Override
    protected Object doInBackground() 
    {
        return computeLokationAndScale();
    }
}
