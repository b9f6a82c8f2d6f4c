/*
 * Combines four images, read at band 0, into a destination image written at bands 0, 1 and 2,
 * going through each image's SampleModel and DataBuffer. The constructor takes the BufferedImage
 * at element 1 of each source array, turns the mode name into a number from 0 to 4, and stores
 * per-source constants. run walks rows from startIndex up to rangeEnd and, in each row, x
 * positions from 0 to channelCount - 1. At each position where any source sample is non-zero, it
 * builds three weighted sums through ColorMath, optionally passes them to adjustChroma, clamps
 * them and writes them back at that position.
 */
package com.dalrivio.combineRGB;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.SampleModel;

public class ImageSampleCombiner implements Runnable {
    private final int startIndex;
    private final int rangeEnd;
    /**
     * Used as the number of x positions read in each row, not as a band count. No source or
     * destination may be narrower than this.
     */
    private final int channelCount;
    private final int blendMode;
    private final boolean useCorrection;
    /**
     * Models and buffers are captured once in the constructor. run then reads and writes through
     * the rasters' data buffers directly.
     */
    private final SampleModel sourceModel1;
    private final SampleModel sourceModel2;
    private final SampleModel sourceModel3;
    private final SampleModel sourceModel4;
    private final SampleModel outputModel;
    private final DataBuffer sourceBuffer1;
    private final DataBuffer sourceBuffer2;
    private final DataBuffer sourceBuffer3;
    private final DataBuffer sourceBuffer4;
    private final DataBuffer outputBuffer;
    private final float fallback;
    private final float scale;
    private final float weight;
    /**
     * Ceiling for every written sample. clamp also floors at zero, so a negative value gives 0
     * everywhere.
     */
    private final float upperLimit;

    final float gammaA;
    final float limitA;
    final float divisorA;
    final float mixA;
    final float mixB;
    final float mixC;
    final float weightA;
    final float coeffA2;
    final float coeffA3;

    final float limitB;
    final float divisorB;
    final float mixD;
    final float mixE;
    final float mixF;
    final float weightB;
    final float coeffB2;
    final float factorB;

    final float limitC;
    final float divisorC;
    final float mixG;
    final float mixH;
    final float mixI;
    final float weightC;
    final float coeffC2;
    final float factorC;

    final float limitD;
    final float divisorD;
    final float mixJ;
    final float mixK;
    final float mixL;
    final float weightD;
    final float coeffD2;

    public ImageSampleCombiner(int startIndex, int endIndex, int channels, String mode, boolean correct,
            Object[] srcA, Object[] srcB, Object[] srcC, Object[] srcD, BufferedImage destination,
            float offset, float range, float amount, float maxValue, float weight1, float factor1, float scale1,
            float mix1, float mix2, float mix3, float contrast1, float balance1, float bias1, float weight2,
            float scale2, float mix4, float mix5, float mix6, float contrast2, float balance2, float bias2,
            float weight3, float scale3, float mix7, float mix8, float mix9, float contrast3, float balance3,
            float bias3, float weight4, float scale4, float mix10, float mix11, float mix12, float contrast4,
            float balance4) {
        this.startIndex = startIndex;
        this.rangeEnd = endIndex;
        this.channelCount = channels;
        // Matched with equals against the first four entries of AstroPixelProcessor.combineModes.
        // Any other string falls to mode 4, and a null mode throws NullPointerException.
        if (mode.equals(AstroPixelProcessor.combineModes[0]))
            this.blendMode = 0;
        else if (mode.equals(AstroPixelProcessor.combineModes[1]))
            this.blendMode = 1;
        else if (mode.equals(AstroPixelProcessor.combineModes[2]))
            this.blendMode = 2;
        else if (mode.equals(AstroPixelProcessor.combineModes[3]))
            this.blendMode = 3;
        else
            this.blendMode = 4;
        this.useCorrection = correct;
        // Each source array must hold a BufferedImage at element 1, or the cast throws
        // ClassCastException. An array with fewer than two elements throws
        // ArrayIndexOutOfBoundsException.
        this.sourceModel1 = ((BufferedImage) srcA[1]).getSampleModel();
        this.sourceBuffer1 = ((BufferedImage) srcA[1]).getRaster().getDataBuffer();
        this.sourceModel2 = ((BufferedImage) srcB[1]).getSampleModel();
        this.sourceBuffer2 = ((BufferedImage) srcB[1]).getRaster().getDataBuffer();
        this.sourceModel3 = ((BufferedImage) srcC[1]).getSampleModel();
        this.sourceBuffer3 = ((BufferedImage) srcC[1]).getRaster().getDataBuffer();
        this.sourceModel4 = ((BufferedImage) srcD[1]).getSampleModel();
        this.sourceBuffer4 = ((BufferedImage) srcD[1]).getRaster().getDataBuffer();
        // The destination needs at least three bands, since run writes bands 0, 1 and 2 at each
        // position.
        this.outputModel = destination.getSampleModel();
        this.outputBuffer = destination.getRaster().getDataBuffer();
        this.fallback = offset;
        this.scale = range;
        this.weight = amount;
        this.upperLimit = maxValue;
        this.gammaA = weight1;
        this.limitA = factor1;
        this.divisorA = scale1;
        this.mixA = mix1;
        this.mixB = mix2;
        this.mixC = mix3;
        this.weightA = contrast1;
        this.coeffA2 = balance1;
        this.coeffA3 = bias1;
        this.limitB = weight2;
        this.divisorB = scale2;
        this.mixD = mix4;
        this.mixE = mix5;
        this.mixF = mix6;
        this.weightB = contrast2;
        this.coeffB2 = balance2;
        this.factorB = bias2;
        this.limitC = weight3;
        this.divisorC = scale3;
        this.mixG = mix7;
        this.mixH = mix8;
        this.mixI = mix9;
        this.weightC = contrast3;
        this.coeffC2 = balance3;
        this.factorC = bias3;
        this.limitD = weight4;
        this.divisorD = scale4;
        this.mixJ = mix10;
        this.mixK = mix11;
        this.mixL = mix12;
        this.weightD = contrast4;
        this.coeffD2 = balance4;
    }

    @Override
    public void run() {
        // Mode 0 averages the four limits; for example, 0.2, 0.4, 0.6 and 0.8 give 0.5. Other
        // modes use the fallback from the constructor.
        float norm;
        if (blendMode == 0) {
            norm = (limitA + limitB + limitC + limitD) / 4.0F;
        } else {
            norm = fallback;
        }
        // These per-source constants don't depend on the sample, so they are computed once before
        // the loops. A zero divisor or limit gives an infinite or NaN float rather than an
        // exception.
        float xw = gammaA * limitA;
        float xw2 = coeffA3 * limitB;
        float xw3 = factorB * limitC;
        float xw4 = factorC * limitD;
        float b = scale / divisorA;
        float gb = scale / divisorB;
        float rb = scale / divisorC;
        float bb = scale / divisorD;
        float ra = norm / limitA;
        float ga = norm / limitB;
        float ba = norm / limitC;
        float ya = norm / limitD;
        float[] rgb = new float[3];
        // check for interruption every 50 rows
        int j = startIndex + 50;
        // Modes 3 and 4 turn on the scale ratio, modes 2 and 4 the base ratio, and modes 0 and 1
        // use neither.
        boolean applyScaleRatio = (blendMode == 3 || blendMode == 4);
        boolean applyBaseRatio = (blendMode == 2 || blendMode == 4);
        // k is norm floored at zero, and l is norm less eight times scale, floored at zero; for
        // example, norm 0.05 and scale 0.01 give k 0.05 and l 0, because 0.05 - 0.08 is negative.
        // Both are only passed to adjustChroma.
        float k = (norm < 0.0F) ? 0.0F : norm;
        float l = (norm - 8.0F * scale < 0.0F) ? 0.0F : (norm - 8.0F * scale);
        // i is the row (y) and c the column (x) handed to getSampleFloat and setSample.
        for (int i = startIndex; i < rangeEnd; i++) {
            for (int c = 0; c < channelCount; c++) {
                // The check sits in the inner loop but compares the row, and j moves 50 rows ahead
                // after each check, so it runs once at column 0 of every 50th row. On interrupt
                // the flag is cleared and the remaining positions are left unwritten.
                if (i >= j) {
                    if (Thread.interrupted())
                        return;
                    j += 50;
                }
                float A = sourceModel1.getSampleFloat(c, i, 0, sourceBuffer1);
                float B = sourceModel2.getSampleFloat(c, i, 0, sourceBuffer2);
                float C = sourceModel3.getSampleFloat(c, i, 0, sourceBuffer3);
                float D = sourceModel4.getSampleFloat(c, i, 0, sourceBuffer4);
                // A position where all four samples are exactly zero is skipped, so the
                // destination keeps its existing values there.
                if (A != 0.0F || B != 0.0F || C != 0.0F || D != 0.0F) {
                    // Each sample goes through scaleAboveOffset with its own product offset and
                    // weight before the mix steps.
                    float sa = ColorMath.scaleAboveOffset(A, xw, weightA);
                    float sb = ColorMath.scaleAboveOffset(B, xw2, weightB);
                    float sc = ColorMath.scaleAboveOffset(C, xw3, weightC);
                    float sd = ColorMath.scaleAboveOffset(D, xw4, weightD);
                    // For each source, the three calls with its three mix values give its shares
                    // of bands 0, 1 and 2. The short call gives the extra value used only for
                    // correction. A, B, C and D are overwritten with their first share.
                    A = ColorMath.applyScaleAndOffset(sa, mixA, applyScaleRatio, b, applyBaseRatio, ra, limitA, norm);
                    float a1 = ColorMath.applyScaleAndOffset(sa, mixB, applyScaleRatio, b, applyBaseRatio, ra, limitA, norm);
                    float a2 = ColorMath.applyScaleAndOffset(sa, mixC, applyScaleRatio, b, applyBaseRatio, ra, limitA, norm);
                    float af = ColorMath.applyScaleAndOffsetShort(sa, applyScaleRatio, b, applyBaseRatio, ra, limitA, norm);
                    B = ColorMath.applyScaleAndOffset(sb, mixD, applyScaleRatio, gb, applyBaseRatio, ga, limitB, norm);
                    float b1 = ColorMath.applyScaleAndOffset(sb, mixE, applyScaleRatio, gb, applyBaseRatio, ga, limitB, norm);
                    float b2 = ColorMath.applyScaleAndOffset(sb, mixF, applyScaleRatio, gb, applyBaseRatio, ga, limitB, norm);
                    float bf = ColorMath.applyScaleAndOffsetShort(sb, applyScaleRatio, gb, applyBaseRatio, ga, limitB, norm);
                    C = ColorMath.applyScaleAndOffset(sc, mixG, applyScaleRatio, rb, applyBaseRatio, ba, limitC, norm);
                    float c1 = ColorMath.applyScaleAndOffset(sc, mixH, applyScaleRatio, rb, applyBaseRatio, ba, limitC, norm);
                    float c2 = ColorMath.applyScaleAndOffset(sc, mixI, applyScaleRatio, rb, applyBaseRatio, ba, limitC, norm);
                    float cf = ColorMath.applyScaleAndOffsetShort(sc, applyScaleRatio, rb, applyBaseRatio, ba, limitC, norm);
                    D = ColorMath.applyScaleAndOffset(sd, mixJ, applyScaleRatio, bb, applyBaseRatio, ya, limitD, norm);
                    float d1 = ColorMath.applyScaleAndOffset(sd, mixK, applyScaleRatio, bb, applyBaseRatio, ya, limitD, norm);
                    float d2 = ColorMath.applyScaleAndOffset(sd, mixL, applyScaleRatio, bb, applyBaseRatio, ya, limitD, norm);
                    float df = ColorMath.applyScaleAndOffsetShort(sd, applyScaleRatio, bb, applyBaseRatio, ya, limitD, norm);
                    // norm is added once to each of the three sums.
                    rgb[0] = A + B + C + D + norm;
                    rgb[1] = a1 + b1 + c1 + d1 + norm;
                    rgb[2] = a2 + b2 + c2 + d2 + norm;
                    // The correction level sums each source's extra value plus norm, times that
                    // source's coeff. rgb is read again after the call, so any change adjustChroma
                    // makes to it in place is what gets clamped.
                    if (useCorrection)
                        ColorMath.adjustChroma(rgb, (af + norm) * coeffA2 + (bf + norm) * coeffB2 + (cf + norm) * coeffC2 + (df + norm)
                                * coeffD2, weight, k, l, scale);
                    // The three clamped sums go to bands 0, 1 and 2 at the same (c, i) position
                    // that was read.
                    outputModel.setSample(c, i, 0, clamp(rgb[0], upperLimit), outputBuffer);
                    outputModel.setSample(c, i, 1, clamp(rgb[1], upperLimit), outputBuffer);
                    outputModel.setSample(c, i, 2, clamp(rgb[2], upperLimit), outputBuffer);
                }
            }
        }
    }

    /**
     * Applies the ceiling first, then the floor; with m 2, the value 2.5 gives 2 and -1 gives 0. A
     * NaN fails both comparisons and is returned unchanged.
     */
    private float clamp(float c, float m) {
        float c2 = (c > m) ? m : c;
        return (c2 < 0.0F) ? 0.0F : c2;
    }
}
