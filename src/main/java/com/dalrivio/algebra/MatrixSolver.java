package com.dalrivio.algebra;

/**
 * Linear solvers for normal-equation systems.
 */
public class MatrixSolver {

    // =========================================================================
    // High-level solve
    // =========================================================================

    /**
     * Solve A * coefficients = b via the normal equations.
     * Steps: compute A^T * A, invert it, project A^T * b.
     */
    public static double[] solveWithInverse(double[][] matrix, double[] bVector,
                                            double[][] normalMatrixBuffer, double[] AtAFlat,
                                            double[] inverseFlat) {
        // computeGram returns a new array, so the caller's matrix is left alone. The inversion
        // below overwrites this Gram matrix with its inverse.
        double[][] normalMatrix = NormalMatrix.computeGram(matrix);
        if (!MatrixInverter.invertAdaptive(normalMatrix, normalMatrixBuffer, AtAFlat, inverseFlat, normalMatrix.length))
            return null;
        // At this point normalMatrix holds (A^T A)^-1.
        return MatrixUtils.projectTransposed(normalMatrix, matrix, bVector);
    }

    // =========================================================================
    // Pseudo-inverse product helper
    // =========================================================================

    /**
     * Computes (AtA^T * AtA)^-1 * AtA^T * AtB; returns null if a step fails.
     */
    public static double[][] multiplyInverseChain(double[][] AtA, double[][] AtB) {
        // The result equals (M^T M)^-1 M^T B with M = AtA. A null from any step is passed on as
        // null.
        double[][] AtA_transpose = MatrixUtils2.transpose(AtA);
        if (AtA_transpose == null) return null;
        double[][] AtA_inverse = MatrixUtils2.invert(MatrixOperations.multiply(AtA_transpose, AtA));
        if (AtA_inverse == null) return null;

        AtA_transpose = MatrixOperations.multiply(AtA_inverse, AtA_transpose);
        AtA_inverse   = null;
        AtA_inverse   = MatrixOperations.multiply(AtA_transpose, AtB);
        AtA_transpose = null;
        return AtA_inverse;
    }

    // =========================================================================
    // Solve into caller-supplied output
    // =========================================================================

    /**
     * Normal-equation solve using a caller-supplied Gauss-Jordan scratch buffer.
     * The coefficient result is written into {@code coeffOut}.
     *
     * @return {@code true} if the system was solvable; {@code false} if singular.
     */
    public static boolean solveInPlace(double[][] aMat, double[] bVec,
                                       double[][] normalMatBuf, double[] coeffOut) {
        // Null flat buffers make invertAdaptive allocate two size*size arrays on every call once
        // the Gram side reaches MTThreshold.
        double[][] normalMatrix = NormalMatrix.computeGram(aMat);
        if (!MatrixInverter.invertAdaptive(normalMatrix, normalMatBuf, null, null, normalMatrix.length))
            return false;
        // coeffOut is written only when the inversion succeeded.
        MatrixUtils.projectTransposedInto(normalMatrix, aMat, bVec, coeffOut);
        return true;
    }
}
