package com.dalrivio.backgroundAnalysis;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Calculates the lokation and, unless only the lokation is wanted, the scale
 * of each band of an image. Each band is processed by its own
 * LokationAndScaleBandWorker; the statistics used are selected by the mode
 * and scale mode strings.
 */
public class LokationAndScaleCalculatorWorker implements Callable {
    public static final int dataArrayLength=13;
    
    /**
     * Relative change of the lokation below which the iteration stops.
     */
    public static final float epsilon = 1E-08f;
    final String mode;
    final String scaleMode;
    final boolean locationOnly;
    final int width,height;
    final double[][] results;

    private final WritableRaster raster;
    private final int numBands,pixelCount;
    
    public LokationAndScaleCalculatorWorker(final Object[] data,final String mode,
                            final String scaleMode,final boolean lokationOnly){
        raster = ((BufferedImage)data[1]).getRaster();
        this.mode = mode;
        this.scaleMode=scaleMode;
        this.locationOnly=lokationOnly;
        width = raster.getWidth();
        height = raster.getHeight();
        numBands = raster.getNumBands();
        pixelCount = width*height;
        // Row 0 receives the lokation and row 1 the scale of each band; each band worker writes
        // only its own column. Row 1 stays 0 when only the lokation is wanted.
        results = new double[2][numBands];
    }
    
    /**
     * Calculates the lokation and scale of all bands in parallel.
     * @return The lokations in the first row and the scales in the second,
     * or null if the calculation was interrupted.
     */
    public double[][] compute(){
        // The sample buffers are taken from EstimateScheduler after prepare; each band worker
        // sorts its row in place.
        EstimateScheduler.prepare(pixelCount,numBands);
        float[][] paddedSamples = EstimateScheduler.bandSamples;
      
        final List<Future<?>> allSubmittedFutures = new ArrayList<>();
        for (int band=0; band<numBands; band++) {
            allSubmittedFutures.add(AstroPixelProcessor.secondaryExecutor.submit(
              new LokationAndScaleBandWorker(this,raster,paddedSamples[band],band)));
        }
        
        // Futures are awaited in submission order. Interruption, cancellation or failure of any
        // band cancels the unfinished ones and returns null, so partial results are never
        // returned.
        for(final Future<?> f : allSubmittedFutures) {
            if(f!=null) {
                try {
                    f.get();
                } catch (InterruptedException w) {
                    Thread.currentThread().interrupt();
                } catch (final CancellationException w) {
                    Thread.currentThread().interrupt();
                } catch (final ExecutionException w) {
                    // A failure also sets the interrupt flag, so the check below aborts the whole
                    // calculation; the calling thread stays interrupted afterwards.
                    Thread.currentThread().interrupt();
                    ModuleErrorDialog.showModuleError(w,"LokationAndScaleCalculatorWorker");
                }
                
                if (Thread.currentThread().isInterrupted()) {
                    for(var f1 : allSubmittedFutures)
                        if (f1 != null && !f1.isDone())
                            f1.cancel(true);
                    return null;
                }
            }
        }
        return results;
    }

    @Override
    public Object call() {
        return compute();
    }
}
