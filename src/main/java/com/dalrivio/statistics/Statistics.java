/*
 * Static statistics helpers over float and double arrays: means, medians, weighted medians,
 * spreads about a caller-supplied centre, semideviations, median absolute deviations scaled to a
 * Gaussian sigma, extremes, and two image-level maxima. A typical caller first finds a centre with
 * a median method, then passes that centre into a deviation method, which never computes it
 * itself. Several medians sort the caller's array in place unless copy is true, and the range
 * variants read x[start..end] as already sorted. The MAD methods hand their median step to
 * FloatMedian, DoubleMedian, a MedianCalculator or a KeyValueCombinedHistogramSorter. No mutable
 * state is shared except the info array that maxImageValue reads and writes as a cache.
 */
package com.dalrivio.statistics;

import com.dalrivio.algebra.MatrixUtils2;
import com.dalrivio.statistics.median.DoubleMedian;
import com.dalrivio.statistics.median.FloatMedian;
import com.dalrivio.statistics.median.MedianCalculator;
import com.dalrivio.statistics.sort.KeyValueCombinedHistogramSorter;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferDouble;
import java.awt.image.DataBufferFloat;
import java.awt.image.WritableRaster;
import java.util.Arrays;

/**
 * Every member is static, so callers never create an instance; the constants are the only fields.
 */
public class Statistics {
    private static final short BYTE_MASK = 0x000000ff;
    private static final int SHORT_MASK = 0x0000ffff;
    private static final long INT_MASK = 0x00000000ffffffffL;
    private static final double BYTE_LEVEL = Math.pow(2.0, 8.0) - 1.0;
    private static final double SHORT_LEVEL = Math.pow(2.0, 16.0) - 1.0;
    private static final double INT_LEVEL = Math.pow(2.0, 32.0) - 1.0;
    /**
     * Multiplying a median absolute deviation by this factor (about 1/0.6745) gives an estimate of
     * the standard deviation for normally distributed data; the float twin serves the float paths.
     */
    public static final double madToSigma = 1.4826d;
    public static final float madToSigmaFloat = 1.4826f;
    private static final double aadToSigma = 1.0d / Math.sqrt(2.0d / Math.PI);;
    private static final double epsilonAccuracy = Math.pow(10.0, -6.0);
    private static final double machineEpsilon = Math.pow(2.0, -23.0);

    /**
     * Adds the values in index order and divides once by the count; an empty array returns 0
     * rather than the NaN that 0/0 would give.
     */
    public static double mean(double[] data) {
        double in = 0.0d;

        if (data.length == 0)
            return in;

        for (int ii = 0; ii < data.length; ii++) {
            in = in + data[ii];
        }

        in = (in / data.length);

        return in;
    }

    /**
     * Sums in a float accumulator, so rounding error grows with array length more than in the
     * double overload.
     */
    public static float mean(float[] data) {
        float in = 0.0f;

        if (data.length == 0)
            return in;

        for (int ii = 0; ii < data.length; ii++) {
            in = in + data[ii];
        }

        in = (in / data.length);

        return in;
    }

    /**
     * Averages the inclusive range data[start..end], dividing by end - start + 1 (start 2, end 4
     * gives 3 values); length only serves as the zero guard, so a nonzero length with end = start
     * - 1 gives 0/0, which is NaN.
     */
    public static float meanRange(float[] data, int start, int end, int length) {
        float in = 0.0f;

        if (length == 0)
            return in;

        for (int ii = start; ii <= end; ii++) {
            in = in + data[ii];
        }

        in = (in / (end - start + 1));

        return in;
    }

    /**
     * Weights are summed first; when their sum is not positive the data are never read and 0 is
     * returned. Example: data {1,3}, weights {1,3} gives (1 + 9) / 4 = 2.5.
     */
    public static float weightedMean(float[] data, float[] weights, int start, int end) {
        float num = 0.0f, denom = 0.0f;

        for (int i = start; i <= end; i++)
            denom += weights[i];

        if (denom > 0) {
            for (int i = start; i <= end; i++)
                num += data[i] * weights[i];

            num = (num / denom);
        }

        return num;
    }

    /**
     * Same inclusive-range average as meanRange but with no zero-length guard; the count comes
     * only from start and end.
     */
    public static float meanRange2(float[] data, int start, int end, int length) {
        float in = 0.0f;

        for (int ii = start; ii <= end; ii++) {
            in = in + data[ii];
        }

        in = (in / (end - start + 1));

        return in;
    }

    /**
     * When copy is false the caller's array is left sorted. Arrays.sort orders NaN last and -0.0
     * before 0.0. An even length averages the two middle values (length 6 uses indices 2 and 3),
     * an odd length takes the centre (length 5 uses index 2), and an empty array gives 0.
     */
    public static float median(float[] x, boolean copy, boolean parallelSort) {
        float[] arrayCopy;
        float median = 0.0f;

        if (copy) {
            arrayCopy = MatrixUtils2.copyFloatArray(x);

            if (parallelSort)
                Arrays.parallelSort(arrayCopy);
            else
                Arrays.sort(arrayCopy);
        }
        else {
            arrayCopy = x;

            if (parallelSort)
                Arrays.parallelSort(arrayCopy);
            else
                Arrays.sort(arrayCopy);
        }

        int length = arrayCopy.length;

        if (length > 2) {
            if ((length & 1) == 0) {
                int ii = (length - 1) / 2;

                median = (arrayCopy[ii] + arrayCopy[ii + 1]) / 2.0f;
            }
            else {
                median = arrayCopy[(length - 1) / 2];
            }
        }
        else if (length == 2) {
            median = (arrayCopy[0] + arrayCopy[1]) / 2.0f;
        }
        else if (length == 1) {
            median = arrayCopy[0];
        }

        arrayCopy = null;

        return median;
    }

    /**
     * Same as the three-argument overload but always uses the sequential sort; copy false sorts
     * the caller's array in place.
     */
    public static float median(float[] x, boolean copy) {
        float[] arrayCopy;
        float median = 0.0f;

        if (copy) {
            arrayCopy = MatrixUtils2.copyFloatArray(x);

            Arrays.sort(arrayCopy);
        }
        else {
            arrayCopy = x;

            Arrays.sort(arrayCopy);
        }

        int length = arrayCopy.length;

        if (length >= 2) {
            if ((length & 1) == 0) {
                int ii = (length - 1) / 2;

                median = (arrayCopy[ii] + arrayCopy[ii + 1]) / 2.0f;
            }
            else {
                median = arrayCopy[(length - 1) / 2];
            }
        }
        else if (length == 2) {
            median = (arrayCopy[0] + arrayCopy[1]) / 2.0f;
        }
        else if (length == 1) {
            median = arrayCopy[0];
        }

        return median;
    }

    /**
     * Does not sort: x[start..end] must already be ordered. The length expression reduces to end -
     * start + 1; for start 3, end 8 it is 6, so x[5] and x[6] are averaged. Their sum is formed in
     * float, then halved in double and cast back.
     */
    public static float medianRange(float[] x, int start, int end) {
        float  median = 0.0f;

        int length = x.length - start - (x.length-1-end);
        if(length >= 2) {
            if((length&1) == 0) {
                int ii = start + ((length-1)/2);

                median = (float)((x[ii] + x[ii+1])/2.0); }
            else {
                median = x[start+((length - 1)/2)];
            }
        }
        else
        if(length == 2) {
            median = (float)((x[start] + x[1+start])/2.0);
        }
        else if(length == 1) {
            median = x[start];
        }

        return(median);
    }

    public static float medianRange(float[] x, int start, int end, int length) {
        float median = 0.0f;

        // the element count comes from the range, not from the length argument
        int count = end - start + 1;

        // Example: start 0, end 4 gives count 5 and returns x[2]; an empty range (count 0) returns
        // 0.
        if (count >= 2) {
            if ((count & 1) == 0) {
                int ii = start + ((count - 1) / 2);

                median = (float) ((x[ii] + x[ii + 1]) / 2.0);
            }
            else {
                median = x[start + ((count - 1) / 2)];
            }
        }
        else if (count == 2) {
            median = (float) ((x[start] + x[1 + start]) / 2.0);
        }
        else {
            if (count == 1) {
                median = x[start];
            }
        }

        return median;
    }

    /**
     * copy true sorts a clone and leaves x untouched; otherwise x itself ends up sorted.
     */
    public static double median(double[] x, boolean copy) {
        double[] arrayCopy;
        double median = 0.0d;

        if (copy) {
            arrayCopy = x.clone();

            Arrays.sort(arrayCopy);
        }
        else {
            arrayCopy = x;

            Arrays.sort(arrayCopy);
        }

        int length = arrayCopy.length;

        if (length >= 2) {
            if ((length & 1) == 0) {
                int ii = (length - 1) / 2;

                median = (arrayCopy[ii] + arrayCopy[ii + 1]) / 2.0d;
            }
            else {
                median = arrayCopy[(length - 1) / 2];
            }
        }
        else if (length == 2) {
            median = (arrayCopy[0] + arrayCopy[1]) / 2.0d;
        }
        else if (length == 1) {
            median = arrayCopy[0];
        }

        arrayCopy = null;

        return median;
    }

    /**
     * Reads the middle positions as they stand, so the result is the median only when x is already
     * sorted; {1,2,3,4} gives (2 + 3) / 2 = 2.5.
     */
    public static double median(double[] x) {
        double median = 0.0d;

        int length = x.length;

        if (length >= 2) {
            if ((length & 1) == 0) {
                int ii = (length - 1) / 2;

                median = (x[ii] + x[ii + 1]) / 2.0d;
            }
            else {
                median = x[(length - 1) / 2];
            }
        }
        else if (length == 2) {
            median = (x[0] + x[1]) / 2.0d;
        }
        else if (length == 1) {
            median = x[0];
        }

        return median;
    }

    /**
     * Both median calls use the non-sorting overload, so they take the middle of samples as
     * stored. The first result becomes the lower bound and the maximum the upper bound passed to
     * SigmaClipping.filterByRange. A null result falls back to the plain middle value.
     */
    public static double medianAfterOutlierRemoval(double samples[]) {
        double median = Statistics.median(samples);
        double min = median;
        double max = Statistics.max(samples);
        double tempSamples[] = SigmaClipping.filterByRange(samples, min, max);
        if (tempSamples == null)
            return (Statistics.median(samples));

        median = Statistics.median(tempSamples);
        tempSamples = null;

        return (median);
    }

    /**
     * Expects data[minVal..maxVal] ordered by value and walks the cumulative weight up to frac of
     * the total (0.5 gives the median). Each weight is rounded to an int by adding 0.5 and
     * truncating, and a zero total returns 0.
     */
    public static float weightedMedian(float[] data, float[] weights,
                                       double frac, int minVal, int maxVal) {
        int totalWeight = 0;
        int tempWeight = 0;
        int medianWeight;
        float median = 0;

        for (int ii = minVal; ii <= maxVal; ii++)
            totalWeight += (int) (weights[ii] + 0.5f);

        if (totalWeight > 0) {
            // The target is truncated: frac 0.5 with a total of 5 gives 2.
            medianWeight = (int) (frac * (double) totalWeight);
            for (int ii = minVal; ii <= maxVal; ii++) {
                tempWeight += (int) (weights[ii] + 0.5f);
                // Example: weights {1,1,1,1}, frac 0.5, target 2; after index 1 the sum is 2, so
                // data[1] and data[2] are averaged. If no later element has a nonzero raw weight,
                // the walk goes on to the strict greater-than test.
                if (tempWeight == medianWeight) {
                    // exact split: average with the next element that carries weight
                    for (int jj = ii + 1; jj <= maxVal; jj++) {
                        if (weights[jj] != 0) {
                            return (data[ii] + data[jj]) / 2.0f;
                        }
                    }
                }
                // Example: weights {1,2,1}, target 2; the sum jumps from 1 to 3 at index 1, so
                // data[1] is returned.
                if (tempWeight > medianWeight) {
                    median = data[ii];
                    break;
                }
            }
        }

        return (median);
    }

    /**
     * Each row is a value-weight pair; rows are ordered by value, and with copy false the caller's
     * array of rows is reordered. Weights are rounded with Math.round and summed in a long, and
     * the target is total / 2 by integer division.
     */
    public static float weightedMedian(float[][] data, boolean copy, boolean parallelSort) {
        float[][] dataCopy;

        float median;
        long totalWeight = 0L;
        long tempWeight = 0L;
        long medianWeight;

        if (copy) {
            dataCopy = MatrixUtils2.copyFloatArray2D(data);

            if (parallelSort)
                Arrays.parallelSort(dataCopy, (a, b) -> Float.compare(a[0], b[0]));
            else
                Arrays.sort(dataCopy, (a, b) -> Float.compare(a[0], b[0]));
        }
        else {
            dataCopy = data;

            if (parallelSort)
                Arrays.parallelSort(dataCopy, (a, b) -> Float.compare(a[0], b[0]));
            else
                Arrays.sort(dataCopy, (a, b) -> Float.compare(a[0], b[0]));
        }

        for (int ii = 0; ii < dataCopy.length; ii++)
            totalWeight = totalWeight + (long) Math.round(dataCopy[ii][1]);

        median = 0;

        if (totalWeight > 0) {
            medianWeight = (totalWeight / 2L);
            for (int ii = 0; ii < dataCopy.length; ii++) {
                tempWeight = tempWeight + (long) Math.round(dataCopy[ii][1]);
                // Example rows (5,1), (2,1), (9,2): sorted values 2, 5, 9 with weights 1, 1, 2,
                // total 4, target 2. The sum hits 2 at value 5, the next weighted value is 9, so
                // the result is 7.
                if (tempWeight == medianWeight) {
                    // exact split: average with the next element that carries weight
                    for (int jj = ii + 1; jj < dataCopy.length; jj++) {
                        if (dataCopy[jj][1] != 0.0f) {
                            median = (dataCopy[ii][0] + dataCopy[jj][0]) / 2.0f;
                            dataCopy = null;
                            return median;
                        }
                    }
                }
                if (tempWeight > medianWeight) {
                    median = dataCopy[ii][0];
                    break;
                }
            }
        }

        dataCopy = null;

        return median;
    }

    /**
     * Calls histogram.sort on data and weights first; the walk then reads weights[ii] as the
     * weight of data[ii] in that post-sort order. Weights stay as floats with no rounding, the
     * target is half their sum, and a non-positive total returns 0.
     */
    public static float weightedMedian(float[] data, float[] weights, int total,
                                       KeyValueCombinedHistogramSorter histogram) {
        float totalWeight = 0.0f;
        float tempWeight = 0.0f;
        float medianWeight;

        histogram.sort(data, weights, total);

        for (int ii = 0; ii < total; ii++)
            totalWeight += weights[ii];

        if (totalWeight > 0) {
            float median = 0.0f;

            medianWeight = totalWeight / 2.0f;
            for (int ii = 0; ii < data.length; ii++) {
                tempWeight += weights[ii];
                // An exact split needs the float running sum to equal the target exactly, for
                // example weights {1,1,1,1} reaching 2.0 after the second element.
                if (tempWeight == medianWeight) {
                    // exact split: average with the next element that carries weight
                    for (int jj = ii + 1; jj < total; jj++) {
                        if (weights[jj] != 0) {
                            return (data[ii] + data[jj]) / 2.0f;
                        }
                    }
                }
                if (tempWeight > medianWeight) {
                    median = data[ii];
                    break;
                }

            }

            return median;
        }

        return 0.0f;
    }

    /**
     * Fewer than 4 samples returns Double.MAX_VALUE as a sentinel. unbiasedSigma true divides by
     * n, false by n - 1, and each NaN deviation is skipped and lowers the divisor. Example:
     * {1,2,3,4,NaN} about 2.5 with false gives squares summing to 5 over 3, so about 1.291. A NaN
     * centre makes every deviation NaN and returns MAX_VALUE.
     */
    public static double standardDeviationAbout(double[] data, double median, boolean unbiasedSigma) {
        if (data.length < 4)
            return Double.MAX_VALUE;

        int divisor = unbiasedSigma ? data.length : data.length - 1;
        double sigma = 0.0d;

        for (int ii = 0; ii < data.length; ii++) {
            double diff = data[ii] - median;

            if (!Double.isNaN(diff))
                sigma = sigma + (diff * diff);
            else
                divisor--;
        }

        sigma = (divisor > 0) ?
                Math.sqrt(sigma / (double) divisor) :
                Double.MAX_VALUE;

        return (sigma);
    }

    /**
     * Float version of the same rules, with squares accumulated in float.
     */
    public static float standardDeviationAbout(float[] data, float median, boolean unbiasedSigma) {
        if (data.length < 4)
            return Float.MAX_VALUE;

        int divisor = unbiasedSigma ? data.length : data.length - 1;
        float sigma = 0.0f;

        for (int ii = 0; ii < data.length; ii++) {
            float diff = data[ii] - median;

            if (!Float.isNaN(diff))
                sigma = sigma + (diff * diff);
            else
                divisor--;
        }

        sigma = (divisor > 0) ?
                (float) Math.sqrt(sigma / divisor) :
                Float.MAX_VALUE;

        return sigma;
    }

    /**
     * The length expression equals endVal - startVal + 1; fewer than 4 values returns 0 here, not
     * MAX_VALUE. NaN values are not skipped, and unbiasedSigma true divides by length, false by
     * length - 1.
     */
    public static float standardDeviationAbout(float[] data, float median, boolean unbiasedSigma, int startVal, int endVal) {
        int length = data.length - startVal - (data.length - 1 - endVal);
        if (length < 4)
            return 0.0f;
        else {
            float sigma = 0;
            for (int ii = startVal; ii <= endVal; ii++)
                sigma += (data[ii] - median) * (data[ii] - median);

            if (unbiasedSigma)
                return ((float) Math.sqrt((double) (sigma / length)));
            else
                return ((float) Math.sqrt((double) (sigma / (length - 1))));
        }
    }

    /**
     * Always divides by the element count; ranges of fewer than 2 values return 0, and the length
     * parameter is not read.
     */
    public static float standardDeviationAbout(float[] data, float median, int startVal, int endVal, int length) {
        // the element count comes from the range, not from the length argument
        int count = endVal - startVal + 1;
        if (count < 2)
            return 0.0f;
        else {
            float sigma = 0.0f;
            for (int ii = startVal; ii <= endVal; ii++)
                sigma += (data[ii] - median) * (data[ii] - median);

            return ((float) Math.sqrt((double) (sigma / count)));
        }
    }

    /**
     * Only values strictly below the centre count. The divisor is their count (unbiased true) or
     * count - 1, and 0 is returned when it is not positive or the array has fewer than 2 entries.
     * Example: {1,2,3,4,5} about 3 with false gives sqrt((4 + 1) / 1), about 2.236.
     */
    public static double lowerSemideviation(double data[], double median,
                                            boolean unbiased) {
        double ll, lowerSemidev = 0.0d;

        if (data.length > 1) {
            int lowerCount = 0;
            for (int ii = 0; ii < data.length; ii++) {
                if (data[ii] < median) {
                    ll = (data[ii] - median);
                    if (!Double.isNaN(ll)) {
                        lowerSemidev += (ll * ll);
                        lowerCount++;
                    }
                }
            }

            int divisor = unbiased ? lowerCount : lowerCount - 1;

            return (divisor > 0) ?
                    Math.sqrt(lowerSemidev / (double) divisor) :
                    0.0d;
        }

        return 0.0d;
    }

    /**
     * Mirror of lowerSemideviation over values strictly above the centre, with the same divisor
     * and zero-return rules.
     */
    public static double upperSemideviation(double data[], double median,
                                            boolean unbiased) {
        double ll, upperSemidev = 0.0d;

        if (data.length > 1) {
            int upperCount = 0;
            for (int ii = 0; ii < data.length; ii++) {
                if (data[ii] > median) {
                    ll = (data[ii] - median);
                    if (!Double.isNaN(ll)) {
                        upperSemidev += (ll * ll);
                        upperCount++;
                    }
                }
            }

            int divisor = unbiased ? upperCount : upperCount - 1;

            return (divisor > 0) ?
                    Math.sqrt(upperSemidev / (double) divisor) :
                    0.0d;
        }

        return 0.0d;
    }

    /**
     * Float twin of the double upper semideviation, with squares summed in float.
     */
    public static float upperSemideviation(float data[], float median,
                                           boolean unbiased) {
        float ll, upperSemidev = 0.0f;

        if (data.length > 1) {
            int upperCount = 0;
            for (int ii = 0; ii < data.length; ii++) {
                if (data[ii] > median) {
                    ll = (data[ii] - median);
                    if (!Float.isNaN(ll)) {
                        upperSemidev += (ll * ll);
                        upperCount++;
                    }
                }
            }

            int divisor = unbiased ? upperCount : upperCount - 1;

            return (divisor > 0) ?
                    (float) Math.sqrt(upperSemidev / divisor) :
                    0.0f;
        }

        return 0.0f;
    }

    /**
     * Float twin of the double lower semideviation; the count is declared outside the length check
     * but only used inside it.
     */
    public static float lowerSemideviation(float data[], float median,
                                           boolean unbiased) {
        float ll, lowerSemidev = 0.0f;

        int lowerCount = 0;
        if (data.length > 1) {
            for (int ii = 0; ii < data.length; ii++) {
                if (data[ii] < median) {
                    ll = (data[ii] - median);
                    if (!Float.isNaN(ll)) {
                        lowerSemidev += (ll * ll);
                        lowerCount++;
                    }
                }
            }

            int divisor = unbiased ? lowerCount : lowerCount - 1;

            return (divisor > 0) ?
                    (float) Math.sqrt(lowerSemidev / divisor) :
                    0.0f;
        }

        return 0.0f;
    }

    /**
     * Needs a range of at least 2 and at least 2 nonzero weights, otherwise returns 0. The result
     * is sqrt(sum of w * d^2 / sum of w) over nonzero weights, and length is not read. Example:
     * data {1,3}, weights {1,1}, centre 2 gives sqrt(2 / 2) = 1.
     */
    public static float weightedStandardDeviation(float[] data, float[] weights, float median,
                                                  int startVal, int endVal, int length) {
        if (endVal - startVal + 1 < 2)
            return 0.0f;

        float sumWeights = 0.0f;
        int nonZeroWeights = 0;
        for (int i = startVal; i <= endVal; i++) {
            float weight = weights[i];
            if (weight != 0) {
                sumWeights += weight;
                nonZeroWeights++;
            }
        }

        if (nonZeroWeights < 2)
            return 0.0f;

        float sumSquares = 0.0f;
        for (int i = startVal; i <= endVal; i++) {
            float weight = weights[i];
            if (weight != 0) {
                float diff = data[i] - median;
                sumSquares += weight * diff * diff;
            }
        }

        sumSquares = (float) Math.sqrt(sumSquares / sumWeights);

        return (sumSquares);
    }


    /**
     * Writes absolute deviations into swap at the same indices as data, so swap must be at least
     * endY + 1 long. It then passes that range to FloatMedian.median and scales by madToSigma. An
     * empty data array returns before swap is touched.
     */
    public static float medianAbsoluteDeviation(float[] data, float median, int startY, int endY, float[] swap) {
        float mad = 0.0f;

        if (data.length == 0)
            return (0.0f);

        for (int ii = startY; ii <= endY; ii++)
            swap[ii] = Math.abs(data[ii] - median);

        mad = (float)Statistics.madToSigma * FloatMedian.median(swap, startY, endY);

        return (mad);
    }

    /**
     * Packs the deviations from swap[0] onward, so swap needs endY - startY + 1 slots, and passes
     * that count to the calculator.
     */
    public static float medianAbsoluteDeviation(float[] data, float median,
                                                int startY, int endY, float[] swap, MedianCalculator medianCalculator) {
        float mad = 0.0f;

        if (data.length == 0)
            return (0.0f);

        int index = 0;
        for (int ii = startY; ii <= endY; ii++) {
            float x = data[ii];
            swap[index++] = Math.abs(x - median);
        }

        mad = (float)Statistics.madToSigma * medianCalculator.median(index, swap);

        return (mad);
    }

    /**
     * The first pass counts values strictly above the centre so the second can fill an exactly
     * sized array of positive offsets. One such value or none gives 0. Example: {1..6} about 3.5
     * gives offsets 0.5, 1.5, 2.5, median 1.5, times 1.4826 = 2.2239.
     */
    public static float upperMedianAbsoluteDeviation(float[] data, float median) {
        float mad;
        int count;

        if (data.length == 0)
            return (0.0f);

        count = 0;
        for (int i = 0; i < data.length; i++) {
            if (data[i] > median)
                count++;
        }

        if (count > 1) {
            float[] upperHalf = new float[count];
            count = 0;
            for (int i = 0; i < data.length; i++) {
                if (data[i] > median)
                    upperHalf[count++] = data[i] - median;
            }
            mad = Statistics.madToSigmaFloat * Statistics.median(upperHalf, false);

            upperHalf = null;
        }
        else {
            mad = 0.0f;
        }

        return (mad);
    }

    /**
     * Unlike the float version this includes values equal to the centre (>=), so their zero
     * offsets pull the median down.
     */
    public static double upperMedianAbsoluteDeviation(double[] data, double median) {
        double mad;
        int count;

        if (data.length == 0)
            return (0.0d);

        count = 0;
        for (int i = 0; i < data.length; i++) {
            if (data[i] >= median)
                count++;
        }

        if (count > 1) {
            double[] upperHalf = new double[count];
            count = 0;
            for (int i = 0; i < data.length; i++) {
                if (data[i] >= median)
                    upperHalf[count++] = data[i] - median;
            }

            mad = madToSigmaFloat*DoubleMedian.median(upperHalf, 0, count - 1);

            upperHalf = null;
        }
        else {
            mad = 0.0d;
        }

        return (mad);
    }

    /**
     * Lower-side mirror: values at or below the centre contribute median - x, which is never
     * negative for ordered inputs.
     */
    public static double lowerMedianAbsoluteDeviation(double[] data, double median) {
        double mad;
        int count;

        if (data.length == 0)
            return (0.0d);

        count = 0;
        for (int i = 0; i < data.length; i++) {
            if (data[i] <= median)
                count++;
        }

        if (count > 1) {
            double[] lowerHalf = new double[count];
            count = 0;
            for (int i = 0; i < data.length; i++) {
                if (data[i] <= median)
                    lowerHalf[count++] = median - data[i];
            }

            mad = madToSigmaFloat*DoubleMedian.median(lowerHalf, 0, count - 1);

            lowerHalf = null;
        }
        else {
            mad = 0.0d;
        }

        return (mad);
    }

    /**
     * length only guards against an empty call. Deviations and their weights are packed from index
     * 0 into the swap arrays, which the sorter then reorders, so the caller's data and weights are
     * untouched.
     */
    public static float weightedMedianAbsoluteDeviation(float[] data, float[] weights, float median,
                                                        float[] swapY, float[] swapWeight, int startY, int endY, int length, KeyValueCombinedHistogramSorter histogram) {
        if (length == 0)
            return (0.0f);

        int index = 0;
        for (int ii = startY; ii <= endY; ii++) {
            swapY[index] = Math.abs(data[ii] - median);
            swapWeight[index++] = weights[ii];
        }

        return madToSigmaFloat * weightedMedian(swapY, swapWeight, index, histogram);
    }

    /**
     * Allocates its own swap array, so data is not modified by the median step.
     */
    public static double medianAbsoluteDeviation(double[] data, double median) {
        double mad = 0.0d;

        if (data.length == 0)
            return (0.0d);

        double swap[] = new double[data.length];

        for (int ii = 0; ii < data.length; ii++)
            swap[ii] = Math.abs(data[ii] - median);

        mad = madToSigma*DoubleMedian.median(swap, 0, swap.length - 1);


        swap = null;

        return (mad);
    }

    /**
     * Starts at negative infinity, so an empty array returns negative infinity and NaN entries
     * never replace the running maximum.
     */
    public static double max(double[] data) {
        double max = Double.NEGATIVE_INFINITY;

        for (int ii = 0; ii < data.length; ii++) {
            if (data[ii] > max)
                max = data[ii];
        }

        return (max);
    }

    /**
     * Starts at 0, so an empty array or one with no positive entries returns 0.
     */
    public static float max(float[] data) {
        float max = 0.0f;

        for (int ii = 0; ii < data.length; ii++) {
            if (data[ii] > max)
                max = data[ii];
        }

        return (max);
    }

    /**
     * Starts at Double.MAX_VALUE, which an empty array returns unchanged.
     */
    public static double min(double[] data) {
        double min = Double.MAX_VALUE;

        for (int ii = 0; ii < data.length; ii++) {
            if (data[ii] < min)
                min = data[ii];
        }

        return (min);
    }

    /**
     * Scans only the first length entries; length 0 returns Float.MAX_VALUE.
     */
    public static float min(float[] data, int length) {
        float min = Float.MAX_VALUE;

        for (int ii = 0; ii < length; ii++) {
            if (data[ii] < min)
                min = data[ii];
        }

        return (min);
    }

    //Returns the maximum ADU level of the image (full range for integer types,
    //largest sample for floating point types), cached in the info array
    public static double maxImageValue(Object info[]) {
        // Once slot 23 is set, later calls return it without reading the image, even if its pixels
        // change.
        if (info[23] != null)
            return ((Double) (info[23]));
        int dataType = ((BufferedImage) info[1]).
                getRaster().getDataBuffer().getDataType();
        int numBands = ((BufferedImage) info[1]).
                getRaster().getNumBands();
        int width = ((BufferedImage) info[1]).
                getRaster().getSampleModel().getWidth();
        int height = ((BufferedImage) info[1]).
                getRaster().getSampleModel().getHeight();
        double maxValue = 0.0, value;
        // Integer buffer types return a fixed full-scale level without reading pixels: 255 for
        // bytes, 65535 for signed or unsigned shorts, 4294967295 for ints.
        if (dataType == DataBuffer.TYPE_BYTE)
            maxValue = BYTE_LEVEL;
        else
        if ((dataType == DataBuffer.TYPE_SHORT) ||
                (dataType == DataBuffer.TYPE_USHORT))
            maxValue = SHORT_LEVEL;
        else
        if (dataType == DataBuffer.TYPE_INT)
            maxValue = INT_LEVEL;
        else
        if (dataType == DataBuffer.TYPE_FLOAT) {
            // Scans the backing array directly, covering every band at once; because maxValue
            // starts at 0, an image with no positive samples yields 0.
            DataBufferFloat dataBuffer = (DataBufferFloat) ((BufferedImage) info[1]).getRaster().getDataBuffer();
            float[] data = dataBuffer.getData();
            for (int ii = 0; ii < data.length; ii++) {
                if (data[ii] > maxValue)
                    maxValue = (double) data[ii];
            }
            dataBuffer = null;
            data = null;
        }
        else
        if (dataType == DataBuffer.TYPE_DOUBLE) {
            DataBufferDouble dataBuffer =
                    (DataBufferDouble) ((BufferedImage) info[1]).getRaster().
                            getDataBuffer();
            double data[] = dataBuffer.getData();
            for (int ii = 0; ii < data.length; ii++) {
                if (data[ii] > maxValue)
                    maxValue = data[ii];
            }
            dataBuffer = null;
            data = null;
        }
        else {
            // Other buffer types fall back to per-sample raster reads over every band, row and
            // column.
            WritableRaster rasters =
                    ((BufferedImage) info[1]).getRaster();
            for (int band = 0; band < numBands; band++) {
                for (int yy = 0; yy < height; yy++) {
                    for (int xx = 0; xx < width; xx++) {
                        value = rasters.getSampleDouble(xx, yy, band);
                        if (value > maxValue)
                            maxValue = value;
                    }
                }
            }
        }
        // Stored autoboxed as a Double, which the cast on the cached path relies on.
        info[23] = maxValue;

        return (maxValue);
    }

    /**
     * Cuts data (row-major, width per row) into 16 x 16 tiles inside a border, takes each tile's
     * median and returns the largest, or 0 when no tile fits or every median is at most 0.
     */
    public static double maxBlockMedian(double[] data, int width, int height) {
        double min, max = 0, currentMax, median;
        double[] temp = new double[16 * 16];
        int x, y, yy;

        // min is the smallest allowed border: width 2048 gives width / 16 = 128, but width 512
        // gives 32, which is raised to 64.
        min = 64;
        int spacing = 16;
        int border = width / 16;
        if (border < min)
            border = (int) min;

        max = 0;
        currentMax = max;
        // With a 1024 x 1024 image and border 64, y and x run 64, 80, ... 944, giving 56 tiles per
        // axis.
        for (y = border; y < (height - border); y += spacing) {
            int sy = y * width;
            // Stops before a tile whose next row would reach the last image row, so a tile never
            // touches the final row or column.
            if ((y + spacing) > (height - 1))
                break;
            for (x = border; x < (width - border); x += spacing) {
                if ((x + spacing) > (width - 1))
                    break;
                // sx is the index of the tile's top-left pixel; each of its 16 rows is copied into
                // consecutive 16-value slices of temp.
                int sx = x + sy;
                for (yy = 0; yy < spacing; yy++)
                    System.arraycopy(data, sx + (yy * width),
                            temp, yy * spacing, spacing);

                // temp is fully overwritten for every tile, so whatever the median call does to
                // its order cannot leak into the next tile.
                median = DoubleMedian.median(temp, 0, temp.length - 1);

                if (median > currentMax)
                    currentMax = median;
            }
        }

        max = currentMax;

        temp = null;

        return (max);
    }
}
