/*
 * Fits a thin plate spline through sample points of x, y and value, then evaluates it over a pixel
 * rectangle. computeModel subtracts the median value and solves an (n+3)-square system. Its first
 * n rows hold pairwise kernel values with a smoothing term on the diagonal, and its last three tie
 * the weights to an affine part. It then records residuals, RMS error and the min and max fitted
 * values at the data points. Finally it hands the weights to a SurfaceEvaluationWorker and polls
 * its progress until the filled surface is ready. The getters are meant to be read once the worker
 * has finished.
 */
package com.dalrivio.lightPollutionModelling;

import com.dalrivio.algebra.MatrixUtils2;
import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.statistics.Statistics;

import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import org.ejml.data.SingularMatrixException;
import org.ejml.simple.SimpleMatrix;

public class ThinPlateSplineModelWorker extends SwingWorker {

    /**
     * Each row is x, y and value; the same array reference is passed on to the surface evaluator.
     */
    private double[][] points;
    /**
     * 16 means exact interpolation and 1 to 15 give decreasing smoothing; any other value also
     * yields no smoothing.
     */
    private int flexibility;
    private String description;
    private double[] residuals;
    private double rmsError;
    private double minimum;
    private double[] statistics;
    private int xStart;
    private int xEnd;
    private int yStart;
    private int yEnd;
    private double[] fittedSurface;

    public ThinPlateSplineModelWorker(double[][] points, int flexibility, int x_1, int x_2, int y_1, int y_2)
    {
        this.points = points;
        this.flexibility = flexibility;
        this.xStart = x_1;
        this.xEnd = x_2;
        this.yStart = y_1;
        this.yEnd = y_2;
    }

    /**
     * Row-major over the rectangle: pixel (x, y) sits at (x - xStart) + (y - yStart) * (xEnd -
     * xStart). It is null until a run completes, and stays null after a cancelled run or a
     * singular system.
     */
    public double[] getFittedSurface() {return this.fittedSurface;}

    public double getMinimum() {return this.minimum;}

    public double[] getStatistics() {return this.statistics;}

    public double getRmsError() {return this.rmsError;}

    public String getDescription() {return this.description;}

    public double[] getResiduals() {return this.residuals;}

    /**
     * rmsError, minimum and statistics are kept.
     */
    public void clear()
    {
        this.residuals = null;
        this.points = null;
        this.description = null;
        this.fittedSurface = null;
    }

    /**Compute image on background thread
     * @return Object
     */
    @Override
    protected Object doInBackground() {
        return this.computeModel();
    }

    private static final String typeString = "Thin Plate Spline light-pollution model with flexibility ";

    protected Void computeModel()
    {
        this.setProgress(1);
        if (this.isCancelled()) {return null;}

        // Fitting a Thin Plate Spline to the given points

        double[][] m, rhs, rhsColumn;
        double[] medianArray, kMatrix2;
        double medianZ, sum, denominator;
        int i, j;
        int n = points.length;

        medianArray = new double[n];
        for (i = 0; i < n; i++) {
            medianArray[i] = points[i][2];
        }

        // Compute the Thin Plate Spline fit

        medianZ = Statistics.median(medianArray,false);
        medianArray = null;

        double smoothing = 0.0;

        // Smoothing is medianZ / 100 * 64 / 2^(flexibility - 1): flexibility 1 gives 0.64 *
        // medianZ, 7 gives medianZ / 100 and 15 gives medianZ / 25600.
        if (flexibility == 16) {
            smoothing = 0.0;
        }
        else if ((flexibility > 0) && (flexibility < 16)) {
            double L = medianZ/100.0;
            denominator  = Math.pow(2.0, (double)(flexibility - 1));
            smoothing = L*(64/denominator);
        }

        this.description = typeString + flexibility;
        m = new double[n + 3][n + 3];
        for (i = 0; i < n; i++) {
            for (j = 0; j < n; j++) {
                // Off-diagonal entries are the kernel; the diagonal gets the smoothing value,
                // where the kernel alone would give zero because a point's distance to itself is
                // zero.
                if (i != j) {
                    m[i][j] = thinPlateKernel(points[i], points[j]);
                }
                if (i == j) {
                    m[i][j] = smoothing ;
                }
            }
        }
        // The constant, x and y columns and the matching rows tie the affine part to the weights;
        // the bottom-right 3x3 block stays zero from array initialisation.
        for (i = 0; i < n; i++) {
            m[i][n] = 1.0;
            m[i][n + 1] = points[i][0];
            m[i][n + 2] = points[i][1];
        }

        for (i = 0; i < n; i++) {
            m[n][i] = 1.0;
            m[n + 1][i] = points[i][0];
            m[n + 2][i] = points[i][1];
        }

        SimpleMatrix matrix = new SimpleMatrix(m);
        m = null;
        SimpleMatrix result = null;
        try {
            // With zero smoothing, two points at the same coordinates give identical rows and can
            // make the matrix singular; computeModel then returns without residuals, statistics or
            // surface.
            result = matrix.invert();
        }
        catch (SingularMatrixException e) {
            return null;
        }
        matrix = null;

        // Right-hand side as a single row, transposed into a column vector.
        rhs = new double[1][n + 3];
        // Values are fitted relative to the median, which evaluateAt and evaluateGrid add back.
        // The last three entries stay zero so the weights satisfy the affine constraints.
        for (i=0; i<n; i++)
            rhs[0][i] = points[i][2] - medianZ;

        rhsColumn = MatrixUtils2.transpose(rhs);
        rhs = null;

        matrix = new SimpleMatrix(rhsColumn);
        rhsColumn = null;
        result = result.mult(matrix);
        matrix = null;
        // kMatrix2 holds n kernel weights followed by the constant, x and y coefficients, the
        // layout evaluateAt expects.
        kMatrix2 = MatrixUtils2.toColumnMajorArray(result);
        result = null;

        this.setProgress(5);
        if (this.isCancelled()) {return null;}

        // Evaluates the fit at the data points themselves; with zero smoothing the residuals are
        // zero up to rounding, and they grow as smoothing increases.
        double[][] projectedSurface = evaluateGrid(kMatrix2, points, points, medianZ);
        sum=0;
        double[] diffs = new double[n];
        residuals = new double[n];

        // Compute residuals and rms of diffs.
        for (i = 0; i < points.length; i++)
        {
            diffs[i] = projectedSurface[i][2];
            residuals[i] = points[i][2] - projectedSurface[i][2];
            sum+=residuals[i] * residuals[i];
        }
        // RMS over all n points; for example, residuals 1 and -3 give sqrt(10 / 2) ≈ 2.24.
        rmsError = Math.sqrt(sum/(double)(points.length));
        // minimum is the smallest fitted value at the data points. statistics holds
        // {min, max}.
        minimum = Statistics.min(diffs);
        statistics = new double[2];
        statistics[0] = minimum;
        statistics[1] = Statistics.max(diffs);

        diffs = null;
        projectedSurface = null;

        this.setProgress(10);
        if (this.isCancelled()) {return null;}

        SurfaceEvaluationWorker surfaceEvaluationWorker = null;
        surfaceEvaluationWorker = new SurfaceEvaluationWorker(xStart,
                xEnd,
                yStart,
                yEnd,
                kMatrix2,
                points,
                medianZ);
        kMatrix2 = null;
        AstroPixelProcessor.primaryExecutor.submit(surfaceEvaluationWorker);

        // Monitor progress of worker
        while (!surfaceEvaluationWorker.isDone()) {
            if (this.isCancelled()) {
                surfaceEvaluationWorker.cancel(true);
                return null;
            }
            this.setProgress(Math.min((int)(surfaceEvaluationWorker.getProgress() * 0.89) + 10, 100));
        }
        this.fittedSurface = null;
        // An interrupted, failed or cancelled child cancels this worker too, and the check below
        // then returns before progress reaches 100.
        try {
            this.fittedSurface = (double[])surfaceEvaluationWorker.get();
        }
        catch (InterruptedException it) {cancel(true);}
        catch (ExecutionException in) {
            ModuleErrorDialog
                    .showModuleError(in,
                            new String("ThinPlateSplineLPModelConstructorWorker"));
            cancel(true);
        }
        catch (java.util.concurrent.CancellationException cc) {cancel(true);}
        if (this.isCancelled()) {return null;}

        surfaceEvaluationWorker = null;
        this.setProgress(100);
        if (this.isCancelled()) {return null;}

        return null;
    }

    /**
     * Builds r² log r² from the squared distance, which is twice r² log r; the solved weights
     * absorb the factor. Coincident points give 0, the limit of the function, where log(0) would
     * give NaN. For example, (0,0) and (1,1) give 2 ln 2 ≈ 1.386.
     */
    private static double thinPlateKernel(double[] r_i, double[] r_j)
    {
        double value, deltaSq, xd, yd;

        xd = r_i[0] - r_j[0]; xd *= xd;
        yd = r_i[1] - r_j[1]; yd *= yd;

        deltaSq = xd + yd;
        if (deltaSq != 0.0) {
            value = deltaSq * Math.log(deltaSq);
        }
        else value = 0.0;

        return value;
    }

    /**
     * Returns one row of x, y and fitted value per query point. dataObject must hold at least
     * kArray.length - 3 rows, since only that many are read.
     */
    public static double[][] evaluateGrid(double[] kArray,
                                          double[][] queryPoints,
                                          double[][] dataObject,
                                          double medianZ)
    {
        int i, j, dataCount;
        double value;

        dataCount = kArray.length - 3;
        double[][] surfacePoints = new double[queryPoints.length][3];

        for (i=0; i<queryPoints.length; i++)
        {
            surfacePoints[i][0] = queryPoints[i][0];
            surfacePoints[i][1] = queryPoints[i][1];
            surfacePoints[i][2] = kArray[dataCount] +
                    (kArray[dataCount + 1] * queryPoints[i][0]) +
                    (kArray[dataCount + 2] * queryPoints[i][1]);

            for (j=0; j<dataCount; j++) {
                value = thinPlateKernel(dataObject[j], queryPoints[i]);
                surfacePoints[i][2] += kArray[j] * value;
            }
            surfacePoints[i][2] += medianZ;
        }
        return surfacePoints;
    }

    /**
     * Computes the same sum as evaluateGrid for a single point and returns only the value; the
     * surface row workers call it once per pixel.
     */
    public static double evaluateAt(double[] kArray,
                                    double[] queryPoint,
                                    double[][] dataObject,
                                    double medianZ)
    {
        int i, dataCount;
        double value;
        dataCount = kArray.length-3;
        value = kArray[dataCount + 0] +
                (kArray[dataCount + 1] * queryPoint[0]) +
                (kArray[dataCount + 2] * queryPoint[1]);

        for (i=0; i<dataCount; i++) {
            value += kArray[i] * thinPlateKernel(dataObject[i], queryPoint);
        }
        value += medianZ;
        return value;
    }

    /**
     * Actions for when this worker is done.
     * Reports any error raised during the computation.
     */
    @Override
    public void done() {
        // get() rethrows any exception from computeModel, so errors are reported here on the Swing
        // event thread; cancellation and interruption are ignored.
        try {
            get();}
        catch (InterruptedException ce) {}
        catch (ExecutionException ee) {
            ModuleErrorDialog.showModuleError(ee,
                    new String("ThinPlateSplineLightPollutionModelling"));
        } 	catch (java.util.concurrent.CancellationException cec) {}

        System.gc();
    }
}
