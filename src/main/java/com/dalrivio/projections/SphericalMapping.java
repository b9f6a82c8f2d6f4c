package com.dalrivio.projections;

/**
 * Shared steps of the map projections. A pixel maps to a ray (x right, y down, z forward) through
 * the combined 3x3 matrix; longitude is measured from the z axis towards x, latitude downwards.
 * The inverse matrices built by TransformationBuilder end with its axis permutation, so the
 * inverse steps hand them the sphere vector (forward, right, up).
 */
final class SphericalMapping {

    private SphericalMapping() {
    }

    /** Ray of the pixel src through the matrix, normalised; false when it has no direction. */
    static boolean ray(double a00, double a01, double a02, double a10, double a11, double a12,
            double a20, double a21, double a22, double[] src, double[] ray) {
        double x = a00 * src[0] + a01 * src[1] + a02;
        double y = a10 * src[0] + a11 * src[1] + a12;
        double z = a20 * src[0] + a21 * src[1] + a22;
        double norm = Math.sqrt(x * x + y * y + z * z);
        if (norm == 0.0 || Double.isNaN(norm)) {
            return false;
        }
        ray[0] = x / norm;
        ray[1] = y / norm;
        ray[2] = z / norm;
        return true;
    }

    /** Longitude and latitude (radians) of the pixel src; false when it has no direction. */
    static boolean angles(double a00, double a01, double a02, double a10, double a11, double a12,
            double a20, double a21, double a22, double[] src, double[] angles) {
        double[] ray = new double[3];
        if (!ray(a00, a01, a02, a10, a11, a12, a20, a21, a22, src, ray)) {
            return false;
        }
        angles[0] = Math.atan2(ray[0], ray[2]);
        angles[1] = Math.atan2(ray[1], Math.hypot(ray[0], ray[2]));
        return true;
    }

    /** Pixel of the ray (x right, y down, z forward) through the inverse matrix. */
    static void fromRay(double a00, double a01, double a02, double a10, double a11, double a12,
            double a20, double a21, double a22, double x, double y, double z, double[] dst) {
        double s0 = z, s1 = x, s2 = -y;
        double u = a00 * s0 + a01 * s1 + a02 * s2;
        double v = a10 * s0 + a11 * s1 + a12 * s2;
        double w = a20 * s0 + a21 * s1 + a22 * s2;
        if (!(w > 0.0)) {
            outside(dst);
            return;
        }
        dst[0] = u / w;
        dst[1] = v / w;
    }

    /** Pixel of the longitude and latitude (radians) through the inverse matrix. */
    static void fromAngles(double a00, double a01, double a02, double a10, double a11, double a12,
            double a20, double a21, double a22, double longitude, double latitude, double[] dst) {
        if (Double.isNaN(longitude) || Double.isNaN(latitude)) {
            outside(dst);
            return;
        }
        double cosLat = Math.cos(latitude);
        fromRay(a00, a01, a02, a10, a11, a12, a20, a21, a22,
                cosLat * Math.sin(longitude), Math.sin(latitude), cosLat * Math.cos(longitude), dst);
    }

    static void outside(double[] dst) {
        dst[0] = Double.NEGATIVE_INFINITY;
        dst[1] = Double.NEGATIVE_INFINITY;
    }
}
