/*
 * Estimates a signal-to-noise ratio for each colour band of images[1]: the band's mean absolute
 * deviation of non-zero pixels from a scale factor, divided by that band's noise value. The scale
 * factors come from presets when their count matches the band count, and otherwise from a
 * LocationAndScaleCalculator run on the secondary executor. The image is then cut into tiles, and
 * a CropSignalWorker per tile, batched to the number of pooled buffers, writes sums into
 * deviationSums, which computeRatios folds into one ratio per band. Zero noise yields all zeros,
 * while interruption or a failed task yields null.
 */
package com.dalrivio.backgroundAnalysis;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class SignalToNoiseCalculator implements Callable
{
    /**
     * Float copy of the noise values. computeSnr reads the first bandCount entries, so this array
     * needs at least that many.
     */
    private final float[] noiseValues;
    final int bandCount;
    private final double[] presetValues;
    private final int width;
    private final int height;
    private final boolean fullSampling;
    /**
     * Per-band values that CropSignalWorker subtracts from each pixel. computeSnr sets them before
     * any worker is submitted.
     */
    float[] scaleFactors;
    /**
     * Indexed [band][tile][0 = deviation sum, 1 = non-zero pixel count]. Each worker writes only
     * the slots of its own tile, so no two workers write the same cell.
     */
    float[][][] deviationSums;
    /**
     * Passed both to the scale calculator and to every worker; index 1 supplies the dimensions,
     * the band count and the pixels.
     */
    final Object[] images;

    public SignalToNoiseCalculator(Object[] currentSourceValues, double[] newSourceNoiseValues, double[] newPresetValues,
        boolean newInitialBackgroundNormalization)
    {
        images = currentSourceValues;

        width = ((BufferedImage)currentSourceValues[1]).getWidth();//extract dimensions from CURRENT or TARGET source image
        height = ((BufferedImage)currentSourceValues[1]).getHeight();
        bandCount = ((BufferedImage)currentSourceValues[1]).getRaster().getNumBands();//extract color bands from CURRENT or TARGET source image

        //copy double[] array to float[] array
        noiseValues = new float[newSourceNoiseValues.length];

        for(int i = 0; i < newSourceNoiseValues.length; i++)
        {
            noiseValues[i] = (float)newSourceNoiseValues[i];//doubles to floats
        }

        presetValues = newPresetValues;
        fullSampling = newInitialBackgroundNormalization;
    }

    public double[] computeSnr()
    {
        //trap for and return 0 on zero noise values!!!!
        boolean zeroTrap = false;

        for(int i = 0; i < bandCount; i++)
        {
            // Any band with zero noise would divide by zero in computeRatios, so the whole result
            // becomes zeros instead.
            if(noiseValues[i] == 0)
                zeroTrap = true;
        }

        if(zeroTrap)
        {
            ConsolePanel.writeLine("5)NORMALIZE: SNR CALCULATION DETECTED A 0 NOISE VALUE!!! Setting Signal to Noise Ratio to 0 as well. Problem is " +
                "likely caused by a data problem!");
            double[] zeroDoubles = new double[bandCount];

            for(int i=0; i< bandCount; i++)
                zeroDoubles[i] = 0d;

            return zeroDoubles;
        }

        boolean presetsAreValid = false;

        // A preset array of the wrong length, for example one value for a three-band image, is
        // ignored and the scales are computed instead.
        if(presetValues != null && bandCount == presetValues.length)
            presetsAreValid = true;

        if(presetValues != null && presetsAreValid)
        {
            scaleFactors = new float[presetValues.length];
            for(int i = 0; i < presetValues.length; i++)
            {
                scaleFactors[i] = (float)presetValues[i];//doubles to floats
            }
        }
        else
        {
            LocationAndScaleCalculator scaler = new LocationAndScaleCalculator(images, AstroPixelProcessor.locationEstimators[1], AstroPixelProcessor.scaleEstimators[0], true);
            Future manageTilesFuture = AstroPixelProcessor.secondaryExecutor.submit(scaler);//submit to the main executor
            double[][] computedScales = null;//placeholder

            try
            {
                computedScales = (double[][])manageTilesFuture.get();// wait forever
            }
            catch(InterruptedException | CancellationException interrupt)
            {	Thread.currentThread().interrupt();	}
            catch(ExecutionException execute)
            {
                ModuleErrorDialog.showModuleError(execute, new String("LokationAndScaleCalculator"));
                // Setting the interrupt flag here makes the check below return null rather than
                // read computedScales while it is still null.
                Thread.currentThread().interrupt();
            }

            manageTilesFuture = null;//gc

            if(Thread.currentThread().isInterrupted())
                return null;

            // Only the first row of the calculator's result is used, one value per band.
            scaleFactors = new float[computedScales[0].length];

            for(int r = 0; r < computedScales[0].length; r++)
            {
                scaleFactors[r] = (float)computedScales[0][r];
            }
        }

        /*
            0: tiles
            3: neededInPool
         */
        Object[] analysisParams = AnalysisBufferPool.computeTileLayout(width, height, 512, 0, fullSampling);
        int[][] tiles = (int[][])analysisParams[0];
        int tileCount = (int)analysisParams[3];
        int totalTiles = tiles.length;

        deviationSums = new float[bandCount][totalTiles][2];

        int neededAllocated = AnalysisBufferPool.allocateBlocks(tileCount, false);
        List planeList = AnalysisBufferPool.planeA;

        // Workers take buffers by their position within the batch, so every batch reuses the same
        // planeList buffers, and all of a batch's futures are awaited before the next batch
        // starts. With 10 tiles and 4 buffers, the batches hold 4, 4 and 2 tiles.
        for(int offset = 0; offset < totalTiles; offset += neededAllocated)
        {
            int batchSize = neededAllocated;

            if((offset + neededAllocated) > totalTiles)
                batchSize = (totalTiles - offset);

            List tileSumFutureList = new ArrayList();

            for(int tile = 0; tile < batchSize; tile++)
            {
                int tileNumber = offset + tile;

                tileSumFutureList.add(AstroPixelProcessor.secondaryExecutor.submit(
                    new CropSignalWorker(this, tileNumber, tiles[tileNumber],
                        (float[])planeList.get(tile))));
            }

            for(Future f : (List<Future>)tileSumFutureList)
            {
                if(f != null)
                {
                    try
                    {
                        f.get();//wait forever on sum signal map
                    }
                    catch(InterruptedException | CancellationException interrupt)
                    {
                        Thread.currentThread().interrupt();
                    }
                    catch(ExecutionException execute)
                    {
                        Thread.currentThread().interrupt();
                        ModuleErrorDialog.showModuleError(execute, "SumSignalInCropWorker");
                    }

                    // On interruption the rest of the batch is cancelled and null is returned, and
                    // the interrupt flag stays set for the caller.
                    if(Thread.currentThread().isInterrupted())
                    {
                        for(Future cancel : (List<Future>)tileSumFutureList)
                        {
                            if(cancel != null && !cancel.isDone())
                                cancel.cancel(true);
                        }

                        tileSumFutureList = null;

                        return null;
                    }
                }
            }
        }

        //deviationSums[band][tile][deviation sum=0/pixel count=1]
        float[] dividedSignals = computeRatios(deviationSums, noiseValues);
        double[] normalizationDivisors = new double[bandCount];

        for(int i = 0; i < bandCount; i++)
            normalizationDivisors[i] = (double)dividedSignals[i];

        return normalizationDivisors;
    }

    /**
     * Sums the deviations and pixel counts over all tiles of each band, then divides the mean
     * deviation by the noise. Sums of 120 and 80 over 40 and 40 pixels give 200/80 = 2.5, and a
     * noise of 0.5 turns that into 5.0. A band whose tiles were all zeroed has a count of 0 and
     * yields NaN.
     */
    private float[] computeRatios(float[][][] sums, float[] noise)
    {
        int bandCount = sums.length;
        float[] results = new float[bandCount];

        for(int i = 0; i < bandCount; ++i)
        {
            float complete = 0.0f;
            float complete2 = 0.0f;
            int tiles = sums[i].length;

            for(int k = 0; k < tiles; ++k)
            {
                complete += sums[i][k][0];
                complete2 += sums[i][k][1];
            }

            results[i] = ((complete/complete2)/noise[i]);
        }

        return results;
    }

    /**
     * Lets the calculator be submitted to an executor; the result is computeSnr's array or null.
     */
    @Override
    public Object call()
    {
        return computeSnr();
    }
}
