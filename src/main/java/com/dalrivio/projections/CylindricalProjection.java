package com.dalrivio.projections;

/**
 * Central cylindrical projection. The form with the flag maps a pixel to the canvas (scale in
 * units per degree; with the flag set, points at the poles are marked outside); the form without
 * it maps a canvas point back to the pixel (scale in radians per unit).
 */
public final class CylindricalProjection {

    private static final double latitudeLimit = Math.toRadians(89.0);

    private CylindricalProjection() {
    }

    public static void project(double a00, double a01, double a02, double a10, double a11, double a12,
            double a20, double a21, double a22, double scale, double[] src, double[] dst, boolean limitDomain) {
        double[] angles = new double[2];
        if (!SphericalMapping.angles(a00, a01, a02, a10, a11, a12, a20, a21, a22, src, angles)
                || (limitDomain && Math.abs(angles[1]) > latitudeLimit)) {
            SphericalMapping.outside(dst);
            return;
        }
        dst[0] = angles[0] * scale;
        dst[1] = Math.tan(angles[1]) * scale;
    }

    public static void project(double a00, double a01, double a02, double a10, double a11, double a12,
            double a20, double a21, double a22, double scale, double[] src, double[] dst) {
        SphericalMapping.fromAngles(a00, a01, a02, a10, a11, a12, a20, a21, a22,
                src[0] * scale, Math.atan(src[1] * scale), dst);
    }
}
