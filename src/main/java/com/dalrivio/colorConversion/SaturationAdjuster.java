/*
 * Scales an RGB triple in 0..1 away from its luma, in place, by a factor derived from the channel
 * spread and the given limit.
 */
package com.dalrivio.colorConversion;

public class SaturationAdjuster {

public static void adjustSaturation(double[] rgb, double saturationLimit){
        
        double r = rgb[0];
        double g = rgb[1];
        double b = rgb[2];
        
        double maximum = Math.max(r, Math.max(g, b));
        double minimum = Math.min(r, Math.min(g, b));
        double delta = maximum - minimum;

        // Grey input, with all channels equal, is returned unchanged, which also avoids dividing
        // by zero.
        if(delta <= 0) return;

        // Equals 1 + limit*(1-delta)/delta; e.g. delta 0.5 and limit 0.2 give 1.2.
        double targetSaturation = (delta + saturationLimit * (1 - delta)) / delta;


        // Same luma weights as row 0 of HclColorSpace's forward matrix.
        double Y = 0.7154 * g  + 0.2125 * r + 0.0721 * b;

        r = Y + targetSaturation * (r - Y);
        g = Y + targetSaturation * (g - Y);
        b = Y + targetSaturation * (b - Y);

        
        r = r > 1 ? 1 : r < 0 ? 0 : r;
        g = g > 1 ? 1 : g < 0 ? 0 : g;
        b = b > 1 ? 1 : b < 0 ? 0 : b;
        rgb[0] = r;
        rgb[1] = g;
        rgb[2] = b;
    }

}
