/*
 * Stateless float helpers for colour arithmetic: a scale chain with optional zoom and background
 * stages, Rec. 709 luminance, a scale about an offset that leaves zero alone, and an in-place RGB
 * adjustment that rescales a triple about a pivot.
 */
package com.dalrivio.combineRGB;

public class ColorMath {

    /**
     * With both stages on, value 0.5, lutScale 2 and zoomScale 1.5 give 1.5; then pivot 0.1, scale
     * 2 and offset 0.3 give (1.5+0.1)*2-0.3 = 2.9.
     */
    public static float applyScaleAndOffset(final float value,
                                            final float lutScale,
                                            final boolean zoomActive,
                                            final float zoomScale,
                                            final boolean backgroundActive,
                                            final float backgroundScale,
                                            final float backgroundPivot,
                                            final float backgroundOffset) {

        float adjustedValue = value * lutScale;
        if (zoomActive) {
            adjustedValue *= zoomScale;
        }
        if (backgroundActive) {
            adjustedValue = ((adjustedValue + backgroundPivot) * backgroundScale) - backgroundOffset;
        }
        return adjustedValue;
    }

    /**
     * Same chain without the lutScale step; with both flags false the value comes back unchanged.
     */
    public static float applyScaleAndOffsetShort(final float value,
                                                 final boolean zoomActive,
                                                 final float zoomScale,
                                                 final boolean backgroundActive,
                                                 final float backgroundScale,
                                                 final float backgroundPivot,
                                                 final float backgroundOffset) {

        float adjustedValue = value;
        if (zoomActive) {
            adjustedValue *= zoomScale;
        }
        if (backgroundActive) {
            adjustedValue = ((adjustedValue + backgroundPivot) * backgroundScale) - backgroundOffset;
        }
        return adjustedValue;
    }

    public static float luminance(final float r, final float g, final float b) {
        return (0.2126f * r) + (0.7152f * g) + (0.0722f * b);
    }

    /**
     * Zero stays zero rather than becoming -scale*offset; any other value is scaled, so offset 0.1
     * and scale 2 map 0.6 to 1.0.
     */
    public static float scaleAboveOffset(final float value, final float offset, final float scale) {
        if (value == 0f) {
            return value;
        }
        return scale * (value - offset);
    }

    public static void adjustChroma(final float[] rgb,
                                    final float zoomScale,
                                    final float backgroundOffset,
                                    final float backscale,
                                    final float srcx0,
                                    final float srcy0) {

        final float original_r = rgb[0];
        final float original_g = rgb[1];
        final float original_b = rgb[2];

        final float origc = luminance(original_r, original_g, original_b);
        final float targetc = backgroundOffset * origc + zoomScale;

        final float deltaExpand;
        final float deltaSrcx0;
        final float deltaSrcy0;
        final float deltaBlue;

        // The pivot is srcx0 if any channel is below backscale, and backscale otherwise. All three
        // offsets from the pivot are multiplied by one factor, and srcy0 is the lower bound of
        // that factor's denominator. Example: grey 0.5, backscale 0.2, backgroundOffset 1 and
        // zoomScale 0.1 give target 0.6 and factor 0.4/0.3, so each channel becomes 0.6.
        if (original_r < backscale || original_g < backscale || original_b < backscale) {

            deltaExpand = (targetc - srcx0) / Math.max(origc - srcx0, srcy0);
            deltaSrcx0 = (original_r - srcx0) * deltaExpand + srcx0;
            deltaSrcy0 = (original_g - srcx0) * deltaExpand + srcx0;
            deltaBlue = (original_b - srcx0) * deltaExpand + srcx0;
        } else {

            deltaExpand = (targetc - backscale) / Math.max(origc - backscale, srcy0);
            deltaSrcx0 = (original_r - backscale) * deltaExpand + backscale;
            deltaSrcy0 = (original_g - backscale) * deltaExpand + backscale;
            deltaBlue = (original_b - backscale) * deltaExpand + backscale;
        }

        // Results are written back only after all three are computed, because each one reads the
        // original values.
        rgb[0] = deltaSrcx0;
        rgb[1] = deltaSrcy0;
        rgb[2] = deltaBlue;
    }
}
