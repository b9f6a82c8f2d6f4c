package com.dalrivio.tools;

/**
 * Rounds values to five decimal places by truncation, after nudging them
 * 1e-6 away from zero (up for positive values, down for others).
 */

public class RoundingUtil {
    
    public static double roundToPrecision(double _v) {
        double buff = 0;
        
        if (_v > 0) {
            buff = _v + 1e-06;
        } else {
            buff = _v - 1e-06;
        }
        
        // The cast to long truncates toward zero. For example, 0.123459 plus 1e-6 is 0.123460,
        // which becomes 12346 and then 0.12346. Zero takes the else branch and still comes out as
        // 0.
        buff = ((long)(buff * 100000.0))/100000.0;
        return buff;
    }
    
    public static float roundToPrecision(float _v) {
        float buff = 0;
        
        if (_v > 0) {
            buff = _v + 1e-06F;
        } else {
            buff = _v - 1e-06F;
        }
        
        // A float carries about seven significant digits, so from 100 upward the fifth decimal is
        // not exact.
        buff = ((long)(buff * 100000.0F))/100000.0F;
        return buff;
    }
}
