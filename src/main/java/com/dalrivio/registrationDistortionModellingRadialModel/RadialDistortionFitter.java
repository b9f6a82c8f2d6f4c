/*
 * Fits two radial distortion models and a projective homography that together carry each initial
 * point onto its distorted point. It does this by trust-region least squares on coordinates
 * normalised by a PointNormalizer. run() first normalises the points and pre-distorts both point
 * sets with small starting coefficients. It then seeds the homography through HomographySolver and
 * iterates: computeResidual predicts each distorted point, computeJacobianEntry differentiates
 * that prediction by central differences, and normal equations with centre-anchoring terms yield
 * Gauss-Newton and Cauchy steps, blended by the trust radius. Every method shares the scratch
 * fields residualX/residualY and invSqScaleX/invSqScaleY, which run() must set before any residual
 * is evaluated. At the end the parameters are mapped back to the original units and written into
 * resultParams.
 */
package com.dalrivio.registrationDistortionModellingRadialModel;

import com.dalrivio.algebra.MatrixUtils;
import com.dalrivio.algebra.PivotedQrSolver;
import com.dalrivio.algebra.PointNormalizer;
import com.dalrivio.algebra.SolverMath;
import com.dalrivio.algebra.VectorMath;
import com.dalrivio.registration.HomographySolver;
import com.dalrivio.registrationDistortionModelling.DistortionMath;

import java.util.Arrays;

/**
 * Runs as a task whose only output is what run() writes into resultParams; the caller owns every
 * array passed in, and run() overwrites fitX, fitY, modelX, modelY, jacobian and residuals.
 */
public class RadialDistortionFitter implements Runnable {
    private final double[] initialX;
    private final double[] initialY;
    private final double[] distortedX;
    private final double[] distortedY;
    /**
     * Caller-supplied buffers that run() fills with each point after the starting radial factor is
     * applied, before the homography is seeded from them.
     */
    private final double[] fitX;
    private final double[] fitY;
    private final double[] modelX;
    private final double[] modelY;
    private final int refSizeW;
    private final int refSizeH;
    private final int imgSizeW;
    private final int imgSizeH;
    private final int pointCount;
    private final int residualCount;
    /**
     * Current trust-region radius, halved on rejected steps and grown on good ones; as a field it
     * persists, so a second run() on the same instance starts from wherever the previous run left
     * it.
     */
    private double trustRadius = 1.0;
    private final double[] residuals;
    private final double[][] jacobian;
    private final double[] step;
    private final double[][] normalMatrix;
    private final double[] gradient;
    private final double[] cauchyStep;
    private final double[] cauchyStepDual;
    private final double[] candidateStep;
    private final double[] candidateDual;
    private final double[] scaledGradient;
    private final double[] stepDelta;
    /**
     * Predicted distorted point written by computeResidual; every call overwrites it, so callers
     * must read it before the next call.
     */
    private double residualX;
    private double residualY;
    /**
     * Reciprocal squared radial scales that turn a squared distance from a centre into the
     * dimensionless radius used by both radial polynomials.
     */
    private double invSqScaleX;
    private double invSqScaleY;
    private final double[][] resultParams;
    private final PointNormalizer transformModel;
    private final double[][] constraints;
    private final double[] lowerBounds;
    private final double[] upperBounds;
    private final int[] fixedFlags;
    /**
     * Parameter layout: 0-7 homography with the last entry fixed at 1, 8-9 and 12-13 the two
     * distortion centres, 10-11 and 14-15 their radial coefficients.
     */
    private static final int numParam = 16;

    // resultParams: [0] and [1] receive the two radial models (centre, scale, coefficients),
    //              [2][0] = residual RMS (output)
    // jacobian: residualCount x numParam; each row must have length >= numParam.
    public RadialDistortionFitter(int pointCount, double[] initialX, double[] initialY,
                                  double[] distortedX, double[] distortedY,
                                  int refSizeW, int refSizeH, int imgSizeW, int imgSizeH,
                                  double[][] resultParams, PointNormalizer transformModel,
                                  double[] fitX, double[] fitY, double[] modelX, double[] modelY,
                                  double[][] jacobian, double[] residuals,
                                  double[][] constraints, double[] lowerBounds,
                                  double[] upperBounds, int[] fixedFlags) {
        this.initialX = initialX;
        this.initialY = initialY;
        this.distortedX = distortedX;
        this.distortedY = distortedY;
        this.fitX = fitX;
        this.fitY = fitY;
        this.modelX = modelX;
        this.modelY = modelY;
        this.refSizeW = refSizeW;
        this.refSizeH = refSizeH;
        this.imgSizeW = imgSizeW;
        this.imgSizeH = imgSizeH;
        this.pointCount = pointCount;
        // Each point contributes an x row and a y row to the residual vector and the Jacobian.
        this.residualCount = pointCount * 2;
        this.residuals = residuals;
        this.jacobian = jacobian;
        // Solver scratch vectors are allocated here once and reused on every iteration.
        this.step = new double[numParam];
        this.normalMatrix = new double[numParam][numParam];
        this.gradient = new double[numParam];
        this.cauchyStep = new double[numParam];
        this.cauchyStepDual = new double[numParam];
        this.scaledGradient = new double[numParam];
        this.candidateStep = new double[numParam];
        this.candidateDual = new double[numParam];
        this.stepDelta = new double[numParam];
        this.resultParams = resultParams;
        this.transformModel = transformModel;
        this.constraints = constraints;
        this.lowerBounds = lowerBounds;
        this.upperBounds = upperBounds;
        this.fixedFlags = fixedFlags;
    }

    private void computeJacobianEntry(int row, int col,
                                      double x1, double y1, double x2, double y2,
                                      double[] params) {

        // Columns beyond the parameter count are ignored, so the Jacobian row length must be at
        // least numParam.
        if (col >= numParam) return;

        double temp = params[col];
        // The step is relative to the parameter: for 0.5 it is 1e-5·0.5·1 = 5e-6, for -3 it is
        // 1e-5·(-3)·3 = -9e-5; a zero parameter falls back to 1e-5.
        double dx = 1.0e-5 * temp * Math.max(1.0, Math.abs(temp));
        if (dx == 0.0) dx = 1.0e-5;

        // 1st difference
        params[col] += dx;
        // The forward prediction is copied out because the backward evaluation below overwrites
        // residualX/residualY.
        computeResidual(x1, y1, x2, y2, params);
        double dx1 = residualX;
        double dy1 = residualY;

        // 2nd difference
        params[col] = temp - dx;
        computeResidual(x1, y1, x2, y2, params);

        // The central difference (f(p+dx) − f(p−dx))/(2dx) is taken on the predicted point, not on
        // the residual, and fills the x and y rows for this point.
        double inv2dx = 0.5/dx;
        jacobian[row][col] = inv2dx*(dx1 - residualX);
        jacobian[row + 1][col] = inv2dx * (dy1 - residualY);
        // Restoring the parameter keeps params unchanged, so later columns are differentiated at
        // the true point.
        params[col] = temp;
    }

    /**
     * Maps a point through the first radial model and the homography, then divides out the
     * second radial model around its centre; the result is stored in residualX/residualY.
     */
    private void computeResidual(double x1, double y1, double x2, double y2, double[] p) {
        // The constant term s = 1 − a − b makes each polynomial s + (a−3b)d + 4b·d² equal exactly
        // 1 at d = 1, so the factor is neutral at the normalised radius.
        double a5 = p[10], b5=p[11], a6=p[14], b6=p[15];
        double s5 = 1.0-a5-b5, s6=1.0-a6-b6;

        // Forward: initial -> fit
        double diffX = x1-p[8], diffY=y1-p[9];
        // The squared distance from the first centre is divided by the squared reference scale,
        // making d1 dimensionless.
        double d1 = (diffX*diffX+ diffY*diffY)*invSqScaleX;
        double newXScale = s5 + (a5-3.0*b5)*d1 + 4.0*b5*d1*d1;
        double newYScale = newXScale;
        newXScale = newXScale*diffX+p[8];
        newYScale = newYScale*diffY+p[9];

        // Inverse: distorted -> model
        diffX = x2-p[12];
        diffY = y2-p[13];
        d1 = (diffX*diffX+ diffY*diffY)*invSqScaleY;
        // The second radial factor is evaluated at the observed distorted point and divided out
        // around its centre, so the prediction can be compared directly with that point.
        double inverseScale = 1.0/(s6 + (a6-3.0*b6)*d1+4.0*b6*d1*d1);
        // Projective denominator of the homography, whose bottom-right entry is fixed at 1.
        double projectiveScale = 1.0/(p[6]*newXScale+p[7]*newYScale+1.0);

        // The homography maps the radially scaled point, the centre is subtracted, the result is
        // divided by the second factor, and the centre is added back.
        residualX = ((p[0]*newXScale+ p[1]*newYScale +p[2])*projectiveScale-p[12])*inverseScale+p[12];
        residualY = ((p[3]*newXScale+ p[4]*newYScale +p[5])*projectiveScale-p[13])*inverseScale+p[13];
    }

    @Override
    public void run() {
        // With 32 points or fewer no fit is attempted, and the sentinel RMS is reported instead.
        if (pointCount <= 32) {
            resultParams[2][0] = RadialDistortionMath.unstableComplexRegressionRMS;
            return;
        }

        double[] params = new double[numParam];

        double[] transformedSize = DistortionMath.halfSize(imgSizeW, imgSizeH);
        double[] refSize = DistortionMath.halfSize(refSizeW, refSizeH);
        // All later work until un-normalisation is in the normalised frames; the two scales are
        // kept to convert the centres and radial scales back.
        transformModel.normalizeWithCenter(pointCount, initialX, initialY, distortedX, distortedY, transformedSize);
        double[] xFirst = transformModel.getXFirst();
        double[] yFirst = transformModel.getYFirst();
        double[] xSecond = transformModel.getXSecond();
        double[] ySecond = transformModel.getYSecond();
        double originScale = transformModel.getScale1();
        double distortedScale = transformModel.getScale2();

        // These half-size positions in normalised units anchor the centres: the penalty terms
        // below pull parameters 8, 9, 12 and 13 towards them.
        double refOriginX = originScale * refSize[0];
        double refOriginY = originScale * refSize[1];
        double distOriginX = distortedScale * transformedSize[0];
        double distOriginY = distortedScale * transformedSize[1];
        double sizeScale = SolverMath.scaleForSize(pointCount);

        // Radial distances are measured against the half-diagonal of each image in normalised
        // units.
        double refScale = originScale* DistortionMath.halfDiagonal(refSizeW, refSizeH);
        double distScale = distortedScale* DistortionMath.halfDiagonal(imgSizeW, imgSizeH);
        invSqScaleX = (1.0/refScale)*(1.0/refScale);
        invSqScaleY = (1.0/distScale)*(1.0/distScale);

        params[8] = originScale*refSize[0];
        params[9] = originScale*refSize[1];
        params[10] = 0.0001;
        params[11] = -0.0001;
        // Worked numbers: 0.0001 − 0.75·(−0.0001) = 0.000175 and 0.25·(−0.0001) = −0.000025, which
        // are the stored starting coefficients.
        params[10] = params[10] - 0.75*params[11];
        params[11] = 0.25*params[11];

        params[12] = distortedScale*transformedSize[0];
        params[13] = distortedScale*transformedSize[1];
        params[14] = 0.0001;
        params[15] = -0.0001;
        params[14] = params[14] - 0.75*params[15];
        params[15] = 0.25*params[15];

        // The starting points are pre-distorted with the polynomial weight + p10·r + p11·r², whose
        // weight makes the factor 1 at r = 1.
        double axWeight = 1.0-params[10]-params[11];
        double ayWeight = 1.0-params[14]-params[15];
        for (int s = 0;s<pointCount;s++) {
            double xScale = xFirst[s]-params[8];
            double yScale = yFirst[s]-params[9];
            double r = (xScale*xScale+ yScale*yScale)*invSqScaleX;
            double scaleFactor = axWeight + params[10]*r+ params[11]*r*r;

            fitX[s] = scaleFactor*xScale +params[8];
            fitY[s] = scaleFactor*yScale +params[9];

            xScale = xSecond[s]-params[12];
            yScale = ySecond[s]-params[13];
            r = (xScale*xScale+ yScale*yScale)*invSqScaleY;
            scaleFactor = ayWeight + params[14]*r+ params[15]*r*r;

            modelX[s] = scaleFactor*xScale +params[12];
            modelY[s] = scaleFactor*yScale +params[13];
        }

        double[][] homography = new double[3][3];

        // The homography is seeded from the pre-distorted points; if that fails, run() returns
        // without writing anything to resultParams.
        if (!HomographySolver.solveBoundedHomographyRows(pointCount, fitX, fitY, modelX, modelY, jacobian, residuals,
                homography, params, constraints, lowerBounds, upperBounds, fixedFlags)) return;

        // Baseline RMS in normalised units; a trial step must lower it to be accepted.
        double localRMS = computeRms(xFirst, yFirst, xSecond, ySecond, params);

        double[][] qMatrix = new double[numParam][numParam];
        double[] qWork = new double[numParam];
        double[] pivotWork = new double[numParam];
        int[] pivotPerm = new int[numParam];
        double[] negGradient = new double[numParam];
        double[] preconScales = new double[numParam];
        double[][] localNormal = new double[numParam][numParam];
        double[] localGradient = new double[numParam];
        double[] singularVector = new double[numParam];
        double[] trialParams = new double[numParam];
        double[] trialError = new double[2];

        // eps is the relative RMS change that ends the fit, and the eta values are the rho
        // thresholds for rejecting a step or enlarging the trust region.
        final double eps = 1.0e-4;
        final double etaUp = 0.25;
        final double etaGood = 0.75;
        final double etaVeryGood = 0.9;
        final double etaExcellent = 0.95;
        final double minimumTrustRegion = 1.0e-5;
        final double maxFactor = 4.0;

        iterations:
        for (int iter = 0; iter < 10000; iter++) {
            // An interrupt stops the fit at once, again leaving resultParams unwritten.
            if (Thread.currentThread().isInterrupted()) return;
            double oldRMS = localRMS;
            for (int s = 0; s < pointCount; s++) {
                int row = 2*s;
                residuals[row] = 0;
                residuals[row+1] = 0;
                Arrays.fill(jacobian[row], 0.0);
                Arrays.fill(jacobian[row+1], 0.0);
                computeResidual(xFirst[s], yFirst[s], xSecond[s], ySecond[s], params);
                // Residuals are stored before the Jacobian loop because computeJacobianEntry
                // overwrites residualX/residualY.
                residuals[row] = xSecond[s]-residualX;
                residuals[row+1] = ySecond[s]-residualY;
                for (int col = 0; col < numParam; col++) {
                    computeJacobianEntry(row, col, xFirst[s], yFirst[s], xSecond[s], ySecond[s], params);
                }
            }
            // normalMatrix and step are rebuilt from the fresh Jacobian and residuals; step is the
            // gradient-like vector used by every step choice below.
            MatrixUtils.accumulateNormalEquations(residualCount,
                    numParam, jacobian, residuals, normalMatrix, step);
            // The centre-anchoring terms for parameters 8, 9, 12 and 13 are added with weight
            // sizeScale; the same terms reappear in the cost when rho is computed.
            SolverMath.accumulateNormalEquation(normalMatrix, step, params, 8, refOriginX, sizeScale);
            SolverMath.accumulateNormalEquation(normalMatrix, step, params, 9, refOriginY, sizeScale);

            SolverMath.accumulateNormalEquation(normalMatrix, step, params, 12, distOriginX, sizeScale);
            SolverMath.accumulateNormalEquation(normalMatrix, step, params, 13, distOriginY, sizeScale);

            // Cauchy step along step: alpha = (g·g)/(g·Ag), the exact minimiser of the quadratic
            // model in that direction, and cauchyStepDual holds A times that step.
            double pNormSq = VectorMath.dot(step, step);
            VectorMath.multiply(normalMatrix, step, gradient);
            double aNormSq = VectorMath.dot(step, gradient);
            double cauchyLen = 0.0;
            // A non-positive or non-finite curvature gives a zero Cauchy step, leaving only the
            // Gauss-Newton step usable.
            if (aNormSq > 0 && Double.isFinite(aNormSq)) {
                double alpha = pNormSq/aNormSq;
                for (int i = 0; i < numParam; i++) {
                    cauchyStep[i] = -alpha*step[i];
                    cauchyStepDual[i] = -alpha*gradient[i];
                }
                cauchyLen = DistortionMath.norm(cauchyStep);
            } else {
                Arrays.fill(cauchyStep, 0.0);
                Arrays.fill(cauchyStepDual, 0.0);
            }
            // Diagonal scaling of the system before the QR solve; preconScales are needed later to
            // turn the solution back into parameter units.
            SolverMath.buildJacobiPreconditioner(numParam,
                    normalMatrix, step, preconScales,
                    localNormal, localGradient);
            for (int i = 0; i < numParam; i++) {
                negGradient[i] = -localGradient[i];
            }
            // The returned rank decides whether a Gauss-Newton step exists; with rank 0 only the
            // Cauchy step is used.
            int rank = PivotedQrSolver.solveLeastSquares(numParam, numParam,
                    localNormal, negGradient, qMatrix, qWork, singularVector, pivotWork, pivotPerm);
            // Cost at the current params; the model linearisation is reused across every retry of
            // the inner loop.
            double oldCost = computeCost(xFirst, yFirst, xSecond, ySecond, params);
            double gaussNewtonLen = Double.MAX_VALUE;
            double rho = 0.0;
            // Retry with a smaller trust region until the step is good enough
            do {
                if (rank > 0) {
                    for (int i = 0; i < numParam; i++) {
                        // The solution is multiplied back by the preconditioner scales to give the
                        // Gauss-Newton step in parameter units.
                        scaledGradient[i] = singularVector[i]*preconScales[i];
                    }
                    gaussNewtonLen = DistortionMath.norm(scaledGradient );
                    // The full Gauss-Newton step fits inside the region; its dual is taken as
                    // −step, which holds when that step solves the normal equations.
                    if (gaussNewtonLen <= trustRadius) {
                        System.arraycopy(scaledGradient , 0, candidateStep, 0, numParam);
                        for (int i = 0; i < numParam; i++) {
                            candidateDual[i] = -step[i];
                        }
                    } else if (cauchyLen >= trustRadius) {
                        double alpha = trustRadius/cauchyLen;
                        for (int i = 0; i < numParam; i++) {
                            candidateStep[i] = alpha*cauchyStep[i];
                            candidateDual[i] = alpha*cauchyStepDual[i];
                        }
                    } else {
                        for (int i = 0; i < numParam; i++) {
                            stepDelta[i] = scaledGradient [i]-cauchyStep[i];
                        }
                        // tau places the blend between the Cauchy and Gauss-Newton steps at the
                        // trust radius, the dogleg point, and the dual is blended with the same
                        // weights.
                        double tau = SolverMath.lineSearchStep(cauchyStep, stepDelta, trustRadius);
                        for (int i = 0; i < numParam; i++) {
                            candidateStep[i] = (1.0-tau)*cauchyStep[i]+tau*scaledGradient [i];
                            candidateDual[i] = (1.0-tau)*cauchyStepDual[i]-tau*step[i];
                        }
                    }
                } else {
                    // Without a Gauss-Newton step the Cauchy step is used, shortened only if it
                    // exceeds the radius; gaussNewtonLen then stays at Double.MAX_VALUE, so radius
                    // growth is capped only at 1024.
                    double alpha = cauchyLen > trustRadius ? trustRadius/cauchyLen : 1.0;
                    for (int i = 0; i < numParam; i++) {
                        candidateStep[i] = alpha*cauchyStep[i];
                        candidateDual[i] = alpha*cauchyStepDual[i];
                    }
                }
                // Decrease predicted by the quadratic model, −c·g − ½·c·Ac, which is the
                // denominator of rho.
                double expectedDecrease = -VectorMath.dot(candidateStep, step) -0.5* VectorMath.dot(candidateStep, candidateDual);
                for (int i = 0; i < numParam; i++) {
                    // Steps are subtracted from params, matching the sign convention of step and
                    // the Cauchy step.
                    trialParams[i] = params[i]-candidateStep[i];
                }
                computeCostAndRms(xFirst, yFirst, xSecond, ySecond, trialParams, trialError);
                double newCost = trialError[0];
                double newRMSError = trialError[1];

                // The anchoring penalties are added to both costs so that the actual decrease
                // measures the same objective the normal equations minimised.
                double oldScaleError = SolverMath.squaredResidual(params, 8, refOriginX, sizeScale)
                        + SolverMath.squaredResidual(params, 9, refOriginY, sizeScale)+
                        SolverMath.squaredResidual(params, 12, distOriginX, sizeScale)
                        + SolverMath.squaredResidual(params, 13, distOriginY, sizeScale);
                double newScaleError = SolverMath.squaredResidual(trialParams, 8, refOriginX, sizeScale)
                        + SolverMath.squaredResidual(trialParams, 9, refOriginY, sizeScale)+
                        SolverMath.squaredResidual(trialParams, 12, distOriginX, sizeScale)
                        + SolverMath.squaredResidual(trialParams, 13, distOriginY, sizeScale);
                // rho compares the real decrease with the predicted one; values near 1 mean the
                // quadratic model is reliable at this radius.
                rho = ((oldCost + oldScaleError)-(newCost + newScaleError))/expectedDecrease;

                // A step is rejected when agreement is poor, when the RMS does not improve, or
                // when it is NaN; if rho is still at least 0.25, the do-while exits and the next
                // iteration relinearises at unchanged params with the halved radius.
                if (rho < etaUp || newRMSError >= localRMS || Double.isNaN(newRMSError)) {
                    trustRadius = trustRadius/2;
                    if (trustRadius < minimumTrustRegion) break iterations;
                } else {
                    localRMS = newRMSError;
                    double factor;
                    if (rho > etaGood) {
                        if (rho > etaExcellent) factor = maxFactor;
                        else if (rho > etaVeryGood) factor = 3.0;
                        else factor = 2.0;
                        // Good agreement enlarges the radius by 2, 3 or 4; it is never allowed
                        // past 1024 or past the Gauss-Newton step length.
                        trustRadius = Math.min(1024.0, Math.min(gaussNewtonLen, trustRadius*factor));
                    } else {
                        trustRadius = Math.min(1024.0, Math.min(gaussNewtonLen, trustRadius));
                    }
                    System.arraycopy(trialParams, 0, params, 0, numParam);
                    oldCost = newCost;
                    // Stops when the relative RMS change is below 1e-4: an RMS going from 1.0 to
                    // 0.99995 gives 5e-5 and ends the fit.
                    if (Math.abs((localRMS-oldRMS)/localRMS) < eps) break iterations;
                }
            } while (rho < etaUp);
        }

        // Undo the normalisation on the homography and the distortion centres, then write back to resultParams
        double[][] conversionMatrix = new double[3][3];
        // The homography entries are packed into a 3x3 matrix with the bottom-right entry set to 1
        // so the normaliser can undo its scaling.
        conversionMatrix[0][0] = params[0];
        conversionMatrix[0][1] = params[1];
        conversionMatrix[0][2] = params[2];
        conversionMatrix[1][0] = params[3];
        conversionMatrix[1][1] = params[4];
        conversionMatrix[1][2] = params[5];
        conversionMatrix[2][0] = params[6];
        conversionMatrix[2][1] = params[7];
        conversionMatrix[2][2] = 1.0;
        // applyTransform changes the matrix in place; only its first eight entries are read back
        // into params.
        transformModel.applyTransform(conversionMatrix);
        params[0] = conversionMatrix[0][0];
        params[1] = conversionMatrix[0][1];
        params[2] = conversionMatrix[0][2];
        params[3] = conversionMatrix[1][0];
        params[4] = conversionMatrix[1][1];
        params[5] = conversionMatrix[1][2];
        params[6] = conversionMatrix[2][0];
        params[7] = conversionMatrix[2][1];

        // The centres and radial scales are divided by the normalisation scale, leaving d1
        // unchanged for the same physical point, so coefficients 10, 11, 14 and 15 carry over
        // unchanged.
        params[8] = params[8]/originScale;
        params[9] = params[9]/originScale;
        refScale = refScale/originScale;
        invSqScaleX = (1.0/refScale)*(1.0/refScale);

        params[12] = params[12]/distortedScale;
        params[13] = params[13]/distortedScale;
        distScale = distScale/distortedScale;
        invSqScaleY = (1.0/distScale)*(1.0/distScale);

        // Final RMS over the original, un-normalised points, in the units of the distorted
        // coordinates.
        double error = computeRms(initialX, initialY, distortedX, distortedY, params);

        // The coefficients are expanded into the polynomial in d used by computeResidual: constant
        // 1 − d1 − d2, d coefficient a − 3b, d² coefficient 4b, with the remaining slots written
        // as zero.
        double d1 = params[10]-3.0*params[11];
        double d2 = 4.0*params[11];
        resultParams[2][0] = error;
        // Layout of each model: centre x, centre y, radial scale, then the coefficients at indices
        // 3, 5 and 7.
        resultParams[0][0] = params[8];
        resultParams[0][1] = params[9];
        resultParams[0][2] = refScale;
        resultParams[0][3] = 1.0-d1-d2;
        resultParams[0][4] = 0;
        resultParams[0][5] = d1;
        resultParams[0][6] = 0;
        resultParams[0][7] = d2;
        resultParams[0][8] = 0;
        resultParams[0][9] = 0;
        resultParams[0][10] = 0;
        resultParams[0][11] = 0;

        // The second model is written in the same layout, from parameters 12 to 15 and the
        // distorted-image radial scale.
        d1 = params[14]-3.0*params[15];
        d2 = 4.0*params[15];
        resultParams[1][0] = params[12];
        resultParams[1][1] = params[13];
        resultParams[1][2] = distScale;
        resultParams[1][3] = 1.0-d1-d2;
        resultParams[1][4] = 0;
        resultParams[1][5] = d1;
        resultParams[1][6] = 0;
        resultParams[1][7] = d2;
        resultParams[1][8] = 0;
        resultParams[1][9] = 0;
        resultParams[1][10] = 0;
        resultParams[1][11] = 0;
    }

    /**
     * Compute RMS of residuals between source points and their model predictions.
     * params = homography (0-7), radial centres (8, 9, 12, 13) and coefficients (10, 11, 14, 15).
     */
    private double computeRms(double[] pointsXi, double[] pointsYi, double[] pointsXf, double[] pointsYf, double[] params) {
        // The sum of squared x and y errors is divided by the point count, not by the residual
        // count: errors (3,4) and (0,0) give sqrt(25/2) ≈ 3.54.
        double error = 0.0;
        for (int k = 0; k < pointCount; k++) {
            computeResidual(pointsXi[k], pointsYi[k], pointsXf[k], pointsYf[k], params);
            double dx = pointsXf[k] - residualX;
            double dy = pointsYf[k] - residualY;
            error += dx*dx+ dy*dy;
        }
        return Math.sqrt(error/pointCount);
    }

    /**
     * Half the sum of squared errors, on the same scale as the quadratic model used for rho.
     */
    private double computeCost(double[] pointsXi, double[] pointsYi, double[] pointsXf, double[] pointsYf, double[] params) {
        double error = 0.0;
        for (int k = 0; k < pointCount; k++) {
            computeResidual(pointsXi[k], pointsYi[k], pointsXf[k], pointsYf[k], params);
            double dx = pointsXf[k] - residualX;
            double dy = pointsYf[k] - residualY;
            error += dx*dx+ dy*dy;
        }
        return 0.5*error;
    }

    /**
     * Both values come from one pass over the points, so a trial step costs a single evaluation;
     * result[0] is the cost and result[1] the RMS.
     */
    private void computeCostAndRms(double[] pointsXi, double[] pointsYi, double[] pointsXf, double[] pointsYf,
                                   double[] params, double[] result) {
        double error = 0.0;
        for (int k = 0; k < pointCount; k++) {
            computeResidual(pointsXi[k], pointsYi[k], pointsXf[k], pointsYf[k], params);
            double dx = pointsXf[k] - residualX;
            double dy = pointsYf[k] - residualY;
            error += dx*dx+ dy*dy;
        }
        result[0] = 0.5*error;
        result[1] = Math.sqrt(error/pointCount);
    }
}
