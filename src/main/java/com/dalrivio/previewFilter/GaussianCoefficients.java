package com.dalrivio.previewFilter;

/**
 * <p>
 * This class holds the {@code scale} and recursive filter coefficients
 * ({@code coefficient1}, {@code coefficient2}, {@code coefficient3}) used by
 * the
 * Young–van Vliet IIR approximation to the Gaussian blur.
 * </p>
 *
 * <p>
 * The fields are computed in {@link #computeCoefficients(float)}. Values of
 * sigma below a minimum (0.5) are clamped internally.
 * </p>
 *
 * <h2>Notes</h2>
 * <ul>
 * <li>Intermediate calculations use double precision.</li>
 * <li>The resulting coefficients are stored as {@code float}.</li>
 * </ul>
 */
public final class GaussianCoefficients {

    /**
     * The normalization scale, {@code 1 - (coefficient1 + coefficient2 + coefficient3)}.
     */
    float scale;

    /**
     * First feedback coefficient.
     */
    float coefficient1;

    /**
     * Second feedback coefficient.
     */
    float coefficient2;

    /**
     * Third feedback coefficient.
     */
    float coefficient3;

    /**
     * Compute the IIR coefficients for the Young–van Vliet Gaussian
     * approximation
     * given a standard-deviation {@code sigma}.
     *
     * <p>
     * Implementation notes:
     * <ul>
     * <li>If the caller supplies a sigma smaller than 0.5 it is clamped to
     * 0.5.</li>
     * <li>Intermediate arithmetic is performed with {@code double}; final
     * coefficients are cast to {@code float} and written into the instance
     * fields.</li>
     * </ul>
     *
     * @param sigma
     *              the Gaussian standard deviation
     */
    void computeCoefficients(float sigma) {

        double lSigma;
        final double a0;
        final double c0;
        final double c1;
        final double den0;
        final double den1;
        final double den2;
        final double den3;
        final double y1;
        final double y2;
        final double y3;

        // The clamp keeps q positive. At 0.5 the sqrt form gives about 0.115, and without the
        // clamp q would fall to zero near sigma 0.31.
        if (sigma < 0.5) {
            lSigma = 0.5;
        } else {
            lSigma = sigma;
        }

        // Below 2.5 the sqrt form applies, and its argument stays positive there: at 2.5, 1 -
        // 0.26891 * 2.5 is about 0.33. At 2.5 the linear form gives about 1.50.
        if (lSigma >= 2.5) {
            a0 = 0.98711 * lSigma - 0.9633;
        } else {
            a0 = 3.97156 - 4.14554 * Math.sqrt(1 - 0.26891 * lSigma);
        }

        // c0 and c1 are q squared and cubed, shared by the denominator and the three feedback
        // terms.
        c0 = a0 * a0;
        c1 = a0 * c0;

        den0 = 1.57825 + 2.44413 * a0 + 1.4281 * c0 + 0.422205 * c1;
        y1 = 2.44413 * a0 + 2.85619 * c0 + 1.26661 * c1;
        y2 = -(1.4281 * c0 + 1.26661 * c1);
        y3 = 0.422205 * c1;

        den1 = y1 / den0;
        den2 = y2 / den0;
        den3 = y3 / den0;

        coefficient1 = (float) den1;
        coefficient2 = (float) den2;
        coefficient3 = (float) den3;

        // Because scale comes from the float coefficients, scale plus the three sums to 1 in
        // float, so a constant input passes with unit gain.
        scale = 1 - (coefficient1 + coefficient2 + coefficient3);

    }
}
