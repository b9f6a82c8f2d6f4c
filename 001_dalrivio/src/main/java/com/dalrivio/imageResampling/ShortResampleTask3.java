/*
 * Resamples an image of 16-bit samples into dest over the output rows startRow up to endRow,
 * reading and writing them as unsigned values. Each output pixel's sample position is mapped
 * through the inverse transform and shifted by params.offsetX and params.offsetY into source
 * coordinates. Points outside the source, or failing an optional round-trip check, become 0. All
 * other points go to interpolate, which weights a separable kernel from params.filterTable and
 * divides by the weight of non-zero pixels only. It then clamps the result to the range of the
 * four nearest source pixels. Tasks with disjoint row ranges write disjoint parts of a shared
 * dest.
 */
package com.dalrivio.imageResampling;

import com.dalrivio.transformations.ForwardTransform;
import com.dalrivio.transformations.InverseTransform;
import com.dalrivio.transformations.TransformFactory;
import com.dalrivio.transformations.TransformNames;

import java.util.Objects;
import java.util.concurrent.Callable;

class ShortResampleTask3 implements Callable
{
    final ResampleParams params;
    /**
     * Output rows [startRow, endRow) written by this task; dest indices outside them are never
     * touched.
     */
    final int            startRow;
    final int            endRow;
    /**
     * Scales a tap's distance from the sample point into an index of params.filterTable.
     */
    final float          scale;
    /**
     * Samples are 16-bit and treated as unsigned; source uses row stride params.sourceWidth and
     * dest uses params.outputWidth.
     */
    final short[]        source;
    final short[]        dest;

    ShortResampleTask3(ResampleParams params, int startRow, int endRow,
                       float scale, short[] source, short[] dest)
    {
        this.params   = Objects.requireNonNull(params);
        this.scale    = scale;
        this.startRow = startRow;
        this.endRow   = endRow;
        this.source   = source;
        this.dest     = dest;
    }

    /**
     * Returns null whether it completes or stops early on interruption.
     */
    public Void resample()
    {
        double[] point       = new double[2];
        double[] pt          = new double[2];
        double[] undistorted = new double[2];
        double[] matrix      = new double[3];
        // Tap offsets relative to the center tap; kernelSize 5 with kernelCenter 2 gives {-2, -1,
        // 0, 1, 2}.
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
        // Per-call scratch space that interpolate overwrites for each pixel.
        int[]   rowOff = new int[params.kernelSize];
        int[]   colOff = new int[params.kernelSize];
        float[] weightsX = new float[params.kernelSize];
        float[] weightsY = new float[params.kernelSize];

        // Used only by the round-trip check, mapping source coordinates back to output space.
        ForwardTransform distorted_to_undistorted_transform =
                TransformFactory.createForwardTransform(params.transformNames[0],
                                           params.matrix, params.offsets,
                                           matrix, false, false,
                                           0.0, 0.0, 1.0);

        // Maps output sample positions into source coordinates before the offset shift below.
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
                // Clears the interrupt flag and abandons the remaining rows, leaving them as they
                // were in dest.
                if (Thread.interrupted())
                {
                    return null;
                }
            }
            int offset = y * params.outputWidth;
            // Sample position for this row; sampleStep 0.5, originY 4 and y 6 give 7.
            point[1] = y * params.sampleStep + params.originY;
            for (int x = 0; x < params.outputWidth; x++)
            {
                int index = offset + x;
                point[0] = x * params.sampleStep + params.originX;
                int xRount = (int) (point[0] + 0.5d);
                int yRount = (int) (point[1] + 0.5d);
                undistorted_to_distorted_transform.apply(point, undistorted);
                // The shift is applied after the transform and before the bounds test, so it moves
                // which source pixels are read.
                double xPrime = undistorted[0] + params.offsetX;
                double yPrime = undistorted[1] + params.offsetY;

                // Inclusive bounds: xPrime equal to sourceWidth-1 is still sampled.
                if (xPrime < 0.0d || xPrime > xMax || yPrime < 0.0d || yPrime > yMax)
                {
                    dest[index] = 0;
                }
                else
                {
                    if (check_pt)
                    {
                        // The round trip starts from the unshifted transform result, not from
                        // xPrime and yPrime.
                        distorted_to_undistorted_transform.apply(undistorted, pt);
                        int xPrimeRound = (int) (pt[0] + 0.5d);
                        int yPrimeRound = (int) (pt[1] + 0.5d);

                        // The pixel is zeroed when the round trip lands in another output pixel.
                        if (xRount != xPrimeRound || yRount != yPrimeRound)
                        {
                            dest[index] = 0;
                            continue;
                        }
                    }
                    int    x0 = (int) xPrime;
                    int    y0 = (int) yPrime;
                    double xT = xPrime - x0;
                    double yT = yPrime - y0;
                    // The float-to-short cast keeps the low 16 bits, so 40000 is stored as -25536
                    // and reads back as 40000 under the 0xFFFF mask.
                    dest[index] = (short)interpolate(x0, y0, xT, yT, tr, colOff, rowOff,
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
            // Example index: tap 3 with yt 0.5 reads filterTable[(int) (scale * 2.5)].
            weightsY[y] = params.filterTable[(int) (scale * (y - yt))];
            int offset = tr[y];
            // Keeps y0 plus the offset inside 0 to sourceHeight-1, repeating edge rows when the
            // kernel overhangs.
            offset = Math.min(Math.max(offset, -y0), params.sourceHeight - 1 - y0);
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
                // The mask reads the sample as unsigned, so stored -1 becomes 65535.
                float pixT = (float) (source[offset + colOff[x]]&0xFFFF);
                float wsT  = weightsX[x] * wTemp;
                pixel += pixT * wsT;
                // only non-zero source pixels contribute to the normalising weight
                wsAccum += wsT * (pixT != 0 ? 1 : 0);
            }
        }
        // No non-zero pixel was under the kernel, so 0 is returned instead of dividing by zero.
        if (wsAccum == 0.0f)
        {
            return 0.0f;
        }
        // Dividing by the weight of non-zero pixels only: weights 0.25 on 200 and 0.75 on 0 give
        // 50 / 0.25 = 200.
        float value = (pixel / (wsAccum));
        // clamp to the range of the four nearest source pixels
        float max = 0.0f;
        // Starts at the largest float so the first of the four pixels always sets min.
        float min = Float.MAX_VALUE;
        // Center taps kernelCenter and kernelCenter+1 are offsets 0 and 1, the 2x2 block at (x0,
        // y0) after edge clamping.
        for (int y = params.kernelCenter; y <= (params.kernelCenter + 1); y++)
        {
            int offset = rowOff[y];
            for (int x = params.kernelCenter; x <= (params.kernelCenter + 1); x++)
            {
                float pix = (float)(source[offset + colOff[x]] & 0xFFFF);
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
        // This clamp keeps the kernel from producing values above the four neighbours; 300 beside
        // neighbours 100 to 250 becomes 250.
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
     * Lets the task be submitted to an executor; it runs resample and returns its null.
     */
    @Override public Object call()
    {
        return resample();
    }
}
