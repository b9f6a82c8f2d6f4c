/*
 * Estimates the background level and, optionally, the spread of one band of a raster. run copies
 * the band into samples and sorts it through one of two bound finders. Each finder returns the
 * median plus the indices of the first positive value, the last non-NaN value and the middle of
 * that range. run then picks a scale estimator from the request's scaleEstimator string and feeds
 * it those indices. Both results go into the request's locationScale array at this task's band
 * index, so tasks for different bands of one request can fill it side by side.
 */
package com.dalrivio.backgroundAnalysis;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.statistics.Statistics;
import com.dalrivio.statistics.sort.FloatBlockSort;

import java.awt.image.WritableRaster;
import java.util.Objects;

/**
 * Writes a median location for one raster band into locationScale[0][band]. Unless the request is
 * parallel, it also writes a scale chosen by scaleEstimator into locationScale[1][band]. The samples
 * and sortBuffer arrays are overwritten, and the samples end up sorted.
 */
public class ChannelStatsTask implements Runnable
{
    /**
     * Supplies the raster size, the estimator names and the parallel flag, and holds the
     * locationScale output; this task writes only the band column of it.
     */
    final LocationAndScaleCalculator request;
    private final WritableRaster raster;
    /**
     * Receives the whole band; run takes samples.length as the pixel count, so the array is
     * expected to hold exactly width × height values.
     */
    private final float[] samples;
    private final int band;
    private final float[] sortBuffer;

    ChannelStatsTask(LocationAndScaleCalculator request, WritableRaster raster, float[] samples, int band, float[] sortBuffer)
    {
        this.request = Objects.requireNonNull(request);
        this.raster = raster;
        this.samples = samples;
        this.band = band;
        this.sortBuffer = sortBuffer;
    }

    @SuppressWarnings("ManualMinMaxCalculation")
    @Override
    public void run()
    {
        int blackPixel = 0, whitePixel, mid;
        // Fills samples with this band; everything below works on this copy, which the bound
        // finders sort in place.
        raster.getSamples(0, 0, request.width, request.height, band, samples);
        int numberOfPixels = samples.length;
        float[] sigmaBounds;
        // Only this exact string takes the single-pass bounds; any other locationEstimator takes
        // the iterative clipping path.
        if (request.locationEstimator.equals("lokationForNormalizationMap"))
        {
            sigmaBounds = computeSigmaBounds(samples, numberOfPixels, sortBuffer);
            // Indices come back stored as floats, and a float holds every int exactly only up to
            // 2^24, so for larger bands the recovered index can differ from the one computed.
            blackPixel = (int) (sigmaBounds[1] + 0.25f);
            whitePixel = (int) (sigmaBounds[2] + 0.25f);
            mid = (int) (sigmaBounds[3] + 0.25f);
            request.locationScale[0][band] = sigmaBounds[0];
            // median assigned as location
        } else
        {
            sigmaBounds = computeSigmaBoundsIterative(samples, numberOfPixels, sortBuffer);
            blackPixel = (int) (sigmaBounds[1] + 0.25f);
            whitePixel = (int) (sigmaBounds[2] + 0.25f);
            mid = (int) (sigmaBounds[3] + 0.25f);
            request.locationScale[0][band] = sigmaBounds[0];
            // median assigned as location
        }
        // Keeps whitePixel inside the array if the float round trip moved it past the last index.
        if (whitePixel > numberOfPixels - 1) whitePixel = numberOfPixels - 1;
        // Returns after the location is stored, leaving the scale slot unwritten when the thread
        // was interrupted.
        if (Thread.currentThread().isInterrupted()) return;
        // In parallel requests only the location is produced; the scale slot is not written.
        if (!request.parallel)
        {
            // A scaleEstimator matching none of the four branches leaves locationScale[1][band]
            // unchanged.
            if (request.scaleEstimator.equals(AstroPixelProcessor.scaleEstimators[0]))
            {
                request.locationScale[1][band]
                        = averageSigmaSides(samples, blackPixel, whitePixel, mid);
            } else if (request.scaleEstimator.equals(AstroPixelProcessor.scaleEstimators[1]))
            {
                request.locationScale[1][band]
                        = biweightScale(samples, blackPixel, whitePixel, mid);
            } else if (request.scaleEstimator.equals("scaleForNormalizationMap"))
            // RMS about the location computed above
            {
                // Uses the median just stored as the centre, over blackPixel..whitePixel, a range
                // that leaves out non-positive and NaN samples.
                request.locationScale[1][band]
                        = rmsDeviation(samples, blackPixel, whitePixel,
                        request.locationScale[0][band]);
            } else if (request.scaleEstimator.equals
                    ("scaleNegativeSideForBlackPointCalculation"))
            {
                // A non-zero location measures the spread below the median on blackPixel..mid. A
                // zero location, as the all-zero early return gives, measures it above the median
                // on mid..whitePixel.
                if (request.locationScale[0][band] != 0)
                    request.locationScale[1][band] = robustSigmaUpper(samples, blackPixel, mid);
                else request.locationScale[1][band] = robustSigmaLower(samples, mid, whitePixel);
            }
        }
    }

    /**
     * Sorts the data and returns {median, first positive index,
     * last non-NaN index, middle index}.
     */
    private static float[] computeSigmaBounds(float[] data, int nPixels, float[] sortBuffer)
    {
        float median;
        int blackPixel, whitePixel, mid, highPixelCount;
        float[] result = new float[4];

        FloatBlockSort floatBlockSort = new FloatBlockSort(nPixels, sortBuffer);
        // All index work below relies on the ascending order this sort leaves in data.
        floatBlockSort.sort(data, nPixels);
        blackPixel = 0;
        // Finds the first positive sample; with none, the loop ends at nPixels - 1, which the next
        // check treats as an all-zero band, as it also does when only the last sample is positive.
        for (int i = 0; i < nPixels; i++)
        {
            blackPixel = i;
            if (data[i] > 0f)
            {
                break;
            }
        }
        whitePixel = nPixels - 1;
        // This early return leaves result[3] at 0, so run then works with mid = 0 and whitePixel =
        // nPixels - 1.
        if (blackPixel == nPixels - 1)
        {
            // data are already all zeros
            result[0] = 0f;
            result[1] = blackPixel;
            result[2] = whitePixel;
            return result;
        }
        // Walks down from the end past NaN samples, so the code expects the sort to leave NaN at
        // the top.
        for (int i = nPixels - 1; i >= 0; i--)
        {
            // for NODATA values
            whitePixel = i;
            if (!Float.isNaN(data[i]))
            {
                break;
            }
        }
        // Example: sorted {0, 0, 3, 5, 7, 9, NaN} gives blackPixel 2, whitePixel 5, highPixelCount
        // 4 and mid = 2 + 3/2 = 3, so the even count makes the median (5 + 7)/2 = 6 and the result
        // {6, 2, 5, 3}.
        highPixelCount = whitePixel - blackPixel + 1;
        mid = blackPixel + (highPixelCount - 1) / 2;
        // medianOfRange has odd/even behavior
        median = medianOfRange(data, highPixelCount, mid);
        result[0] = median;
        result[1] = blackPixel;
        result[2] = whitePixel;
        result[3] = mid;
        return result;
    }

    private static float rmsDeviation(float[] data, int blackPixel, int whitePixel, double mean)
    {
        int pixelCount = whitePixel - blackPixel + 1;
        double accumulator = 0, value;
        for (int i = blackPixel; i <= whitePixel; i++)
        {
            value = mean - data[i];
            accumulator += value * value;
        }
        // Divides by the full range count, giving the RMS about the supplied centre rather than
        // about the range's own mean.
        return (float) Math.sqrt(accumulator * (1.0 / pixelCount));
    }

    private static float robustSigmaUpper(float[] data, int left, int right)
    {
        float sigma;
        int mid;
        // From run, left is blackPixel and right is the median index, so mid falls halfway below
        // the median; e.g. left 0, right 100 gives mid 0 + 99/2 = 49 and sigma from data[100] -
        // data[49].
        mid = left + (right - left - 1) / 2;
        sigma = Statistics.madToSigmaFloat * (data[right] - data[mid]);
        return sigma;
    }

    private static float robustSigmaLower(float[] data, int left, int right)
    {
        float sigma, mean;
        int mid, mid1, mid2;
        mean = data[left];
        // From run, left is the median index and right is whitePixel; e.g. left 100, right 200
        // gives mid2 102, mid1 101 and mid 101 + 101/2 = 151, so sigma comes from data[151] -
        // data[100].
        mid2 = right - left + 2;
        mid1 = left + 1;
        mid = mid1 + (mid2 - 1) / 2;
        sigma = Statistics.madToSigmaFloat * (data[mid] - mean);
        return sigma;
    }

    @SuppressWarnings("ManualMinMaxCalculation")
    private static float[] computeSigmaBoundsIterative(float[] data, int nPixels
            , float[] sortBuffer)
    {
        int blackPixel = 0, whitePixel, highPixelCount
                , mid, cutStep, minPixelNumberForBlackPointCorrection
                = 8192;
        float median, sigma, highLimit, lowLimit, previousMedian = 0f;
        float[] result = new float[4];

        FloatBlockSort floatBlockSort = new FloatBlockSort(nPixels, sortBuffer);
        floatBlockSort.sort(data, nPixels);
        blackPixel = 0;
        for (int i = 0; i < nPixels; i++)
        {
            blackPixel = i;
            if (data[i] > 0f)
            {
                break;
            }
        }
        whitePixel = nPixels - 1;
        if (blackPixel == nPixels - 1)
        {
            // data are already all zeros
            result[0] = 0f;
            result[1] = blackPixel;
            result[2] = whitePixel;
            return result;
        }
        for (int i = nPixels - 1; i >= 0; i--)
        {
            // for NODATA values
            whitePixel = i;
            if (!Float.isNaN(data[i]))
            {
                break;
            }
        }
        // Floor on the pixels kept: 2,000,000 usable pixels give 20,000, while 500,000 give 5,000,
        // raised to 8192; a range already under 8192 leaves the loop at once and returns the plain
        // median.
        minPixelNumberForBlackPointCorrection = (int)
                (0.01 * (whitePixel - blackPixel + 1));
        //1% of total pixels, at least 8192
        if (minPixelNumberForBlackPointCorrection < 8192)
            minPixelNumberForBlackPointCorrection = 8192;
        for (int j = 0; j < 100; j++)
        {
            //preventing infinite loops
            if (j < 3) cutStep = 100;
            else cutStep = 10;
            // coarse steps first, finer steps later
            highPixelCount = whitePixel - blackPixel + 1;
            // pixels remaining after cut
            if (highPixelCount < minPixelNumberForBlackPointCorrection) break;
            mid = blackPixel + (highPixelCount - 1) / 2;
            // medianOfRange has odd/even behavior
            median = medianOfRange(data, highPixelCount, mid);
            // Measured from this pass's median index, so the spread follows the shrinking range.
            sigma = minSideSigma(data, median, blackPixel, whitePixel, mid);
            // smaller side, less distorted by star halos
            if (j == 0) previousMedian = median * 1.1f;
            highLimit = median + 3f * sigma;
            lowLimit = median - 3f * sigma;
            // bright stars
            for (int i = whitePixel; i > mid; i -= cutStep)
            {
                // Stops at the first sampled value below the limit; the values skipped between
                // samples are all cut, so a pass can drop up to cutStep - 1 values inside the
                // limit, and if no sampled value above mid qualifies, the edge stays put.
                if (data[i] < highLimit)
                {
                    whitePixel = i;
                    break;
                }
            }
            for (int i = blackPixel; i <= mid; i += cutStep)
            {
                // Mirror of the top scan: the first sampled value above lowLimit, stepping up
                // toward mid, becomes the new lower edge.
                if (data[i] > lowLimit)
                {
                    blackPixel = i;
                    break;
                }
            }

            // previousMedian starts at 1.1 × the first median, so the first pass never stops here. A
            // relative change under 1e-8 is below float resolution, so in effect the loop stops
            // only when the median is unchanged. A zero median gives NaN here and never stops the
            // loop.
            if (Math.abs(previousMedian - median) / previousMedian < 1E-8f) break;
            previousMedian = median;
        }
        // Recomputes the median, because the last pass moved the edges after its median was taken,
        // and the count check can end the loop without one.
        highPixelCount = whitePixel - blackPixel + 1;
        // pixels remaining after cut
        mid = blackPixel + (highPixelCount - 1) / 2;
        median = medianOfRange(data, highPixelCount, mid);
        result[0] = median;
        // final median assigned as location here
        result[1] = blackPixel;
        result[2] = whitePixel;
        result[3] = mid;
        return result;
    }

    public static float minSideSigma(float[] data, float mean, int left
            , int right, int mid)
    {
        int highIndex, lowIndex;
        float sigma, sigmaL, sigmaH;
        // 1.4826 converts a median absolute deviation to sigma.
        highIndex = mid + 1 + (right - mid + 2 - 1) / 2;
        sigmaH = Statistics.madToSigmaFloat * (data[highIndex] - mean);
        lowIndex = left + (mid - left - 1) / 2;
        sigmaL = Statistics.madToSigmaFloat * (mean - data[lowIndex]);
        // sorted list
        if (sigmaH < sigmaL) sigma = sigmaH;
        else sigma = sigmaL;
        return sigma;
    }

    public static float medianOfRange(float[] data, int pixelCount, int mid)
    {
        float result;
        // pixelCount must be the size of the range whose lower middle is mid: an even count
        // averages data[mid] and data[mid + 1], and an odd count takes data[mid] alone.
        if ((pixelCount & 1) == 0)
        {
            result = (data[mid] + data[mid + 1]) / 2f;
        } else result = data[mid];
        return result;
    }

    private static float averageSigmaSides(float[] data, int left, int right, int mid)
    {
        // mean of the upper and lower median deviations of the sorted data
        int pixelCount = right - left + 1;
        // Ranges under 4096 pixels give 0, which in turn makes biweightScale return 0 for them.
        if (pixelCount < 4096) return 0f;
        float mean = data[mid];
        float sigmaHigh, sigmaLow;
        // Same half-range midpoints as minSideSigma, but the two sides are averaged instead of
        // taking the smaller.
        sigmaHigh = Statistics.madToSigmaFloat * (data[mid + 1 + (right - mid + 2 - 1) / 2] - mean);
        sigmaLow = Statistics.madToSigmaFloat * (mean - data[left + (mid - left - 1) / 2]);
        return (sigmaHigh + sigmaLow) / 2f;
    }

    public static float biweightScale(float[] data, int left, int right, int mid)
    {
        // biweight midvariance about the median, computed from the sorted values

        int pixelCount = right - left + 1;
        if (pixelCount < 4096) return 0f;
        float rms;
        float meanFirst, mean;
        double denominatorT1, numeratorT;
        float value, uValue, sigma;
        meanFirst = data[mid];
        sigma = averageSigmaSides(data, left, right, mid);
        // A zero spread would make ratio infinite, so it returns 0 first.
        if (sigma == 0.0f) return 0f;
        mean = meanFirst;
        float ratio;

        numeratorT = 0;
        denominatorT1 = 0;
        // Values at or beyond 9 × sigma from the median get u² ≥ 1 and add nothing; e.g. sigma 10
        // puts the cut at a distance of 90.
        ratio = 1f / (9f * sigma);
        for (int i = left; i <= right; i++)
        {
            // calculate difference between value and mean
            value = data[i] - mean;
            // tuning constant 9
            uValue = value * ratio;
            float uValue2 = uValue * uValue;
            if (uValue2 < 1)
            {
                // wings of distribution ignored
                float temp1 = 1f - uValue2;
                float temp2 = 1f - 5f * uValue2;
                numeratorT += value * value * (temp1 * temp1 * (temp1 * temp1));
                denominatorT1 += temp1 * temp2;
            }
        }
        // Uses the full range count, including values outside the window, in the biweight form
        // sqrt(n · Σd²(1-u²)⁴) / |Σ(1-u²)(1-5u²)|; squaring the denominator keeps the result
        // positive whatever its sign.
        rms = (float) Math.sqrt
                (pixelCount * numeratorT * (1.0 / (denominatorT1 * denominatorT1)));

        return rms;
    }
}
