/*
 * Fills the output rows from startRow up to endRow of an interleaved three-channel image whose
 * short samples are read as unsigned 16-bit values. Each output pixel is inverse-mapped into the
 * source and shifted by the left and top margins. It is rejected outside the margin-reduced
 * sampling area and, for the calibrated undistortion type, when its forward round trip misses.
 * Otherwise it is filtered with the tabulated kernel over its nonzero samples. Results are clamped
 * to [0, maxImageValue] and narrowed back to short; rejected pixels are zero.
 */
package com.dalrivio.imageResampling;

import com.dalrivio.transformations.InverseMapping;
import com.dalrivio.transformations.ForwardMapping;
import com.dalrivio.transformations.TransformationBuilder;
import com.dalrivio.transformations.TransformationUtils;
import java.util.Objects;

/**
 * Resamples a range of output rows of an interleaved three-channel image with unsigned 16-bit
 * samples. Receives references to arrays which hold image values as well as starting/ending
 * bounds of the subset of the image which it will be responsible for.
 *
 * @see IntRowResampler
 * @see FloatRowResampler
 */
class ShortRowResampler implements Runnable {
    private final ImageResampler2 params;
    private final int startRow;
    private final int endRow;
    private final int srcWidth;
    private final int srcHeight;
    private final int dstStride;
    private final int srcStride;
    private final float scale;
    private final short[] src;
    private final short[] dst;
    private final int taps;
    private final float[] kernelTable;

    /**
     * Copies sizes, strides and the kernel from params; margins, shifts and maxImageValue are read
     * from params during run(). dst is written in place.
     */
    ShortRowResampler(ImageResampler2 params, int startRow, int endRow, float scale, short[] src,
                      short[] dst) {
        this.params = Objects.requireNonNull(params);
        this.dstStride = params.outWidth * 3;
        this.srcStride = params.sourceWidth * 3;

        this.taps = params.kernelSize;
        this.kernelTable = params.kernel;
        this.srcWidth = params.sourceWidth;
        this.srcHeight = params.sourceHeight;
        this.scale = scale;
        this.startRow = startRow;
        this.endRow = endRow;
        this.src = src;
        this.dst = dst;
    }

    @Override
    public void run() {
        double[] unmappedPixelPos = new double[2];
        double[] mappedSourcePos = new double[2];
        double[] roundTripPos = new double[2];
        double[] mappingBuffer = new double[3];

        float kernelValue;
        int srcOffset;

        int[] offsets = new int[taps];

        // Builds offsets[i] = i - kernelRadius, the signed tap distances from the base pixel;
        // kernelRadius must be below taps.
        offsets[params.kernelRadius] = 0;
        for (int i = params.kernelRadius - 1; i >= 0; i--) offsets[i] = offsets[i + 1] - 1;
        for (int i = params.kernelRadius + 1; i < taps; i++) offsets[i] = offsets[i - 1] + 1;

        int[] verticalOffsets = new int[taps];
        int[] horizontalOffsets = new int[taps];
        float[] horizontalWeights = new float[taps];
        float[] verticalWeights = new float[taps];

        ForwardMapping forwardTransformation = TransformationBuilder.buildForwardMapping(
                params.transformParams[0], params.transformName, params.forwardMatrix, mappingBuffer,
                false, false, 0.0d, 0.0d, 1.0d);
        InverseMapping inverseTransformation = TransformationBuilder.buildInverseMapping(
                params.transformArgs[0], params.transformName, params.outputBounds,
                params.inverseMatrix, mappingBuffer);
        boolean doubleCheck = TransformationUtils.getTransformationType(params.transformParams[0])
                .equals("calibratedProjective radialUndistortion undistortionTransformation");

        // Last usable sample index after removing the margins on both sides; with sourceHeight 50
        // and margins[2] and margins[3] of 2, maxSampleY is 45.
        int maxSampleX = params.sourceWidth - 1 - (params.margins[0] + params.margins[1]);
        int maxSampleY = params.sourceHeight - 1 - (params.margins[2] + params.margins[3]);

        for (int dstRow = startRow, outPos = dstRow * dstStride; dstRow < endRow;
             dstRow++, outPos = dstRow * dstStride) {
            // Check for interruption once every 1024 rows
            if ((dstRow & 1023) == 0 && Thread.interrupted()) return;
            // outPos is recomputed per row. Thread.interrupted() clears the flag, so an interrupt
            // stops this range and is not seen again by the caller's thread state.
            unmappedPixelPos[1] = dstRow * params.pixelStep + params.yShift;
            int positionCheck = (int) (params.pixelStep * dstRow + params.yShift + 0.5);

            for (int dstCol = 0; dstCol < params.outWidth; dstCol++, outPos += 3) {
                // Map the output pixel back into the source image
                unmappedPixelPos[0] = dstCol * params.pixelStep + params.xShift;
                inverseTransformation.apply(unmappedPixelPos, mappedSourcePos);
                // The margins shift the position, so the bounds below accept a mapped y in [0,
                // maxSampleY]: topMargin 2 and maxSampleY 45 accept srcPosY from 2 to 47.
                double srcPosX = mappedSourcePos[0] + params.leftMargin;
                double srcPosY = mappedSourcePos[1] + params.topMargin;

                if (srcPosX < params.leftMargin || srcPosX > maxSampleX + params.leftMargin) {
                    dst[outPos + 0] = 0;
                    dst[outPos + 1] = 0;
                    dst[outPos + 2] = 0;
                    continue;
                }

                if (srcPosY < params.topMargin || srcPosY > maxSampleY + params.topMargin) {
                    dst[outPos + 0] = 0;
                    dst[outPos + 1] = 0;
                    dst[outPos + 2] = 0;
                    continue;
                }

                /* For the calibrated projective radial undistortion, the source position must
                   map back to the same output pixel; otherwise the pixel is left black.*/
                if (doubleCheck) {
                    // Rounds the unmapped x and compares it, with the per-row rounded y, to the
                    // forward image of the position before the margins were added.
                    int pixelCheck = (int) (unmappedPixelPos[0] + 0.5);
                    forwardTransformation.apply(mappedSourcePos, roundTripPos);
                    if (pixelCheck != (int) (roundTripPos[0] + 0.5)
                            || positionCheck != (int) (roundTripPos[1] + 0.5)) {
                        dst[outPos + 0] = 0;
                        dst[outPos + 1] = 0;
                        dst[outPos + 2] = 0;
                        continue;
                    }
                }

                int startX = (int) srcPosX;
                int startY = (int) srcPosY;
                // The positions are non-negative here, so the casts floor them: srcPosX 3.6 gives
                // startX 3 and horizontalBlend 0.6.
                double horizontalBlend = srcPosX - startX;
                double verticalBlend = srcPosY - startY;
                double sourceX, sourceY;

                int startVert = startY * srcStride;
                int startHoriz = startX * 3;

                // Weights come from kernelTable[(int)((i - blend) * scale)], so i 3, blend 0.5 and
                // scale 10 read index 25, which must be inside the table. Tap rows are clamped to
                // the whole source height, not to maxSampleY, repeating the edge row.
                for (int i = 1; i < taps; i++) {
                    kernelValue = (int) ((i - verticalBlend) * scale);
                    verticalWeights[i] = kernelTable[(int) kernelValue];
                    sourceY = offsets[i];
                    sourceY = Math.max(sourceY, -startY);
                    sourceY = Math.min(sourceY, (srcHeight - 1 - startY));
                    srcOffset = startVert + (int) sourceY * srcStride + startHoriz;
                    verticalOffsets[i] = srcOffset;
                }
                // Column taps use the same lookup, with offsets clamped to the full source width
                // and multiplied by three channels.
                for (int i = 1; i < taps; i++) {
                    kernelValue = (int) ((i - horizontalBlend) * scale);
                    horizontalWeights[i] = kernelTable[(int) kernelValue];
                    sourceX = offsets[i];
                    sourceX = Math.max(sourceX, -startX);
                    sourceX = Math.min(sourceX, (srcWidth - 1 - startX));
                    horizontalOffsets[i] = (int) sourceX * 3;
                }

                float weightSumR = 0f, weightSumG = 0f, weightSumB = 0f;
                float accumR = 0f, accumG = 0f, accumB = 0f;

                float weight;
                for (int i = 1; i < taps; i++) {
                    int offset = verticalOffsets[i];
                    float yVal = verticalWeights[i];
                    for (int j = 1; j < taps; j++) {
                        int pixelInstance = offset + horizontalOffsets[j];
                        // Masking with 0xFFFF reads each sample as unsigned, so a stored -1 counts
                        // as 65535. Weight sums include only nonzero samples, keeping zeros out of
                        // the average.
                        float valueR = src[pixelInstance + 0] & 0xFFFF;
                        float valueG = src[pixelInstance + 1] & 0xFFFF;
                        float valueB = src[pixelInstance + 2] & 0xFFFF;
                        weight = horizontalWeights[j] * yVal;
                        accumR += valueR * weight;
                        accumG += valueG * weight;
                        accumB += valueB * weight;
                        weightSumR += (valueR != 0f) ? weight : 0f;
                        weightSumG += (valueG != 0f) ? weight : 0f;
                        weightSumB += (valueB != 0f) ? weight : 0f;
                    }
                }

                // A channel with no nonzero samples is written as 0 instead of dividing by a zero
                // sum.
                if (weightSumR == 0f) {
                    dst[outPos + 0] = 0;
                } else {
                    float val = accumR / weightSumR;
                    // The value is clamped to [0, maxImageValue] before narrowing.
                    val = val < 0f ? 0f : val > params.maxImageValue ? params.maxImageValue : val;
                    // The float-to-short cast truncates through int, so 40000.7 is stored as the
                    // short -25536, which reads back as 40000 when masked. The clamp keeps values
                    // within maxImageValue before this narrowing.
                    dst[outPos + 0] = (short) val;
                }

                if (weightSumG == 0f) {
                    dst[outPos + 1] = 0;
                } else {
                    float val = accumG / weightSumG;
                    val = val < 0f ? 0f : val > params.maxImageValue ? params.maxImageValue : val;
                    dst[outPos + 1] = (short) val;
                }

                if (weightSumB == 0f) {
                    dst[outPos + 2] = 0;
                } else {
                    float val = accumB / weightSumB;
                    val = val < 0f ? 0f : val > params.maxImageValue ? params.maxImageValue : val;
                    dst[outPos + 2] = (short) val;
                }
            }
        }
    }
}
