/*
 * Builds and takes apart 3×3 rotation matrices. rotationMatrix is the only builder; four aliases
 * return its result unchanged. matrixToAngles (also reachable as project) recovers the three
 * angles. rotationToVector and vectorToRotation convert between a matrix and an axis-angle vector.
 * When orthonormalize is set, the input is first replaced by the nearest rotation from an SVD.
 */
package com.dalrivio.projections;

import org.ejml.simple.SimpleMatrix;
import org.ejml.simple.SimpleSVD;

/**
 * Rotation matrices of the projections. Angles are {about x (vertical), about y (horizontal),
 * about z (roll)} in radians and give R = Rx * Ry * Rz. Rotation vectors are axis times angle.
 */
public final class ProjectionMatrix {

    private ProjectionMatrix() {
    }

    /**
     * angles needs at least three entries. A fresh array is returned on each call. For {0, 0, θ}
     * the top-left 2×2 block is {cos θ, -sin θ; sin θ, cos θ}, a pure turn about z.
     */
    public static double[][] rotationMatrix(double[] angles) {
        double ca = Math.cos(angles[0]), sa = Math.sin(angles[0]);
        double cb = Math.cos(angles[1]), sb = Math.sin(angles[1]);
        double cc = Math.cos(angles[2]), sc = Math.sin(angles[2]);
        return new double[][] {
            {cb * cc, -cb * sc, sb},
            {ca * sc + sa * sb * cc, ca * cc - sa * sb * sc, -sa * cb},
            {sa * sc - ca * sb * cc, sa * cc + ca * sb * sc, ca * cb}
        };
    }

    /**
     * This method and the three below it only delegate to rotationMatrix, so their results are
     * identical.
     */
    public static double[][] createRotationMatrix(double[] angles) {
        return rotationMatrix(angles);
    }

    public static double[][] create(double[] angles) {
        return rotationMatrix(angles);
    }

    public static double[][] fromAngles(double[] angles) {
        return rotationMatrix(angles);
    }

    public static double[][] anglesToMatrix(double[] angles) {
        return rotationMatrix(angles);
    }

    /** The angles of rotationMatrix; with orthonormalize the nearest rotation is taken first. */
    public static double[] matrixToAngles(double[][] matrix, boolean orthonormalize) {
        double[][] r = orthonormalize ? nearestRotation(matrix) : matrix;
        // The clamp guards against rounding that pushes sin b just past ±1, where asin would
        // return NaN. b falls in [-π/2, π/2], so cos b ≥ 0.
        double b = Math.asin(Math.max(-1.0, Math.min(1.0, r[0][2])));
        // Both entries carry the factor cos b, which cancels inside atan2. At b = ±π/2 both are
        // zero, and a and c are no longer fixed by these entries.
        double a = Math.atan2(-r[1][2], r[2][2]);
        double c = Math.atan2(-r[0][1], r[0][0]);
        return new double[] {a, b, c};
    }

    /**
     * Same as matrixToAngles.
     */
    public static double[] project(double[][] matrix, boolean orthonormalize) {
        return matrixToAngles(matrix, orthonormalize);
    }

    /** Rotation vector (axis times angle) of the matrix. */
    public static double[] rotationToVector(double[][] matrix, boolean orthonormalize) {
        double[][] r = orthonormalize ? nearestRotation(matrix) : matrix;
        // The trace equals 1 + 2·cos θ. The identity's trace of 3 gives cos 1 and angle 0. The
        // clamp keeps acos away from NaN under rounding.
        double cos = Math.max(-1.0, Math.min(1.0, (r[0][0] + r[1][1] + r[2][2] - 1.0) / 2.0));
        double angle = Math.acos(cos);
        // This antisymmetric part equals 2·sin θ times the unit axis.
        double[] axis = {r[2][1] - r[1][2], r[0][2] - r[2][0], r[1][0] - r[0][1]};
        double sin = Math.sin(angle);
        // Near 0 or π, dividing by sin θ is unstable. Near 0, half the antisymmetric part is about
        // θ times the axis, because sin θ ≈ θ.
        if (sin < 1e-9) {
            if (cos > 0.0) {
                return new double[] {axis[0] / 2.0, axis[1] / 2.0, axis[2] / 2.0};
            }
            // half-turn: the axis is the column of R + I with the largest norm
            double[] best = null;
            double bestNorm = -1.0;
            // At a half-turn R + I = 2·u·uᵀ, so column j is 2·u_j·u. The largest column avoids a
            // near-zero one. Its sign is arbitrary, but a half-turn about u equals one about -u.
            for (int j = 0; j < 3; j++) {
                double[] col = {r[0][j], r[1][j], r[2][j]};
                col[j] += 1.0;
                double norm = Math.sqrt(col[0] * col[0] + col[1] * col[1] + col[2] * col[2]);
                if (norm > bestNorm) {
                    bestNorm = norm;
                    best = col;
                }
            }
            return new double[] {best[0] / bestNorm * angle, best[1] / bestNorm * angle, best[2] / bestNorm * angle};
        }
        // f rescales the vector from length 2·sin θ to length θ. A 90° turn about z gives 2 in the
        // z slot and f = π/4, so the result is {0, 0, π/2}.
        double f = angle / (2.0 * sin);
        return new double[] {axis[0] * f, axis[1] * f, axis[2] * f};
    }

    /** Matrix of a rotation vector (Rodrigues). */
    public static double[][] vectorToRotation(double[] vector) {
        // The vector's length is the angle. A zero vector returns the identity before the division
        // below.
        double angle = Math.sqrt(vector[0] * vector[0] + vector[1] * vector[1] + vector[2] * vector[2]);
        double[][] r = {{1, 0, 0}, {0, 1, 0}, {0, 0, 1}};
        if (angle == 0.0) {
            return r;
        }
        double x = vector[0] / angle, y = vector[1] / angle, z = vector[2] / angle;
        double c = Math.cos(angle), s = Math.sin(angle), t = 1.0 - c;
        // Rodrigues form: c·I + s·[u]× + t·u·uᵀ, with u the unit axis.
        r[0][0] = t * x * x + c;     r[0][1] = t * x * y - s * z; r[0][2] = t * x * z + s * y;
        r[1][0] = t * x * y + s * z; r[1][1] = t * y * y + c;     r[1][2] = t * y * z - s * x;
        r[2][0] = t * x * z - s * y; r[2][1] = t * y * z + s * x; r[2][2] = t * z * z + c;
        return r;
    }

    /** Row-major copy of the matrix; with normalize every entry is divided by the last one. */
    public static double[] flattenToVector(double[][] matrix, boolean normalize) {
        int rows = matrix.length, cols = matrix[0].length;
        // The first row's length sets the column count for every row. With normalize, a last entry
        // of 0 makes the divisions give infinities or NaN.
        double last = normalize ? matrix[rows - 1][cols - 1] : 1.0;
        double[] vector = new double[rows * cols];
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                vector[i * cols + j] = matrix[i][j] / last;
            }
        }
        return vector;
    }

    private static double[][] nearestRotation(double[][] matrix) {
        // For M = U·S·Vᵀ, U·Vᵀ is the orthogonal matrix nearest M in the Frobenius norm.
        SimpleSVD<SimpleMatrix> svd = new SimpleMatrix(matrix).svd();
        SimpleMatrix u = svd.getU();
        SimpleMatrix v = svd.getV();
        SimpleMatrix r = u.mult(v.transpose());
        // A negative determinant means U·Vᵀ is a reflection. Flipping U's third column makes the
        // determinant +1.
        if (r.determinant() < 0.0) {
            SimpleMatrix flip = SimpleMatrix.identity(3);
            flip.set(2, 2, -1.0);
            r = u.mult(flip).mult(v.transpose());
        }
        // The copy assumes a 3×3 input.
        double[][] result = new double[3][3];
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                result[i][j] = r.get(i, j);
            }
        }
        return result;
    }
}
