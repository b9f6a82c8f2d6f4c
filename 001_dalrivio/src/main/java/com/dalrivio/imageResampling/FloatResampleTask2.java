/*
 * Resamples a float image into dest over the output rows startRow up to endRow. Because each task
 * writes only its own rows, several tasks with disjoint row ranges can fill one shared dest array.
 * For each output pixel, resample maps the sample position through the inverse transform into
 * source coordinates. It writes 0 when that point falls outside the source or fails an optional
 * round-trip check, and otherwise calls interpolate. interpolate applies a separable kernel
 * weighted from params.filterTable and normalises by the weights of non-zero pixels only. It then
 * clamps the result to the range of the four nearest source pixels.
 */
package com.dalrivio.imageResampling;

import com.dalrivio.transformations.ForwardTransform;
import com.dalrivio.transformations.InverseTransform;
import com.dalrivio.transformations.TransformFactory;
import com.dalrivio.transformations.TransformNames;

import java.util.Objects;
import java.util.concurrent.Callable;

class FloatResampleTask2 implements Callable
{
    final ResampleParams params;
    /**
     * Half-open output row range [startRow, endRow); rows outside it are never written by this
     * task.
     */
    final int            startRow;
    final int            endRow;
    /**
     * Multiplies a tap's distance from the sample point to form the index into params.filterTable.
     */
    final float          scale;
    /**
     * source is read with row stride params.sourceWidth; dest is written with row stride
     * params.outputWidth.
     */
    final float[]        source;
    final float[]        dest;

    FloatResampleTask2(ResampleParams params, int startRow, int endRow,
                       float scale, float[] source, float[] dest)
    {
        this.params   = Objects.requireNonNull(params);
        this.scale    = scale;
        this.startRow = startRow;
        this.endRow   = endRow;
        this.source   = source;
        this.dest     = dest;
    }

    /**
     * Returns null both when it finishes and when it stops on interruption.
     */
    public Void resample()
    {
        double[] point       = new double[2];
        double[] pt          = new double[2];
        double[] undistorted = new double[2];
        double[] matrix      = new double[3];
        // Offset of each kernel tap from the center tap; kernelSize 4 with kernelCenter 1 gives
        // {-1, 0, 1, 2}.
        int[]    tr          = new int[params.kernelSize];
        tr[params.kernelCenter] = 0;
        for (int i = params.kernelCenter - 1; i >= 0; i--)
        {
            tr[i] = tr[i + 1] - 1;
        }
        for (int i = (params.kernelCenter + 1); i < params.kernelSize; i++)
        {
            tr[i] = tr[i - 1] + 1;
        }
        // Scratch buffers allocated per call and refilled by interpolate for every pixel, so
        // concurrent tasks never share them.
        int[]   rowOff = new int[params.kernelSize];
        int[]   colOff = new int[params.kernelSize];
        float[] weightsX = new float[params.kernelSize];
        float[] weightsY = new float[params.kernelSize];

        // Used only for the round-trip check below, mapping a source point back to output
        // coordinates.
        ForwardTransform distorted_to_undistorted_transform =
                TransformFactory.createForwardTransform(params.transformNames[0],
                                           params.matrix, params.offsets,
                                           matrix, false, false,
                                           0.0, 0.0, 1.0);

        // Maps an output sample position to the source coordinates read by interpolate.
        InverseTransform undistorted_to_distorted_transform =
                TransformFactory.createInverseTransform(params.inverseNames[0],
                                           params.matrix, params.inverseMatrix,
                                           params.inverseOffsets, matrix);

        boolean check_pt = TransformNames.getName(params.transformNames[0]).equals(
                "calibratedProjective radialUndistortion undistortionTransformation");
        int     xMax = params.sourceWidth - 1;
        int     yMax = params.sourceHeight - 1;

        for (int y = startRow; y < endRow; y++)
        {
            if ((y & 0x3ff) == 0)  // check for interruption 1/1024 times
            {
                // Thread.interrupted clears the flag; rows from here to endRow keep whatever dest
                // held.
                if (Thread.interrupted())
                {
                    return null;
                }
            }
            int offset = y * params.outputWidth;
            // Output row to sample position; sampleStep 2, originY 10 and y 3 give 16.
            point[1] = y * params.sampleStep + params.originY;
            for (int x = 0; x < params.outputWidth; x++)
            {
                int index = offset + x;
                point[0] = x * params.sampleStep + params.originX;
                // Rounded sample position, compared later with the round-trip result.
                int xRount = (int) (point[0] + 0.5d);
                int yRount = (int) (point[1] + 0.5d);
                undistorted_to_distorted_transform.apply(point, undistorted);
                double xPrime = undistorted[0];
                double yPrime = undistorted[1];

                // Bounds are inclusive, so a point exactly on the last row or column is still
                // interpolated.
                if (xPrime < 0.0d || xPrime > xMax || yPrime < 0.0d || yPrime > yMax)
                {
                    dest[index] = 0;
                }
                else
                {
                    if (check_pt)
                    {
                        distorted_to_undistorted_transform.apply(undistorted, pt);
                        int xPrimeRound = (int) (pt[0] + 0.5d);
                        int yPrimeRound = (int) (pt[1] + 0.5d);

                        // If the forward-mapped point lands in a different output pixel, that
                        // pixel is written as 0.
                        if (xRount != xPrimeRound || yRount != yPrimeRound)
                        {
                            dest[index] = 0;
                            continue;
                        }
                    }
                    // Truncation equals floor here because xPrime and yPrime are non-negative;
                    // xPrime 5.3 gives x0 5 and xT 0.3.
                    int    x0 = (int) xPrime;
                    int    y0 = (int) yPrime;
                    double xT = xPrime - x0;
                    double yT = yPrime - y0;
                    dest[index] = interpolate(x0, y0, xT, yT, tr, colOff, rowOff,
                                            weightsX, weightsY);
                }
            }
        }
        return null;
    }
    private float interpolate(int x0, int y0, double xt, double yt, int[] tr,
                              int[] colOff, int[] rowOff, float[] weightsX,
                              float[] weightsY)
    {
        for (int y = 1; y < params.kernelSize; y++)
        {
            // Weight index from the tap's distance to the fractional position: tap 2 with yt 0.25
            // reads filterTable[(int) (scale * 1.75)].
            weightsY[y] = params.filterTable[(int) (scale * (y - yt))];
            int offset = tr[y];
            // Clamps the tap into the source rows; with y0 0, tap offset -1 becomes 0, so edge
            // pixels repeat.
            offset = Math.min(Math.max(offset, -y0), params.sourceHeight - 1 - y0);
            // Already includes x0, so colOff holds only the clamped column offset.
            rowOff[y] = (y0 + offset) * params.sourceWidth + x0;
        }
        for (int x = 1; x < params.kernelSize; x++)
        {
            weightsX[x] = params.filterTable[(int) (scale * (x - xt))];
            int offset = tr[x];
            offset = Math.min(Math.max(offset, -x0), params.sourceWidth - 1 - x0);
            colOff[x] = offset;
        }
        float pixel   = 0;
        float wsAccum = 0;
        for (int y = 1; y < params.kernelSize; y++)
        {
            int offset  = rowOff[y];
            float wTemp = weightsY[y];
            for (int x = 1; x < params.kernelSize; x++)
            {
                float pixT = source[offset + colOff[x]];
                float wsT  = weightsX[x] * wTemp;
                pixel += pixT * wsT;
                // only non-zero source pixels contribute to the normalising weight
                wsAccum += wsT * (pixT != 0 ? 1 : 0);
            }
        }
        // Every tap read 0, or its weights summed to 0, so the result is 0 and no division by zero
        // occurs.
        if (wsAccum == 0.0f)
        {
            return 0.0f;
        }
        // Weights 0.5 on a pixel of 10 and 0.5 on a 0 pixel give 5 / 0.5 = 10, so zero pixels
        // don't darken the result.
        float value = (pixel / (wsAccum));
        // clamp to the range of the four nearest source pixels
        float max = 0.0f;
        // The lower bound starts at params.initialMin and the upper at 0.
        float min = params.initialMin;
        // Taps kernelCenter and kernelCenter+1 have offsets 0 and 1, i.e. pixels (x0,y0) to
        // (x0+1,y0+1), clamped at edges.
        for (int y = params.kernelCenter; y <= (params.kernelCenter + 1); y++)
        {
            int offset = rowOff[y];
            for (int x = params.kernelCenter; x <= (params.kernelCenter + 1); x++)
            {
                float pix = source[offset + colOff[x]];
                if (pix > max)
                {
                    max = pix;
                }
                if (pix < min)
                {
                    min = pix;
                }
            }
        }
        if (value > max)
        {
            return (max);
        }
        if (value < min)
        {
            return (min);
        }
        return (value);
    }

    /**
     * Executor entry point; runs resample on the calling thread.
     */
    @Override public Object call()
    {
        return resample();
    }
}
