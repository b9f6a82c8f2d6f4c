/*
 * Resamples the output rows from startRow up to endRow of a three-channel interleaved float image.
 * For each output pixel it scales the column and row by inverseScale, adds the offsets and maps
 * that point through an inverse mapping to a source position. Positions outside the source are
 * written as zero; when the transform type string matches one exact value, a forward round trip
 * must also land back on the same output pixel. Kept pixels are a weighted sum over kernelSize - 1
 * by kernelSize - 1 edge-clamped source taps with weights looked up in a table, normalised per
 * channel, then clamped to the span of the 2x2 neighbours. The source array is only read, and
 * output is written only from the first float of startRow onward.
 */
package com.dalrivio.imageResampling;

import com.dalrivio.transformations.InverseMapping;
import com.dalrivio.transformations.ForwardMapping;
import com.dalrivio.transformations.TransformationBuilder;
import com.dalrivio.transformations.TransformationUtils;

import java.util.Objects;

/**
 * All settings values are read into final fields once in the constructor; every per-pixel scratch
 * array is allocated inside run().
 */
class RowResamplerTask implements Runnable {

    final float sampleScale;
    final int startRow;
    final int endRow;
    final float[] sourcePixels;
    final float[] outputPixels;

    /**
     * Largest valid source column and row index, used as inclusive upper bounds in the range test.
     */
    final int maxX;
    final int maxY;
    /**
     * Floats per row: three interleaved channels per pixel, fixed at 3 whatever channel count the
     * settings carry.
     */
    final int rowStrideOut;
    final int rowStrideIn;

    final int kernelSize;
    final float[] kernelTable;

    final int sourceWidth;
    final int sourceHeight;

    final ImageResampler5 settings;

    /**
     * Throws NullPointerException for a null settings object before reading any of its fields.
     */
    RowResamplerTask(ImageResampler5 settings, int startRow, int endRow, float sampleScale,
                     float[] sourcePixels, float[] outputPixels) {

        this.settings = Objects.requireNonNull(settings);

        maxX = settings.sourceWidth - 1;
        maxY = settings.sourceHeight - 1;

        rowStrideOut = settings.targetWidth * 3;
        rowStrideIn = settings.sourceWidth * 3;

        kernelSize = settings.kernelDiameter;
        kernelTable = settings.kernelWeights;

        sourceWidth = settings.sourceWidth;
        sourceHeight = settings.sourceHeight;

        this.sampleScale = sampleScale;
        this.startRow = startRow;
        this.endRow = endRow;
        this.sourcePixels = sourcePixels;
        this.outputPixels = outputPixels;
    }

    @Override
    public void run() {
        // Reused for every pixel: the output position, its mapped source position and the
        // round-trip position.
        double[] outputYX = new double[2];
        double[] outputYXInv = new double[2];
        double[] outputYX1 = new double[2];
        double[] distortionCoeffsCfa = new double[3];

        // Tap offsets relative to the centre tap; with kernelSize 7 and kernelHalfWidth 3 this
        // fills -3, -2, -1, 0, 1, 2, 3.
        int[] kernelOffsets = new int[kernelSize];
        kernelOffsets[settings.kernelHalfWidth] = 0;
        for (int i = settings.kernelHalfWidth - 1; i >= 0; i--) {
            kernelOffsets[i] = kernelOffsets[i + 1] - 1;
        }
        for (int i = settings.kernelHalfWidth + 1; i < kernelSize; i++) {
            kernelOffsets[i] = kernelOffsets[i - 1] + 1;
        }

        int[] ty = new int[kernelSize];
        int[] tx = new int[kernelSize];
        float[] cy = new float[kernelSize];
        float[] cx = new float[kernelSize];

        // Both mappings are built once per task, not per pixel; the one stored in
        // transformInverseC takes output positions to the source, and the one in transformInverseB
        // takes source positions back to output space.
        ForwardMapping transformInverseB = TransformationBuilder.buildForwardMapping(
                settings.transformSpecs[0], settings.projectionType,
                settings.coefficientsA, distortionCoeffsCfa, false, false, 0, 0, 1);

        InverseMapping transformInverseC = TransformationBuilder.buildInverseMapping(
                settings.distortionSpecs[0], settings.projectionType,
                settings.outputBounds, settings.coefficientsB, distortionCoeffsCfa);

        // True only for this exact type string; it turns on the round-trip check for each pixel.
        boolean isUndistorting = TransformationUtils.
                getTransformationType(settings.transformSpecs[0]).
                equals("calibratedProjective radialUndistortion undistortionTransformation");

        // outBase starts at the first float of startRow and grows by 3 per output pixel, so tasks
        // with non-overlapping row ranges write disjoint parts of outputPixels.
        int outBase = startRow * rowStrideOut;
        for (int row = startRow; row < endRow; row++) {
            // Checked only on rows whose index is a multiple of 1024; Thread.interrupted() clears
            // the flag, and returning leaves the remaining rows of the band unwritten.
            if ((row & 1023) == 0 && Thread.interrupted()) return;

            outputYX[1] = row * settings.inverseScale + settings.offsetY;
            // (int)(v + 0.5) rounds half up for non-negative v, e.g. 2.6 gives 3; for -0.7 it
            // gives 0, because the cast truncates toward zero.
            int targetYInt = (int) (outputYX[1] + 0.5);  // round to nearest

            for (int col = 0; col < settings.targetWidth; col++) {
                outputYX[0] = col * settings.inverseScale + settings.xShift;

                // Reads output x from index 0 and y from index 1, and writes source x and y into
                // outputYXInv in the same order.
                transformInverseC.apply(outputYX, outputYXInv);

                double srcXad = outputYXInv[0];
                double srcYad = outputYXInv[1];

                // The bounds are inclusive, so a source x of exactly maxX passes, and its
                // right-hand taps are clamped onto the last column.
                if (srcXad < 0 || srcXad > maxX || srcYad < 0 || srcYad > maxY) {
                    outputPixels[outBase] = 0f;
                    outputPixels[outBase + 1] = 0f;
                    outputPixels[outBase + 2] = 0f;
                } else {
                    if (isUndistorting) {
                        int orignalX = (int) (outputYX[0] + 0.5);
                        transformInverseB.apply(outputYXInv, outputYX1);
                        // The source point is mapped back to output space; the pixel is kept only
                        // if both rounded coordinates equal those of the output position.
                        int xpt = (int) (outputYX1[0] + 0.5);
                        // pixel is blanked unless the round trip lands on the same output pixel
                        if (orignalX != xpt || targetYInt != (int) (outputYX1[1] + 0.5)) {
                            outputPixels[outBase] = 0f;
                            outputPixels[outBase + 1] = 0f;
                            outputPixels[outBase + 2] = 0f;
                            // continue skips the advance at the end of the column loop, so the
                            // advance is done here instead.
                            outBase += 3;
                            continue;
                        }
                    }

                    // Truncation equals floor here, because the range test has already rejected
                    // negative positions. fy holds the x fraction and fx the y fraction.
                    int baseY = (int) srcYad;
                    int baseX = (int) srcXad;
                    double fy = srcXad - baseX;
                    double fx = srcYad - baseY;
                    int rowBase = baseY * rowStrideIn;
                    int col3 = baseX * 3;

                    // The row offset is clamped to [-baseY, sourceHeight - 1 - baseY], so the row
                    // read stays inside the image and the edge row repeats; with baseY 0, an
                    // offset of -2 reads row 0. The weight index is (m - fx) × sampleScale: m 3,
                    // fx 0.25 and sampleScale 100000 give index 275000.
                    for (int m = 1; m < kernelSize; m++) {
                        ty[m] = rowBase + Math.min(Math.max(kernelOffsets[m], -baseY), sourceHeight - 1 - baseY) * rowStrideIn + col3;
                        cy[m] = kernelTable[(int) ((m - fx) * sampleScale)];
                    }
                    // Column taps are clamped the same way against baseX and stored as float
                    // offsets (column × 3) to be added to a row base from ty.
                    for (int n = 1; n < kernelSize; n++) {
                        tx[n] = Math.min(Math.max(kernelOffsets[n], -baseX), sourceWidth - 1 - baseX) * 3;
                        cx[n] = kernelTable[(int) ((n - fy) * sampleScale)];
                    }

                    float sumR = 0f, sumG = 0f, sumB = 0f;
                    float weightR = 0f, weightG = 0f, weightB = 0f;
                    // Each tap's weight is the product of its column weight and its row weight.
                    for (int m = 1; m < kernelSize; m++) {
                        int mOff = ty[m];
                        float cyVal = cy[m];
                        for (int n = 1; n < kernelSize; n++) {
                            int idx = mOff + tx[n];
                            float r = sourcePixels[idx];
                            float g = sourcePixels[idx + 1];
                            float b = sourcePixels[idx + 2];
                            float weight = cx[n] * cyVal;
                            sumR += r * weight;
                            sumG += g * weight;
                            sumB += b * weight;
                            // Only non-zero samples count toward a channel's weight total, and
                            // zero samples add nothing to its sum, so zero pixels drop out of the
                            // normalisation. A channel whose taps are all zero ends with weight 0
                            // and is written as 0 below, with no division.
                            if (r != 0f) weightR += weight;
                            if (g != 0f) weightG += weight;
                            if (b != 0f) weightB += weight;
                        }
                    }

                    // R channel with edge-anchored ringing clamp
                    if (weightR == 0f) {
                        outputPixels[outBase] = 0f;
                    } else {
                        float rVal = sumR / weightR;
                        // The loops read taps kernelHalfWidth and kernelHalfWidth + 1, which are
                        // the 2x2 source pixels at baseX..baseX+1 and baseY..baseY+1,
                        // edge-clamped. minR ends as the largest of them (at least 0) and maxR as
                        // the smallest (at most settings.maxImageValue). rVal is then held inside
                        // that span.
                        float minR = 0;
                        float maxR = settings.maxImageValue;
                        for (int m = settings.kernelHalfWidth; m <= settings.kernelHalfWidth + 1; m++) {
                            int mOff = ty[m];
                            for (int n = settings.kernelHalfWidth; n <= settings.kernelHalfWidth + 1; n++) {
                                float sv = sourcePixels[mOff + tx[n]]; // 0 == R offset
                                if (sv > minR) minR = sv;
                                if (sv < maxR) maxR = sv;
                            }
                        }
                        // Example: 2x2 values 10, 12, 15 and 20 give minR 20 and maxR 10; rVal 25
                        // is written as 20, rVal 8 as 10, and 14 passes unchanged.
                        if (rVal > minR) outputPixels[outBase] = minR;
                        else if (rVal < maxR)
                            outputPixels[outBase] = maxR;
                        else outputPixels[outBase] = rVal;
                    }

                    // G channel with edge-anchored ringing clamp
                    if (weightG == 0f) {
                        outputPixels[outBase + 1] = 0f;
                    } else {
                        float gVal = sumG / weightG;
                        float minG = 0;
                        float maxG = settings.maxImageValue;
                        for (int m = settings.kernelHalfWidth; m <= settings.kernelHalfWidth + 1; m++) {
                            // Adding 1 to the row base moves every tap from R to G; the clamp then
                            // works as for R.
                            int mOff = ty[m] + 1;
                            for (int n = settings.kernelHalfWidth; n <= settings.kernelHalfWidth + 1; n++) {
                                float sv = sourcePixels[mOff + tx[n]]; // 1 == G offset
                                if (sv > minG) minG = sv;
                                if (sv < maxG) maxG = sv;
                            }
                        }
                        if (gVal > minG) outputPixels[outBase + 1] = minG;
                        else if (gVal < maxG)
                            outputPixels[outBase + 1] = maxG;
                        else outputPixels[outBase + 1] = gVal;
                    }
                    // B channel with edge-anchored ringing clamp
                    if (weightB == 0f) {
                        outputPixels[outBase + 2] = 0f;
                    } else {
                        float bVal = sumB / weightB;
                        float minB = 0;
                        float maxB = settings.maxImageValue;
                        for (int m = settings.kernelHalfWidth; m <= settings.kernelHalfWidth + 1; m++) {
                            // Adding 2 selects B for the same clamp.
                            int mOff = ty[m] + 2;
                            for (int n = settings.kernelHalfWidth; n <= settings.kernelHalfWidth + 1; n++) {
                                float sv = sourcePixels[mOff + tx[n]]; // 2 == B offset
                                if (sv > minB) minB = sv;
                                if (sv < maxB) maxB = sv;
                            }
                        }
                        if (bVal > minB) outputPixels[outBase + 2] = minB;
                        else if (bVal < maxB)
                            outputPixels[outBase + 2] = maxB;
                        else outputPixels[outBase + 2] = bVal;
                    }
                }
                // Output rows are contiguous, so after the last column outBase already points at
                // the first pixel of the next row.
                outBase += 3;
            }
        }
    }
}
