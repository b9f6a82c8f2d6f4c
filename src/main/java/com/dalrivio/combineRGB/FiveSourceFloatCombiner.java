/*
 * Combines five float source planes into an output array that holds three floats per index, over
 * the half-open index range from rangeStart up to rangeEnd. The constructor turns the mode name
 * into a number from 0 to 4 and stores per-source constants. run derives per-source factors once.
 * For each index where any source is non-zero, it passes each sample through ColorMath to get
 * three weighted shares and one extra value, sums them with norm, optionally hands the triple to
 * ColorMath.adjustChroma, and clamps it into output. Indices where all five sources are zero are
 * not written.
 */
package com.dalrivio.combineRGB;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

public class FiveSourceFloatCombiner implements Runnable {
    private final int rangeStart;
    private final int rangeEnd;
    private final int blendMode;
    private final boolean useCorrection;
    private final float[] firstChannel;
    private final float[] secondChannel;
    private final float[] thirdChannel;
    private final float[] fourthChannel;
    private final float[] fifthChannel;
    /**
     * Holds three floats per index, one triple after another, so it must be at least 3 * rangeEnd
     * long. The five source arrays are read at the plain index i and must be at least rangeEnd
     * long.
     */
    private final float[] output;
    private final float fallback;
    private final float scale;
    private final float weight;
    /**
     * Ceiling for every written value. clamp also floors at zero, so a negative upperLimit gives 0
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

    final float mixM;

    final float limitE;
    final float divisorE;
    final float mixN;
    final float mixO;
    final float mixP;
    final float weightE;
    final float coeffE2;

    public FiveSourceFloatCombiner(int startIndex, int endIndex, String mode, boolean correct,
            float[] srcA, float[] srcB, float[] srcC, float[] srcD, float[] srcE, float[] destination,
            float offset, float range, float amount, float maxValue, float weight1, float factor1, float scale1,
            float mix1, float mix2, float mix3, float contrast1, float balance1, float bias1, float weight2,
            float scale2, float mix4, float mix5, float mix6, float contrast2, float balance2, float bias2,
            float weight3, float scale3, float mix7, float mix8, float mix9, float contrast3, float balance3,
            float bias3, float weight4, float scale4, float mix10, float mix11, float mix12, float contrast4,
            float balance4, float mix13, float weight5, float scale5, float mix14, float mix15, float mix16,
            float contrast5, float balance5) {
        rangeStart = startIndex;
        rangeEnd = endIndex;
        // Matched with equals against the first four entries of AstroPixelProcessor.combineModes.
        // Any other string falls to mode 4, and a null mode throws NullPointerException.
        if (mode.equals(AstroPixelProcessor.combineModes[0]))
            blendMode = 0;
        else if (mode.equals(AstroPixelProcessor.combineModes[1]))
            blendMode = 1;
        else if (mode.equals(AstroPixelProcessor.combineModes[2]))
            blendMode = 2;
        else if (mode.equals(AstroPixelProcessor.combineModes[3]))
            blendMode = 3;
        else
            blendMode = 4;
        useCorrection = correct;
        firstChannel = srcA;
        secondChannel = srcB;
        thirdChannel = srcC;
        fourthChannel = srcD;
        fifthChannel = srcE;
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
        mixM = mix13;
        limitE = weight5;
        divisorE = scale5;
        mixN = mix14;
        mixO = mix15;
        mixP = mix16;
        weightE = contrast5;
        coeffE2 = balance5;
    }

    @Override
    public void run() {
        // In mode 0 the level added to every output value is the mean of the five limits; for
        // example, limits 0.1, 0.2, 0.3, 0.4 and 0.5 give 0.3. Every other mode uses the fallback
        // passed to the constructor.
        float norm;
        if (blendMode == 0) {
            norm = (limitA + limitB + limitC + limitD + limitE) / 5.0F;
        } else {
            norm = fallback;
        }
        // These products and quotients don't depend on the pixel, so they are computed once here
        // rather than per index. A zero divisor or limit gives an infinite or NaN float, not an
        // exception.
        float xw = gammaA * limitA;
        float xw2 = coeffA3 * limitB;
        float xw3 = factorB * limitC;
        float xw4 = factorC * limitD;
        float xw5 = mixM * limitE;
        float b = scale / divisorA;
        float gb = scale / divisorB;
        float rb = scale / divisorC;
        float bb = scale / divisorD;
        float yb = scale / divisorE;
        // Ratio of norm to each source's limit, passed to ColorMath together with the
        // applyBaseRatio flag.
        float ra = norm / limitA;
        float ga = norm / limitB;
        float ba = norm / limitC;
        float ya = norm / limitD;
        float asum = norm / limitE;
        // One scratch triple is reused for every index. Each pixel's three values are fully
        // reassigned below before they are read.
        float[] rgb = new float[3];
        // check for interruption every 100000 pixels
        int j = rangeStart + 100000;
        // Modes 3 and 4 set applyScaleRatio, modes 2 and 4 set applyBaseRatio, and modes 0 and 1 set neither.
        boolean applyScaleRatio = (blendMode == 3 || blendMode == 4);
        boolean applyBaseRatio = (blendMode == 2 || blendMode == 4);
        // k is norm floored at zero, and l is norm less eight times scale, also floored at zero;
        // for example, norm 0.1 and scale 0.01 give k 0.1 and l 0.02. Both are only passed to
        // adjustChroma.
        float k = (norm < 0.0F) ? 0.0F : norm;
        float l = (norm - 8.0F * scale < 0.0F) ? 0.0F : (norm - 8.0F * scale);
        for (int i = rangeStart; i < rangeEnd; i++) {
            // Thread.interrupted clears the flag as it reads it. On interrupt the method returns
            // at once, leaving every index from i onward unwritten; otherwise j moves a further
            // 100000 ahead.
            if (i >= j) {
                if (Thread.interrupted())
                    return;
                j += 100000;
            }
            float R = firstChannel[i];
            float G = secondChannel[i];
            float B = thirdChannel[i];
            float A = fourthChannel[i];
            float Y = fifthChannel[i];
            // An index where all five inputs are exactly zero is skipped, so its output triple
            // keeps whatever the array already held.
            if (R != 0.0F || G != 0.0F || B != 0.0F || A != 0.0F || Y != 0.0F) {
                // Each source sample goes through scaleAboveOffset with its own product offset and
                // weight before the mix steps.
                float sr = ColorMath.scaleAboveOffset(R, xw, weightA);
                float sg = ColorMath.scaleAboveOffset(G, xw2, weightB);
                float sb = ColorMath.scaleAboveOffset(B, xw3, weightC);
                float sa = ColorMath.scaleAboveOffset(A, xw4, weightD);
                float sy = ColorMath.scaleAboveOffset(Y, xw5, weightE);
                // For each source, the three calls with its three mix values give its shares of
                // output values 0, 1 and 2. The short call gives the extra value used only for
                // correction. R, G, B, A and Y are overwritten with their first share.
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
                Y = ColorMath.applyScaleAndOffset(sy, mixN, applyScaleRatio, yb, applyBaseRatio, asum, limitE, norm);
                float y1 = ColorMath.applyScaleAndOffset(sy, mixO, applyScaleRatio, yb, applyBaseRatio, asum, limitE, norm);
                float y2 = ColorMath.applyScaleAndOffset(sy, mixP, applyScaleRatio, yb, applyBaseRatio, asum, limitE, norm);
                float yf = ColorMath.applyScaleAndOffsetShort(sy, applyScaleRatio, yb, applyBaseRatio, asum, limitE, norm);
                // norm is added once to each output value after the five shares are summed.
                rgb[0] = R + G + B + A + Y + norm;
                rgb[1] = r1 + g1 + b1 + a1 + y1 + norm;
                rgb[2] = r2 + g2 + b2 + a2 + y2 + norm;
                // The correction level sums each source's extra value plus norm, times that
                // source's coeff. rgb is read again after the call, so any change adjustChroma
                // makes to it in place is what gets clamped.
                if (useCorrection)
                    ColorMath.adjustChroma(rgb, (rf + norm) * coeffA2 + (gf + norm) * coeffB2 + (bf + norm) * coeffC2 + (af + norm)
                            * coeffD2 + (yf + norm) * coeffE2, weight, k, l, scale);
                // Index 5 writes output[15], output[16] and output[17].
                int idx = i * 3;
                output[idx] = clamp(rgb[0], upperLimit);
                output[idx + 1] = clamp(rgb[1], upperLimit);
                output[idx + 2] = clamp(rgb[2], upperLimit);
            }
        }
    }

    /**
     * Applies the ceiling first, then the floor; with m 1, the value 1.5 gives 1 and -0.2 gives 0.
     * A NaN fails both comparisons and is returned unchanged.
     */
    private float clamp(float c, float m) {
        float c2 = (c > m) ? m : c;
        return (c2 < 0.0F) ? 0.0F : c2;
    }
}
