/*
 * Fills rows startRow to endRow-1 of an interleaved byte target image by mapping each target
 * sample position back into a float source image and interpolating there with a separable
 * tabulated kernel. The constructor derives strides and bounds from the shared ResampleContext2.
 * resampleRows builds its own scratch arrays and transform objects, inverse-maps each target pixel
 * and hands positions inside the source grid to resamplePixel. resamplePixel weights the
 * neighbourhood, renormalises around zero-valued samples and clamps the result to the local 2x2
 * range. Writes stay inside this task's rows, so several tasks can split one target by row range.
 */
package com.dalrivio.imageResampling;

import java.util.concurrent.Callable;

import com.dalrivio.transformations.ForwardMapping;
import com.dalrivio.transformations.InverseMapping;
import com.dalrivio.transformations.TransformationFactory;
import com.dalrivio.transformations.TransformationNames;

class ByteResampleTask2 implements Callable<Void>
{

    final ResampleContext2 context;
    /**
     * Largest valid source column and row indices; a mapped position beyond either is rejected
     * before any interpolation.
     */
    final int maxX;
    final int maxY;
    /**
     * Element counts of one interleaved row in the target and the source, with the channels of a
     * pixel stored next to each other.
     */
    final int outStride;
    final int inStride;
    final float kernelScale;
    final float[] source;
    final byte[] target;
    final int startRow;
    final int endRow;

    ByteResampleTask2(ResampleContext2 context, int startRow, int endRow, float kernelScale, float[] source, byte[] target)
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
        // Each tap's offset from the centre tap, i - centerIndex; for example filterWidth 4 and
        // centerIndex 1 give {-1, 0, 1, 2}.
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
        // Both transforms are built once per call and are given the same proj array; the forward
        // one is only used in the dc branch.
        ForwardMapping forward = TransformationFactory.createForwardTransform(context.transformParams[0], context.projectionType, context.forwardMatrix, proj, false,
                false, 0, 0, 1.0);
        InverseMapping invert = TransformationFactory.createInverseTransform(context.inverseParams[0], context.projectionType, context.inverseVector, context.inverseMatrix, proj);
        // dc is true only for this exact transform name, and it turns on the round-trip check
        // below.
        boolean dc = TransformationNames.nameOf(context.transformParams[0]).equals("calibratedProjective radialUndistortion undistortionTransformation");

        for (int y = startRow; y < endRow; y++)
        {
            // Interruption is polled only on rows whose index is a multiple of 1024.
            // Thread.interrupted clears the flag, and returning here leaves the remaining rows
            // unwritten.
            if ((y & 1023) == 0 && Thread.interrupted())
                return null;

            int p = y * outStride;
            // Target pixel (x, y) samples the source frame at origin + index * sampleStep; for
            // example sampleStep 0.5 and originY 10 put row 4 at 12.0.
            sourceCoordinates[1] = y * context.sampleStep + context.originY;

            for (int x = 0; x < context.targetWidth; x++)
            {
                int q = p + x * context.channels;
                sourceCoordinates[0] = x * context.sampleStep + context.originX;
                // Adding 0.5 before truncation rounds a non-negative position to the nearest
                // pixel. px and py are only compared in the dc branch.
                int px = (int) (sourceCoordinates[0] + 0.5);
                int py = (int) (sourceCoordinates[1] + 0.5);
                invert.apply(sourceCoordinates, mapped);
                double newX = mapped[0];
                double newY = mapped[1];

                // A position outside the source grid gets no interpolation; only the element at q
                // is written, with zero.
                if (newX < 0 || newX > maxX || newY < 0 || newY > maxY)
                {
                    target[q] = 0;
                    continue;
                }

                if (dc)
                {
                    // The source position is mapped forward again. If it does not round back to
                    // the same pixel as the target sample, the pixel is zeroed instead of
                    // interpolated.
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
     * Computes every channel of one target pixel from the source neighbourhood at (x, y). It fills
     * the scratch arrays passed in by resampleRows, so nothing is allocated per pixel.
     */
    private void resamplePixel(int x, int y, double fractionX, double fractionY, int[] intraOffsets, int[] xOffs, int[] yOffs, float[] filterX, float[] filterY, int q)
    {
        // Source samples equal to noData (0) add no weight to the normaliser sumf.
        float noData = 0;
        float min;
        float max;
        float test;
        int nc = 0;
        float sum;
        int s;
        int r;
        float filterVal;
        float mul;
        float pixel;
        float sample;
        float weightY;
        int offset = y * inStride;
        int xs = x * context.channels;

        for (int j = 1; j < context.filterWidth; j++)
        {
            // A tap's weight is read from the table at its distance (j - fraction) scaled by
            // kernelScale; for example kernelScale 100, fractionY 0.25 and j 2 read entry 175.
            filterY[j] = context.kernelTable[(int) ((j - fractionY) * kernelScale)];
            // Clamping the offset to [-y, sourceHeight-1-y] keeps row y+offset inside the image,
            // so edge rows repeat; for example y 0 with offset -2 reads row 0. Each entry already
            // includes the pixel's column start xs.
            yOffs[j] = offset + Math.min(Math.max(intraOffsets[j], -y), context.sourceHeight - 1 - y) * inStride + xs;
        }

        for (int i = 1; i < context.filterWidth; i++)
        {
            filterX[i] = context.kernelTable[(int) ((i - fractionX) * kernelScale)];
            // Same edge clamp for columns, multiplied by channels so that xOffs can be added to
            // any row start from yOffs.
            xOffs[i] = Math.min(Math.max(intraOffsets[i], -x), context.sourceWidth - 1 - x) * context.channels;
        }

        for (int j = 0; j < context.channels; j++)
        {
            sum = 0f;
            float sumf = 0f;

            for (int jj = 1; jj < context.filterWidth; jj++)
            {
                r = yOffs[jj] + j;
                weightY = filterY[jj];

                for (int ii = 1; ii < context.filterWidth; ii++)
                {
                    pixel = source[r + xOffs[ii]];
                    filterVal = filterX[ii];
                    mul = filterVal * weightY;
                    sum += pixel * mul;
                    // A zero sample adds nothing to sum, and leaving its weight out of sumf
                    // renormalises over the remaining samples; for example weights 0.5 and 0.5
                    // over samples 0 and 100 give 50 / 0.5 = 100.
                    sumf += mul * (pixel != noData ? 1f : 0f);
                }
            }

            // sumf is zero when every weighted sample is zero or every weight is zero, and the
            // output is then 0.
            if (sumf == 0)
                target[q + j] = 0;
            else
            {
                sum /= sumf;
                max = 0;
                // max starts at 0, so the upper clamp bound is never negative; min starts from
                // context.initialMin.
                min = context.initialMin;

                // clamp the interpolated value to the range of the nearest 2x2 source samples
                for (test = context.centerIndex; test <= context.centerIndex + 1; test++)
                {
                    s = yOffs[(int) test] + j;

                    for (int idx = context.centerIndex; idx <= context.centerIndex + 1; idx++)
                    {
                        sample = source[s + xOffs[idx]];

                        if (sample > max)
                            max = sample;

                        if (sample < min)
                            min = sample;
                    }
                }

                // The int cast truncates toward zero; for example 37.9 becomes 37.
                if (sum > max)
                    nc = (int) max;
                else if (sum < min)
                    nc = (int) min;
                else
                    nc = (int) sum;

                // The byte cast keeps the low 8 bits, so 200 is stored as -56 and reads back as
                // 200 when treated as unsigned.
                target[q + j] = (byte) nc;
            }
        }
    }

    @Override
    public Void call()
    {
        return resampleRows();
    }

}
