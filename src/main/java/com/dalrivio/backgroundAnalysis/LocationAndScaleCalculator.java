/*
 * Starts one ChannelStatsTask per image band on the tertiary executor and waits for them all. It
 * returns the locationScale array of two rows by band count, or null when a wait fails. Each task
 * gets this object, the raster, its band index and two float arrays with one value per pixel. The
 * arrays come from AnalysisBufferPool when memory allows and are newly allocated otherwise.
 */
package com.dalrivio.backgroundAnalysis;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class LocationAndScaleCalculator implements Callable {
    public static final int dataArrayLength = 13;
    public static final float epsilon = 1.0e-8f;
    private final WritableRaster raster; /*THE IMAGE IN JAVA RASTER CLASS*/
    final String locationEstimator;
    final String scaleEstimator;
    final boolean parallel;
    private final int bandCount;
    final int width;
    final int height;
    private final int pixelCount;
    final double[][] locationScale;

    /**
     * data[1] must hold the BufferedImage; no other entry is read here.
     */
    public LocationAndScaleCalculator(Object[] data, String _locationEstimator, String _scaleEstimator, boolean _parallel) {
        raster = ((BufferedImage)data[1]).getRaster();
        locationEstimator = _locationEstimator;
        scaleEstimator = _scaleEstimator;
        parallel = _parallel;
        width = raster.getWidth();
        height = raster.getHeight();
        bandCount = raster.getNumBands();
        pixelCount = width* height;
        locationScale = new double[2][bandCount];
    }

    public double[][] calculate() {
        boolean allocationOk;
        // Each band needs two float arrays, so a 4000x3000 three-band image needs 12,000,000*4*3*2
        // = 288,000,000 bytes, and the pool is used only when more than four times that is free.
        long totalBufferMemory = pixelCount*4L*bandCount*2L;
        long remainingMemory = Runtime.getRuntime().maxMemory() - (Runtime.getRuntime().totalMemory() -
                Runtime.getRuntime().freeMemory());
        Future[] futures = new Future[bandCount];
        if(totalBufferMemory<(0.25*remainingMemory)) {
            AnalysisBufferPool.allocateLocationScaleBuffers(pixelCount, bandCount);
            List locationBuffers = AnalysisBufferPool.locationBuffers;
            List scaleBuffers = AnalysisBufferPool.scaleBuffers;
            for (int b = 0; b < bandCount; b++) {
                futures[b] = AstroPixelProcessor.tertiaryExecutor.submit(new ChannelStatsTask(this, raster, (float[]) locationBuffers.get(b), b, (float[]) scaleBuffers.get(b)));
            }
        } else { // STANDARD ALLOCATION
                // Pooled buffers are released first so this path does not keep both sets alive.
                AnalysisBufferPool.clearLocationScale();
                for (int b = 0; b < bandCount; b++) {
                    futures[b] = AstroPixelProcessor.tertiaryExecutor.submit(new ChannelStatsTask(this, raster, new float[pixelCount], b, new float[pixelCount]));
                }
        }
        allocationOk = true;
        for(Future future: futures) {
            if(future==null) continue;
            try {
                future.get();
            } catch (InterruptedException e) {
                // Every failure kind sets the interrupt flag, so the check below cancels the
                // unfinished tasks and the method returns null. The calling thread is left
                // interrupted.
                Thread.currentThread().interrupt();
            } catch (ExecutionException e) {
                Thread.currentThread().interrupt();
                ModuleErrorDialog.showModuleError(e, "LokationAndScaleCalculatorWorker");
            } catch (CancellationException ce) {
                Thread.currentThread().interrupt();
            }
            if(Thread.currentThread().isInterrupted()) {
                for(Future fu: futures) {
                    if(fu!=null && !fu.isDone()) {
                        fu.cancel(true);
                    }
                }
                allocationOk = false;
                break;
            }
        }
        if(allocationOk) {
            return locationScale;
        } else {
            return null;
        }
    }

    @Override
    public Object call() {
        return calculate();
    }
}
