/*
 * Fills one band of rows in a double output image, working backwards from each output pixel. It
 * maps each output pixel back into the input through an inverse mapping built from the shared
 * ImageResampler3 context. run() rejects positions outside the cropped input, and for the radial
 * transformation type it also rejects positions whose forward round trip lands on another pixel.
 * interpolate filters the remaining positions with a lookup-table kernel. Every scratch array is
 * local to run, and the only shared array written is destination, within this task's own rows.
 */
package com.dalrivio.imageResampling;

import com.dalrivio.transformations.InverseMapping;
import com.dalrivio.transformations.ForwardMapping;
import com.dalrivio.transformations.TransformationBuilder;
import com.dalrivio.transformations.TransformationUtils;
import java.util.Objects;

/**
 * Runnable task for resampling a sub-region of a double image.
 */
class DoubleResampleTask4 implements Runnable {
    final ImageResampler3 source;
    final int startLine;
    final int endLine;
    /**
     * Input pixels in row-major order with source.width values per row, read by interpolate as row
     * * width + column.
     */
    final double[] origin;
    final double[] destination;
    final float kernelScale;

    /**
     * Only the context is null-checked. The parameter named source is the input array and goes
     * into origin, while the field source holds the context.
     */
    DoubleResampleTask4(ImageResampler3 context, int startRow, int endRow, float scale, double[] source, double[] destination) {
        Objects.requireNonNull(context);
        this.source = context;
        kernelScale = scale;
        startLine = startRow;
        endLine = endRow;
        origin = source;
        this.destination = destination;
    }

    /**
     * Resamples the assigned rows; stops early when the thread is interrupted.
     */
    @Override
    public void run() {
        double destinationX, destinationY;                                  // Distorted coordinates.
        double[] point = new double[2];
        double[] undistortedPoint = new double[2];
        double[] projectedPoint = new double[2];
        double[] origParams = new double[3];
        // Offset of each tap from the centre tap, indexOffset[i] = i - kernelCenter; kernelSize 4
        // with kernelCenter 1 gives -1, 0, 1, 2.
        int[] indexOffset = new int[source.kernelSize];
        indexOffset[source.kernelCenter] = 0;
        for (int idxIn = source.kernelCenter - 1; idxIn >= 0; idxIn--)
            indexOffset[idxIn] = indexOffset[idxIn + 1] - 1;
        for (int idxIn = source.kernelCenter + 1; idxIn < source.kernelSize; idxIn++)
            indexOffset[idxIn] = indexOffset[idxIn - 1] + 1;
        int[] xIndex = new int[source.kernelSize];
        int[] yIndex = new int[source.kernelSize];
        float[] xWeight = new float[source.kernelSize];
        float[] yWeight = new float[source.kernelSize];

        ForwardMapping correction = TransformationBuilder.buildForwardMapping(source.projectionParams[0], source.transformName,
                source.forwardCoeffs, origParams, false, false, 0d, 0d, 1d);
        InverseMapping distortion = TransformationBuilder.buildInverseMapping(source.distortionParams[0],
                source.transformName, source.outputBounds, source.inverseCoeffs, origParams);

        // Only needed if radial distortion or undistortion transformation.
        boolean radial = TransformationUtils.getTransformationType(source.projectionParams[0])
                .equals("calibratedProjective radialUndistortion undistortionTransformation");
        // Last usable input column after both crop margins; width 100 with crops 5 and 5 gives 89.
        int maxX = source.width - 1 - (source.cropRegion[0]
                + source.cropRegion[1]);
        int maxY = source.height - 1 - (source.cropRegion[2]
                + source.cropRegion[3]);
        for (int idxOut = startLine; idxOut < endLine; idxOut++) {
            // Interruption is polled only on rows whose index is a multiple of 1024.
            // Thread.interrupted clears the flag, and the band stays partly written on return.
            if ((idxOut & 0x3FF) == 0 && Thread.interrupted())
                return;
            int currentIndex = idxOut * source.outputWidth;
            point[1] = idxOut * source.scale + source.offsetY;
            // Adding 0.5 before the cast rounds to nearest for non-negative values, so 7.6 gives
            // 8; this is used only by the radial check.
            int yCompare = (int) (point[1] + 0.5);
            for (int idx = 0; idx < source.outputWidth; idx++) {                // For each write column (= write index).
                int outputIndex = currentIndex + idx;
                point[0] = idx * source.scale + source.offsetX;                 // FullSize image coordinates.
                distortion.apply(point, projectedPoint);                        // Origin image coordinates.
                destinationX = projectedPoint[0] + source.padLeft;
                destinationY = projectedPoint[1] + source.padTop;
                // The accepted range is padLeft to maxX + padLeft inclusive, so padLeft 2 with
                // maxX 89 accepts 2.0 to 91.0; anything else is written as 0.
                if (destinationX < source.padLeft || destinationX > maxX + source.padLeft
                        || destinationY < source.padTop || destinationY > maxY + source.padTop) {
                    destination[outputIndex] = 0;
                    continue;
                }
                int originX;
                // Round trip: forward-mapping the sample position must round to the same output
                // pixel as point, otherwise the pixel is written as 0.
                if (radial) {
                    originX = (int) (point[0] + 0.5);
                    correction.apply(projectedPoint, undistortedPoint);
                    if (originX != (int) (undistortedPoint[0] + 0.5)
                            || yCompare != (int) (undistortedPoint[1] + 0.5)) {
                        destination[outputIndex] = 0;
                        continue;
                    }
                }
                int readX = (int) destinationX, readY = (int) destinationY;  // Truncation to read index.
                // The bounds test leaves the coordinates at least the padding, so with
                // non-negative padding the remainders are fractions in [0, 1); 12.3 gives readX 12
                // and dx about 0.3.
                destinationX -= readX;
                destinationY -= readY;
                destination[outputIndex] = interpolate(readX, readY, destinationX, destinationY, indexOffset,
                        yIndex, xIndex, xWeight, yWeight);
            }
        }
    }

    /**
     * Returns the kernel-weighted mean of the non-zero samples around (readX, readY), clamped to
     * [0, maxValue]. Taps run from index 1 to kernelSize - 1.
     */
    private double interpolate(int readX, int readY, double dx, double dy, int[] indexOffset, int[] yIndex,
                               int[] xIndex, float[] xWeight, float[] yWeight) {
        // The row weight is kernelLut[(int)((idxIn - dy) * kernelScale)]; idxIn 2, dy 0.25 and
        // kernelScale 100 pick entry 175. The row is clamped to [0, height - 1] and stored as the
        // flat index of column readX.
        for (int idxIn = 1; idxIn < source.kernelSize; idxIn++) {
            double distance = idxIn - dy;
            yWeight[idxIn] = source.kernelLut[(int) (distance * kernelScale)];
            yIndex[idxIn] = (readY + Math.min(Math.max(indexOffset[idxIn], -readY),
                    source.height - 1 - readY))
                    * source.width + readX;
        }
        // Column offsets are clamped so readX + offset stays in [0, width - 1]; readX 0 with
        // offset -1 reads column 0 again.
        for (int idxIn = 1; idxIn < source.kernelSize; idxIn++) {
            double distance = idxIn - dx;
            xWeight[idxIn] = source.kernelLut[(int) (distance * kernelScale)];
            xIndex[idxIn] = Math.min(Math.max(indexOffset[idxIn], -readX),
                    source.width - 1 - readX);
        }
        // weight sums only the weights of non-zero samples, so zeros count as missing. Weights 0.5
        // and 0.5 over values 10 and 0 give 5 / 0.5 = 10.
        double value = 0d, weight = 0d;
        for (int idxIn = 1; idxIn < source.kernelSize; idxIn++) {
            int yRead = yIndex[idxIn];
            float yFactor = yWeight[idxIn];
            for (int idx = 1; idx < source.kernelSize; idx++) {
                double v = origin[yRead + xIndex[idx]];
                double w = xWeight[idx] * yFactor;
                value += v * w;
                weight += w * (v != 0 ? 1 : 0);
            }
        }
        // Reached when every sample is zero or the weights of the non-zero ones cancel, which also
        // avoids dividing by zero.
        if (weight == 0d) return 0;
        value /= weight;
        if (value < 0d) value = 0;
        else if (value > source.maxValue) value = source.maxValue;
        return value;
    }

}
