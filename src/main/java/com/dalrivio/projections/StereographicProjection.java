/*
 * Maps a pixel to stereographic canvas coordinates and back, with SphericalMapping turning pixels
 * into angles and angles into pixels. A pixel with no ray direction is marked outside.
 */
package com.dalrivio.projections;

/**
 * Stereographic projection: project maps a pixel to the canvas (scale in units per degree), unproject maps
 * a canvas point back to the pixel (scale in radians per unit).
 */
public final class StereographicProjection {

    private StereographicProjection() {
    }

    public static void project(double a00, double a01, double a02, double a10, double a11, double a12,
            double a20, double a21, double a22, double scale, double[] src, double[] dst) {
        double[] angles = new double[2];
        if (!SphericalMapping.angles(a00, a01, a02, a10, a11, a12, a20, a21, a22, src, angles)) {
            SphericalMapping.outside(dst);
            return;
        }
        double longitude = angles[0], latitude = angles[1];
        double cosLat = Math.cos(latitude);
        // k is 1 at the centre (longitude and latitude 0, so x = y = 0) and grows as the point
        // nears the direction straight behind.
        double k = 2.0 / (1.0 + cosLat * Math.cos(longitude));
        double x = k * cosLat * Math.sin(longitude), y = k * Math.sin(latitude);
        dst[0] = x * scale;
        dst[1] = y * scale;
    }

    public static void unproject(double a00, double a01, double a02, double a10, double a11, double a12,
            double a20, double a21, double a22, double scale, double[] src, double[] dst) {
        double x = src[0] * scale, y = src[1] * scale;
        // rho is the distance from the centre and c the angle from the forward direction; rho = 2
        // gives c = π/2.
        double rho = Math.hypot(x, y), c = 2.0 * Math.atan(rho / 2.0);
        // The rho check avoids 0/0; the centre gives latitude 0 and longitude atan2(0, 0) = 0.
        double latitude = rho == 0.0 ? 0.0 : Math.asin(y * Math.sin(c) / rho);
        double longitude = Math.atan2(x * Math.sin(c), rho * Math.cos(c));
        SphericalMapping.fromAngles(a00, a01, a02, a10, a11, a12, a20, a21, a22, longitude, latitude, dst);
    }
}
