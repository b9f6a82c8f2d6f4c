/*
 * Turns four planar float arrays into one interleaved three-channel float array for a slice of
 * indices, packaged as a Runnable so that each slice can be handed to its own thread. The
 * constructor resolves the mode string to a number from 0 to 4 and stores the per-source limits,
 * divisors, mixes and weights. run derives the per-source constants once. For each index it then
 * shapes every source with ColorMath.scaleAboveOffset and spreads it into three channel terms with
 * ColorMath.applyScaleAndOffset. It sums those terms, optionally passes the sums through
 * ColorMath.adjustChroma, and clamps them into output. Sources are only read, and output is
 * written only at slots 3*i to 3*i+2 for i in the range, so runs over disjoint ranges write
 * disjoint parts of output.
 */
package com.dalrivio.combineRGB;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

/**
 * Fills output for indices [rangeStart, rangeEnd) from four planar sources. It writes three
 * interleaved values per index starting at i*3, so output needs at least 3*rangeEnd elements.
 */
public class FourSourceFloatCombiner implements Runnable {
    /**
     * Inclusive start of the index range; if it is not below rangeEnd, run writes nothing.
     */
    private final int rangeStart;
    private final int rangeEnd;
    /**
     * 0 selects the averaged norm, 2 and 4 enable the base ratio, and 3 and 4 enable the scale
     * ratio; 1 enables neither.
     */
    private final int blendMode;
    private final boolean useCorrection;
    private final float[] firstChannel;
    private final float[] secondChannel;
    private final float[] thirdChannel;
    private final float[] fourthChannel;
    private final float[] output;
    /**
     * Used as norm in every mode except 0.
     */
    private final float fallback;
    /**
     * Divided by each source divisor, and also sets l as norm minus eight times this value, which
     * is passed to adjustChroma.
     */
    private final float scale;
    /**
     * Read only as an argument to adjustChroma, so it has no effect unless useCorrection is true.
     */
    private final float weight;
    /**
     * Upper bound applied by clamp to every written value.
     */
    private final float upperLimit;

    /**
     * Multiplied by limitA to give the offset of the first source.
     */
    final float gammaA;
    /**
     * Each limit is used three ways: in the mode 0 mean, as the base of an offset, and as the
     * denominator of norm divided by limit.
     */
    final float limitA;
    final float divisorA;
    /**
     * mixA, mixB and mixC weigh the first source's contribution to output channels 0, 1 and 2
     * respectively.
     */
    final float mixA;
    final float mixB;
    final float mixC;
    final float weightA;
    /**
     * Weighs the first source's short term in the correction argument.
     */
    final float coeffA2;
    /**
     * Multiplies limitB, so it sets the offset of the second source, not the first.
     */
    final float coeffA3;

    final float limitB;
    final float divisorB;
    final float mixD;
    final float mixE;
    final float mixF;
    final float weightB;
    final float coeffB2;
    /**
     * Multiplies limitC and so sets the third source's offset.
     */
    final float factorB;

    final float limitC;
    final float divisorC;
    final float mixG;
    final float mixH;
    final float mixI;
    final float weightC;
    final float coeffC2;
    /**
     * Multiplies limitD and so sets the fourth source's offset.
     */
    final float factorC;

    final float limitD;
    final float divisorD;
    final float mixJ;
    final float mixK;
    final float mixL;
    final float weightD;
    final float coeffD2;

    /**
     * Arguments are stored by position, not by name: for example weight1 becomes gammaA, factor1
     * becomes limitA and bias1 becomes coeffA3. The arrays are kept by reference and their lengths
     * are not checked here; a short array fails only when run reads or writes past its end.
     */
    public FourSourceFloatCombiner(int startIndex, int endIndex, String mode, boolean correct,
            float[] srcA, float[] srcB, float[] srcC, float[] srcD, float[] destination,
            float offset, float range, float amount, float maxValue, float weight1, float factor1, float scale1,
            float mix1, float mix2, float mix3, float contrast1, float balance1, float bias1, float weight2,
            float scale2, float mix4, float mix5, float mix6, float contrast2, float balance2, float bias2,
            float weight3, float scale3, float mix7, float mix8, float mix9, float contrast3, float balance3,
            float bias3, float weight4, float scale4, float mix10, float mix11, float mix12, float contrast4,
            float balance4) {
        rangeStart = startIndex;
        rangeEnd = endIndex;
        // Any unmatched mode string falls through to mode 4. A null mode throws
        // NullPointerException.
        if (mode.equals(AstroPixelProcessor.combineModes[0])) {
            blendMode = 0;
        } else if (mode.equals(AstroPixelProcessor.combineModes[1])) {
            blendMode = 1;
        } else if (mode.equals(AstroPixelProcessor.combineModes[2])) {
            blendMode = 2;
        } else if (mode.equals(AstroPixelProcessor.combineModes[3])) {
            blendMode = 3;
        } else {
            blendMode = 4;
        }
        useCorrection = correct;
        firstChannel = srcA;
        secondChannel = srcB;
        thirdChannel = srcC;
        fourthChannel = srcD;
        output = destination;
        fallback = offset;
        scale = range;
        weight = amount;
        upperLimit = maxValue;
        gammaA = weight1;
        limitA = factor1;
        divisorA = scale1;
        mixA = mix1;
        mixB = mix2;
        mixC = mix3;
        weightA = contrast1;
        coeffA2 = balance1;
        coeffA3 = bias1;
        limitB = weight2;
        divisorB = scale2;
        mixD = mix4;
        mixE = mix5;
        mixF = mix6;
        weightB = contrast2;
        coeffB2 = balance2;
        factorB = bias2;
        limitC = weight3;
        divisorC = scale3;
        mixG = mix7;
        mixH = mix8;
        mixI = mix9;
        weightC = contrast3;
        coeffC2 = balance3;
        factorC = bias3;
        limitD = weight4;
        divisorD = scale4;
        mixJ = mix10;
        mixK = mix11;
        mixL = mix12;
        weightD = contrast4;
        coeffD2 = balance4;
    }

    @Override
    public void run() {
        float norm;
        if (blendMode == 0) {
            // Mode 0 uses the mean of the four limits as norm; all other modes use fallback.
            norm = (limitA + limitB + limitC + limitD) / 4.0F;
        } else {
            norm = fallback;
        }
        // For example, gammaA 2 with limitA 0.1 gives an offset of 0.2 for the first source.
        float xw = gammaA * limitA;
        float xw2 = coeffA3 * limitB;
        float xw3 = factorB * limitC;
        float xw4 = factorC * limitD;
        // A zero divisor or limit gives Infinity or NaN rather than an exception.
        float b = scale / divisorA;
        float gb = scale / divisorB;
        float rb = scale / divisorC;
        float bb = scale / divisorD;
        float ra = norm / limitA;
        float ga = norm / limitB;
        float ba = norm / limitC;
        float ya = norm / limitD;

        // A single buffer is reused for every index; it holds the three sums, is passed to
        // adjustChroma, and is then read back for clamping.
        float[] rgb = new float[3];
        // check for interruption every 100000 pixels
        int j = rangeStart + 100000;
        // Both flags are fixed for the whole run, so the per-index calls take the same branches in
        // ColorMath every time.
        boolean applyScaleRatio = (blendMode == 3 || blendMode == 4);
        boolean applyBaseRatio = (blendMode == 2 || blendMode == 4);
        // For example, norm 0.1 with scale 0.01 gives k = 0.1 and l = 0.02. A negative norm makes
        // both zero.
        float k = (norm < 0.0F) ? 0.0F : norm;
        float l = (norm - 8.0F * scale < 0.0F) ? 0.0F : (norm - 8.0F * scale);

        for (int i = rangeStart; i < rangeEnd; i++) {
            // Checks happen every 100000 indices after rangeStart. Thread.interrupted clears the
            // flag, and the unprocessed indices stay unwritten.
            if (i >= j) {
                if (Thread.interrupted())
                    return;
                j += 100000;
            }
            float R = firstChannel[i];
            float G = secondChannel[i];
            float B = thirdChannel[i];
            float A = fourthChannel[i];
            // All-zero indices are skipped and their output slots are left untouched.
            if (R != 0.0F || G != 0.0F || B != 0.0F || A != 0.0F) {
                // Each source is shaped against its own offset and weight before any mixing.
                float sr = ColorMath.scaleAboveOffset(R, xw, weightA);
                float sg = ColorMath.scaleAboveOffset(G, xw2, weightB);
                float sb = ColorMath.scaleAboveOffset(B, xw3, weightC);
                float sa = ColorMath.scaleAboveOffset(A, xw4, weightD);
                // Each source yields three mix-weighted terms, one per output channel, plus a
                // short variant that feeds only the correction argument.
                R = ColorMath.applyScaleAndOffset(sr, mixA, applyScaleRatio, b, applyBaseRatio, ra, limitA, norm);
                float r1 = ColorMath.applyScaleAndOffset(sr, mixB, applyScaleRatio, b, applyBaseRatio, ra, limitA, norm);
                float r2 = ColorMath.applyScaleAndOffset(sr, mixC, applyScaleRatio, b, applyBaseRatio, ra, limitA, norm);
                float rf = ColorMath.applyScaleAndOffsetShort(sr, applyScaleRatio, b, applyBaseRatio, ra, limitA, norm);
                G = ColorMath.applyScaleAndOffset(sg, mixD, applyScaleRatio, gb, applyBaseRatio, ga, limitB, norm);
                float g1 = ColorMath.applyScaleAndOffset(sg, mixE, applyScaleRatio, gb, applyBaseRatio, ga, limitB, norm);
                float g2 = ColorMath.applyScaleAndOffset(sg, mixF, applyScaleRatio, gb, applyBaseRatio, ga, limitB, norm);
                float gf = ColorMath.applyScaleAndOffsetShort(sg, applyScaleRatio, gb, applyBaseRatio, ga, limitB, norm);
                B = ColorMath.applyScaleAndOffset(sb, mixG, applyScaleRatio, rb, applyBaseRatio, ba, limitC, norm);
                float b1 = ColorMath.applyScaleAndOffset(sb, mixH, applyScaleRatio, rb, applyBaseRatio, ba, limitC, norm);
                float b2 = ColorMath.applyScaleAndOffset(sb, mixI, applyScaleRatio, rb, applyBaseRatio, ba, limitC, norm);
                float bf = ColorMath.applyScaleAndOffsetShort(sb, applyScaleRatio, rb, applyBaseRatio, ba, limitC, norm);
                A = ColorMath.applyScaleAndOffset(sa, mixJ, applyScaleRatio, bb, applyBaseRatio, ya, limitD, norm);
                float a1 = ColorMath.applyScaleAndOffset(sa, mixK, applyScaleRatio, bb, applyBaseRatio, ya, limitD, norm);
                float a2 = ColorMath.applyScaleAndOffset(sa, mixL, applyScaleRatio, bb, applyBaseRatio, ya, limitD, norm);
                float af = ColorMath.applyScaleAndOffsetShort(sa, applyScaleRatio, bb, applyBaseRatio, ya, limitD, norm);
                // norm is added once per channel, not once per source; four terms of 0.1 with norm
                // 0.05 give 0.45.
                rgb[0] = R + G + B + A + norm;
                rgb[1] = r1 + g1 + b1 + a1 + norm;
                rgb[2] = r2 + g2 + b2 + a2 + norm;
                if (useCorrection) {
                    // Each short term is shifted by norm before its coefficient is applied. The
                    // correction works on the sums before clamping.
                    float cc = (rf + norm) * coeffA2 + (gf + norm) * coeffB2 + (bf + norm) * coeffC2 + (af + norm) * coeffD2;
                    ColorMath.adjustChroma(rgb, cc, weight, k, l, scale);
                }
                // The output layout is interleaved, so index 10 writes slots 30, 31 and 32.
                int idx = i * 3;
                output[idx] = clamp(rgb[0], upperLimit);
                output[idx + 1] = clamp(rgb[1], upperLimit);
                output[idx + 2] = clamp(rgb[2], upperLimit);
            }
        }
    }

    /**
     * Capping comes before flooring, so a negative m gives 0, and NaN is returned as is.
     */
    private float clamp(float c, float m) {
        float c2 = (c > m) ? m : c;
        return (c2 < 0.0F) ? 0.0F : c2;
    }
}
