/*
 * Stretches a 16-bit unsigned raster in place. The constructor turns its parameters into float
 * constants for the tone range, gamma, saturation knee and noise floor, and it allocates
 * sharpening scratch buffers. run() chains applyToneRange, applyPowerCurve and applyKneeCurve on a
 * few reference levels to derive curve parameters. It then splits the sample array into one block
 * per thread, runs a DDPFilterWorkerMono or DDPFilterWorkerRGB on each block through a shared
 * executor, and waits while it reports progress. When sharpening is on, a single sharpening task
 * runs afterward. An interrupt or a worker failure cancels the unfinished work and returns early
 * with the thread's interrupt flag set.
 */
package com.dalrivio.previewFilter;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.colorConversion.SaturationAdjuster;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.progresslistener.ConsoleProgressListener;
import com.dalrivio.progresslistener.ProgressReporter;
import com.dalrivio.tools.PowerUtil;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferUShort;
import java.awt.image.WritableRaster;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class ShortQuantizer implements Runnable
{
    private static final int updateNumberOfPixels = 100_000;
    

    final float minInput;
    final float maxInput;
    /**
     * This is the top of the output range: applyToneRange maps every value at or above maxInput to
     * pivot.
     */
    final float pivot;
    final float gamma;
    private final float radius;

    private final float strength;
    private final float sharpenAmount;
    final float sharpenSigma;
    final double colorBoost;
    final float lowerKnee;

    final float lowerSlope;
    final float upperSlope;

    /**
     * Saturation is left unchanged above this luma, and it is also the upper end of the knee span
     * set up in the constructor.
     */
    private static final float upperSaturationThreshold = 0.75f;
    private final float detailLevel;
    private final float noiseFloor;

    private final int imageHeight;
    private final int imageWidth;
    private final int bandCount;

    private final DataBufferUShort dataBuffer;
    /**
     * This counts every short sample across all bands, and dataLength/bandCount is used as the
     * pixel count.
     */
    private final int dataLength;
    final float inverseRange;
    /**
     * Both reciprocals are computed once so applyToneRange only multiplies per value.
     */
    final float inverseGammaScale;

    final float kneePoint;
    private final double referenceL;
    final double referenceSpread;

    /**
     * Each instance has its own buffers, so another filter built or run meanwhile can't change
     * them. Each holds one float per pixel and is null when sharpening is off.
     */
    private float[] sharpenScratchA;
    private float[] sharpenScratchB;
    /**
     * Set when the tone settings make the tone mapping a no-op, so applyToneRange can return
     * values untouched.
     */
    final boolean isIdentity;
    
    /**
     * Progress runs from 1 to 100 and reaches 100 only when run() completes without an interrupt.
     */
    public final ProgressReporter progressReporter = new ProgressReporter(new ConsoleProgressListener());

    /**
     * io_colorInsert[0] is the reference level and [1] its spread. in_dataArray[1] must be a
     * BufferedImage whose raster is backed by a DataBufferUShort, or the casts below throw
     * ClassCastException.
     */
    public ShortQuantizer(Object[] in_dataArray
            , double in_minInput
            , double in_maxInput
            , double in_pivot
            , double in_gamma
            , double in_radius
            , double in_strength
            , double in_sharpenAmount
            , double in_sharpenSigma
            , double in_colorBoost
            , double in_lowerKnee
            , double in_detailLevel
            , double in_noiseFloor
            , double[] io_colorInsert)
    {
        minInput = (float)in_minInput;
        maxInput = (float)in_maxInput;
        pivot = (float)in_pivot;
 
        // gamma holds the reciprocal of the given exponent; for example, 2.0 becomes 0.5, and 1.0
        // stays 1.
        if(in_gamma == 1.00)
        {
            gamma = 1f;
        }
        else
        {
            gamma = (float)(1.0 / in_gamma);
        }
        
        // With min 0 and max equal to pivot, inverseRange works out to 1, so the range step leaves
        // values unchanged. The flag skips the clamping and the power call.
        isIdentity = minInput == 0f && maxInput == pivot && gamma == 1f;
        
        radius = (float)in_radius;
        strength = (float)in_strength;
        referenceL = io_colorInsert[0];
        referenceSpread = io_colorInsert[1];
        

        sharpenAmount = (float)in_sharpenAmount;
        sharpenSigma = (float)in_sharpenSigma;
        
        colorBoost = in_colorBoost;
        
        
        lowerKnee = (float)in_lowerKnee;
        // The knee sits a quarter of the way from lowerKnee to 0.75; for example, lowerKnee 0.15
        // gives 0.3. The slopes become 1/0.15 ≈ 6.67 and 1/0.45 ≈ 2.22, turning luma into a ramp
        // that rises from 0 to 1 up to the knee and falls back to 0 at 0.75.
        kneePoint = lowerKnee + 0.25f * (upperSaturationThreshold - lowerKnee);

        lowerSlope = 1f / (kneePoint - lowerKnee);
        upperSlope = 1f / (upperSaturationThreshold - kneePoint);
        
        detailLevel = (float)in_detailLevel;
        // The noise floor is given in thousandths of full scale and converted to 16-bit units; for
        // example, 1 becomes 65.535.
        noiseFloor = (float)((65535.0 * in_noiseFloor / 1000.0));

        BufferedImage in_image = (BufferedImage)in_dataArray[1];
        WritableRaster raster = in_image.getRaster();

        imageHeight = raster.getHeight();
        imageWidth = raster.getWidth();
        bandCount = raster.getNumBands();

        dataBuffer = (DataBufferUShort)raster.getDataBuffer();
        dataLength = dataBuffer.getData().length;
        
        // This works out to pivot/(max - min), so [min, max] stretches onto [0, pivot]. For
        // example, min 1000, max 5000 and pivot 65535 give about 16.38, so 3000 maps to 32767.5
        // before gamma.
        inverseRange = (float)(1.0 / ((in_maxInput-in_minInput)/in_pivot));        
        // Dividing pivot by the power applied to pivot scales the curve so that a value reaching
        // maxInput, which is pivot before the power, lands back near pivot.
        inverseGammaScale = (float)(1.0 / (PowerUtil.power(in_pivot, gamma) / in_pivot));
        
        // The scratch buffers hold one float per pixel; for example, a 3-band 100x50 raster has
        // 15000 samples and gets 5000-float buffers.
        if(in_sharpenAmount != 0.00)
        {
            if (sharpenScratchA == null || sharpenScratchA.length != dataLength/bandCount) 
            {
                sharpenScratchA = new float[dataLength/bandCount];
            }
            if (sharpenScratchB == null || sharpenScratchB.length != dataLength/bandCount) 
            {
                sharpenScratchB = new float[dataLength/bandCount];
            }      
        }
        else
        {
            sharpenScratchA = null;
            sharpenScratchB = null;
        }
    }
    
    
    @Override
    public void run()
    {
        progressReporter.setProgress(1);

        int l_NumberOfThreads = AstroPixelProcessor.threadCount;
        // Blocks are rounded up to a multiple of 3 samples. For example, 30000 samples and 8
        // threads give 3751, rounded to 3753. The 8 blocks then cover 30024 samples, which is
        // enough to reach the end.
        int l_bufferSize = (dataLength / l_NumberOfThreads) + 1;
        
        // keep block boundaries on whole pixel triplets
        while(l_bufferSize % 3 != 0)
            l_bufferSize++;
        
        int[][] l_blockStartEnd = new int[l_NumberOfThreads][2];
        
        for (int l_loop = 0; l_loop < l_NumberOfThreads; l_loop++) 
        {
            l_blockStartEnd[l_loop][0] = (l_loop * l_bufferSize);
            l_blockStartEnd[l_loop][1] = (l_loop * l_bufferSize + l_bufferSize);

            // Clamping keeps every block inside the array: the last block in the example becomes
            // [26271, 30000). Trailing blocks can end up empty when start equals end.
            if(l_blockStartEnd[l_loop][0] > dataLength)
                l_blockStartEnd[l_loop][0] = dataLength;

            if(l_blockStartEnd[l_loop][1] > dataLength)
                l_blockStartEnd[l_loop][1] = dataLength;
        }
        
        
        // This is the raster's backing array, so the workers and the sharpening task write
        // straight into the image.
        short[] l_data = dataBuffer.getData();

        float l_radius = radius;
        // A strength of 0 keeps the radius unchanged, and a strength of 1 makes it 8 times larger;
        // for example, radius 500 and strength 0.5 give 500*(1 + 1.75) = 1375.
        float l_boostedRadius = l_radius * (1.0f + 7.0f * (strength * strength));
        float l_unitExponent = 1.0f;

        // The reference point is one spread above the reference level, measured from minInput and
        // clamped to [1e-12, pivot] so the logs below stay finite.
        float l_srcAlpha = (float)Math.max(1e-12, Math.min(pivot, referenceL + 1.0 * referenceSpread - minInput));
        float l_unscaledDstA = pivot + l_boostedRadius;

        // exponent that makes the boosted curve hit the same level as the plain one at the reference point
        float l_mappedTarget = applyPowerCurve(l_srcAlpha, l_radius, pivot + l_radius, pivot, l_unitExponent);
        double l_mappedMid = applyPowerCurve(l_srcAlpha, l_boostedRadius, pivot + l_boostedRadius, pivot, l_unitExponent);

        // Solving pivot*(mid/pivot)^e = target gives the exponent that makes the boosted curve
        // match the plain one at the reference point. For example, with pivot 1, point 0.1 and
        // radius 0.1 (target 0.55) and a boosted radius of 0.2 (mid 0.4), e = ln0.55/ln0.4 ≈
        // 0.652.
        float l_mtl = (float)(Math.log(l_mappedTarget / pivot) / Math.log(l_mappedMid / pivot));
        // The NaN case covers 0/0: both curves return their input when the radius is exactly 1e9,
        // and a reference point equal to pivot then makes both logs zero.
        l_mtl = Float.isNaN(l_mtl) ? 1.0f : l_mtl;
        
        float l_noiseFloorBalancedPeak;
        
        if(noiseFloor == 0f)
        {
            // A value of exactly 1 makes applyKneeCurve return its input, which switches the knee
            // stage off.
            l_noiseFloorBalancedPeak = 1f;
        }
        else
        {
            final float l_paddedRange = 65539.0f;
            // The result sits slightly above 1 and grows with the floor; for example, a floor of
            // 65.535 gives about 1.0020.
            l_noiseFloorBalancedPeak = l_paddedRange * (noiseFloor + 65535.0f) / (65535.0f * (l_paddedRange - noiseFloor));
        }

        float l_start_F;
        float l_end_F;

        // A radius of exactly 1e9 makes applyPowerCurve return its input unchanged. In that case
        // fixed levels replace the ones derived from the reference.
        if(radius != 1e9f)
        {
            l_start_F = (float)(referenceL + 2.0 * referenceSpread);
            l_end_F   = (float)(referenceL + referenceSpread); 
        }
        else
        {
            l_start_F = 16383.75f;
            l_end_F   = 6553.5f;
        }

        // The start level goes through the tone range and the boosted curve, then is normalized to
        // 0..1 and kept strictly inside it. It becomes the knee position used by applyKneeCurve.
        float l_peak = Math.max(1e-6f, Math.min(0.999999f, applyPowerCurve(applyToneRange(l_start_F
                                , minInput
                                , maxInput
                                , pivot
                                , inverseRange
                                , gamma
                                , inverseGammaScale
                                , isIdentity), l_boostedRadius, l_unscaledDstA, pivot, l_mtl) / 65535.0f));

        float l_mappedEnd = applyPowerCurve(applyToneRange(l_end_F
                                , minInput
                                , maxInput
                                , pivot
                                , inverseRange
                                , gamma
                                , inverseGammaScale
                                , isIdentity), l_boostedRadius, l_unscaledDstA, pivot, l_mtl);

        // This is a trial pass with exponent 1 and threshold equal to the knee, used only to
        // measure how far the knee moves the end level.
        float l_kneedEnd = applyKneeCurve(l_mappedEnd, l_peak, l_noiseFloorBalancedPeak, 1.0f, l_peak, l_noiseFloorBalancedPeak);

        final double l_epsilon = 1e-12;
        double l_endLevel   = Math.max(l_epsilon, Math.min(0.999999999999, l_mappedEnd / 65535.0f));
        double l_kneedLevel = Math.max(l_epsilon, Math.min(0.999999999999, l_kneedEnd / 65535.0f));

        // Solving kneed^e = end gives the power that brings the knee output back to the end level.
        // Clamping both levels to (0, 1) keeps the logs finite, and NaN falls back to 1.
        float l_kneeExponent = (float)(Math.log(l_endLevel) / Math.log(l_kneedLevel));
        l_kneeExponent = Float.isNaN(l_kneeExponent) ? 1.0f : l_kneeExponent;
        
        // Passing peak^e as the lower branch's threshold makes both branches of applyKneeCurve
        // return the same value at the knee. At xn = knee, the lower branch gives threshold*1 and
        // the upper branch gives knee^U.
        float l_adjp = PowerUtil.powerFloat(l_peak, l_kneeExponent);
        float l_lowExponent = l_noiseFloorBalancedPeak * l_kneeExponent;

        float l_start_G;
        float l_end_G;
        
        if(radius != 1e9f)
        {
            l_start_G = (float)(referenceL + referenceSpread);
            l_end_G   = (float)(referenceL + 2.5 * referenceSpread);  
        }
        else
        {
            l_start_G = 6553.5f;
            l_end_G   = 65535.0f;
        }

        // The sharpening limits pass through the same three stages as the pixels, so they are in
        // output units.
        float l_sharpenLow = applyKneeCurve(applyPowerCurve(applyToneRange(l_start_G
                                   , minInput
                                   , maxInput
                                   , pivot
                                   , inverseRange
                                   , gamma
                                   , inverseGammaScale
                                   , isIdentity), l_boostedRadius, l_unscaledDstA, pivot, l_mtl)
                                   , l_peak, l_noiseFloorBalancedPeak, l_kneeExponent, l_adjp, l_lowExponent);

        float l_sharpenHigh = applyKneeCurve(applyPowerCurve(applyToneRange(l_end_G
                                   , minInput
                                   , maxInput
                                   , pivot
                                   , inverseRange
                                   , gamma
                                   , inverseGammaScale
                                   , isIdentity), l_boostedRadius, l_unscaledDstA, pivot, l_mtl)
                                   , l_peak, l_noiseFloorBalancedPeak, l_kneeExponent, l_adjp, l_lowExponent);
        
        // Progress budget: a worker progress of 100 gives 1 + 74 = 75 when sharpening follows, and
        // sharpening then adds 0.25 times its own progress starting from 75. Without sharpening
        // the stretch alone reaches 100.
        double l_workTotal = (sharpenAmount != 0f) ? 0.74 : 0.99;
        double l_postWorkUnit = (l_workTotal + 0.01) * 100.00;

        // A single band uses the mono worker, and any other band count uses the RGB worker, whose
        // blocks are aligned to triplets.
        if(bandCount == 1)
        {
            DDPFilterWorkerMono[] ma_filterWorker = new DDPFilterWorkerMono[l_NumberOfThreads];
            Future[] mat_ddpResults = new Future[l_NumberOfThreads];

            for (int l_ddpLoop = 0; l_ddpLoop < l_NumberOfThreads; l_ddpLoop++) 
            {
                // Every worker shares l_data and the curve parameters but gets its own block
                // bounds, so no two workers write the same samples.
                ma_filterWorker[l_ddpLoop] = new DDPFilterWorkerMono( this
                        , l_blockStartEnd[l_ddpLoop][0]
                        , l_blockStartEnd[l_ddpLoop][1]
                        , l_data
                        , l_boostedRadius
                        , l_unscaledDstA
                        , l_mtl
                        , l_noiseFloorBalancedPeak
                        , l_peak
                        , l_kneeExponent
                        , l_adjp
                        , l_lowExponent);

                mat_ddpResults[l_ddpLoop] = AstroPixelProcessor.tertiaryExecutor.submit(ma_filterWorker[l_ddpLoop]);
            }

             // Futures are awaited in order. The 1 ms timeout wakes the loop often enough to
             // update progress, which is taken from worker 0 only.
             for (int l_ddpWait = 0; l_ddpWait < l_NumberOfThreads; l_ddpWait++) 
             {
                try 
                {
                    while (true) 
                    {
                        try 
                        {
                            mat_ddpResults[l_ddpWait].get(1, TimeUnit.MILLISECONDS);
                            break;
                        } 
                        catch (TimeoutException ex) 
                        {
                            if(l_ddpWait == 0)
                            {
                                int l_progress = (int)(1.0 + ma_filterWorker[l_ddpWait].progress.getProgress() * l_workTotal);
                                progressReporter.setProgress(l_progress);
                            }
                        }
                    }
                } 
                catch (InterruptedException ie) 
                {
                    mat_ddpResults[l_ddpWait].cancel(true);
                    Thread.currentThread().interrupt(); // Restore interrupted status
                } 
                catch (ExecutionException ee) 
                {
                    ModuleErrorDialog.showModuleError(ee, "DDPFilterWorkerMono");
                    Thread.currentThread().interrupt(); // Restore interrupted status
                }
                 
                 // On an early exit, every unfinished block is cancelled and progress never
                 // reaches 100, so the raster may be only partly stretched.
                 if (Thread.currentThread().isInterrupted()) 
                 {
                     if (mat_ddpResults != null) 
                     {
                         for (int i = 0; i < mat_ddpResults.length; i++) 
                         {
                             if (mat_ddpResults[i] != null && !mat_ddpResults[i].isDone()) 
                             {
                                 mat_ddpResults[i].cancel(true);
                             }
                         }
                     }
                     return;
                 }
             }

            if (sharpenAmount != 0f) 
            {
                // Sharpening starts only after every stretch block has finished, and it uses both
                // scratch buffers and the limits derived from the reference levels.
                Process16BitTask task = new Process16BitTask(l_data, sharpenScratchA, sharpenScratchB, imageWidth, imageHeight, sharpenAmount, detailLevel, pivot, l_sharpenLow, l_sharpenHigh);
                Future myTask = AstroPixelProcessor.tertiaryExecutor.submit(task);

                // Once the inner loop breaks, the task is done and this loop ends. The outer check
                // only matters when a catch above has set the interrupt flag.
                while(!myTask.isDone()) 
                { 
                    try 
                    {
                        while (true) 
                        {
                            try 
                            {
                                myTask.get(1, TimeUnit.MILLISECONDS);
                                break;
                            } 
                            catch (TimeoutException ex) 
                            {
                                int l_progress = (int)(l_postWorkUnit + task.progress.getProgress() * 0.25);
                                progressReporter.setProgress(l_progress);
                            }
                        }
                    } 
                    catch (InterruptedException ie) 
                    {
                        myTask.cancel(true);
                        Thread.currentThread().interrupt(); // Restore interrupted status
                    } 
                    catch (ExecutionException ee) 
                    {
                        ModuleErrorDialog.showModuleError(ee, "SharpenMono16Bits");
                        Thread.currentThread().interrupt(); // Restore interrupted status
                    }
                    // isInterrupted() keeps the flag set, so the caller still sees the interrupt
                    // after this return.
                    if (Thread.currentThread().isInterrupted()) 
                    {
                        return;
                    }
                }
            }           
        }
        else
        {
            DDPFilterWorkerRGB[] ma_frw = new DDPFilterWorkerRGB[l_NumberOfThreads];
            Future[] mat_ddpResults = new Future[l_NumberOfThreads];

            for (int l_ddpLoop = 0; l_ddpLoop < l_NumberOfThreads; l_ddpLoop++) 
            {
                ma_frw[l_ddpLoop] = new DDPFilterWorkerRGB(this
                        , l_blockStartEnd[l_ddpLoop][0]
                        , l_blockStartEnd[l_ddpLoop][1]
                        , l_data
                        , l_boostedRadius
                        , l_unscaledDstA
                        , l_mtl
                        , l_noiseFloorBalancedPeak
                        , l_peak
                        , l_kneeExponent
                        , l_adjp
                        , l_lowExponent);

                mat_ddpResults[l_ddpLoop] = AstroPixelProcessor.tertiaryExecutor.submit(ma_frw[l_ddpLoop]);
            }

            for (int l_ddpWait = 0; l_ddpWait < l_NumberOfThreads; l_ddpWait++) 
            {
                try 
                {
                    while (true) 
                    {
                        try 
                        {
                            mat_ddpResults[l_ddpWait].get(1, TimeUnit.MILLISECONDS);
                            break;
                        } 
                        catch (TimeoutException ex) 
                        {
                            if(l_ddpWait == 0)
                            {
                                int l_progress = (int)(1.0 + ma_frw[l_ddpWait].progress.getProgress() * l_workTotal);
                                progressReporter.setProgress(l_progress);
                            }
                        }
                    }
                } 
                catch (InterruptedException ie) 
                {
                    mat_ddpResults[l_ddpWait].cancel(true);
                    Thread.currentThread().interrupt(); // Restore interrupted status
                } 
                catch (ExecutionException ee) 
                {
                    ModuleErrorDialog.showModuleError(ee, "DDPFilterWorkerRGB");
                    Thread.currentThread().interrupt(); // Restore interrupted status
                }
                
                if (Thread.currentThread().isInterrupted()) 
                {
                    if (mat_ddpResults != null) 
                    {
                        for (int i = 0; i < mat_ddpResults.length; i++) 
                        {
                            if (mat_ddpResults[i] != null && !mat_ddpResults[i].isDone()) 
                            {
                                mat_ddpResults[i].cancel(true);
                            }
                        }
                    }
                    return;
                }
            }
            
            if (sharpenAmount != 0f) 
            {
                // Unlike the mono task, the RGB task is given the pixel count explicitly.
                PreviewFilter16BitTask l_task = new PreviewFilter16BitTask(dataLength/bandCount, l_data, sharpenScratchA, sharpenScratchB, imageWidth, imageHeight, sharpenAmount, detailLevel, pivot, l_sharpenLow, l_sharpenHigh);
                Future myTask = AstroPixelProcessor.tertiaryExecutor.submit(l_task);

                while(!myTask.isDone()) 
                { 
                    try 
                    {
                        while (true) 
                        {
                            try 
                            {
                                myTask.get(1, TimeUnit.MILLISECONDS);
                                break;
                            } 
                            catch (TimeoutException ex) 
                            {
                                int l_progress = (int)(l_postWorkUnit + l_task.progress.getProgress() * 0.25);
                                progressReporter.setProgress(l_progress);
                            }
                        }
                    } 
                    catch (InterruptedException ie) 
                    {
                        myTask.cancel(true);
                        Thread.currentThread().interrupt(); // Restore interrupted status
                    } 
                    catch (ExecutionException ee) 
                    {
                        ModuleErrorDialog.showModuleError(ee, "SharpenRGB16Bits");
                        Thread.currentThread().interrupt(); // Restore interrupted status
                    }
                    // As in the mono branch, the flag stays set so the caller can see that the run
                    // was cut short.
                    if (Thread.currentThread().isInterrupted()) 
                    {
                        return;
                    }
                }
            }
        }

        progressReporter.setProgress(100);
    }
     
    
    
    /**
     * Values at or below minInput become 0 and values at or above maxInput become pivot. Anything
     * in between is shifted, scaled onto [0, pivot], raised to gamma and rescaled; for example,
     * 3000 with min 1000, max 5000, pivot 65535 and gamma 1 gives 32767.5.
     */
    static float applyToneRange(float value
                            , float minInput
                            , float maxInput
                            , float pivot
                            , float inverseRange
                            , float gamma
                            , float inverseGammaScale
                            , boolean isIdentity)
    {
        if (isIdentity) return value;
        
        if (value <= minInput) return 0;
        if (value >= maxInput) return pivot;

        return PowerUtil.powerFloat((value - minInput) * inverseRange, gamma) * inverseGammaScale;
    }
    /**
     * Computes c*(b*v/(v + a)/c)^exponent. run() passes b = c + a, so with exponent 1, 0 maps to 0
     * and c maps to c. For example, c 1, a 0.1 and v 0.1 give 1.1*0.1/0.2 = 0.55.
     */
    static float applyPowerCurve(float value, float a, float b, float c, float exponent)
    {
        if( a == 1e9)
            return value;
        
        float k  = b * (value * (1.0f / (value + a)));
        float yy = PowerUtil.powerFloat(k / c, exponent);
        
        return c * yy;
    }
    
    /**
     * Works on 16-bit values normalized to 0..1. Below the knee, values follow
     * threshold*(x/knee)^k. Above it, 1 - x is shaped by power L inside the span and the result is
     * raised to U, so x = 1 still maps to 65535. An L of exactly 1 leaves the input untouched.
     */
    static float applyKneeCurve(float x_sat 
            , float knee 
            , float L 
            , float U 
            , float threshold  
            , float k)
    {  
        if (L == 1.0f) return x_sat;
          
        float xn = x_sat / 65535.0f;
        xn = Math.max(0.0f, Math.min(1.0f, xn));

        if (xn <= knee) {
            return Math.max( 0.0f, Math.min( 1.0f , threshold * PowerUtil.powerFloat(xn/knee, k))) * 65535.0f;
        } else {
            float l_span = 1.0f - knee;
            return PowerUtil.powerFloat(Math.max(0.0f, Math.min(1.0f, knee + l_span * (1.0f - PowerUtil.powerFloat((1.0f - xn) / l_span, L)))), U) * 65535.0f;
        }
    }
    /**
     * Reads three consecutive samples as one color in 0..1 into the reusable array l_c, which
     * needs at least 3 slots. Pixels with luma outside (l_lumaLow, 0.75] are left unchanged.
     * Inside, the adjustment rises by l_lowerSat up to l_kneeMid and then falls by l_upperSat; for
     * example, with 0.15, 0.3, 6.67 and 2.22, luma 0.2 gives 0.33 and luma 0.5 gives 0.56.
     */
    static void adjustPixelSaturation(int l_startIndex, short[] l_data, double[] l_c, float l_lumaLow,  float l_kneeMid ,float l_lowerSat ,float l_upperSat ,double strength)
    {
        if(strength == 0.00)
            return;
        
        l_c[0] = (l_data[l_startIndex    ] & 0xFFFF) / 65535F;
        l_c[1] = (l_data[ l_startIndex + 1] & 0xFFFF) / 65535F;
        l_c[2] = (l_data[ l_startIndex + 2] & 0xFFFF) / 65535F;
        
        float l_luma = (float)(0.2125 * l_c[0] + 0.7154 * l_c[1] + 0.0721 * l_c[2]);

        if(l_luma <= l_lumaLow || l_luma > upperSaturationThreshold)
            return;

        float l_adj;

        if (l_luma < l_kneeMid)
            l_adj = (l_luma - l_lumaLow) * l_lowerSat;
        else
            l_adj = 1f - (l_luma - l_kneeMid) * l_upperSat;

        SaturationAdjuster.adjustSaturation(l_c, l_adj * strength);

        // The narrowing cast keeps the low 16 bits, so 1.0 becomes short -1, which reads back as
        // 65535 through the & 0xFFFF mask.
        l_data[l_startIndex    ] = (short)(l_c[0] * 65535);
        l_data[l_startIndex + 1] = (short)(l_c[1] * 65535);
        l_data[l_startIndex + 2] = (short)(l_c[2] * 65535);
    }
    
    /**
     * Clamps to [0, maxVal] and truncates. With maxVal 65535, 40000.7 becomes 40000, stored as
     * short -25536, which unsigned reads return as 40000.
     */
    protected static short clampToShort(float v, float maxVal) {
        float x = v;
        if (x > maxVal) x = maxVal;
        else if (x < 0f) x = 0f;
        return (short) x;
    }
    

}
