/*
 * Static, stateless helpers for the LNC fits. They provide clamps that bound a value to a band
 * around a centre, a factor that grows as a fit has fewer points per coefficient, and a piecewise
 * weight that rises for values below a reference and drops to zero above a limit. The kappa
 * constants set the band half-width in units of K.
 */
package com.dalrivio.localNormalizationCorrection;

import com.dalrivio.tools.PowerUtil;

public class LncMath {
    private static final double epsilon = 0.0000001;
    private static final double maxWeight = 1000000;
    public static final double offsetOfFrameParametersWeight = 0.00000001;
    public static final double gradientWeightFactor = 0.001;
    public static final double samplePointsKappaLowMatching = 32.0;
    public static final double samplePointsKappaHighMatching = 32.0;
    public static final double samplePointsKappaLowGradient = 32.0;
    public static final double samplePointsKappaHighGradient = 32.0;

    /**
     * Caps value at sigma + 32 * K: for sigma 100 and K 2, anything above 164 becomes 164. The min
     * variants floor at sigma - 32 * K the same way.
     */
    public static double clampMaxMatching(double value, double sigma, double K) {
        double newValue = value;
        double offset = samplePointsKappaHighMatching * K;
        if (newValue > sigma + offset) {
            newValue = sigma + offset;
        }
        return newValue;
    }

    public static double clampMinMatching(double value, double sigma, double K) {
        double newValue = value;
        double offset = samplePointsKappaLowMatching * K;
        if (newValue < sigma - offset) {
            newValue = sigma - offset;
        }
        return newValue;
    }

    public static double clampMaxGradient(double value, double sigma, double K) {
        double newValue = value;
        double offset = samplePointsKappaHighGradient * K;
        if (newValue > sigma + offset) {
            newValue = sigma + offset;
        }
        return newValue;
    }

    public static double clampMinGradient(double value, double sigma, double K) {
        double newValue = value;
        double offset = samplePointsKappaLowGradient * K;
        if (newValue < sigma - offset) {
            newValue = sigma - offset;
        }
        return newValue;
    }

    /**
     * Returns 3.16 divided by points per coefficient, kept within [1, 10]. 100 points for 6 params
     * gives 0.19 and returns 1; 10 points for 18 params gives about 5.7; 0 points gives infinity
     * and returns 10.
     */
    public static double computeScaleFactor(int totalPoints, int numParams) {
        double pointsPerCoeff = (double) totalPoints / numParams;
        double overdetermination = 3.16 / pointsPerCoeff;
        double s_fac = overdetermination;
        if (s_fac < 1) s_fac = 1;
        else if (s_fac > 10) s_fac = 10;
        return s_fac;
    }

    /**
     * t is 1 at ornct and rises to 2 at lowcnstr, going higher for lower x. Above ornct it falls
     * linearly to 0 at highcnstr, and any t under epsilon there, including everything at or beyond
     * highcnstr, returns exactly 0. Otherwise the PowerUtil.power result with exponent 8 is
     * clamped to [1e-7, 1e6].
     */
    public static double computeWeight(double x, double ornct, double lowcnstr, double highcnstr) {
        double weight, t;
        if (x <= ornct) {
            t = (ornct - x) / (ornct - lowcnstr);
            t += 1.0;
        } else {
            t = 1.0 - (x - ornct) / (highcnstr - ornct);
            if (t < epsilon) return 0;
        }
        t = PowerUtil.power(t, 8.0);
        weight = t;
        if (weight > maxWeight) weight = maxWeight;
        else if (weight < epsilon) weight = epsilon;
        return weight;
    }
}
