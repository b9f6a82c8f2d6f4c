/*
 * Replaces pixels flagged as bad columns in the owner's channelData with an estimate built from
 * nearby good pixels, as a SwingWorker over rows [startRow, endRow). For each flagged pixel it
 * lays out a grid of sample positions clamped to the image and keeps only neighbours whose mask is
 * 127. It then blends a kernel-weighted median of the usable centre-row samples with a weighted
 * average of the nearest usable pixel on each side. The estimate is passed through
 * GaussianUtils.jitterClamped and clamped to [0, noiseLevel] before it is written back in place.
 * Progress is reported from 1 to 100.
 */
package com.dalrivio.dataCalibration;

import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.statistics.GaussianUtils;
import com.dalrivio.statistics.Statistics;

import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Raw SwingWorker, so get() returns Object; the background method always returns null, and done()
 * only surfaces failures.
 */
class BadColumnCorrectorWorker extends SwingWorker
{
    private int startRow, endRow
          , searchStep;

    private boolean wideSearch;

    final CosmeticColumnCorrector corrector;

    
    //
    //  CONSTRUCTOR
    //
    
    BadColumnCorrectorWorker(final CosmeticColumnCorrector owner, final int startRow, final int endRow, final boolean wideSearch)
    {
        super();

        this.corrector = Objects.requireNonNull(owner);

        this.startRow = startRow;
        this.endRow = endRow;
        this.wideSearch = wideSearch;

        // wideSearch doubles the sample spacing, so a kernel of radius r reaches 2r pixels each
        // way instead of r.
        if( !(this.wideSearch) ) this.searchStep = 1; else this.searchStep = 2;
    }


    /**
     * Runs on the worker thread and returns null whether it finishes or is cancelled. Columns 0,
     * 1, width-2 and width-1 are never corrected.
     */
    protected Void correctColumnPixels()
    {
        int i, j, m, mm, jj, index
                    , xCenter, x
                    , yCenter, y
                    , checkCount;

        double pixelSum, weightSum, kernelSum, weight;

        if(isCancelled()) return null;

        setProgress(1);

        // xPos[m][0] is the m-th sample column and xPos[m][1] the m-th sample row. weights is the
        // grid of neighbour values, zero where unusable. Both are reused for every flagged pixel.
        final int[][] xPos = new int[corrector.kernelSize][2];
        final double[][] weights = new double[corrector.kernelSize][corrector.kernelSize];
        float[][] weightedPixels;

        for(i = this.startRow; i < this.endRow; ++i)
        {
            jj = corrector.width * i;

            for(j = 2; j < corrector.width - 2; ++j)
            {
                index = jj + j;

                // A mask of -1 or 0 marks a pixel to replace; other mask values leave the pixel as
                // it is.
                if((corrector.columnMask[index] == -1) | (corrector.columnMask[index] == 0))
                {
                    //  If bad column:
                    xCenter = j;
                    yCenter = i;

                    //  Sampling positions around the center, clamped to the image.

                    xPos[corrector.kernelRadius][0] = xCenter;

                    // Positions step outward by searchStep and clamp at the edge, so entries can
                    // repeat; e.g. radius 3, step 2, centre column 3 gives 0, 0, 1, 3, 5, 7, 9.
                    for(m = corrector.kernelRadius -1; m >= 0; --m)
                    {
                        xPos[m][0] = xPos[m +1][0] - this.searchStep;

                        if(xPos[m][0] < 0 ) xPos[m][0] = 0;
                    }

                    for(m = corrector.kernelRadius +1; m < corrector.kernelSize; ++m)
                    {
                        xPos[m][0] = xPos[m -1][0] + this.searchStep;

                        if(xPos[m][0] > corrector.width -1) xPos[m][0] = corrector.width -1;
                    }

                    xPos[corrector.kernelRadius][1] = yCenter;

                    for(m = corrector.kernelRadius -1; m >= 0; --m)
                    {
                        xPos[m][1] = xPos[m +1][1] - this.searchStep;

                        if(xPos[m][1] < 0 ) xPos[m][1] = 0;
                    }

                    for(m = corrector.kernelRadius +1; m < corrector.kernelSize; ++m)
                    {
                        xPos[m][1] = xPos[m -1][1] + this.searchStep;

                        // Rows clamp to the last image row, just as columns clamp to the last
                        // column.
                        if(xPos[m][1] > corrector.height -1) xPos[m][1] = corrector.height -1;
                    }

                    pixelSum = 0.0;
                    weightSum = 0.0;

                    for(y = 0; y < weights.length; ++y)
                        for( x = 0; x < weights[0].length; ++x)
                        {
                            // Clamped positions can map several grid cells to the same pixel; only
                            // the exact centre index is excluded.
                            mm = xPos[x][0] + (xPos[y][1] * corrector.width);

                            if(mm==index) { weights[y][x]=0.0; continue; }

                            // Only mask 127 counts as good. Since zero marks an unusable cell from
                            // here on, a good neighbour whose value is exactly 0.0 is treated as
                            // unusable too.
                            if(corrector.columnMask[mm] != 127) { weights[y][x]=0.0; continue; }

                            weights[y][x] = corrector.channelData[mm];
                        }

                    //  Count the usable neighbours in the center row.

                    checkCount = 0;

                    for(x = corrector.kernelRadius -1; x >= 0; --x)
                        if(weights[corrector.kernelRadius][x] != 0.0) ++checkCount;

                    for(x = corrector.kernelRadius +1; x < corrector.kernelSize; ++x)
                        if(weights[corrector.kernelRadius][x] != 0.0) ++checkCount;

                    // Sized to the count so the weighted median sees only real samples, each as a
                    // [value, weight] pair.
                    weightedPixels = new float[checkCount][2];
                    // kernelSum is the kernel value at the centre slot and scales every weight
                    // below. The kernel is indexed by array position times kernelSampling, not by
                    // distance from the centre.
                    kernelSum = corrector.kernel[(int) ((corrector.kernelRadius - 0.0) * corrector.kernelSampling)];

                    checkCount = 0;

                    for(x = corrector.kernelRadius -1; x >= 0; --x)
                    {
                        if(weights[corrector.kernelRadius][x] != 0.0)
                        {
                            weight = corrector.kernel[(int) ((x - 0.0) * corrector.kernelSampling)] * kernelSum;

                            weightedPixels[checkCount][0] = (float) weights[corrector.kernelRadius][x];
                            weightedPixels[checkCount][1] = (float) weight;

                            ++checkCount;
                        }
                    }

                    for(x = corrector.kernelRadius +1; x < corrector.kernelSize; ++x)
                    {
                        if(weights[corrector.kernelRadius][x] != 0.0)
                        {
                            weight = corrector.kernel[(int) ((x - 0.0) * corrector.kernelSampling)] * kernelSum;

                            weightedPixels[checkCount][0] = (float) weights[corrector.kernelRadius][x];
                            weightedPixels[checkCount][1] = (float) weight;

                            ++checkCount;
                        }
                    }

                    //  Nearest usable neighbour on each side.

                    for(x = corrector.kernelRadius -1; x >= 0; --x)
                    {
                        // Each loop stops at the first usable sample walking outward, so pixelSum
                        // and weightSum cover at most two pixels, one per side.
                        if(weights[corrector.kernelRadius][x] != 0.0)
                        {
                            weight = corrector.kernel[(int) ((x - 0.0) * corrector.kernelSampling)] * kernelSum;

                            weightSum += weight;
                            pixelSum += weights[corrector.kernelRadius][x] * weight;

                            break;
                        }
                    }

                    for(x = corrector.kernelRadius +1; x < corrector.kernelSize; ++x)
                    {
                        if(weights[corrector.kernelRadius][x] != 0.0)
                        {
                            weight = corrector.kernel[(int) ((x - 0.0) * corrector.kernelSampling)] * kernelSum;

                            weightSum += weight;
                            pixelSum += weights[corrector.kernelRadius][x] * weight;
                            
                            break;
                        }
                    }

                    // With no usable centre-row neighbour the pixel keeps its current value.
                    if(checkCount != 0)
                    {
                        double estimate = Statistics.weightedMedian(weightedPixels, false,true);
                        double weightedAverage = 0;
                        float blend;

                        if(weightSum != 0.0)
                        {
                            weightedAverage = pixelSum / weightSum;

                            // Both branches pull the median toward the two-pixel average by
                            // |average − median| / (8 × estimates[0]), capped at 1. E.g. median
                            // 100, average 120 and estimates[0] 5 give a blend of 0.5 and an
                            // estimate of 110.
                            if(weightedAverage >= estimate)
                            {
                                blend = ((float) weightedAverage -(float) estimate) / (8f * (float) corrector.estimates[0]);

                                if(blend > 1f) blend = 1f;

                                estimate = ((1f -blend) * estimate) + (blend * weightedAverage);
                            }
                            else
                            {
                                blend = ((float) estimate -(float) weightedAverage) / (8f * (float) corrector.estimates[0]);

                                if(blend > 1f) blend = 1f;

                                estimate = ((1f -blend) * estimate) + (blend * weightedAverage);
                            }
                        }

                        // The clamp bounds the jittered value to [0, noiseLevel].
                        corrector.channelData[index] = clampToLimit(GaussianUtils.jitterClamped
                                ((float) estimate
                                        , corrector.bandResults[0]
                                        , corrector.noiseLevel
                                        , 0f));
                    }
                }
            }

            if(isCancelled()) return null;

            // Maps the row band onto progress 1 to 99; e.g. rows 0 to 100 at i = 50 give 1 + 98 ×
            // 0.5 = 50. An empty band never enters the loop, so this line never divides by zero.
            setProgress((int)(1.0 + 98.0 * (((double)i - this.startRow) / ((double)this.endRow - this.startRow))));
        }

        if(isCancelled()) return null;

        setProgress(100);

        return null;
    }


    /**
     * A NaN input fails both comparisons and is returned unchanged.
     */
    private float clampToLimit(float value)
    {
        if(value > corrector.noiseLevel) value = corrector.noiseLevel;

        else if(value < 0f) value = 0f;

        return value;
    }
    
    
    /**
     * Runs on the event dispatch thread once the work ends. A failure inside correctColumnPixels
     * arrives as an ExecutionException and is shown through ModuleErrorDialog, while interruption
     * and cancellation are ignored.
     */
    @Override
    public void done()
    {
        try { this.get(); }

        catch(InterruptedException e) { return; }

        catch(ExecutionException e)
        {
            ModuleErrorDialog.showModuleError(e
                    , new String("BadColumnCosmeticCorrectorWorker"));

            return;
        }

        catch(CancellationException e) { return; }
    }


    @Override
    protected Object doInBackground() { return this.correctColumnPixels(); }
}
