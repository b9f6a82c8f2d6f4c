/*
 * Fits a 12-parameter model that links two point sets. It has a projective 3x3 transform in
 * coeff[0..7], with the last entry fixed at 1, and a radial polynomial around a centre in each
 * set: coeff[8..9] for the first set and coeff[10..11] for the second. run normalises the points
 * through the shared PointNormalizer, seeds the radial terms and gets a starting transform from
 * HomographySolver. It then refines all 12 values with a trust-region loop that blends a
 * steepest-descent (Cauchy) step with a pivoted-QR step. computeResidual leaves its prediction in
 * fitX/fitY and reads the centre and scale fields set in run, so every helper depends on that
 * shared state, and the final values are rescaled to input units before being written into result.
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
 * Each instance keeps scratch vectors and the fitX/fitY outputs as fields, so two concurrent run
 * calls on one instance would overwrite each other's working state.
 */
public class RadialFitTask implements Runnable {
    /**
     * Caller-owned arrays. mappedX/mappedY and residualX/residualY only hold the radially seeded
     * points passed to the homography solver.
     */
    private final double[] srcX, srcY, refX, refY, mappedX, mappedY, residualX, residualY;
    private final int gridX1, gridY1, gridX2, gridY2, pointCount, equationCount;
    /**
     * Trust-region radius. run never resets it, so a second run on the same instance starts from
     * the radius the previous run ended with.
     */
    private double lambda = 1;
    private final double[] residuals, step, hessianTimesStep, descentStep, descentHStep, candidateStep, trialStep, trialGradient, stepDifference;
    /**
     * jacobian must have at least 2*pointCount rows of numParam columns: row 2i holds x
     * derivatives and row 2i+1 holds y derivatives for point i.
     */
    private final double[][] jacobian, hessian;
    /**
     * Output slots written by computeResidual and read straight after each call.
     */
    private double fitX, fitY;
    /**
     * Hold normalised-coordinate values during the fit and are divided back to input units just
     * before the result is written.
     */
    private double centerX1, centerY1, centerX2, centerY2, invScale1, invScale2;
    /**
     * result needs three rows. Rows 0 and 1 take 12 radial-model entries each, and result[2][0]
     * takes the RMS error.
     */
    private final double[][] result;
	private final PointNormalizer solver;
	private final double[][] coefficients;
	private final double[] bufferA, bufferB;
	private final int[] pivots;
	private static final int numParam = 12;



    /**
     * Stores the caller's arrays by reference and allocates only the 12-element scratch used by
     * the trust-region step.
     */
    public RadialFitTask(
			int pointCount,
			double[] srcX, double[] srcY, double[] refX, double[] refY,
			int gridX1, int gridY1, int gridX2, int gridY2,
			double[][] result, PointNormalizer solver,
			double[] mappedX, double[] mappedY, double[] residualX, double[] residualY, double[][] jacobian, double[] residuals,
			double[][] coefficients, double[] bufferA, double[] bufferB, int[] pivots) {
		this.srcX = srcX; this.srcY = srcY; this.refX = refX; this.refY = refY;
		this.mappedX = mappedX; this.mappedY = mappedY; this.residualX = residualX; this.residualY = residualY;
		this.gridX1 = gridX1; this.gridY1 = gridY1; this.gridX2 = gridX2; this.gridY2 = gridY2;
		this.pointCount = pointCount;
		// Each point contributes an x and a y equation.
		this.equationCount = pointCount * 2;
		this.residuals = residuals;
		this.jacobian = jacobian;
		this.step = new double[numParam];
		this.hessian = new double[numParam][numParam];
		this.hessianTimesStep = new double[numParam];
		this.descentStep = new double[numParam];
		this.descentHStep = new double[numParam];
		this.candidateStep = new double[numParam];
		this.trialStep = new double[numParam];
		this.trialGradient = new double[numParam];
		this.stepDifference = new double[numParam];
		this.result = result;
		this.solver = solver;
		this.coefficients = coefficients;
		this.bufferA = bufferA;
		this.bufferB = bufferB;
		this.pivots = pivots;
	}


	@Override
    public void run() {
        // An interrupted thread leaves result untouched.
        if (Thread.currentThread().isInterrupted()) return;
        // With 12 unknowns and two equations per point, at least 25 points (50 equations) are
        // required. Otherwise only result[2][0] is set, to the sentinel.
        if (pointCount <= 24) {
			result[2][0] = RadialDistortionMath.unstableComplexRegressionRMS;
			return;
		}
		double[] coeff = new double[numParam];
		double[] halfSize2 = DistortionMath.halfSize(gridX2, gridY2);
		double[] halfSize1 = DistortionMath.halfSize(gridX1, gridY1);
		solver.normalizeWithCenter(pointCount, srcX, srcY, refX, refY, halfSize2);
		double[] normSrcX = solver.getXFirst(), normSrcY = solver.getYFirst();
		double[] normRefX = solver.getXSecond(), normRefY = solver.getYSecond();
		double scale1 = solver.getScale1(), scale2 = solver.getScale2();
		// Centres and maximum radii are scaled into the normaliser's coordinate frame so they
		// match normSrc/normRef.
		centerX1 = scale1 * halfSize1[0]; centerY1 = scale1 * halfSize1[1];
		centerX2 = scale2 * halfSize2[0]; centerY2 = scale2 * halfSize2[1];
		double scaledMaxR1 = scale1 * DistortionMath.halfDiagonal(gridX1, gridY1);
		double scaledMaxR2 = scale2 * DistortionMath.halfDiagonal(gridX2, gridY2);
		invScale1 = 1.0 / scaledMaxR1; invScale2 = 1.0 / scaledMaxR2;
		coeff[8] = 1e-4; coeff[9] = -1e-4;

		// Starting radial coefficients with a fixed k1:k2 ratio
		double k1Frac = 0.25;
		coeff[8] -= (1-k1Frac) * coeff[9]; coeff[9] *= k1Frac;
		coeff[10] = 1e-4; coeff[11] = -1e-4;
		coeff[10] -= (1-k1Frac) * coeff[11]; coeff[11] *= k1Frac;
		// With this constant term the seeding polynomial equals 1 at normR2 = 1: 1 - k1 - k2 + k1
		// + k2. Points at the half-diagonal radius stay fixed. Here the constant is 0.99985.
		double coeffK3Reg = 1 - coeff[8] - coeff[9], coeffK4Reg = 1 - coeff[10] - coeff[11];
		// Pushes each source point through the first seeded radial model into mappedX/mappedY.
		// Each reference point goes through the second model into residualX/residualY. These are
		// the inputs the homography solver fits.
		for (int i = 0; i < pointCount; i++) {
			double localX = normSrcX[i] - centerX1, localY = normSrcY[i] - centerY1;
            double normR2 = (localX * localX + localY * localY) * invScale1 * invScale1;
            double uRegRadial = localX * (coeffK3Reg + coeff[8] * normR2 + coeff[9] * normR2 * normR2);
			double vRegRadial = localY * (coeffK3Reg + coeff[8] * normR2 + coeff[9] * normR2 * normR2);
			mappedX[i] = uRegRadial + centerX1; mappedY[i] = vRegRadial + centerY1;
            localX = normRefX[i] - centerX2; localY = normRefY[i] - centerY2;
            normR2 = (localX * localX + localY * localY) * invScale2 * invScale2;
            residualX[i] = localX * (coeffK4Reg + coeff[10] * normR2 + coeff[11] * normR2 * normR2) + centerX2;
			residualY[i] = localY * (coeffK4Reg + coeff[10] * normR2 + coeff[11] * normR2 * normR2) + centerY2;
		}
		double[][] regisModel = new double[3][3];
		// coeff is handed to the solver together with regisModel. The loop below starts from
		// whatever coeff then holds. A false return ends run without writing result.
		if (!HomographySolver.solveBoundedHomographyRows(pointCount, mappedX, mappedY, residualX, residualY, jacobian, residuals, regisModel, coeff, coefficients, bufferA, bufferB, pivots))
			return;
		double error = computeRms(normSrcX, normSrcY, normRefX, normRefY, coeff);
		double[][] normalEquationMatrix = new double[numParam][numParam], pivotedQrMatrix = new double[numParam][numParam];
		double[] normalEquationRhs = new double[numParam], jacobianColNorms = new double[numParam], diagonal = new double[numParam];
		double[] scaledGradient = new double[numParam], pivotedQrStep = new double[numParam], pivotedQrWork = new double[numParam];
		int[] pivotedQrPivots = new int[numParam];
		double[] candidateCoeff = new double[numParam];
		double[] costAndMix = new double[2];
		solveLoop:
		for (int iter = 0; iter < 10000; iter++) {
			if (Thread.currentThread().isInterrupted()) return;
			final double prevError = error;
			// Calculate residuals and Jacobian
			for (int i = 0; i < pointCount; i++) {
				int rowX = i * 2, rowY = i * 2 + 1;
				residuals[rowX] = residuals[rowY] = 0;
				Arrays.fill(jacobian[rowX], 0.0); Arrays.fill(jacobian[rowY], 0.0);
				computeResidual(normSrcX[i], normSrcY[i], normRefX[i], normRefY[i], coeff);
				// Residuals are reference minus prediction. The Jacobian columns are derivatives
				// of the prediction, not of the residual.
				residuals[rowX] = normRefX[i] - fitX; residuals[rowY] = normRefY[i] - fitY;
				for (int c = 0; c < numParam; c++)
					computeJacobianEntry(rowX, c, normSrcX[i], normSrcY[i], normRefX[i], normRefY[i], coeff);
			}
			// Builds hessian and step from the 2*pointCount rows. step serves as the gradient-like
			// vector for both the Cauchy step and the model decrease below.
			MatrixUtils.accumulateNormalEquations(equationCount, numParam, jacobian, residuals, hessian, step);

			// Cauchy point along the steepest-descent direction
			double gradNormSq = VectorMath.dot(step, step);
			VectorMath.multiply(hessian, step, hessianTimesStep);
			// Curvature of the quadratic model along step. If it is zero, the Cauchy step is set
			// to zero.
			double stepCovarWithGrad = VectorMath.dot(step, hessianTimesStep);
			double cauchyNorm = 0;
			if (stepCovarWithGrad == 0) {
				Arrays.fill(descentStep, 0.0); Arrays.fill(descentHStep, 0.0);
			} else {
				// cauchyScale = |step|^2 / (step·H·step) is the length that minimises the
				// quadratic model along step.
				double cauchyScale = gradNormSq / stepCovarWithGrad;
				for (int c = 0; c < numParam; c++) {
					descentStep[c] = -cauchyScale * step[c]; descentHStep[c] = -cauchyScale * hessianTimesStep[c];
				}
				// Both branches yield the length of descentStep. The first branch just avoids
				// recomputing the norm.
				cauchyNorm = cauchyScale >= 0 ? cauchyScale * Math.sqrt(gradNormSq) : DistortionMath.norm(descentStep);
			}
			SolverMath.buildJacobiPreconditioner(numParam, hessian, step, jacobianColNorms, pivotedQrMatrix, scaledGradient);
			for (int k = 0; k < numParam; k++) normalEquationRhs[k] = -scaledGradient[k];
			int pivotedQrRank = PivotedQrSolver.solveLeastSquares(
					numParam,
					numParam,
					pivotedQrMatrix,
					normalEquationRhs,
					normalEquationMatrix,
					diagonal,
					pivotedQrStep,
					pivotedQrWork,
					pivotedQrPivots
			);

			// Half the sum of squared residuals at the current coeff. This is the objective whose
			// drop is compared with the model.
			double localObjective = computeCost(normSrcX, normSrcY, normRefX, normRefY, coeff);
			double decreaseRatio = 0, modelDecrease = 0, trialNorm = Double.MAX_VALUE;
			while (decreaseRatio < 0.25) {
				if (pivotedQrRank > 0) {
					for (int c = 0; c < numParam; c++) candidateStep[c] = pivotedQrStep[c] * jacobianColNorms[c];
					trialNorm = DistortionMath.norm(candidateStep);
					// Dogleg selection. The full QR step is used if it fits inside lambda.
					// Otherwise the Cauchy step is clipped if it already reaches the boundary.
					// Otherwise the step blends from the Cauchy step toward the QR step.
					// trialGradient carries the matching model-curvature term for each choice.
					if (trialNorm <= lambda) {
						System.arraycopy(candidateStep, 0, trialStep, 0, numParam);
						for (int i = 0; i < numParam; i++) trialGradient[i] = -step[i];
					} else if (cauchyNorm >= lambda) {
						// Scales the Cauchy step onto the boundary. For example, cauchyNorm 2 and
						// lambda 0.5 give tMix 0.25.
						double tMix = lambda / cauchyNorm;
						for (int i = 0; i < numParam; i++) {
							trialStep[i] = tMix * descentStep[i]; trialGradient[i] = tMix * descentHStep[i];
						}
					} else {
						for (int c = 0; c < numParam; c++) stepDifference[c] = candidateStep[c] - descentStep[c];
						double lineParam = SolverMath.lineSearchStep(descentStep, stepDifference, lambda);
						for (int i = 0; i < numParam; i++) {
							// Blends the Cauchy step and the QR step with weight lineParam from
							// lineSearchStep, and applies the same weights to the curvature terms.
							trialStep[i] = (1 - lineParam) * descentStep[i] + lineParam * candidateStep[i];
							trialGradient[i] = (1 - lineParam) * descentHStep[i] - lineParam * step[i];
						}
					}
				} else {
					// Without a usable QR step, only the Cauchy step is tried, shrunk to lambda
					// when it is longer.
					double tMix = cauchyNorm > lambda ? lambda / cauchyNorm : 1.0;
					for (int i = 0; i < numParam; i++) {
						trialStep[i] = tMix * descentStep[i]; trialGradient[i] = tMix * descentHStep[i];
					}
				}
				
				// Decrease predicted by the quadratic model for moving coeff by -trialStep.
				modelDecrease = -VectorMath.dot(trialStep, step) - 0.5 * VectorMath.dot(trialStep, trialGradient);
				for (int i = 0; i < numParam; i++) candidateCoeff[i] = coeff[i] - trialStep[i];
                computeCostAndRms(normSrcX, normSrcY, normRefX, normRefY, candidateCoeff, costAndMix);
                double newObjective = costAndMix[0], newError = costAndMix[1];
                // Ratio of actual to predicted decrease. The trial is accepted only if it is at
                // least 0.25, the RMS falls and the RMS is not NaN.
                decreaseRatio = (localObjective - newObjective) / modelDecrease;
				if (decreaseRatio < 0.25 || newError >= error || Double.isNaN(newError)) {
					// On rejection the radius halves and the trial is retried. If the ratio passed
					// but the RMS did not fall, the while loop still exits here and the next outer
					// iteration re-linearises at unchanged coeff. The fit stops once lambda falls
					// below 1e-5.
					lambda /= 2;
					if (lambda < 1e-5) break solveLoop;
				} else {
					error = newError;
					// Widen the trust region when the model predicted the decrease well
					if (decreaseRatio > 0.75) {
						// Example: lambda 1, ratio 0.97 and trialNorm 0.3 give min(1024, min(0.3,
						// 4)) = 0.3. The radius never exceeds the QR step length or 1024.
						double updateScale = decreaseRatio > 0.95 ? 4 : decreaseRatio > 0.9 ? 3 : 2;
						lambda = Math.min(1024, Math.min(trialNorm, lambda * updateScale));
					} else
						lambda = Math.min(1024, Math.min(trialNorm, lambda));
					System.arraycopy(candidateCoeff, 0, coeff, 0, numParam);
					localObjective = newObjective;
					// Relative change in RMS over the whole outer iteration. For example, 2.0 to
					// 1.9999 gives 5e-5, which ends the fit.
					double error_change = Math.abs((error - prevError) / error);
					if (error_change < 1e-4) break solveLoop;
				}
			}
		}
		// Packs coeff[0..7] into a 3x3 with the last entry 1 for the normaliser's transform. The
		// last entry of the output is not copied back.
		double[][] adjustedCoeff = new double[3][3];
		adjustedCoeff[0][0] = coeff[0]; adjustedCoeff[0][1] = coeff[1]; adjustedCoeff[0][2] = coeff[2];
		adjustedCoeff[1][0] = coeff[3]; adjustedCoeff[1][1] = coeff[4]; adjustedCoeff[1][2] = coeff[5];
		adjustedCoeff[2][0] = coeff[6]; adjustedCoeff[2][1] = coeff[7]; adjustedCoeff[2][2] = 1;
		solver.applyTransform(adjustedCoeff);
		coeff[0] = adjustedCoeff[0][0]; coeff[1] = adjustedCoeff[0][1]; coeff[2] = adjustedCoeff[0][2];
		coeff[3] = adjustedCoeff[1][0]; coeff[4] = adjustedCoeff[1][1]; coeff[5] = adjustedCoeff[1][2];
		coeff[6] = adjustedCoeff[2][0]; coeff[7] = adjustedCoeff[2][1];
		// Divides the centres and radii by the normaliser scales, so the final RMS and the result
		// are in the caller's input coordinates.
		centerX1 /= scale1; centerY1 /= scale1; scaledMaxR1 /= scale1; invScale1 = 1.0 / scaledMaxR1;
		centerX2 /= scale2; centerY2 /= scale2; scaledMaxR2 /= scale2; invScale2 = 1.0 / scaledMaxR2;
		error = computeRms(srcX, srcY, refX, refY, coeff);
		// Re-expresses the model's r² coefficient (k1 - 3k2) and r⁴ coefficient (4k2). The
		// constant 1 - K3 - K4 equals 1 - k1 - k2, so slots 3, 5 and 7 sum to 1. For the seeds: K3
		// = 2.5e-4, K4 = -1e-4, constant 0.99985.
		double adjustedDoubleK3 = coeff[8] - 3 * coeff[9], adjustedDoubleK4 = 4 * coeff[9];
		result[2][0] = error;
		result[0][0] = centerX1; result[0][1] = centerY1; result[0][2] = scaledMaxR1;
		result[0][3] = 1 - adjustedDoubleK3 - adjustedDoubleK4; result[0][4] = 0; result[0][5] = adjustedDoubleK3;
		result[0][6] = 0; result[0][7] = adjustedDoubleK4; result[0][8] = 0; result[0][9] = 0; result[0][10] = 0; result[0][11] = 0;
		adjustedDoubleK3 = coeff[10] - 3 * coeff[11]; adjustedDoubleK4 = 4 * coeff[11];
		result[1][0] = centerX2; result[1][1] = centerY2; result[1][2] = scaledMaxR2;
		result[1][3] = 1 - adjustedDoubleK3 - adjustedDoubleK4; result[1][4] = 0; result[1][5] = adjustedDoubleK3;
		result[1][6] = 0; result[1][7] = adjustedDoubleK4; result[1][8] = 0; result[1][9] = 0; result[1][10] = 0; result[1][11] = 0;
    }

	/**
	 * RMS per point, not per equation: residuals with squared lengths 3 and 5 give sqrt(8/2) = 2.
	 * run calls it only with pointCount above 24.
	 */
	private double computeRms(
			final double[] srcX,
			final double[] srcY,
			final double[] refX,
			final double[] refY,
			final double[] coeff
	) {
		double sumSq = 0;
		for (int i = 0; i < pointCount; i++) {
			computeResidual(srcX[i], srcY[i], refX[i], refY[i], coeff);
			double dx = refX[i] - fitX;
			double dy = refY[i] - fitY;
			sumSq += dx * dx + dy * dy;
		}
		return Math.sqrt(sumSq / pointCount);
	}

	/**
	 * Half the sum of squared residuals. With the same example, 8 gives 4.
	 */
	private double computeCost(
			final double[] srcX,
			final double[] srcY,
			final double[] refX,
			final double[] refY,
			final double[] coeff
	) {
		double sumSq = 0;
		for (int i = 0; i < pointCount; i++) {
			computeResidual(srcX[i], srcY[i], refX[i], refY[i], coeff);
			double dx = refX[i] - fitX;
			double dy = refY[i] - fitY;
			sumSq += dx * dx + dy * dy;
		}
		return 0.5 * sumSq;
	}

	/**
	 * Computes cost and RMS in one pass for the trial coeff. Slot 0 is the cost and slot 1 is the
	 * RMS.
	 */
	private void computeCostAndRms(
			final double[] srcX,
			final double[] srcY,
			final double[] refX,
			final double[] refY,
			final double[] coeff,
			double[] costAndRms
	) {
		double sumSq = 0;
		for (int i = 0; i < pointCount; i++) {
			computeResidual(srcX[i], srcY[i], refX[i], refY[i], coeff);
			double dx = refX[i] - fitX;
			double dy = refY[i] - fitY;
			sumSq += dx * dx + dy * dy;
		}
		costAndRms[0] = 0.5 * sumSq;
		costAndRms[1] = Math.sqrt(sumSq / pointCount);
	}

	/**
	 * Central difference of the prediction with respect to coeff[paramIndex]. coeff is modified in
	 * place and restored before return, so callers see it unchanged.
	 */
	private void computeJacobianEntry(
			int rowIndex, int paramIndex,
			double srcX, double srcY, double refX, double refY,
			double[] coeff
	) {
		if (paramIndex >= numParam) return;
		double savedValue = coeff[paramIndex];
		// The step is relative to the value and grows quadratically for values with magnitude
		// above 1. It is negative for negative values, but dividing by 2*delta keeps the
		// derivative's sign correct.
		double delta = savedValue * 1e-5 * Math.max(1.0, Math.abs(savedValue));
		// A zero coefficient would give a zero step and a division by zero, so a fixed 1e-5 is
		// used.
		if (delta == 0) delta = 1e-5;
		coeff[paramIndex] = savedValue + delta;
		computeResidual(srcX, srcY, refX, refY, coeff);
		double preFitX = fitX, preFitY = fitY;
		coeff[paramIndex] = savedValue - delta;
		computeResidual(srcX, srcY, refX, refY, coeff);
		double invTwoDelta = 0.5 / delta;
		jacobian[rowIndex][paramIndex] = (preFitX - fitX) * invTwoDelta;
		// The y derivative goes into the row after rowIndex. rowIndex must therefore be the x row,
		// 2i.
		jacobian[rowIndex+1][paramIndex] = (preFitY - fitY) * invTwoDelta;
		coeff[paramIndex] = savedValue;
	}

	/**
	 * The second image's radial factor is taken at the reference point's radius and applied as a
	 * reciprocal after the projective transform. The x and y predictions are left in fitX and
	 * fitY.
	 */
	private void computeResidual(double fixedX1, double fixedY1, double fixedX2, double fixedY2, double[] coeff) {
		double fixedK = coeff[8], fixedK2 = coeff[9];
		final double fixedK3 = coeff[10], fixedK4 = coeff[11];
		double coeffK3Reg = 1.0 - fixedK - fixedK2, coeffK4Reg = 1.0 - fixedK3 - fixedK4;
        double localX = fixedX1 - centerX1, localY = fixedY1 - centerY1;
        double normR2 = (localX * localX + localY * localY) * invScale1 * invScale1;
		// Evaluates to exactly 1 at normR2 = 1 for any k1 and k2, because 1 - k1 - k2 + (k1 - 3k2)
		// + 4k2 = 1.
		double radialDistortionK = coeffK3Reg + (fixedK - 3.0 * fixedK2) * normR2 + 4.0 * fixedK2 * normR2 * normR2;
		double regisModelX = radialDistortionK * localX + centerX1;
		double regisModelY = radialDistortionK * localY + centerY1;
		localX = fixedX2 - centerX2; localY = fixedY2 - centerY2;
        normR2 = (localX * localX + localY * localY) * invScale2 * invScale2;
		double normal0Param = 1.0 / (coeffK4Reg + (fixedK3 - 3.0 * fixedK4) * normR2 + 4.0 * fixedK4 * normR2 * normR2);
		// Projective division using the third row of the transform, with its last entry fixed at
		// 1.
		double normalization = 1.0 / (coeff[6] * regisModelX + coeff[7] * regisModelY + 1);
		fitX = ((coeff[0] * regisModelX + coeff[1] * regisModelY + coeff[2]) * normalization - centerX2) * normal0Param + centerX2;
		fitY = ((coeff[3] * regisModelX + coeff[4] * regisModelY + coeff[5]) * normalization - centerY2) * normal0Param + centerY2;
	}
}
