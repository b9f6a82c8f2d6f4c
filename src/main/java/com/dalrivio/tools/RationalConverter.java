/*
 * Turns a double into a ratio with the fixed denominator 100000, truncating the scaled value
 * toward zero. For example, 1.234567 becomes 123456/100000.
 */
package com.dalrivio.tools;

import org.apache.commons.imaging.common.RationalNumber;

public class RationalConverter {
    
    public static final double rationalPrecison = 100000;
    
    public static long[] toLongRatio(double _v) {
        long[] buff = new long[2];
            buff[0] = (long) (_v * RationalConverter.rationalPrecison);
            buff[1] = (long) RationalConverter.rationalPrecison;
        return buff;
    }
    
    
    public static RationalNumber toRationalNumber(double _v) {
        // The int casts clamp at the int range, so any input above 21474.83647 gives the numerator
        // 2147483647.
        return new RationalNumber(
            (int) (_v * RationalConverter.rationalPrecison),
            (int) RationalConverter.rationalPrecison);
    }
}
