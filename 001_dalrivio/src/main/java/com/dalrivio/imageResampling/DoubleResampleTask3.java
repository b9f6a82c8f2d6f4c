/*
 * Resamples rows startRow to endRow-1 of an interleaved double target from a float source. For
 * each target pixel it inverse-maps the sampling position, optionally checks that a forward
 * mapping returns to the same pixel, and interpolates with a separable kernel whose weights come
 * from the context's table. resamplePixel accumulates in double precision, skips zero-valued
 * samples when normalising and clamps the result to the surrounding 2x2 source range. All scratch
 * arrays and transforms are created inside resampleRows, and each task writes only its own rows of
 * target.
 */
package com.dalrivio.imageResampling;

import java.util.concurrent.Callable;

import com.dalrivio.transformations.ForwardMapping;
import com.dalrivio.transformations.InverseMapping;
import com.dalrivio.transformations.TransformationFactory;
import com.dalrivio.transformations.TransformationNames;

class DoubleResampleTask3 implements Callable<Void>
{

    final ResampleContext2 context;
    /**
     * Upper bounds for a valid mapped column and row; positions past them, or below zero, are not
     * interpolated.
     */
    final int maxX;
    final int maxY;
    /**
     * Interleaved row lengths in elements: target width or source width multiplied by channels.
     */
    final int outStride;
    final int inStride;
    final float kernelScale;
    final float[] source;
    final double[] target;
    final int startRow;
    final int endRow;

    DoubleResampleTask3(ResampleContext2 context, int startRow, int endRow, float kernelScale, float[] source, double[] target)
    {
        if (context == null)
            throw new NullPointerException();

        this.context = context;
        maxX = context.sourceWidth - 1;
        maxY = context.sourceHeight - 1;
        outStride = context.targetWidth * context.channels;
        inStride = context.sourceWidth * context.channels;
        this.kernelScale = kernelScale;
        this.startRow = startRow;
        this.endRow = endRow;
        this.source = source;
        this.target = target;
    }

    public Void resampleRows()
    {
        double[] sourceCoordinates = new double[2];
        double[] mapped = new double[2];
        double[] remap = new double[2];
        double[] proj = new double[3];
        // Tap offsets relative to the centre tap; for example filterWidth 5 and centerIndex 2 give
        // {-2, -1, 0, 1, 2}.
        int[] intraOffsets = new int[context.filterWidth];
        intraOffsets[context.centerIndex] = 0;

        for (int i = context.centerIndex - 1; i >= 0; i--)
            intraOffsets[i] = intraOffsets[i + 1] - 1;

        for (int i = context.centerIndex + 1; i < context.filterWidth; i++)
            intraOffsets[i] = intraOffsets[i - 1] + 1;

        int[] yOffs = new int[context.filterWidth];
        int[] xOffs = new int[context.filterWidth];
        float[] filterX = new float[context.filterWidth];
        float[] filterY = new float[context.filterWidth];
        // Forward and inverse transforms are created per call from the context parameters, and
        // both are handed the same proj array.
        ForwardMapping forward = TransformationFactory.createForwardTransform(context.transformParams[0], context.projectionType, context.forwardMatrix, proj, false,
                false, 0, 0, 1.0);
        InverseMapping invert = TransformationFactory.createInverseTransform(context.inverseParams[0], context.projectionType, context.inverseVector, context.inverseMatrix, proj);
        // Only this one transform name enables the round-trip rejection performed for each pixel
        // below.
        boolean dc = TransformationNames.nameOf(context.transformParams[0]).equals("calibratedProjective radialUndistortion undistortionTransformation");

        for (int y = startRow; y < endRow; y++)
        {
            // Checks for interruption on every 1024th row only. Thread.interrupted also clears the
            // flag, and rows after the return stay unwritten.
            if ((y & 1023) == 0 && Thread.interrupted())
                return null;

            int p = y * outStride;
            // The sampling position advances by sampleStep per target pixel from the origin; for
            // example sampleStep 2 and originX 3 give x 5 a position of 13.
            sourceCoordinates[1] = y * context.sampleStep + context.originY;

            for (int x = 0; x < context.targetWidth; x++)
            {
                int q = p + x * context.channels;
                sourceCoordinates[0] = x * context.sampleStep + context.originX;
                // Nearest-pixel rounding of the unmapped position (add 0.5, then truncate), used
                // only by the dc comparison.
                int px = (int) (sourceCoordinates[0] + 0.5);
                int py = (int) (sourceCoordinates[1] + 0.5);
                invert.apply(sourceCoordinates, mapped);
                double newX = mapped[0];
                double newY = mapped[1];

                // Mapped positions outside [0, maxX] x [0, maxY] skip interpolation, and only
                // target[q] is set.
                if (newX < 0 || newX > maxX || newY < 0 || newY > maxY)
                {
                    target[q] = 0;
                    continue;
                }

                if (dc)
                {
                    // Round trip: if the forward-mapped source position rounds to a different
                    // pixel than (px, py), the output is zeroed.
                    forward.apply(mapped, remap);
                    int ax = (int) (remap[0] + 0.5);
                    int ay = (int) (remap[1] + 0.5);

                    if (px != ax || py != ay)
                        target[q] = 0;
                    else
                        resamplePixel((int) newX, (int) newY, newX - (int) newX, newY - (int) newY, intraOffsets, xOffs, yOffs, filterX, filterY, q);
                }
                else
                    resamplePixel((int) newX, (int) newY, newX - (int) newX, newY - (int) newY, intraOffsets, xOffs, yOffs, filterX, filterY, q);
            }
        }

        return null;
    }

    /**
     * Fills all channels of target pixel q from the clamped filterWidth-wide neighbourhood at (x,
     * y), reusing the caller's scratch arrays.
     */
    private void resamplePixel(int x, int y, double fractionX, double fractionY, int[] intraOffsets, int[] xOffs, int[] yOffs, float[] filterX, float[] filterY, int q)
    {
        // Zero-valued source samples are left out of the weight total, so they do not darken the
        // normalised result.
        float noData = 0;
        double min;
        double max;
        double test;
        double sampled;
        double sum;
        int s;
        int r;
        float filterVal;
        double mul;
        double pixel;
        double weightY;
        int offset = y * inStride;
        int xs = x * context.channels;

        for (int j = 1; j < context.filterWidth; j++)
        {
            // Weight lookup at the scaled tap distance; for example kernelScale 50, fractionY 0.5
            // and j 1 read entry 25.
            filterY[j] = context.kernelTable[(int) ((j - fractionY) * kernelScale)];
            // The clamp keeps y+offset within [0, sourceHeight-1], so rows past the border repeat
            // the edge row; xs folds the pixel's column into each row offset.
            yOffs[j] = offset + Math.min(Math.max(intraOffsets[j], -y), context.sourceHeight - 1 - y) * inStride + xs;
        }

        for (int i = 1; i < context.filterWidth; i++)
        {
            filterX[i] = context.kernelTable[(int) ((i - fractionX) * kernelScale)];
            // Column offsets are clamped the same way and stored in elements (offset times
            // channels).
            xOffs[i] = Math.min(Math.max(intraOffsets[i], -x), context.sourceWidth - 1 - x) * context.channels;
        }

        for (int j = 0; j < context.channels; j++)
        {
            sum = 0;
            double sumf = 0;

            for (int jj = 1; jj < context.filterWidth; jj++)
            {
                r = yOffs[jj] + j;
                weightY = filterY[jj];

                for (int ii = 1; ii < context.filterWidth; ii++)
                {
                    pixel = source[r + xOffs[ii]];
                    filterVal = filterX[ii];
                    // mul is computed in double because weightY is a double widened from filterY.
                    mul = filterVal * weightY;
                    sum += pixel * mul;
                    // Only non-zero samples contribute their weight to sumf, so dividing sum by
                    // sumf averages over the valid samples alone.
                    sumf += mul * (pixel != noData ? 1f : 0f);
                }
            }

            // When no non-zero sample carries weight, the output is 0 rather than a division by
            // zero.
            if (sumf == 0)
                target[q + j] = 0;
            else
            {
                sum /= sumf;
                max = 0;
                // The clamp range starts as [context.initialMin, 0] and is widened by each of the
                // four nearest samples.
                min = context.initialMin;

                // clamp the interpolated value to the range of the nearest 2x2 source samples
                for (test = context.centerIndex; test <= context.centerIndex + 1; test++)
                {
                    s = yOffs[(int) test] + j;

                    for (int idx = context.centerIndex; idx <= context.centerIndex + 1; idx++)
                    {
                        sampled = source[s + xOffs[idx]];

                        if (sampled > max)
                            max = sampled;

                        if (sampled < min)
                            min = sampled;
                    }
                }

                if (sum > max)
                    sampled = max;
                else if (sum < min)
                    sampled = min;
                else
                    sampled = sum;

                // The clamped value is stored at full double precision, with no rounding.
                target[q + j] = sampled;
            }
        }
    }

    @Override
    public Void call()
    {
        return resampleRows();
    }

}
