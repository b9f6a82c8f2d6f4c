package com.dalrivio.projections;

/**
 * Gnomonic/rectilinear projection: an affine step (r, first two rows), a homography (b, full),
 * then a second affine step (c, first two rows). The forward form takes the flag (set: points
 * behind the camera are marked outside); the inverse form is handed the inverse matrices, so the
 * same three steps run with the affine steps swapped.
 */
public final class RectilinearProjection {

    private RectilinearProjection() {
    }

    public static void project(double r00, double r01, double r02, double r10, double r11, double r12,
            double b00, double b01, double b02, double b10, double b11, double b12,
            double b20, double b21, double b22,
            double c00, double c01, double c02, double c10, double c11, double c12,
            double[] src, double[] dst, boolean limitDomain) {
        double x = r00 * src[0] + r01 * src[1] + r02;
        double y = r10 * src[0] + r11 * src[1] + r12;
        double w = b20 * x + b21 * y + b22;
        if (w == 0.0 || (limitDomain && w < 0.0)) {
            SphericalMapping.outside(dst);
            return;
        }
        double u = (b00 * x + b01 * y + b02) / w;
        double v = (b10 * x + b11 * y + b12) / w;
        dst[0] = c00 * u + c01 * v + c02;
        dst[1] = c10 * u + c11 * v + c12;
    }

    public static void project(double r00, double r01, double r02, double r10, double r11, double r12,
            double b00, double b01, double b02, double b10, double b11, double b12,
            double b20, double b21, double b22,
            double c00, double c01, double c02, double c10, double c11, double c12,
            double[] src, double[] dst) {
        project(c00, c01, c02, c10, c11, c12, b00, b01, b02, b10, b11, b12, b20, b21, b22,
                r00, r01, r02, r10, r11, r12, src, dst, false);
    }
}
