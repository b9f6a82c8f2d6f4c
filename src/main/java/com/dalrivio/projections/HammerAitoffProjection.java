/*
 * Maps between pixels and a Hammer-Aitoff canvas. project gets longitude and latitude from
 * SphericalMapping.angles and applies the Hammer formulas. unproject inverts them and passes the
 * angles to SphericalMapping.fromAngles. Points the mapping rejects are marked through
 * SphericalMapping.outside.
 */
package com.dalrivio.projections;

/**
 * Hammer-Aitoff projection: project maps a pixel to the canvas (scale in units per degree), unproject maps
 * a canvas point back to the pixel (scale in radians per unit).
 */
public final class HammerAitoffProjection {

    private HammerAitoffProjection() {
    }

    public static void project(double a00, double a01, double a02, double a10, double a11, double a12,
            double a20, double a21, double a22, double scale, double[] src, double[] dst) {
        double[] angles = new double[2];
        if (!SphericalMapping.angles(a00, a01, a02, a10, a11, a12, a20, a21, a22, src, angles)) {
            SphericalMapping.outside(dst);
            return;
        }
        double longitude = angles[0], latitude = angles[1];
        // At longitude 0 and latitude 0, d is √2 and the point lands on the canvas origin. At
        // longitude π and latitude 0, d is 1 and x reaches 2√2.
        double d = Math.sqrt(1.0 + Math.cos(latitude) * Math.cos(longitude / 2.0));
        double x = 2.0 * Math.sqrt(2.0) * Math.cos(latitude) * Math.sin(longitude / 2.0) / d;
        double y = Math.sqrt(2.0) * Math.sin(latitude) / d;
        dst[0] = x * scale;
        dst[1] = y * scale;
    }

    public static void unproject(double a00, double a01, double a02, double a10, double a11, double a12,
            double a20, double a21, double a22, double scale, double[] src, double[] dst) {
        double x = src[0] * scale, y = src[1] * scale;
        // zz < 0.5 is the same test as x²/8 + y²/2 > 1, which rejects points outside the projected
        // ellipse. At x = 2√2, y = 0, zz is exactly 0.5, so that point is kept.
        double zz = 1.0 - (x / 4.0) * (x / 4.0) - (y / 2.0) * (y / 2.0);
        if (zz < 0.5) {
            SphericalMapping.outside(dst);
            return;
        }
        double z = Math.sqrt(zz);
        // At x = 2√2, y = 0: z = √0.5 and 2·zz - 1 = 0. atan2 of a positive value over 0 gives
        // π/2, so longitude is π, matching the value project gives.
        double longitude = 2.0 * Math.atan2(z * x, 2.0 * (2.0 * zz - 1.0)), latitude = Math.asin(z * y);
        SphericalMapping.fromAngles(a00, a01, a02, a10, a11, a12, a20, a21, a22, longitude, latitude, dst);
    }
}
