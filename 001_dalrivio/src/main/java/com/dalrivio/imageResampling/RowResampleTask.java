package com.dalrivio.imageResampling;

import com.dalrivio.transformations.ForwardMapping;
import com.dalrivio.transformations.InverseMapping;
import com.dalrivio.transformations.TransformationFactory;
import com.dalrivio.transformations.TransformationNames;

import java.util.Objects;
import java.util.concurrent.Callable;

/**
 * Resamples output rows [firstRow, endRow) into the shared outputPixels. Each task writes only
 * elements of its own rows, so tasks with disjoint row ranges can share one array.
 */
class RowResampleTask implements Callable
{
    // Column index is in [0, maxX]; Row index is in [0, maxY].
    final int maxX;
    final int maxY;

    // Number of elements in a single row of outputPixels (all bands)
    final int outRowStride;
    // Number of elements in a single row of sourcePixels (all bands)
    final int sourceRowStride;

    // Number of table entries per pixel of width in kernelTable.
    final float scale;

    final int firstRow;
    final int endRow;
    final float[] sourcePixels;
    final float[] outputPixels;
    final ResampleContext parent;

    RowResampleTask(ResampleContext parent, int firstRow, int endRow, float scale,
                    float[] sourcePixels, float[] outputPixels)
    {
        super();

        Objects.requireNonNull(parent);

        this.parent = parent;

        maxX = parent.sourceWidth - 1;
        maxY = parent.sourceHeight - 1;

        // Number of elements in a single row of outputPixels
        outRowStride = parent.outputWidth * parent.numBands;
        // Number of elements in a single row of sourcePixels
        sourceRowStride = parent.sourceWidth * parent.numBands;

        // Number of table entries per pixel of width in kernelTable.
        this.scale = scale;

        this.firstRow = firstRow;
        this.endRow = endRow;
        this.sourcePixels = sourcePixels;
        this.outputPixels = outputPixels;
    }

    /**
     * Pixels are band-interleaved and row-major. Returns null both on completion and on
     * interruption. An interrupted task leaves its remaining rows unwritten.
     */
    public Void resampleRows()
    {
        int circleCheckDelay = 0b1111111111;

        double[] destC = new double[2];
        double[] updestC = new double[2];
        double[] fwdC = new double[2];
        double[] coeffsFwd = new double[3];

        // Tap offsets relative to the center tap. With kernelSize 5 and centerIndex 2 they are -2,
        // -1, 0, 1, 2.
        int [] offSets = new int[parent.kernelSize];
        offSets[parent.centerIndex] = 0;
        for (int o=parent.centerIndex-1;o>=0;--o) {offSets[o]=offSets[o+1]-1;}
        for (int o=parent.centerIndex+1;o<parent.kernelSize;++o) {offSets[o]=offSets[o-1]+1;}
        int [] xOffsets = new int[parent.kernelSize];
        int [] yOffsets = new int[parent.kernelSize];

        int rightEdge = parent.outputWidth;

        float [] hKern = new float[parent.kernelSize];
        float [] vKern = new float[parent.kernelSize];

        // Get a forward mapping object.
        ForwardMapping newFwd = TransformationFactory.createForwardTransform(parent.forwardTransformSpec[0],
                parent.coefficients, parent.alignmentOffsets, coeffsFwd, false, false, 0.0, 0.0, 1.0);

        // Get an inverse mapping object.
        InverseMapping newIni = TransformationFactory.createInverseTransform(parent.inverseTransformSpec[0],
                parent.coefficients, parent.filterName, parent.inverseCoefficients, coeffsFwd);

        // The round-trip check below runs only when the forward transform has exactly this name.
        boolean iterationReqd = TransformationNames.nameOf(parent.forwardTransformSpec[0]).
                equals("calibratedProjective radialUndistortion undistortionTransformation");

        for (int row = firstRow; row < endRow; ++row)
        {
            // Test for interruption every so many lines (every 1024 lines in this case).
            if (((row & circleCheckDelay) == 0) && Thread.interrupted()) { return null; }

            // Calculate the location in the destination pixel array
            int rowLocDest = row * outRowStride;
            destC[1] = row * parent.sampleStep + parent.originY;
            for (int col = 0; col < rightEdge; ++col)
            {
                int locDest = rowLocDest + col * parent.numBands;
                destC[0] = col * parent.sampleStep + parent.originX;
                double z = destC[0];
                // Nearest destination pixel, used only by the round-trip check. The cast truncates
                // toward zero, so this rounds half up only for non-negative coordinates.
                int x = (int)(z + 0.5);
                z = destC[1];
                int y = (int)(z + 0.5);
                newIni.apply(destC,updestC);
                double sx = updestC[0];
                double sy = updestC[1];
                // Check for destination pixel out of reverse transformed area
                if (sx < 0 || sx > maxX || sy < 0 || sy > maxY)
                {
                    outputPixels[locDest] = 0.0f;
                    continue;
                }

                if (iterationReqd)
                {
                    // Map the source point forward again; drop the pixel if it does not land back on itself.
                    newFwd.apply(updestC, fwdC);
                    int dx = (int)(fwdC[0]+0.5);
                    int dy = (int)(fwdC[1]+0.5);

                    if ((x != dx) || (y != dy))
                    {
                        outputPixels[locDest] = 0;
                        continue;
                    }

                }
                // The filter origin
                int sxi = (int)sx;
                int syi = (int)sy;

                // sx and sy are non-negative after the bounds test, so the casts equal floor and
                // the fractions passed lie in [0, 1).
                convolveAt(sxi, syi, sx-sxi, sy-syi, offSets, xOffsets, yOffsets, hKern, vKern, locDest);
            }
        }
        return null;
    }

    /**
     * Separable convolution around source pixel (xi, yi), writing numBands values at locDest.
     * Source samples equal to zero count as missing: the sum is divided only by the weights of
     * non-zero samples.
     */
    private void convolveAt(int xi, int yi, double fx, double fy,
                            int [] offSets, int[] xb, int[] yb, float[] h,  float[] v , int locDest)
    {
        int stride = parent.sourceWidth * parent.numBands;
        int locy = yi * stride;
        int xi1r = xi * parent.numBands;

        for (int k=1;k<parent.kernelSize;++k) // y direction for rows
        {
            // Table index is (tap - fraction) * scale. With scale 100, fy 0.25 and k 2 it is 175.
            v[k] = parent.kernelTable[(int)((k-fy) * scale)];
            // Offsets are clamped to [-yi, maxY - yi], so rows past an edge reuse the edge row.
            // With yi 0, an offset of -2 reads row 0.
            yb[k] = locy + Math.min(Math.max(offSets[k],-yi),maxY - yi) * stride + xi1r;
        }
        for (int k=1;k<parent.kernelSize;++k)   // x direction for columns
        {
            h[k] = parent.kernelTable[(int)((k-fx) * scale)];
            // Column offsets are clamped to [-xi, maxX - xi] and multiplied by numBands, giving
            // element offsets from xi within a row.
            xb[k] = Math.min(Math.max(offSets[k],-xi),maxX - xi) * parent.numBands;
        }

        // Convolve the source pixels at source pixel location (xi,yi) with the kernel positioned
        // at fraction coordinates (fx,fy).
        for (int b=0;b<parent.numBands;++b)
        {
            float result = 0.0f;
            float ascalar = 0.0f;
            for (int yn=1; yn < parent.kernelSize; ++yn)
            {
                // Adjust locY to the left corner along a pixel row in the source pixel array
                int locY = yb[yn] + b;
                float vk = v[yn];
                for (int xo=1;xo < parent.kernelSize;++xo)
                {
                    float valX = sourcePixels[locY + xb[xo]];
                    float hk = h[xo];
                    float scalar = hk * vk;
                    result +=  valX * scalar;
                    // Only weights of non-zero samples are added, so zero-valued samples do not
                    // pull the normalized result down.
                    ascalar += scalar *  ((valX!=0.0f)? 1.0f: 0.0f);
                }
            }
            // No non-zero sample carried weight, for example an all-zero window. Writing zero
            // avoids dividing by zero.
            if (ascalar == 0.0f)
            {
                outputPixels[locDest + b] = 0.0f;
            }
            else
            {
                result = result / ascalar;
                // The normalized value is clamped to [0, maxValue].
                if (result < 0.0f) { result = 0.0f;}
                else if (result > parent.maxValue) {result = parent.maxValue;}
                outputPixels[locDest + b] = result;
            }
        }
    }

    @Override
    public Object call()
    {
        return resampleRows();
    }
}
