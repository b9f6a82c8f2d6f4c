package com.dalrivio.algebra;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.ejml.data.DMatrixRMaj;
import org.ejml.data.FMatrixRMaj;
import org.ejml.data.SingularMatrixException;
import org.ejml.dense.row.CommonOps_DDRM;
import org.ejml.simple.SimpleMatrix;

public class MatrixUtils2 {
    public static final double derivativeStep = 1.0e-5;
    //trust region method
    public static final double initialStepSize = 1.0e-3;
    public static final double modelAgreesWellRho = 0.75; //very good model agreement
    public static final double modelAgreesNotWellRho = 0.25;
    public static final double maximumStepSize = 1.0e2;
    public static final double minimumStepSize = 1.0e-5;
    public static final double minimumRMSimprovement = 1.0e-4; //stop criteria
    public static final double initialStepSizeOptimized = 1.0;
    public static final double maximumStepSizeOptimized = 1024.0;
    public static final double derivativeStepInverseModel = 1e-3;
    public static final double minimumStepSizeInverseModel = 1e-2;
    public static final double initialStepSizeInverseModel = 0.1;
    public static final double minimumRMSimprovementInverseModel = 1e-2;
    public static final double derivativeStepStarAnalyser = 1.0e-3;
    public static final double minimumStepSizeStarAnalyser = 1.0e-3;
    public static final double initialStepSizeStarAnalyser = 0.1;
    public static final double minimumRMSimprovementStarAnalyser = 1.0e-3;

    /**
     * Uses a single platform thread, so tasks submitted here run one at a time in submission
     * order.
     */
    public static ExecutorService singleExecutor = Executors.newSingleThreadExecutor(Thread.ofPlatform().factory());
    /**
     * This fixed pool has noProcAvailable threads. If more tasks are submitted, such as row
     * workers from multiplyBlocked when numberOfThreads is larger, the extras queue and run as
     * threads free up.
     */
    protected static ExecutorService poolExecutor = Executors.newFixedThreadPool(
                AstroPixelProcessor.noProcAvailable, AstroPixelProcessor.threadFactory);

    /**
     * Calculate the cross product of vectors double[] B and double[] C;
     *
     * @return double[] representing the value of the cross products
     */
    public static double[] crossProduct(double[] B, double[] C) {
        // Returns null unless both vectors have exactly 3 elements.
        if (B.length != 3 | C.length != 3) {
            return null;
        }
        //first row
        var result = new double[3];
        result[0] = B[1] * C[2] - B[2] * C[1];
        //second row
        result[1] = -(B[0] * C[2] - B[2] * C[0]);
        //third row
        result[2] = B[0] * C[1] - B[1] * C[0];
        return result;
    }

    /**
     * Return the weighted normal equation matrix (Vt*W*V)^-1*Vt*W
     *
     * @param Vm   design matrix V
     * @param N    weight matrix W
     *
     * @return (Vt*W*V)^-1*Vt*W, or null if Vt*W*V is singular
     */
    public static double[][] normalEquationSolve(double[][] Vm, double[][] N) {
        // V is observations by unknowns and W must be square with one row per observation. For a
        // 100x3 V and a 100x100 W, the result is 3x100; multiplying it by a 100-element
        // observation vector gives the 3 unknowns.
        var V = new SimpleMatrix(Vm);
        var W = new SimpleMatrix(N);
        var Vt = V.transpose();
        var VtWV = Vt.mult(W.mult(V));
        V = null;
        SimpleMatrix Qxx;
        try {
            // SimpleMatrix.invert signals a singular matrix by throwing SingularMatrixException,
            // which is mapped to a null return here.
            Qxx = VtWV.invert();
        } catch (SingularMatrixException e) {
            return null;
        }
        VtWV = null;
        var xHat = Qxx.mult(Vt.mult(W));
        Vt = null;
        W = null;
        Qxx = null;
        var result = MatrixUtils2.toDoubleArray2D(xHat);
        xHat = null;
        return result;
    }

    /**
     * Left pseudoinverse (Vt*V)^-1*Vt, or null if Vt*V is singular. For a 100x3 V the result is
     * 3x100.
     */
    public static double[][] pseudoInverse(double[][] Vm) {
        var V = new SimpleMatrix(Vm);
        var Vt = V.transpose();
        var VtWV = Vt.mult(V);
        V = null;
        SimpleMatrix Qxx;
        try {
            Qxx = VtWV.invert();
        } catch (SingularMatrixException e) {
            return null;
        }
        VtWV = null;
        var xHat = Qxx.mult(Vt);
        Vt = null;
        Qxx = null;
        var result = MatrixUtils2.toDoubleArray2D(xHat); //pseudoinverse
        xHat = null;
        return result;
    }

    /**
     * Row i of the result is A times B[i]. The returned array replaces each preallocated row, so
     * rows have length A.length, or are null where B[i] does not match A's column count.
     */
    public static double[][] multiplyRowsByMatrix(double[][] A, double[][] B) {
        var result = new double[B.length][2];
        for (int i = 0; i < B.length; i++) {
            result[i] = MatrixOperations.multiplyVector(A, B[i]);
        }
        return result;
    }

    /**
     * Convert SimpleMatrix to type double[][]
     */
    public static double[][] toDoubleArray2D(SimpleMatrix matrix) {
        // The cast assumes the SimpleMatrix wraps a DMatrixRMaj; any other storage type throws
        // ClassCastException. Here m is the column count and n the row count.
        var matrix2d = (DMatrixRMaj) matrix.getMatrix();
        var m = matrix2d.getNumCols();
        var n = matrix2d.getNumRows();
        var matrix1d = new double[n][m];
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < m; j++) {
                matrix1d[i][j] = matrix2d.get(i, j);
            }
        }
        matrix2d = null;
        return matrix1d;
    }

    public static double[][] toDoubleArray2DFromRM(DMatrixRMaj matrix2d) {
        var m = matrix2d.getNumCols();
        var n = matrix2d.getNumRows();
        var matrix1d = new double[n][m];
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < m; j++) {
                matrix1d[i][j] = matrix2d.get(i, j);
            }
        }
        matrix2d = null;
        return matrix1d;
    }

    public static float[][] toFloatArray2D(org.ejml.data.FMatrixRMaj matrix2d) {
        var m = matrix2d.getNumCols();
        var n = matrix2d.getNumRows();
        var matrix1d = new float[n][m];
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < m; j++) {
                matrix1d[i][j] = matrix2d.get(i, j);
            }
        }
        matrix2d = null;
        return matrix1d;
    }

    /**
     * Convert SimpleMatrix to type double[] in columns major order
     */
    public static double[] toColumnMajorArray(SimpleMatrix matrix) {
        var matrix2d = (DMatrixRMaj) matrix.getMatrix();
        var cols = matrix2d.getNumCols();
        var rows = matrix2d.getNumRows();
        // Element (i, j) goes to index i + j*rows. In a 2x3 matrix, (1, 2) goes to index 1 + 2*2 =
        // 5.
        var out = new double[rows * cols]; // column-major linear layout
        for (int j = 0; j < cols; j++) { //step through columns
            int dstOffset = j * rows;
            for (int i = 0; i < rows; i++) {
                out[i + dstOffset] = matrix2d.get(i, j);
            }
        }
        matrix2d = null;
        return out;
    }

    /**
     * Return a copy of a 1D Object array
     *
     * @param original
     *
     * @return Object[] representing the copy of the original
     */
    public static Object[] copyObjectArray(Object[] original) {
        if (original == null) {
            return null;
        }
        // This is a shallow copy: the new array refers to the same element objects as the
        // original.
        Object[] copy = new Object[original.length];
        System.arraycopy(original, 0, copy, 0, original.length);
        return copy;
    }

    /**
     * Return a copy of a 1D File array
     *
     * @param original
     *
     * @return File[] representing the copy of the original
     */
    public static File[] copyFileArray(File[] original) {
        if (original == null) {
            return null;
        }
        File[] copy = new File[original.length];
        System.arraycopy(original, 0, copy, 0, original.length);
        return copy;
    }

    /**
     * Return a copy of a 1D double array
     *
     * @param original
     *
     * @return double[] representing the copy of the original
     */
    public static double[] copyDoubleArray(double[] original) {
        if (original == null) {
            return null;
        }
        double[] copy = new double[original.length];
        System.arraycopy(original, 0, copy, 0, original.length);
        return copy;
    }

    public static float[] copyFloatArray(float[] original) {
        if (original == null) {
            return null;
        }
        float[] copy = new float[original.length];
        System.arraycopy(original, 0, copy, 0, original.length);
        return copy;
    }

    /**
     * Return a copy of a 1D String array
     *
     * @param original
     *
     * @return String[] representing the copy of the original
     */
    public static String[] copyStringArray(String[] original) {
        if (original == null) {
            return null;
        }
        String[] copy = new String[original.length];
        System.arraycopy(original, 0, copy, 0, original.length);
        return copy;
    }

    /**
     * Return a copy of a 3D Object array
     *
     * @param original
     *
     * @return Object[][][] representing the copy of the original
     */
    public static Object[][][] copyObjectArray3D(Object[][][] original) {
        if (original == null) {
            return null;
        }
        // Expects a non-empty, rectangular input. Each slice is replaced by a 2D copy whose rows
        // are all sized from that slice's first row, so a longer row throws
        // IndexOutOfBoundsException.
        Object[][][] copy = new Object[original.length][original[0].length][original[0][0].length];
        for (int i = 0; i < original.length; i++) {
            copy[i] = MatrixUtils2.copyObjectArray2D(original[i]);
        }
        return copy;
    }

    /**
     * Return a copy of a 2D Object array
     *
     * @param original
     *
     * @return Object[][] representing the copy of the original
     */
    public static Object[][] copyObjectArray2D(Object[][] original) {
        if (original == null) {
            return null;
        }
        // Every row is allocated at row 0's length, so a longer row makes arraycopy throw.
        Object[][] copy = new Object[original.length][original.length == 0 ? 0 : original[0].length];
        for (int i = 0; i < original.length; i++) {
            System.arraycopy(original[i], 0, copy[i], 0, original[i].length);
        }
        return copy;
    }

    /**
     * Return a copy of a String[][] array
     *
     * @param original
     *
     * @return String[][] representing the copy of the original
     */
    public static String[][] copyStringArray2D(String[][] original) {
        if (original == null) {
            return null;
        }
        String[][] copy = new String[original.length][original[0].length];
        for (int i = 0; i < original.length; i++) {
            System.arraycopy(original[i], 0, copy[i], 0, original[i].length);
        }
        return copy;
    }

    /**
     * Copy the source array into the destination array
     *
     * @param sourceM
     * @param destinationM
     *
     * @return boolean representing whether the destination matrix was successfully filled.
     */
    public static boolean copyInto(double[][] sourceM, double[][] destinationM) {
        // Only a null source gives false. destinationM must have at least as many rows as sourceM,
        // each at least as long as the matching source row, or arraycopy throws.
        if (sourceM == null) {
            return false;
        }
        for (int i = 0; i < sourceM.length; i++) {
            System.arraycopy(sourceM[i], 0, destinationM[i], 0, sourceM[i].length);
        }
        return true;
    }

    /**
     * Return a copy of a double[][] array
     *
     * @param original
     *
     * @return double[][] representing the copy of the original
     */
    public static double[][] copyDoubleArray2D(double[][] original) {
        if (original == null) {
            return null;
        }
        double[][] copy = new double[original.length][original[0].length];
        for (int i = 0; i < original.length; i++) {
            System.arraycopy(original[i], 0, copy[i], 0, original[i].length);
        }
        return copy;
    }

    public static float[][] copyFloatArray2D(float[][] original) {
        if (original == null) {
            return null;
        }
        float[][] copy = new float[original.length][original[0].length];
        for (int i = 0; i < original.length; i++) {
            System.arraycopy(original[i], 0, copy[i], 0, original[i].length);
        }
        return copy;
    }

    /**
     * Return a copy of a int[][] array
     *
     * @param original
     *
     * @return int[][] representing the copy of the original
     */
    public static int[][] copyIntArray2D(int[][] original) {
        if (original == null) {
            return null;
        }
        int[][] copy = new int[original.length][original[0].length];
        for (int i = 0; i < original.length; i++) {
            System.arraycopy(original[i], 0, copy[i], 0, original[i].length);
        }
        return copy;
    }

    /**
     * Return a copy of a byte[][] array
     *
     * @param original
     *
     * @return byte[][] representing the copy of the original
     */
    public static byte[][] copyByteArray2D(byte[][] original) {
        if (original == null) {
            return null;
        }
        byte[][] copy = new byte[original.length][original[0].length];
        for (int i = 0; i < original.length; i++) {
            System.arraycopy(original[i], 0, copy[i], 0, original[i].length);
        }
        return copy;
    }

    /**
     * Transpose of the input 2D double[][] array
     *
     * @param M
     *
     * @return transposed double[][] otherwise null.
     */
    public static double[][] transpose(double[][] M) {
        // Returns null for a null or zero-row input instead of throwing.
        if (M == null || M.length == 0) {
            return null;
        }
        var mRows = M.length;
        var nCols = M[0].length;
        var mT = new double[nCols][mRows];
        // Both branches fill mT identically; the outer loop simply runs over the larger dimension.
        if (mRows > nCols) {
            //parse M along rows
            for (int i = 0; i < mRows; i++) {
                for (int j = 0; j < nCols; j++) {
                    mT[j][i] = M[i][j];
                }
            }
        } else {
            //parse M along columns
            for (int i = 0; i < nCols; i++) {
                for (int j = 0; j < mRows; j++) {
                    mT[i][j] = M[j][i];
                }
            }
        }
        return mT;
    }

    public static float[][] transposeFloat(float[][] M) {
        // Unlike transpose, an empty outer array throws on M[0].
        if (M == null) {
            return null;
        }
        var mT = new float[M[0].length][M.length];
        for (int rowM = 0; rowM < M.length; rowM++) {
            for (int colM = 0; colM < M[0].length; colM++) {
                mT[colM][rowM] = M[rowM][colM];
            }
        }
        return mT;
    }

    /**
     * Multiply double[][] A times double[] B into product; product is left untouched
     * if the dimensions do not match.
     */
    public static void multiplyVectorInto(double[][] A, double[] B, double[] product) {
        // On a match, product must hold at least A.length elements. It is written in place, so a
        // caller can reuse one buffer across calls.
        var m = A.length;
        var n = A[0].length;
        if (n != B.length) {
            return;
        }
        //iterate over rows and product by vector
        for (int i = 0; i < m; i++) {
            product[i] = 0;
            for (int j = 0; j < n; j++) {
                product[i] += A[i][j] * B[j];
            }
        }
    }

    /**
     * Return a 3x3 matrix whose columns are normalized cross products of the columns of M
     * and the normalized third column of M; null unless M is 3x3.
     */
    public static double[][] orthonormalBasis3x3(double M[][]) {
        // Columns of the result: x = normalized (col1 x col3), y = normalized (col3 x col1 of M's
        // first column), and z = normalized col3.
        if (M == null) {
            return null;
        }
        if (M.length != 3 || M[0].length != 3) {
            return null;
        }
        var bark = new double[3];
        bark[0] = M[0][0];
        bark[1] = M[1][0];
        bark[2] = M[2][0];
        var barl = new double[3];
        barl[0] = M[0][1];
        barl[1] = M[1][1];
        barl[2] = M[2][1];
        var bark_normalized = new double[3];
        bark_normalized[0] = M[0][2];
        bark_normalized[1] = M[1][2];
        bark_normalized[2] = M[2][2];
        //perform cross products and normalize the results
        var xAxis = crossProduct(barl, bark_normalized);
        //normalize the x vector
        xAxis = normalize(xAxis);
        //cross product of the third column with the original first column
        var s = MatrixUtils2.crossProduct(bark_normalized, bark);
        s = normalize(s);
        //normalize the third column in place
        bark_normalized = normalize(bark_normalized);
        barl = null;
        var zero_mean_orthonormal = new double[3][3];
        zero_mean_orthonormal[0][0] = xAxis[0];
        zero_mean_orthonormal[1][0] = xAxis[1];
        zero_mean_orthonormal[2][0] = xAxis[2];
        zero_mean_orthonormal[0][1] = s[0];
        zero_mean_orthonormal[1][1] = s[1];
        zero_mean_orthonormal[2][1] = s[2];
        zero_mean_orthonormal[0][2] = bark_normalized[0];
        zero_mean_orthonormal[1][2] = bark_normalized[1];
        zero_mean_orthonormal[2][2] = bark_normalized[2];
        bark = null;
        s = null;
        bark_normalized = null;
        return zero_mean_orthonormal;
    }

    /**
     * Scales the array in place and returns that same array. A zero vector gives NaN components
     * (0/0).
     */
    private static double[] normalize(double[] vector) {
        var sum = 0.0;
        for (int i = 0; i < vector.length; i++) {
            sum += vector[i] * vector[i];
        }
        sum = Math.sqrt(sum);
        for (int i = 0; i < vector.length; i++) {
            vector[i] = vector[i] / sum;
        }
        return vector;
    }

    public static double[][] identity(int number) {
        // number 0 gives an empty matrix; a negative value throws NegativeArraySizeException.
        var identityMatrix = new double[number][number];
        for (int i = 0; i < number; i++) {
            identityMatrix[i][i] = 1.0;
        }
        return identityMatrix;
    }

    public static double[][] invert(double[][] A) {
        if (A == null) {
            return null;
        }
        // Only square input is inverted, and an empty outer array throws on A[0].
        // CommonOps_DDRM.invert returns false for a singular matrix, which becomes null.
        if (A.length != A[0].length) {
            return null;
        }
        var Adm = new DMatrixRMaj(A);
        var Ai = new DMatrixRMaj(new double[A.length][A.length]);
        if (!CommonOps_DDRM.invert(Adm, Ai)) {
            return null;
        }
        Adm = null;
        var result = MatrixUtils2.toDoubleArray2DFromRM(Ai);
        Ai = null;
        return result;
    }
}
