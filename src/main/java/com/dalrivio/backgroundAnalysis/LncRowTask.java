package com.dalrivio.backgroundAnalysis;

import com.dalrivio.statistics.RasterRegions;
import com.dalrivio.statistics.Statistics;
import com.dalrivio.statistics.sort.FloatBlockSort;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.util.Objects;

/**
 * Computes the location of one crop per band by iterative median/RMS
 * rejection and stores it in the shared output array.
 */
class LncRowTask implements Runnable
{
    final NormalizationCalculator owner;
    private final int rowIndex;
    private final int[] bounds;
    private final float[] rowData; // scratch buffer for 2D extraction / 1D slicing
    private final int minValid;
    private final float[][] output;
    private final FloatBlockSort sorter;

    LncRowTask(NormalizationCalculator owner, int rowIndex, int[] bounds, float[] rowData, int minValid, float[][] output, FloatBlockSort sorter)
    {
        this.owner = Objects.requireNonNull(owner);
        this.rowIndex = rowIndex;
        this.bounds = bounds;
        this.rowData = rowData;
        this.minValid = minValid;
        this.output = output;
        this.sorter = sorter;
    }

    /**
     * Root-mean-square deviation of data[left1..right] about the given value.
     *
     * @param data       Array of float values
     * @param mean       value to base RMS on
     * @param left1      first data point
     * @param right      last data point
     * @param dataLength not used
     * @return root-mean-square of the differences.
     */
    public static float rmsAboutValue(float[] data, float mean, int left1, int right
            , int dataLength)
    {
        // k counts both ends, so left1 0 and right 3 divide by 4.
        int left = left1, k = right - left + 1;

        double value, accum = 0;
        for (int i = left; i <= right; i++)
        {
            value = data[i] - mean;
            accum += value * value;
        }

        return ((float) Math.sqrt(accum / k));
    }

    /**
     * Sorts data in place, then drops leading non-positive samples and trailing NaN. Each pass
     * clips below median − 8σ and above median + 3σ, where σ is the RMS about the median. Returns
     * the final median, or 0 when no positive sample is found or fewer than minPixelsInImageCrop
     * samples remain.
     */
    @SuppressWarnings("ManualMinMaxCalculation")
    private static float computeTrimmedSigma(float[] data, int nPixels, int iterations, int minPixelsInImageCrop, FloatBlockSort sorter)
    {
        int leftEdge = 0, rightEdge;
        float sigma, median;
        int kept, highCut, lowCut;
        float eightSigmaLow, threeSigmaHigh;

        sorter.sort(data, nPixels);
        for (int i = 0; i < nPixels; ++i)
        {
            leftEdge = i;
            if (data[i] > 0) // first non-zero
            {
                break;
            }
        }
        rightEdge = nPixels - 1;
        if (leftEdge == nPixels - 1) return 0f; // data are already all zeros, no signal
        // The backward scan relies on NaN samples sorting to the end.
        for (int i = nPixels - 1; i >= 0; --i) // for NODATA values
        {
            rightEdge = i;
            if (!Float.isNaN(data[i])) // last non-NaN
            {
                break;
            }
        }
        for (int j = 0; j < iterations; ++j)
        {
            // This equals rightEdge − leftEdge + 1. nPixels 1000, leftEdge 10 and rightEdge 989
            // keep 980.
            kept = nPixels - leftEdge - (nPixels - 1 - rightEdge); // pixels remaining after cut
            if (kept < minPixelsInImageCrop) return 0f;
            // too few remaining
            median = Statistics.medianRange(data, leftEdge, rightEdge);
            sigma = rmsAboutValue(data, median, leftEdge, rightEdge, nPixels);
            eightSigmaLow = median - 8f * sigma;
            threeSigmaHigh = median + 3f * sigma;
            lowCut = 0;
            highCut = 0;
            // count pixels outside the limits
            for (int i = leftEdge; i <= rightEdge; ++i)
            {
                if (data[i] < eightSigmaLow)
                {
                    lowCut += 1;
                }
                else if (data[i] > threeSigmaHigh)
                {
                    highCut += 1;
                }
            }
            if (lowCut == 0 && highCut == 0) break;
            if ((kept - highCut - lowCut) < minPixelsInImageCrop)
            // cutting all would leave too few, cut a single pixel
            {
                // Only one sample is removed in such a pass, high side first, so the loop still
                // advances within its pass limit.
                if (highCut != 0) { highCut = 1; lowCut = 0; }
                else if (lowCut != 0) lowCut = 1;
            }
            // The data are sorted, so the below-limit samples sit at the low end and the
            // above-limit ones at the high end. Moving the edges by the counts removes exactly
            // those samples.
            leftEdge += lowCut;
            rightEdge -= highCut;
        }
        if ((nPixels - leftEdge - (nPixels - 1 - rightEdge)) < minPixelsInImageCrop)
        {
            return 0f;// too few remaining
        }
        median
                = medianOfRange(data, leftEdge, rightEdge);
        return median;
    }

    /**
     * Bounds are inclusive here, unlike ChannelStatsTask.medianOfRange, which takes a count and a
     * lower middle index. left1 4 and right 9 average data[6] and data[7]. A single sample returns
     * data[left1].
     */
    public static float medianOfRange(float[] data, int left1, int right)
    {
        int  size = right - left1 + 1, midIndex;
        float median;

        if (size > 2)
        {
            if ((size & 1) == 0) // Check if the size is even.
            {
                midIndex = left1 + (size - 1) / 2;
                median = (data[midIndex] + data[midIndex + 1]) / 2f;
                // Median is average of the two middle values.
            } else median = data[left1 + (size - 1) / 2]; // Median is the middle value.
        } else if (size == 2)
            median = (data[left1] + data[left1 + 1]) / 2f; // Median is the average of the two values.
        else median = data[left1]; // Median is the value at this index.

        return median;
    }

    /**
     * Fills a zero only when both neighbours are positive, so runs of two or more zeros stay, as
     * do the first and last samples. It must run before sorting, while neighbours are still
     * adjacent pixels.
     */
    public static void fillZeroGaps(float[] data, int nPixels)
    {
        for (int i = 1; i < nPixels - 1; i++)
            // interior samples only
        {
            if (data[i] == 0)
            {
                float left1 = data[i - 1], right = data[i + 1];
                if (left1 > 0 && right > 0)
                {
                    data[i] = (left1 + right) / 2;
                }
            }
        }
    }

    @Override
    public void run()
    {
        WritableRaster raster = null;
        float[] fits = null;

        if (owner.hasImage)
        {
            raster = ((BufferedImage)owner.imageData[1]).getRaster();
        }
        else
        {
            fits = owner.pixelData;
        }

        final float[] bandnDataF = rowData;
        // The buffer length is taken as the pixel count, so it must match the size of the copied
        // region.
        final int channelLength = bandnDataF.length;
        // The bounds hold exclusive maxima, while the copy helpers take inclusive ones.
        final int xMin = bounds[0], xMax = bounds[1] - 1, yMin = bounds[2], yMax = bounds[3] - 1;

        boolean maskTrue;
        // The buffer is refilled for every band, since the previous band left it sorted.
        for (int channelNum = 0; channelNum < owner.numBands; channelNum++)
        {
            if (owner.hasImage)
            {
                maskTrue = RasterRegions.copyRegionToArray(xMin, xMax, yMin, yMax,
                        raster, channelNum, bandnDataF);
            }
            else
            {
                maskTrue = RasterRegions.copyRegionBetweenArrays(xMin, xMax, yMin, yMax,
                        owner.width, fits, bandnDataF);
            }
            // An all-zero band gives 0, which validPositiveValues drops afterwards; the later bands
            // of this crop are still computed.
            if (maskTrue)
            {
                output[channelNum][rowIndex] = 0;
                continue;
            }
            if (owner.mode.equals("lokationForLNC"))
            {
                // Both LNC modes fill single-sample gaps and clip for up to 10 passes.
                fillZeroGaps(bandnDataF, channelLength);
                output[channelNum][rowIndex] =
                        computeTrimmedSigma(bandnDataF, channelLength, 10, minValid, sorter);
            } else if (owner.mode.equals("lokationForLNCRejection"))
            {
                fillZeroGaps(bandnDataF, channelLength);
                output[channelNum][rowIndex] =
                        computeTrimmedSigma(bandnDataF, channelLength, 10, minValid, sorter);
            } else // fewer rejection iterations
            {
                // Other modes skip gap filling and clip for at most 3 passes.
                output[channelNum][rowIndex] =
                        computeTrimmedSigma(bandnDataF, channelLength, 3, minValid, sorter);
            }
        }
    }
}
