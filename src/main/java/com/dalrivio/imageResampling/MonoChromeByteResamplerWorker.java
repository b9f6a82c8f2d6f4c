/*
 * Resamples one stripe of output rows from an 8-bit single-band source array into a shared 8-bit
 * destination array. For each output pixel it maps the scaled, offset destination coordinate back
 * into the source with an inverse mapping. It writes 0 when the point falls outside the cropped
 * source, or, for the undistortion transform, when a forward round trip misses. Otherwise it
 * writes a kernel-weighted, normalised value. Geometry, kernel table and mapping parameters come
 * from the owning ImageResampler3, whose width and height must already include the crop padding.
 */
package com.dalrivio.imageResampling;

import com.dalrivio.transformations.InverseMapping;
import com.dalrivio.transformations.ForwardMapping;
import com.dalrivio.transformations.TransformationBuilder;
import com.dalrivio.transformations.TransformationUtils;

import java.util.Objects;

class MonoChromeByteResamplerWorker implements Runnable {

    final float samplesPerUnit;
    final byte[] srcData;
    final byte[] dstData;
    /**
     * This worker owns the half-open output row range [dstStartY, dstEndY).
     */
    final int dstStartY;
    final int dstEndY;
    final ImageResampler3 imageResampler3;

    /**
     * samplesPerUnit scales kernel lookups. Output clamping uses imageResampler3.maxValue.
     */
    MonoChromeByteResamplerWorker(ImageResampler3 imageResampler3, int dstStartY, int dstEndY, float samplesPerUnit, byte[] srcData, byte[] dstData) {
        this.imageResampler3 = Objects.requireNonNull(imageResampler3);
        this.samplesPerUnit = samplesPerUnit;
        this.dstStartY = dstStartY;
        this.dstEndY = dstEndY;
        this.srcData = srcData;
        this.dstData = dstData;
    }

    @Override
    public void run() {

        // cBias is the step between adjacent taps.
        int cBias = 1;
        int relDX;
        int relDY;
        double relSX;
        double relSY;
        int dstRowOffset;
        int dstPixelIdx;
        int dstX;
        double[] dstPoint = new double[2];
        double[] srcPoint = new double[2];
        double[] corrected = new double[2];
        double[] disPoint = new double[3];

        // Scratch arrays are allocated once per worker and reused for every pixel.
        int[] dyOffsets = new int[imageResampler3.kernelSize];
        int[] dxOffsets = new int[imageResampler3.kernelSize];
        float[] wY = new float[imageResampler3.kernelSize];
        float[] wX = new float[imageResampler3.kernelSize];

        // dyOffsets runs from -kernelCenter to +kernelCenter around 0, so a size of 5 gives
        // [-2,-1,0,1,2]. interpolatePixel also uses it for horizontal offsets.
        dyOffsets[imageResampler3.kernelCenter] = 0;
        for (int i = imageResampler3.kernelCenter - cBias; i >= 0; i--) dyOffsets[i] = dyOffsets[i + 1] - cBias;
        for (int i = imageResampler3.kernelCenter + cBias; i < imageResampler3.kernelSize; i++)
            dyOffsets[i] = dyOffsets[i - cBias] + cBias;

        int[] dataOffset = new int[imageResampler3.kernelSize];
        int dx;
        int dy;

        // Built per worker, with this worker's disPoint array handed to both mappings.
        ForwardMapping transformation = //forward transformation
                TransformationBuilder.buildForwardMapping(
                        imageResampler3.projectionParams[0],  //projection metadata
                        imageResampler3.transformName, //name of transformation used
                        imageResampler3.forwardCoeffs, //forward coefficients
                        disPoint,
                        false,
                        false,
                        0.0,
                        0.0,
                        1.0);

        InverseMapping inverse_transformation = //reverse transformation
                TransformationBuilder.buildInverseMapping(
                        imageResampler3.distortionParams[0],
                        imageResampler3.transformName,
                        imageResampler3.outputBounds,
                        imageResampler3.inverseCoeffs,
                        disPoint);

        // The forward mapping is used only when the projection type string equals this exact
        // value.
        boolean
                undistortionFlag = (TransformationUtils.getTransformationType(imageResampler3.projectionParams[0])
                .equals("calibratedProjective radialUndistortion undistortionTransformation"));
        // width includes the crop padding, so subtracting it leaves the unpadded width minus 1.
        // For 120 wide with 10+10 padding this is 99, and relSX must then lie in [10, 109].
        final int maxPadX = (imageResampler3.width - 1 - (imageResampler3.cropRegion[0] + imageResampler3.cropRegion[1]));
        final int maxPadY = (imageResampler3.height - 1 - (imageResampler3.cropRegion[2] + imageResampler3.cropRegion[3]));

        for (int dstY = dstStartY; dstY < dstEndY; dstY++) {
            // Checks for interruption every 1024 rows. Thread.interrupted clears the flag, and the
            // worker just returns, so its Future completes normally with the remaining rows left
            // unwritten.
            if (((dstY & 0x3FF) == 0) && (Thread.interrupted())) return;
            dstRowOffset = dstY * imageResampler3.outputWidth;
            dstPoint[1] = (dstY * imageResampler3.scale) + imageResampler3.offsetY;
            // The rounded destination row is computed once per row for the round-trip check.
            relDY = (int) (dstPoint[1] + 0.5);
            for (dstX = 0; dstX < imageResampler3.outputWidth; dstX++) {
                dstPixelIdx = dstRowOffset + dstX;
                dstPoint[0] = (dstX * imageResampler3.scale) + imageResampler3.offsetX;
                inverse_transformation.apply(dstPoint, srcPoint);

                // The mapped point is shifted by the left and top padding so it indexes the padded
                // raster.
                relSX = srcPoint[0] + imageResampler3.padLeft;
                relSY = srcPoint[1] + imageResampler3.padTop;
                if (relSX < imageResampler3.padLeft || relSX > maxPadX + imageResampler3.padLeft
                        || relSY < imageResampler3.padTop || relSY > maxPadY + imageResampler3.padTop) {
                    dstData[dstPixelIdx] = 0;  // set pixel value to zero if outside source image
                    continue;
                }
                // The source point is mapped forward again, and if it does not round back to the
                // same destination pixel, the output is 0.
                if (undistortionFlag) {
                    relDX = (int) (dstPoint[0] + 0.5);
                    transformation.apply(srcPoint, corrected);
                    if (relDX != (int) (corrected[0] + 0.5) ||
                            relDY != (int) (corrected[1] + 0.5)) {
                        dstData[dstPixelIdx] = 0;
                        continue;
                    }
                }
                // Truncation gives the base pixel, and the fractional parts drive the weight
                // lookup. The float result is narrowed to byte, so 200 is stored as the bit
                // pattern of -56, which reads back as 200 when masked.
                dx = (int) relSX;
                dy = (int) relSY;
                dstData[dstPixelIdx] = (byte) interpolatePixel(dx, dy, relSX - dx, relSY - dy,
                        dyOffsets, dataOffset, dxOffsets, wY, wX);
            }
        }
    }

    /**
     * Builds per-tap row offsets and weights, then sums the weighted samples over every tap pair.
     */
    private float interpolatePixel(final int x, final int y, final double fractionalX, final double fractionalY,
                                   final int[] dY, final int[] dataOffset, final int[] dX, final float[] wY, final float[] wX) {

        // kernel offsets are clamped to the image bounds
        for (int r = 1; r < imageResampler3.kernelSize; r++) {
            // The lookup index is the distance in pixels times samplesPerUnit. A distance of 1.5 with a
            // scale of 100000 reads entry 150000.
            wY[r] = (imageResampler3.kernelLut[(int) ((r - fractionalY) * samplesPerUnit)]);
            // The row is clamped to [0, height-1] and multiplied by the padded width, then the
            // base column is added. With y at 0 and a tap offset of -2, the row stays 0.
            dataOffset[r] = (y + Math.min(Math.max(dY[r], -y), imageResampler3.height - 1 - y)) * imageResampler3.width + x;
        }
        for (int r = 1; r < imageResampler3.kernelSize; r++) {
            wX[r] = (imageResampler3.kernelLut[(int) ((r - fractionalX) * samplesPerUnit)]);
            // Column offsets are taken from the dY table, clamped so that x plus the offset stays
            // in [0, width-1].
            dX[r] = Math.min(Math.max(dY[r], -x), imageResampler3.width - 1 - x);
        }

        float sum = 0.0f;
        float sumWeight = 0.0f;
        float weight;
        float value;
        for (int r = 1; r < imageResampler3.kernelSize; r++) {
            int row = dataOffset[r];
            float splineYWeight = wY[r];
            for (int i = 1; i < imageResampler3.kernelSize; i++) {
                // Masking with 0xFF reads the byte as 0 to 255.
                value = srcData[row + dX[i]] & 0xFF;
                weight = wX[i] * splineYWeight;
                sum += value * weight;
                // Only non-zero samples add to sumWeight, so zero pixels do not pull the result
                // down. Weights of 0.5 on 100 and 0.5 on 0 give a sum of 50 and a sumWeight of
                // 0.5, so the result is 100.
                sumWeight += weight * (value != 0 ? 1 : 0);
            }
        }

        // When every sample is zero the result is 0; otherwise it is normalised and clamped to [0,
        // maxValue].
        if (sumWeight == 0f) return 0f;
        sum /= sumWeight;
        if (sum < 0) return 0;
        else if (sum > imageResampler3.maxValue) return imageResampler3.maxValue;
        return sum;
    }
}
