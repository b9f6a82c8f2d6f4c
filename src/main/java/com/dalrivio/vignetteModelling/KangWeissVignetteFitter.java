/*
 * Fits a 13-parameter vignetting model to sampled image points on a SwingWorker thread, and
 * evaluates a fitted model over a pixel grid. The model is a background times 1/(1 + q/4)^2 times
 * one minus a degree-seven polynomial in r = sqrt(q), where q is a quadratic form in the offset
 * from a center. doInBackground runs fitParameters. It scales the coordinates, fits the log of the
 * point values with a dogleg trust-region Gauss-Newton loop using a central-difference Jacobian,
 * and undoes the scaling. It then sets rmsError, residuals, modelName and description, so those
 * getters hold results only after the worker finishes. done reports a failed fit in an error
 * dialog and drops the input arrays.
 */
package com.dalrivio.vignetteModelling;

import com.dalrivio.algebra.MatrixOperations;
import com.dalrivio.algebra.MatrixUtils2;
import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.registrationDistortionModelling.DistortionMath;
import com.dalrivio.statistics.Statistics;
import com.dalrivio.tools.NumberFormatter;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Runs one fit per instance, since SwingWorker executes doInBackground once. The result fetched
 * with get() is the 13-by-1 parameter array in pixel coordinates, or null if the fit was
 * cancelled.
 */
public class KangWeissVignetteFitter extends SwingWorker<Object, Object> {
    
    /**
     * Stored into modelName when a fit reaches its end; apart from null it is the only value
     * getModelName can return.
     */
    protected static final String KangWeissWithGeometricFactor =
            "Kang-Weiss elliptical vignetting model with geometric factor";
    
    /**
     * Sample rows of [x, y, value] in pixel coordinates. The value must be positive because the
     * fit takes its natural log: zero gives negative infinity and a negative value gives NaN.
     */
    private double[][] points;
    
    /**
     * Image size, passed to VignetteModels together with the points to derive the coordinate scale
     * factor.
     */
    private int width;
    private int height;
    
    /**
     * Root mean square of the log residuals in pixel coordinates, set at the end of fitParameters;
     * it stays 0.0 until then and after a cancelled fit.
     */
    private double rmsError;
    /**
     * Per-point log residual, observed minus model, in the order of points; null until a fit
     * completes.
     */
    private double[] residuals;
    
    private String modelName;
    
    /**
     * Starting values in the fitted layout, one value per row in column 0. fitParameters reads
     * rows 0 to 5 only and starts the seven polynomial terms at a fixed value.
     */
    private double[][] initialParams;
    
    /**
     * Multi-line text of the fitted center, background, quadratic terms and polynomial
     * coefficients, built after the parameters are scaled back to pixels.
     */
    private String description;

    
    /**
     * Keeps references to the caller's arrays without copying them. done later sets the points and
     * initialParams fields to null, so a finished instance has no input left to fit again.
     */
    protected KangWeissVignetteFitter(double[][] points, int width, int height, double[][] initialParams) {
        this.points = points;
        
        this.width = width;
        this.height = height;
        
        this.initialParams = initialParams;
    }
    
    /**
     * Null until fitParameters reaches its end; a cancelled fit leaves it null.
     */
    protected String getModelName() {
        return modelName;
    }
    
    /**
     * Null until a fit completes; its entries are joined with the platform line separator.
     */
    public String getDescription() {
        return description;
    }
    
    // params array:
    // 0 log background
    // 1 x0, 2 y0, 3 xx, 4 xy, 5 yy
    // 6..12 g1..g7
    // value = exp(p0) / (1 + q/4)^2 * (1 - (g1*r + g2*r^2 + ... + g7*r^7))
    // with q = xx*dx^2 + xy*dx*dy + yy*dy^2 and r = sqrt(q)
    public static Object[] evaluateModelGrid(int minX, int maxX, int minY, int maxY, double[][] params) {
        // Slot 0 receives the row-major value array, slot 1 the smallest value as a boxed Double
        // and slot 2 the largest.
        Object[] ret = new Object[3];

        // The extremes start at the opposite infinities so that the first cell sets both. With an
        // empty grid they are returned unchanged, as +infinity for the minimum and -infinity for
        // the maximum.
        double maxValueOnGrid = Double.NEGATIVE_INFINITY;
        double minValueOnGrid = Double.POSITIVE_INFINITY;
        double value = -1.0;
        
        // The bounds are half-open: minX = 10 and maxX = 13 give w = 3 and x values 10, 11 and 12;
        // y works the same way.
        int h = maxY - minY;
        int w = maxX - minX;

        // One cell per pixel, filled row by row.
        double[] gridArr = new double[w * h];
        
        // Row 0 holds the log of the background, so one exponentiation here gives the scale shared
        // by every cell; for example 6.9078 gives about 1000.
        double b = Math.exp(params[0][0]);
        
        for (int i = 0; i < h; i++) {
            // Row offset: cell (i, j) sits at j + i * w, so grid row i starts at i * w.
            int hIndex = i * w;
            double y = i + minY;
            
            // The y offset from the center is constant along a row, so it is computed outside the
            // inner loop.
            double yDistFromy0 = y - params[2][0];
            
            for (int j = 0; j < w; j++) {
                int index = j + hIndex;
                double x = j + minX;
                
                double xDistFromx0 = x - params[1][0];
                
                // q is the quadratic form of the offset from the center. params are taken in pixel
                // units, the same units fitParameters returns after undoing its scaling. A
                // negative q makes r below NaN.
                double paraboloidPart =
                        params[3][0] * xDistFromx0 * xDistFromx0 +
                        params[4][0] * xDistFromx0 * yDistFromy0 +
                        params[5][0] * yDistFromy0 * yDistFromy0;
                
                // Radial falloff b / (1 + q/4)^2, computed in linear units rather than log space.
                // At the center q = 0 and the factor is b; at q = 4 the divisor is (1 + 1)^2 = 4,
                // giving b / 4.
                value = b * (1.0 / (
                        (1.0 + (paraboloidPart / 4.0)) *
                        (1.0 + paraboloidPart / 4.0)
                        ));
                
                // r = sqrt(q) feeds the odd powers, while params[7] multiplies q itself as the r^2
                // term.
                double rDist = Math.sqrt(paraboloidPart);

                // Worked case: with every g at 1e-3 and q = 4, r = 2 and the sum is 1e-3 *
                // (2+4+8+16+32+64+128) = 0.254. The factor is then 0.746, and with b = 1000 the
                // cell holds 1000 * 0.25 * 0.746 = 186.5.
                double gFactor = 1.0 - (
                        params[6][0] * rDist +
                        params[7][0] * paraboloidPart +
                        params[8][0] * power(rDist, 3.0) +
                        params[9][0] * power(rDist, 4.0) +
                        params[10][0] * power(rDist, 5.0) +
                        params[11][0] * power(rDist, 6.0) +
                        params[12][0] * power(rDist, 7.0));

                // The grid stays in linear units, unlike the fit, which compares logs. A factor at
                // or below zero gives a value at or below zero here rather than a NaN.
                value *= gFactor;
                
                gridArr[index] = value;

                // Running extremes over the filled cells are returned so that callers need not
                // rescan the array.
                if (value < minValueOnGrid) {
                    minValueOnGrid = value;
                }
                if (value > maxValueOnGrid) {
                    maxValueOnGrid = value;
                }
            }
        }
        
        // The min and max doubles are autoboxed into the Object array.
        ret[0] = gridArr;
        ret[1] = minValueOnGrid;
        ret[2] = maxValueOnGrid;
        
        return ret;
    }
    
    /**
     * Converts the log background stored in row 0 back to linear units.
     */
    public static double getBackground(double[][] params) {
        return Math.exp(params[0][0]);
    }
    
    /**
     * Valid only after fitParameters has run to its end, since the field is set there.
     */
    protected double getRmsError() {
        return rmsError;
    }
    
    /**
     * Valid only after fitParameters has run to its end; the array lists one residual per input
     * point.
     */
    protected double[] getResiduals() {
        return residuals;
    }
    
    /**
     * Returns the fitted 13-by-1 parameters in pixel coordinates, or null as soon as a
     * cancellation check sees isCancelled(). It works in a scaled frame and on log values, so the
     * multiplicative model becomes additive: log value = p0 + log A + log(1 - pf). The loop stops
     * after 10000 iterations, when the relative rms change of an accepted step drops below 1e-5,
     * or when the trust radius falls below 1e-10.
     */
    protected double[][] fitParameters() {
        // Sets the worker's progress property to 1, the smaller of the two literals; SwingWorker
        // accepts 0 to 100.
        setProgress(Math.min(1, 100));
        
        // Cancellation is polled here, after each Jacobian, before each step choice and before
        // each trust test. Each check returns null without touching the result fields.
        if (isCancelled()) {
            return null;
        }
        
        // normalize the x and y coordinates of the given points into a
        // temporary array and scale the initial x0, y0, xx, xy and yy
        // params to match
        
        // parameters:
        // 0 log background
        // 1 x0, 2 y0, 3 xx, 4 xy, 5 yy
        // 6..12 g1..g7, geometric factor 1 - (g1*r + g2*r^2 + ... + g7*r^7)
        
        final int numParams = 13;
        
        // the array containing the parameters
        double[][] params = new double[numParams][1];
        
        // normalized x, y and the log of the value of each point
        double[][] tempPoints = new double[points.length][3];
        
        // log of the measured values
        double[] expOfLogValsArr = new double[points.length];
        // The log values fix the observed range and the weights computed below.
        for (int i = 0; i < expOfLogValsArr.length; i++) {
            expOfLogValsArr[i] = Math.log(points[i][2]);
        }
        
        // max value from expOfLogValsArr
        double maxExpOfLogVal = Statistics.max(expOfLogValsArr);
        
        // Scale factor from VignetteModels for this image size. Points are multiplied by it and
        // the quadratic terms are divided by its square, which leaves every q, and so every model
        // value, unchanged.
        double normalizer = Math.sqrt(2.0) /
                VignetteModels.normalizationScale(tempPoints, VignetteModels.imageDimensions(width, height));
        
        // tempPoints is the working copy: scaled x and y, plus the log value as the fit target.
        // points itself is never modified.
        for (int i = 0; i < points.length; i++) {
            tempPoints[i][0] = points[i][0] * normalizer;
            tempPoints[i][1] = points[i][1] * normalizer;
            tempPoints[i][2] = Math.log(points[i][2]);
        }
                
        // 0 log background param
        double logBackgroundValue = initialParams[0][0];
        // Row 0 is taken as already in log form, matching evaluateModelGrid and getBackground,
        // which exponentiate it.
        params[0][0] = logBackgroundValue;
        
        // background range
        double minBackground = Statistics.min(expOfLogValsArr);
        // The smallest and largest log values bound the range used to normalize the weights.
        double maxBackground = maxExpOfLogVal;
        
        // Diagonal weight matrix over the points, allocated as N by N doubles for N points.
        double[][] weightMatrix = new double[points.length][points.length];
        for (int i = 0; i < points.length; i++) {
            double nextValue = expOfLogValsArr[i];

            // Places the point within the log range: with logs from 5 to 7, a log of 6 gives 0.5.
            // If all logs are equal the quotient is 0/0, which is NaN.
            double weighting = (nextValue - minBackground) / (maxBackground - minBackground);
            double errorWeight = 1.0 - weighting;

            // The weight is the squared complement, so the dimmest point gets 1, the brightest
            // gets 0, and the example above gets 0.25.
            weightMatrix[i][i] = Math.pow(errorWeight, 2.0);
        }
        
        // Released here; from this point only tempPoints supplies the log values.
        expOfLogValsArr = null;
        
        // 1, 2 center params
        
        double x = 0.0;
        double y = 0.0;
        
        // The center moves with the points, so it is multiplied by the same factor: with a
        // normalizer of 0.5, x0 = 100 becomes 50.
        x = initialParams[1][0] * normalizer;
        y = initialParams[2][0] * normalizer;
        
        params[1][0] = x;
        params[2][0] = y;
        
        // 3,4,5 xx, xy, yy params
        
        double xx = 0.0;
        double xy = 0.0;
        double yy = 0.0;
        
        // Dividing by the squared factor keeps q invariant. For example, xx = 0.01 with dx = 20
        // gives q = 4, and with a normalizer of 0.5 the scaled xx = 0.04 with dx = 10 also gives
        // 4. These scaled values are kept in xx, xy and yy as step-size fallbacks.
        xx = initialParams[3][0] / (normalizer * normalizer);
        xy = initialParams[4][0] / (normalizer * normalizer);
        yy = initialParams[5][0] / (normalizer * normalizer);
        
        params[3][0] = xx;
        params[4][0] = xy;
        params[5][0] = yy;
        
        // 7 geometric factor params
        
        // 6 g1
        
        double g1 = 1.0E-3;
        
        // All seven polynomial terms start at 1e-3 rather than 0, because each finite-difference
        // step is proportional to the current value: 1e-3 gives a step of 1e-8.
        params[6][0] = g1;
        
        // 7 g2
        
        double g2 = 1.0E-3;
        
        params[7][0] = g2;
        
        // 8 g3
        
        double g3 = 1.0E-3;
        
        params[8][0] = g3;
        
        // 9 g4
        
        double g4 = 1.0E-3;
        
        params[9][0] = g4;
        
        // 10 g5
        
        double g5 = 1.0E-3;
        
        params[10][0] = g5;
        
        // 11 g6
        
        double g6 = 1.0E-3;
        
        params[11][0] = g6;     
        
        // 12 g7
        
        double g7 = 1.0E-3;
        
        params[12][0] = g7;
        
        // set rms error
        
        double rmsErrorTemp = computeRms(tempPoints, params);
        
        // Upper bound on iterations, counting accepted and rejected steps alike.
        int maxIter = 10000;
        
        // Initial trust-region radius; it doubles after a very good step and halves after a
        // rejected one.
        double delta = 1.0E-3;
        
        // do non-linear simultaneous fit with a trust-region algorithm

        double maxChange = 1.0E-5;        
        
        // Rms of the starting parameters, the baseline for the first convergence test.
        double computedRmsError = rmsErrorTemp;
        
        for (int iter = 0; iter < maxIter; iter++) {
            // Remembered so that the relative change after an accepted step can be measured.
            double oldRmsError = computedRmsError;
            
            // get the residuals
            double[][] residuals = new double[points.length][1];
            
            // Residuals are recomputed each iteration from the current params. This block repeats
            // the model used by computeRms, halfSumSquaredError, computeResiduals and every
            // Jacobian block, so a change to the model must be made in all of them.
            for (int i = 0; i < points.length; i++) {
                double xDist = tempPoints[i][0] - params[1][0];
                double yDist = tempPoints[i][1] - params[2][0];
                
                double paraboloidPart = 
                        params[3][0] * xDist * xDist +
                        params[4][0] * xDist * yDist +
                        params[5][0] * yDist * yDist;
                
                // A is the radial falloff; its log is added rather than the value multiplied,
                // because the target is a log.
                double A = 1.0 / (
                        (1.0 + paraboloidPart / 4.0) *
                        (1.0 + paraboloidPart / 4.0)
                        );
                
                // The square root of a negative q is NaN, which spreads to this residual and to
                // every sum built from it.
                double rDist = Math.sqrt(paraboloidPart);
                
                // geometric polynomial, subtracted from 1.0
                double pf = params[6][0] * rDist +
                            params[7][0] * paraboloidPart +
                            params[8][0] * power(rDist, 3.0) +
                            params[9][0] * power(rDist, 4.0) +
                            params[10][0] * power(rDist, 5.0) +
                            params[11][0] * power(rDist, 6.0) +
                            params[12][0] * power(rDist, 7.0);
                
                // B must stay positive: the log of zero is negative infinity and the log of a
                // negative number is NaN.
                double B = 1.0 - pf;

                // vignette result
                double Y = params[0][0] + Math.log(A) + Math.log(B);

                // The residual is observed minus model, so the gradient of half its squared sum is
                // -J^T r; this sign sets the direction of the update below.
                residuals[i][0] = tempPoints[i][2] - Y;
            }
            
            // get the jacobian by central differences
            double[][] jacobian = new double[points.length][numParams];
            double deltaParam;
            
            double Yplus;
            double Yminus;
            
            double xPlusDist;
            double xMinusDist;
            
            double yPlusDist;
            double yMinusDist;
            
            double derivative;
                        
            // Builds one Jacobian row per point, where column k is the derivative of the log model
            // with respect to parameter k, each by a central difference at the current params. The
            // blocks run in order and share the locals q, A, r and pf, so moving or removing one
            // changes what later blocks see.
            for (int i = 0; i < points.length; i++) {
                double xDist = tempPoints[i][0] - params[1][0];
                double yDist = tempPoints[i][1] - params[2][0];

                double paraboloidPart = 
                        params[3][0] * xDist * xDist +
                        params[4][0] * xDist * yDist +
                        params[5][0] * yDist * yDist;

                double A = 1.0 / (
                        (1.0 + paraboloidPart / 4.0) *
                        (1.0 + paraboloidPart / 4.0)
                        );

                double rDist = Math.sqrt(paraboloidPart);

                // geometric polynomial, subtracted from 1.0
                double pf = params[6][0] * rDist +
                            params[7][0] * paraboloidPart +
                            params[8][0] * power(rDist, 3.0) +
                            params[9][0] * power(rDist, 4.0) +
                            params[10][0] * power(rDist, 5.0) +
                            params[11][0] * power(rDist, 6.0) +
                            params[12][0] * power(rDist, 7.0);
                
                // Y = params[0][0] + Math.log(A) + Math.log(1.0 - pf)
                
                // 0 log background param
                
                deltaParam = maxChange * params[0][0];

                // Each derivative uses a central difference with a step of maxChange (1e-5) times
                // the current value. For example, p = 2.0 gives a step of 2e-5. A negative value
                // gives a negative step, and that sign cancels in (Yplus - Yminus) / (2 * step).
                // If the fallback value is also zero, the step stays zero and the quotient is 0/0;
                // only xy, which may start at 0, then gets a step of maxChange.
                if (deltaParam == 0.0) {
                    // the parameter is zero: scale its initial value instead
                    deltaParam = maxChange * logBackgroundValue;
                }

                // The log model is linear in p0, so this column is 1 up to rounding, since Yplus1
                // - Yminus1 = 2 * deltaParam.
                double Yplus1 = (params[0][0] + deltaParam) + Math.log(A) + Math.log(1.0 - pf);
                double Yminus1 = (params[0][0] - deltaParam) + Math.log(A) + Math.log(1.0 - pf);

                derivative = (Yplus1 - Yminus1) / (2.0 * deltaParam);
                
                jacobian[i][0] = derivative;
                
                // 1 x0 param
                
                deltaParam = maxChange * params[1][0];

                // Falls back to the scaled starting x0 when x0 is exactly zero.
                if (deltaParam == 0.0) {
                    // the parameter is zero: scale its initial value instead
                    deltaParam = maxChange * x;
                }
                
                // Shifting x0 by +delta moves the x offset by -delta, so the quotient below is the
                // derivative with respect to x0, not with respect to the point's x.
                xPlusDist = tempPoints[i][0] - (params[1][0] + deltaParam);
                
                paraboloidPart = 
                        params[3][0] * xPlusDist * xPlusDist +
                        params[4][0] * xPlusDist * yDist +
                        params[5][0] * yDist * yDist;

                A = 1.0 / (
                        (1.0 + paraboloidPart / 4.0) *
                        (1.0 + paraboloidPart / 4.0)
                        );

                rDist = Math.sqrt(paraboloidPart);
                
                // geometric polynomial, subtracted from 1.0
                pf = params[6][0] * rDist +
                     params[7][0] * paraboloidPart +
                     params[8][0] * power(rDist, 3.0) +
                     params[9][0] * power(rDist, 4.0) +
                     params[10][0] * power(rDist, 5.0) +
                     params[11][0] * power(rDist, 6.0) +
                     params[12][0] * power(rDist, 7.0);
                
                // Model value with x0 shifted up; the y offset keeps its unshifted value.
                Yplus = params[0][0] + Math.log(A) + Math.log(1.0 - pf);                
                
                // Mirror evaluation with x0 shifted down by the same step.
                xMinusDist = tempPoints[i][0] - (params[1][0] - deltaParam);
                
                paraboloidPart = 
                        params[3][0] * xMinusDist * xMinusDist +
                        params[4][0] * xMinusDist * yDist +
                        params[5][0] * yDist * yDist;

                A = 1.0 / (
                        (1.0 + paraboloidPart / 4.0) *
                        (1.0 + paraboloidPart / 4.0)
                        );

                rDist = Math.sqrt(paraboloidPart);
                
                // geometric polynomial, subtracted from 1.0
                pf = params[6][0] * rDist +
                     params[7][0] * paraboloidPart +
                     params[8][0] * power(rDist, 3.0) +
                     params[9][0] * power(rDist, 4.0) +
                     params[10][0] * power(rDist, 5.0) +
                     params[11][0] * power(rDist, 6.0) +
                     params[12][0] * power(rDist, 7.0);
                
                Yminus = params[0][0] + Math.log(A) + Math.log(1.0 - pf);
                                                
                // Divides by twice the step; x0 = 50 gives a step of 5e-4 and a divisor of 1e-3.
                derivative = (Yplus - Yminus) / (2.0 * deltaParam);
                
                jacobian[i][1] = derivative;
                
                // 2 y0 param
                
                deltaParam = maxChange * params[2][0];

                // Falls back to the scaled starting y0 when y0 is exactly zero.
                if (deltaParam == 0.0) {
                    // the parameter is zero: scale its initial value instead
                    deltaParam = maxChange * y;
                }
                
                // Only the y offset is shifted; the x offset keeps its unshifted value xDist.
                yPlusDist = tempPoints[i][1] - (params[2][0] + deltaParam);
                
                paraboloidPart = 
                        params[3][0] * xDist * xDist +
                        params[4][0] * xDist * yPlusDist +
                        params[5][0] * yPlusDist * yPlusDist;

                A = 1.0 / (
                        (1.0 + paraboloidPart / 4.0) *
                        (1.0 + paraboloidPart / 4.0)
                        );

                rDist = Math.sqrt(paraboloidPart);
                
                // geometric polynomial, subtracted from 1.0
                pf = params[6][0] * rDist +
                     params[7][0] * paraboloidPart +
                     params[8][0] * power(rDist, 3.0) +
                     params[9][0] * power(rDist, 4.0) +
                     params[10][0] * power(rDist, 5.0) +
                     params[11][0] * power(rDist, 6.0) +
                     params[12][0] * power(rDist, 7.0);
                
                Yplus = params[0][0] + Math.log(A) + Math.log(1.0 - pf);
                
                yMinusDist = tempPoints[i][1] - (params[2][0] - deltaParam);
                                
                paraboloidPart = 
                        params[3][0] * xDist * xDist +
                        params[4][0] * xDist * yMinusDist +
                        params[5][0] * yMinusDist * yMinusDist;

                A = 1.0 / (
                        (1.0 + paraboloidPart / 4.0) *
                        (1.0 + paraboloidPart / 4.0)
                        );

                rDist = Math.sqrt(paraboloidPart);
                
                // geometric polynomial, subtracted from 1.0
                pf = params[6][0] * rDist +
                     params[7][0] * paraboloidPart +
                     params[8][0] * power(rDist, 3.0) +
                     params[9][0] * power(rDist, 4.0) +
                     params[10][0] * power(rDist, 5.0) +
                     params[11][0] * power(rDist, 6.0) +
                     params[12][0] * power(rDist, 7.0);
                
                Yminus = params[0][0] + Math.log(A) + Math.log(1.0 - pf);
                                                
                derivative = (Yplus - Yminus) / (2.0 * deltaParam);
                
                jacobian[i][2] = derivative;
                
                // 3 xx param
                
                deltaParam = maxChange * params[3][0];

                if (deltaParam == 0.0) {
                    // the parameter is zero: scale its initial value instead
                    deltaParam = maxChange * xx;
                }

                // The perturbation enters only through the coefficient of dx^2; xDist and yDist
                // stay at the current center.
                paraboloidPart = 
                        (params[3][0] + deltaParam) * xDist * xDist +
                        params[4][0] * xDist * yDist +
                        params[5][0] * yDist * yDist;

                A = 1.0 / (
                        (1.0 + paraboloidPart / 4.0) *
                        (1.0 + paraboloidPart / 4.0)
                        );

                rDist = Math.sqrt(paraboloidPart);
                
                // geometric polynomial, subtracted from 1.0
                pf = params[6][0] * rDist +
                     params[7][0] * paraboloidPart +
                     params[8][0] * power(rDist, 3.0) +
                     params[9][0] * power(rDist, 4.0) +
                     params[10][0] * power(rDist, 5.0) +
                     params[11][0] * power(rDist, 6.0) +
                     params[12][0] * power(rDist, 7.0);
                
                Yplus = params[0][0] + Math.log(A) + Math.log(1.0 - pf);
                                
                paraboloidPart = 
                        (params[3][0] - deltaParam) * xDist * xDist +
                        params[4][0] * xDist * yDist +
                        params[5][0] * yDist * yDist;

                A = 1.0 / (
                        (1.0 + paraboloidPart / 4.0) *
                        (1.0 + paraboloidPart / 4.0)
                        );

                rDist = Math.sqrt(paraboloidPart);
                
                // geometric polynomial, subtracted from 1.0
                pf = params[6][0] * rDist +
                     params[7][0] * paraboloidPart +
                     params[8][0] * power(rDist, 3.0) +
                     params[9][0] * power(rDist, 4.0) +
                     params[10][0] * power(rDist, 5.0) +
                     params[11][0] * power(rDist, 6.0) +
                     params[12][0] * power(rDist, 7.0);
                
                Yminus = params[0][0] + Math.log(A) + Math.log(1.0 - pf);
                                                
                // For a point at the center xDist is 0, so both shifted q values are equal and
                // this column is zero.
                derivative = (Yplus - Yminus) / (2.0 * deltaParam);
                
                jacobian[i][3] = derivative;
                
                // 4 xy param
                
                deltaParam = maxChange * params[4][0];

                if (deltaParam == 0.0) {
                    // the parameter is zero: scale its initial value instead
                    deltaParam = maxChange * xy;
                }
                if (deltaParam == 0.0) {
                    // xy starts at 0 for an untilted falloff: a fixed step then
                    deltaParam = maxChange;
                }
                
                // xy multiplies dx*dy, so for a point level with the center in x or in y this
                // column is zero.
                paraboloidPart = 
                        params[3][0] * xDist * xDist +
                        (params[4][0] + deltaParam) * xDist * yDist +
                        params[5][0] * yDist * yDist;

                A = 1.0 / (
                        (1.0 + paraboloidPart / 4.0) *
                        (1.0 + paraboloidPart / 4.0)
                        );

                rDist = Math.sqrt(paraboloidPart);
                
                // geometric polynomial, subtracted from 1.0
                pf = params[6][0] * rDist +
                     params[7][0] * paraboloidPart +
                     params[8][0] * power(rDist, 3.0) +
                     params[9][0] * power(rDist, 4.0) +
                     params[10][0] * power(rDist, 5.0) +
                     params[11][0] * power(rDist, 6.0) +
                     params[12][0] * power(rDist, 7.0);
                
                Yplus = params[0][0] + Math.log(A) + Math.log(1.0 - pf);
                                
                paraboloidPart = 
                        params[3][0] * xDist * xDist +
                        (params[4][0] - deltaParam) * xDist * yDist +
                        params[5][0] * yDist * yDist;

                A = 1.0 / (
                        (1.0 + paraboloidPart / 4.0) *
                        (1.0 + paraboloidPart / 4.0)
                        );

                rDist = Math.sqrt(paraboloidPart);
                
                // geometric polynomial, subtracted from 1.0
                pf = params[6][0] * rDist +
                     params[7][0] * paraboloidPart +
                     params[8][0] * power(rDist, 3.0) +
                     params[9][0] * power(rDist, 4.0) +
                     params[10][0] * power(rDist, 5.0) +
                     params[11][0] * power(rDist, 6.0) +
                     params[12][0] * power(rDist, 7.0);
                
                Yminus = params[0][0] + Math.log(A) + Math.log(1.0 - pf);
                                                
                derivative = (Yplus - Yminus) / (2.0 * deltaParam);
                
                jacobian[i][4] = derivative;
                
                // 5 yy param
                
                deltaParam = maxChange * params[5][0];

                if (deltaParam == 0.0) {
                    // the parameter is zero: scale its initial value instead
                    deltaParam = maxChange * yy;
                }

                paraboloidPart = 
                        params[3][0] * xDist * xDist +
                        params[4][0] * xDist * yDist +
                        (params[5][0] + deltaParam) * yDist * yDist;

                A = 1.0 / (
                        (1.0 + paraboloidPart / 4.0) *
                        (1.0 + paraboloidPart / 4.0)
                        );

                rDist = Math.sqrt(paraboloidPart);
                
                // geometric polynomial, subtracted from 1.0
                pf = params[6][0] * rDist +
                     params[7][0] * paraboloidPart +
                     params[8][0] * power(rDist, 3.0) +
                     params[9][0] * power(rDist, 4.0) +
                     params[10][0] * power(rDist, 5.0) +
                     params[11][0] * power(rDist, 6.0) +
                     params[12][0] * power(rDist, 7.0);
                
                Yplus = params[0][0] + Math.log(A) + Math.log(1.0 - pf);
                                
                paraboloidPart = 
                        params[3][0] * xDist * xDist +
                        params[4][0] * xDist * yDist +
                        (params[5][0] - deltaParam) * yDist * yDist;

                A = 1.0 / (
                        (1.0 + paraboloidPart / 4.0) *
                        (1.0 + paraboloidPart / 4.0)
                        );

                rDist = Math.sqrt(paraboloidPart);
                
                // geometric polynomial, subtracted from 1.0
                pf = params[6][0] * rDist +
                     params[7][0] * paraboloidPart +
                     params[8][0] * power(rDist, 3.0) +
                     params[9][0] * power(rDist, 4.0) +
                     params[10][0] * power(rDist, 5.0) +
                     params[11][0] * power(rDist, 6.0) +
                     params[12][0] * power(rDist, 7.0);
                
                Yminus = params[0][0] + Math.log(A) + Math.log(1.0 - pf);
                                                
                derivative = (Yplus - Yminus) / (2.0 * deltaParam);
                
                jacobian[i][5] = derivative;
                
                // 6 g1 param
                
                deltaParam = maxChange * params[6][0];
                
                if (deltaParam == 0.0) {
                    // the parameter is zero: scale the initial yy value instead
                    deltaParam = maxChange * yy;
                }
                
                // q, A and r are recomputed at the unshifted params because the yy block left them
                // at its minus-side values. The g2 to g7 blocks below reuse these locals without
                // recomputing them.
                paraboloidPart =
                        params[3][0] * xDist * xDist +
                        params[4][0] * xDist * yDist +
                        params[5][0] * yDist * yDist;
                
                A = 1.0 / (
                        (1.0 + (paraboloidPart / 4.0)) *
                        (1.0 + paraboloidPart / 4.0)
                        );
                
                rDist = Math.sqrt(paraboloidPart);
                
                // geometric polynomial, subtracted from 1.0
                pf = (params[6][0] + deltaParam) * rDist +
                     params[7][0] * paraboloidPart +
                     params[8][0] * power(rDist, 3.0) +
                     params[9][0] * power(rDist, 4.0) +
                     params[10][0] * power(rDist, 5.0) +
                     params[11][0] * power(rDist, 6.0) +
                     params[12][0] * power(rDist, 7.0);
                
                // Only pf changes for the polynomial terms, so log A and the background cancel in
                // the difference and the column reduces to the change in log(1 - pf).
                Yplus = params[0][0] + Math.log(A) + Math.log(1.0 - pf);                
                
                pf = (params[6][0] - deltaParam) * rDist +
                     params[7][0] * paraboloidPart +
                     params[8][0] * power(rDist, 3.0) +
                     params[9][0] * power(rDist, 4.0) +
                     params[10][0] * power(rDist, 5.0) +
                     params[11][0] * power(rDist, 6.0) +
                     params[12][0] * power(rDist, 7.0);
                
                Yminus = params[0][0] + Math.log(A) + Math.log(1.0 - pf);
                                
                derivative = (Yplus - Yminus) / (2.0 * deltaParam);
                
                jacobian[i][6] = derivative;
                
                // 7 g2 param
                
                deltaParam = maxChange * params[7][0];
                
                if (deltaParam == 0.0) {
                    // the parameter is zero: scale the initial yy value instead
                    deltaParam = maxChange * yy;
                }
                
                // g2 multiplies q directly as the r^2 term, reusing q and r from the g1 block.
                pf = params[6][0] * rDist +
                     (params[7][0] + deltaParam) * paraboloidPart +
                     params[8][0] * power(rDist, 3.0) +
                     params[9][0] * power(rDist, 4.0) +
                     params[10][0] * power(rDist, 5.0) +
                     params[11][0] * power(rDist, 6.0) +
                     params[12][0] * power(rDist, 7.0);
                
                Yplus = params[0][0] + Math.log(A) + Math.log(1.0 - pf);                
                
                pf = params[6][0] * rDist +
                     (params[7][0] - deltaParam) * paraboloidPart +
                     params[8][0] * power(rDist, 3.0) +
                     params[9][0] * power(rDist, 4.0) +
                     params[10][0] * power(rDist, 5.0) +
                     params[11][0] * power(rDist, 6.0) +
                     params[12][0] * power(rDist, 7.0);
                
                Yminus = params[0][0] + Math.log(A) + Math.log(1.0 - pf);
                                
                derivative = (Yplus - Yminus) / (2.0 * deltaParam);
                
                jacobian[i][7] = derivative;
                
                // 8 g3 param
                
                deltaParam = maxChange * params[8][0];
                
                if (deltaParam == 0.0) {
                    // the parameter is zero: scale the initial yy value instead
                    deltaParam = maxChange * yy;
                }
                
                pf = (params[6][0] * rDist) +
                     params[7][0] * paraboloidPart +
                     (params[8][0] + deltaParam) * power(rDist, 3.0) +
                     params[9][0] * power(rDist, 4.0) +
                     params[10][0] * power(rDist, 5.0) +
                     params[11][0] * power(rDist, 6.0) +
                     params[12][0] * power(rDist, 7.0);
                
                Yplus = params[0][0] + Math.log(A) + Math.log(1.0 - pf);                
                
                pf = (params[6][0] * rDist) +
                     params[7][0] * paraboloidPart +
                     (params[8][0] - deltaParam) * power(rDist, 3.0) +
                     params[9][0] * power(rDist, 4.0) +
                     params[10][0] * power(rDist, 5.0) +
                     params[11][0] * power(rDist, 6.0) +
                     params[12][0] * power(rDist, 7.0);
                
                Yminus = params[0][0] + Math.log(A) + Math.log(1.0 - pf);
                                
                derivative = (Yplus - Yminus) / (2.0 * deltaParam);
                
                jacobian[i][8] = derivative;
                
                // 9 g4 param
                
                deltaParam = maxChange * params[9][0];
                
                if (deltaParam == 0.0) {
                    // the parameter is zero: scale the initial yy value instead
                    deltaParam = maxChange * yy;
                }
                
                pf = (params[6][0] * rDist) +
                     params[7][0] * paraboloidPart +
                     params[8][0] * power(rDist, 3.0) +
                     (params[9][0] + deltaParam) * power(rDist, 4.0) +
                     params[10][0] * power(rDist, 5.0) +
                     params[11][0] * power(rDist, 6.0) +
                     params[12][0] * power(rDist, 7.0);
                
                Yplus = params[0][0] + Math.log(A) + Math.log(1.0 - pf);                
                
                pf = (params[6][0] * rDist) +
                     params[7][0] * paraboloidPart +
                     params[8][0] * power(rDist, 3.0) +
                     (params[9][0] - deltaParam) * power(rDist, 4.0) +
                     params[10][0] * power(rDist, 5.0) +
                     params[11][0] * power(rDist, 6.0) +
                     params[12][0] * power(rDist, 7.0);
                
                Yminus = params[0][0] + Math.log(A) + Math.log(1.0 - pf);
                                
                derivative = (Yplus - Yminus) / (2.0 * deltaParam);
                
                jacobian[i][9] = derivative;
                
                // 10 g5 param
                
                deltaParam = maxChange * params[10][0];
                
                if (deltaParam == 0.0) {
                    // the parameter is zero: scale the initial yy value instead
                    deltaParam = maxChange * yy;
                }
                
                pf = (params[6][0] * rDist) +
                     params[7][0] * paraboloidPart +
                     params[8][0] * power(rDist, 3.0) +
                     params[9][0] * power(rDist, 4.0) +
                     (params[10][0] + deltaParam) * power(rDist, 5.0) +
                     params[11][0] * power(rDist, 6.0) +
                     params[12][0] * power(rDist, 7.0);
                
                Yplus = params[0][0] + Math.log(A) + Math.log(1.0 - pf);
                
                pf = (params[6][0] * rDist) +
                     params[7][0] * paraboloidPart +
                     params[8][0] * power(rDist, 3.0) +
                     params[9][0] * power(rDist, 4.0) +
                     (params[10][0] - deltaParam) * power(rDist, 5.0) +
                     params[11][0] * power(rDist, 6.0) +
                     params[12][0] * power(rDist, 7.0);
                
                Yminus = params[0][0] + Math.log(A) + Math.log(1.0 - pf);
                
                derivative = (Yplus - Yminus) / (2.0 * deltaParam);
                
                jacobian[i][10] = derivative;
                
                // 11 g6 param
                
                deltaParam = maxChange * params[11][0];
                
                if (deltaParam == 0.0) {
                    // the parameter is zero: scale the initial yy value instead
                    deltaParam = maxChange * yy;
                }
                
                pf = (params[6][0] * rDist) +
                     params[7][0] * paraboloidPart +
                     params[8][0] * power(rDist, 3.0) +
                     params[9][0] * power(rDist, 4.0) +
                     params[10][0] * power(rDist, 5.0) +
                     (params[11][0] + deltaParam) * power(rDist, 6.0) +
                     params[12][0] * power(rDist, 7.0);
                
                Yplus = params[0][0] + Math.log(A) + Math.log(1.0 - pf);
                
                pf = (params[6][0] * rDist) +
                     params[7][0] * paraboloidPart +
                     params[8][0] * power(rDist, 3.0) +
                     params[9][0] * power(rDist, 4.0) +
                     params[10][0] * power(rDist, 5.0) +
                     (params[11][0] - deltaParam) * power(rDist, 6.0) +
                     params[12][0] * power(rDist, 7.0);
                
                Yminus = params[0][0] + Math.log(A) + Math.log(1.0 - pf);
                
                derivative = (Yplus - Yminus) / (2.0 * deltaParam);
                
                jacobian[i][11] = derivative;
                
                // 12 g7 param
                
                deltaParam = maxChange * params[12][0];
                
                if (deltaParam == 0.0) {
                    // the parameter is zero: scale the initial yy value instead
                    deltaParam = maxChange * yy;
                }
                
                pf = (params[6][0] * rDist) +
                     params[7][0] * paraboloidPart +
                     params[8][0] * power(rDist, 3.0) +
                     params[9][0] * power(rDist, 4.0) +
                     params[10][0] * power(rDist, 5.0) +
                     params[11][0] * power(rDist, 6.0) +
                     (params[12][0] + deltaParam) * power(rDist, 7.0);
                
                Yplus = params[0][0] + Math.log(A) + Math.log(1.0 - pf);
                
                pf = (params[6][0] * rDist) +
                     params[7][0] * paraboloidPart +
                     params[8][0] * power(rDist, 3.0) +
                     params[9][0] * power(rDist, 4.0) +
                     params[10][0] * power(rDist, 5.0) +
                     params[11][0] * power(rDist, 6.0) +
                     (params[12][0] - deltaParam) * power(rDist, 7.0);
                
                Yminus = params[0][0] + Math.log(A) + Math.log(1.0 - pf);
                
                derivative = (Yplus - Yminus) / (2.0 * deltaParam);
                
                jacobian[i][12] = derivative;
            }
            
            // Checked once per iteration, after the costly Jacobian and before any matrix work.
            if (isCancelled()) {
                return null;
            }
            
            // do the fit
            
            // initial computations in preparation for calculating the change
            // vector delta
            
            double[][] transposedJacobian = MatrixUtils2.transpose(jacobian);
            
            // gradient J^T r
            double[][] jTJ = MatrixOperations.multiplyChecked(transposedJacobian, residuals, null, false,
                    false, true);
            
            // jTJ holds the vector g = J^T r (13 by 1); this transpose is the row used in the
            // scalar products below.
            double[][] jTJT = MatrixUtils2.transpose(jTJ);
            
            // convenience matrices
            double[][] num = MatrixOperations.multiplyChecked(jTJT, jTJ, null, false, false, true);
            
            // Used as the curvature matrix H: inside den as g^T H g, inverted for the Newton-Gauss
            // step, and in the predicted reduction.
            double[][] hessianApprox = MatrixOperations.multiplyChecked(jacobian, null, transposedJacobian, true,
                    false, true);
            
            // Released to lower peak memory; the transpose is not needed once H and g are formed.
            transposedJacobian = null; // mem.
            
            // den = g^T H g as a 1-by-1 matrix; together with num = g^T g it sets the step length
            // along g.
            double[][] den = MatrixOperations.multiplyChecked(
                                    jTJT,
                                    MatrixOperations.multiplyChecked(hessianApprox, jTJ, null, false, false, true),
                                    null, false, false, true);

            // compute the steepest descent vector
            double[][] steepestDescentPointDelta = new double[params.length][1];
            
            for (int i = 0; i < params.length; i++) {
                // Steepest-descent point -(g^T g / g^T H g) * g, the minimizer of the quadratic
                // model along g. With g^T g = 4 and g^T H g = 8, every component is -0.5 times the
                // matching component of g. A zero den gives an infinite or NaN scale.
                steepestDescentPointDelta[i][0] = (-(num[0][0] / den[0][0])) * jTJ[i][0];
            }
            
            num = null; // mem.
            den = null; // mem.
            jTJT = null; // mem.
            
            // compute the magnitude or modulus of the steepest gradient descent
            // vector
            double steepestDescentPointDeltaMagnitude =
                    DistortionMath.norm2D(steepestDescentPointDelta);
            
            // deltaP is the step later subtracted from params; it starts at zero and is set by one
            // of the branches below.
            double[][] deltaP = new double[params.length][1];
            
            boolean hessianNonSingular = true;
            
            // A null from invert signals a singular H, and the Newton-Gauss point is then skipped.
            double[][] inv = MatrixUtils2.invert(hessianApprox);
            if (inv == null) {
                hessianNonSingular = false;
            }
            
            if (hessianNonSingular) {  // the hessian is non-singular and invertable
                // the Newton-Gauss point delta
                double[][] newtonGaussPointDelta =
                        MatrixOperations.multiplyChecked(inv, jTJ, null, false, false, true);
                
                // Negated to -H^-1 g, so it follows the same sign convention as the
                // steepest-descent point.
                for (int i = 0; i < params.length; i++) {
                    newtonGaussPointDelta[i][0] = -newtonGaussPointDelta[i][0];
                }
                
                if (isCancelled()) {
                    return null;
                }
                
                // When the steepest-descent point already reaches the trust radius, the step is
                // that point scaled to length delta. For example, a magnitude of 4e-3 with delta =
                // 1e-3 gives m2 = 0.25.
                if (steepestDescentPointDeltaMagnitude >= delta) {
                    double m2 = delta / steepestDescentPointDeltaMagnitude;
                    
                    for (int i = 0; i < params.length; i++) {
                        deltaP[i][0] = m2 * steepestDescentPointDelta[i][0];
                    }
                } else {
                    // delta is greater than the magnitude of the steepest
                    // descent point delta vector: step from the steepest
                    // descent point toward the Newton-Gauss point
                    
                    double[][] A = new double[params.length][1];
                    
                    // A is the leg from the steepest-descent point to the Newton-Gauss point; the
                    // step moves part way along it.
                    for (int i = 0; i < params.length; i++) {
                        A[i][0] = newtonGaussPointDelta[i][0] -
                                steepestDescentPointDelta[i][0];
                    }
                    
                    // tVal - 1 is the fraction of leg A taken past the steepest-descent point.
                    // With delta = 1e-3, a magnitude of 4e-4 and |A| = 1e-3, tVal = 1.6 and the
                    // step is sd + 0.6 * A.
                    double tVal = (delta - steepestDescentPointDeltaMagnitude) /
                            DistortionMath.norm2D(A) + 1.0;
                    
                    // the tVal value is limited to at most 2
                    
                    if (tVal > 2.0) {
                        // The cap keeps the step at most the full Newton-Gauss point, since tVal =
                        // 2 gives sd + A = newtonGaussPointDelta. With |A| = 1e-4 in the example
                        // above, tVal would be 7 and is capped here.
                        tVal = 2.0;
                    }
                    
                    // get the delta P vector
                    for (int i = 0; i < params.length; i++) {
                        deltaP[i][0] = steepestDescentPointDelta[i][0] +
                                (tVal - 1.0) * A[i][0];
                    }
                    
                    A = null; // mem.
                }
            } else {  // the hessian is singular
                // make the change vector deltaP a scaled-steepest-descent
                // change vector
                
                if (isCancelled()) {
                    return null;
                }
                
                // Without a Newton-Gauss point the step is the steepest-descent point, scaled down
                // to delta only when it lies beyond the radius.
                if (steepestDescentPointDeltaMagnitude >= delta) {
                    double m2 = delta / steepestDescentPointDeltaMagnitude;
                    
                    for (int i = 0; i < params.length; i++) {
                        deltaP[i][0] = m2 * steepestDescentPointDelta[i][0];
                    }
                } else {
                    // A factor of 1 keeps the full steepest-descent point, which already lies
                    // inside the radius.
                    double m2 = 1.0;
                    
                    for (int i = 0; i < params.length; i++) {
                        deltaP[i][0] = m2 * steepestDescentPointDelta[i][0];
                    }
                }
            }
            
            // Released; the inverse is not needed once the step is chosen.
            inv = null; // mem.
            
            // do the trust region test
            
            double[][] deltaPTrans = MatrixUtils2.transpose(deltaP);
            
            // g^T deltaP, the linear term of the quadratic model.
            double[][] deltaPTTJT = MatrixOperations.multiplyChecked(deltaPTrans, jTJ,
                    null, false, false, true);
            
            // deltaP^T H deltaP, the curvature term.
            double[][] JdeltaP = MatrixOperations.multiplyChecked(deltaPTrans,
                    MatrixOperations.multiplyChecked(hessianApprox, deltaP, null, false, false, true),
                    null, false, false, true);
            
            // trust-region test
            
            double predicted;
            double testPassRatio;
            
            // Predicted decrease of half the squared residual sum for the move params - deltaP.
            // With g = J^T r, that move changes the sum by about g^T deltaP + 0.5 * deltaP^T H
            // deltaP, and predicted is the negative of that.
            predicted = -deltaPTTJT[0][0] - (0.5 * JdeltaP[0][0]);
            
            deltaPTrans = null; // mem.
            deltaPTTJT = null; // mem.
            JdeltaP = null; // mem.
            
            // A candidate array; params itself stays untouched until the step is accepted.
            double[][] freshParams = new double[params.length][params[0].length];
            
            for (int i = 0; i < deltaP.length; i++) {
                // Subtracting deltaP moves along +g for the steepest-descent part and by +H^-1 g
                // for the Newton-Gauss part. This lowers the sum because r is observed minus
                // model.
                freshParams[i][0] = params[i][0] - deltaP[i][0];
            }
            
            deltaP = null; // mem.
            
            // Last cancellation check before the two full passes over the points that the ratio
            // needs.
            if (isCancelled()) {
                return null;
            }
            
            // ratio of the actual to the predicted reduction
            testPassRatio = (halfSumSquaredError(tempPoints, params) -
                    halfSumSquaredError(tempPoints, freshParams)) /
                    predicted;
            
            // Accepts when the actual decrease exceeds a quarter of the predicted one. With
            // predicted 2.0, an actual decrease of 1.8 gives 0.9, so the step is kept; an actual
            // decrease of 0.3 gives 0.15, so it is rejected. A rise in the sum with a positive
            // prediction gives a negative ratio and a rejection.
            if (testPassRatio > 0.25) {  // accept the step
                params = freshParams;
                
                computedRmsError = computeRms(tempPoints, params);
                
                // Above 0.75 the quadratic model matched well, so the radius grows; between 0.25
                // and 0.75 it stays as it is.
                if (testPassRatio > 0.75) {
                    delta *= 2.0;
                }
                
                // Stops when the relative rms change falls below 1e-5; a move from 0.0200000 to
                // 0.0199999 gives 5e-6. An rms of exactly zero makes the quotient infinite or NaN,
                // which never passes the test.
                if (Math.abs((computedRmsError - oldRmsError) / computedRmsError) <
                        maxChange) {
                    break;
                }
            } else {
                freshParams = null; // mem.
                
                // A rejected step leaves params as they are, and the next iteration retries with
                // half the radius after recomputing the Jacobian.
                delta /= 2.0;
                
                // From the starting 1e-3, 24 halvings in a row without any growth reach about
                // 6e-11 and end the loop, while 23 halvings leave about 1.2e-10.
                if (delta < 1.0E-10) {
                    break;
                }
            }
        }
        
        // undo the normalization of x0 and y0
        
        double x0 = params[1][0] / normalizer;
        double y0 = params[2][0] / normalizer;
        
        // The center is divided by the factor and the quadratic terms below are multiplied by its
        // square, the inverse of the setup, so q at each pixel is unchanged and evaluateModelGrid
        // can take these values in pixel units.
        params[1][0] = x0;
        params[2][0] = y0;
        
        // undo the normalization of the xx, xy and yy params
        
        double a = params[3][0] * normalizer * normalizer;
        double b = params[4][0] * normalizer * normalizer;
        double c = params[5][0] * normalizer * normalizer;
        
        params[3][0] = a;
        params[4][0] = b;
        params[5][0] = c;
        
        // undo the normalization of the temporary points
        for (int j = 0; j < tempPoints.length; j++) {
            // tempPoints is returned to pixel x and y, so the rms and residuals computed next
            // share the frame of the returned params; the third column keeps the log value.
            tempPoints[j][0] = tempPoints[j][0] / normalizer;
            tempPoints[j][1] = tempPoints[j][1] / normalizer;
        }
        
        // save rms error
        rmsError = computeRms(tempPoints, params);
        
        // save residuals
        residuals = computeResiduals(tempPoints, params);
        
        // save the function name
        modelName = KangWeissWithGeometricFactor;
        
        // build the description
        
        String parameters = "vignette center [x, y] ";
        // The center uses the application-wide number format and the other values use nine-digit
        // NumberFormatter output; bg is the background in linear units.
        parameters = parameters.concat("[" + AstroPixelProcessor.numberFormat.format(params[1][0])
                + ", " + AstroPixelProcessor.numberFormat.format(params[2][0]) + "]" + System.lineSeparator());
        
        parameters = parameters.concat("bg " + NumberFormatter.format(Math.exp(params[0][0]), 9) + System.lineSeparator() +
                            "xx " + NumberFormatter.format(params[3][0], 9) + 
                            " xy " + NumberFormatter.format(params[4][0], 9) +
                            " yy " + NumberFormatter.format(params[5][0], 9) + System.lineSeparator());

        // Each coefficient is labeled by the power of r it multiplies, so the r^2 entry is
        // params[7].
        parameters = parameters.concat("geometric r " + NumberFormatter.format(params[6][0], 9) +
                            " r^2 " + NumberFormatter.format(params[7][0], 9) +
                            " r^3 " + NumberFormatter.format(params[8][0], 9));
        parameters = parameters.concat(
                            " r^4 " + NumberFormatter.format(params[9][0], 9) +
                            " r^5 " + NumberFormatter.format(params[10][0], 9) +
                            " r^6 " + NumberFormatter.format(params[11][0], 9) +
                            " r^7 " + NumberFormatter.format(params[12][0], 9));
        
        // Set only here, after the fit, just before the params are returned.
        description = parameters;
        
        parameters = null; // mem.
        
        String paramStr = "";
        
        for (int i = 0; i < params.length; i++) {
            paramStr = paramStr.concat(" " + params[i][0]);
        }
        
        // This is the last accepted candidate array if any step was accepted, otherwise the array
        // created at the start; either way it now holds pixel-unit values.
        return params;
    }
    
    // do the power function
    private static double power(double pwr1, double pwr2) {
        // Computes pwr1^pwr2 as exp(pwr2 * ln pwr1); for r = 2 and a power of 3 this is exp(3 *
        // 0.693) = 8. r = 0 gives exp(-infinity) = 0, while a negative or NaN base gives NaN.
        return Math.exp(Math.log(pwr1) * pwr2);
    }
    
    /**
     * Root mean square of the log residuals over all points, in whatever frame the points and
     * params share; an empty array gives 0/0, which is NaN.
     */
    private static double computeRms(double[][] points, double[][] params) {
        double rms = 0.0;

        final int l = points.length;

        for (int i = 0; i < l; i++) {
            double xDist = points[i][0] - params[1][0];
            double yDist = points[i][1] - params[2][0];
            
            double paraboloidPart = 
                    params[3][0] * xDist * xDist +
                    params[4][0] * xDist * yDist +
                    params[5][0] * yDist * yDist;
            
            double A = 1.0 / (
                    (1.0 + paraboloidPart / 4.0) *
                    (1.0 + paraboloidPart / 4.0));

            double rDist = Math.sqrt(paraboloidPart);

            // geometric polynomial, subtracted from 1.0
            double pf = params[6][0] * rDist +
                        params[7][0] * paraboloidPart +
                        params[8][0] * power(rDist, 3.0) +
                        params[9][0] * power(rDist, 4.0) +
                        params[10][0] * power(rDist, 5.0) +
                        params[11][0] * power(rDist, 6.0) +
                        params[12][0] * power(rDist, 7.0);

            double B = 1.0 - pf;
            
            // vignette result
            double Y = params[0][0] + Math.log(A) + Math.log(B);

            double diff = points[i][2] - Y;
            rms += diff * diff;
        }

        return Math.sqrt(rms / l);
    }
    
    /**
     * Half the sum of squared log residuals, the objective whose actual decrease the trust-region
     * test compares with the prediction. It takes no square root and no mean, matching the 0.5
     * scaling of the quadratic model.
     */
    private static double halfSumSquaredError(double[][] points, double[][] params) {
        double rms = 0.0;

        final int l = points.length;

        for (int i = 0; i < l; i++) {
            double xDist = points[i][0] - params[1][0];
            double yDist = points[i][1] - params[2][0];
            
            double paraboloidPart = 
                    params[3][0] * xDist * xDist +
                    params[4][0] * xDist * yDist +
                    params[5][0] * yDist * yDist;
            
            double A = 1.0 / (
                    (1.0 + paraboloidPart / 4.0) *
                    (1.0 + paraboloidPart / 4.0)
                    );

            double rDist = Math.sqrt(paraboloidPart);

            // geometric polynomial, subtracted from 1.0
            double pf = params[6][0] * rDist +
                        params[7][0] * paraboloidPart +
                        params[8][0] * power(rDist, 3.0) +
                        params[9][0] * power(rDist, 4.0) +
                        params[10][0] * power(rDist, 5.0) +
                        params[11][0] * power(rDist, 6.0) +
                        params[12][0] * power(rDist, 7.0);

            double B = 1.0 - pf;
            
            // vignette result
            double Y = params[0][0] + Math.log(A) + Math.log(B);

            double diff = points[i][2] - Y;
            rms += diff * diff;
        }

        return 0.5 * rms;
    }
    
    /**
     * Same model as computeRms, but keeps each residual in point order instead of summing them.
     */
    private static double[] computeResiduals(double[][] points, double[][] params) {
        final int l = points.length;

        double[] residuals = new double[l];

        for (int i = 0; i < l; i++) {
            double xDist = points[i][0] - params[1][0];
            double yDist = points[i][1] - params[2][0];
            
            double paraboloidPart = 
                    params[3][0] * xDist * xDist +
                    params[4][0] * xDist * yDist +
                    params[5][0] * yDist * yDist;
            
            double A = 1.0 / (
                    (1.0 + paraboloidPart / 4.0) *
                    (1.0 + paraboloidPart / 4.0)
                    );

            double rDist = Math.sqrt(paraboloidPart);

            // geometric polynomial, subtracted from 1.0
            double pf = params[6][0] * rDist +
                        params[7][0] * paraboloidPart +
                        params[8][0] * power(rDist, 3.0) +
                        params[9][0] * power(rDist, 4.0) +
                        params[10][0] * power(rDist, 5.0) +
                        params[11][0] * power(rDist, 6.0) +
                        params[12][0] * power(rDist, 7.0);

            double B = 1.0 - pf;
            
            // vignette result
            double Y = params[0][0] + Math.log(A) + Math.log(B);
            
            residuals[i] = points[i][2] - Y;
        }

        return residuals;
    }
    
    @Override
    public void done() {
        // get() rethrows a failure from doInBackground wrapped in ExecutionException. SwingWorker
        // runs done on the Swing event thread, so the dialog is shown there.
        try {
            get();
        } catch (InterruptedException ignore) {
        } catch (ExecutionException e) {
            // The string names the module in the error dialog.
            ModuleErrorDialog.showModuleError(
                                    e,
                                    new String("ModelVignetteFunctionKangWeissWithGeometricFactor"));
        } catch (CancellationException ignore) {
        }
        
        // The input arrays are dropped once the worker finishes, whether it succeeded, failed or
        // was cancelled; the result fields stay readable.
        points = null; // mem.
        initialParams = null; // mem.
    }
    
    @Override
    protected Object doInBackground() {
        // The parameter array, or null on cancellation, becomes the worker's result for get().
        return fitParameters();
    }
}
