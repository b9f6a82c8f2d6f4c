/*
 * Fits a joint model to point correspondences: a radial factor on the source points, an
 * eight-parameter plane projective transform, and a radial factor on the target points. run
 * normalizes the points and takes a first linear estimate of the transform from HomographySolver,
 * with both radial coefficients fixed at 0.0001. It then refines all ten parameters with a
 * trust-region dogleg loop that uses a central-difference Jacobian. mapPoint is the single
 * evaluation of the model, and every error, residual and Jacobian routine goes through it. Because
 * mapPoint leaves its output in the predictedX and predictedY fields, each caller reads them right
 * after the call. The run ends by mapping the parameters back to raw coordinates and writing
 * centres, scales, coefficients and RMS error into result.
 */
package com.dalrivio.registrationDistortionModellingRadialModel;

import com.dalrivio.algebra.MatrixUtils;
import com.dalrivio.algebra.PivotedQrSolver;
import com.dalrivio.algebra.PointNormalizer;
import com.dalrivio.algebra.SolverMath;
import com.dalrivio.algebra.VectorMath;
import com.dalrivio.registration.HomographySolver;
import com.dalrivio.registrationDistortionModelling.DistortionMath;

public class RadialDistortionFitter3 implements Runnable {
    
    /**
     * Raw correspondences. They are read once for normalization and again at the end for the final
     * RMS in raw units.
     */
    private final double[] sourceX;
    private final double[] sourceY;
    private final double[] targetX;
    private final double[] targetY;
    
    /**
     * Caller-owned scratch arrays of at least pointCount entries. They hold the radially corrected
     * points that feed the initial linear transform solve.
     */
    private final double[] distortedX;
    private final double[] distortedY;
    private final double[] undistortedX;
    private final double[] undistortedY;
    
    private final int srcWidth;
    private final int srcHeight;
    private final int dstWidth;
    private final int dstHeight;
    private final int pointCount;
    /**
     * Each point contributes two residual rows, x then y, so the Jacobian and residual buffers
     * need at least this many rows.
     */
    private final int equationCount;

    /**
     * The trust-region radius in parameter space. run never resets it, so a second run of the same
     * instance starts from the radius the previous run left.
     */
    private double trustRadius = 1.0;

    /**
     * residuals and jacobian are caller-supplied. They are reused first by HomographySolver and
     * then by the refinement loop, which clears and refills rows 2i and 2i+1 for each point.
     */
    private final double[] residuals;
    private final double[][] jacobian;
    private final double[] gradient;
    /**
     * gradient and hessian are the normal-equation terms accumulated from jacobian and residuals,
     * rebuilt on every outer iteration.
     */
    private final double[][] hessian;
    /**
     * Holds hessian times gradient, which supplies the curvature along the gradient for the
     * steepest-descent step length.
     */
    private final double[] scaledGradient;
    private final double[] steepestStep;
    /**
     * Each step vector has a companion holding hessian times that step, so the predicted reduction
     * needs no further matrix products.
     */
    private final double[] steepestStepScaled;
    private final double[] dogLegStep;
    private final double[] dogLegStepScaled;
    private final double[] trialStep;
    private final double[] stepDifference;
    
    /**
     * Output slots of mapPoint. They are overwritten on every call, including the calls
     * fillJacobianColumn makes while building the Jacobian.
     */
    private double predictedX;
    private double predictedY;
    /**
     * Centres and inverse radial scales of both images. run sets them in normalized units,
     * mapPoint reads them, and run converts them to raw units before the final RMS.
     */
    private double centerX, centerY, targetCenterX, targetCenterY, invScale, invTargetScale;

    /**
     * Row 0 receives the source model, row 1 the target model (12 slots each), and result[2][0]
     * the RMS error.
     */
    private final double[][] result;
    private final PointNormalizer normalizer;
    private final double[][] workspace;
    private final double[] auxiliaryR;
    private final double[] auxiliaryS;
    private final int[] pivotIndices;

    /**
     * Slots 0 to 7 are the transform entries in row order, with the ninth entry fixed at 1. Slots
     * 8 and 9 are the source and target radial coefficients.
     */
    private static final int numParam = 10;
    
    /**
     * Keeps references to every caller array without copying them and allocates only the
     * ten-element work vectors, so the caller's buffers must stay untouched while run executes.
     */
    public RadialDistortionFitter3(final int pointCount,
                                   final double[] sourceX,
                                   final double[] sourceY,
                                   final double[] targetX,
                                   final double[] targetY,
                                   final int srcWidth,
                                   final int srcHeight,
                                   final int dstWidth,
                                   final int dstHeight,
                                   final double[][] result,
                                   final PointNormalizer normalizer,
                                   final double[] distortedX,
                                   final double[] distortedY,
                                   final double[] undistortedX,
                                   final double[] undistortedY,
                                   final double[][] jacobian,
                                   final double[] residuals,
                                   final double[][] workspace,
                                   final double[] auxiliaryR,
                                   final double[] auxiliaryS,
                                   final int[] pivotIndices) {
        this.sourceX = sourceX;
        this.sourceY = sourceY;
        this.targetX = targetX;
        this.targetY = targetY;
        
        this.distortedX = distortedX;
        this.distortedY = distortedY;
        this.undistortedX = undistortedX;
        this.undistortedY = undistortedY;

        this.srcWidth = srcWidth;
        this.srcHeight = srcHeight;
        this.dstWidth = dstWidth;
        this.dstHeight = dstHeight;
        this.pointCount = pointCount;
        this.equationCount = pointCount * 2;

        this.residuals = residuals;
        this.jacobian = jacobian;
        gradient = new double[numParam];
        hessian = new double[numParam][numParam];
        scaledGradient = new double[numParam];
        steepestStep = new double[numParam];
        steepestStepScaled = new double[numParam];
        trialStep = new double[numParam];
        dogLegStep = new double[numParam];
        dogLegStepScaled = new double[numParam];
        stepDifference = new double[numParam];

        this.result = result;
        this.normalizer = normalizer;
        this.workspace = workspace;
        this.auxiliaryR = auxiliaryR;
        this.auxiliaryS = auxiliaryS;
        this.pivotIndices = pivotIndices;
    }

    @Override
    public void run() {
        // Bails out before any work if the thread is already interrupted, leaving result
        // untouched.
        if (Thread.currentThread().isInterrupted()) {return;}

        // 7.5 * 2 is 15, so at least 16 points (32 equations for 10 unknowns) are needed. Fewer
        // points write the unstable-regression marker as the error and stop.
        if (pointCount <= 7.5 * 2) {
            result[2][0] = RadialDistortionMath.unstableComplexRegressionRMS;
            return;
        }

        final double[] params = new double[numParam];

        final double[] tempDstHalf = DistortionMath.halfSize(dstWidth, dstHeight);
        final double[] tempSrcHalf = DistortionMath.halfSize(srcWidth, srcHeight);

        // The normalizer keeps the normalized coordinates and both scales internally, and the
        // getters below read them back.
        normalizer.normalizeWithCenter(pointCount, sourceX, sourceY, targetX, targetY, tempDstHalf);

        final double[] srcPointsNormX = normalizer.getXFirst();
        final double[] srcPointsNormY = normalizer.getYFirst();
        final double[] dstPointsNormX = normalizer.getXSecond();
        final double[] dstPointsNormY = normalizer.getYSecond();
        final double normalizationScale1 = normalizer.getScale1();
        final double normalizationScale2 = normalizer.getScale2();

        // Centres are the half-size vectors scaled into normalized units, so the radial models are
        // centred on each image in the same units as the points.
        centerX = normalizationScale1 * tempSrcHalf[0];
        centerY = normalizationScale1 * tempSrcHalf[1];
        targetCenterX = normalizationScale2 * tempDstHalf[0];
        targetCenterY = normalizationScale2 * tempDstHalf[1];

        // The radial scale is the half diagonal in normalized units. A point at that distance from
        // the centre has r² = 1, where the factor 1 - k + k·r² equals 1 for any k.
        final double scale = normalizationScale1 * DistortionMath.halfDiagonal(srcWidth, srcHeight);
        final double targetScale = normalizationScale2 * DistortionMath.halfDiagonal(dstWidth, dstHeight);
        invScale = 1.0 / scale;
        invTargetScale = 1.0 / targetScale;
        // Small nonzero starting coefficients. At the centre the source factor is 1 - 0.0001 =
        // 0.9999, and at r² = 1 it is exactly 1.
        params[8] = 0.0001;
        params[9] = 0.0001;

        final double coeffFirst = 1.0 - params[8];
        final double coeffSecond = 1.0 - params[9];

        // Applies the starting radial factors so a linear transform solve can relate them. Target
        // points are multiplied by fv here, while mapPoint divides the prediction by the same kind
        // of factor.
        for (int i = 0; i < pointCount; i++) {
            double tempPointX = srcPointsNormX[i] - centerX;
            double tempPointY = srcPointsNormY[i] - centerY;

            final double radiusSq = (tempPointX * tempPointX + tempPointY * tempPointY) * invScale * invScale;
            final double fu = coeffFirst + params[8] * radiusSq;
            distortedX[i] = fu * tempPointX + centerX;
            distortedY[i] = fu * tempPointY + centerY;

            tempPointX = dstPointsNormX[i] - targetCenterX;
            tempPointY = dstPointsNormY[i] - targetCenterY;

            final double radiusSqTarget = (tempPointX * tempPointX + tempPointY * tempPointY) * invTargetScale * invTargetScale;
            final double fv = coeffSecond + params[9] * radiusSqTarget;
            undistortedX[i] = fv * tempPointX + targetCenterX;
            undistortedY[i] = fv * tempPointY + targetCenterY;
        }

        final double[][] coefArray = new double[3][3];

        // Fills slots 0 to 7 of params with the first transform estimate, using the shared buffers
        // as scratch.
        final boolean solverResult = HomographySolver.solveBoundedHomographyRows(pointCount, distortedX, distortedY, undistortedX, undistortedY, jacobian, residuals, coefArray, params, workspace, auxiliaryR, auxiliaryS, pivotIndices);
        // A failed linear solve ends the run without writing any result entries.
        if (!solverResult) {return;}

        double error = rmsError(srcPointsNormX, srcPointsNormY, dstPointsNormX, dstPointsNormY, params);

        // Solver buffers are allocated once here and reused by every iteration.
        final double[][] coefficientMatrix = new double[numParam][numParam];
        final double[] qrBuffer = new double[numParam];
        final double[] columnNorms = new double[numParam];
        final int[] pivotBuffer = new int[numParam];
        final double[] negativeGradient = new double[numParam];
        final double[] preconditioner = new double[numParam];
        final double[][] preconditionedJacobian = new double[numParam][numParam];
        final double[] normalizedGradient = new double[numParam];
        final double[] solvedDeltas = new double[numParam];
        final double[] goldsteinNextParams = new double[numParam];
        final double[] lineSearchValues = new double[2];

        // Each iteration rebuilds the local model once and then tries dogleg steps until one is
        // accepted. An accepted step with enough gain jumps to the next iteration, and convergence
        // or a collapsed radius ends the fit.
        outer:
        for (int iter = 0; iter < 10000; iter++) {
            if (Thread.currentThread().isInterrupted()) {return;}

            // The RMS before this iteration's step, used to reject any step that fails to lower
            // the RMS.
            final double currentError = error;
            for (int i = 0; i < pointCount; i++) {
                final int row = i * 2;
                residuals[row] = 0.0;
                residuals[row + 1] = 0.0;
                // Clears the rows before refilling them, so stale values from the linear solve or
                // an earlier iteration cannot leak into the normal equations.
                java.util.Arrays.fill(jacobian[row], 0.0);
                java.util.Arrays.fill(jacobian[row + 1], 0.0);

                mapPoint(
                        srcPointsNormX[i],
                        srcPointsNormY[i],
                        dstPointsNormX[i],
                        dstPointsNormY[i],
                        params
                );

                // Residuals are observed minus predicted, using the prediction that mapPoint has
                // just left in the fields.
                residuals[row] = dstPointsNormX[i] - predictedX;
                residuals[row + 1] = dstPointsNormY[i] - predictedY;

                // Each column perturbs one parameter and restores it, so params is back to its
                // value after every column.
                for (int j = 0; j < numParam; j++) {
                    fillJacobianColumn(
                            row,
                            j,
                            srcPointsNormX[i],
                            srcPointsNormY[i],
                            dstPointsNormX[i],
                            dstPointsNormY[i],
                            params
                    );
                }
            }

            MatrixUtils.accumulateNormalEquations(
                    equationCount,
                    numParam,
                    jacobian,
                    residuals,
                    hessian,
                    gradient
            );

            // Cauchy step: alpha = g·g / g·Hg, and the step is -alpha·g. For example, g·g = 4 and
            // g·Hg = 8 give alpha 0.5 and length 0.5·2 = 1.
            double gradientTermA = VectorMath.dot(gradient, gradient);
            VectorMath.multiply(hessian, gradient, scaledGradient);
            final double gradientTermB = VectorMath.dot(gradient, scaledGradient);

            double steepestLength = 0.0;
            // A zero curvature term leaves a zero steepest step of length 0, which avoids dividing
            // by zero.
            if (gradientTermB == 0.0) {
                java.util.Arrays.fill(steepestStep, 0.0);
                java.util.Arrays.fill(steepestStepScaled, 0.0);
            } else {
                final double alphaCandidate = gradientTermA / gradientTermB;
                for (int j = 0; j < numParam; j++) {
                    steepestStep[j] = -alphaCandidate * gradient[j];
                    steepestStepScaled[j] = -alphaCandidate * scaledGradient[j];
                }

                if (alphaCandidate >= 0.0) {
                    steepestLength = alphaCandidate * Math.sqrt(gradientTermA);
                } else {
                    // A negative alpha makes alpha·|g| negative, so the length is taken from the
                    // step vector itself.
                    steepestLength = DistortionMath.norm(steepestStep);
                }
            }

            // Produces a diagonally scaled system and the scale factors, which the QR solver uses
            // and trialStep undoes below.
            SolverMath.buildJacobiPreconditioner(
                    numParam,
                    hessian,
                    gradient,
                    preconditioner,
                    preconditionedJacobian,
                    normalizedGradient
            );

            for (int j = 0; j < numParam; j++) {
                negativeGradient[j] = -normalizedGradient[j];
            }
            // The rank is zero when the solver finds no usable direction, and the dogleg then
            // falls back to the steepest step alone.
            final int rank = PivotedQrSolver.solveLeastSquares(
                    numParam,
                    numParam,
                    preconditionedJacobian,
                    negativeGradient,
                    coefficientMatrix,
                    qrBuffer,
                    solvedDeltas,
                    columnNorms,
                    pivotBuffer
            );

            // Half the sum of squared residuals at the current parameters. This is the baseline
            // for the actual reduction and matches the 0.5 factor of the quadratic model.
            double fromError = halfSumOfSquaredErrors(
                    srcPointsNormX,
                    srcPointsNormY,
                    dstPointsNormX,
                    dstPointsNormY,
                    params
            );

            double predictedScaled = 0.0;
            double estimatedToError = 0.0;
            // Double.MAX_VALUE stays when the rank is zero, so it never limits the radius growth
            // below.
            double minimumStepNorm = Double.MAX_VALUE;
            double decreaseGain = 0.0;

            // Retries steps with a halved radius until one is accepted or the radius drops below
            // 1e-5.
            while (true) {
                // A step with a good enough gain ends this iteration.
                if (!(decreaseGain < 0.25)) {
                    continue outer;
                }

                // Fast path: use the solver solution when it is inside the trust region.
                if (rank > 0) {
                    // Multiplying by the preconditioner turns the solver's scaled deltas back into
                    // a step in parameter units.
                    for (int j = 0; j < numParam; j++) {
                        trialStep[j] = solvedDeltas[j] * preconditioner[j];
                    }
                    minimumStepNorm = DistortionMath.norm(trialStep);

                    // When the full solver step fits inside the radius it is taken unchanged, and
                    // -gradient stands in for hessian times the step, which matches when
                    // hessian·step = -gradient.
                    if (minimumStepNorm <= trustRadius) {
                        System.arraycopy(trialStep, 0, dogLegStep, 0, numParam);
                        for (int j = 0; j < numParam; j++) {
                            dogLegStepScaled[j] = -gradient[j];
                        }
                    } else if (steepestLength >= trustRadius) {
                        // The Cauchy step already reaches the radius, so it is shortened to
                        // exactly the boundary. For example, length 4 with radius 1 scales it by
                        // 0.25.
                        final double scale0 = trustRadius / steepestLength;
                        for (int j = 0; j < numParam; j++) {
                            dogLegStep[j] = scale0 * steepestStep[j];
                            dogLegStepScaled[j] = scale0 * steepestStepScaled[j];
                        }
                    } else {
                        // Otherwise the step moves from the Cauchy point toward the solver step by
                        // the fraction scale1 that SolverMath.lineSearchStep gives for this
                        // radius, and both the step and its companion are blended linearly.
                        for (int j = 0; j < numParam; j++) {
                            stepDifference[j] = trialStep[j] - steepestStep[j];
                        }

                        final double scale1 = SolverMath.lineSearchStep(steepestStep, stepDifference, trustRadius);
                        for (int j = 0; j < numParam; j++) {
                            dogLegStep[j] = (1.0 - scale1) * steepestStep[j] + scale1 * trialStep[j];
                            dogLegStepScaled[j] = (1.0 - scale1) * steepestStepScaled[j] - scale1 * gradient[j];
                        }
                    }
                } else {
                    // Without a solver step only the steepest step is used, clipped to the radius
                    // when it is longer.
                    final double scale0 = steepestLength > trustRadius ? trustRadius / steepestLength : 1.0;
                    for (int j = 0; j < numParam; j++) {
                        dogLegStep[j] = scale0 * steepestStep[j];
                        dogLegStepScaled[j] = scale0 * steepestStepScaled[j];
                    }
                }

                // Reduction predicted by the local quadratic model built from the Jacobian normal equations.
                predictedScaled = -VectorMath.dot(dogLegStep, gradient) - 0.5 * VectorMath.dot(dogLegStep, dogLegStepScaled);

                // Parameters move by minus the step, the same sign used when computing the
                // predicted reduction.
                for (int j = 0; j < numParam; j++) {
                    goldsteinNextParams[j] = params[j] - dogLegStep[j];
                }
                evaluateError(
                        srcPointsNormX,
                        srcPointsNormY,
                        dstPointsNormX,
                        dstPointsNormY,
                        goldsteinNextParams,
                        lineSearchValues
                );
                estimatedToError = lineSearchValues[0];
                final double toError = lineSearchValues[1];

                // Ratio of the achieved reduction to the reduction predicted by the quadratic model.
                decreaseGain = (fromError - estimatedToError) / predictedScaled;

                // A step is rejected if its gain is below 0.25, if it fails to lower the RMS below
                // the iteration's starting value, or if that RMS is NaN. The radius is halved and
                // the loop retries.
                if (decreaseGain < 0.25 || toError >= currentError || Double.isNaN(toError)) {
                    trustRadius /= 2.0;
                    // Below 1e-5 the search gives up, and this break leads to the outer break,
                    // which ends the whole fit.
                    if (trustRadius < 0.00001) {break;}
                    continue;
                }

                // error now holds the accepted RMS and becomes currentError on the next iteration.
                error = toError;
                // A gain above 0.75 grows the radius by 2, 3 or 4, capped by the solver step norm
                // and 1024. For example, radius 1, gain 0.97 and a step norm of 2.5 give min(2.5,
                // 4) = 2.5.
                if (decreaseGain > 0.75) {
                    final double radiusGainParam;
                    if (decreaseGain > 0.95) {
                        radiusGainParam = 4.0;
                    } else if (decreaseGain > 0.90) {
                        radiusGainParam = 3.0;
                    } else {
                        radiusGainParam = 2.0;
                    }
                    trustRadius = Math.min(1024.0, Math.min(minimumStepNorm, trustRadius * radiusGainParam));
                } else {
                    // A moderate gain keeps the radius, but it can still shrink to the solver step
                    // norm if that is smaller.
                    trustRadius = Math.min(1024.0, Math.min(minimumStepNorm, trustRadius));
                }

                // Commits the trial parameters only after acceptance, so rejected trials never
                // touch params.
                System.arraycopy(goldsteinNextParams, 0, params, 0, numParam);
                fromError = estimatedToError;
                // Stops when the relative RMS change is under 1e-4. For example, 0.010000 to
                // 0.0099995 gives about 5e-5, which ends the fit.
                if (Math.abs((error - currentError) / error) < 0.0001) {break;}
            }
            // Reached only through a break in the inner loop, so either convergence or a collapsed
            // radius ends the outer loop.
            break;
        }

        // Rebuilds the 3×3 matrix from slots 0 to 7 with the last entry fixed at 1, so the
        // normalizer can rewrite it in place.
        final double[][] homography = new double[3][3];
        homography[0][0] = params[0];
        homography[0][1] = params[1];
        homography[0][2] = params[2];
        homography[1][0] = params[3];
        homography[1][1] = params[4];
        homography[1][2] = params[5];
        homography[2][0] = params[6];
        homography[2][1] = params[7];
        homography[2][2] = 1.0;
        normalizer.applyTransform(homography);

        // Reads the rewritten entries back, so params now describes the transform in the
        // coordinates applyTransform produced.
        params[0] = homography[0][0];
        params[1] = homography[0][1];
        params[2] = homography[0][2];
        params[3] = homography[1][0];
        params[4] = homography[1][1];
        params[5] = homography[1][2];
        params[6] = homography[2][0];
        params[7] = homography[2][1];

        // Dividing by the normalization scale undoes the multiplication made in run, so the centre
        // returns to the raw half-size vector and the scale to the raw half diagonal.
        centerX /= normalizationScale1;
        centerY /= normalizationScale1;
        final double finalScale = scale / normalizationScale1;
        invScale = 1.0 / finalScale;

        targetCenterX /= normalizationScale2;
        targetCenterY /= normalizationScale2;
        final double finalTargetScale = targetScale / normalizationScale2;
        invTargetScale = 1.0 / finalTargetScale;

        // Recomputed with the raw points and converted centres and scales, so the reported error
        // is in raw coordinate units.
        error = rmsError(sourceX, sourceY, targetX, targetY, params);

        result[2][0] = error;

        // Slot 3 holds 1 - k and slot 5 holds k, matching the factor (1 - k) + k·r². All other
        // coefficient slots are zero.
        result[0][0] = centerX;
        result[0][1] = centerY;
        result[0][2] = finalScale;
        result[0][3] = 1.0 - params[8];
        result[0][4] = 0.0;
        result[0][5] = params[8];
        result[0][6] = 0.0;
        result[0][7] = 0.0;
        result[0][8] = 0.0;
        result[0][9] = 0.0;
        result[0][10] = 0.0;
        result[0][11] = 0.0;

        // The target row has the same layout, with the target centre, scale and coefficient.
        result[1][0] = targetCenterX;
        result[1][1] = targetCenterY;
        result[1][2] = finalTargetScale;
        result[1][3] = 1.0 - params[9];
        result[1][4] = 0.0;
        result[1][5] = params[9];
        result[1][6] = 0.0;
        result[1][7] = 0.0;
        result[1][8] = 0.0;
        result[1][9] = 0.0;
        result[1][10] = 0.0;
        result[1][11] = 0.0;
    }

    /**
     * RMS of the two-dimensional point distances, dividing by the point count rather than the
     * coordinate count. Errors of (3, 4) and (0, 0) give sqrt(25 / 2) ≈ 3.54.
     */
    private double rmsError(final double[] srcPointsNormX,
                            final double[] srcPointsNormY,
                            final double[] dstPointsNormX,
                            final double[] dstPointsNormY,
                            final double[] params) {
        double sumSquare = 0.0;
        for (int i = 0; i < pointCount; i++) {
            mapPoint(
                    srcPointsNormX[i],
                    srcPointsNormY[i],
                    dstPointsNormX[i],
                    dstPointsNormY[i],
                    params
            );
            final double dx = dstPointsNormX[i] - predictedX;
            final double dy = dstPointsNormY[i] - predictedY;
            sumSquare += dx * dx + dy * dy;
        }
        return Math.sqrt(sumSquare / pointCount);
    }

    /**
     * Half the sum of squared distances, on the same scale as the quadratic model, so it is
     * comparable with predictedScaled.
     */
    private double halfSumOfSquaredErrors(final double[] srcPointsNormX,
                                          final double[] srcPointsNormY,
                                          final double[] dstPointsNormX,
                                          final double[] dstPointsNormY,
                                          final double[] params) {
        double sumSquare = 0.0;
        for (int i = 0; i < pointCount; i++) {
            mapPoint(
                    srcPointsNormX[i],
                    srcPointsNormY[i],
                    dstPointsNormX[i],
                    dstPointsNormY[i],
                    params
            );
            final double dx = dstPointsNormX[i] - predictedX;
            final double dy = dstPointsNormY[i] - predictedY;
            sumSquare += dx * dx + dy * dy;
        }
        return 0.5 * sumSquare;
    }

    /**
     * Evaluates the model once and returns both measures: result[0] feeds the gain ratio and
     * result[1] the acceptance test.
     */
    private void evaluateError(final double[] srcPointsNormX,
                               final double[] srcPointsNormY,
                               final double[] dstPointsNormX,
                               final double[] dstPointsNormY,
                               final double[] params,
                               final double[] result) {
        double sumSquare = 0.0;
        for (int i = 0; i < pointCount; i++) {
            mapPoint(
                    srcPointsNormX[i],
                    srcPointsNormY[i],
                    dstPointsNormX[i],
                    dstPointsNormY[i],
                    params
            );
            final double dx = dstPointsNormX[i] - predictedX;
            final double dy = dstPointsNormY[i] - predictedY;
            sumSquare += dx * dx + dy * dy;
        }
        // The half sum of squares is compared with the model prediction, while acceptance uses RMS distance.
        result[0] = 0.5 * sumSquare;
        result[1] = Math.sqrt(sumSquare / pointCount);
    }
    
    /**
     * Fills one Jacobian column for the rows of one point by central differences. It changes
     * params[col] temporarily and restores it before returning.
     */
    private void fillJacobianColumn(final int row,
                                    final int col,
                                    final double srcPointsNormX,
                                    final double srcPointsNormY,
                                    final double dstPointsNormX,
                                    final double dstPointsNormY,
                                    final double[] params) {
        // Indices past the parameter count are ignored.
        if (col >= numParam) {return;}

        final double originalParameter = params[col];
        // Central difference step scaled by the parameter, with a 1.0 floor on its magnitude factor.
        final double deltaScale = Math.max(1.0, Math.abs(originalParameter));
        // A parameter of 2.0 gives 2.0 * 1e-5 * 2.0 = 4e-5, and 0.5 gives 5e-6. A negative
        // parameter gives a negative delta, which the central difference tolerates because the
        // quotient is unchanged when the sign of delta flips. A parameter of 0 gets 1e-5.
        final double delta = originalParameter == 0 ? 1.0e-5 : originalParameter * 1.0e-5 * deltaScale;
        // mapPoint reads params directly, so it sees the perturbed value.
        params[col] = originalParameter + delta;
        mapPoint(
                srcPointsNormX,
                srcPointsNormY,
                dstPointsNormX,
                dstPointsNormY,
                params
        );
        final double plusX = predictedX;
        final double plusY = predictedY;

        // After this call, predictedX and predictedY hold the minus-side prediction used in the
        // difference below.
        params[col] = originalParameter - delta;
        mapPoint(
                srcPointsNormX,
                srcPointsNormY,
                dstPointsNormX,
                dstPointsNormY,
                params
        );
        // (f(p + d) - f(p - d)) / (2d). For example, d = 1e-5 and a difference of 3e-5 give a
        // derivative of 1.5.
        final double invDeltaHalf = 0.5 / delta;
        jacobian[row][col] = (plusX - predictedX) * invDeltaHalf;
        jacobian[row + 1][col] = (plusY - predictedY) * invDeltaHalf;

        // Restoring the value keeps the later columns and the residuals of this iteration
        // evaluated at the unperturbed parameters.
        params[col] = originalParameter;
    }

    /**
     * Predicts where a source point lands in the target image. It scales the point radially about
     * the source centre, applies the projective transform with its perspective divide, then
     * divides the offset from the target centre by the target radial factor, which is taken at the
     * observed target point.
     */
    private void mapPoint(final double srcPointsNormX,
                          final double srcPointsNormY,
                          final double dstPointsNormX,
                          final double dstPointsNormY,
                          final double[] params) {
        final double coeffFirst = 1.0 - params[8];
        final double coeffSecond = 1.0 - params[9];

        double tempPointX = srcPointsNormX - centerX;
        double tempPointY = srcPointsNormY - centerY;
        // r² in units of the radial scale, so r² = 0.25 means half the scale distance, where k =
        // 0.0001 gives fu = 0.999925.
        final double radiusSq = (tempPointX * tempPointX + tempPointY * tempPointY) * invScale * invScale;
        final double fu = coeffFirst + params[8] * radiusSq;
        final double distortedPointX = fu * tempPointX + centerX;
        final double distortedPointY = fu * tempPointY + centerY;

        tempPointX = dstPointsNormX - targetCenterX;
        tempPointY = dstPointsNormY - targetCenterY;
        final double radiusSqTarget = (tempPointX * tempPointX + tempPointY * tempPointY) * invTargetScale * invTargetScale;
        // The reciprocal inverts the multiplication applied to target points before the initial
        // solve.
        final double fv = 1.0 / (coeffSecond + params[9] * radiusSqTarget);

        // The homogeneous denominator of the projective transform. The ninth matrix entry is fixed
        // at 1.
        final double denominator = 1.0 / (params[6] * distortedPointX + params[7] * distortedPointY + 1.0);
        // Transforms the point, divides by the denominator, then scales the offset from the target
        // centre by fv.
        predictedX = ((params[0] * distortedPointX + params[1] * distortedPointY + params[2]) * denominator - targetCenterX) * fv + targetCenterX;
        predictedY = ((params[3] * distortedPointX + params[4] * distortedPointY + params[5]) * denominator - targetCenterY) * fv + targetCenterY;
    }
}
