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
 * Fits a two-stage radial distortion model between two sets of paired points using a
 * dogleg trust-region optimizer over 20 parameters:
 * <pre>
 *   params[0..7]   homography (the last entry is fixed to 1)
 *   params[8..9]   distortion centre of the first model
 *   params[10..13] coefficients of the first model
 *   params[14..15] distortion centre of the second model
 *   params[16..19] coefficients of the second model
 * </pre>
 *
 * <p>A source point is distorted by the first model, mapped through the homography and then
 * passed through the inverse of the second model, whose factor is evaluated at the target point.
 * Each model's factor is a quartic in the squared normalized radius {@code t}:
 * <pre>
 * scale = (1.0 - k1 - k2 - k3 - k4) +
 *     (k1 - 3*k2 + 6*k3 - 10*k4) * t +
 *     (4*k2 - 20*k3 + 60*k4) * t^2 +
 *     (15*k3 - 105*k4) * t^3 +
 *     56*k4 * t^4;
 * </pre>
 */
public class RadialModelFitter implements Runnable
{
	private final double[] initialParams;

	private final double[] pointsX;
	private final double[] pointsY;

	private final double[] weights;

	private final double[] warpedX;
	private final double[] warpedY;
	private final double[] targetX;
	private final double[] targetY;

	private final int sourceGridCols;
	private final int sourceGridRows;

	private final int targetGridCols;
	private final int targetGridRows;

	private final int pointCount;
	private final int jacobianRows;

	private double dampingFactor = 1;

	private final double[] residuals;
	private final double[][] jacobian;

	private final double[] gradient;
	private final double[][] hessian;
	private final double[] hessianTimesGradient;

	private final double[] newtonStep;
	private final double[] newtonStepDual;
	private final double[] trialStep;
	private final double[] trialDual;
	private final double[] scaledStep;
	private final double[] stepDiff;

	private double currentX;
	private double currentY;

	private double invScaleSqA;
	private double invScaleSqB;

	private final double[][] result;
	private final PointNormalizer transformEstimator;

	private final double[][] constraints;
	private final double[] lowerBounds;
	private final double[] upperBounds;

	private final int[] fixedIndices;

	public static final int numParam = 20;

	/**
	 * @param pointCount Number of source/target point pairs to fit
	 * @param initialParameters Source x coordinates
	 * @param pointsX3 Source y coordinates
	 * @param pointsY3 Target x coordinates
	 * @param weightsForPoints Target y coordinates
	 * @param srcGridCols Width of the source grid, used for the first model's centre and radius scale
	 * @param srcGridRows Height of the source grid, used for the first model's centre and radius scale
	 * @param dstGridCols Width of the target grid, used for the second model's centre and radius scale
	 * @param dstGridRows Height of the target grid, used for the second model's centre and radius scale
	 * @param returnVal Output: [0] first model coefficients, [1] second model coefficients, [2][0] final RMS
	 * @param transformEstimator Normalizes the points and maps the fitted homography back
	 * @param iterXFirst Receives the normalized source x after the initial first-model distortion
	 * @param iterYFirst Receives the normalized source y after the initial first-model distortion
	 * @param iterXSecond Receives the normalized target x after the initial second-model distortion
	 * @param iterYSecond Receives the normalized target y after the initial second-model distortion
	 * @param jacobianDerivatives Work array with exactly jacobianRows rows and numParam columns
	 * @param residualVector Work array with exactly jacobianRows entries
	 * @param constraintMatrix Constraint matrix passed to the homography solver
	 * @param constraintLowerBound Constraint lower bound
	 * @param constraintUpperBound Constraint upper bound
	 * @param illegalIndices Index array passed to the homography solver
	 */
	public RadialModelFitter(int pointCount, double[] initialParameters,
							 double[] pointsX3,
							 double[] pointsY3,
							 double[] weightsForPoints,
							 int srcGridCols,
							 int srcGridRows,
							 int dstGridCols,
							 int dstGridRows,
							 double[][] returnVal,
							 PointNormalizer transformEstimator,
							 double[] iterXFirst,
							 double[] iterYFirst,
							 double[] iterXSecond,
							 double[] iterYSecond,
							 double[][] jacobianDerivatives,
							 double[] residualVector,
							 double[][] constraintMatrix,
							 double[] constraintLowerBound,
							 double[] constraintUpperBound,
							 int[] illegalIndices)
	{
		this.initialParams = initialParameters;

		this.pointsX = pointsX3;
		this.pointsY = pointsY3;

		this.weights = weightsForPoints;

		this.warpedX = iterXFirst;
		this.warpedY = iterYFirst;

		this.targetX = iterXSecond;
		this.targetY = iterYSecond;

		this.sourceGridCols = srcGridCols;
		this.sourceGridRows = srcGridRows;

		this.targetGridCols = dstGridCols;
		this.targetGridRows = dstGridRows;

		this.pointCount = pointCount;
		this.jacobianRows = pointCount * 2;

		this.residuals = residualVector;

		this.jacobian = jacobianDerivatives;

		this.gradient = new double[numParam];
		this.hessian = new double[numParam][numParam];
		this.hessianTimesGradient = new double[numParam];

		this.newtonStepDual = new double[numParam];
		this.newtonStep = new double[numParam];
		this.scaledStep = new double[numParam];
		this.trialDual = new double[numParam];
		this.trialStep = new double[numParam];
		this.stepDiff = new double[numParam];

		this.result = returnVal;
		this.transformEstimator = transformEstimator;

		this.constraints = constraintMatrix;

		this.lowerBounds = constraintLowerBound;
		this.upperBounds = constraintUpperBound;

		this.fixedIndices = illegalIndices;
	}

	/** Estimates an initial homography, then refines the full model with a dogleg trust-region optimizer. */
	@Override
	public void run()
	{
		// Forty pairs or fewer are rejected up front: only the sentinel RMS is written, and
		// result[0] and result[1] keep their old contents.
		if (pointCount <= 40)
		{
			result[2][0] = RadialDistortionMath.unstableComplexRegressionRMS;
			return;
		}
		double[] params = new double[numParam];

		// -------------------------------------------------------
		// Distortion centres and radius scales in normalized coordinates.
		// -------------------------------------------------------
		double[] targetCenter = DistortionMath.halfSize(targetGridCols, targetGridRows);
		double[] srcCenter = DistortionMath.halfSize(sourceGridCols, sourceGridRows);

		// Normalization must run first, because the four point arrays and both scales are read
		// from the normalizer afterwards.
		transformEstimator.normalizeWithCenter(pointCount, initialParams, pointsX, pointsY, weights, targetCenter);
		double[] iterXFirstTmp = transformEstimator.getXFirst();
		double[] iterYFirstTmp = transformEstimator.getYFirst();
		double[] iterXSecondTmp = transformEstimator.getXSecond();
		double[] iterYSecondTmp = transformEstimator.getYSecond();

		double transScale1 = transformEstimator.getScale1();
		double transScale2 = transformEstimator.getScale2();


		// First quartic
		double normSrcCX = transScale1 * srcCenter[0];
		double normSrcCY = transScale1 * srcCenter[1];

		// Second quartic
		double normDstCX = transScale2 * targetCenter[0];
		double normDstCY = transScale2 * targetCenter[1];

		// Weight of the penalty terms on the distortion centres.
		double scale = SolverMath.scaleForSize(pointCount);

		double halfDiagonalSrc = transScale1 * DistortionMath.halfDiagonal(sourceGridCols, sourceGridRows);
		double halfDiagonalDst = transScale2 * DistortionMath.halfDiagonal(targetGridCols, targetGridRows);
		// Squared reciprocal of the half-diagonal, so t = radius^2 * invScaleSq is 1 on the
		// half-diagonal circle. With a half-diagonal of 5, invScaleSq is 0.04 and a point 3 away
		// gets t = 0.36.
		invScaleSqA = 1.0 / halfDiagonalSrc * (1.0 / halfDiagonalSrc);
		invScaleSqB = 1.0 / halfDiagonalDst * (1.0 / halfDiagonalDst);


		// Initial estimate of the first quartic.
		params[8] = transScale1 * srcCenter[0];
		params[9] = transScale1 * srcCenter[1];
		// Starting power coefficients of t.
		params[10] = 0.0001;
		params[11] = -0.0001;
		params[12] = 0.0001;
		params[13] = -0.0001;

		// Convert the power coefficients to the basis used by the model.
		double shiftedK4 = 1.0 / 56.0 * params[13];
		double shiftedK3 = 1.0 / 15.0 * params[12] + 1.0 / 8.0 * params[13];
		double shiftedK2 = 1.0 / 4.0 * params[11] + 1.0 / 3.0 * params[12] + 5.0 / 14.0 * params[13];
		params[10] = params[10] + 0.75 * params[11] + 0.6 * params[12] + 0.5 * params[13];
		params[11] = shiftedK2;
		params[12] = shiftedK3;
		params[13] = shiftedK4;

		// Initial estimate for the second quartic
		params[14] = transScale2 * targetCenter[0];
		params[15] = transScale2 * targetCenter[1];
		params[16] = 0.0001;
		params[17] = -0.0001;
		params[18] = 0.0001;
		params[19] = -0.0001;

		// Convert the power coefficients to the basis used by the model.
		shiftedK4 = 1.0 / 56.0 * params[19];
		shiftedK3 = 1.0 / 15.0 * params[18] + 1.0 / 8.0 * params[19];
		shiftedK2 = 1.0 / 4.0 * params[17] + 1.0 / 3.0 * params[18] + 5.0 / 14.0 * params[19];
		params[16] = params[16] + 0.75 * params[17] + 0.6 * params[18] + 0.5 * params[19];
		params[17] = shiftedK2;
		params[18] = shiftedK3;
		params[19] = shiftedK4;

		// Each constant term makes its factor exactly 1 at t = 1, so points on the half-diagonal
		// circle are not moved by the initial models.
		double final_k0_1 = 1.0 - params[10] - params[11] - params[12] - params[13];
		double final_k0_2 = 1.0 - params[16] - params[17] - params[18] - params[19];

		// Coordinate transformation using the first quartic.
		for (int i = 0; i < pointCount; ++i) //Populate
		{
			double Tx = iterXFirstTmp[i] - params[8];
			double Ty = iterYFirstTmp[i] - params[9];
			double Txy = (Tx * Tx + Ty * Ty) * invScaleSqA;

			double scalef = final_k0_1 + params[10] * Txy + params[11] * Txy * Txy + params[12] * Txy * Txy * Txy
					+ params[13] * Txy * Txy * Txy * Txy;

			warpedX[i] = Tx * scalef + params[8];
			warpedY[i] = Ty * scalef + params[9];

			// Standard quartic coordinate transformation using the second quartic
			Tx = iterXSecondTmp[i] - params[14];
			Ty = iterYSecondTmp[i] - params[15];
			Txy = (Tx * Tx + Ty * Ty) * invScaleSqB;

			scalef = final_k0_2 + params[16] * Txy + params[17] * Txy * Txy + params[18] * Txy * Txy * Txy
					+ params[19] * Txy * Txy * Txy * Txy;
			targetX[i] = Tx * scalef + params[14];
			targetY[i] = Ty * scalef + params[15];
		}

		// Initial homography estimate between the distorted point sets.
		double[][] h = new double[3][3];
		// On failure, run returns without writing anything to result, not even the RMS slot.
		if (!HomographySolver.solveBoundedHomographyRows(pointCount, warpedX, warpedY, targetX, targetY, jacobian, residuals, h, params, constraints, lowerBounds, upperBounds, fixedIndices))
			return;

		double lastError = computeRms(iterXFirstTmp, iterYFirstTmp, iterXSecondTmp, iterYSecondTmp, params);

		double[][] Q = new double[numParam][numParam]; // NOTE ignored
		double[] nr_a = new double[numParam];
		double[] nr_w = new double[numParam]; // NOTE ignored
		int[] ipvt = new int[numParam]; // NOTE ignored
		double[] Aii = new double[numParam];
		double[][] Aij = new double[numParam][numParam];
		double[] diag = new double[numParam];
		double[] dag = new double[numParam];
		double[] dpk = new double[numParam]; // NOTE ignored
		double[] trialParams = new double[numParam];
		var errorsAndRMS = new double[2];

		// There are at most 10000 outer iterations. An interrupt ends the run without writing
		// result.
		for (int loop = 0; loop < 10000; loop += 1)
		{
			if (Thread.currentThread().isInterrupted())
				return;
			double oldError = lastError; // Save RMS (root mean squared deviation) from the last round.
			for (int i = 0; i < pointCount; ++i)
			{
				int indexA = 2 * i;
				int indexB = indexA + 1;

				// Default values to handle derivatives
				residuals[indexA] = 0.0;
				residuals[indexB] = 0.0;

				Arrays.fill(jacobian[indexA], 0.0);
				Arrays.fill(jacobian[indexB], 0.0);

				// Residual Vector
				solveCentroid(iterXFirstTmp[i], iterYFirstTmp[i], iterXSecondTmp[i], iterYSecondTmp[i], params);
				residuals[indexA] = iterXSecondTmp[i] - currentX;
				residuals[indexB] = iterYSecondTmp[i] - currentY;

				// Jacobian Derivatives
				for (int j = 0; j < RadialModelFitter.numParam; j += 1)
					numericalJacobianEntry(indexA, j, iterXFirstTmp[i], iterYFirstTmp[i], iterXSecondTmp[i], iterYSecondTmp[i], params);
			}
			MatrixUtils.accumulateNormalEquations(jacobianRows, RadialModelFitter.numParam, jacobian, residuals, hessian, gradient);
			// Add the penalty terms on the distortion centres.
			SolverMath.accumulateNormalEquation(hessian, gradient, params, 8, normSrcCX, scale);
			SolverMath.accumulateNormalEquation(hessian, gradient, params, 9, normSrcCY, scale);
			SolverMath.accumulateNormalEquation(hessian, gradient, params, 14, normDstCX, scale);
			SolverMath.accumulateNormalEquation(hessian, gradient, params, 15, normDstCY, scale);
			double gradNormSq = VectorMath.dot(gradient, gradient);
			VectorMath.multiply(hessian, gradient, hessianTimesGradient); // Bk
			double curvature = VectorMath.dot(gradient, hessianTimesGradient); // gAg

			// This is the step along the gradient that minimizes the quadratic model, with alpha =
			// |g|^2 / (g·Hg). Non-positive or non-finite curvature leaves a zero step with
			// newtonNorm 0. newtonStepDual is that step multiplied by the hessian.
			double newtonNorm = 0.0;
			if (curvature > 0.0 && Double.isFinite(curvature))
			{
				double alpha = gradNormSq / curvature;
				for (int i = 0; i < numParam; ++i)
				{
					newtonStep[i] = -alpha * gradient[i];
					newtonStepDual[i] = -alpha * hessianTimesGradient[i];
				}
				newtonNorm = DistortionMath.norm(newtonStep);
			}
			else
			{
				Arrays.fill(newtonStep, 0.0);
				Arrays.fill(newtonStepDual, 0.0);
			}
			SolverMath.buildJacobiPreconditioner(numParam, hessian, gradient, dag, Aij, Aii);
			for (int i = 0; i < numParam; ++i)
				nr_a[i] = -Aii[i];
			// A rank of 0 means the solve gave no usable step, so only the gradient step is tried
			// below, and maxDiagNorm stays at MAX_VALUE.
			int rank = PivotedQrSolver.solveLeastSquares(numParam, numParam, Aij, nr_a, Q, nr_w, diag, dpk, ipvt);

			double quadTermOld = computeHalfSquaredError(iterXFirstTmp, iterYFirstTmp, iterXSecondTmp, iterYSecondTmp, params);
			double maxDiagNorm = Double.MAX_VALUE;
			double rho = 0.0;
			boolean finished = false;
			// Retries the same linearization with a smaller radius until a step is accepted or the
			// radius drops under 1e-5.
			while (rho < 0.25)
			{
				if (rank > 0)
				{
					for (int i = 0; i < numParam; ++i)
						scaledStep[i] = diag[i] * dag[i];
					maxDiagNorm = DistortionMath.norm(scaledStep);
					// Dogleg choice: take the full step if it fits in the radius; take the
					// gradient step cut to the radius if even that reaches it; otherwise take the
					// point between them where the path meets the radius.
					if (maxDiagNorm <= dampingFactor)
					{
						System.arraycopy(scaledStep, 0, trialStep, 0, numParam);
						for (int i = 0; i < numParam; ++i)
							trialDual[i] = -gradient[i];
					}
					else if (newtonNorm >= dampingFactor)
					{
						double alpha = dampingFactor / newtonNorm;
						for (int i = 0; i < numParam; ++i)
						{
							trialStep[i] = alpha * newtonStep[i];
							trialDual[i] = alpha * newtonStepDual[i];
						}
					}
					else
					{
						for (int i = 0; i < numParam; ++i)
							stepDiff[i] = scaledStep[i] - newtonStep[i];

						double alpha = SolverMath.lineSearchStep(newtonStep, stepDiff, dampingFactor);
						for (int i = 0; i < numParam; ++i)
						{
							trialStep[i] = (1.0 - alpha) * newtonStep[i] + alpha * scaledStep[i];
							trialDual[i] = (1.0 - alpha) * newtonStepDual[i] - alpha * gradient[i];
						}
					}
				}
				else
				{
					double alpha = 1.0;
					if (newtonNorm > dampingFactor)
						alpha = dampingFactor / newtonNorm;
					for (int i = 0; i < numParam; ++i)
					{
						trialStep[i] = alpha * newtonStep[i];
						trialDual[i] = alpha * newtonStepDual[i];
					}
				}

				// Reduction predicted by the quadratic model. In every branch, trialDual plays the
				// role of hessian times step.
				double predRed = -VectorMath.dot(trialStep, gradient) - 0.5 * VectorMath.dot(trialStep, trialDual);
				for (int i = 0; i < numParam; ++i)
					trialParams[i] = params[i] - trialStep[i];
				computeErrorsAndRMS(iterXFirstTmp, iterYFirstTmp, iterXSecondTmp, iterYSecondTmp, trialParams, errorsAndRMS);
				double newCurvScale = errorsAndRMS[0]; // Half sum of square deviations
				double newError = errorsAndRMS[1]; // RMS from the latest round.

				double penaltyOld = SolverMath.squaredResidual(params, 8, normSrcCX, scale)
						+ SolverMath.squaredResidual(params, 9, normSrcCY, scale)
						+ SolverMath.squaredResidual(params, 14, normDstCX, scale)
						+ SolverMath.squaredResidual(params, 15, normDstCY, scale);
				double penaltyNew = SolverMath.squaredResidual(trialParams, 8, normSrcCX, scale)
						+ SolverMath.squaredResidual(trialParams, 9, normSrcCY, scale)
						+ SolverMath.squaredResidual(trialParams, 14, normDstCX, scale)
						+ SolverMath.squaredResidual(trialParams, 15, normDstCY, scale);

				// Actual over predicted reduction, with the centre penalties counted on both sides
				// so the ratio matches the penalized model. A predicted reduction of 0 gives an
				// infinite or NaN rho.
				rho = (quadTermOld + penaltyOld - (newCurvScale + penaltyNew)) / predRed;

				// A step is rejected when the model fits poorly, when the RMS does not strictly
				// fall, or on NaN. params then keeps its last accepted values.
				if (rho < 0.25 || newError >= lastError || Double.isNaN(newError))
				{
					dampingFactor /= 2;
					// A radius below 1e-5 ends the whole optimization, not just this retry loop.
					if (dampingFactor < 1e-5)
					{
						finished = true;
						break;
					}
				}
				else
				{
					lastError = newError; // Overwrite RMS with the latest value.
					final double maxDamping = 1024;
					// Good agreement widens the radius by 2, 3 or 4 times. It is always capped at
					// 1024 and at the length of the full QR step.
					if (rho > 0.75)
					{
						double growth;
						if (rho > 0.95)
							growth = 4.0;
						else if (rho > 0.90)
							growth = 3.0;
						else
							growth = 2.0;
						dampingFactor = Math.min(maxDamping, Math.min(maxDiagNorm, dampingFactor * growth));
					}
					else
						dampingFactor = Math.min(maxDamping, Math.min(maxDiagNorm, dampingFactor));
					System.arraycopy(trialParams, 0, params, 0, numParam);
					quadTermOld = newCurvScale;
					// Converged when the accepted RMS changed by under 0.01 percent relative to
					// the new value.
					if (Math.abs((lastError - oldError) / lastError) < 1e-4)
					{
						finished = true;
						break;
					}
				}
			}
			if (finished)
				break;
		}
		double[][] affineMatrix = new double[3][3];
		affineMatrix[0][0] = params[0];
		affineMatrix[0][1] = params[1];
		affineMatrix[0][2] = params[2];
		affineMatrix[1][0] = params[3];
		affineMatrix[1][1] = params[4];
		affineMatrix[1][2] = params[5];
		affineMatrix[2][0] = params[6];
		affineMatrix[2][1] = params[7];
		affineMatrix[2][2] = 1.0;

		// The matrix is read back afterwards, relying on applyTransform rewriting it in place to
		// map the normalized homography to input coordinates.
		transformEstimator.applyTransform(affineMatrix);

		params[0] = affineMatrix[0][0];
		params[1] = affineMatrix[0][1];
		params[2] = affineMatrix[0][2];
		params[3] = affineMatrix[1][0];
		params[4] = affineMatrix[1][1];
		params[5] = affineMatrix[1][2];
		params[6] = affineMatrix[2][0];
		params[7] = affineMatrix[2][1];

		// Centres and half-diagonals return to input units. invScaleSqA and invScaleSqB must be
		// recomputed before computeRms, which reads them through solveCentroid.
		params[8] /= transScale1;
		params[9] /= transScale1;
		halfDiagonalSrc /= transScale1;
		invScaleSqA = 1.0 / halfDiagonalSrc * (1.0 / halfDiagonalSrc);

		params[14] /= transScale2;
		params[15] /= transScale2;
		halfDiagonalDst /= transScale2;
		invScaleSqB = 1.0 / halfDiagonalDst * (1.0 / halfDiagonalDst);

		// Final RMS on the unnormalized arrays passed to the constructor, in input units.
		double finalRMS = computeRms(initialParams, pointsX, pointsY, weights, params);

		// First quartic optimal points:
		double k1 = params[10];
		double k2 = params[11];
		double k3 = params[12];
		double k4 = params[13];

		// Coefficients of r^2, r^4, r^6 and r^8 with the radius normalized by the half-diagonal.
		double OpenCV_k2 = k1 - 3.0 * k2 + 6.0 * k3 - 10.0 * k4;
		double OpenCV_k4 = 4.0 * k2 - 20.0 * k3 + 60.0 * k4;
		double OpenCV_k6 = 15.0 * k3 - 105.0 * k4;
		double OpenCV_k8 = 56.0 * k4;

		result[2][0] = finalRMS;

		// Uses the [cx, cy, scale, k0..k8] layout read by RadialDistortionMath, with the
		// half-diagonal as scale and zeros in the odd powers; k0 keeps the factor at 1 where r
		// equals the scale.
		result[0][0] = params[8];
		result[0][1] = params[9];
		result[0][2] = halfDiagonalSrc;

		result[0][3] = 1.0 - OpenCV_k2 - OpenCV_k4 - OpenCV_k6 - OpenCV_k8;
		result[0][4] = 0.0;
		result[0][5] = OpenCV_k2;
		result[0][6] = 0.0;
		result[0][7] = OpenCV_k4;
		result[0][8] = 0.0;
		result[0][9] = OpenCV_k6;
		result[0][10] = 0.0;
		result[0][11] = OpenCV_k8;

		// Second quartic optimal points:
		k1 = params[16];
		k2 = params[17];
		k3 = params[18];
		k4 = params[19];

		// Coefficients of r^2, r^4, r^6 and r^8 with the radius normalized by the half-diagonal.
		OpenCV_k2 = k1 - 3.0 * k2 + 6.0 * k3 - 10.0 * k4;
		OpenCV_k4 = 4.0 * k2 - 20.0 * k3 + 60.0 * k4;
		OpenCV_k6 = 15.0 * k3 - 105.0 * k4;
		OpenCV_k8 = 56.0 * k4;

		result[1][0] = params[14];
		result[1][1] = params[15];
		result[1][2] = halfDiagonalDst;

		result[1][3] = 1.0 - OpenCV_k2 - OpenCV_k4 - OpenCV_k6 - OpenCV_k8;
		result[1][4] = 0.0;
		result[1][5] = OpenCV_k2;
		result[1][6] = 0.0;
		result[1][7] = OpenCV_k4;
		result[1][8] = 0.0;
		result[1][9] = OpenCV_k6;
		result[1][10] = 0.0;
		result[1][11] = OpenCV_k8;
	}

	/**
	 * Computes the root-mean-squared geometric error between the model and the target points.
	 */
	private double computeRms(double[] px, double[] py,
							  double[] targetX, double[] targetY,
							  double[] params)
	{
		double squaredError = 0.0;
		for (int i = 0; i < pointCount; ++i)
		{
			solveCentroid(px[i], py[i], targetX[i], targetY[i], params);

			double deltaX = targetX[i] - currentX;
			double deltaY = targetY[i] - currentY;
			squaredError += deltaX * deltaX + deltaY * deltaY;
		}
		return Math.sqrt(squaredError / pointCount);
	}

	/**
	 * Half the sum of squared distances; this is the objective the trust-region ratio compares.
	 */
	private double computeHalfSquaredError(double[] px,
										   double[] py,
										   double[] targetX,
										   double[] targetY,
										   double[] params)
	{
		double squaredError = 0.0;
		for (int i = 0; i < pointCount; ++i)
		{
			solveCentroid(px[i], py[i], targetX[i], targetY[i], params);

			double deltaX = targetX[i] - currentX;
			double deltaY = targetY[i] - currentY;
			squaredError += deltaX * deltaX + deltaY * deltaY;
		}
		return 0.5 * squaredError;
	}

	/**
	 * Returns the half sum of squares in result[0] and the RMS in result[1], both from one pass
	 * over the points.
	 */
	private void computeErrorsAndRMS(double[] px,
									 double[] py,
									 double[] targetX,
									 double[] targetY,
									 double[] params,
									 double[] result)
	{
		double squaredError = 0.0;
		for (int i = 0; i < pointCount; ++i)
		{
			solveCentroid(px[i], py[i], targetX[i], targetY[i], params);

			double deltaX = targetX[i] - currentX;
			double deltaY = targetY[i] - currentY;
			squaredError += deltaX * deltaX + deltaY * deltaY;
		}
		result[0] = 0.5 * squaredError;
		result[1] = Math.sqrt(squaredError / pointCount);
	}

	/**
	 * Central-difference derivative of the model output with respect to parameter {@code index},
	 * using two full {@link #solveCentroid} passes.
	 * <p>jacobian[i][index] receives the x derivative, jacobian[i + 1][index] the y derivative.
	 */
	private void numericalJacobianEntry(int i, int index,
										double initialx, double initialy,
										double finalx, double finaly,
										double[] params)
	{
		if (index >= numParam)
			return;
		// The step scales with the value, and with its magnitude once that is above 1: a value of
		// 0.5 gives 5e-6, and a value of 200 gives 0.4. A negative value gives a negative step,
		// which still yields a correct central difference.
		final double RELSTEP = 1e-5;      // relative step
		double originalValue = params[index];
		double stepSize = RELSTEP * originalValue * Math.max(1, Math.abs(originalValue));
		if (stepSize == 0) stepSize = RELSTEP;
		params[index] = originalValue + stepSize;
		solveCentroid(initialx, initialy, finalx, finaly, params);
		double Fxp = currentX, Fyp = currentY;
		params[index] = originalValue - stepSize;
		solveCentroid(initialx, initialy, finalx, finaly, params);
		double Fxm = currentX, Fym = currentY;
		double invStep = 0.5 / stepSize;
		jacobian[i][index] = (Fxp - Fxm) * invStep;
		jacobian[i + 1][index] = (Fyp - Fym) * invStep;
		params[index] = originalValue;
	}

	/**
	 * Maps a source point through the model, evaluating the second quartic at the target point.
	 * The result is stored in {@code currentX} and {@code currentY}.
	 */
	private void solveCentroid(double px, double py, double c, double nu, double[] params)
	{
		//Precache Params
		double k0_1 = 1.0 - params[10] - params[11] - params[12] - params[13];
		double k0_2 = 1.0 - params[16] - params[17] - params[18] - params[19];

		// Coordinate transformation using the quartic 0.
		double xp = px - params[8];
		double yp = py - params[9];
		double Txy = (xp * xp + yp * yp) * invScaleSqA;

		// Expands the shifted basis into power coefficients of t, the same expansion used for the
		// result.
		double _final_k1 = params[10] - 3.0 * params[11] + 6.0 * params[12] - 10.0 * params[13];
		double _final_k2 = 4.0 * params[11] - 20.0 * params[12] + 60.0 * params[13];
		double _final_k3 = 15.0 * params[12] - 105.0 * params[13];

		double scaleFactor = k0_1 + _final_k1 * Txy + _final_k2 * Txy * Txy + _final_k3 * Txy * Txy * Txy
				+ 56.0 * params[13] * Txy * Txy * Txy * Txy;

		// c and nu are the target point; the second model's factor is evaluated there, not at the
		// mapped point.
		double r = c;
		double s = nu;
		double R = xp * scaleFactor + params[8];
		double S = yp * scaleFactor + params[9];

		// Backwards Coordinate Transformation using the quartic 1.
		r -= params[14];
		s -= params[15];
		Txy = (r * r + s * s) * invScaleSqB;

		_final_k1 = params[16] - 3.0 * params[17] + 6.0 * params[18] - 10.0 * params[19];
		_final_k2 = 4.0 * params[17] - 20.0 * params[18] + 60.0 * params[19];
		_final_k3 = 15.0 * params[18] - 105.0 * params[19];

		// Taking the reciprocal means the second model is undone by dividing by its factor; a
		// factor of 0 makes this infinite.
		scaleFactor = 1 / (k0_2 + _final_k1 * Txy + _final_k2 * Txy * Txy + _final_k3 * Txy * Txy * Txy
				+ 56.0 * params[19] * Txy * Txy * Txy * Txy);

		// Forward transformation parameters using the homography
		double w = 1 / (params[6] * R + params[7] * S + 1);

		double X = (params[0] * R + params[1] * S + params[2]) * w;
		double Y = (params[3] * R + params[4] * S + params[5]) * w;

		// Inverse quartic 1 coordinate transformation.
		X = (X - params[14]) * scaleFactor + params[14];
		Y = (Y - params[15]) * scaleFactor + params[15];

		// Results go to fields rather than a return value, so one instance must not evaluate from
		// several threads at once.
		currentX = X;
		currentY = Y;
	}
}
