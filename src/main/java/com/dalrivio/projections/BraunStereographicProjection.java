package com.dalrivio.projections;

/**
 * Braun stereographic projection: project maps a pixel to the canvas (scale in units per degree), unproject maps
 * a canvas point back to the pixel (scale in radians per unit).
 */
public final class BraunStereographicProjection {

    private BraunStereographicProjection() {
    }

    public static void project(double a00, double a01, double a02, double a10, double a11, double a12,
            double a20, double a21, double a22, double scale, double[] src, double[] dst) {
        double[] angles = new double[2];
        if (!SphericalMapping.angles(a00, a01, a02, a10, a11, a12, a20, a21, a22, src, angles)) {
            SphericalMapping.outside(dst);
            return;
        }
        double longitude = angles[0], latitude = angles[1];
        double x = longitude, y = 2.0 * Math.tan(latitude / 2.0);
        dst[0] = x * scale;
        dst[1] = y * scale;
    }

    public static void unproject(double a00, double a01, double a02, double a10, double a11, double a12,
            double a20, double a21, double a22, double scale, double[] src, double[] dst) {
        double x = src[0] * scale, y = src[1] * scale;
        double longitude = x, latitude = 2.0 * Math.atan(y / 2.0);
        if (Math.abs(longitude) > Math.PI || Math.abs(latitude) > Math.PI / 2.0) {
            SphericalMapping.outside(dst);
            return;
        }
        SphericalMapping.fromAngles(a00, a01, a02, a10, a11, a12, a20, a21, a22, longitude, latitude, dst);
    }
}
