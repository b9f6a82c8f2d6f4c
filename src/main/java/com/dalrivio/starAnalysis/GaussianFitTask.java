/*
 * Runs a batch of star-profile work in parallel over the rows of a copied image array, and fits
 * elliptical Gaussians to sample points with a dogleg trust-region least-squares loop. fitAll
 * splits the rows into contiguous ranges, submits one LayoutTask per range to the shared tertiary
 * executor, puts the per-row results back in row order, and can pass the whole array to a
 * ConsoleUpdater as a second stage. The three static fitters share one iteration scheme and differ
 * only in parameter count and Jacobian. Each fitter uses its own overloads of rmsResidual,
 * evaluateCost and halfSquaredError, chosen by argument count, and all three return the same
 * six-slot parameter layout. Separate helpers compute a squared-intensity weighted centroid,
 * optionally after an edge-normalised convolution.
 */
package com.dalrivio.starAnalysis;

import com.dalrivio.algebra.CholeskySolver;
import com.dalrivio.algebra.MatrixUtils;
import com.dalrivio.algebra.MatrixUtils2;
import com.dalrivio.algebra.SolverMath;
import com.dalrivio.algebra.VectorMath;
import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.kernels.GaussianKernels;
import com.dalrivio.registrationDistortionModelling.DistortionMath;

import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * General Gaussian star fitting with rotation (fitRotated, 6 parameters),
 * axis-aligned (fitAxisAligned, 5 parameters), and circular (fitCircular, 4 parameters) models,
 * each solved with a dogleg trust-region iteration.
 * Parameter vectors are returned as double[6]:
 *   [0]=amp, [1]=X, [2]=Y, [3]=theta, [4]=sigmaX², [5]=sigmaY².
 */
public class GaussianFitTask implements Callable {

    public static final double clipStarProfileFraction = 0.02;

    public static final double detectAboveLocalNoiseKappa = 2.0;

    /**
     * Ratio of full width at half maximum to the standard deviation of a Gaussian, 2·sqrt(2·ln 2).
     * The fitters divide a width estimate by it and square the result to get a variance seed, so a
     * width of 4.70964 gives σ² = 4.
     */
    public static final double sigmaToFWHM = 2.35482;

    private static final int IWCFilterRadius = 1;

    /**
     * Static, so it is built once when the class loads and every instance shares it.
     */
    static final double[][] gaussianKernel  = GaussianKernels.createGaussianKernel2D(IWCFilterRadius);
    /**
     * The size is read from the array's length rather than derived from the radius, so it follows
     * whatever shape the kernel factory returns.
     */
    static final int    IWCFIlterKernelSize = GaussianFitTask.gaussianKernel.length;

    /**
     * One row per entry of the starList passed in. fitAll splits work by row index, so entry j of
     * its result belongs to row j here.
     */
    double[][] imageData;
    final int width, height, detectionCount;
    final float[] luminosity;
    /**
     * fitAll clears this when there are fewer than 128 rows. The change persists, so later calls
     * on the same instance also skip the outlier stage.
     */
    private boolean removeOutliers;

    /**
     * Only stores its inputs. No work starts until fitAll or call runs.
     */
    public GaussianFitTask(final float[][] starList,
            final float[] luminosity,
            final int width, final int height,
            final int detectionCount, final boolean removeOutliers) {
        // The float data is copied into a new double array, so later changes to starList do not
        // reach imageData. Every row must be at least as long as row 0, and the array must not be
        // empty.
        this.imageData = new double[starList.length][starList[0].length];
        // Columns are bounded by row 0's length, so any extra elements in longer rows are dropped.
        for (int i = 0; i < starList.length; i++)
            for (int j = 0; j < starList[0].length; j++)
                this.imageData[i][j] = starList[i][j];
        this.width          = width;
        this.height         = height;
        // The luminosity array is kept by reference, not copied.
        this.luminosity     = luminosity;
        this.detectionCount = detectionCount;
        this.removeOutliers = removeOutliers;
    }

    /**
     * Analyses all rows in parallel and optionally removes outliers afterwards.
     * @return one result per row, or null when interrupted
     */
    public Object[][] fitAll() {

        int rows = imageData.length;
        // Below 128 rows the outlier stage is switched off. At exactly 128 rows it still runs if
        // it was requested.
        if (rows < 128) removeOutliers = false;

        Object[][] tempArray = new Object[imageData.length][];

        // split the rows into contiguous ranges, one per worker thread
        int numCPUs = AstroPixelProcessor.threadCount < 1 ? 1 :  AstroPixelProcessor.threadCount;
        // The first remainder ranges each get one extra row. For 10 rows on 4 threads, size is 2
        // and remainder is 2, giving [0,3), [3,6), [6,8) and [8,10).
        int remainder = rows % numCPUs;
        int size = rows / numCPUs;
        int[][] indexExtents = new int[numCPUs][2];
        for (int i = 0; i < numCPUs; i++) {
            if (i == 0) {
                indexExtents[i][0] = 0;
            } else {
                indexExtents[i][0] = indexExtents[i-1][1];
            }
            if (remainder > 0) {
                indexExtents[i][1] = indexExtents[i][0] + size + 1;
                remainder--;
            } else {
                indexExtents[i][1] = indexExtents[i][0] + size;
            }
            // Stops once every row is covered. With fewer rows than threads, the slots left
            // untouched stay at {0,0}, so their tasks get an empty range and the copy loop below
            // takes nothing from them. With 0 rows the first range is already [0,0) and the loop
            // ends at once.
            if (indexExtents[i][1] == rows) {
                break;
            }
        }
        // One future per thread slot, kept so that unfinished tasks can be cancelled if the
        // collection aborts.
        Future<?>[] layouts = new Future<?>[numCPUs];
        for (int i = 0; i < numCPUs; i++) {
            // Every slot is submitted, empty ranges included. Each task receives this instance and
            // its half-open row range [start, end).
            layouts[i] = AstroPixelProcessor.tertiaryExecutor.submit(new LayoutTask(this, indexExtents[i][0], indexExtents[i][1]));
        }
        // Results are collected in submission order, and get blocks on each task in turn, so a
        // slow early range delays copying later ranges even when those have already finished.
        for (int i = 0; i < numCPUs; i++) {
            try {
                // The result is read as an array indexed from the range start, one entry per row,
                // so entry j − start lands in tempArray[j].
                Object[][] objs = (Object[][])(layouts[i].get());
                for (int j = indexExtents[i][0]; j < indexExtents[i][1]; j++) {
                    tempArray[j] = objs[j-indexExtents[i][0]];
                }
                // Clearing finished futures lets the abort cleanup below skip them.
                layouts[i] = null;
                objs = null;
            } catch (InterruptedException | CancellationException ex) {
                Thread.currentThread().interrupt();
            } catch (ExecutionException ex) {
                // A worker failure is reported and then turned into an interrupt, so it takes the
                // same abort path as a cancellation.
                Thread.currentThread().interrupt();
                ModuleErrorDialog.showModuleError(ex, "GeneralGaussianStarAnalyser");
            }
            // The check reads the current thread's flag, so an interrupt set earlier from anywhere
            // also aborts the collection. Unfinished tasks are cancelled with interruption, and
            // the method returns null rather than a partial array.
            if (Thread.currentThread().isInterrupted()) {
                for (int j = 0; j < numCPUs; j++) {
                    if (layouts[j] != null) {
                        if (!layouts[j].isDone()) {
                            layouts[j].cancel(true);
                        }
                        layouts[j] = null;
                    }
                }
                layouts = null;
                return null;
            }
            layouts[i] = null;
        }
        layouts = null;

        // Runs only when outlier removal was requested and there are at least 128 rows. The
        // second-stage result replaces the whole array, so the rows returned are whatever that
        // task produces.
        if (removeOutliers) {
        	Future<?> future = AstroPixelProcessor.tertiaryExecutor.submit(new ConsoleUpdater(this, tempArray, rows));
        	try {
        		tempArray = (Object[][])(future.get());
        	} catch (InterruptedException | CancellationException ex) {
        		Thread.currentThread().interrupt();
        	} catch (ExecutionException ee) {
        		ModuleErrorDialog.showModuleError(ee, new String("OutlierRemoval"));
        		Thread.currentThread().interrupt();
        	}
        	future = null;
        	if (Thread.currentThread().isInterrupted()) {
        		return null;
        	}
        }

        // Entries are in row order. Any collection failure has already returned null by this
        // point.
        return tempArray;
    }

    // ── Centroid / smoothing helpers ──────────────────────────────────────────

    /**
     * Computes an intensity-squared weighted centroid.
     * @param rotatedStar pixel data; modified in-place if smoothing is applied
     * @param estimate    output [1]=x centroid, [2]=y centroid
     * @param displacement offset subtracted from the centroid
     * @param maxP        image size
     * @param smooth      if true, convolve with the kernel before estimating
     * @param kernel      convolution kernel
     * @param KS          kernel size
     * @param KR          kernel radius
     */
    private static void estimateCentroid(final double[][] rotatedStar,
            final double[] estimate,
            final int displacement,
            final int maxP,
            final boolean smooth,
            final double[][] kernel,
            final int KS,
            final int KR) {

        // The grid is assumed square, because both loops run to the first dimension's length.
        // Smoothing writes back into the caller's array, so the caller sees the smoothed pixels
        // afterwards.
        int size = rotatedStar.length;
        if (smooth) {
            convolveInPlace(rotatedStar, maxP, kernel, KS, KR);
        }

        // Each positive pixel is weighted by its squared value, so bright core pixels dominate and
        // zero or negative pixels are ignored. If no pixel is positive, S stays 0 and both
        // centroids come out NaN from 0/0.
        double S = 0, Sx = 0, Sy = 0;
        for (int col = 0; col < size; col++) {
            for (int row = 0; row < size; row++) {
                if (rotatedStar[col][row] > 0) {
                    double P = rotatedStar[col][row] * rotatedStar[col][row];
                    S  += P;
                    // Positions are counted from 1 here and the 1 is taken off again below, giving
                    // a centre in 0-based array-index units.
                    Sx += P * (col + 1d);
                    Sy += P * (row + 1d);
                }
            }
        }
        // The first index is x and the second is y. Example: a single positive pixel at [3][5]
        // with displacement 2 gives Sx/S = 4 and Sy/S = 6, so centX = 1 and centY = 3.
        double centX = Sx / S - 1 - displacement;
        double centY = Sy / S - 1 - displacement;
        // Slots 1 and 2 match the X and Y positions of the six-slot parameter layout. Other slots
        // of estimate are left as they were.
        estimate[1] = centX;
        estimate[2] = centY;
    }

    /**
     * Convolves {@code data} in-place with {@code filterKernel}; edge pixels
     * are normalised by the sum of the kernel weights that fall inside the image.
     *
     * @param data         pixel array; modified in place
     * @param maxP         image size
     * @param filterKernel convolution kernel
     * @param kernelSize   kernel size
     * @param radius       kernel radius
     */
    private static void convolveInPlace(final double[][] data,
            final int maxP,
            final double[][] filterKernel,
            final int kernelSize,
            final int radius) {

        // Sums read only from tempData and writes go only to data, so the pass relies on tempData
        // holding the pre-smoothing values while data is overwritten.
        double[][] tempData = MatrixUtils2.copyDoubleArray2D(data);
        // Only the top-left maxP×maxP block is processed, so maxP must not exceed either dimension
        // of data.
        for (int i = 0; i < maxP; i++) {
            for (int j = 0; j < maxP; j++) {
                // An interior pixel's whole kernel fits inside the image, so it gets the raw
                // weighted sum with no division. Its gain is therefore the kernel's total weight.
                if (j >= radius && j < maxP - radius &&
                    i >= radius && i < maxP - radius) {
                    double sum = 0;
                    for (int k = 0; k < kernelSize; k++) {
                        for (int m = 0; m < kernelSize; m++) {
                            final double imgPixel =
                                    tempData[i + (k - radius)][j + (m - radius)];
                            sum += filterKernel[k][m] * imgPixel;
                        }
                    }
                    data[i][j] = sum;
                } else {
                    // At the border only in-image taps count, and the sum is divided by their
                    // total weight. With radius 1, the corner pixel (0,0) uses the four taps with
                    // k and m in {1,2}, giving the weighted mean of those four pixels.
                    double sum = 0, denom = 0;
                    for (int k = 0; k < kernelSize; k++) {
                        for (int m = 0; m < kernelSize; m++) {
                            if (j + (m - radius) >= 0 && j + (m - radius) < maxP &&
                                i + (k - radius) >= 0 && i + (k - radius) < maxP) {
                                final double imgPixel =
                                        tempData[i + (k - radius)][j + (m - radius)];
                                sum   += filterKernel[k][m] * imgPixel;
                                denom += filterKernel[k][m];
                            }
                        }
                    }
                    // The centre tap (k = m = radius) always lies inside the image, so denom
                    // always includes at least that weight.
                    data[i][j] = sum / denom;
                }
            }
        }
    }

    // ── Model fitting ─────────────────────────────────────────────────────────

    /**
     * Seed a 6-parameter vector from FWHM-based estimate.
     */
    static Object[] initialParams(final double[] factorEstimate) {
        // Amplitude is estimate slot 3 minus slot 6, and the centre and angle start at 0. Both
        // variances come from width slots 16 and 17, converted from FWHM to σ².
        double[] params = new double[6];
        params[0] = factorEstimate[3] - factorEstimate[6];
        params[1] = 0;
        params[2] = 0;
        params[3] = 0;
        params[4] = (factorEstimate[16] / sigmaToFWHM) * (factorEstimate[16] / sigmaToFWHM);
        params[5] = (factorEstimate[17] / sigmaToFWHM) * (factorEstimate[17] / sigmaToFWHM);
        // Both variances are raised to the larger one, giving a circular start. Example: widths
        // 4.70964 and 2.35482 give σ² of 4 and 1, and both end up as 4.
        if (params[4] > params[5])       params[5] = params[4];
        else if (params[4] < params[5])  params[4] = params[5];
        // Same three-slot shape as the fitters' results: the parameters, an RMS of 0.0 boxed as
        // Double, and a count of 1 boxed as Integer.
        Object[] result = new Object[3];
        result[0] = params;
        result[1] = 0.0d;
        result[2] = 1;
        return result;
    }

    /**
     * Full 6-parameter Gaussian fit with rotation using a dogleg trust-region method.
     *
     * <p>The Gaussian model:
     * <pre>
     *   z = A * exp( -((xr)² / 2σx²) − ((yr)² / 2σy²) )
     * </pre>
     * where (xr, yr) are coordinates rotated by angle θ.</p>
     *
     * @param m      star size in pixels
     * @param X,Y,Z  mean-adjusted pixel coordinates and intensities
     * @param factorEstimate seed from initial scan
     * @return {@code Object[]{parameters[6], finalRMS, iterations}} or null when the iteration limit is exceeded
     */
    static Object[] fitRotated(final int m,
            final double[] X, final double[] Y, final double[] Z,
            final double[] factorEstimate) {
        // Parameters are [amp, x0, y0, θ, σx², σy²]. The centre and angle start at 0.01 rather
        // than 0. Amplitude and variances are seeded from the same estimate slots as
        // initialParams, but the two variances are not made equal here.
        final int NP = 6;
        double x0    = 0.01d;
        double y0    = 0.01d;
        double tTheta = 0.01d;
        final int MAX_ITER = 250;

        double[] params = new double[NP];
        params[0] = factorEstimate[3] - factorEstimate[6];
        params[1] = x0;
        params[2] = y0;
        params[3] = tTheta;
        params[4] = (factorEstimate[16] / sigmaToFWHM) * (factorEstimate[16] / sigmaToFWHM);
        params[5] = (factorEstimate[17] / sigmaToFWHM) * (factorEstimate[17] / sigmaToFWHM);

        // bestRMS starts at the seed's RMS, and a step is accepted only when it lowers RMS
        // strictly below the best so far.
        double initialRMS = rmsResidual(m, X, Y, Z, params[0], params[1], params[2], params[3], params[4], params[5]);
        // The trust radius is measured in raw parameter units, so one Euclidean length mixes
        // amplitude, pixels, radians and squared pixels.
        double trustRadius = 0.1d;
        double bestRMS = initialRMS;
        // Set to iter at every trial step, and reported as the iteration count in the result.
        int    totalIter = -1;

        // All work arrays are allocated once and reused on every pass. J and r hold one row per
        // sample, so X, Y and Z need at least m entries.
        double[][] J  = new double[m][NP];
        double[]   r  = new double[m];
        double[][] JTJ  = new double[NP][NP];
        double[]   JTr  = new double[NP];
        double[]   hessGrad   = new double[NP];
        double[]   cauchyStep = new double[NP];
        double[]   hessCauchy = new double[NP];
        double[]   newtonStep = new double[NP];
        double[]   step       = new double[NP];
        double[]   hessStep   = new double[NP];
        double[]   doglegDir  = new double[NP];
        double[][] chol     = new double[NP][NP];
        double[]   cholDiag = new double[NP];
        double[]   cholTmp  = new double[NP];
        double[]   negGrad  = new double[NP];
        double[]   trialParams = new double[NP];
        double[]   trialCost   = new double[2];

        // iter counts Jacobian rebuilds, not trial steps. Several trials can run on one Jacobian
        // while the trust radius shrinks.
        int iter = 0;
        outer:
        while (iter < 10000) {
            double prevRMS = bestRMS;
            double c = params[0], cx = params[1], cy = params[2];
            double theta = params[3];
            double sx2 = params[4], sy2 = params[5];
            double cosT = Math.cos(theta), sinT = Math.sin(theta);
            // r is data minus model, and J holds the model's partial derivatives. For θ, ∂xr/∂θ =
            // −yr and ∂yr/∂θ = xr, which gives xr·yr·(1/σx² − 1/σy²). That term is zero whenever
            // the two variances are equal, so a circular shape gives the angle no gradient.
            for (int i = 0; i < m; i++) {
                double dx = X[i] - cx, dy = Y[i] - cy;
                double xr = cosT * dx - sinT * dy;
                double yr = sinT * dx + cosT * dy;
                double expTerm = Math.exp(-(xr * xr / (2.0 * sx2) + yr * yr / (2.0 * sy2)));
                double modelVal = c * expTerm;
                r[i] = Z[i] - modelVal;
                J[i][0] = expTerm;
                J[i][1] = modelVal * (cosT * xr / sx2 + sinT * yr / sy2);
                J[i][2] = modelVal * (-sinT * xr / sx2 + cosT * yr / sy2);
                J[i][3] = modelVal * xr * yr * (1.0 / sx2 - 1.0 / sy2);
                J[i][4] = modelVal * xr * xr / (2.0 * sx2 * sx2);
                J[i][5] = modelVal * yr * yr / (2.0 * sy2 * sy2);
            }
            // JTJ and JTr are rebuilt from this pass's J and r, and every step built below depends
            // on them.
            MatrixUtils.accumulateNormalEquations(m, NP, J, r, JTJ, JTr);
            // steepest-descent (Cauchy) step
            double gradNormSq = VectorMath.dot(JTr, JTr);
            VectorMath.multiply(JTJ, JTr, hessGrad);
            double gradCurvature = VectorMath.dot(JTr, hessGrad);
            double cauchyLength = 0.0;
            // The Cauchy scale is |g|²/(gᵀHg), with g = JTr and H = JTJ. With zero curvature the
            // Cauchy step and its product with H are both set to zero, and the Cauchy length stays
            // 0.
            if (gradCurvature == 0.0) {
                Arrays.fill(cauchyStep, 0.0);
                Arrays.fill(hessCauchy, 0.0);
            } else {
                double cauchyScale = gradNormSq / gradCurvature;
                for (int j = 0; j < NP; j++) {
                    cauchyStep[j] = -cauchyScale * JTr[j];
                    // hessCauchy holds JTJ·cauchyStep, so the predicted reduction later needs no
                    // further matrix product.
                    hessCauchy[j] = -cauchyScale * hessGrad[j];
                }
                // For a non-negative scale the step length is scale·|g| directly. A negative
                // scale, which comes from negative curvature, falls back to computing the norm.
                if (cauchyScale >= 0.0) {
                    cauchyLength = cauchyScale * Math.sqrt(gradNormSq);
                } else {
                    cauchyLength = DistortionMath.norm(cauchyStep);
                }
            }
            // Gauss-Newton step
            for (int j = 0; j < NP; j++) {
                negGrad[j] = -JTr[j];
            }
            // newtonStep solves JTJ·step = −JTr. When the Cholesky solve reports failure, only
            // Cauchy steps are used on this pass.
            boolean newtonOk = CholeskySolver.solve(JTJ, negGrad, chol, cholDiag, cholTmp, newtonStep);
            // Half the sum of squared residuals at the current params. It is updated after each
            // accepted step, so ratio always compares against the latest accepted point.
            double currentCost = halfSquaredError(m, X, Y, Z, c, cx, cy, theta, sx2, sy2);
            // MAX_VALUE stops the Newton-length cap on the trust radius from binding when no
            // Newton step was computed.
            double newtonLength = Double.MAX_VALUE;
            // Starting at 0 lets the first trip through the loop skip the rebuild check and try a
            // step.
            double ratio = 0.0;
            while (true) {
                // A ratio of 0.25 or more from the last trial, or NaN because comparisons with NaN
                // are false, triggers a Jacobian rebuild at the current params. Once iter passes
                // 250 the method returns null instead, so at most 252 passes run.
                if (!(ratio < 0.25)) {
                    if (iter > MAX_ITER) {
                        return null;
                    }
                    iter++;
                    continue outer;
                }
                if (newtonOk) {
                    newtonLength = DistortionMath.norm(newtonStep);
                    // Three dogleg cases apply. A Newton step inside the radius is taken whole,
                    // with hessStep = JTJ·newtonStep = −JTr. A Cauchy step at or beyond the radius
                    // is cut back to the radius. Otherwise the step lies between the Cauchy step
                    // and the Newton step.
                    if (newtonLength <= trustRadius) {
                        System.arraycopy(newtonStep, 0, step, 0, NP);
                        for (int j = 0; j < NP; j++) {
                            hessStep[j] = -JTr[j];
                        }
                    } else if (cauchyLength >= trustRadius) {
                        double scale = trustRadius / cauchyLength;
                        for (int j = 0; j < NP; j++) {
                            step[j] = scale * cauchyStep[j];
                            hessStep[j] = scale * hessCauchy[j];
                        }
                    } else {
                        for (int j = 0; j < NP; j++) {
                            doglegDir[j] = newtonStep[j] - cauchyStep[j];
                        }
                        // tau blends the two steps: 0 gives the Cauchy step and 1 gives the Newton
                        // step. hessStep is blended the same way, because JTJ·step is linear in
                        // step.
                        double tau = SolverMath.lineSearchStep(cauchyStep, doglegDir, trustRadius);
                        for (int j = 0; j < NP; j++) {
                            step[j] = (1.0 - tau) * cauchyStep[j] + tau * newtonStep[j];
                            hessStep[j] = (1.0 - tau) * hessCauchy[j] - tau * JTr[j];
                        }
                    }
                } else {
                    // Without a Newton step the Cauchy step is used, shortened to the radius when
                    // it is longer. A Cauchy length within the radius, including 0, leaves scale
                    // at 1.
                    double scale = cauchyLength > trustRadius ? trustRadius / cauchyLength : 1.0;
                    for (int j = 0; j < NP; j++) {
                        step[j] = scale * cauchyStep[j];
                        hessStep[j] = scale * hessCauchy[j];
                    }
                }
                // The drop of the quadratic model for the parameter change −step, with hessStep
                // standing in for JTJ·step. The step is subtracted below, which is why both terms
                // carry a minus sign.
                double predicted = -VectorMath.dot(step, JTr)
                        - 0.5 * VectorMath.dot(step, hessStep);
                for (int j = 0; j < NP; j++) {
                    trialParams[j] = params[j] - step[j];
                }
                evaluateCost(m, X, Y, Z, trialParams[0], trialParams[1], trialParams[2],
                        trialParams[3], trialParams[4], trialParams[5], trialCost);
                double trialHalfSSE = trialCost[0];
                double trialRMS = trialCost[1];
                // Actual drop in half squared error over the predicted drop. Example: a current
                // cost of 50, a trial cost of 46 and a prediction of 5 give 0.8. A prediction of 0
                // gives an infinite or NaN ratio.
                ratio = (currentCost - trialHalfSSE) / predicted;
                totalIter = iter;
                // A trial is kept only when ratio is at least 0.25 and its RMS is below bestRMS
                // and not NaN. Otherwise the radius halves and a shorter step is tried on the same
                // Jacobian.
                if (!(ratio < 0.25) && !(trialRMS >= bestRMS) && !Double.isNaN(trialRMS)) {
                    bestRMS = trialRMS;
                    if (ratio > 0.75) {
                        double growth;
                        if (ratio > 0.95) {
                            growth = 4.0;
                        } else if (ratio > 0.9) {
                            growth = 3.0;
                        } else {
                            growth = 2.0;
                        }
                        // The radius grows by 2, 3 or 4 with the ratio, capped at 100 and at the
                        // Newton step's length. Example: radius 0.1, ratio 0.97 and Newton length
                        // 0.3 give min(100, 0.3, 0.4) = 0.3.
                        trustRadius = Math.min(100.0, Math.min(newtonLength, trustRadius * growth));
                    } else {
                        // A moderate ratio keeps the radius, still capped by the Newton length.
                        trustRadius = Math.min(100.0, Math.min(newtonLength, trustRadius));
                    }
                    System.arraycopy(trialParams, 0, params, 0, NP);
                    currentCost = trialHalfSSE;
                    // Convergence is a relative RMS change under 0.1% since the start of this
                    // outer pass. Example: 10.0 falling to 9.995 is a 0.05% change, so the fit
                    // stops.
                    if (Math.abs((bestRMS - prevRMS) / bestRMS) < 0.001) {
                        break;
                    }
                } else {
                    // From 0.1, seven straight halvings reach 0.00078 and end the fit, keeping the
                    // last accepted params rather than the rejected trial.
                    trustRadius /= 2.0;
                    if (trustRadius < 0.001) {
                        break;
                    }
                }
            }
            // Reached only through one of the two breaks in the inner loop, and ends the outer
            // loop.
            break;
        }

        // Recomputed from the final params. It equals bestRMS when a step was accepted, and the
        // seed's RMS when none was.
        double residualRMS = rmsResidual(m, X, Y, Z, params[0], params[1], params[2], params[3], params[4], params[5]);
        // residualRMS is boxed as a Double and totalIter as an Integer.
        return new Object[]{params, residualRMS, totalIter};
    }

    /**
     * Compute RMS residual for a model (used for final result only).
     */
    private static double rmsResidual(final int m,
            final double[] X, final double[] Y, final double[] Z,
            final double c, final double cx, final double cy,
            final double theta, final double sx2, final double sy2) {
        // Rotated-model overload with ten arguments. The axis-aligned and circular overloads take
        // nine and eight, so the argument count alone picks the model formula. With m = 0 the
        // result is NaN from 0/0.
        double sum = 0;
        double cosT = Math.cos(theta), sinT = Math.sin(theta);
        for (int i = 0; i < m; i++) {
            double dx = X[i] - cx, dy = Y[i] - cy;
            double xr = cosT * dx - sinT * dy;
            double yr = sinT * dx + cosT * dy;
            double z = c * Math.exp(-(xr * xr / (2.0 * sx2) + yr * yr / (2.0 * sy2)));
            double res = Z[i] - z;
            sum += res * res;
        }
        return Math.sqrt(sum / m);
    }

    /**
     * Evaluate cost for rotated model without storing residuals/Jacobian.
     * out[0] = half the sum of squared residuals, out[1] = RMS residual.
     */
    private static void evaluateCost(final int m,
            final double[] X, final double[] Y, final double[] Z,
            final double c, final double cx, final double cy,
            final double theta, final double sx2, final double sy2,
            final double[] out) {
        // Returns both cost forms from one sweep, so each trial step costs one pass over the
        // samples. out must have at least two slots.
        double sum = 0;
        double cosT = Math.cos(theta), sinT = Math.sin(theta);
        for (int i = 0; i < m; i++) {
            double dx = X[i] - cx, dy = Y[i] - cy;
            double xr = cosT * dx - sinT * dy;
            double yr = sinT * dx + cosT * dy;
            double z = c * Math.exp(-(xr * xr / (2.0 * sx2) + yr * yr / (2.0 * sy2)));
            double res = Z[i] - z;
            sum += res * res;
        }
        out[0] = 0.5 * sum;
        out[1] = Math.sqrt(sum / m);
    }

    /**
     * Half the sum of squared residuals for the rotated model.
     */
    private static double halfSquaredError(final int m,
            final double[] X, final double[] Y, final double[] Z,
            final double c, final double cx, final double cy,
            final double theta, final double sx2, final double sy2) {
        // Equals out[0] of the matching evaluateCost. It is called once per outer pass to set the
        // baseline for ratio.
        double sum = 0;
        double cosT = Math.cos(theta), sinT = Math.sin(theta);
        for (int i = 0; i < m; i++) {
            double dx = X[i] - cx, dy = Y[i] - cy;
            double xr = cosT * dx - sinT * dy;
            double yr = sinT * dx + cosT * dy;
            double z = c * Math.exp(-(xr * xr / (2.0 * sx2) + yr * yr / (2.0 * sy2)));
            double res = Z[i] - z;
            sum += res * res;
        }
        return 0.5 * sum;
    }

    /**
     * 5-parameter Gaussian fit ignoring rotation (axis-aligned).
     *
     * @param m        star size in pixels
     * @param X,Y,Z    coordinates and intensities
     * @param estimate seed from initial scan
     * @return {@code Object[]{parameters[6], finalRMS, iterations}} or null when the iteration limit is exceeded
     */
    static Object[] fitAxisAligned(final int m,
            final double[] X, final double[] Y, final double[] Z,
            final double[] estimate) {
        // Five parameters [amp, x0, y0, σx², σy²] with no angle. The iteration, acceptance and
        // radius rules match fitRotated, and the result is widened to the six-slot layout at the
        // end.
        final int NP = 5;
        double cx   = 0.01d;
        double cy   = 0.01d;
        final int MAX_ITER = 250;

        double[] params = new double[NP];
        params[0] = estimate[3] - estimate[6];  // amplitude
        params[1] = cx;                           // X0
        params[2] = cy;                           // Y0
        params[3] = (estimate[16] / sigmaToFWHM) * (estimate[16] / sigmaToFWHM);  // σx²
        params[4] = (estimate[17] / sigmaToFWHM) * (estimate[17] / sigmaToFWHM);  // σy²

        // Resolves to the nine-argument axis-aligned overload, not the rotated one.
        double initialRMS = rmsResidual(m, X, Y, Z, params[0], params[1], params[2], params[3], params[4]);
        double trustRadius = 0.1d;
        double bestRMS = initialRMS;
        int    totalIter = -1;

        // variable declarations
        double[][] J  = new double[m][NP];
        double[]   r  = new double[m];
        double[][] JTJ  = new double[NP][NP];
        double[]   JTr  = new double[NP];
        double[]   hessGrad   = new double[NP];
        double[]   cauchyStep = new double[NP];
        double[]   hessCauchy = new double[NP];
        double[]   newtonStep = new double[NP];
        double[]   step       = new double[NP];
        double[]   hessStep   = new double[NP];
        double[]   doglegDir  = new double[NP];
        double[][] chol     = new double[NP][NP];
        double[]   cholDiag = new double[NP];
        double[]   cholTmp  = new double[NP];
        double[]   negGrad  = new double[NP];
        double[]   trialParams = new double[NP];
        double[]   trialCost   = new double[2];

        int iter = 0;
        outer:
        while (iter < 10000) {
        	double prevRMS = bestRMS;
        	// Precompute inverse moments and scaled values for fast Jacobian
        	double c = params[0], x0 = params[1], y0 = params[2];
        	double sx2 = params[3], sy2 = params[4];
        	// The inverse variances are computed once per pass, so the sample loop multiplies
        	// instead of dividing. A zero variance makes these infinite.
        	double sx2Inv = 1.0 / sx2, sy2Inv = 1.0 / sy2;
        	double halfInvX = 0.5 * sx2Inv, halfInvY = 0.5 * sy2Inv;
        	double halfInvX2 = 0.5 * sx2Inv * sx2Inv, halfInvY2 = 0.5 * sy2Inv * sy2Inv;
        	for (int i = 0; i < m; i++) {
        		double dx = X[i] - x0, dy = Y[i] - y0;
        		double dx2 = dx * dx, dy2 = dy * dy;
        		double expTerm = Math.exp(-(dx2 * halfInvX + dy2 * halfInvY));
        		double modelVal = c * expTerm;
        		r[i] = Z[i] - modelVal;
        		J[i][0] = expTerm;
        		// d/dx0 = model·dx/σx² and d/dσx² = model·dx²/(2σx⁴), and likewise for y. Index 3
        		// here is σx², not θ.
        		J[i][1] = modelVal * dx * sx2Inv;
        		J[i][2] = modelVal * dy * sy2Inv;
        		J[i][3] = modelVal * dx2 * halfInvX2;
        		J[i][4] = modelVal * dy2 * halfInvY2;
        	}
        	// form normal equations
        	MatrixUtils.accumulateNormalEquations(m, NP, J, r, JTJ, JTr);
            // steepest-descent (Cauchy) step
            double gradNormSq = VectorMath.dot(JTr, JTr);
            VectorMath.multiply(JTJ, JTr, hessGrad);
            double gradCurvature = VectorMath.dot(JTr, hessGrad);
            double cauchyLength = 0.0;
            if (gradCurvature == 0.0) {
                Arrays.fill(cauchyStep, 0.0);
                Arrays.fill(hessCauchy, 0.0);
            } else {
                double cauchyScale = gradNormSq / gradCurvature;
                for (int j = 0; j < NP; j++) {
                    cauchyStep[j] = -cauchyScale * JTr[j];
                    hessCauchy[j] = -cauchyScale * hessGrad[j];
                }
                if (cauchyScale >= 0.0) {
                    cauchyLength = cauchyScale * Math.sqrt(gradNormSq);
                } else {
                    cauchyLength = DistortionMath.norm(cauchyStep);
                }
            }
            // Gauss-Newton step
            for (int j = 0; j < NP; j++) {
                negGrad[j] = -JTr[j];
            }
            boolean newtonOk = CholeskySolver.solve(JTJ, negGrad, chol, cholDiag, cholTmp, newtonStep);
            // cost for current model
            double currentCost = halfSquaredError(m, X, Y, Z, c, x0, y0, sx2, sy2);
            double newtonLength = Double.MAX_VALUE;
            double ratio = 0.0;
            while (true) {
                // As in fitRotated, null is returned once more than 250 rebuilds have run.
                if (!(ratio < 0.25)) {
                    if (iter > MAX_ITER) {
                        return null;
                    }
                    iter++;
                    continue outer;
                }
                if (newtonOk) {
                    newtonLength = DistortionMath.norm(newtonStep);
                    if (newtonLength <= trustRadius) {
                        System.arraycopy(newtonStep, 0, step, 0, NP);
                        for (int j = 0; j < NP; j++) {
                            hessStep[j] = -JTr[j];
                        }
                    } else if (cauchyLength >= trustRadius) {
                        double scale = trustRadius / cauchyLength;
                        for (int j = 0; j < NP; j++) {
                            step[j] = scale * cauchyStep[j];
                            hessStep[j] = scale * hessCauchy[j];
                        }
                    } else {
                        for (int j = 0; j < NP; j++) {
                            doglegDir[j] = newtonStep[j] - cauchyStep[j];
                        }
                        double tau = SolverMath.lineSearchStep(cauchyStep, doglegDir, trustRadius);
                        for (int j = 0; j < NP; j++) {
                            step[j] = (1.0 - tau) * cauchyStep[j] + tau * newtonStep[j];
                            hessStep[j] = (1.0 - tau) * hessCauchy[j] - tau * JTr[j];
                        }
                    }
                } else {
                    double scale = cauchyLength > trustRadius ? trustRadius / cauchyLength : 1.0;
                    for (int j = 0; j < NP; j++) {
                        step[j] = scale * cauchyStep[j];
                        hessStep[j] = scale * hessCauchy[j];
                    }
                }
                double predicted = -VectorMath.dot(step, JTr)
                        - 0.5 * VectorMath.dot(step, hessStep);
                for (int j = 0; j < NP; j++) {
                    trialParams[j] = params[j] - step[j];
                }
                evaluateCost(m, X, Y, Z, trialParams[0], trialParams[1], trialParams[2],
                           trialParams[3], trialParams[4], trialCost);
                double trialHalfSSE = trialCost[0];
                double newRMS = trialCost[1];
                ratio = (currentCost - trialHalfSSE) / predicted;
                totalIter = iter;
                // Same acceptance test as fitRotated: ratio at least 0.25, and RMS lower than the
                // best so far and not NaN.
                if (!(ratio < 0.25) && !(newRMS >= bestRMS) && !Double.isNaN(newRMS)) {
                    bestRMS = newRMS;
                    if (ratio > 0.75) {
                        double growth;
                        if (ratio > 0.95) {
                            growth = 4.0;
                        } else if (ratio > 0.9) {
                            growth = 3.0;
                        } else {
                            growth = 2.0;
                        }
                        trustRadius = Math.min(100.0, Math.min(newtonLength, trustRadius * growth));
                    } else {
                        trustRadius = Math.min(100.0, Math.min(newtonLength, trustRadius));
                    }
                    System.arraycopy(trialParams, 0, params, 0, NP);
                    currentCost = trialHalfSSE;
                    if (Math.abs((bestRMS - prevRMS) / bestRMS) < 0.001) {
                        break;
                    }
                } else {
                    trustRadius /= 2.0;
                    if (trustRadius < 0.001) {
                        break;
                    }
                }
            }
            break;
        }

        double minRMS = rmsResidual(m, X, Y, Z, params[0], params[1], params[2], params[3], params[4]);
        // θ is written as 0 and the variances are moved to slots 4 and 5, so callers read all
        // three fitters' results the same way.
        double[] paramsExtended = new double[6];
        paramsExtended[0] = params[0];
        paramsExtended[1] = params[1];
        paramsExtended[2] = params[2];
        paramsExtended[3] = 0.0;            // θ = 0 (axis-aligned)
        paramsExtended[4] = params[3];
        paramsExtended[5] = params[4];
        Object[] result = new Object[3];
        result[0] = paramsExtended;
        result[1] = minRMS;
        result[2] = totalIter;
        paramsExtended = null;
        return result;
    }

    /**
     * Compute RMS residual for a model (used for final result only).
     */
    private static double rmsResidual(final int m,
            final double[] X, final double[] Y, final double[] Z,
            final double c, final double cx, final double cy,
            final double sx2, final double sy2) {
        // Uses the same axis-aligned formula as the fit's Jacobian loop, with the inverses taken
        // outside the loop.
        double sum = 0;
        double sx2Inv = 1.0 / sx2, sy2Inv = 1.0 / sy2;
        double halfInvX = 0.5 * sx2Inv, halfInvY = 0.5 * sy2Inv;
        for (int i = 0; i < m; i++) {
            double dx = X[i] - cx, dy = Y[i] - cy;
            double z = c * Math.exp(-(dx * dx * halfInvX + dy * dy * halfInvY));
            double res = Z[i] - z;
            sum += res * res;
        }
        return Math.sqrt(sum / m);
    }

    /**
     * Evaluate cost for axis-aligned model without storing residuals/Jacobian.
     * out[0] = half the sum of squared residuals, out[1] = RMS residual.
     */
    private static void evaluateCost(final int m,
            final double[] X, final double[] Y, final double[] Z,
            final double c, final double cx, final double cy,
            final double sx2, final double sy2,
            final double[] out) {
        // Trial-step cost for fitAxisAligned, giving both values from one sweep.
        double sx2Inv = 1.0 / sx2, sy2Inv = 1.0 / sy2;
        double halfInvX = 0.5 * sx2Inv, halfInvY = 0.5 * sy2Inv;
        double sum = 0;
        for (int i = 0; i < m; i++) {
            double dx = X[i] - cx, dy = Y[i] - cy;
            double z = c * Math.exp(-(dx * dx * halfInvX + dy * dy * halfInvY));
            double res = Z[i] - z;
            sum += res * res;
        }
        out[0] = 0.5 * sum;
        out[1] = Math.sqrt(sum / m);
    }

    /**
     * Half the sum of squared residuals for the axis-aligned model.
     */
    private static double halfSquaredError(final int m,
            final double[] X, final double[] Y, final double[] Z,
            final double c, final double cx, final double cy,
            final double sx2, final double sy2) {
        // Baseline cost for each outer pass of fitAxisAligned.
        double sx2Inv = 1.0 / sx2, sy2Inv = 1.0 / sy2;
        double halfInvX = 0.5 * sx2Inv, halfInvY = 0.5 * sy2Inv;
        double sum = 0;
        for (int i = 0; i < m; i++) {
            double dx = X[i] - cx, dy = Y[i] - cy;
            double z = c * Math.exp(-(dx * dx * halfInvX + dy * dy * halfInvY));
            double res = Z[i] - z;
            sum += res * res;
        }
        return 0.5 * sum;
    }

    /**
     * 4-parameter circular Gaussian fit ignoring rotation (σx = σy = σ).
     *
     * @param m        star size in pixels
     * @param X,Y,Z    coordinates and intensities
     * @param estimate seed from initial scan
     * @return {@code Object[]{parameters[6], finalRMS, iterations}} or null when the iteration limit is exceeded
     */
    static Object[] fitCircular(final int m,
            final double[] X, final double[] Y, final double[] Z,
            final double[] estimate) {
        // Four parameters [amp, x0, y0, σ²] sharing one variance. The loop structure and
        // thresholds match fitRotated.
        final int NP = 4;
        double x0   = 0.01d;
        double y0   = 0.01d;
        final int MAX_ITER = 250;

        double[] params = new double[NP];
        params[0] = estimate[3] - estimate[6];  // amplitude
        params[1] = x0;                           // X0
        params[2] = y0;                           // Y0
        // σ² starts at the mean of the two variance estimates. Example: widths 4.70964 and 2.35482
        // give 4 and 1, so σ² = 2.5.
        params[3] = ((estimate[16] / sigmaToFWHM) * (estimate[16] / sigmaToFWHM)
                   + (estimate[17] / sigmaToFWHM) * (estimate[17] / sigmaToFWHM)) / 2.0d; // σ²

        double initialRMS = rmsResidual(m, X, Y, Z, params[0], params[1], params[2], params[3]);
        double trustRadius = 0.1d;
        double bestRMS = initialRMS;
        int    totalIter = -1;

        // variable declarations
        double[][] J  = new double[m][NP];
        double[]   r  = new double[m];
        double[][] JTJ  = new double[NP][NP];
        double[]   JTr  = new double[NP];
        double[]   hessGrad   = new double[NP];
        double[]   cauchyStep = new double[NP];
        double[]   hessCauchy = new double[NP];
        double[]   newtonStep = new double[NP];
        double[]   step       = new double[NP];
        double[]   hessStep   = new double[NP];
        double[]   doglegDir  = new double[NP];
        double[][] chol     = new double[NP][NP];
        double[]   cholDiag = new double[NP];
        double[]   cholTmp  = new double[NP];
        double[]   negGrad  = new double[NP];
        double[]   trialParams = new double[NP];
        double[]   trialCost   = new double[2];

        int iter = 0;
        outer:
        while (iter < 10000) {
            double prevRMS = bestRMS;
            double c = params[0], cx = params[1], cy = params[2];
            double sigSq = params[3];
            double invSigSq = 1.0 / sigSq;
            double halfInv = 0.5 * invSigSq;
            double halfInvSq = 0.5 * invSigSq * invSigSq;
            // With d² = dx² + dy², the variance derivative is model·d²/(2σ⁴), and the centre
            // derivatives are model·dx/σ² and model·dy/σ².
            for (int i = 0; i < m; i++) {
                double dx = X[i] - cx, dy = Y[i] - cy;
                double dist2 = dx * dx + dy * dy;
                double expTerm = Math.exp(-dist2 * halfInv);
                double modelVal = c * expTerm;
                r[i] = Z[i] - modelVal;
                J[i][0] = expTerm;
                J[i][1] = modelVal * dx * invSigSq;
                J[i][2] = modelVal * dy * invSigSq;
                J[i][3] = modelVal * dist2 * halfInvSq;
            }
            MatrixUtils.accumulateNormalEquations(m, NP, J, r, JTJ, JTr);
            // steepest-descent (Cauchy) step
            double gradNormSq = VectorMath.dot(JTr, JTr);
            VectorMath.multiply(JTJ, JTr, hessGrad);
            double gradCurvature = VectorMath.dot(JTr, hessGrad);
            double cauchyLength = 0.0;
            if (gradCurvature == 0.0) {
                Arrays.fill(cauchyStep, 0.0);
                Arrays.fill(hessCauchy, 0.0);
            } else {
                double cauchyScale = gradNormSq / gradCurvature;
                for (int j = 0; j < NP; j++) {
                    cauchyStep[j] = -cauchyScale * JTr[j];
                    hessCauchy[j] = -cauchyScale * hessGrad[j];
                }
                if (cauchyScale >= 0.0) {
                    cauchyLength = cauchyScale * Math.sqrt(gradNormSq);
                } else {
                    cauchyLength = DistortionMath.norm(cauchyStep);
                }
            }
            // Gauss-Newton step
            for (int j = 0; j < NP; j++) {
                negGrad[j] = -JTr[j];
            }
            boolean newtonOk = CholeskySolver.solve(JTJ, negGrad, chol, cholDiag, cholTmp, newtonStep);
            // Resolves to the eight-argument circular overload and sets this pass's baseline.
            double currentCost = halfSquaredError(m, X, Y, Z, c, cx, cy, sigSq);
            double newtonLength = Double.MAX_VALUE;
            double ratio = 0.0;
            while (true) {
                if (!(ratio < 0.25)) {
                    if (iter > MAX_ITER) {
                        return null;
                    }
                    iter++;
                    continue outer;
                }
                if (newtonOk) {
                    newtonLength = DistortionMath.norm(newtonStep);
                    if (newtonLength <= trustRadius) {
                        System.arraycopy(newtonStep, 0, step, 0, NP);
                        for (int j = 0; j < NP; j++) {
                            hessStep[j] = -JTr[j];
                        }
                    } else if (cauchyLength >= trustRadius) {
                        double scale = trustRadius / cauchyLength;
                        for (int j = 0; j < NP; j++) {
                            step[j] = scale * cauchyStep[j];
                            hessStep[j] = scale * hessCauchy[j];
                        }
                    } else {
                        for (int j = 0; j < NP; j++) {
                            doglegDir[j] = newtonStep[j] - cauchyStep[j];
                        }
                        double tau = SolverMath.lineSearchStep(cauchyStep, doglegDir, trustRadius);
                        for (int j = 0; j < NP; j++) {
                            step[j] = (1.0 - tau) * cauchyStep[j] + tau * newtonStep[j];
                            hessStep[j] = (1.0 - tau) * hessCauchy[j] - tau * JTr[j];
                        }
                    }
                } else {
                    double scale = cauchyLength > trustRadius ? trustRadius / cauchyLength : 1.0;
                    for (int j = 0; j < NP; j++) {
                        step[j] = scale * cauchyStep[j];
                        hessStep[j] = scale * hessCauchy[j];
                    }
                }
                double predicted = -VectorMath.dot(step, JTr)
                        - 0.5 * VectorMath.dot(step, hessStep);
                for (int j = 0; j < NP; j++) {
                    trialParams[j] = params[j] - step[j];
                }
                evaluateCost(m, X, Y, Z, trialParams[0], trialParams[1], trialParams[2],
                           trialParams[3], trialCost);
                double trialHalfSSE = trialCost[0];
                double newRMS = trialCost[1];
                ratio = (currentCost - trialHalfSSE) / predicted;
                totalIter = iter;
                if (!(ratio < 0.25) && !(newRMS >= bestRMS) && !Double.isNaN(newRMS)) {
                    bestRMS = newRMS;
                    if (ratio > 0.75) {
                        double growth;
                        if (ratio > 0.95) {
                            growth = 4.0;
                        } else if (ratio > 0.9) {
                            growth = 3.0;
                        } else {
                            growth = 2.0;
                        }
                        trustRadius = Math.min(100.0, Math.min(newtonLength, trustRadius * growth));
                    } else {
                        trustRadius = Math.min(100.0, Math.min(newtonLength, trustRadius));
                    }
                    System.arraycopy(trialParams, 0, params, 0, NP);
                    currentCost = trialHalfSSE;
                    if (Math.abs((bestRMS - prevRMS) / bestRMS) < 0.001) {
                        break;
                    }
                } else {
                    trustRadius /= 2.0;
                    if (trustRadius < 0.001) {
                        break;
                    }
                }
            }
            break;
        }

        double minRMS = rmsResidual(m, X, Y, Z, params[0], params[1], params[2], params[3]);
        // The single variance fills both variance slots and θ is 0, so this result has the same
        // layout as the other two fitters.
        double[] paramsExtended = new double[6];
        paramsExtended[0] = params[0];
        paramsExtended[1] = params[1];
        paramsExtended[2] = params[2];
        paramsExtended[3] = 0.0;            // θ = 0 (circular)
        paramsExtended[4] = params[3];      // σx²
        paramsExtended[5] = params[3];      // σy²
        Object[] result = new Object[3];
        result[0] = paramsExtended;
        result[1] = minRMS;
        result[2] = totalIter;
        paramsExtended = null;
        return result;
    }

    /**
     * Compute RMS residual for circular model (used for final result only).
     */
    private static double rmsResidual(final int m,
            final double[] X, final double[] Y, final double[] Z,
            final double c, final double cx, final double cy,
            final double sigSq) {
        // Circular overload with eight arguments. Like the others, it gives NaN for m = 0.
        double sum = 0;
        double halfInv = 0.5 * (1.0 / sigSq);
        for (int i = 0; i < m; i++) {
            double dx = X[i] - cx, dy = Y[i] - cy;
            double z = c * Math.exp(-(dx * dx + dy * dy) * halfInv);
            double res = Z[i] - z;
            sum += res * res;
        }
        return Math.sqrt(sum / m);
    }

    /**
     * Evaluate cost for circular model without storing residuals/Jacobian.
     * out[0] = half the sum of squared residuals, out[1] = RMS residual.
     */
    private static void evaluateCost(final int m,
            final double[] X, final double[] Y, final double[] Z,
            final double c, final double cx, final double cy,
            final double sigSq,
            final double[] out) {
        // Trial-step cost for fitCircular, giving both values from one sweep.
        double sum = 0;
        double halfInv = 0.5 * (1.0 / sigSq);
        for (int i = 0; i < m; i++) {
            double dx = X[i] - cx, dy = Y[i] - cy;
            double z = c * Math.exp(-(dx * dx + dy * dy) * halfInv);
            double res = Z[i] - z;
            sum += res * res;
        }
        out[0] = 0.5 * sum;
        out[1] = Math.sqrt(sum / m);
    }

    /**
     * Half the sum of squared residuals for the circular model.
     */
    private static double halfSquaredError(final int m,
            final double[] X, final double[] Y, final double[] Z,
            final double c, final double cx, final double cy,
            final double sigSq) {
        // Baseline cost for each outer pass of fitCircular.
        double sum = 0;
        double halfInv = 0.5 * (1.0 / sigSq);
        for (int i = 0; i < m; i++) {
            double dx = X[i] - cx, dy = Y[i] - cy;
            double z = c * Math.exp(-(dx * dx + dy * dy) * halfInv);
            double res = Z[i] - z;
            sum += res * res;
        }
        return 0.5 * sum;
    }

    /**
     * Submitting this task to an executor runs the whole fitAll pass. Its result is the
     * row-ordered array, or null after an interrupt or a worker failure.
     */
    @Override
    public Object call() {
        return fitAll();
    }

}
