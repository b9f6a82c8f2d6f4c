/*
 * Fits the eight radial coefficients of the RadialDistortionMath model to paired source and target
 * points on a SwingWorker thread, with the distortion centre and scale held fixed. doInBackground
 * calls fitModel. fitModel rescales both point sets, and the centre and scale, by one factor. It
 * then runs a trust-region loop that blends a steepest-descent step with a Gauss-Newton step,
 * using a central-difference Jacobian. applyModelToPoint is the only model evaluation, shared by
 * the error measures and the Jacobian. It writes into transformedPoint, so each caller must read
 * that before the next evaluation.
 */
package com.dalrivio.registrationDistortionModellingRadialModel;

import java.util.Arrays;

import javax.swing.SwingWorker;

import org.ejml.simple.SimpleMatrix;

import com.dalrivio.algebra.GramMatrixBuilder;
import com.dalrivio.algebra.MatrixInverter;
import com.dalrivio.algebra.MatrixOps;
import com.dalrivio.registrationDistortionModelling.DistortionUtils;

/**
 * doInBackground returns either null on cancellation or a 12-entry array laid out as centre x,
 * centre y, scale, constant and eight radial terms, matching RadialDistortionMath.distortPoints.
 */
public class RadialModelFitter extends SwingWorker {

    private double[][] sourcePoints;
    private double[][] targetPoints;
    private double[] initialParams;
    /**
     * Trust-region limit on step length. It starts at 1, halves on each rejected step and doubles
     * after very good steps while below 50, and fitting stops once it drops under 0.01. As an
     * instance field, its value carries over between outer passes.
     */
    private double trustRadius = 1.0;
    private final double unitScale = 1.0;
    private int paramCount;

    /**
     * Scratch matrices reused by every pass: residuals holds target minus model as an x row and a
     * y row per point, and jacobian holds the matching 2N by 8 derivatives.
     */
    private double[][] residuals;
    private double[][] jacobian;
    private double[][] jacobianT;
    private double[][] delta;
    private double[][] gradient;
    private double[][] slope;
    private double[][] hessianApprox;
    private double[][] curvature;
    private double[][] gaussNewtonStep;
    private double[][] hessianInverse;
    private double[][] stepCandidate;
    private double[][] negatedStep;
    private double[][] stepDiff;
    private double[][] stepRow;
    private double[][] linearTerm;
    private double[][] quadraticTerm;

    /**
     * Per-evaluation scratch overwritten by applyModelToPoint and numericalJacobian, so one
     * evaluation's values last only until the next call.
     */
    private double xPlus, yPlus, xMinus, yMinus;
    private double[] transformedPoint = new double[2];
    private double dx, dy, normRadius, distortionFactor, constantTerm;
    private double radialTerm1, radialTerm2, radialTerm3, radialTerm4;
    private double radialTerm5, radialTerm6, radialTerm7, radialTerm8;
    private double mappedX, mappedY;
    /**
     * Centre and scale in the rescaled working frame while fitModel runs; they are converted back
     * before the result is built.
     */
    private double[] center;
    private double scale;

    /**
     * Keeps references to the given arrays. initialParams needs at least 12 entries in the
     * RadialDistortionMath layout; entry 3 is never read.
     */
    public RadialModelFitter(double[][] sourcePoints, double[][] targetPoints, double[] initialParams) {
        this.sourcePoints = sourcePoints;
        this.targetPoints = targetPoints;
        this.initialParams = initialParams;
    }

    protected double[] fitModel() {
        if (isCancelled()) {
            return null;
        }

        paramCount = 8;
        final double UNIT_SCALE = 1;

        double[][] p = new double[paramCount][1];

        center = new double[2];
        center[0] = initialParams[0];
        center[1] = initialParams[1];
        scale = initialParams[2];

        // Dividing by the mean distance of the sources from the centre makes that mean 1 in the
        // working frame; for example, a mean of 250 gives a factor of 0.004.
        double inverseScaleS = UNIT_SCALE / DistortionUtils.meanDistanceToPoint(sourcePoints, center);
        double[][] transformMatrixS = new double[3][3];
        transformMatrixS[0][0] = inverseScaleS;
        transformMatrixS[1][1] = inverseScaleS;
        transformMatrixS[2][2] = 1;
        transformMatrixS[0][2] = 0;
        transformMatrixS[1][2] = 0;
        SimpleMatrix scaleMatrixS = new SimpleMatrix(transformMatrixS);

        double[][] homogeneousSourceS = new double[sourcePoints.length][3];
        double[][] scaledSourceS;
        for (int i = 0; i < sourcePoints.length; ++i) {
            homogeneousSourceS[i][0] = sourcePoints[i][0];
            homogeneousSourceS[i][1] = sourcePoints[i][1];
            homogeneousSourceS[i][2] = 1;
        }
        scaledSourceS = MatrixOps.multiply(transformMatrixS, homogeneousSourceS);
        homogeneousSourceS = null;
        SimpleMatrix sourcePointsS = null;

        // The targets use the source factor rather than their own, so both sets share one frame
        // and the residuals stay comparable.
        double[][] transformMatrixT = new double[3][3];
        transformMatrixT[0][0] = inverseScaleS;
        transformMatrixT[1][1] = inverseScaleS;
        transformMatrixT[2][2] = 1;
        transformMatrixT[0][2] = 0;
        transformMatrixT[1][2] = 0;

        if (isCancelled()) {
            return null;
        }

        double[][] homogeneousTargetS = new double[targetPoints.length][3];
        for (int i = 0; i < targetPoints.length; ++i) {
            homogeneousTargetS[i][0] = targetPoints[i][0];
            homogeneousTargetS[i][1] = targetPoints[i][1];
            homogeneousTargetS[i][2] = 1;
        }
        double[][] scaledTargetS = MatrixOps.multiply(transformMatrixT, homogeneousTargetS);
        homogeneousTargetS = null;
        SimpleMatrix targetPointsS = null;

        // Centre and scale shrink by the same factor as the points, so dist/scale is unchanged and
        // the coefficients need no conversion when returned.
        scale *= inverseScaleS;
        center[0] *= inverseScaleS;
        center[1] *= inverseScaleS;

        // Radial terms are seeded from the negated initial entries 4 to 11. The constant is always
        // rebuilt as 1 minus their sum, so it has no parameter of its own.
        p[0][0] = -initialParams[4];
        p[1][0] = -initialParams[5];
        p[2][0] = -initialParams[6];
        p[3][0] = -initialParams[7];
        p[4][0] = -initialParams[8];
        p[5][0] = -initialParams[9];
        p[6][0] = -initialParams[10];
        p[7][0] = -initialParams[11];

        double cost = rmsError(scaledSourceS, scaledTargetS, p);

        // Buffers are sized once: two residual rows per point and one Jacobian column per
        // coefficient.
        residuals = new double[scaledSourceS.length * 2][1];
        jacobian = new double[scaledSourceS.length * 2][paramCount];
        jacobianT = new double[paramCount][scaledSourceS.length * 2];

        gradient = new double[1][paramCount];
        hessianApprox = new double[paramCount][paramCount];
        hessianInverse = new double[paramCount][paramCount];
        double[][] invScratch = new double[paramCount][2 * paramCount];
        gaussNewtonStep = new double[paramCount][1];
        stepCandidate = new double[paramCount][1];
        stepDiff = new double[paramCount][1];
        stepRow = new double[1][paramCount];

        int iteration = 0;

        // Each outer pass rebuilds the residuals and Jacobian at the current p. Apart from the
        // 10000 cap and cancellation, it ends only through the break after the inner loop.
        outer:
        while (iteration < 10000) {
            if (isCancelled()) {
                return null;
            }

            double lastCost = cost;

            for (int i = 0; i < scaledSourceS.length; ++i) {
                int rowIdx = i * 2;

                residuals[rowIdx][0] = 0.0;
                residuals[rowIdx + 1][0] = 0.0;
                Arrays.fill(jacobian[rowIdx], 0.0);
                Arrays.fill(jacobian[rowIdx + 1], 0.0);

                applyModelToPoint(i, scaledSourceS, scaledTargetS, p);
                residuals[rowIdx][0] = scaledTargetS[i][0] - transformedPoint[0];
                residuals[rowIdx + 1][0] = scaledTargetS[i][1] - transformedPoint[1];
            }

            if (isCancelled()) {
                return null;
            }

            for (int i = 0; i < scaledSourceS.length; ++i) {
                if (isCancelled()) {
                    return null;
                }

                int rowIdx = i * 2;
                for (int j = 0; j < paramCount; ++j) {
                    numericalJacobian(rowIdx, j, i, scaledSourceS, scaledTargetS, p);
                }
            }

            if (isCancelled()) {
                return null;
            }

            // delta = J transposed r is the downhill direction, since the gradient of half the
            // squared residual with respect to p is minus that product. slope is the squared
            // length of delta, and curvature is delta weighted by the Gram matrix J transposed J.
            MatrixOps.transposeInto(jacobian, jacobianT);
            delta = MatrixOps.multiply(jacobianT, residuals, null, false, false, true);
            MatrixOps.transposeInto(delta, gradient);
            slope = MatrixOps.multiply(gradient, delta, null, false, false, true);
            GramMatrixBuilder.buildGram(jacobian, hessianApprox);
            curvature = MatrixOps.multiply(gradient, MatrixOps.multiply(hessianApprox, delta, null, false, false, true), null, false, false, true);

            // Step along delta: -(slope[0][0]/curvature[0][0]) * delta, zero when curvature is zero
            int p_i = 0;
            while (p_i < p.length) {
                // This is the Cauchy step: slope/curvature minimises the quadratic model along
                // delta, and the minus sign follows the convention that p moves by minus the step.
                gaussNewtonStep[p_i][0] = -(slope[0][0] / curvature[0][0]) * delta[p_i][0];
                if (curvature[0][0] == 0.0) {
                    gaussNewtonStep[p_i][0] = 0.0;
                }
                ++p_i;
            }

            double gaussNewtonNorm = DistortionUtils.columnNorm(gaussNewtonStep);
            // If the Gram matrix cannot be inverted, only the Cauchy step is used below.
            boolean isInvertible = MatrixInverter.invert(hessianApprox, invScratch, hessianInverse, null, null, paramCount);
            double gainRatio = 0.0;
            // The inner loop retries at the same p while the gain ratio stays below 0.25 after a
            // halving. Any other ratio, including NaN, starts a new outer pass, and its breaks end
            // the fit.
            while (true) {
                // An accepted step (or a non-decreasing cost) ends this trust-region pass
                if (!(gainRatio < 0.25)) {
                    ++iteration;
                    continue outer;
                }

                if (isInvertible) {
                    // negatedStep is minus the Gauss-Newton solution of (J^T J) s = J^T r, in the
                    // same sign convention as the Cauchy step.
                    negatedStep = MatrixOps.multiply(hessianInverse, delta, null, false, false, true);
                    int p_i2 = 0;
                    while (p_i2 < p.length) {
                        negatedStep[p_i2][0] = -negatedStep[p_i2][0];
                        ++p_i2;
                    }

                    if (isCancelled()) {
                        return null;
                    }

                    // When the Cauchy step already reaches the radius, it is shortened to the
                    // radius along its own direction.
                    if (gaussNewtonNorm >= trustRadius) {
                        double stepScale = trustRadius / gaussNewtonNorm;
                        int p_i3 = 0;
                        while (p_i3 < p.length) {
                            stepCandidate[p_i3][0] = stepScale * gaussNewtonStep[p_i3][0];
                            ++p_i3;
                        }
                    } else {
                        int p_i4 = 0;
                        while (p_i4 < p.length) {
                            stepDiff[p_i4][0] = negatedStep[p_i4][0] - gaussNewtonStep[p_i4][0];
                            ++p_i4;
                        }
                        double normOfDifference = DistortionUtils.columnNorm(stepDiff);
                        // Moves from the Cauchy step toward the Gauss-Newton step by the fraction
                        // (radius - Cauchy length) / difference length, capped at the full
                        // Gauss-Newton step. For example, radius 1, Cauchy length 0.4 and
                        // difference 1.2 give a fraction of 0.5, while a difference of 0.3 gives
                        // 2, which is capped at 1.
                        double stepScale = (trustRadius - gaussNewtonNorm) / normOfDifference + 1.0;
                        if (stepScale > 2.0) {
                            stepScale = 2.0;
                        }

                        int p_i5 = 0;
                        while (p_i5 < p.length) {
                            stepCandidate[p_i5][0] = gaussNewtonStep[p_i5][0] + (stepScale - 1.0) * stepDiff[p_i5][0];
                            ++p_i5;
                        }
                    }
                } else {
                    if (isCancelled()) {
                        return null;
                    }

                    // Without an inverse, the Cauchy step is taken as is, shortened to the radius
                    // when it reaches it.
                    if (gaussNewtonNorm >= trustRadius) {
                        double stepScale = trustRadius / gaussNewtonNorm;
                        int p_i6 = 0;
                        while (p_i6 < p.length) {
                            stepCandidate[p_i6][0] = stepScale * gaussNewtonStep[p_i6][0];
                            ++p_i6;
                        }
                    } else {
                        double stepScale = 1.0;
                        int p_i7 = 0;
                        while (p_i7 < p.length) {
                            stepCandidate[p_i7][0] = stepScale * gaussNewtonStep[p_i7][0];
                            ++p_i7;
                        }
                    }
                }

                MatrixOps.transposeInto(stepCandidate, stepRow);
                linearTerm = MatrixOps.multiply(stepRow, delta, null, false, false, true);
                quadraticTerm = MatrixOps.multiply(stepRow, MatrixOps.multiply(hessianApprox, stepCandidate, null, false, false, true), null, false, false, true);
                // Reduction the quadratic model predicts for a parameter change of minus
                // stepCandidate: J^T r dotted with the change, minus half its Gram-weighted
                // square.
                double predictedReduction = -linearTerm[0][0] - 0.5 * quadraticTerm[0][0];

                double[][] updatedParameters = new double[paramCount][1];
                int p_i8 = 0;
                while (p_i8 < stepCandidate.length) {
                    // Subtracting applies the sign convention, so p moves along plus delta or plus
                    // the Gauss-Newton solution.
                    updatedParameters[p_i8][0] = p[p_i8][0] - stepCandidate[p_i8][0];
                    ++p_i8;
                }

                if (isCancelled()) {
                    return null;
                }

                double costBefore = halfSquaredError(scaledSourceS, scaledTargetS, p);
                double costAfter = halfSquaredError(scaledSourceS, scaledTargetS, updatedParameters);
                // Ratio of actual to predicted reduction in half the squared error; a value near 1
                // means the quadratic model matched the real cost.
                gainRatio = (costBefore - costAfter) / predictedReduction;

                double newCost = rmsError(scaledSourceS, scaledTargetS, updatedParameters);

                // A step is rejected if it fits poorly, does not lower the RMS error, or produces
                // NaN. The radius then halves, and below 0.01 fitting stops with p left as it was
                // before this step.
                if (gainRatio < 0.25 || newCost >= cost || Double.isNaN(newCost)) {
                    trustRadius /= 2.0;
                    if (trustRadius < 0.01) {
                        break;
                    }
                } else {
                    cost = newCost;
                    if (gainRatio > 0.75 && trustRadius < 50.0) {
                        trustRadius *= 2.0;
                    }
                    p = updatedParameters;

                    // An accepted step stops the fit when it changes the RMS error by under 1
                    // percent of the new value; for example, 2.00 to 1.99 gives about -0.005,
                    // which ends the fit.
                    double relativeChange = (cost - lastCost) / cost;
                    if (Math.abs(relativeChange) < 0.01) {
                        break;
                    }
                }
            }
            // Reached only through a break in the inner loop, so convergence or a collapsed radius
            // also ends the outer loop.
            break;
        }

        scaledSourceS = null;
        scaledTargetS = null;
        // Undoing the rescaling returns the centre and scale to the caller's frame; the
        // coefficients were frame-independent.
        scale /= inverseScaleS;
        center[0] /= inverseScaleS;
        center[1] /= inverseScaleS;

        double[] optimizedCoefficients = new double[RadialDistortionMath.identityCoefficients.length];
        optimizedCoefficients[0] = center[0];
        optimizedCoefficients[1] = center[1];
        optimizedCoefficients[2] = scale;
        // Because the constant is 1 minus the radial terms, the factor is exactly 1 where dist
        // equals scale, so points at that radius stay fixed.
        optimizedCoefficients[3] = 1.0 - p[0][0] - p[1][0] - p[2][0] - p[3][0] - p[4][0] - p[5][0] - p[6][0] - p[7][0];
        optimizedCoefficients[4] = p[0][0];
        optimizedCoefficients[5] = p[1][0];
        optimizedCoefficients[6] = p[2][0];
        optimizedCoefficients[7] = p[3][0];
        optimizedCoefficients[8] = p[4][0];
        optimizedCoefficients[9] = p[5][0];
        optimizedCoefficients[10] = p[6][0];
        optimizedCoefficients[11] = p[7][0];

        return optimizedCoefficients;
    }

    // --- Private Methods ---
    private double rmsError(double[][] sources, double[][] targets, double[][] params) {
        double sumSq = 0.0;
        int N = 0;

        for (int i = 0; i < sources.length; ++i) {
            applyModelToPoint(i, sources, targets, params);
            double ex = targets[i][0] - transformedPoint[0];
            double ey = targets[i][1] - transformedPoint[1];
            sumSq += ex * ex + ey * ey;
        }
        double meanSq = sumSq / (N + sources.length);
        return Math.sqrt(meanSq);
    }

    /**
     * Half the total squared error, the objective whose reduction the quadratic model predicts.
     * Unlike rmsError, it is not divided by the point count.
     */
    private double halfSquaredError(double[][] sources, double[][] targets, double[][] params) {
        double sumSq = 0.0;
        for (int i = 0; i < sources.length; ++i) {
            applyModelToPoint(i, sources, targets, params);
            double ex = targets[i][0] - transformedPoint[0];
            double ey = targets[i][1] - transformedPoint[1];
            sumSq = sumSq + ex * ex + ey * ey;
        }
        return 0.5 * sumSq;
    }

    /**
     * Fills one point's two Jacobian rows for one coefficient by central differences. It perturbs
     * params in place and restores the value afterwards, so the caller's p ends unchanged.
     */
    private void numericalJacobian(int rowBase, int paramIndex, int sampleIndex, double[][] sources, double[][] targets, double[][] params) {
        if (paramIndex < paramCount) {

            // The perturbation is 0.1 percent of the value (for example, 0.2 gives 0.0002), or
            // 0.001 for a zero value. A negative value gives a negative perturbation, which the
            // division by 2*delta absorbs.
            double delta = params[paramIndex][0] * 0.001;
            if (delta == 0.0) {
                delta = 0.001;
            }

            double original = params[paramIndex][0];

            params[paramIndex][0] = original + delta;
            applyModelToPoint(sampleIndex, sources, targets, params);
            xPlus = transformedPoint[0];
            yPlus = transformedPoint[1];

            params[paramIndex][0] = original - delta;
            applyModelToPoint(sampleIndex, sources, targets, params);
            xMinus = transformedPoint[0];
            yMinus = transformedPoint[1];

            jacobian[rowBase][paramIndex] = (xPlus - xMinus) / (2.0 * delta);
            jacobian[rowBase + 1][paramIndex] = (yPlus - yMinus) / (2.0 * delta);

            params[paramIndex][0] = original;
        }
    }

    /**
     * Evaluates the same polynomial as RadialDistortionMath.distortPoints, with params[k]
     * multiplying dist/scale to the power k+1 and the constant tied to the params. targets is not
     * read, and the result is left in transformedPoint.
     */
    private void applyModelToPoint(int sampleIndex, double[][] sources, double[][] targets, double[][] params) {
        constantTerm = 1.0 - params[0][0] - params[1][0] - params[2][0] - params[3][0]
                          - params[4][0] - params[5][0] - params[6][0] - params[7][0];

        dx = sources[sampleIndex][0] - center[0];
        dy = sources[sampleIndex][1] - center[1];

        normRadius = Math.sqrt(dx * dx + dy * dy) / scale;

        radialTerm1 = params[0][0] * normRadius;
        radialTerm2 = params[1][0] * normRadius * normRadius;
        radialTerm3 = params[2][0] * normRadius * normRadius * normRadius;
        radialTerm4 = params[3][0] * normRadius * normRadius * normRadius * normRadius;
        radialTerm5 = params[4][0] * normRadius * normRadius * normRadius * normRadius * normRadius;
        radialTerm6 = params[5][0] * normRadius * normRadius * normRadius * normRadius * normRadius * normRadius;
        radialTerm7 = params[6][0] * normRadius * normRadius * normRadius * normRadius * normRadius * normRadius * normRadius;
        radialTerm8 = params[7][0] * normRadius * normRadius * normRadius * normRadius * normRadius * normRadius * normRadius * normRadius;

        distortionFactor = constantTerm + radialTerm1 + radialTerm2 + radialTerm3 + radialTerm4
                              + radialTerm5 + radialTerm6 + radialTerm7 + radialTerm8;

        mappedX = distortionFactor * dx + center[0];
        mappedY = distortionFactor * dy + center[1];

        transformedPoint[0] = mappedX;
        transformedPoint[1] = mappedY;
    }

    // --- Cleanup ---
    @Override
    public void done() {
        // Runs once doInBackground has finished or been cancelled, and drops the inputs and
        // scratch matrices; initialParams and center are kept.
        sourcePoints = null;
        targetPoints = null;

        jacobian = null;
        residuals = null;
        jacobianT = null;
        delta = null;
        gradient = null;
        slope = null;
        hessianApprox = null;
        curvature = null;
        gaussNewtonStep = null;
        hessianInverse = null;
        stepCandidate = null;
        negatedStep = null;
        stepDiff = null;
        stepRow = null;
        linearTerm = null;
        quadraticTerm = null;
    }

    @Override
    protected Object doInBackground() {
        // The background result is whatever fitModel returns: the coefficient array, or null when
        // cancelled.
        return fitModel();
    }

}
