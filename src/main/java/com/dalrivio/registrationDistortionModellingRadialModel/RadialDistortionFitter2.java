/*
 * Fits a homography plus one radial distortion coefficient between matched source and destination
 * points by trust-region least squares. run() normalizes the points through the PointNormalizer
 * and seeds p[0..7] from HomographySolver. It then loops: it builds a finite-difference Jacobian
 * and the normal equations, mixes a steepest-descent (Cauchy) step with a preconditioned Newton
 * step inside the trust radius, and accepts or rejects each trial. computeResidual writes its
 * output into errorX/errorY, and every caller reads those fields right after the call, so an
 * instance supports only one run at a time. At the end the parameters are rescaled to pixels and
 * written into result.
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
 * Arrays passed to the constructor are stored by reference and written during run(); jacobian
 * needs at least 2*pointCount rows of numParam entries.
 */
public class RadialDistortionFitter2 implements Runnable
{
	private final double srcX[];
	private final double srcY[];
	private final double dstX[];
	private final double dstY[];
	/**
	 * Hold the initial radial warp of each side, used only as input to the first homography solve.
	 */
	private final double predictedX[];
	private final double predictedY[];
	private final double correctedX[];
	private final double correctedY[];
	private final int refWidth;
	private final int refHeight;
	private final int distWidth;
	private final int distHeight;
	private final int pointCount;
	private final int rowCount;
	/**
	 * Persists across run() calls because it is a field; it shrinks by halving on rejected steps
	 * and is capped at 1024 on accepted ones.
	 */
	private double trustRadius = 1;

	private final double residualVector[];
	/**
	 * Point i owns rows 2i (x) and 2i+1 (y); column j is the derivative with respect to p[j].
	 */
	private final double jacobian[][];
	private final double gradient[];
	private final double hessian[][];
	private final double hessianStep[];
	private final double steepestStep[];
	private final double steepestHessianStep[];
	private final double trialStep[];
	private final double trialDelta[];
	private final double candidateStep[];
	private final double stepDifference[];

	/**
	 * Set by computeResidual to the model's predicted destination point, not to a difference.
	 */
	private double errorX;
	private double errorY;

	/**
	 * In normalized units while fitting; converted back to pixels before the result is written.
	 */
	private double centerX;
	private double centerY;
	private double originX;
	private double originY;
	/**
	 * Reciprocals of the maximum radii, so a point at the half-diagonal distance from its center
	 * gets r2 = 1.
	 */
	private double invScaleX;
	private double invScaleY;

	private final double result[][];
	private final PointNormalizer model;
	private final double auxMatrices[][];
	private final double pointWeights[];
	private final double pointScales[];
	private final int indexMap[];

	/**
	 * p[0..7] are the homography entries with the last entry fixed at 1; p[8] is the radial
	 * coefficient k in scale = (1-k) + k*r2, used on both sides.
	 */
	private static final int numParam = 9;

	public RadialDistortionFitter2
	(
		int pointCount,
		double srcX[],
		double srcY[],
		double dstX[],
		double dstY[],
		int refWidth,
		int refHeight,
		int distWidth,
		int distHeight,
		double result[][],
		PointNormalizer model,
		double predictedX[],
		double predictedY[],
		double correctedX[],
		double correctedY[],
		double jacobian[][],
		double residualVector[],
		double auxMatrices[][],
		double pointWeights[],
		double pointScales[],
		int indexMap[]
	)
	{
		this.srcX = srcX;
		this.srcY = srcY;
		this.dstX = dstX;
		this.dstY = dstY;
		this.refWidth = refWidth;
		this.refHeight = refHeight;
		this.distWidth = distWidth;
		this.distHeight = distHeight;
		this.pointCount = pointCount;
		this.rowCount = pointCount * 2;
		this.predictedX = predictedX;
		this.predictedY = predictedY;
		this.correctedX = correctedX;
		this.correctedY = correctedY;

		this.jacobian = jacobian;
		this.residualVector = residualVector;
		// Work buffers owned by this instance and overwritten on every iteration.
		this.gradient = new double[numParam];
		this.hessian = new double[numParam][numParam];
		this.hessianStep = new double[numParam];
		this.steepestStep = new double[numParam];
		this.steepestHessianStep = new double[numParam];
		this.candidateStep = new double[numParam];
		this.trialStep = new double[numParam];
		this.trialDelta = new double[numParam];
		this.stepDifference = new double[numParam];

		this.result = result;
		this.model = model;

		this.auxMatrices = auxMatrices;
		this.pointWeights = pointWeights;
		this.pointScales = pointScales;
		this.indexMap = indexMap;
	}



	@Override
	public void run()
	{
		// Checked before the fit and at the top of each outer iteration, so cancellation leaves
		// result unchanged.
		if (Thread.currentThread().isInterrupted())
			return;

		// Too few points to fit the model
		if (pointCount <= 13.5)
		{
			result[2][0] = RadialDistortionMath.unstableComplexRegressionRMS;

			return;
		}

		double p[] = new double[numParam];

		double sizeDist[] = DistortionMath.halfSize(distWidth, distHeight);
		double sizeRef[] = DistortionMath.halfSize(refWidth, refHeight);

		model.normalizeWithCenter
		(
			pointCount,
			srcX,
			srcY,
			dstX,
			dstY,
			sizeDist
		);

		// The normalized coordinates are read back from the model after the call above fills them.
		double nSrcX[] = model.getXFirst();
		double nSrcY[] = model.getYFirst();
		double nDstX[] = model.getXSecond();
		double nDstY[] = model.getYSecond();

		double rawMaxRadiusRef = DistortionMath.halfDiagonal(refWidth, refHeight);

		double rawMaxRadiusDst = DistortionMath.halfDiagonal(distWidth, distHeight);

		double transRef = model.getScale1();
		double transDst = model.getScale2();

		double maxRadiusRef = transRef * rawMaxRadiusRef;
		double maxRadiusDst = transDst * rawMaxRadiusDst;

		// Image centers and radii are carried into normalized space with the same scale factors
		// the model reports for each side.
		this.centerX = transRef * sizeRef[0];
		this.centerY = transRef * sizeRef[1];

		this.originX = transDst * sizeDist[0];
		this.originY = transDst * sizeDist[1];

		this.invScaleX = 1.0f / maxRadiusRef;
		this.invScaleY = 1.0f / maxRadiusDst;

		// A tiny k makes the initial warp almost the identity: at r2 = 0 the scale is 0.9999, and
		// at r2 = 1 it is exactly 1.
		p[8] = 0.0001;

		double linA = 1.0f - p[8];
		double linB = p[8];
		double linC = 1.0f - p[8];
		double linD = p[8];

		double dx;
		double dy;
		double rSq;
		double scale;
		double dxRef;
		double dyRef;
		double r2Dst;
		double scaleDst;

		for (int i=0; i < pointCount; i++)
		{
			dx = nSrcX[i] - centerX;
			dy = nSrcY[i] - centerY;
			rSq = (dx*dx + dy*dy) * invScaleX * invScaleX;
			scale = linA + linB * rSq;

			predictedX[i] = centerX + scale * dx;
			predictedY[i] = centerY + scale * dy;

			dxRef = nDstX[i] - originX;
			dyRef = nDstY[i] - originY;
			r2Dst = (dxRef*dxRef + dyRef*dyRef) * invScaleY * invScaleY;
			scaleDst = linC + linD * r2Dst;

			correctedX[i] = originX + scaleDst * dxRef;
			correctedY[i] = originY + scaleDst * dyRef;
		}

		final double hom[][] = new double[3][3];

		// Fills p[0..7] with an initial homography; on failure run() returns and result is left
		// untouched.
		boolean success = HomographySolver.solveBoundedHomographyRows
		(
			pointCount,
			predictedX, predictedY, correctedX, correctedY,
			jacobian, residualVector,
			hom,
			p,
			auxMatrices, pointWeights, pointScales, indexMap
		);

		if (!success)
		{
			return;
		}

		double rmsError = rmsError
		(
			nSrcX, nSrcY, nDstX, nDstY,
			p
		);

		int MAX_ITER = 10000;

		final double[][] Ainv = new double[numParam][numParam];
		final double pivA[] = new double[numParam];
		final double pivB[] = new double[numParam];
		final int pivI[] = new int[numParam];
		final double newtonStep[] = new double[numParam];
		final double diagonalM[] = new double[numParam];
		final double Hdiag[][] = new double[numParam][numParam];
		final double gDiag[] = new double[numParam];
		final double m[] = new double[numParam];

		double beta;
		double ktcd;
		double costBest;
		int rank;
		double denom;
		double predRed;
		double actRed;
		double prevError;
		double cost;
		double newCost;
		double newRmsError;
		double errorTest[] = new double[2];

		int iter = 0;
		// The label lets convergence or a collapsed trust radius exit both loops at once.
		optimization:
		while (iter < MAX_ITER)
		{
			if (Thread.currentThread().isInterrupted())
				return;

			prevError = rmsError;

			for (int i=0; i < pointCount ;i++)
			{
				final int y0 = 2*i;
				final int y1 = 2*i+1;

				residualVector[y0] = 0;
				residualVector[y1] = 0;
				Arrays.fill(jacobian[y0], 0f);
				Arrays.fill(jacobian[y1], 0f);

				computeResidual(nSrcX[i], nSrcY[i], nDstX[i], nDstY[i], p);

				// Residual is observed minus model, while the Jacobian holds derivatives of the
				// model output, not of the residual.
				residualVector[2*i] = nDstX[i] - errorX;
				residualVector[2*i+1] = nDstY[i] - errorY;

				for (int j=0; j < numParam;j++)
				{
					// Each call fills both rows y0 and y0+1 of column j.
					fillJacobianColumn(y0, j, nSrcX[i], nSrcY[i], nDstX[i], nDstY[i], p);
				}
			}

			// Fills hessian and gradient from jacobian and residualVector, which must be fully
			// rebuilt above for the current p.
			MatrixUtils.accumulateNormalEquations(this.rowCount, numParam, jacobian, residualVector, hessian, gradient);

            final double g2 = VectorMath.dot(gradient, gradient);
			VectorMath.multiply(hessian, gradient, hessianStep);
            final double gtihg = VectorMath.dot(gradient, hessianStep);
			double cauchyStepNorm = 0;

			// Zero curvature along the gradient gives a zero Cauchy step and a Cauchy norm of 0.
			if (gtihg == 0)
			{
				Arrays.fill(steepestStep, 0);
				Arrays.fill(steepestHessianStep, 0);
			}
			else
			{
				// beta = g.g / g.Hg is the minimizing length along the gradient; with g = (2,0)
				// and H = 4I, beta = 4/16 = 0.25 and the Cauchy step is (-0.5, 0) with norm 0.5.
				beta = g2/gtihg;

				int j;

				for (j = 0; j < numParam; ++j)
				{
					steepestStep[j] = -beta*gradient[j];
					steepestHessianStep[j] = -beta*hessianStep[j];
				}

				if (beta >= 0)
				{
					// For negative beta, beta*|g| would be negative, so the norm is computed
					// directly instead.
					cauchyStepNorm = beta * Math.sqrt(g2);
				}
				else
				{
					cauchyStepNorm = DistortionMath.norm(steepestStep);
				}
			}

			// Prepare pre-conditioned normal equations
			SolverMath.buildJacobiPreconditioner(numParam, hessian, gradient, diagonalM, Hdiag, gDiag);

			// Solve for a newton step
			for (int j = 0; j < numParam; j++)
			{
				// m is the right-hand side here and is reused later as the trial parameter vector.
				m[j] = -gDiag[j];
			}

			// A rank of 0 sends the inner loop to the Cauchy-only branch; newtonStep is in
			// preconditioned coordinates and is rescaled by diagonalM below.
			rank = PivotedQrSolver.solveLeastSquares(numParam, numParam, Hdiag, m, Ainv, pivA, newtonStep, pivB, pivI);

			cost = costFunction
			(
				nSrcX, nSrcY, nDstX, nDstY, p
			);

			// Despite its name, this holds the Newton step norm and caps radius growth; it stays
			// MAX_VALUE when rank is 0, so only 1024 limits growth then.
			double modelBestRmsError = Double.MAX_VALUE;
			// Starting at 0 forces at least one trial step.
			double reductionRatio = 0;

			// Shrink the trust region until a step achieves enough of the predicted reduction
			while (reductionRatio < 0.25)
			{
				if (rank > 0)
				{
					for (int j = 0; j < numParam; j++)
					{
						candidateStep[j] = diagonalM[j] * newtonStep[j];
					}

					denom = DistortionMath.norm(candidateStep);
					modelBestRmsError = denom;

					// This is the dogleg choice: the full Newton step if it fits (its H-product is
					// taken as -gradient), else the clipped Cauchy step, else a blend of the two.
					if (denom <= this.trustRadius)
					{
						System.arraycopy(candidateStep, 0, trialStep, 0, numParam);

						for (int j = 0; j < numParam; ++j)
						{
							trialDelta[j] = -gradient[j];
						}
					}
					else if (cauchyStepNorm >= this.trustRadius)
					{
						// With trustRadius 1 and Cauchy norm 4, ratio is 0.25, so the step lies on
						// the boundary.
						double ratio = this.trustRadius/cauchyStepNorm;

						for (int j = 0; j < numParam; ++j)
						{
							trialStep[j] = ratio*steepestStep[j];
							trialDelta[j] = ratio*steepestHessianStep[j];
						}
					}
					else
					{
						for (int j = 0; j < numParam; j++)
						{
							stepDifference[j] = candidateStep[j] - steepestStep[j];
						}

						// ktcd is the fraction along the segment from the Cauchy step to the
						// Newton step; trialDelta is blended the same way.
						ktcd = SolverMath.lineSearchStep(steepestStep, stepDifference, this.trustRadius);

						int j;

						for (j = 0; j < numParam; j++)
						{
							trialStep[j] = (1-ktcd)*steepestStep[j] + ktcd*candidateStep[j];
							trialDelta[j] = (1-ktcd)*steepestHessianStep[j] - ktcd*gradient[j];
						}
					}
				}
				else
				{
					// On rank deficient set boost Cauchy point to be a full min step if within the trust region

					costBest = cauchyStepNorm > this.trustRadius ? this.trustRadius/cauchyStepNorm : 1.0;

					// costBest is 1 when the Cauchy step fits, otherwise
					// trustRadius/cauchyStepNorm.
					for (int j = 0; j < numParam; ++j)
					{
						trialStep[j] = costBest*steepestStep[j];
						trialDelta[j] = costBest*steepestHessianStep[j];
					}
				}

				// trialDelta stands in for H*trialStep, so this is the drop the quadratic model
				// predicts for the step.
				predRed = -VectorMath.dot(trialStep, gradient) - 0.5 * VectorMath.dot(trialStep,  trialDelta);

				for (int j = 0; j < numParam; j++)
				{
					m[j] = p[j] - trialStep[j];
				}

				// A single pass returns both the half sum of squares (comparable with cost) and
				// the RMS.
				evaluateResiduals(nSrcX, nSrcY, nDstX, nDstY, m, errorTest);

				newCost = errorTest[0];
				newRmsError = errorTest[1];
				actRed = (cost - newCost);

				reductionRatio = actRed/predRed;

				// A step is accepted only if the ratio is not below 0.25 and the RMS strictly
				// falls without being NaN.
				if (!(reductionRatio < 0.25) && !(newRmsError >= rmsError) && !Double.isNaN(newRmsError))
				{
					rmsError = newRmsError;

					// The radius grows by x4 above 0.95, x3 above 0.90 and x2 otherwise, bounded
					// by the Newton step norm: radius 1, ratio 0.97 and Newton norm 2.5 give
					// min(1024, 2.5, 4) = 2.5.
					if (reductionRatio > 0.75)
					{
						if (reductionRatio > 0.95)
						{
							scale = 4.0F;
						}
						else if (reductionRatio > 0.90)
						{
							scale = 3.0F;
						}
						else
						{
							scale = 2.0F;
						}

						this.trustRadius = Math.min(1024.0, Math.min(modelBestRmsError, scale*this.trustRadius));
					}
					else
					{
						// Even without growth, the radius can drop to the Newton step norm here.
						this.trustRadius = Math.min(1024.0, Math.min(modelBestRmsError, this.trustRadius));
					}

					System.arraycopy(m, 0, p, 0, numParam);

					cost = newCost;

					// Relative RMS change stops the fit: prevError 1.0 and rmsError 0.99995 give
					// 5e-5, which is below 1e-4.
					if (Math.abs((rmsError - prevError)/rmsError) < 1e-4)
						break optimization;
				}
				else
				{
					// Starting from 1, the 17th consecutive halving (about 7.6e-6) ends the fit.
					this.trustRadius = this.trustRadius/2;

					if (this.trustRadius < 1e-5)
						break optimization;
				}
			}

			++iter;
		}

		final double[][] P = new double[3][3];

		// p[0..7] are packed row by row with the fixed 1 as the last entry, for the model's
		// transform.
		P[0][0] = p[0];
		P[0][1] = p[1];
		P[0][2] = p[2];
		P[1][0] = p[3];
		P[1][1] = p[4];
		P[1][2] = p[5];
		P[2][0] = p[6];
		P[2][1] = p[7];
		P[2][2] = 1f;

		// P is modified in place, and p[0..7] are replaced by what the model leaves in it.
		model.applyTransform(P);

		p[0] = P[0][0];
		p[1] = P[0][1];
		p[2] = P[0][2];
		p[3] = P[1][0];
		p[4] = P[1][1];
		p[5] = P[1][2];
		p[6] = P[2][0];
		p[7] = P[2][1];

		// Dividing by the normalization scales returns centers and radii to pixels; p[8] needs no
		// change because r2 divides by the squared max radius, which scales the same way.
		centerX = centerX/transRef;
		centerY = centerY/transRef;
		maxRadiusRef = maxRadiusRef/transRef;
		invScaleX = 1.0f / maxRadiusRef;

		originX = originX/transDst;
		originY = originY/transDst;
		maxRadiusDst = maxRadiusDst/transDst;
		invScaleY = 1.0f / maxRadiusDst;

		// Computed on the original pixel arrays with the converted parameters and scales.
		rmsError = rmsError(srcX, srcY, dstX, dstY, p);

		// Indices up to 11 are written, so identityCoeffsShort must have at least 12 entries;
		// index 3 holds 1-k, index 5 holds k, and the rest are zero.
		result[0] = new double[RadialDistortionMath.identityCoeffsShort.length];
		result[1] = new double[RadialDistortionMath.identityCoeffsShort.length];
		result[2] = new double[1];
		result[2][0] = rmsError;

		result[0][0] = centerX;
		result[0][1] = centerY;
		result[0][2] = maxRadiusRef;
		result[0][3] = 1.0 - p[8];
		result[0][4] = 0;
		result[0][5] = p[8];
		result[0][6] = 0;
		result[0][7] = 0;
		result[0][8] = 0;
		result[0][9] = 0;
		result[0][10] = 0;
		result[0][11] = 0;

		result[1][0] = originX;
		result[1][1] = originY;
		result[1][2] = maxRadiusDst;
		result[1][3] = 1.0 - p[8];
		result[1][4] = 0;
		result[1][5] = p[8];
		result[1][6] = 0;
		result[1][7] = 0;
		result[1][8] = 0;
		result[1][9] = 0;
		result[1][10] = 0;
		result[1][11] = 0;
	}



	/**
	 * Root of the mean squared point distance; errors of 3 and 4 at two points give sqrt(25/2).
	 */
	private double rmsError
	(
		double nSrcX[], double nSrcY[], double nDstX[], double nDstY[],
		double p[]
	)
	{
		double s = 0;

		for (int i=0; i < pointCount; i++)
		{
			this.computeResidual
			(
				nSrcX[i],
				nSrcY[i],
				nDstX[i],
				nDstY[i],
				p
			);

			double ex = nDstX[i] - errorX;
			double ey = nDstY[i] - errorY;

			s = s + ex*ex + ey*ey;
		}

		return Math.sqrt(s / pointCount);
	}

	/**
	 * Half the sum of squares, matching evaluateResiduals' first output so actual and predicted
	 * reductions compare like quantities.
	 */
	private double costFunction
	(
		double nSrcX[], double nSrcY[], double nDstX[], double nDstY[],
		double p[]
	)
	{
		double result = 0;

		for (int i = 0; i < pointCount; i++)
		{
			this.computeResidual
			(
				nSrcX[i],
				nSrcY[i],
				nDstX[i],
				nDstY[i],
				p
			);

			double ex = nDstX[i] - errorX;
			double ey = nDstY[i] - errorY;

			result += ex*ex + ey*ey;
		}

		return 0.5 * result;
	}



	private void evaluateResiduals
	(
		double nSrcX[], double nSrcY[], double nDstX[], double nDstY[],
		double p[],
		double result[]
	)
	{
		double sse = 0;

		for (int i = 0; i < pointCount; i++)
		{
			this.computeResidual
			(
				nSrcX[i],
				nSrcY[i],
				nDstX[i],
				nDstY[i],
				p
			);

			double ex = nDstX[i] - errorX;
			double ey = nDstY[i] - errorY;

			sse += ex*ex + ey*ey;
		}

		result[0] = 0.5 * sse;
		result[1] = Math.sqrt(sse/pointCount);
	}

	/**
	 * Central difference of the model output for parameter cidx, written to rows ridx and ridx+1;
	 * p[cidx] is restored before returning.
	 */
	private void fillJacobianColumn
	(
		int ridx,
		int cidx,
        double nSrcX,
        double nSrcY,
        double nDstX,
        double nDstY,
		double p[]
	)
	{
		if (cidx >= numParam)
			return;

		final double eps = 1e-5;

        double t = p[cidx];	
		// The step scales with the value: t = 2 gives 1e-5*2*2 = 4e-5, a negative t gives a
		// negative step (the quotient still holds), and t = 0 falls back to eps.
		double delta = eps*t;

		delta = delta*Math.max(1.0, Math.abs(t));
		if (delta == 0) delta = eps;

		p[cidx] = t + delta;

		this.computeResidual
		(
			nSrcX, nSrcY,
			nDstX, nDstY,
			p
		);

		double ex0 = errorX;
		double ey0 = errorY;

		p[cidx] = t - delta;

		this.computeResidual
		(
			nSrcX, nSrcY,
			nDstX, nDstY,
			p
		);

		double ex1 = errorX;
		double ey1 = errorY;


		// Turns delta into 1/(2*delta) for the central-difference quotient.
		delta = 0.5 / delta;

		jacobian[ridx][cidx] = (ex0 - ex1) * delta;
		jacobian[ridx+1][cidx] = (ey0 - ey1) * delta;

		p[cidx] = t;
	}


	/**
	 * Warps the source point radially about the center, applies the homography, then divides the
	 * offset from origin by the destination-side scale taken at the observed destination point;
	 * with k = 0 this reduces to the plain homography.
	 */
	private void computeResidual
	(
		double nSrcX,
		double nSrcY,
		double nDstX,
		double nDstY,
		double p[]
	)
	{
		final double x1;
		final double y1;
		final double x2;
		final double y2;

		final double linA = 1f - p[8];
		final double linB = p[8];
		final double linC = 1f - p[8];
		final double linD = p[8];

		final double dx = nSrcX - centerX;
		final double dy = nSrcY - centerY;
		final double r2 = (dx*dx + dy*dy) * invScaleX * invScaleX;
		final double scale = linA + linB * r2;

		x1 = centerX + scale * dx;
		y1 = centerY + scale * dy;

		final double dxRef = nDstX - originX;
		final double dyRef = nDstY - originY;
		final double r2Dst = (dxRef*dxRef + dyRef*dyRef) * invScaleY * invScaleY;
		final double scaleDst = linC + linD * r2Dst;
		final double invScaleDst = 1.0f / scaleDst;

		final double invDenom = 1f / (p[6]*x1 + p[7]*y1 + 1f);
		x2 = ((p[0]*x1 + p[1]*y1 + p[2]) * invDenom - originX)*invScaleDst + originX;
		y2 = ((p[3]*x1 + p[4]*y1 + p[5]) * invDenom - originY)*invScaleDst + originY;

		errorX = x2;
		errorY = y2;
	}
}
