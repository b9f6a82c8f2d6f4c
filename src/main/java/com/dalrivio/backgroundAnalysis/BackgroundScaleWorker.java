package com.dalrivio.backgroundAnalysis;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.statistics.FloatMedian;
import com.dalrivio.statistics.FloatSorter;
import com.dalrivio.statistics.RasterRegionStats;
import com.dalrivio.statistics.Statistics;
import com.dalrivio.statistics.median.RadixSelector;
import com.dalrivio.statistics.sort.FloatBlockSort;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.util.Objects;

/**
 * Computes one cell's scale for every band and writes it to column channel of scales. The sort
 * step reorders pixelBuffer and deviationBuffer in place, so two workers must not use the same
 * buffers at the same time.
 */
class BackgroundScaleWorker implements Runnable {

    // reference to the controlling task
    final NormalizationCalculator task;
    
    // position of this worker's cell in the result arrays
    private final int channel;
    // reference value per band (converted from double[] to float[])
    private final float[] referenceValues;
    // array containing the [minX, maxX+1, minY, maxY+1] of the cell
    private final int[] rect;
    // pre-allocated scratch buffer for pixel values
    private final float[] pixelBuffer;
    // pre-allocated scratch buffer for absolute deviations
    private final float[] deviationBuffer;
    // minimum number of valid samples required
    private final int minSamples;
    // reference values per band and cell, used for LNC rejection
    private final float[][] localCenters;
    // output: scale estimate per band and cell
    private final float[][] scales;

    /**
     * Worker that estimates the scale of one cell for every band.
     * 
     * @param task - the controlling task
     * @param refValues - reference value per band
     * @param channel - position of the cell in the result arrays
     * @param rect - array containing the [minX, maxX+1, minY, maxY+1] of the cell.
     * @param pixelBuffer - pre-allocated scratch buffer for pixel values.
     * @param deviationBuffer - pre-allocated scratch buffer for absolute deviations.
     * @param minSamples - minimum number of valid samples required before computing values.
     * @param localCenters - reference values per band and cell.
     * @param scales - output array receiving the scale estimate per band and cell.
     * @param sorter - the sorter of the worker's buffers (the estimators here sort with FloatSorter).
     * @param selector - the median selector of the worker's buffers (the estimators here use FloatMedian).
     */
    BackgroundScaleWorker(final NormalizationCalculator task, final double[] refValues, final int channel, final int[] rect, final float[] pixelBuffer, final float[] deviationBuffer, final int minSamples, final float[][] localCenters, final float[][] scales, final FloatBlockSort sorter, final RadixSelector selector) {
        Objects.requireNonNull(task);
        this.task = task;
        this.channel = channel;
                
        // The caller's double[] is copied into floats here and not kept, so later changes to it do
        // not reach this worker.
        referenceValues = new float[refValues.length];
        for (int band = 0; band < refValues.length; band++) { 
            referenceValues[band] = (float) refValues[band];
        }
        
        this.rect = rect;
        this.pixelBuffer = pixelBuffer;
        this.deviationBuffer = deviationBuffer;
        this.minSamples = minSamples;
        this.localCenters = localCenters;
        this.scales = scales;
    }
    
    /**
     * Computes the Median Absolute Deviation (MAD) scaled to approximate the standard deviation of a normal distribution.
     *
     * @param dataBuffer - reusable input data array containing target pixels.
     * @param auxBuffer  - scratch buffer used to compute absolute deviations.
     * @param center     - the center the deviations are taken from.
     * @param patchSize  - total number of pixels in this window.
     * @param minSamples - minimum number of valid samples required before computing values.
     * @return the estimated dispersion, or 0.0f if there are too few valid pixels.
     */
    private static float medianAbsoluteDeviation(final float[] dataBuffer, final float[] auxBuffer, final float center, final int patchSize, final int minSamples) {
        // The bound scans below rely on this order: non-positive values first and NaN last.
        FloatSorter.sortIgnoringNaN(dataBuffer, patchSize);
        
        int lowIdx = 0;
        int highIdx = patchSize - 1;

        // lowIdx stops at the first positive value. If none is positive it stays at patchSize - 1.
        // Example: [-1, 0, 2, 5, NaN] gives lowIdx 2, highIdx 3 and count 2.
        for (int i = 0; i < patchSize; i++) {
            lowIdx = i;
            if(dataBuffer[i] > 0f) {
                break;
            }
        }
        // highIdx stops at the last non-NaN value. If every value is NaN it ends at 0.
        for (int i = patchSize - 1; i >= 0; i--) {
            highIdx = i;
            if(!Float.isNaN(dataBuffer[i])) {
                break;
            }
        }  
        
        // number of valid samples between the bounds
        int count = (highIdx - lowIdx + 1);
        // Too few samples yields 0, which run() stores as the cell's scale.
        if (count < minSamples) return 0.0f;
        
        // absolute deviations for the valid range, zero below it and NaN above it
        for (int i = 0; i < patchSize; i++) {
            // Every slot of the scratch buffer gets a defined value, but only lowIdx..highIdx is
            // passed to the median.
            if(i < lowIdx) {
                auxBuffer[i] = 0f;
                continue;
            }
            else if(i > highIdx) {
                auxBuffer[i] = Float.NaN;
                continue;
            }
            auxBuffer[i] = Math.abs(dataBuffer[i] - center);
        }

        // median of the absolute deviations in the valid range
        final float rawMedian = FloatMedian.median(auxBuffer, lowIdx, highIdx);
        
        // 1.4826 scales the MAD to the standard deviation of a normal distribution
        return Statistics.madToSigmaFloat * rawMedian;
    }
    
    /**
     * Biweight midvariance scale estimate around the given center.
     */
    public static float biweightMidvariance(final float[] values, final float[] scratch, final float mean, final int patchSize, final int minSamples) {        
        // This uses the same sort and bound scan as medianAbsoluteDeviation.
        FloatSorter.sortIgnoringNaN(values, patchSize);
        
        int lowIdx = 0;
        int highIdx = patchSize - 1;

        for (int i = 0; i < patchSize; i++) {
            lowIdx = i;
            if(values[i] > 0f) {
                break;
            }
        }
        for (int i = patchSize - 1; i >= 0; i--) {
            highIdx = i;
            if(!Float.isNaN(values[i])) {
                break;
            }
        }  
        
        // number of valid samples between the bounds
        int count = (highIdx - lowIdx + 1);
        if (count < minSamples) return 0.0f;
        
        // absolute deviations for the valid range, zero below it and NaN above it
        for (int i = 0; i < patchSize; i++) {
            if(i < lowIdx) {
                scratch[i] = 0f;
                continue;
            }
            else if(i > highIdx) {
                scratch[i] = Float.NaN;
                continue;
            }
            scratch[i] = Math.abs(values[i] - mean);
        }
        
        // Median Absolute Deviation with the 1.4826 consistency constant
        final float mad = Statistics.madToSigmaFloat * FloatMedian.median(scratch, lowIdx, highIdx);
        // A zero MAD would make invSigma infinite, so this returns before dividing.
        if (mad == 0.0f) return 0.0f;

        // This equals highIdx - lowIdx + 1. Example: patchSize 10, lowIdx 2, highIdx 7 gives 10 -
        // 2 - 2 = 6.
        int n = patchSize - lowIdx - (patchSize - highIdx - 1); // number of usable samples
        
        double num = 0.0;
        double den = 0.0;
        // u = (x - mean) / (9 * MAD), so samples more than 9 MAD from the center get no weight.
        // Example: mad 2 gives invSigma 1/18, and a value 20 above the mean gives u ≈ 1.11, which
        // is excluded.
        final float invSigma = 1f / (9f * mad);
        
        for (int i = lowIdx; i <= highIdx; i++) {
            final float centered = values[i] - mean;
            final float u = centered * invSigma;
            
            final float u2 = u * u;
            if (u2 < 1f) { // only samples within the weighting window contribute
                final float W1 = 1f - u2;
                final float W2 = 1f - 5f * u2;
                
                final float W1_2 = W1 * W1;
                
                // The numerator weights each squared deviation by (1 - u²)^4, and the denominator
                // sums (1 - u²)(1 - 5u²).
                num += centered * centered * (W1_2 * W1_2);
                den += W1 * W2;
            }
        }
        // Result = sqrt(n * Σ d²(1 - u²)^4) / |Σ(1 - u²)(1 - 5u²)|.
        return (float) Math.sqrt(n * num * (1.0 / (den * den)));
    }  

    /**
     * Calculates the lower-sided semi-deviation around the specified mean,
     * using only the values below the mean.
     */
    public static float lowerSemideviation(final float[] values, final float mean, final int patchSize, final int minSamples) {        
        FloatSorter.sortIgnoringNaN(values, patchSize);
        
        int lowIdx = 0;
        int highIdx = patchSize - 1;

        for (int i = 0; i < patchSize; i++) {
            lowIdx = i;
            if(values[i] > 0f) {
                break;
            }
        }
        for (int i = patchSize - 1; i >= 0; i--) {
            highIdx = i;
            if(!Float.isNaN(values[i])) {
                break;
            }
        }  
            
        // number of valid samples between the bounds
        int count = (highIdx - lowIdx + 1);
        if (count < minSamples) return 0.0f;

        // Only samples strictly below the center contribute, and the sum is divided by n - 1 of
        // those samples. Fewer than two such samples give 0.
        double sum = 0.0;
        int n = 0; // number of samples used

        for (int i = lowIdx; i <= highIdx; i++) {
            final float val = values[i];
            if (val < mean) {
                final double diff = mean - val;
                sum += diff * diff;
                n++;
            }
        }

        return (n > 1) ? (float) Math.sqrt(sum * (1.0 / (n - 1.0))) : 0.0f;
    }
    
    /**
     * Calculates the upper-sided semi-deviation around the specified mean,
     * using only the values above the mean.
     */
    public static float upperSemideviation(final float[] values, final float mean, final int patchSize, final int minSamples) {        
        FloatSorter.sortIgnoringNaN(values, patchSize);
        
        int lowIdx = 0;
        int highIdx = patchSize - 1;

        for (int i = 0; i < patchSize; i++) {
            lowIdx = i;
            if(values[i] > 0f) {
                break;
            }
        }
        for (int i = patchSize - 1; i >= 0; i--) {
            highIdx = i;
            if(!Float.isNaN(values[i])) {
                break;
            }
        }  
            
        // number of valid samples between the bounds
        int count = (highIdx - lowIdx + 1);
        if (count < minSamples) return 0.0f;
        
        // Only samples strictly above the center contribute, and the sum is divided by n - 1 of
        // those samples.
        double sum = 0.0;
        int n = 0; // number of samples used

        for (int i = lowIdx; i <= highIdx; i++) {
            final float val = values[i];
            if (val > mean) {
                sum += (double) (val - mean) * (double) (val - mean);
                n++;
            }
        }

        return (float) Math.sqrt(sum * (1.0 / (n - 1.0)));
    }
    
    /**
     * Calculates the root mean square deviation relative to the given center.
     *
     * @param values      - data buffer of the tile.
     * @param mean        - reference center value.
     * @param patchSize   - total number of pixels in this tile.
     * @param minSamples  - minimum number of valid samples required before computing values.
     * @return the estimated deviation, or 0.0f if there are too few valid pixels.
     */
    public static float rootMeanSquareDeviation(final float[] values, final float mean, final int patchSize, final int minSamples) {        
        FloatSorter.sortIgnoringNaN(values, patchSize);
        
        int lowIdx = 0;
        int highIdx = patchSize - 1;

        for (int i = 0; i < patchSize; i++) {
            lowIdx = i;
            if(values[i] > 0f) {
                break;
            }
        }
        for (int i = patchSize - 1; i >= 0; i--) {
            highIdx = i;
            if(!Float.isNaN(values[i])) {
                break;
            }
        }  
            
        // number of valid samples between the bounds
        int count = (highIdx - lowIdx + 1);
        if (count < minSamples) return 0.0f;

        // Every sample in the scanned range contributes regardless of side, and the sum is divided
        // by n - 1.
        double sum = 0.0;
        int n = 0;

        for (int i = lowIdx; i <= highIdx; i++) {
            final float val = values[i];
            // accumulate squared differences to the reference center
            final double diff = mean - val;
            sum += diff * diff;
            n++;
        }

        return (float) Math.sqrt(sum * (1.0 / (n - 1.0)));
    }
    
    /**
     * Copies the cell's pixels for each band and stores the scale estimate selected by the task's scale mode.
     */
    @Override
    public void run() {
        WritableRaster wraster = null;
        float[] imagePixelFloats = null;

        // pick the data source: image raster or raw float array
        if (task.hasImage) {
            // When images are used, index 1 of the task's images holds the BufferedImage.
            wraster = ((BufferedImage) task.imageData[1]).getRaster();
        }
        else {
            imagePixelFloats = task.pixelData;
        }

        final float[] workBuffer = pixelBuffer;
        // The cell's pixel count is taken to be the buffer length, so the buffer size has to match
        // the cell.
        final int patchSize = workBuffer.length;
        
        final int minX = rect[0];
        // rect stores exclusive upper bounds. The copy helpers receive inclusive ones.
        final int maxX = rect[1] - 1;
        final int minY = rect[2];
        final int maxY = rect[3] - 1;

        for (int band = 0; band < task.numBands; band++) {
            
            boolean validRegionCopied = false; // true when the region holds no usable data

            if (task.hasImage) {
                validRegionCopied = RasterRegionStats.copyRegionAllZero(minX, maxX, minY, maxY, wraster, band, workBuffer);
            }
            else {
                validRegionCopied = RasterRegionStats.copyIndexedRegionAllZero(minX, maxX, minY, maxY, task.width, imagePixelFloats, workBuffer);
            }

            // An empty region of this band gives 0; the later bands of this cell are still computed.
            if (validRegionCopied) {
                scales[band][channel] = 0.0f;
                continue;
            }
            
            // Modes are matched by string equality. Index 0 selects MAD and index 1 selects
            // biweight, both centered on the per-band reference.
            if (task.scaleEstimator.equals(AstroPixelProcessor.scaleEstimators[0])) {
                final float refVal = referenceValues[band];
                scales[band][channel] = medianAbsoluteDeviation(workBuffer, deviationBuffer, refVal, patchSize, minSamples);
            }
            else if (task.scaleEstimator.equals(AstroPixelProcessor.scaleEstimators[1])) {    
                final float refVal = referenceValues[band];
                scales[band][channel] = biweightMidvariance(workBuffer, deviationBuffer, refVal, patchSize, minSamples);
            }            
            else if (task.scaleEstimator.equals("scaleForLNCRejection")) {                             
                // The LNC mode centers on the per-band, per-cell local center instead of the
                // per-band reference.
                final float refVal = localCenters[band][channel];
                scales[band][channel] = biweightMidvariance(workBuffer, deviationBuffer, refVal, patchSize, minSamples);
            }
            else if (task.scaleEstimator.equals("scaleNegativeSideForBlackPointCalculation")) {                             
                final float refVal = referenceValues[band];
                // Valid samples are all positive, so with a center of 0 nothing lies below it. The
                // upper side is used instead.
                if (refVal == 0.0f) {
                    scales[band][channel] = upperSemideviation(workBuffer, refVal, patchSize, minSamples);
                }
                else {
                    scales[band][channel] = lowerSemideviation(workBuffer, refVal, patchSize, minSamples);
                }
            }
            else if (task.scaleEstimator.equals("scaleForNormalizationMap")) {                             
                final float refVal = referenceValues[band];
                scales[band][channel] = rootMeanSquareDeviation(workBuffer, refVal, patchSize, minSamples);
            }
            else {
                scales[band][channel] = 0.0f; // unknown scale mode
            }
        }
    }
}
