/*
 * Inverts HclColorSpace.toHcl: hue and inner radius become the two chroma coordinates again, luma
 * is copied, and the inverse matrix yields RGB clamped to 0..max. HclColorSpace.initialize must
 * have been called first.
 */
package com.dalrivio.colorConversion;

import com.dalrivio.algebra.VectorMath;

public class HclToRgb {

private static double clamp(double value, double max) {
        if (value > max) {
            value = max;
        } else if (value < 0) {
            value = 0;
        }
        return value;
    }
    
public static void convert(double[] hcl, double[] alpha, double[] rgb, double max){
        
        
        // Hue -1 marks grey, so both chroma coordinates are zeroed.
        if(hcl[0] == -1){
            alpha[0] = hcl[2];
            alpha[1] = 0;
            alpha[2] = 0;

            VectorMath.multiply(HclColorSpace.inverseMatrix, alpha, rgb);

            rgb[0] = HclToRgb.clamp(rgb[0], max);
            rgb[1] = HclToRgb.clamp(rgb[1], max);
            rgb[2] = HclToRgb.clamp(rgb[2], max);
            return;
        }

        // Same sector angle as in toHcl; for hues 0..360 it stays between 60 and 120 degrees, so
        // the sine is at least sqrt(3)/2 and the division is defined. E.g. hue 0 with inner radius
        // 1 gives magnitude 1.
        double phi = (120 - (hcl[0] - (60.0 * (int) Math.floor(hcl[0] / 60)))) / 180 * Math.PI;
        double magnitude = (Math.sqrt(3) * hcl[1]) / (2 * Math.sin(phi));
        double theta = hcl[0] / 180 * Math.PI;

        alpha[0] = hcl[2];
        alpha[1] = magnitude * Math.cos(theta);
        // Negated to match the mirroring toHcl applies when the second chroma coordinate is
        // positive.
        alpha[2] = - magnitude * Math.sin(theta);

        VectorMath.multiply(HclColorSpace.inverseMatrix, alpha, rgb);

        rgb[0] = HclToRgb.clamp(rgb[0], max);
        rgb[1] = HclToRgb.clamp(rgb[1], max);
        rgb[2] = HclToRgb.clamp(rgb[2], max);
               
    }
}
