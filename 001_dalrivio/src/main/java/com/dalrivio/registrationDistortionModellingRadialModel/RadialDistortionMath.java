package com.dalrivio.registrationDistortionModellingRadialModel;

/**
 * Static utility class for radial distortion mathematics.
 * <p>
 * This class contains only static methods and fields for applying radial distortion
 * transformations. It performs no validation; the caller is responsible for ensuring valid inputs.
 * </p>
 */
public class RadialDistortionMath {

    /** RMS error value returned by unstable complex models indicating regression failure. */
    public static final double unstableComplexRegressionRMS = 99999.0;

    /**
     * Identity coefficient array for 8-term radial distortion models.
     * <p>
     * Contains the following terms in order:
     * <ul>
     *   <li>[0-1]: Distortion center coordinates (x, y)</li>
     *   <li>[2]: Distortion scale parameter</li>
     *   <li>[3]: Constant radial distortion term</li>
     *   <li>[4-11]: Higher-order radial distortion coefficients (8 terms)</li>
     * </ul>
     * </p>
     */
    public static final double[] identityCoefficients = {0.0, 0.0, 1.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0};

    /**
     * Identity coefficient array for paired radial distortion models (24 entries).
     */
    public static final double[] pairedIdentityCoefficients = {0.0, 0.0, 1.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 1.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0};

    /**
     * Apply 8-parameter radial distortion model to a single point.
     * <p>
     * The radial polynomial is evaluated with Horner's method.
     * </p>
     *
     * @param centerX x-coordinate of distortion center
     * @param centerY y-coordinate of distortion center
     * @param scale distortion scale factor
     * @param c0 constant term coefficient
     * @param k1 first-order radial coefficient
     * @param k2 second-order radial coefficient
     * @param k3 third-order radial coefficient
     * @param k4 fourth-order radial coefficient
     * @param k5 fifth-order radial coefficient
     * @param k6 sixth-order radial coefficient
     * @param k7 seventh-order radial coefficient
     * @param k8 eighth-order radial coefficient
     * @param point input point [x, y] (must not be null)
     * @param output preallocated output array [x, y] (must not be null)
     * @pre point != null && point.length >= 2
     * @pre output != null && output.length >= 2
     * @post output contains distorted point coordinates
     */
    public static void distortPoint(double centerX, double centerY, double scale,
                                    double c0, double k1, double k2, double k3, double k4, double k5, double k6, double k7, double k8,
                                    double[] point,
                                    double[] output) {
        double x = point[0];
        double y = point[1];


        // A zero centre x means no distortion is modelled; the point passes through unchanged
        if (centerX == 0.0) {
            output[0] = x;
            output[1] = y;
            return;
        }

        double dx = x - centerX;
        double dy = y - centerY;
        // r is the distance in units of scale. Example: scale 100 and a point 50 away give r =
        // 0.5.
        double r = Math.sqrt(dx*dx + dy*dy) / scale;

        // Horner/interleaved method:
        double factor = (((((((k8*r + k7)*r + k6)*r + k5)*r + k4)*r + k3)*r + k2)*r + k1)*r + c0;


        // Only the offset from the centre is scaled, so the centre always maps to itself.
        output[0] = factor*dx + centerX;
        output[1] = factor*dy + centerY;
    }


    /**
     * Apply 8-parameter model to a group of points.
     *
     * @param r parameters: [centerX, centerY, scale, c0, k1, k2, k3, k4, k5, k6, k7, k8]
     * @param sourcePoints input points [x, y] (must not be null)
     * @param distortedPoints preallocated output array of points [x, y] (must not be null)
     * @pre sourcePoints != null
     * @pre distortedPoints != null && distortedPoints.length >= sourcePoints.length
     */
    public static void distortPoints(double[] r, double[][] sourcePoints, double[][] distortedPoints) {
        for (int i = 0; i < sourcePoints.length; i++) {
            // Tested per point. identityCoefficients has a zero centre x, and this branch is what
            // makes it pass points through. Its constant term of 0 would otherwise send every
            // point to the centre.
            if (r[0] != 0.0) {
                double dx = sourcePoints[i][0] - r[0];
                double dy = sourcePoints[i][1] - r[1];
                double rr = Math.sqrt(dx * dx + dy * dy) / r[2];

                // rrr holds rr squared and x4 its fourth power. Odd powers are built from these:
                // r^5 is x4*rr, and r^8 is x4*x4.
                double rrr = rr * rr;
                double x4 = rrr * rrr;
                // r[3] is the constant and r[4]..r[11] multiply r^1..r^8. This is the layout
                // fitModel returns.
                double radialFactor = r[3] + r[4] * rr + r[5] * rrr + r[6] * rrr * rr + r[7] * x4 + r[8] * x4 * rr + r[9] * x4 * rrr + r[10] * x4 * rrr * rr + r[11] * x4 * x4;

                distortedPoints[i][0] = r[0] + radialFactor * dx;
                distortedPoints[i][1] = r[1] + radialFactor * dy;

            } else {
                distortedPoints[i][0] = sourcePoints[i][0];
                distortedPoints[i][1] = sourcePoints[i][1];
            }
        }
    }


    /**
     * Apply 8-parameter radial distortion model with bounds checking for a single point.
     * <p>
     * The radial polynomial is evaluated with Horner's method.
     * </p>
     *
     * @param centerX x-coordinate of distortion center
     * @param centerY y-coordinate of distortion center
     * @param scale distortion scale factor
     * @param c0 constant term coefficient
     * @param k1 first-order radial coefficient
     * @param k2 second-order radial coefficient
     * @param k3 third-order radial coefficient
     * @param k4 fourth-order radial coefficient
     * @param k5 fifth-order radial coefficient
     * @param k6 sixth-order radial coefficient
     * @param k7 seventh-order radial coefficient
     * @param k8 eighth-order radial coefficient
     * @param point input point [x, y] (must not be null)
     * @param minX minimum x bound
     * @param maxX maximum x bound
     * @param minY minimum y bound
     * @param maxY maximum y bound
     * @param output preallocated output array [x, y] (must not be null)
     * @pre point != null && point.length >= 2
     * @pre output != null && output.length >= 2
     * @post output contains distorted point coordinates, or [MAX_VALUE, MAX_VALUE] if out of bounds
     */
    public static void distortPointBounded(double centerX, double centerY, double scale,
                                           double c0, double k1, double k2, double k3, double k4, double k5, double k6, double k7, double k8,
                                           double[] point, double minX, double maxX, double minY, double maxY,
                                           double[] output) {
        double x = point[0];
        double y = point[1];


        // Tested before the bounds check, so with a zero centre x even out-of-bounds points are
        // copied through.
        if (centerX == 0.0) {
            output[0] = x;
            output[1] = y;
            return;
        }

        // Bounds check before transformation
        if (x < minX || x > maxX || y < minY || y > maxY) {
            // Bounds are inclusive, so points exactly on an edge are transformed. Callers detect
            // rejection by MAX_VALUE in both coordinates.
            output[0] = Double.MAX_VALUE;
            output[1] = Double.MAX_VALUE;
            return;
        }

        double dx = x - centerX;
        double dy = y - centerY;
        double r = Math.sqrt(dx*dx + dy*dy) / scale;

        // Horner/interleaved method:
        double factor = (((((((k8*r + k7)*r + k6)*r + k5)*r + k4)*r + k3)*r + k2)*r + k1)*r + c0;

        output[0] = factor*dx + centerX;
        output[1] = factor*dy + centerY;
    }

}
