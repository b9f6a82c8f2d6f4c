package com.dalrivio.astropixelprocessor;

import java.awt.image.ShortLookupTable;

/**
 * Builds 16-bit lookup tables for an sRGB tone curve and a gamma tone curve.
 */
public final class ToneCurves {

    // 16-bit = 65535
    private static final int max16bit = 65535;

    /**
     * Each value should be between: 0 and 65535
     */
    private static ShortLookupTable srgbTable;

    /**
     * Each value should be between: 0 and 65535
     */
    private static ShortLookupTable gammaTable;

    public void initTables() {

        // 16-bit sRGB tone curve
        srgbTable = buildSrgbTable();

        // 16-bit gamma tone curve
        gammaTable = buildGammaTable();

    }

    /**
     *
     * sRGB Transformation
     *
     * curve(i) = UINT16_MAX * SRGBF(i / UINT16_MAX)
     * SRGBF(u) = ((u <= 0.00304) ? 12.92 * u : 1.055 * (pow(u, 1 / 2.4)) - 0.055)
     *
     * For each input value of i, it converts to a normalized value u (i
     * converted to a double between 0 and 1). If the u is less than or equal to
     * 0.00304, then the output value is 12.92 times u. Else, the output value
     * is (1.055 times (u raised to the power of 1/2.4)) - 0.055). The output is
     * then multiplied by UINT16_MAX and truncated to an integer.
     */
    private ShortLookupTable buildSrgbTable() {

        // 65536 entries, one for each 16-bit input from 0 to 65535.
        final short[] linearArray = new short[65535 + 1];

        for (int i = 0; i < linearArray.length; i++) {

            double curveValue;
            double u = (double) i / (double) max16bit;

            // Example: i = 199 gives u ≈ 0.0030365, which is in the linear part, so the entry is
            // 12.92 × 199 ≈ 2571.
            if (u <= 0.00304) {
                curveValue = 12.92 * u;
            } else if (u > 0.00304) {
                curveValue = 1.055 * (power(u, 1.0 / 2.4)) - 0.055;
            } else {
                curveValue = u;
            }

            // Values above 32767 wrap to negative shorts, but the stored bit pattern is still the
            // unsigned 16-bit value.
            linearArray[i] = (short) (curveValue * max16bit);

        }

        return new ShortLookupTable(0, linearArray);

    }

    /*
     * Gamma curve
     *
     * curve(i) = UINT16_MAX * pow(i / UINT16_MAX, 0.454706)
     *
     * For each input value of i, it converts to a normalized value u (i
     * converted to a double between 0 and 1). The output value is u raised to
     * the power of 0.454706. The output is then multiplied by UINT16_MAX and
     * truncated to an integer.
     */
    private ShortLookupTable buildGammaTable() {

        final short[] linearArray = new short[65535 + 1];

        for (int i = 0; i < linearArray.length; i++) {

            double curveValue;
            double u = (double) i / (double) max16bit;

            // Example: i = 32768 gives u ≈ 0.5 and an entry of about 47,800. At i = 0, power
            // returns 0.
            curveValue = power(u, 0.454706);

            linearArray[i] = (short) (curveValue * max16bit);

        }

        return new ShortLookupTable(0, linearArray);

    }

    /**
     * Computed as exp(b · ln a). For a = 0 and a positive b, ln gives negative infinity, so the
     * result is 0.
     */
    private static double power(final double a, final double b) {
        return Math.exp(Math.log(a) * b);
    }

}
