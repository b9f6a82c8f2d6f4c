/*
 * Scales a three-band CFA raster in place by splitting its rows into contiguous slices and running
 * one NormalizeShortCFAWorker or NormalizeFloatCFAWorker per slice on the shared primary executor.
 * normalizeCfa, run from doInBackground, first fills the fields the slice workers need: the
 * white-balance terms, the green average, the parsed CFA pattern and the channel step. Only then
 * does it create the workers, each handed this instance and a row range. It waits for the workers
 * in order, reports progress from the first one, and cancels all of them if it is interrupted or
 * any one fails. done reads the result and then drops the array references.
 */
package com.dalrivio.demosaic;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.tools.NumberFormatter;

import java.awt.image.DataBuffer;
import java.awt.image.DataBufferFloat;
import java.awt.image.DataBufferUShort;
import java.awt.image.WritableRaster;

import javax.swing.SwingWorker;

public class NormalizeCFAWorker extends SwingWorker{		
    private static final int        SHORT_MASK              = 0xFFFF;							//maximum value our storage type allows	
    /**
     * Full scale of an unsigned 16-bit sample, 65535, as an int; the float branch divides by it to
     * move the white-balance base onto a 0..1 sample scale.
     */
    private static final int        SHORT_LEVEL             = SHORT_MASK;                     //... as a int
    private static final float      NORMALIZED_FLOAT_LEVEL  = 1.0f;
    
    private WritableRaster          raster;
    private int           dataType;
    /**
     * These arrays are the raster's own backing array for its data type, so the slice workers
     * change the raster in place; only the one matching the raster's type is filled.
     */
    short[]               shortData;    	    
    float[]               floatData;    	    
    private String        bayerPattern;
    private boolean       sixChannelMode;
    /**
     * Package-visible working values are computed by normalizeCfa before any slice worker is
     * created, and each worker receives this instance.
     */
    int     channels, rowStride, width;
    private int           height;
    double[]    whiteBalance;
    double  greenAverage, totalWb, scaledWb;
    private double        wbMultiplier, wbBase, pedestal, normalizeScale;
    int[]   cfaPattern;
    int     channelStep;
    private boolean       skipWhiteBalance, logDetails;

    /**
     * Only stores the arguments; the raster's size and data type are read when the work runs, not
     * here.
     */
    public NormalizeCFAWorker(WritableRaster r, String p, boolean s, double[] wb, 
            boolean logDetails, boolean skipWhiteBalance, double wbM, double pdst, 
            double normalize){
        raster = r;
        bayerPattern = p;
        sixChannelMode = s;
        whiteBalance = wb;        
        wbMultiplier = wbM;
        pedestal = pdst;
        normalizeScale = normalize;
        this.skipWhiteBalance = skipWhiteBalance;
        this.logDetails = logDetails;
    }
    
    protected WritableRaster normalizeCfa(){            
        // A worker cancelled before it starts returns null without touching the raster.
        if(isCancelled()) 
                return null;    
        setProgress(1);                
        width = raster.getWidth();
        height = raster.getHeight();
        // The raster is treated as three interleaved samples per pixel, so a width of 4000 gives a
        // rowStride of 12000.
        channels = 3;
        rowStride = channels * width;
        dataType = raster.getDataBuffer().getDataType();
        String output = "";        
        wbBase = 0.0d;
        // With skipWhiteBalance the base stays zero, so totalWb below reduces to the pedestal
        // alone.
        if(skipWhiteBalance)
            wbBase = 0.0d;
        else{                 
            if (logDetails)
                output += "RAW CONVERSION DETAILS : correcting White Balance multiplication for not " 
                    + "having subtracted the black value or a MasterBias/MasterDark." 
                    + System.lineSeparator();
            wbBase = wbMultiplier;
        }
        if (pedestal != 0.0d && logDetails)
            output += "RAW CONVERSION DETAILS : correcting White Balance multiplication for the artificial " +
                "Adaptive Pedestal: " + NumberFormatter.format(pedestal, 10) + System.lineSeparator();
        // The console line is written even when logging is off, in which case the string is empty.
        ConsolePanel.writeLine(output);
        //combine the white balance base with the pedestal, then apply the normalize scale
        totalWb = wbBase + pedestal;
        // For example, wbBase 100, pedestal 20 and normalizeScale 2 give totalWb 120 and scaledWb
        // 240.
        scaledWb = totalWb * normalizeScale;	
        //Get average of G1 and G2 white balance values
	greenAverage = (whiteBalance[1] + whiteBalance[2]) / 2;
        //Read in the cfa pattern for the bayerPattern STRING
        cfaPattern = CfaPatternParser.parse(bayerPattern);
	// The channel step must be set before the workers are built: 6 in six-channel mode and 2
	// otherwise.
	if (!sixChannelMode)
            channelStep = 2;
	else
            channelStep = 6;        
        //For multicore systems        	
	int slice = AstroPixelProcessor.threadCount;				       			
	// Rows are split into contiguous half-open ranges, and the first height % slice ranges get one
	// extra row. For example, height 10 with 4 threads gives [0,3), [3,6), [6,8) and [8,10).
	int iterations = height / slice;
        int rem = height % slice;
	int sliceHeight = 1;
	// Each entry holds a start row and an end row. Each start is the previous end, so the ranges
	// never overlap or leave gaps.
	int[][] sliceIterations = new int[slice][2];		
	for(int i = 0; i < slice; ++i){
            if(i == 0)
		sliceIterations[i][0] = 0;
            else
		sliceIterations[i][0] = sliceIterations[i - 1][1];
            if (rem > 0){
                sliceIterations[i][1] = sliceIterations[i][0] + iterations + 1;
                rem = rem - 1;
            }
            else
                sliceIterations[i][1] = sliceIterations[i][0] + iterations;       
            // The loop stops at the range that reaches the last row, so sliceHeight counts only
            // ranges that are used. For example, height 3 with 4 threads yields three one-row
            // ranges and sliceHeight 3; height 0 yields one empty range.
            if (sliceIterations[i][1] == height){
                sliceHeight = i + 1;
                break;   
            }
	}        
        if (dataType == DataBuffer.TYPE_USHORT){	
            // The ushort workers write straight into this backing array, so no copy is made and
            // the raster itself is changed.
            shortData = ((DataBufferUShort)raster.getDataBuffer()).getData();
            NormalizeShortCFAWorker[] shortWhiteBalanceWorkers = 
                    new NormalizeShortCFAWorker[sliceHeight];
            for(int i = 0; i < sliceHeight; ++i){
                shortWhiteBalanceWorkers[i] = 
                        new NormalizeShortCFAWorker(this, 
                                sliceIterations[i][0], 
                                sliceIterations[i][1]);
                // All slices are submitted before any is awaited, so they run concurrently on the
                // executor's threads.
                AstroPixelProcessor.primaryExecutor.submit(shortWhiteBalanceWorkers[i]);
            }                	
            for(int i = 0; i < sliceHeight; ++i){
                // Each worker is polled every millisecond in submission order; a later worker that
                // finishes early is simply collected when its turn comes.
                while(!shortWhiteBalanceWorkers[i].isDone()){              
                    try{
                        Thread.sleep(1);
                    }catch(InterruptedException ex){
                        if (shortWhiteBalanceWorkers != null){
                            for(int u = 0; u < sliceHeight; ++u){
                                if(shortWhiteBalanceWorkers[u] != null){
                                    if(!shortWhiteBalanceWorkers[u].isDone()){
                                        shortWhiteBalanceWorkers[u].cancel(true);
                                    }
                                    shortWhiteBalanceWorkers[u] = null;
                                }
                            }
                            shortWhiteBalanceWorkers = null;
                        }
                        return null;
                    }
                    if ( i == 0){
                            // Only the first slice drives progress, mapping its 0..100 onto 1..100
                            // (for example, 50 becomes 50).
                            setProgress((int)((shortWhiteBalanceWorkers[i].getProgress() * 0.99) + 1));
                    }
                }	
                try{
                    // get rethrows a worker's failure. A failure shows an error dialog and cancels
                    // this worker, and the block below then cancels the remaining slices.
                    shortWhiteBalanceWorkers[i].get();
                    shortWhiteBalanceWorkers[i] = null;                    		                    		
                } catch(InterruptedException ignore) { cancel(true); }
                  catch(java.util.concurrent.ExecutionException e) {
                        ModuleErrorDialog.showModuleError(e, new String("NormalizeShortCFAWorker"));
                        cancel(true);
                  }catch(java.util.concurrent.CancellationException e) { cancel(true); }
                // Once cancelled, workers are stopped, their references are cleared and null is
                // returned, so callers must treat null as no result.
                if (isCancelled()){
                    if (shortWhiteBalanceWorkers != null){
                        for(int u = 0; u < sliceHeight; ++u){
                            if(shortWhiteBalanceWorkers[u] != null){
                                if(!shortWhiteBalanceWorkers[u].isDone()){
                                    shortWhiteBalanceWorkers[u].cancel(true);
                                }
                                shortWhiteBalanceWorkers[u] = null;
                            }
                        }
                        shortWhiteBalanceWorkers = null;	                    		
                    }
                    return null;
                }
            }
            shortWhiteBalanceWorkers = null;
        }
        else if (dataType == DataBuffer.TYPE_FLOAT){            
            // For float data the base is divided down to a 0..1 scale; the normalizeScale factors
            // cancel when nonzero. For example, 1024 becomes about 0.0156. totalWb and scaledWb
            // were computed earlier and are not recomputed here.
            wbBase = ((wbBase * normalizeScale) / SHORT_LEVEL) / normalizeScale;
            floatData = ((DataBufferFloat)raster.getDataBuffer()).getData();
            NormalizeFloatCFAWorker[] floatWhiteBalanceWorkers = 
                    new NormalizeFloatCFAWorker[sliceHeight];
            for(int i = 0; i < sliceHeight; ++i){
                floatWhiteBalanceWorkers[i] = 
                        new NormalizeFloatCFAWorker(this, 
                                sliceIterations[i][0], 
                                sliceIterations[i][1]);
                AstroPixelProcessor.primaryExecutor.submit(floatWhiteBalanceWorkers[i]);
            }                	
            for(int i = 0; i < sliceHeight; ++i){
                while(!floatWhiteBalanceWorkers[i].isDone()){              
                    try{
                        Thread.sleep(1);
                    }catch(InterruptedException ex){
                        if (floatWhiteBalanceWorkers != null){
                            for(int u = 0; u < sliceHeight; ++u){
                                if(floatWhiteBalanceWorkers[u] != null){
                                    if(!floatWhiteBalanceWorkers[u].isDone()){
                                        floatWhiteBalanceWorkers[u].cancel(true);
                                    }
                                    floatWhiteBalanceWorkers[u] = null;
                                }
                            }
                            floatWhiteBalanceWorkers = null;
                        }
                        return null;
                    }
                    if ( i == 0){
                            setProgress((int)((floatWhiteBalanceWorkers[i].getProgress() * 0.99) + 1));
                    }
                }	
                try{
                    floatWhiteBalanceWorkers[i].get();
                    floatWhiteBalanceWorkers[i] = null;                    		                    		
                } catch(InterruptedException ignore) { cancel(true); }
                  catch(java.util.concurrent.ExecutionException e) {
                        ModuleErrorDialog.showModuleError(e, new String("NormalizeFloatCFAWorker"));
                        cancel(true);
                  }catch(java.util.concurrent.CancellationException e) { cancel(true); }
                if (isCancelled()){
                    if (floatWhiteBalanceWorkers != null){
                        for(int u = 0; u < sliceHeight; ++u){
                            if(floatWhiteBalanceWorkers[u] != null){
                                if(!floatWhiteBalanceWorkers[u].isDone()){
                                    floatWhiteBalanceWorkers[u].cancel(true);
                                }
                                floatWhiteBalanceWorkers[u] = null;
                            }
                        }
                        floatWhiteBalanceWorkers = null;	                    		
                    }
                    return null;
                }
            }
            floatWhiteBalanceWorkers = null;            
        }
        // Rasters that are neither ushort nor float skip both branches and are returned unchanged
        // with progress 100.
        if (isCancelled()) 
                return null;    
        setProgress(100);                  
        return raster;	
    }       
	
    @Override
    protected Object doInBackground() {
        // Runs on the SwingWorker background thread; its return value is the result that done
        // reads through get.
        return normalizeCfa();            
    }  
	
    @Override
    public void done(){		
        try{
                get();        		
        }
        catch(InterruptedException ignore) {}         
        catch(java.util.concurrent.ExecutionException e){
                ModuleErrorDialog.showModuleError(e, new String("NormalizeCFAPixels"));
        }
        catch(java.util.concurrent.CancellationException e){}
        // These clear only this worker's references; the returned raster keeps its data.
        shortData = null;
        floatData = null;
        cfaPattern = null;
        bayerPattern = null;
    }
}
