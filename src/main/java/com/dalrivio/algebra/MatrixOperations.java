package com.dalrivio.algebra;

import com.dalrivio.astropixelprocessor.ConsolePanel;

import org.ejml.data.DMatrixRMaj;
import org.ejml.data.FMatrixRMaj;
import org.ejml.dense.row.CommonOps_DDRM;
import org.ejml.dense.row.CommonOps_FDRM;

/**
 * Dimensions are always taken from row 0, so inputs must be rectangular, non-empty 2D arrays.
 */
public class MatrixOperations {
    /**
     * Computes A transposed times A, sized columns by columns. For a 100x3 A the result is 3x3.
     */
    private static float[][] innerGramFloat(float[][] A, boolean doParallel) {
        var mA = new FMatrixRMaj(A); //A rows by columns
        var mAt = new FMatrixRMaj(new float[A[0].length][A[0].length]); //A columns by columns
        CommonOps_FDRM.multInner(mA, mAt);
        mA = null;
        var result = MatrixUtils2.toFloatArray2D(mAt);
        mAt = null;
        return result;
    }

    /**
     * Computes A times A transposed, sized rows by rows. For a 100x3 A the result is 100x100.
     */
    private static double[][] outerGramDouble(double[][] A, boolean doParallel) {
        DMatrixRMaj mA = new DMatrixRMaj(A); //A rows by columns
        DMatrixRMaj mAt = new DMatrixRMaj(new double[A.length][A.length]); //A rows by rows
        CommonOps_DDRM.multOuter(mA, mAt);
        mA = null;
        var result = MatrixUtils2.toDoubleArray2DFromRM(mAt);
        mAt = null;
        return result;
    }

    private static float[][] outerGramFloat(float[][] A, boolean doParallel) {
        var mA = new FMatrixRMaj(A); //A rows by columns
        var mAt = new FMatrixRMaj(new float[A.length][A.length]); //A rows by rows
        CommonOps_FDRM.multOuter(mA, mAt);
        mA = null;
        var result = MatrixUtils2.toFloatArray2D(mAt);
        mAt = null;
        return result;
    }

    /**
     * D = A * B * C for 3x3 matrices, result into pre-allocated D.
     */
    public static void multiply3x3Into(double[][] A, double[][] B, double[][] C, double[][] D) {
        multiply3x3Into(A, B, D);
        multiply3x3Into(D, C, D);
    }

    /**
     * C = A * B for 3x3 matrices, result into pre-allocated C.
     */
    public static void multiply3x3Into(double[][] A, double[][] B, double[][] C) {
        // All of A and B is read into locals before C is written, so C may be the same array as A
        // or B.
        final double a00 = A[0][0], a01 = A[0][1], a02 = A[0][2];
        final double a10 = A[1][0], a11 = A[1][1], a12 = A[1][2];
        final double a20 = A[2][0], a21 = A[2][1], a22 = A[2][2];
        final double b00 = B[0][0], b01 = B[0][1], b02 = B[0][2];
        final double b10 = B[1][0], b11 = B[1][1], b12 = B[1][2];
        final double b20 = B[2][0], b21 = B[2][1], b22 = B[2][2];
        C[0][0] = a00 * b00 + a01 * b10 + a02 * b20;
        C[0][1] = a00 * b01 + a01 * b11 + a02 * b21;
        C[0][2] = a00 * b02 + a01 * b12 + a02 * b22;
        C[1][0] = a10 * b00 + a11 * b10 + a12 * b20;
        C[1][1] = a10 * b01 + a11 * b11 + a12 * b21;
        C[1][2] = a10 * b02 + a11 * b12 + a12 * b22;
        C[2][0] = a20 * b00 + a21 * b10 + a22 * b20;
        C[2][1] = a20 * b01 + a21 * b11 + a22 * b21;
        C[2][2] = a20 * b02 + a21 * b12 + a22 * b22;
    }

    /**
     * out = A * B * C for 3x3 matrices, result into pre-allocated out.
     */
    public static void sandwich3x3Into(double[][] A, double[][] B, double[][] C, double[][] out) {
        //elements of B
        final double b00 = B[0][0], b01 = B[0][1], b02 = B[0][2];
        // B and C are copied up front and each A row is read before the matching out row is
        // written, so out may be the same array as any input.
        final double b10 = B[1][0], b11 = B[1][1], b12 = B[1][2];
        final double b20 = B[2][0], b21 = B[2][1], b22 = B[2][2];
        //elements of C
        final double c00 = C[0][0], c01 = C[0][1], c02 = C[0][2];
        final double c10 = C[1][0], c11 = C[1][1], c12 = C[1][2];
        final double c20 = C[2][0], c21 = C[2][1], c22 = C[2][2];
        for (int r = 0; r < 3; r++) {
            final double[] ar = A[r];
            var outR = out[r];
            var a0 = ar[0];
            var a1 = ar[1];
            var a2 = ar[2];
            //compute tmp row: a * B
            var t0 = a0 * b00 + a1 * b10 + a2 * b20;
            var t1 = a0 * b01 + a1 * b11 + a2 * b21;
            var t2 = a0 * b02 + a1 * b12 + a2 * b22;
            //row of the final product (tmp * C)
            outR[0] = t0 * c00 + t1 * c10 + t2 * c20;
            outR[1] = t0 * c01 + t1 * c11 + t2 * c21;
            outR[2] = t0 * c02 + t1 * c12 + t2 * c22;
        }
    }

    /**
     * Multiply double[][] A multiplied by double[][] B.
     *
     * @return double[][] product of matrix multiplication.
     */
    public static double[][] multiply(double[][] A, double[][] B) {
        // There is no dimension check: A[0].length must equal B.length. The i-k-j order keeps the
        // inner loop running along rows of B and product.
        var m = A.length;
        var p = B[0].length;
        var n = A[0].length;
        var product = new double[m][p];
        for (int i = 0; i < m; i++) {
            for (int k = 0; k < n; k++) {
                var a_i_k = A[i][k];
                for (int j = 0; j < p; j++) {
                    product[i][j] += a_i_k * B[k][j];
                }
            }
        }
        return product;
    }

    /**
     * When multiplying vector[][] A by B: auto choose best strategy
     *
     * @return product of matrix multiplication.
     */
    private static double[][] multiplyAuto(double[][] A, double[][] B, boolean doParallel) {
        var m = A.length;
        var p = B[0].length;
        var n = A[0].length;
        // The long cast keeps m*p*n from overflowing int. For example, 1000x100 times 100x100 is
        // 10,000,000 multiply-adds, which takes the blocked path.
        if (doParallel && (long) m * p * n >= 10_000_000) {
            return MatrixMultiplierBlockedGEMM.multiplyBlocked(A, B);
        }else{
            var product = new double[m][p];
            //choose loop order, minimize strided access
            //if inner loop is over B columns. else inner loop is over A rows
            if(n>p){
                for (int k = 0; k < n; k++) {
                    for (int i = 0; i < m; i++) {
                        var a_i_k = A[i][k];
                        for (int j = 0; j < p; j++) {
                            product[i][j] += a_i_k * B[k][j];
                        }
                    }
                }
            }else {
                // Here the inner loop walks down column k of A, touching a different row array at
                // each step.
                for (int j = 0; j < p; j++) {
                    for (int k = 0; k < n; k++) {
                        var b_k_j = B[k][j];
                        for (int i = 0; i < m; i++) {
                            product[i][j] += A[i][k] * b_k_j;
                        }
                    }
                }
            }
            return product;
        }
    }

    /**
     * Multiply float[][] A by float[][] B.
     *
     * @param A source
     * @param B source
     *
     * @return float[][] A times B
     */
    private static float[][] multiplyTransposeLeftFloat(float[][] A, float[][] B, final boolean dp) {
        // Computes the plain product A times B; no transpose is taken and dp is not read.
        final int rows = A.length;
        final int inner = A[0].length;
        final int cols = B[0].length;
        final var product = new float[rows][cols];
        //k outer so we read B[k][*] once
        for (int k = 0; k < inner; k++) {
            for (int row = 0; row < rows; row++) {
                final float a_row_k = A[row][k];
                for (int col = 0; col < cols; col++) {
                    product[row][col] += a_row_k * B[k][col];
                }
            }
        }
        return product;
    }

    /**
     * Multiply two matrices after checking that their dimensions are compatible.
     *
     * @param transposeLeft multiply matrixC by A.
     * @param transposeRight multiply A by its own transpose.
     * @return the product, or null if both flags are set or the dimensions do not match.
     */
    public static double[][] multiplyChecked(double[][] A, double[][] B,
                                             double[][] matrixC, boolean transposeLeft,
                                             boolean transposeRight, boolean doParallel) {
        // Both flags set returns null without writing to the console.
        if (transposeLeft && transposeRight) {
            return null;
        }
        if (transposeLeft) {
            // matrixC is the left operand and B is ignored. The result is matrixC times A, which
            // requires matrixC's column count to equal A's row count.
            var A_t = matrixC;
            if (A_t[0].length == A.length) {
                return MatrixOperations.multiplyAuto(A_t, A, doParallel);
            } else {
                ConsolePanel.writeLine("MatrixOperations: Matrix multiplication not possible, dimensions are not compatible");
                return null;
            }
        }else if(transposeRight){
            // B is ignored. A times A transposed always has matching dimensions, so no check is
            // made.
            return MatrixOperations.outerGramDouble(A, doParallel);
        } else {
            if (A[0].length == B.length) {
                //two regular matrics
                return MatrixOperations.multiplyAuto(A, B, doParallel);
            } else {
                //return null
                ConsolePanel.writeLine("MatrixOperations: Matrix multiplication not possible, dimensions are not compatible");
                return null;
            }
        }
    }

    public static float[][] multiplyCheckedFloat(float[][] A, float[][] B, boolean transposeLeft,
                                                 boolean transposeRight, boolean doParallel) {
        if (transposeLeft && transposeRight) {
            return null;
        }
        if (transposeLeft) {
            // B is ignored; the result is A transposed times A.
            return MatrixOperations.innerGramFloat(A, doParallel);
        } else if(transposeRight){
            return MatrixOperations.outerGramFloat(A, doParallel);
        } else {
            if (A[0].length == B.length) {
                //two regular matrices
                return MatrixOperations.multiplyTransposeLeftFloat(A, B, doParallel);
            } else {
                //return null
                ConsolePanel.writeLine("MatrixOperations: Matrix multiplication not possible, dimensions are not compatible");
                return null;
            }
        }
    }

    /**
     * Multiply double[][] A times double[] B
     *
     * @return double[] product of matrix multiplication.
     */
    public static double[] multiplyVector(double[][] A, double[] B) {
        int m = A.length;
        double[] product = new double[m];
        int n = A[0].length;
        // A length mismatch returns null rather than throwing, so callers must check for null.
        if (n == B.length) {
            //iterate over rows and product by vector
            for (int i = 0; i < m; i++) {
                product[i] = 0;
                for (int j = 0; j < n; j++) {
                    product[i] += A[i][j] * B[j];
                }
            }
            return product;
        } else {
            return null;
        }
    }

    /**
     * Always allocates a new 3x3 result; A and B may be the same array.
     */
    public static double[][] multiply3x3(double[][] A, double[][] B) {
        var C = new double[3][3];
        for (int i = 0; i < 3; i++) {
            var a0 = A[i][0];
            var a1 = A[i][1];
            var a2 = A[i][2];
            C[i][0] = a0 * B[0][0] + a1 * B[1][0] + a2 * B[2][0];
            C[i][1] = a0 * B[0][1] + a1 * B[1][1] + a2 * B[2][1];
            C[i][2] = a0 * B[0][2] + a1 * B[1][2] + a2 * B[2][2];
        }
        return C;
    }
}
