/*
 * Fits planar transforms that map source points to destination points by building a linear system
 * with two rows per point pair and passing it to a solver. The affine fit has six unknowns. The
 * homography fits have eight, with the bottom-right entry fixed to 1. The exact variants solve
 * with GaussianSolver; the bounded variants use HouseholderSolver.solveLeastSquares over the first
 * 2 * pointCount rows. Except for solveBoundedHomographyRows, each method normalizes first, reads
 * the normalized coordinates back from the normalizer, and passes the solved matrix to
 * normalizer.applyTransform. Nothing is allocated: all matrices, vectors and work arrays come from
 * the caller.
 */
package com.dalrivio.registration;

import com.dalrivio.algebra.GaussianSolver;
import com.dalrivio.algebra.HouseholderSolver;
import com.dalrivio.algebra.PointNormalizer;

/**
 * Stateless holder of static solvers; each returns false when its solver reports failure, and the
 * output matrix is then left as it was, because it is only written after a successful solve.
 */
public class HomographySolver {

    /**
     * Solves tx = a*sx + b*sy + c and ty = d*sx + e*sy + f from rows of {x, y}; src.length sets
     * the point count, so atA and atb need at least 2 * src.length rows, atA at least six columns,
     * and solution at least six entries.
     */
    public static boolean solveAffineFromPoints(double[][] src, double[][] dst,
                                               PointNormalizer normalizer,
                                               double[][] atA, double[] atb, double[][] affine,
                                               double[][] augmentedMatrix,
                                               double[] solution) {
        int pointCount = src.length;
        // Runs first because the loop reads its normalized output back through the two getters.
        normalizer.normalize2D(pointCount, src, dst);
        double[][] srcNorm = normalizer.getNormalizedFirst();
        double[][] dstNorm = normalizer.getNormalizedSecond();

        // two equations per point correspondence
        for (int i = 0; i < pointCount; i++) {
            double sx = srcNorm[i][0];
            double sy = srcNorm[i][1];
            double tx = dstNorm[i][0];
            double ty = dstNorm[i][1];

            // Point i fills row 2i (x equation) and row 2i + 1 (y equation); only nonzero
            // coefficients are written, so the other columns of these rows must already be zero.
            // For src (2, 3) and dst (5, 7), row 2i becomes [2, 3, 1, 0, 0, 0] = 5 and row 2i + 1
            // becomes [0, 0, 0, 2, 3, 1] = 7.
            int row = 2 * i;
            atA[row][0] = sx;
            atA[row][1] = sy;
            atA[row][2] = 1;
            atA[row + 1][3] = sx;
            atA[row + 1][4] = sy;
            atA[row + 1][5] = 1;

            atb[row] = tx;
            atb[row + 1] = ty;
        }

        if (!GaussianSolver.solveGaussian(atA, atb, augmentedMatrix, solution)) {
            return false;
        }

        affine[0][0] = solution[0];
        affine[0][1] = solution[1];
        affine[0][2] = solution[2];
        affine[1][0] = solution[3];
        affine[1][1] = solution[4];
        affine[1][2] = solution[5];
        // A fixed 0, 0, 1 bottom row stores the affine map in the same 3x3 homogeneous form as the
        // homographies below.
        affine[2][0] = 0;
        affine[2][1] = 0;
        affine[2][2] = 1;

        // The coefficients were solved from normalized coordinates, so the matrix goes through the
        // normalizer before success is reported.
        normalizer.applyTransform(affine);
        return true;
    }

    /**
     * Eight unknowns h0..h7 fill the matrix in row-major order, so atA needs eight columns and
     * solution eight entries. Each pair contributes the cross-multiplied form of tx = (h0 sx + h1
     * sy + h2) / (h6 sx + h7 sy + 1) and the matching ty equation.
     */
    public static boolean solveHomographyFromPoints(double[][] src, double[][] dst,
                                                   PointNormalizer normalizer,
                                                   double[][] atA, double[] atb, double[][] homography,
                                                   double[][] augmentedMatrix,
                                                   double[] solution) {
        int pointCount = src.length;
        normalizer.normalize2D(pointCount, src, dst);
        double[][] srcNorm = normalizer.getNormalizedFirst();
        double[][] dstNorm = normalizer.getNormalizedSecond();

        // two equations per point correspondence, h22 fixed to 1
        for (int i = 0; i < pointCount; i++) {
            double sx = srcNorm[i][0];
            double sy = srcNorm[i][1];
            double tx = dstNorm[i][0];
            double ty = dstNorm[i][1];

            int row = 2 * i;
            atA[row][0] = sx;
            atA[row][1] = sy;
            atA[row][2] = 1;
            // Moving the denominator to the left gives h0 sx + h1 sy + h2 - h6 sx tx - h7 sy tx =
            // tx, hence the negated products in columns 6 and 7. For src (2, 3) and dst (5, 7)
            // this row is [2, 3, 1, 0, 0, 0, -10, -15] = 5.
            atA[row][6] = -sx * tx;
            atA[row][7] = -sy * tx;
            atb[row] = tx;

            atA[row + 1][3] = sx;
            atA[row + 1][4] = sy;
            atA[row + 1][5] = 1;
            // Same pattern with ty: for that point the row is [0, 0, 0, 2, 3, 1, -14, -21] = 7.
            atA[row + 1][6] = -sx * ty;
            atA[row + 1][7] = -sy * ty;
            atb[row + 1] = ty;
        }

        if (!GaussianSolver.solveGaussian(atA, atb, augmentedMatrix, solution)) {
            return false;
        }

        homography[0][0] = solution[0];
        homography[0][1] = solution[1];
        homography[0][2] = solution[2];
        homography[1][0] = solution[3];
        homography[1][1] = solution[4];
        homography[1][2] = solution[5];
        homography[2][0] = solution[6];
        homography[2][1] = solution[7];
        // The entry held constant in the equations is put back here so the 3x3 matrix is complete.
        homography[2][2] = 1;

        normalizer.applyTransform(homography);
        return true;
    }

    /**
     * Coordinates arrive as four parallel arrays and go through normalizer.normalize and the
     * per-axis getters; sx.length sets the point count, so sy, tx and ty must be at least as long.
     */
    public static boolean solveHomographyFromVectors(double[] sx, double[] sy, double[] tx, double[] ty,
                                                    PointNormalizer normalizer,
                                                    double[][] atA, double[] atb, double[][] homography,
                                                    double[][] augmentedMatrix,
                                                    double[] solution) {
        int pointCount = sx.length;
        normalizer.normalize(pointCount, sx, sy, tx, ty);
        double[] xFirst = normalizer.getXFirst();
        double[] yFirst = normalizer.getYFirst();
        double[] xSecond = normalizer.getXSecond();
        double[] ySecond = normalizer.getYSecond();

        for (int i = 0; i < pointCount; i++) {
            double sxi = xFirst[i];
            double syi = yFirst[i];
            double txi = xSecond[i];
            double tyi = ySecond[i];

            int row = 2 * i;
            atA[row][0] = sxi;
            atA[row][1] = syi;
            atA[row][2] = 1;
            atA[row][6] = -sxi * txi;
            atA[row][7] = -syi * txi;
            atb[row] = txi;

            atA[row + 1][3] = sxi;
            atA[row + 1][4] = syi;
            atA[row + 1][5] = 1;
            atA[row + 1][6] = -sxi * tyi;
            atA[row + 1][7] = -syi * tyi;
            atb[row + 1] = tyi;
        }

        if (!GaussianSolver.solveGaussian(atA, atb, augmentedMatrix, solution)) {
            return false;
        }

        homography[0][0] = solution[0];
        homography[0][1] = solution[1];
        homography[0][2] = solution[2];
        homography[1][0] = solution[3];
        homography[1][1] = solution[4];
        homography[1][2] = solution[5];
        homography[2][0] = solution[6];
        homography[2][1] = solution[7];
        homography[2][2] = 1;

        normalizer.applyTransform(homography);
        return true;
    }

    /**
     * pointCount is passed in, so src, dst and the buffers may be longer than the points in use;
     * only the first 2 * pointCount rows of system and rhs are written. The qrWork arrays are
     * scratch space passed straight to the solver. With more than four points there are more rows
     * than the eight unknowns.
     */
    public static boolean solveBoundedHomography(int pointCount, double[][] src, double[][] dst,
                                                PointNormalizer normalizer,
                                                double[][] system, double[] rhs, double[][] homography,
                                                double[] solution,
                                                double[][] qrWorkA, double[] qrWorkTau,
                                                double[] qrWorkWork, int[] qrWorkPiv) {
        normalizer.normalize2D(pointCount, src, dst);
        double[][] srcNorm = normalizer.getNormalizedFirst();
        double[][] dstNorm = normalizer.getNormalizedSecond();

        for (int i = 0; i < pointCount; i++) {
            double sx = srcNorm[i][0];
            double sy = srcNorm[i][1];
            double tx = dstNorm[i][0];
            double ty = dstNorm[i][1];

            int row = 2 * i;
            system[row][0] = sx;
            system[row][1] = sy;
            system[row][2] = 1;
            system[row][6] = -sx * tx;
            system[row][7] = -sy * tx;
            rhs[row] = tx;

            system[row + 1][3] = sx;
            system[row + 1][4] = sy;
            system[row + 1][5] = 1;
            system[row + 1][6] = -sx * ty;
            system[row + 1][7] = -sy * ty;
            rhs[row + 1] = ty;
        }

        // The row count 2 * pointCount and column count 8 tell the solver which part of the larger
        // buffers to use.
        if (!HouseholderSolver.solveLeastSquares(2 * pointCount, 8, system, rhs, qrWorkA, qrWorkTau,
                solution, qrWorkWork, qrWorkPiv)) {
            return false;
        }

        homography[0][0] = solution[0];
        homography[0][1] = solution[1];
        homography[0][2] = solution[2];
        homography[1][0] = solution[3];
        homography[1][1] = solution[4];
        homography[1][2] = solution[5];
        homography[2][0] = solution[6];
        homography[2][1] = solution[7];
        homography[2][2] = 1;

        normalizer.applyTransform(homography);
        return true;
    }

    /**
     * Parallel-array form of solveBoundedHomography, normalizing through normalize rather than
     * normalize2D.
     */
    public static boolean solveBoundedHomographyFromVectors(int pointCount, double[] sx, double[] sy,
                                                           double[] tx, double[] ty,
                                                           PointNormalizer normalizer,
                                                           double[][] system, double[] rhs,
                                                           double[][] homography, double[] solution,
                                                           double[][] qrWorkA, double[] qrWorkTau,
                                                           double[] qrWorkWork, int[] qrWorkPiv) {
        normalizer.normalize(pointCount, sx, sy, tx, ty);
        double[] xFirst = normalizer.getXFirst();
        double[] yFirst = normalizer.getYFirst();
        double[] xSecond = normalizer.getXSecond();
        double[] ySecond = normalizer.getYSecond();

        for (int i = 0; i < pointCount; i++) {
            double sxi = xFirst[i];
            double syi = yFirst[i];
            double txi = xSecond[i];
            double tyi = ySecond[i];

            int row = 2 * i;
            system[row][0] = sxi;
            system[row][1] = syi;
            system[row][2] = 1;
            system[row][6] = -sxi * txi;
            system[row][7] = -syi * txi;
            rhs[row] = txi;

            system[row + 1][3] = sxi;
            system[row + 1][4] = syi;
            system[row + 1][5] = 1;
            system[row + 1][6] = -sxi * tyi;
            system[row + 1][7] = -syi * tyi;
            rhs[row + 1] = tyi;
        }

        if (!HouseholderSolver.solveLeastSquares(2 * pointCount, 8, system, rhs, qrWorkA, qrWorkTau,
                solution, qrWorkWork, qrWorkPiv)) {
            return false;
        }

        homography[0][0] = solution[0];
        homography[0][1] = solution[1];
        homography[0][2] = solution[2];
        homography[1][0] = solution[3];
        homography[1][1] = solution[4];
        homography[1][2] = solution[5];
        homography[2][0] = solution[6];
        homography[2][1] = solution[7];
        homography[2][2] = 1;

        normalizer.applyTransform(homography);
        return true;
    }

    // works directly on the given coordinates, without normalization
    public static boolean solveBoundedHomographyRows(int pointCount, double[] sx, double[] sy,
                                                    double[] tx, double[] ty,
                                                    double[][] system, double[] rhs, double[][] homography,
                                                    double[] solution,
                                                    double[][] qrWorkA, double[] qrWorkTau,
                                                    double[] qrWorkWork, int[] qrWorkPiv) {
        // With no normalizer involved, the solved entries are the final matrix and nothing is
        // applied after the solve; the rows and the solver call match
        // solveBoundedHomographyFromVectors.
        for (int i = 0; i < pointCount; i++) {
            double sxi = sx[i];
            double syi = sy[i];
            double txi = tx[i];
            double tyi = ty[i];

            int row = 2 * i;
            system[row][0] = sxi;
            system[row][1] = syi;
            system[row][2] = 1;
            system[row][6] = -sxi * txi;
            system[row][7] = -syi * txi;
            rhs[row] = txi;

            system[row + 1][3] = sxi;
            system[row + 1][4] = syi;
            system[row + 1][5] = 1;
            system[row + 1][6] = -sxi * tyi;
            system[row + 1][7] = -syi * tyi;
            rhs[row + 1] = tyi;
        }

        if (!HouseholderSolver.solveLeastSquares(2 * pointCount, 8, system, rhs, qrWorkA, qrWorkTau,
                solution, qrWorkWork, qrWorkPiv)) {
            return false;
        }

        homography[0][0] = solution[0];
        homography[0][1] = solution[1];
        homography[0][2] = solution[2];
        homography[1][0] = solution[3];
        homography[1][1] = solution[4];
        homography[1][2] = solution[5];
        homography[2][0] = solution[6];
        homography[2][1] = solution[7];
        homography[2][2] = 1;

        return true;
    }
}
