/*
 * Rejects outlying samples by repeatedly taking a median as the centre and a spread, then
 * discarding values outside the band from centre minus a low multiple of the spread to centre plus
 * a high multiple. The spread can be a standard deviation, a Huber estimate built by winsorizing a
 * copy until it settles, a median absolute deviation, or the smallest of these.
 * clipStatisticsWithNormalization and clipStatisticsInPlace sort the data and then shrink a window
 * [leftIndex, rightIndex] over the sorted values instead of moving them, and write a result value
 * plus extra figures into outputArray. sigmaClipFloats and clipByMethod return new arrays holding
 * the survivors, and the last three helpers build filtered copies. Callers supply every scratch
 * array and sorter, so no state is kept between calls apart from the constant Huber convergence
 * limit.
 */
package com.dalrivio.statistics;

import com.dalrivio.algebra.MatrixUtils2;
import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.localNormalizationCorrection.LocalNormalizationCorrector;
import com.dalrivio.statistics.sort.FloatBlockSort;
import com.dalrivio.statistics.sort.KeyValueCombinedHistogramSorter;
import com.dalrivio.statistics.sort.TripleArrayCombinedHistogramSorter;

import java.util.Arrays;

/**
 * Sigma clipping utilities for robust statistics on float and double arrays.
 *
 * Supports iterative clipping with standard deviation, median absolute
 * deviation and Huber estimates of the spread. Provides both in-place
 * algorithms (optionally using weights) and full-array clipping.
 */
public class SigmaClipping {
    /**
     * Relative change in the Huber spread below which the winsorize-and-re-estimate loops of both
     * float clipping methods stop; clipByMethod repeats the same value as a literal in its double
     * paths.
     */
    private static final float huberIterationLimit = 0.0005F;

    /**
     * Sorts the samples with their weights and companion values, clips the sorted window with the
     * estimator chosen by kappaIndex (0 means no clipping), and then writes the statistic chosen
     * by statisticIndex into outputArray[0], with up to three more figures in slots 1 to 3.
     * outputArray must have at least four slots, and every array needs room for dataLength
     * entries.
     */
    public static void clipStatisticsWithNormalization(float[] outputArray, int statisticIndex, int kappaIndex, float[] array, float[] weightArray, float[] scratchArray1, float[] scratchArray2, float[] scratchArray3, float kappaLow, float kappaHigh, boolean useAlignmentPoints, LocalNormalizationCorrector corrector, int minPixelsRejected, boolean applyWeights, int filterIndex, int x, int y, boolean calculateStdDev, boolean calculateMAD, boolean calculateMeanRange, int dataLength, KeyValueCombinedHistogramSorter histogramSorter, TripleArrayCombinedHistogramSorter tripleSorter) {
        // A cap on the number of rejections is applied only when minPixelsRejected is positive.
        boolean applyMinRejectionFilter = minPixelsRejected > 0;
        int leftIndex = 0;
        int rightIndex = dataLength - 1;
        int kappaDownCount = 0;
        // Starts at 0 because rightIndex is still dataLength - 1; the down and up counts change
        // only in the applyWeights scans below.
        int kappaUpCount = dataLength - 1 - rightIndex;

        if (kappaIndex != 0) {
            // Apply the local normalization correction when the pixel lies inside the corrector's area
            if (useAlignmentPoints && x >= corrector.minX && x <= corrector.maxX && y >= corrector.minY && y <= corrector.maxY) {
                corrector.applyCorrection(x, y, dataLength, filterIndex, array, scratchArray1);
            }
            // Sort data using tripleSorter for kappa-sigma clipping
            tripleSorter.sort(array, weightArray, scratchArray1, dataLength);

            // The sort puts small values first, so the window start moves to the first positive
            // value and the end moves back to the last non-NaN value. When every value is 0 or
            // less, leftIndex ends at dataLength - 1.
            if (applyWeights) {
                int i;
                for (i = 0; i < dataLength; i++) {
                    leftIndex = i;
                    if (array[i] > 0.0F) {
                        break;
                    }
                }
                for (i = dataLength - 1; i >= 0; i--) {
                    rightIndex = i;
                    if (!Float.isNaN(array[i])) {
                        break;
                    }
                }
                // Too few usable values turns clipping off. For example, leftIndex 2 and
                // rightIndex 6 leave five values, and 2 + 4 >= 6 sets kappaIndex to 0.
                if (leftIndex + 4 >= rightIndex) {
                    kappaIndex = 0;
                }
                // These counts record how many entries were dropped as non-positive or NaN, so
                // that slot 2 can later report only the rejections made by clipping.
                kappaDownCount = leftIndex;
                kappaUpCount = dataLength - 1 - rightIndex;
            }
            float localSum = 0.0F;
            int localMin = 0;
            int localMax = 0;
            // kInt is the window size before clipping begins and is the baseline for the
            // minPixelsRejected cap.
            int kInt = rightIndex - leftIndex + 1;

            // Estimator 1 uses the weighted standard deviation about the weighted median.
            if (kappaIndex == 1) {
                while (true) {
                    int count = rightIndex - leftIndex + 1;
                    // A window of fewer than four values stops clipping, and so does every later
                    // branch.
                    if (count < 4) {
                        break;
                    }
                    float median = Statistics.weightedMedian(array, weightArray, 0.5, leftIndex, rightIndex);
                    float sigmaVal = Statistics.weightedStandardDeviation(array, weightArray, median, leftIndex, rightIndex, dataLength);
                    float lowThresh = median - kappaLow * sigmaVal;
                    float highThresh = median + kappaHigh * sigmaVal;
                    int j = 0;
                    int k = 0;

                    int i;
                    float f;
                    for (i = leftIndex; i <= rightIndex; i++) {
                        f = array[i];
                        if (f < lowThresh) {
                            j++;
                        } else if (f > highThresh) {
                            k++;
                        }
                    }
                    // When any value lies above the high threshold, only the high side is trimmed
                    // in this pass. Low outliers are removed only in passes that find no high
                    // ones.
                    if (k > 0) {
                        j = 0;
                    }
                    // Caps the total rejected at minPixelsRejected. For example, with kInt 20,
                    // count 18 (2 already gone), k 5 and a cap of 3, 20 - 13 >= 3 sets k to 3 - 20
                    // + 18 = 1. Once the cap has been reached, k becomes zero or less and the loop
                    // ends.
                    if (applyMinRejectionFilter && k > 0 && kInt - (count - k) >= minPixelsRejected) {
                        k = minPixelsRejected - kInt + count;
                    }
                    // The check is k <= 0, not k == 0, because the cap above can make k negative.
                    if (j == 0 && k <= 0) {
                        break;
                    }
                    // The window is sorted, so the j values below lowThresh are exactly its first
                    // j entries and the k values above highThresh are its last k. Moving the ends
                    // therefore removes the counted values and nothing else.
                    leftIndex += j;
                    rightIndex -= k;
                }
            } else if (kappaIndex == 2) {
                // Estimator 2 replaces the standard deviation with a Huber-style spread,
                // re-estimated on winsorized values in every outer pass.
                float sigmaPrev = 0.0F;
                // Huber-style clipping: winsorize and re-estimate sigma until it converges
                while (true) {
                    int count = rightIndex - leftIndex + 1;
                    if (count < 4) {
                        break;
                    }
                    float median = Statistics.weightedMedian(array, weightArray, 0.5, leftIndex, rightIndex);
                    float sigmaVal = Statistics.weightedStandardDeviation(array, weightArray, median, leftIndex, rightIndex, dataLength);
                    float delta = 1.0F;
                    int i;
                    float f;

                    // Winsorizing writes into array itself, so the window is first backed up into
                    // scratchArray2 and restored after the inner loop.
                    for (i = leftIndex; i <= rightIndex; i++) {
                        scratchArray2[i] = array[i];
                    }
                    // Each round clamps values to median ± 1.5 times the current spread and
                    // recomputes the spread about the unchanged median. If the previous spread is
                    // 0, the next one is also 0, 0/0 gives NaN, and the comparison fails, so the
                    // loop ends.
                    while (delta > huberIterationLimit) {
                        float lowerBound = median - 1.5F * sigmaVal;
                        float upperBound = median + 1.5F * sigmaVal;

                        for (i = leftIndex; i <= rightIndex; i++) {
                            f = array[i];
                            if (f < lowerBound) {
                                array[i] = lowerBound;
                            } else if (f > upperBound) {
                                array[i] = upperBound;
                            }
                        }
                        sigmaPrev = sigmaVal;
                        sigmaVal = Statistics.weightedStandardDeviation(array, weightArray, median, leftIndex, rightIndex, dataLength);
                        sigmaVal *= 1.134F;
                        // delta is the relative change between rounds. Going from 2.0 to 2.0008,
                        // for example, gives 0.0004, which is below the limit and stops the loop.
                        delta = Math.abs(sigmaVal - sigmaPrev) / sigmaPrev;
                    }

                    // Restores the unclamped values, so the counts below are taken on the real
                    // data and the window stays sorted.
                    for (i = leftIndex; i <= rightIndex; i++) {
                        array[i] = scratchArray2[i];
                    }
                    float lowThresh = median - kappaLow * sigmaVal;
                    float highThresh = median + kappaHigh * sigmaVal;
                    int j = 0;
                    int k = 0;

                    for (i = leftIndex; i <= rightIndex; i++) {
                        f = array[i];
                        if (f < lowThresh) {
                            j++;
                        } else if (f > highThresh) {
                            k++;
                        }
                    }
                    if (k > 0) {
                        j = 0;
                    }
                    if (applyMinRejectionFilter && k > 0 && kInt - (count - k) >= minPixelsRejected) {
                        k = minPixelsRejected - kInt + count;
                    }
                    if (j == 0 && k <= 0) {
                        break;
                    }
                    leftIndex += j;
                    rightIndex -= k;
                }
            } else if (kappaIndex == 3) {
                // Estimator 3 uses the weighted median absolute deviation as the spread, and
                // scratchArray3, scratchArray2 and histogramSorter serve as its work space.
                while (true) {
                    int count = rightIndex - leftIndex + 1;
                    if (count < 4) {
                        break;
                    }
                    float median = Statistics.weightedMedian(array, weightArray, 0.5, leftIndex, rightIndex);
                    float madVal = Statistics.weightedMedianAbsoluteDeviation(array, weightArray, median, scratchArray3, scratchArray2, leftIndex, rightIndex, dataLength, histogramSorter);
                    float lowThresh = median - kappaLow * madVal;
                    float highThresh = median + kappaHigh * madVal;
                    int j = 0;
                    int k = 0;
                    int i;
                    float f;

                    for (i = leftIndex; i <= rightIndex; i++) {
                        f = array[i];
                        if (f < lowThresh) {
                            j++;
                        } else if (f > highThresh) {
                            k++;
                        }
                    }
                    if (k > 0) {
                        j = 0;
                    }
                    if (applyMinRejectionFilter && k > 0 && kInt - (count - k) >= minPixelsRejected) {
                        k = minPixelsRejected - kInt + count;
                    }
                    if (j == 0 && k <= 0) {
                        break;
                    }
                    leftIndex += j;
                    rightIndex -= k;
                }
            } else if (kappaIndex == 4) {
                // Estimator 4 computes the standard deviation, the MAD and the Huber spread, then
                // clips with the smallest of the three, which gives the narrowest band.
                float sigmaPrev2 = 0.0F;

                while (true) {
                    int count = rightIndex - leftIndex + 1;
                    if (count < 4) {
                        break;
                    }
                    float median = Statistics.weightedMedian(array, weightArray, 0.5, leftIndex, rightIndex);
                    float sigmaVal = Statistics.weightedStandardDeviation(array, weightArray, median, leftIndex, rightIndex, dataLength);
                    float madVal = Statistics.weightedMedianAbsoluteDeviation(array, weightArray, median, scratchArray3, scratchArray2, leftIndex, rightIndex, dataLength, histogramSorter);
                    float huberSigma = sigmaVal;
                    float delta = 1.0F;
                    int i;
                    float f;

                    // The backup is taken after the MAD call, so anything that call left in
                    // scratchArray2 is overwritten by the window values.
                    for (i = leftIndex; i <= rightIndex; i++) {
                        scratchArray2[i] = array[i];
                    }
                    while (delta > huberIterationLimit) {
                        float lowerBound = median - 1.5F * huberSigma;
                        float upperBound = median + 1.5F * huberSigma;

                        for (i = leftIndex; i <= rightIndex; i++) {
                            f = array[i];
                            if (f < lowerBound) {
                                array[i] = lowerBound;
                            } else if (f > upperBound) {
                                array[i] = upperBound;
                            }
                        }
                        sigmaPrev2 = huberSigma;
                        huberSigma = Statistics.weightedStandardDeviation(array, weightArray, median, leftIndex, rightIndex, dataLength);
                        huberSigma *= 1.134F;
                        delta = Math.abs(huberSigma - sigmaPrev2) / sigmaPrev2;
                    }

                    for (i = leftIndex; i <= rightIndex; i++) {
                        array[i] = scratchArray2[i];
                    }
                    // The smallest of the three spreads is chosen. For example, sigma 4, MAD 2.5
                    // and Huber 3.1 give a band of median ± kappa × 2.5.
                    float minSigma = sigmaVal;
                    if (madVal < minSigma) {
                        minSigma = madVal;
                    }
                    if (huberSigma < minSigma) {
                        minSigma = huberSigma;
                    }
                    float lowThresh = median - kappaLow * minSigma;
                    float highThresh = median + kappaHigh * minSigma;
                    int j = 0;
                    int k = 0;

                    for (i = leftIndex; i <= rightIndex; i++) {
                        f = array[i];
                        if (f < lowThresh) {
                            j++;
                        } else if (f > highThresh) {
                            k++;
                        }
                    }
                    if (k > 0) {
                        j = 0;
                    }
                    if (applyMinRejectionFilter && k > 0 && kInt - (count - k) >= minPixelsRejected) {
                        k = minPixelsRejected - kInt + count;
                    }
                    if (j == 0 && k <= 0) {
                        break;
                    }
                    leftIndex += j;
                    rightIndex -= k;
                }
            }

            // tripleSorter kept scratchArray1 aligned with array. Copying its entries over the
            // surviving range means the final statistic uses the companion values for the kept
            // samples, while the clipping decisions above were made on array.
            for (int i = leftIndex; i <= rightIndex; i++) {
                array[i] = scratchArray1[i];
            }
        } else {
            // Sort data using histogramSorter without clipping
            histogramSorter.sort(array, weightArray, dataLength);

            // Without clipping the same edge scans run, so non-positive leading values and
            // trailing NaNs are still left out of the statistic and counted in kappaDownCount and
            // kappaUpCount.
            if (applyWeights) {
                for (int i = 0; i < dataLength; i++) {
                    leftIndex = i;
                    if (array[i] > 0.0F) {
                        break;
                    }
                }
                kappaDownCount = leftIndex;
                for (int i = dataLength - 1; i >= 0; i--) {
                    rightIndex = i;
                    if (!Float.isNaN(array[i])) {
                        break;
                    }
                }
                kappaUpCount = dataLength - 1 - rightIndex;
            }
        }
        outputArray[0] = 0.0F;

        // Compute final statistic based on statisticIndex
        if (statisticIndex == 0) {
            outputArray[0] = Statistics.weightedMean(array, weightArray, leftIndex, rightIndex);
        } else if (statisticIndex == 1) {
            outputArray[0] = Statistics.weightedMedian(array, weightArray, 0.5, leftIndex, rightIndex);
        } else if (statisticIndex == 2) {
            // After the ascending sort this is the largest value that survived clipping.
            outputArray[0] = array[rightIndex];
        } else {
            outputArray[0] = Statistics.weightedMean(array, weightArray, leftIndex, rightIndex);
        }

        outputArray[1] = 0.0F;
        outputArray[2] = 0.0F;
        outputArray[3] = 0.0F;
        // When the result is exactly 0, slots 1 to 3 stay 0.
        if (outputArray[0] != 0.0F) {
            if (calculateMAD) {
                // When calculateMAD is set, slot 1 receives the weighted standard deviation of the
                // kept values about the value in slot 0.
                outputArray[1] = Statistics.weightedStandardDeviation(array, weightArray, outputArray[0], leftIndex, rightIndex, dataLength);
            }
            if (calculateStdDev) {
                // Valid count minus kept count gives the number of values clipped. For example,
                // dataLength 10, down 2, up 1, left 3, right 7 gives 10 - 2 - 1 + 3 - 1 - 7 = 2,
                // that is 7 valid values less 5 kept.
                outputArray[2] = (float) (dataLength - kappaDownCount - kappaUpCount + leftIndex - 1 - rightIndex);
            }
            if (calculateMeanRange) {
                // Slot 3 is computed from the weights over the kept window, not from the sample
                // values.
                outputArray[3] = Statistics.meanRange2(weightArray, leftIndex, rightIndex, dataLength);
            }
        }
    }

    /**
     * An unweighted form of the method above: it sorts array in place, clips with the estimator
     * picked by methodIndex, and writes the statistic picked by kappaIndex into outputArray[0] and
     * optional figures into slots 1 and 2. Here the two index arguments trade roles compared with
     * clipStatisticsWithNormalization.
     */
    public static void clipStatisticsInPlace(float[] outputArray, int kappaIndex, int methodIndex, float[] array, float kappaLow, float kappaHigh, boolean applyWeights, float[] scratchArray1, float[] scratchArray2, boolean calculateStdDev, boolean calculateMAD, int len, FloatBlockSort blockSort) {
        int leftIndex = 0;
        int rightIndex = len - 1;
        int kappaDownCount = 0;
        int kappaUpCount = len - 1 - rightIndex;
        int kappaAboveMedianCount;
        int kappaBelowMedianCount;

        // Sorting in place is what lets the window ends mark the clipped values, and the caller's
        // array is left in sorted order.
        blockSort.sort(array, len);

        if (applyWeights) {
            int i;
            for (i = 0; i < len; i++) {
                leftIndex = i;
                if (array[i] > 0.0F) {
                    break;
                }
            }
            for (i = len - 1; i >= 0; i--) {
                rightIndex = i;
                if (!Float.isNaN(array[i])) {
                    break;
                }
            }
            // As in the weighted method, a window of about five values or fewer after the edge
            // scans turns clipping off by setting methodIndex to 0.
            if (leftIndex + 4 >= rightIndex) {
                methodIndex = 0;
            }

            kappaDownCount = leftIndex;
            kappaUpCount = len - 1 - rightIndex;
        }
        float localSum = 0.0F;
        float localMin = 0.0F;
        kappaAboveMedianCount = 0;
        kappaBelowMedianCount = 0;
        // Method 1 uses the standard deviation about the window median. Unlike the weighted
        // method, it has no cap on rejections, so it stops only when a pass finds nothing to clip
        // or fewer than four values remain.
        if (methodIndex == 1) {
            int j;
            int k;
            int i;
            float f;
            while (true) {
                // i first holds the window size and is then reused as the scan index.
                i = rightIndex - leftIndex + 1;
                if (i < 4) {
                    break;
                }
                float median = Statistics.medianRange(array, leftIndex, rightIndex);
                float sigma = Statistics.standardDeviationAbout(array, median, false, leftIndex, rightIndex);
                float lowThresh = median - kappaLow * sigma;
                float highThresh = median + kappaHigh * sigma;
                j = 0;
                k = 0;
                for (i = leftIndex; i <= rightIndex; i++) {
                    f = array[i];
                    if (f < lowThresh) {
                        j++;
                    } else if (f > highThresh) {
                        k++;
                    }
                }
                // As in the weighted method, high outliers are trimmed before low ones are
                // considered.
                if (k > 0) {
                    j = 0;
                }

                if (j == 0 && k == 0) {
                    break;
                }

                leftIndex += j;
                rightIndex -= k;
            }
        } else if (methodIndex == 2) {
            // scratchArray1 is filled only once, before the outer loop, so values clamped in one
            // pass stay clamped in later passes, while the counting below reads the unclamped
            // array.
            System.arraycopy(array, 0, scratchArray1, 0, len);
            float prevMedian = 0.0F;
            for (; ; ) {
                int count = rightIndex - leftIndex + 1;
                if (count < 4) {
                    break;
                }
                float median = Statistics.medianRange(array, leftIndex, rightIndex);
                float sigma = Statistics.standardDeviationAbout(array, median, false, leftIndex, rightIndex);
                float prevSigma;
                float delta = 1.0F;
                // The Huber loop clamps the copy to median ± 1.5 times the spread and stops once
                // the relative change falls below huberIterationLimit. A zero spread gives 0/0 =
                // NaN and ends the loop.
                while (delta > huberIterationLimit) {
                    float lowerBound = median - 1.5F * sigma;
                    float upperBound = median + 1.5F * sigma;
                    for (int m = leftIndex; m <= rightIndex; m++) {
                        if (scratchArray1[m] < lowerBound) {
                            scratchArray1[m] = lowerBound;
                        } else if (scratchArray1[m] > upperBound) {
                            scratchArray1[m] = upperBound;
                        }
                    }
                    prevSigma = sigma;
                    sigma = 1.134F * Statistics.standardDeviationAbout(scratchArray1, median, false, leftIndex, rightIndex);
                    delta = Math.abs(sigma - prevSigma) / prevSigma;
                }
                // The thresholds use the converged Huber spread, but the counts are taken on the
                // sorted original values, so trimming the window ends removes exactly the counted
                // values.
                float lowThresh = median - kappaLow * sigma;
                float highThresh = median + kappaHigh * sigma;
                int j = 0;
                int k = 0;
                for (int m = leftIndex; m <= rightIndex; m++) {
                    float f = array[m];
                    if (f < lowThresh) {
                        j++;
                    } else if (f > highThresh) {
                        k++;
                    }
                }
                if (k > 0) {
                    j = 0;
                }

                if (j == 0 && k == 0) {
                    break;
                }

                leftIndex += j;
                rightIndex -= k;
            }
        } else if (methodIndex == 3) {
            // Method 3 uses the median absolute deviation as the spread, with scratchArray2 passed
            // to it as work space.
            for (; ; ) {
                int count = rightIndex - leftIndex + 1;
                if (count < 4) {
                    break;
                }
                float median = Statistics.medianRange(array, leftIndex, rightIndex);
                float mad = Statistics.medianAbsoluteDeviation(array, median, leftIndex, rightIndex, scratchArray2);
                float lowThresh = median - kappaLow * mad;
                float highThresh = median + kappaHigh * mad;
                int k = 0;
                int m = 0;
                for (int n = leftIndex; n <= rightIndex; n++) {
                    float f = array[n];
                    if (f < lowThresh) {
                        k++;
                    } else if (f > highThresh) {
                        m++;
                    }
                }
                if (m > 0) {
                    k = 0;
                }
                if (k == 0 && m == 0) {
                    break;
                }
                leftIndex += k;
                rightIndex -= m;
            }
        } else if (methodIndex == 4) {
            // As with method 2, the winsorized copy is made once and carried across outer passes.
            System.arraycopy(array, 0, scratchArray1, 0, len);
            float prevSigma2 = 0.0F;
            for (; ; ) {
                int count = rightIndex - leftIndex + 1;
                if (count < 4) {
                    break;
                }
                float median = Statistics.medianRange(array, leftIndex, rightIndex);
                float sigma = Statistics.standardDeviationAbout(array, median, false, leftIndex, rightIndex);
                float mad = Statistics.medianAbsoluteDeviation(array, median, leftIndex, rightIndex, scratchArray2);
                float huberSigma = sigma;
                float delta = 1.0F;
                // The Huber spread starts from the plain standard deviation and converges as in
                // method 2.
                while (delta > huberIterationLimit) {
                    float lowerBound = median - 1.5F * huberSigma;
                    float upperBound = median + 1.5F * huberSigma;

                    for (int m = leftIndex; m <= rightIndex; m++) {
                        if (scratchArray1[m] < lowerBound) {
                            scratchArray1[m] = lowerBound;
                        } else if (scratchArray1[m] > upperBound) {
                            scratchArray1[m] = upperBound;
                        }
                    }
                    prevSigma2 = huberSigma;
                    huberSigma = 1.134F * Statistics.standardDeviationAbout(scratchArray1, median, false, leftIndex, rightIndex);
                    delta = Math.abs(huberSigma - prevSigma2) / prevSigma2;
                }
                // The narrowest of the standard deviation, the MAD and the Huber spread sets the
                // band.
                localMin = sigma;
                if (mad < localMin) {
                    localMin = mad;
                }
                if (huberSigma < localMin) {
                    localMin = huberSigma;
                }
                float lowThresh = median - kappaLow * localMin;
                float highThresh = median + kappaHigh * localMin;
                int m = 0;
                int p = 0;

                for (int q = leftIndex; q <= rightIndex; q++) {
                    float f = array[q];
                    if (f < lowThresh) {
                        m++;
                    } else if (f > highThresh) {
                        p++;
                    }
                }
                if (p > 0) {
                    m = 0;
                }

                if (m == 0 && p == 0) {
                    break;
                }

                leftIndex += m;
                rightIndex -= p;
            }
        }

        outputArray[0] = 0.0F;
        // kappaIndex picks the output: 0 for the mean, 1 for the median and 2 for the last kept
        // value. Any other value uses the mean, over the window [leftIndex, rightIndex].
        if (kappaIndex == 0) {
            outputArray[0] = Statistics.meanRange(array, leftIndex, rightIndex, len);
        } else if (kappaIndex == 1) {
            outputArray[0] = Statistics.medianRange(array, leftIndex, rightIndex, len);
        } else if (kappaIndex == 2) {
            // Because the array is sorted ascending, this is the largest surviving value.
            outputArray[0] = array[rightIndex];
        } else {
            outputArray[0] = Statistics.meanRange(array, leftIndex, rightIndex, len);
        }

        outputArray[1] = 0.0F;
        outputArray[2] = 0.0F;
        // When the result is exactly 0, slots 1 and 2 stay 0.
        if (outputArray[0] != 0.0F) {
            if (calculateMAD) {
                outputArray[1] = Statistics.standardDeviationAbout(array, outputArray[0], leftIndex, rightIndex, len);
            }

            if (calculateStdDev) {
                // This is the same count of clipped values as in the weighted method: valid
                // entries minus the kept window size.
                outputArray[2] = (float) (len - kappaDownCount - kappaUpCount + leftIndex - 1 - rightIndex);
            }
        }
    }

    // Iterative sigma clipping on raw float array
    public static float[] sigmaClipFloats(float[] pixels, int iterations, float lowSigma, float highSigma, boolean clipZerosNaN, boolean useDirectMemory) {
        // Returns a new array with the values that survive up to iterations passes of median and
        // standard deviation clipping, in ascending order. The input array is sorted in place as a
        // side effect.
        float median;
        float stdDev;
        float temp = 0;
        int i_l = 0;
        int clippedCount = 0;
        int iterationRan = 0;
        float[] resultArray;

        int range;

        // The useDirectMemory flag only chooses between a parallel sort and an ordinary one. Both
        // put NaN values last.
        if (useDirectMemory) {
            Arrays.parallelSort(pixels);
        } else {
            Arrays.sort(pixels);
        }

        int leftIndex = 0;
        int rightIndex = pixels.length - 1;
        if (clipZerosNaN) {
            // Leading zeros are skipped only when the smallest value is not negative. If any
            // negative value is present, leftIndex stays 0 and the zeros are kept.
            if (!(pixels[0] < 0)) {
                for (int i = 0; i < pixels.length; i++) {
                    leftIndex = i;
                    temp = pixels[i];
                    if (temp > 0) {
                        break;
                    }
                }
            }
            // Trailing NaNs are excluded by moving rightIndex back to the last non-NaN value.
            for (int i = pixels.length - 1; i >= 0; i--) {
                rightIndex = i;
                temp = pixels[i];
                if (!Float.isNaN(temp)) {
                    break;
                }
            }
        }
        for (int k = 0; k < iterations; k++) {
            // This simplifies to rightIndex - leftIndex + 1, the current window size.
            range = pixels.length - leftIndex - (pixels.length - 1 - rightIndex);
            if (range < 4) {
                break;
            }

            median = Statistics.medianRange(pixels, leftIndex, rightIndex);
            stdDev = Statistics.standardDeviationAbout(pixels, median, false, leftIndex, rightIndex);

            float lowThresh = median - lowSigma * stdDev;
            float highThresh = median + highSigma * stdDev;

            int locAboveMedianNumClipped = 0, locBelowMedianNumClipped = 0;

            // Unlike the other clipping loops, this one counts and removes low and high outliers
            // in the same pass.
            for (int j = leftIndex; j <= rightIndex; j++) {
                if (pixels[j] < lowThresh) {
                    locBelowMedianNumClipped++;
                } else if (pixels[j] > highThresh) {
                    locAboveMedianNumClipped++;
                }
            }

            // When a pass rejects nothing, the loop stops before reaching the iteration limit.
            if (locBelowMedianNumClipped == 0 && locAboveMedianNumClipped == 0) {
                break;
            }
            // If the survivors would drop below four, the cut is reduced. With high values
            // present, only the high count becomes 1; otherwise the low count becomes 1. For
            // example, range 6 with 1 low and 3 high becomes 1 and 1, which leaves 4.
            if (range - locAboveMedianNumClipped - locBelowMedianNumClipped < 4) {
                if (locAboveMedianNumClipped != 0) {
                    locAboveMedianNumClipped = 1;
                } else if (locBelowMedianNumClipped != 0) {
                    locBelowMedianNumClipped = 1;
                }
            }
            leftIndex += locBelowMedianNumClipped;
            rightIndex -= locAboveMedianNumClipped;
        }
        // The result length equals the window size, and the copy keeps the sorted order.
        resultArray = new float[pixels.length - leftIndex - (pixels.length - 1 - rightIndex)];
        for (int i = leftIndex; i <= rightIndex; i++) {
            resultArray[i - leftIndex] = pixels[i];
        }
        return resultArray;
    }

    // Clip double array with selectable statistical method
    public static double[] clipByMethod(String method, double[] pixelValues, int numIterations, double lSigma, double uSigma, boolean ignoreZeroNAN) {
        // The method is picked by equality with entries of AstroPixelProcessor.rejectionFilters. A name matching
        // none of them returns null, and s[0] returns an unclipped copy. Values equal to a
        // threshold are kept. If numIterations is zero or less, the clipping methods return null.
        double[] result = null;
        int[] indices = null;
        double aboveThreshold = 0.0D, belowThreshold = 0.0D;
        // Zeros and NaNs are filtered from a clone, and the method returns null when no other
        // values remain.
        if (ignoreZeroNAN) {

            double[] pixelValuesClean = pixelValues.clone();
            pixelValuesClean = removeZeroAndNaN(pixelValuesClean);
            if (pixelValuesClean == null) {
                return null;
            }
            pixelValues = pixelValuesClean;
        }

        // Filter 1 clips with the standard deviation about the median, recomputed on the survivors
        // in each iteration.
        if (method.equals(AstroPixelProcessor.rejectionFilters[1])) {
            double median, std;

            for (int k = 0; k < numIterations; k++) {
                median = Statistics.median(pixelValues, false);
                std = Statistics.standardDeviationAbout(pixelValues, median, false);

                aboveThreshold = median + uSigma * std;
                belowThreshold = median - lSigma * std;

                int count = 0;
                int i = 0;
                while (i < pixelValues.length) {
                    if (pixelValues[i] >= belowThreshold && pixelValues[i] <= aboveThreshold) {
                        count++;
                    }
                    i++;
                }
                // Once nothing lies outside the band, the survivors are returned at once and the
                // remaining iterations are skipped.
                if (count == pixelValues.length) {
                    result = pixelValues.clone();
                    break;
                }
                // When every value falls outside the band, the whole call returns null.
                if (count == 0) {
                    return null;
                }
                result = new double[count];
                int j = 0;
                // The survivors keep their input order; nothing is sorted here.
                for (i = 0; i < pixelValues.length; i++) {
                    if (pixelValues[i] >= belowThreshold && pixelValues[i] <= aboveThreshold) {
                        result[j++] = pixelValues[i];
                    }
                }
                // On the last iteration pixelValues is not replaced, and result holds the answer.
                if (k != numIterations - 1) {
                    pixelValues = result.clone();
                }
            }

        } else if (method.equals(AstroPixelProcessor.rejectionFilters[2])) {
            double median, std, prev, delta, lowerbound, upperbound, sigma;
            double[] copy;

            // Filter 2 replaces the standard deviation with a Huber spread computed on a
            // winsorized copy that is rebuilt from the current values in each iteration.
            for (int s = 0; s < numIterations; s++) {
                median = Statistics.median(pixelValues, false);
                std = Statistics.standardDeviationAbout(pixelValues, median, false);
                copy = MatrixUtils2.copyDoubleArray(pixelValues);
                sigma = std;

                delta = 1d;
                // The winsorizing loop clamps to median ± 1.5 × sigma, rescales the spread by
                // 1.134, and stops once the relative change is at most 0.0005. A zero spread
                // yields NaN and ends the loop.
                while (delta > 0.0005d) {
                    lowerbound = median - 1.5d * sigma;
                    upperbound = median + 1.5d * sigma;

                    for (int i = 0; i < copy.length; i++) {
                        if (copy[i] < lowerbound) {
                            copy[i] = lowerbound;
                        } else if (copy[i] > upperbound) {
                            copy[i] = upperbound;
                        }
                    }
                    prev = sigma;
                    sigma = 1.134d * Statistics.standardDeviationAbout(copy, median, false);
                    delta = Math.abs(sigma - prev) / prev;
                }
                copy = null;
                std = sigma;

                // The band uses the converged Huber spread, but membership is tested on the
                // unclamped pixelValues.
                belowThreshold = median - lSigma * std;
                aboveThreshold = median + uSigma * std;

                int count = 0;
                int i = 0;
                while (i < pixelValues.length) {
                    if (pixelValues[i] >= belowThreshold && pixelValues[i] <= aboveThreshold) {
                        count++;
                    }
                    i++;
                }

                if (count == pixelValues.length) {
                    result = pixelValues.clone();
                    break;
                }
                if (count == 0) {
                    return null;
                }
                result = new double[count];
                int j = 0;

                for (i = 0; i < pixelValues.length; i++) {
                    if (pixelValues[i] >= belowThreshold && pixelValues[i] <= aboveThreshold) {
                        result[j++] = pixelValues[i];
                        result[j - 1] = pixelValues[i];
                    }
                }

                if (s != numIterations - 1) {
                    pixelValues = result.clone();
                }
            }
        } else if (method.equals(AstroPixelProcessor.rejectionFilters[3])) {
            double median, mad;

            // Filter 3 uses the median absolute deviation about the median as the spread.
            for (int k = 0; k < numIterations; k++) {
                median = Statistics.median(pixelValues, false);
                mad = Statistics.medianAbsoluteDeviation(pixelValues, median);

                aboveThreshold = median + uSigma * mad;
                belowThreshold = median - lSigma * mad;

                int count = 0;
                int i = 0;
                while (i < pixelValues.length) {
                    if (pixelValues[i] >= belowThreshold && pixelValues[i] <= aboveThreshold) {
                        count++;
                    }
                    i++;
                }

                if (count == pixelValues.length) {
                    result = pixelValues.clone();
                    break;
                }
                if (count == 0) {
                    return null;
                }
                result = new double[count];
                int j = 0;
                for (i = 0; i < pixelValues.length; i++) {
                    if (pixelValues[i] >= belowThreshold && pixelValues[i] <= aboveThreshold) {
                        result[j++] = pixelValues[i];
                    }
                }

                if (k != numIterations - 1) {
                    pixelValues = result.clone();
                }
            }
        } else if (method.equals(AstroPixelProcessor.rejectionFilters[4])) {
            double median, std, prev, delta, mad, std1, tuning_constant, sigma;
            tuning_constant = 1.5d;
            double[] copy;

            // Filter 4 takes the smallest of the standard deviation, the MAD and a Huber spread.
            // Its Huber loop starts from the standard deviation but re-estimates with 1.134 times
            // the MAD of the clamped copy rather than with the standard deviation.
            for (int k = 0; k < numIterations; k++) {
                median = Statistics.median(pixelValues, false);
                std = Statistics.standardDeviationAbout(pixelValues, median, false);
                mad = Statistics.medianAbsoluteDeviation(pixelValues, median);
                std1 = std;
                copy = MatrixUtils2.copyDoubleArray(pixelValues);

                delta = 1d;
                while (delta > 0.0005d) {
                    double lowerbound = median - tuning_constant * std1;
                    double upperbound = median + tuning_constant * std1;

                    for (int i = 0; i < copy.length; i++) {
                        if (copy[i] < lowerbound) {
                            copy[i] = lowerbound;
                        } else if (copy[i] > upperbound) {
                            copy[i] = upperbound;
                        }
                    }
                    prev = std1;
                    std1 = 1.134d * Statistics.medianAbsoluteDeviation(copy, median);
                    delta = Math.abs(std1 - prev) / prev;
                }
                copy = null;
                // Worked example: std 5, MAD 3 and Huber 3.6 give a band of median − lSigma×3 to
                // median + uSigma×3.
                sigma = std;
                if (mad < sigma) {
                    sigma = mad;
                }
                if (std1 < sigma) {
                    sigma = std1;
                }
                belowThreshold = median - lSigma * sigma;
                aboveThreshold = median + uSigma * sigma;

                int count = 0;
                int i = 0;
                while (i < pixelValues.length) {
                    if (pixelValues[i] >= belowThreshold && pixelValues[i] <= aboveThreshold) {
                        count++;
                    }
                    i++;
                }
                if (count == pixelValues.length) {
                    result = pixelValues.clone();
                    break;
                }
                if (count == 0) {
                    return null;
                }
                result = new double[count];
                int j = 0;
                for (i = 0; i < pixelValues.length; i++) {
                    if (pixelValues[i] >= belowThreshold && pixelValues[i] <= aboveThreshold) {
                        result[j++] = pixelValues[i];
                        result[j - 1] = pixelValues[i];
                    }
                }

                if (k != numIterations - 1) {
                    pixelValues = result.clone();
                }
            }
        } else if (method.equals(AstroPixelProcessor.rejectionFilters[0])) {
            // With ignoreZeroNAN set, this unclipped copy is of the filtered values, so zeros and
            // NaNs are still absent.
            result = pixelValues.clone();
        }
        indices = null;
        return result;
    }

    /**
     * Counts the values that are neither zero nor NaN, then copies them in order into a new array.
     * Because -0.0 != 0 is false, negative zeros are removed as well.
     */
    public static double[] removeZeroAndNaN(double[] doubles) {
        int counter = 0;
        int i = 0;
        int len = doubles.length;
        while (i < len) {
            if (!Double.isNaN(doubles[i]) && doubles[i] != 0) {
                counter++;
            }
            i++;
        }
        // Three outcomes: a shorter new array when some values are dropped, the same array
        // instance when nothing is dropped, and null when nothing remains, which includes empty
        // input.
        if (counter > 0 && counter != doubles.length) {
            double[] result = new double[counter];
            int j = 0;
            for (i = 0; i < len; i++) {
                if (!Double.isNaN(doubles[i]) && doubles[i] != 0) {
                    result[j++] = doubles[i];
                }
            }
            return result;
        } else if (counter > 0 && counter == doubles.length) {
            return doubles;
        }
        return null;
    }

    /**
     * The float counterpart of removeZeroAndNaN, with the same three outcomes: a new shorter
     * array, the argument itself, or null.
     */
    public static float[] removeZeroAndNaNFloats(float[] floats) {
        int counter = 0;
        int i = 0;
        int len = floats.length;
        while (i < len) {
            if (!Float.isNaN(floats[i]) && floats[i] != 0) {
                counter++;
            }
            i++;
        }
        if (counter > 0 && counter != floats.length) {
            float[] result = new float[counter];
            int j = 0;
            for (i = 0; i < len; i++) {
                if (!Float.isNaN(floats[i]) && floats[i] != 0) {
                    result[j++] = floats[i];
                }
            }
            return result;
        } else if (counter > 0 && counter == floats.length) {
            return floats;
        }
        return null;
    }

    /**
     * Keeps values strictly between min and max, in their input order. Values equal to either
     * bound and NaN values, for which both comparisons fail, are dropped, and null is returned
     * when nothing remains.
     */
    public static double[] filterByRange(double[] doubles, double min, double max) {
        int i = 0;
        int counter = 0;
        int len = doubles.length;
        while (i < len) {
            if (doubles[i] > min && doubles[i] < max) {
                counter++;
            }
            i++;
        }
        if (counter > 0) {
            double[] result = new double[counter];
            int j = 0;
            for (i = 0; i < len; i++) {
                if (doubles[i] > min && doubles[i] < max) {
                    result[j++] = doubles[i];
                }
            }
            return result;
        }
        return null;
    }
}
