package com.dalrivio.projections;

/**
 * Orthographic projection. The form with the flag maps a pixel to the canvas (scale in units per
 * degree; with the flag set, the far hemisphere is marked outside); the form without it maps a
 * canvas point back to the pixel (scale in radians per unit).
 */
public final class OrthographicProjection {

    private OrthographicProjection() {
    }

    public static void project(double a00, double a01, double a02, double a10, double a11, double a12,
            double a20, double a21, double a22, double scale, double[] src, double[] dst, boolean limitDomain) {
        double[] ray = new double[3];
        if (!SphericalMapping.ray(a00, a01, a02, a10, a11, a12, a20, a21, a22, src, ray)
                || (limitDomain && ray[2] < 0.0)) {
            SphericalMapping.outside(dst);
            return;
        }
        dst[0] = ray[0] * scale;
        dst[1] = ray[1] * scale;
    }

    public static void project(double a00, double a01, double a02, double a10, double a11, double a12,
            double a20, double a21, double a22, double scale, double[] src, double[] dst) {
        double x = src[0] * scale, y = src[1] * scale;
        double zz = 1.0 - x * x - y * y;
        if (zz < 0.0) {
            SphericalMapping.outside(dst);
            return;
        }
        SphericalMapping.fromRay(a00, a01, a02, a10, a11, a12, a20, a21, a22, x, y, Math.sqrt(zz), dst);
    }
}
