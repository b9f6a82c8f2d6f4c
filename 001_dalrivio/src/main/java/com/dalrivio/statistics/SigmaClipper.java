/*
 * Rejects outlier samples from per-pixel image stacks and from plain value arrays by repeatedly
 * setting a band of median minus sigmaLow times a spread to median plus sigmaHigh times that
 * spread, and dropping what lies outside. The spread is either a standard or RMS deviation, a
 * median absolute deviation, a Huber estimate, or the smallest of these three. The two
 * clipStatistics methods sort the samples and narrow an inclusive [left, right] window by trimming
 * its ends. They then write the center, deviation, removed count and, for the 2D form, the average
 * weight into a caller-supplied targets array, using caller-supplied sortTemp and sortRef buffers
 * as scratch. sigmaClipArray and clipDoubles instead return new arrays of the kept values, and the
 * filter helpers drop NaN, zero or out-of-range values.
 */
package com.dalrivio.statistics;

import com.dalrivio.algebra.MatrixOps;
import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.localNormalizationCorrection.LncPixelCorrector;

import java.util.Arrays;

/**
 * Only static methods and one constant, with no fields that change, so calls share no state beyond
 * the arrays the caller passes in.
 */
public class SigmaClipper {

    /**
     * Relative-change threshold that ends the Huber re-estimation loops: for example a deviation
     * going from 2.000 to 2.0008 gives 0.0004, which is not above 0.0005, so the loop stops.
     */
    private static final float huberIterationLimit = 0.0005f;

    /**
     * Clips the weighted samples of one pixel and writes the statistics of the remaining samples :
     *
     *  targets[0] = center value (0 = mean, 1 = median, 2 = highest remaining value)
     *  targets[1] = weighted standard deviation
     *  targets[2] = number of removed samples
     *  targets[3] = average weight
     */
    public static void clipStatistics2D(float[] targets, int centerType, int clippingType, float[][] data, float sigmaLow, float sigmaHigh,
                                        boolean clipLocalCorrection, LncPixelCorrector pixelWeightHandler, int clipLimit, boolean ignoreZeros,
                                        int channel, int x, int y, float[][] sortTemp, float[][] sortRef, boolean calculateRemoved, boolean calculateAVGDev,
                                        boolean calculateAverageWeight, int imgCount) {
        // A clipLimit of zero or less turns off the cap on rejected samples.
        boolean hasLimit = false;
        float v;
        float m;
        int ltemp = 0;
        int rtemp = 0;

        if (clipLimit > 0)
            hasLimit = true;

        // left and right bound an inclusive window of kept samples; the two original* counts
        // record how many leading and trailing entries were excluded before clipping, and start at
        // 0.
        int left = 0;
        int right = imgCount - 1;
        int originalLeftNotZero = left;
        int originalRightNotZero = imgCount - 1 - right;

        // Type 0 sorts data itself and never touches sortTemp, so the final statistics read the
        // sorted data directly.
        if (clippingType == 0) //If we have no clipping
        {
            PairSorter.sortPairs(data, imgCount);

            if (ignoreZeros) {
                // left ends on the first positive value; when no value is positive, it ends on the
                // last index.
                for (int i = 0; i < imgCount; i++) {
                    left = i;
                    if (data[i][0] > 0.0f)
                        break;
                }

                originalLeftNotZero = left;


                // Walks back from the end past NaN entries so that right lands on the last non-NaN
                // value.
                for (int i = imgCount - 1; i >= 0; i--) {
                    right = i;
                    if (!Float.isNaN(data[i][0])) //Skip the NaN values
                        break;
                }

                originalRightNotZero = imgCount - 1 - right;
            }
        } else {
            // sortTemp columns: 0 is the value that is corrected and tested, 1 is the weight, 2
            // keeps the raw value that is copied back into data at the end, and 3 is scratch for
            // the Huber modes.
            if (clipLocalCorrection) {
                // The local correction runs only when x lies in [originX, sampleCountX] and y in
                // [originY, sampleCountY], both ends included; outside that area the raw values
                // are copied unchanged.
                if (x >= pixelWeightHandler.originX && x <= pixelWeightHandler.sampleCountX && y >= pixelWeightHandler.originY && y <= pixelWeightHandler.sampleCountY) {
                    for (int k = 0; k < imgCount; k++) {
                        sortTemp[k][2] = data[k][0];
                        sortTemp[k][1] = data[k][1];
                        sortTemp[k][0] = data[k][0];
                    }

                    pixelWeightHandler.correct(x, y, imgCount, channel, sortTemp);
                } else {
                    for (int k = 0; k < imgCount; k++) {
                        v = data[k][0];
                        sortTemp[k][2] = v;
                        sortTemp[k][1] = data[k][1];
                        sortTemp[k][0] = v;
                    }
                }
            } else {
                for (int k = 0; k < imgCount; k++) {
                    v = data[k][0];
                    sortTemp[k][2] = v;
                    sortTemp[k][1] = data[k][1];
                    sortTemp[k][0] = v;
                }
            }

            // The trimming below, which moves left and right by counts, relies on sortTemp being
            // in ascending order.
            TripleSorter.sortTriples(sortTemp, imgCount);

            if (ignoreZeros) {
                // We know the first pixel of memory.
                // Find where it becomes superior to 0.
                for (int i = 0; i < imgCount; i++) {
                    left = i;
                    if (sortTemp[i][0] > 0.0f) {
                        break;
                    }
                }

                originalLeftNotZero = left;

                // We know the last pixel of memory.
                // Find the last value that is not NaN.
                for (int i = imgCount - 1; i >= 0; i--) {
                    right = i;
                    if (!Float.isNaN(sortTemp[i][0])) {
                        break;
                    }
                }

                originalRightNotZero = imgCount - 1 - right;

                // left + 4 >= right means at most five values are left, for example left 2 and
                // right 6; clipping is then skipped by switching to type 0, which no clipping
                // branch handles. This check runs only when ignoreZeros is set.
                if (left + 4 >= right) {
                    clippingType = 0;
                }
            }

            // Window size before any rejection; the clip limit compares against it to know how
            // many samples have already been removed.
            int originalNumberOfPixels = right - left + 1;

            /*
             * Sigma clipping
             */
            if (clippingType == 1) {
                int h = right - left + 1;

                // Each pass recomputes the center and spread on the current window, and passes end
                // once fewer than four samples remain.
                while (h >= 4) {
                    v = Statistics.weightedPercentile(sortTemp, 0.5, left, right);
                    m = Statistics.weightedStdDeviation(sortTemp, v, left, right, imgCount);

                    float v1 = v - sigmaLow * m;
                    float v2 = v + sigmaHigh * m;

                    // Counts the samples below and above the band; in ascending order these are
                    // exactly the first ltemp and the last rtemp entries of the window.
                    ltemp = rtemp = 0;
                    for (int i = left; i <= right; i++) {
                        v = sortTemp[i][0];
                        if (v < v1)
                            ++ltemp;
                        else if (v > v2)
                            ++rtemp;
                    }

                    /*
                     * High rejection takes precedence over low rejection
                     */
                    if (rtemp > 0)
                        ltemp = 0;

                    /*
                     * Respect the clip limit option
                     */
                    if (hasLimit && rtemp > 0 && (originalNumberOfPixels - (h - rtemp)) >= clipLimit)
                        rtemp = clipLimit - originalNumberOfPixels + h;

                    // With the cap, rtemp becomes clipLimit minus the number already removed: with
                    // 10 samples, h = 8, clipLimit 3 and rtemp 2, rtemp becomes 3 - 10 + 8 = 1.
                    // Earlier low-side removals are not capped, so rtemp can reach 0 or go
                    // negative here; testing rtemp <= 0 then ends the loop instead of widening the
                    // window.
                    if (ltemp == 0 && rtemp <= 0)
                        break;
                    else {
                        // Trimming the ends by count removes the outliers without moving any data.
                        left += ltemp;
                        right -= rtemp;
                        h = right - left + 1;
                    }
                }

            }

            /*
             * Huber clipping
             */
            else if (clippingType == 2) {
                int h = right - left + 1;

                while (h >= 4) {
                    v = Statistics.weightedPercentile(sortTemp, 0.5, left, right);
                    m = Statistics.weightedStdDeviation(sortTemp, v, left, right, imgCount);
                    // q starts at 1 so the re-estimation loop always runs at least once.
                    float q = 1.0f;

                    // Keep the original values in column 3 while they are winsorized
                    for (int i = left; i <= right; i++)
                        sortTemp[i][3] = sortTemp[i][0];

                    // Each pass clamps the values to the median plus or minus 1.5 times the
                    // current spread and then recomputes that spread times 1.134. The clamping
                    // builds on the previous pass, and when both old and new spreads are 0, q is
                    // NaN and the comparison ends the loop.
                    while (q > huberIterationLimit) {
                        float v1 = v - 1.5f * m;
                        float v2 = v + 1.5f * m;
                        for (int i = left; i <= right; i++) {
                            if (sortTemp[i][0] < v1)
                                sortTemp[i][0] = v1;
                            else if (sortTemp[i][0] > v2)
                                sortTemp[i][0] = v2;
                        }

                        float om = m;
                        m = 1.134f * Statistics.weightedStdDeviation(sortTemp, v, left, right, imgCount);
                        q = Math.abs(m - om) / om;
                    }

                    // Restores the unclamped values from column 3 so that the rejection test below
                    // sees the real samples.
                    for (int i = left; i <= right; i++)
                        sortTemp[i][0] = sortTemp[i][3];

                    // The band uses the converged Huber spread, but the center v is still the
                    // weighted median of the unclamped window.
                    float v1 = v - sigmaLow * m;
                    float v2 = v + sigmaHigh * m;

                    ltemp = rtemp = 0;
                    for (int i = left; i <= right; i++) {
                        v = sortTemp[i][0];
                        if (v < v1)
                            ++ltemp;
                        else if (v > v2)
                            ++rtemp;
                    }

                    /*
                     * High rejection takes precedence over low rejection
                     */
                    if (rtemp > 0)
                        ltemp = 0;

                    /*
                     * Respect the clip limit option
                     */
                    if (hasLimit && rtemp > 0 && (originalNumberOfPixels - (h - rtemp)) >= clipLimit)
                        rtemp = clipLimit - originalNumberOfPixels + h;

                    if (ltemp == 0 && rtemp <= 0)
                        break;
                    else {
                        left += ltemp;
                        right -= rtemp;
                        h = right - left + 1;
                    }

                }

            }

            /*
             * MAD Clipping
             */
            else if (clippingType == 3) {
                int h = right - left + 1;

                while (h >= 4) {
                    // MAD mode measures spread as the weighted median absolute deviation around
                    // the weighted median, with sortRef passed as an extra buffer.
                    float median = Statistics.weightedPercentile(sortTemp, 0.5, left, right);
                    m = Statistics.weightedMedianAbsoluteDeviation(sortTemp, median, sortRef, left, right, imgCount);

                    float v1 = median - sigmaLow * m;
                    float v2 = median + sigmaHigh * m;

                    ltemp = rtemp = 0;
                    for (int i = left; i <= right; i++) {
                        v = sortTemp[i][0];

                        if (v < v1)
                            ++ltemp;
                        else if (v > v2)
                            ++rtemp;
                    }

                    /*
                     * High rejection takes precedence over low rejection
                     */
                    if (rtemp > 0)
                        ltemp = 0;

                    // Same clip-limit cap as in the other modes, applied only when high-side
                    // outliers were found.
                    if (hasLimit && rtemp > 0 && (originalNumberOfPixels - (h - rtemp)) >= clipLimit)
                        rtemp = clipLimit - originalNumberOfPixels + h;

                    if (ltemp == 0 && rtemp <= 0)
                        break;
                    else {
                        left += ltemp;
                        right -= rtemp;
                        h = right - left + 1;

                    }
                }
            } else if (clippingType == 4) {
                float q;
                int h = right - left + 1;

                while (h >= 4) {
                    v = Statistics.weightedPercentile(sortTemp, 0.5, left, right);

                    m = Statistics.weightedStdDeviation(sortTemp, v, left, right, imgCount);

                    // Three spreads are computed on the same window: the weighted standard
                    // deviation, the weighted MAD, and a Huber estimate that starts from the
                    // standard deviation.
                    float m2 = Statistics.weightedMedianAbsoluteDeviation(sortTemp, v, sortRef, left, right, imgCount);

                    float m3 = m;

                    q = 1.0f;

                    // Keep the original values in column 3 while they are winsorized
                    for (int i = left; i <= right; i++)
                        sortTemp[i][3] = sortTemp[i][0];

                    while (q > huberIterationLimit) {
                        float v1 = v - 1.5f * m3;
                        float v2 = v + 1.5f * m3;

                        for (int i = left; i <= right; i++) {
                            if (sortTemp[i][0] < v1)
                                sortTemp[i][0] = v1;
                            else if (sortTemp[i][0] > v2)
                                sortTemp[i][0] = v2;
                        }

                        float om = m3;
                        m3 = 1.134f * Statistics.weightedStdDeviation(sortTemp, v, left, right, imgCount);
                        q = Math.abs(m3 - om) / om;
                    }

                    for (int i = left; i <= right; i++)
                        sortTemp[i][0] = sortTemp[i][3];

                    // Taking the smallest of the three spreads gives the narrowest band, so this
                    // mode rejects at least as much per pass as any single one of them would.
                    float minDeviation = m;
                    if (m2 < minDeviation)
                        minDeviation = m2;
                    if (m3 < minDeviation)
                        minDeviation = m3;

                    float v1 = v - sigmaLow * minDeviation;
                    float v2 = v + sigmaHigh * minDeviation;

                    ltemp = rtemp = 0;
                    for (int i = left; i <= right; i++) {
                        v = sortTemp[i][0];
                        if (v < v1)
                            ++ltemp;
                        else if (v > v2)
                            ++rtemp;
                    }

                    /*
                     * High rejection takes precedence over low rejection
                     */
                    if (rtemp > 0)
                        ltemp = 0;

                    if (hasLimit && rtemp > 0 && (originalNumberOfPixels - (h - rtemp)) >= clipLimit)
                        rtemp = clipLimit - originalNumberOfPixels + h;

                    if (ltemp == 0 && rtemp <= 0)
                        break;
                    else {
                        left += ltemp;
                        right -= rtemp;
                        h = right - left + 1;
                    }
                }
            }

            /*
             * End of clipping
             */

            for (int i = left; i <= right; i++) {
                // Only the kept window is written back, as raw value and weight in the order of
                // the corrected values; rows outside [left, right] keep earlier contents, and
                // every statistic below reads only that window.
                data[i][0] = sortTemp[i][2];
                data[i][1] = sortTemp[i][1];
            }
        }

        targets[0] = 0;

        // An unknown centerType falls back to the weighted mean; type 2 takes the value at the
        // right end of the kept window.
        if (centerType == 0)
            targets[0] = Statistics.weightedMean(data, left, right);
        else if (centerType == 1)
            targets[0] = Statistics.weightedPercentile(data, 0.5, left, right);
        else if (centerType == 2)
            targets[0] = data[right][0];
        else
            targets[0] = Statistics.weightedMean(data, left, right);

        // When the center is exactly 0, the deviation, removed count and average weight all stay
        // 0.
        targets[1] = 0;
        targets[2] = 0;
        targets[3] = 0;

        /* The other statistics are only computed when the center is not 0 */
        if (targets[0] != 0) {

            if (calculateAVGDev)
                targets[1] = Statistics.weightedStdDeviation(data, targets[0], left, right, imgCount);

            // The number of valid samples minus the number kept: with imgCount 10, two leading
            // zeros, one trailing NaN, left 3 and right 7, this gives 10 - 2 - 1 + 3 - 1 - 7 = 2.
            if (calculateRemoved)
                targets[2] = imgCount - originalLeftNotZero - originalRightNotZero + left - 1 - right; // removed

            if (calculateAverageWeight)
                targets[3] = Statistics.averageWeight(data, left, right, imgCount);

        }
    }


    /*
     * Clips the given values and writes the statistics of the remaining values :
     *
     *  targets[0] = center value (0 = mean, 1 = median, 2 = highest remaining value)
     *  targets[1] = deviation
     *  targets[2] = number of removed values
     */
    public static void clipStatistics1D(float[] targets, int centerMethod, int clippingMethod, float[] data, float sigmaLow, float sigmaHigh,
                                        boolean ignoreZeros, float[] sortTemp, float[] sortRef, boolean calculateRemoved, boolean calculateAVGDev, int imgCount) {
        // Same scheme as the 2D form but unweighted, on a plain float array, with no local
        // correction and no clip limit.
        float v;
        float m;
        int ltemp = 0;
        int rtemp = 0;


        int left = 0;
        int right = imgCount - 1;
        int originalLeftNotZero = left;
        int originalRightNotZero = imgCount - 1 - right;

        // data itself is sorted in place, so the caller's array order changes.
        FloatSorter.sortIgnoringNaN(data, imgCount);

        if (ignoreZeros) {
            for (int i = 0; i < imgCount; i++) {
                left = i;
                if (data[i] > 0.0f)
                    break;
            }

            originalLeftNotZero = left;


            for (int i = imgCount - 1; i >= 0; i--) {
                right = i;
                if (!Float.isNaN(data[i])) //Skip the NaN values
                    break;
            }

            originalRightNotZero = imgCount - 1 - right;

            // At most five values remain here, so clipping is skipped; as in the 2D form, this
            // check runs only when ignoreZeros is set.
            if (left + 4 >= right) {
                clippingMethod = 0;
            }
        }


        /*
         * Sigma clipping
         */
        if (clippingMethod == 1) {
            int h = right - left + 1;

            while (h >= 4) {
                // The median and RMS deviation of the current window set the band.
                float median = Statistics.medianRange(data, left, right);
                m = Statistics.rootMeanSquareDeviationRange(data, median, false, left, right);
                float v1 = median - sigmaLow * m;
                float v2 = median + sigmaHigh * m;

                ltemp = rtemp = 0;
                for (int i = left; i <= right; i++) {
                    v = data[i];
                    if (v < v1)
                        ++ltemp;
                    else if (v > v2)
                        ++rtemp;
                }

                /*
                 * High rejection takes precedence over low rejection
                 */
                if (rtemp > 0)
                    ltemp = 0;

                // Without a clip limit rtemp never goes below 0, so the loop ends only when
                // nothing is rejected or the window falls under four values.
                if (ltemp == 0 && rtemp <= 0)
                    break;
                else {
                    left += ltemp;
                    right -= rtemp;
                    h = right - left + 1;
                }
            }

        }

        /*
         * Huber clipping
         */
        else if (clippingMethod == 2) {
            int h = right - left + 1;
            // Clamping happens in sortTemp, filled here once before the outer loop, so data keeps
            // the real values used for counting.
            System.arraycopy(data, 0, sortTemp, 0, imgCount);
            float q = 0;

            while (h >= 4) {
                v = Statistics.medianRange(data,left,right);
                m = Statistics.rootMeanSquareDeviationRange(data, v, false, left, right);
                q = 1.0f;

                while (q > huberIterationLimit) {
                    float v1 = v - 1.5f * m;
                    float v2 = v + 1.5f * m;
                    for (int i = left; i <= right; i++) {
                        if (sortTemp[i] < v1)
                            sortTemp[i] = v1;
                        else if (sortTemp[i] > v2)
                            sortTemp[i] = v2;
                    }

                    float om = m;
                    m = 1.134f * Statistics.rootMeanSquareDeviationRange(sortTemp, v, false, left, right);
                    q = Math.abs(m - om) / om;
                }

                float v1 = v - sigmaLow * m;
                float v2 = v + sigmaHigh * m;

                ltemp = rtemp = 0;
                for (int i = left; i <= right; i++) {
                    // Counting reads data rather than the clamped copy.
                    v = data[i];
                    if (v < v1)
                        ++ltemp;
                    else if (v > v2)
                        ++rtemp;
                }

                /*
                 * High rejection takes precedence over low rejection
                 */
                if (rtemp > 0)
                    ltemp = 0;

                if (ltemp == 0 && rtemp <= 0)
                    break;
                else {
                    left += ltemp;
                    right -= rtemp;
                    h = right - left + 1;
                }

            }

        }

        /*
         * MAD Clipping
         */
        else if (clippingMethod == 3) {
            int h = right - left + 1;

            while (h >= 4) {
                float median = Statistics.medianRange(data, left, right);
                // sortRef is handed to the MAD routine as a separate buffer.
                m = Statistics.medianAbsoluteDeviationRange(data, median, left, right, sortRef);
                float v1 = median - sigmaLow * m;
                float v2 = median + sigmaHigh * m;

                ltemp = rtemp = 0;
                for (int i = left; i <= right; i++) {
                    v = data[i];
                    if (v < v1)
                        ++ltemp;
                    else if (v > v2)
                        ++rtemp;
                }

                /*
                 * High rejection takes precedence over low rejection
                 */
                if (rtemp > 0)
                    ltemp = 0;

                if (ltemp == 0 && rtemp <= 0)
                    break;
                else {
                    left += ltemp;
                    right -= rtemp;
                    h = right - left + 1;
                }
            }
        } else if (clippingMethod == 4) {
            float q = 0;
            int h = right - left + 1;

            // As in Huber mode, sortTemp takes the clamped values so that data stays unchanged.
            System.arraycopy(data,0,sortTemp,0,imgCount);

            while (h >= 4) {
                v = Statistics.medianRange(data, left, right);
                float m1 = Statistics.rootMeanSquareDeviationRange(data, v, false, left, right);
                // m2 is the median absolute deviation around the same median v, while m1 and the
                // starting Huber spread are the RMS deviation.
                float m2 = Statistics.medianAbsoluteDeviationRange(data, v, left,right,sortRef);
                float m3 = m1;
                q = 1;

                while (q > huberIterationLimit) {
                    float v1 = v - 1.5f * m3;
                    float v2 = v + 1.5f * m3;

                    for (int i = left; i <= right; i++) {
                        if (sortTemp[i] < v1)
                            sortTemp[i] = v1;
                        else if (sortTemp[i] > v2)
                            sortTemp[i] = v2;
                    }

                    float om = m3;
                    m3 = 1.134f * Statistics.rootMeanSquareDeviationRange(sortTemp, v, false, left, right);
                    q = Math.abs(m3 - om) / om;
                }


                // The smallest of the RMS, MAD and Huber spreads sets the band.
                float minDeviation = m1;
                if (m2 < minDeviation)
                    minDeviation = m2;
                if (m3 < minDeviation)
                    minDeviation = m3;

                float v1 = v - sigmaLow * minDeviation;
                float v2 = v + sigmaHigh * minDeviation;

                ltemp = rtemp = 0;
                for (int i = left; i <= right; i++) {
                    v = data[i];
                    if (v < v1)
                        ++ltemp;
                    else if (v > v2)
                        ++rtemp;
                }

                /*
                 * High rejection takes precedence over low rejection
                 */
                if (rtemp > 0)
                    ltemp = 0;

                if (ltemp == 0 && rtemp <= 0)
                    break;
                else {
                    left += ltemp;
                    right -= rtemp;
                    h = right - left + 1;
                }
            }
        }

        /*
         * End of clipping
         */

        targets[0] = 0;

        // An unknown centerMethod falls back to the mean; method 2 takes the value at the right
        // end of the window.
        if (centerMethod == 0)
            targets[0] = Statistics.meanRange(data,left,right, imgCount);
        else if (centerMethod == 1)
            targets[0] = Statistics.medianRange(data, left, right, imgCount);
        else if (centerMethod == 2)
            targets[0] = data[right];
        else
            targets[0] = Statistics.meanRange(data,left,right, imgCount);

        targets[1] = 0;
        targets[2] = 0;

        /* The other statistics are only computed when the center is not 0 */
        if (targets[0] != 0) {

            if (calculateAVGDev)
                targets[1] = Statistics.rootMeanSquareDeviationRange(data, targets[0], left, right, imgCount);

            // Valid count minus kept count, as in the 2D form.
            if (calculateRemoved)
                targets[2] = imgCount - originalLeftNotZero - originalRightNotZero + left - 1 - right; // removed

        }
    }

    /*
    sigmaClipArray  :  This method will sigma clip the given array, and return a new one

    args  :
        -arr -> Array we want to clip. It will be sorted
        -iterations -> max iterations to do
        -sigmaLow -> sigma low param
        -sigmaHigh -> sigma high param
        -ignoreZeros -> will skip the leading values that are not positive (unless the smallest value is negative) and the trailing NaN values
        -multiThreaded -> use Arrays.parallelSort(arr) instead of Arrays.sort(arr) to sort the array.

    return :
        -new array clipped
     */
    public static float[] sigmaClipArray(float[] arr, int iterations, float sigmaLow, float sigmaHigh, boolean ignoreZeros, boolean multiThreaded) {
        // The caller's array is sorted in place before clipping; only the returned array is new.
        if (multiThreaded)
            Arrays.parallelSort(arr);
        else
            Arrays.sort(arr);

        int leftLimit = 0;
        int rightLimit = arr.length - 1;

        if (ignoreZeros) {
            // Leading non-positive values are skipped only when the smallest value is not
            // negative; reading arr[0] needs at least one element.
            if (!(arr[0] < 0)) {
                for (int i = 0; i < arr.length; i++) {
                    leftLimit = i;
                    if (arr[i] > 0.0f)
                        break;
                }
            }

            //Remove NAN data
            for (int i = arr.length - 1; i >= 0; i--) {
                // NaN values sort to the end of a float array, so scanning back from the end drops
                // them.
                rightLimit = i;
                if (!Float.isNaN(arr[i]))
                    break;
            }
        }

        for (int i = 0; i < iterations; i++) {
            int idxS = leftLimit;
            int idxE = rightLimit;

            // Equals idxE - idxS + 1, the size of the current window.
            int posCount = arr.length - idxS - (arr.length - 1 - idxE);

            if (posCount < 4) {
                break;
            }

            // Median and RMS deviation of the window set the band for this pass.
            float median = Statistics.medianRange(arr, idxS, idxE);

            float radius = Statistics.rootMeanSquareDeviationRange(arr, median, false, idxS, idxE);

            float v1 = median - sigmaLow * radius;
            float v2 = median + sigmaHigh * radius;

            int ltemp = 0;
            int rtemp = 0;

            for (int j = idxS; j <= idxE; j++) {
                if (arr[j] < v1) {
                    ++ltemp;
                } else if (arr[j] > v2) {
                    ++rtemp;
                }
            }

            // When trimming both counts would leave fewer than four values, the high count is cut
            // to 1, or, with no high outliers, the low count is cut to 1; the low count stays
            // unchanged when high outliers exist. For example, a window of 5 with rtemp 3 and
            // ltemp 0 keeps 4.
            if (ltemp == 0 && rtemp == 0) {
                break;
            } else if (posCount - rtemp - ltemp < 4) {
                if (rtemp != 0)
                    rtemp = 1;
                else if (ltemp != 0)
                    ltemp = 1;
            }

            leftLimit += ltemp;
            rightLimit -= rtemp;
        }

        // The result has rightLimit - leftLimit + 1 elements, copied from the trimmed window.
        float[] clipped = new float[arr.length - leftLimit - (arr.length - 1 - rightLimit)];

        for (int i = leftLimit; i <= rightLimit; i++) {
            clipped[i - leftLimit] = arr[i];
        }

        return clipped;
    }




    /*
    clipDoubles --> Get doubles array and return the clipped array using the given clipping method.
    Returns null when there is no valid value or when every value gets clipped.
     */

    public static double[] clipDoubles(String clippingMethod, double[] arr, int iterations, double sigmaLow, double sigmaHigh, boolean ignoreWrongValues) {
        // The filter runs on a clone, so even when every value is valid and the filter returns its
        // input, arr is no longer the caller's array. A null filter result, meaning no nonzero
        // non-NaN value, returns null.
        if (ignoreWrongValues) {
            double[] cpy = arr.clone();
            arr = filterValidDoubles(cpy);
            if (arr == null)
                return null;
        }

        // clipped stays null, and is returned as null, when iterations is 0 or less or when the
        // method name matches none of the known entries.
        double[] clipped = null;

        // The method is chosen by comparing the name with entries 1 to 4 of
        // AstroPixelProcessor.clippingMethods; entry 0 means no clipping.
        if (clippingMethod.equals(AstroPixelProcessor.clippingMethods[1])) {
            double v1 = 0;
            double v2 = 0;

            int removed = 0;

            for (int iterCount = 0; iterCount < iterations; iterCount++) {
                double median = Statistics.median(arr, false);

                double radius = Statistics.rootMeanSquareDeviation(arr, median, false);

                v1 = median - sigmaLow * radius;
                v2 = median + sigmaHigh * radius;

                removed = 0;

                // removed counts the values inside the inclusive band [v1, v2], that is the values
                // kept.
                for (int i = 0; i < arr.length; i++) {
                    if (arr[i] >= v1 && arr[i] <= v2)
                        removed++;
                }

                // When nothing falls outside the band, a copy of the current array is the result
                // and iteration stops early.
                if (removed == arr.length) {
                    clipped = arr.clone();
                    break;
                }

                // When every value falls outside the band, the whole call returns null.
                if (removed == 0)
                    return null;

                // The second pass copies the kept values, in their current order, into an array
                // sized by the first count.
                clipped = new double[removed];

                removed = 0;
                for (int i = 0; i < arr.length; i++) {
                    if (arr[i] >= v1 && arr[i] <= v2) {
                        clipped[removed] = arr[i];
                        ++removed;
                    }
                }

                // The kept values become the input of the next pass, except on the last pass.
                if (iterCount != iterations - 1)
                    arr = clipped.clone();
            }
        } else if (clippingMethod.equals(AstroPixelProcessor.clippingMethods[2])) {
            double v1 = 0;
            double v2 = 0;

            int removed = 0;

            for (int iterCount = 0; iterCount < iterations; iterCount++) {
                double median = Statistics.median(arr, false);

                double radius = Statistics.rootMeanSquareDeviation(arr, median, false);
                double old = 1;

                // The clamping works on huberArr, taken from MatrixOps.copy, so arr keeps the
                // values the band is tested against.
                double[] huberArr = MatrixOps.copy(arr);

                // Clamps to the median plus or minus 1.5 times the spread and rescales the RMS
                // deviation by 1.134 until it changes by no more than 0.05 percent.
                while (old > 0.0005) {
                    v1 = median - 1.5 * radius;
                    v2 = median + 1.5 * radius;

                    for (int j = 0; j < huberArr.length; j++) {
                        if (huberArr[j] < v1) {
                            huberArr[j] = v1;
                        } else if (huberArr[j] > v2) {
                            huberArr[j] = v2;
                        }
                    }

                    double oldSigma = radius;
                    radius = 1.134 * Statistics.rootMeanSquareDeviation(huberArr, median, false);
                    old = Math.abs(radius - oldSigma) / (oldSigma);
                }

                huberArr = null;

                // The band uses the converged Huber spread around the original median.
                v1 = median - sigmaLow * radius;
                v2 = median + sigmaHigh * radius;

                removed = 0;

                for (int i = 0; i < arr.length; i++) {
                    if (arr[i] >= v1 && arr[i] <= v2)
                        removed++;
                }

                if (removed == arr.length) {
                    clipped = arr.clone();
                    break;
                }

                if (removed == 0)
                    return null;

                clipped = new double[removed];

                removed = 0;
                for (int i = 0; i < arr.length; i++) {
                    if (arr[i] >= v1 && arr[i] <= v2) {
                        clipped[removed] = arr[i];
                        clipped[removed] = arr[i];
                        ++removed;
                    }
                }

                if (iterCount != iterations - 1)
                    arr = clipped.clone();
            }


        } else if (clippingMethod.equals(AstroPixelProcessor.clippingMethods[3])) {
            double v1 = 0;
            double v2 = 0;


            for (int iterCount = 0; iterCount < iterations; iterCount++) {
                double median = Statistics.median(arr, false);

                // MAD mode: the spread is the median absolute deviation around the median.
                double radius = Statistics.medianAbsoluteDeviationAround(arr, median);

                v1 = median - sigmaLow * radius;
                v2 = median + sigmaHigh * radius;

                int removed = 0;

                for (int i = 0; i < arr.length; i++) {
                    if (arr[i] >= v1 && arr[i] <= v2)
                        removed++;
                }

                if (removed == arr.length) {
                    clipped = arr.clone();
                    break;
                }

                if (removed == 0)
                    return null;

                clipped = new double[removed];

                removed = 0;
                for (int i = 0; i < arr.length; i++) {
                    if (arr[i] >= v1 && arr[i] <= v2) {
                        clipped[removed] = arr[i];
                        ++removed;
                    }
                }

                if (iterCount != iterations - 1)
                    arr = clipped.clone();
            }
        } else if (clippingMethod.equals(AstroPixelProcessor.clippingMethods[4])) {
            double v1 = 0;
            double v2 = 0;

            int removed = 0;

            for (int iterCount = 0; iterCount < iterations; iterCount++) {
                double median = Statistics.median(arr, false);

                // s1 is the RMS deviation, s2 the MAD, and s3 starts from s1 and is refined below.
                double s1 = Statistics.rootMeanSquareDeviation(arr, median, false);
                double s2 = Statistics.medianAbsoluteDeviationAround(arr, median);
                double s3 = s1;

                double[] huberArr = MatrixOps.copy(arr);
                double old = 1;

                while (old > 0.0005) {
                    v1 = median - 1.5 * s3;
                    v2 = median + 1.5 * s3;

                    for (int j = 0; j < huberArr.length; j++) {
                        if (huberArr[j] < v1) {
                            huberArr[j] = v1;
                        } else if (huberArr[j] > v2) {
                            huberArr[j] = v2;
                        }
                    }

                    double oldSigma = s3;
                    // Here the refined spread is 1.134 times the MAD of the clamped values, not
                    // their RMS deviation.
                    s3 = 1.134 * Statistics.medianAbsoluteDeviationAround(huberArr, median);
                    old = Math.abs(s3 - oldSigma) / oldSigma;
                }

                huberArr = null;

                // The smallest of the three spreads gives the narrowest band for this pass.
                double m = s1;

                if (s2 < m)
                    m = s2;
                if (s3 < m)
                    m = s3;

                v1 = median - sigmaLow * m;
                v2 = median + sigmaHigh * m;

                removed = 0;

                for (int i = 0; i < arr.length; i++) {
                    if (arr[i] >= v1 && arr[i] <= v2)
                        removed++;
                }

                if (removed == arr.length) {
                    clipped = arr.clone();
                    break;
                }

                if (removed == 0)
                    return null;

                clipped = new double[removed];

                removed = 0;
                for (int i = 0; i < arr.length; i++) {
                    if (arr[i] >= v1 && arr[i] <= v2) {
                        clipped[removed] = arr[i];
                        clipped[removed] = arr[i];
                        ++removed;
                    }
                }

                if (iterCount != iterations - 1)
                    arr = clipped.clone();

            }
        } else if (clippingMethod.equals(AstroPixelProcessor.clippingMethods[0])) {
            // With no clipping, the result is a copy of the array, filtered first when
            // ignoreWrongValues is set.
            clipped = arr.clone();
        }

        arr = null;

        return clipped;
    }

    // Keeps the values that are neither NaN nor 0; returns the same array when all are kept and null when none is.
    public static double[] filterValidDoubles(double[] data) {
        // A first pass counts the valid values so the result can be sized exactly.
        int validPixels = 0;
        double[] clipped;
        int arrLen = data.length;

        for (int i = 0; i < arrLen; i++) {
            // Negative zero also equals 0 here, so both signed zeros are dropped along with NaN.
            if (Double.isNaN(data[i]) || data[i] == 0)
                continue;
            validPixels++;
        }

        // Builds a new compacted array only when some, but not all, values are dropped; the
        // original order is kept.
        if (validPixels > 0 && validPixels != data.length) {

            clipped = new double[validPixels];
            int next = 0;

            for (int i = 0; i < arrLen; i++) {
                if (Double.isNaN(data[i]) || data[i] == 0)
                    continue;
                clipped[next] = data[i];
                next++;
            }

            return clipped;
        }

        // The input array itself is returned, so later writes to the result also change the
        // caller's array. Empty input ends with 0 valid values and returns null.
        if (validPixels > 0 && validPixels == data.length)
            return data;

        return null;
    }

    // Keeps the values that are neither NaN nor 0; returns the same array when all are kept and null when none is.
    public static float[] filterValidFloats(float[] data) {
        // Counts the valid values first so the compacted array needs no resizing.
        int validPixels = 0;
        float[] clipped;
        int arrLen = data.length;

        for (int i = 0; i < arrLen; i++) {
            // NaN and either signed zero are rejected.
            if (Float.isNaN(data[i]) || data[i] == 0)
                continue;
            validPixels++;
        }

        // A new array, in input order, only for a partial keep.
        if (validPixels > 0 && validPixels != data.length) {

            clipped = new float[validPixels];
            int next = 0;

            for (int i = 0; i < arrLen; i++) {
                if (Float.isNaN(data[i]) || data[i] == 0)
                    continue;
                clipped[next] = data[i];
                next++;
            }

            return clipped;
        }

        // Returns the same instance when nothing is dropped, so the caller and the result share
        // storage.
        if (validPixels > 0 && validPixels == data.length)
            return data;

        return null;
    }

    // Keeps the non zero values; returns the same array when all are kept and null when none is.
    public static int[] filterNonZeroInts(int[] data) {
        // Counts the nonzero entries first to size the result.
        int validPixels = 0;
        int[] clipped;
        int arrLen = data.length;

        for (int i = 0; i < arrLen; i++) {
            if (data[i] == 0)
                continue;
            validPixels++;
        }

        // Compacts the nonzero entries in order when at least one zero is present.
        if (validPixels > 0 && validPixels != data.length) {

            clipped = new int[validPixels];
            int next = 0;

            for (int i = 0; i < arrLen; i++) {
                if (data[i] == 0)
                    continue;
                clipped[next] = data[i];
                next++;
            }

            return clipped;
        }

        // No zeros means the input itself is returned; all zeros or empty input returns null.
        if (validPixels > 0 && validPixels == data.length)
            return data;

        return null;
    }

    // Keeps the values strictly between min and max; returns null when none is.
    public static double[] filterDoublesInRange(double[] data, double min, double max) {
        // Counts the values strictly inside (min, max) before allocating.
        int validPixels = 0;
        double[] clipped;
        int arrLen = data.length;

        for (int i = 0; i < arrLen; i++) {
            // Written as negated comparisons, so NaN fails both tests and is never kept.
            if (!(data[i] > min))
                continue;
            if (!(data[i] < max))
                continue;
            validPixels++;
        }

        // Unlike the other filters, a new array is built even when every value is kept.
        if (validPixels > 0) {

            clipped = new double[validPixels];
            int next = 0;

            for (int i = 0; i < arrLen; i++) {
                if (!(data[i] > min))
                    continue;
                if (!(data[i] < max))
                    continue;
                clipped[next] = data[i];
                next++;
            }

            return clipped;
        }

        return null;
    }






}
