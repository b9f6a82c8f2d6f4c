/*
 * Refines the projective homographies of a set of overlapping frames together, so that each stored
 * point pair, mapped through the composite of its two frames' homographies, lands as close as
 * possible on its partner. calculate normalizes all points and initial homographies by the inverse
 * mean point distance, packs eight entries per frame slot into one parameter column and keeps each
 * H[2][2] fixed in scales. It then runs a trust-region loop that mixes a steepest-descent step
 * with a Gauss-Newton step built from a central-difference Jacobian. mapPoint is the projection
 * shared by the residual, cost, RMS and Jacobian code, and it reads the leftFrame and rightFrame
 * fields, so every caller sets those for the current frame row first. After the loop the
 * parameters are mapped back to pixel units and returned as one 3×3 matrix per frame number, with
 * identity distortion coefficients, the final pixel RMS and the point count.
 */
package com.dalrivio.registrationMultipleView;

import com.dalrivio.algebra.MatrixOperations;
import com.dalrivio.algebra.MatrixUtils2;
import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;
import com.dalrivio.registration.FrameRegistrar;
import com.dalrivio.registration.RegistrationPanel;
import com.dalrivio.registrationDistortionModelling.DistortionMath;
import com.dalrivio.registrationDistortionModellingRadialModel.RadialDistortionMath;

import javax.swing.SwingWorker;

import org.ejml.data.SingularMatrixException;
import org.ejml.simple.SimpleMatrix;

/**
 * Task: trust region optimization for composite mosaic homographies.
 * Optimizes 8 parameters per frame (H[2][2] is kept as a fixed scale) for all frames but the fixed one.
 */
public class MosaicRegistrationTask extends SwingWorker {

	/**
	 * Each row describes one matched frame pair: columns 0 and 1 hold frame numbers that indexMap
	 * turns into parameter slots, column 6 holds the source points and column 7 the target points,
	 * each point read as x at index 0 and y at index 1.
	 */
	private Object[][] frames;
	/**
	 * Initial homography per frame number; null entries are replaced in place with identity during
	 * calculate, so the caller's array changes.
	 */
	private double[][][] homographies;
	/**
	 * Trust-region radius in normalized parameter units; it persists across outer iterations, is
	 * halved on each rejected trial and doubled on very good ones while below 50, and the run
	 * stops once it falls under 1e-5.
	 */
	private double stepSize = 0.001;
	/**
	 * Factor applied to the full steepest-descent step when the Hessian cannot be inverted and
	 * that step already fits inside the trust region.
	 */
	private final double unitValue = 1.0;
	/**
	 * Equals (numUniqueFrames - 1) × paramsPerFrame; computeJacobianEntry skips any column at or
	 * beyond it.
	 */
	private int parameterCount;
	private int paramsPerFrame;

	/**
	 * Output buffer of mapPoint; callers read it right after each call, before the next call
	 * overwrites it.
	 */
	private double[] mappedPoint = new double[2];
	/**
	 * Composite matrix of the last mapPoint call; in the fixed-left case it is the same array as
	 * rightMatrix.
	 */
	private double[][] transform = new double[3][3];

	private String message;
	/**
	 * Prefix shared by every console line this task writes.
	 */
	private static final String consoleStartString = "4) REGISTER: projective mosaic DDC:     "
			+ " no model: ";

	// jacobian and residuals
	private double[][] jacobian;

	// inter-loop cache for the jacobian
	private double[][] jacobianT;
	/**
	 * Holds J^T·r. The Jacobian holds derivatives of the mapped point, not of the residual b −
	 * mapped, so this vector is the negative gradient of computeCost, which is why every update is
	 * subtracted from params.
	 */
	private double[][] step;
	private double[][] stepT;
	private double[][] numerator;
	/**
	 * Square curvature matrix of size parameterCount built from the Jacobian; it is the quadratic
	 * term of the trust-region model and the matrix inverted for the Gauss-Newton step.
	 */
	private double[][] hessian;
	/**
	 * Holds step^T·H·step as a 1×1 matrix; with numerator it fixes the length of the
	 * steepest-descent step.
	 */
	private double[][] denominator;
	/**
	 * Holds −(g·g / g·H·g)·g with g = step, the minimizer of the quadratic model along the
	 * gradient line.
	 */
	private double[][] newtonStep;
	/**
	 * A null result from MatrixUtils2.invert switches the inner loop to the steepest-descent-only
	 * branch.
	 */
	private double[][] hessianInverse;
	/**
	 * The step actually subtracted from params to form the trial.
	 */
	private double[][] dampedStep;
	/**
	 * Holds −H⁻¹·step; subtracting it from params gives the Gauss-Newton update.
	 */
	private double[][] gradient;
	/**
	 * The leg from the steepest-descent point toward the Gauss-Newton point.
	 */
	private double[][] stepDiff;
	private double[][] dampedStepT;
	/**
	 * Linear term dampedStep·step of the model.
	 */
	private double[][] predictedChange;
	private double[][] quadraticTerm;
	/**
	 * Candidate params − dampedStep; it becomes params only when accepted.
	 */
	private double[][] trialParams;
	/**
	 * Size 2·numDataPoints × 1; rows 2k and 2k+1 hold the x and y residual of the k-th point
	 * counted across all frame rows in order.
	 */
	private double[][] residuals;
	/**
	 * Mapped coordinates at parameter + delta and − delta for the central difference.
	 */
	private double plusX, plusY, minusX, minusY;

	/**
	 * Parameter slots (indexMap value minus one) of the two frames of the frame row being
	 * processed; every loop over frame rows sets them before mapPoint reads them.
	 */
	private int leftFrame, rightFrame;

	/**
	 * Slot whose homography is taken as identity: mapPoint skips its left matrix, and the output
	 * reports identity for it.
	 */
	private int fixedIndex;
	private int referenceIndex;
	/**
	 * Scratch matrices refilled by every mapPoint call; leftInverse is replaced by the array
	 * MatrixUtils2.invert returns.
	 */
	private double[][] leftMatrix = new double[3][3];
	private double[][] rightMatrix = new double[3][3];
	private double[][] leftInverse = new double[3][3];
	/**
	 * H[2][2] of each slot, read from the normalized initial homography and held constant during
	 * optimization, which pins the projective scale so eight free entries per frame suffice.
	 */
	private double[] scales;

	/**
	 * Stores references only; referenceIndex goes to FrameRegistrar and is skipped when seeding
	 * parameters from initial homographies.
	 */
	public MosaicRegistrationTask(Object[][] frames, int referenceIndex, double[][][] homographies) {
		super();
		this.frames = frames;
		this.referenceIndex = referenceIndex;
		this.homographies = homographies;
	}

	/**
	 * Returns null on cancellation or when T2 cannot be inverted; otherwise an array of per-frame
	 * coefficient rows, final pixel RMS, point count and per-frame homographies.
	 */
	protected Object[] calculate() {
		message = consoleStartString + "starting calculation... ";
		ConsolePanel.writeLine(message);
		if (RegistrationPanel.progressMonitor != null)
			RegistrationPanel.progressMonitor.updateConsole("writeLineToConsoleString", 0, 0, message, null, 0,
					0);

		// indexMap maps a frame number to its slot plus one, a value of 0 marking a frame that
		// gets identity output; the other entries are the slot count, the largest frame number and
		// the fixed slot.
		Object[] mapping = FrameRegistrar.computeFrameIndexMapping(frames, referenceIndex);
		int[] indexMap = (int[])mapping[0];
		int numUniqueFrames = (Integer)mapping[1];
		int maxFrameIndex = (Integer)mapping[2];
		fixedIndex = (Integer)mapping[3];

		// count data points
		int numDataPoints = 0;
		// One data point per source point; each later yields two residual rows.
		for (int i = 0; i < frames.length; i++) {
			double[][] bRows = (double[][])frames[i][6];
			numDataPoints = numDataPoints + bRows.length;
		}

		// per frame: 8 params
		paramsPerFrame = 8;

		parameterCount = 0;
		// Example: 4 unique frames give 3 × 8 = 24 parameters, so at least 25 points are needed to
		// continue.
		parameterCount = parameterCount + ((numUniqueFrames - 1) * paramsPerFrame);

		// early exit: not enough data points for the number of parameters
		if (numDataPoints <= parameterCount) {
			// Early result: every frame shares the same identity coefficient array without the
			// trailing frame number the normal path appends, 99999 stands as RMS, and the
			// homographies are null.
			Object[] result = new Object[4];
			double[][] coeffs = new double[maxFrameIndex + 1][];
			for (int i = 0; i <= maxFrameIndex; i++) {
				coeffs[i] = RadialDistortionMath.identityCoeffsShort;
			}
			result[0] = coeffs;
			Object tmp = null;
			result[1] = 99999D;
			result[2] = numDataPoints;
			result[3] = null;
			return result;
		}

		double[][] params = new double[parameterCount][1];

		// scale the measurements by the inverse of their mean distance
		double s = 1D / DistortionMath.meanDistanceObjects(frames);

		// T1 = diag(s, s, 1) scales x and y but not the homogeneous coordinate; for example s =
		// 0.01 maps (250, 400) to (2.5, 4.0).
		double[][] T1 = new double[3][3];
		T1[0][0] = s; // scale x
		T1[1][1] = s; // scale y
		T1[2][2] = 1D; // keep homogeneous coordinate

		T1[0][2] = 0D;
		T1[1][2] = 0D;
		SimpleMatrix T1m = new SimpleMatrix(T1);

		// Precompute homogeneous matrix A
		double[][][] aMatrix = new double[frames.length][][];
		double[][][] aMatrixNorm = new double[frames.length][][];
		for (int i = 0; i < frames.length; i++) {
			double[][] y = (double[][])frames[i][6];
			aMatrix[i] = new double[y.length][3];
			for (int j = 0; j < y.length; j++) {
				aMatrix[i][j][0] = y[j][0];
				aMatrix[i][j][1] = y[j][1];
				aMatrix[i][j][2] = 1D;
			}
			y = null;

			// Each [x, y, 1] row is carried by T1 into normalized coordinates.
			aMatrixNorm[i] = MatrixUtils2.multiplyRowsByMatrix(T1, aMatrix[i]);

		}
		aMatrix = null;

		// T2 gets the same entries as T1; that equality is what lets the composite transforms and
		// the final un-normalization depend on s alone.
		double[][] T2 = new double[3][3];
		T2[0][0] = s;
		T2[1][1] = s;
		T2[2][2] = 1D;
		T2[0][2] = 0D;
		T2[1][2] = 0D;
		SimpleMatrix T2m = new SimpleMatrix(T2);

		SimpleMatrix T2mInv;
		try {
			// The inverse of diag(s, s, 1) is diag(1/s, 1/s, 1); a singular-matrix failure returns
			// null from calculate.
			T2mInv = T2m.invert();
		} catch (SingularMatrixException e) {
			return null;
		}
		T2m = null;

		// Precompute homogeneous matrices B
		double[][][] bMatrix = new double[frames.length][][];
		double[][][] bMatrixNorm = new double[frames.length][][];
		for (int i = 0; i < frames.length; i++) {
			double[][] y = (double[][])frames[i][7];

			bMatrix[i] = new double[y.length][3];
			for (int j = 0; j < y.length; j++) {
				bMatrix[i][j][0] = y[j][0];
				bMatrix[i][j][1] = y[j][1];
				bMatrix[i][j][2] = 1D;
			}
			y = null;

			bMatrixNorm[i] = MatrixUtils2.multiplyRowsByMatrix(T2, bMatrix[i]);
		}
		bMatrix = null;

		// scale per frame, taken from D[2][2] of the normalized homography
		scales = new double[numUniqueFrames - 1];

		// Walks frame numbers; only frames with a slot (indexMap value at least 1) other than the
		// reference frame seed params.
		for (int i = 0; i < indexMap.length; i++) {

			// for all unique frames except the referenceframe
			int imageIndex = indexMap[i];
			if (imageIndex - 1 >= 0 && i != referenceIndex) {

				// try to get homographymatrix
				if (homographies[i] == null) {
					message = consoleStartString + "WARNING initial homography"
							+ " is null...";
					ConsolePanel.writeLine(message);
					if (RegistrationPanel.progressMonitor != null)
						RegistrationPanel.progressMonitor.updateConsole("writeLineToConsoleString", 0, 0,
								message, null, 0, 0);

					// A missing initial homography falls back to identity, written back into the
					// caller's array.
					double[][] I = new double[3][3];
					I[0][0] = 1;
					I[1][1] = 1;
					I[2][2] = 1;
					homographies[i] = I;
					I = null;
				}

				SimpleMatrix S = new SimpleMatrix(homographies[i]);

				// normalize H:
				SimpleMatrix D = T1m.mult(S).mult(T2mInv);

				// get the coefficients from the matrix D[H]
				double[][] f = MatrixUtils2.toDoubleArray2D(D);

				// D = T1·H·T2⁻¹ multiplies h02 and h12 by s, divides h20 and h21 by s and leaves
				// the upper-left 2×2 and h22 unchanged; for example s = 0.01 turns h02 = 120 into
				// 1.2.
				params[0 + ((imageIndex - 1) * paramsPerFrame)][0] = f[0][0]; // h00
				params[1 + ((imageIndex - 1) * paramsPerFrame)][0] = f[0][1]; // h01
				params[2 + ((imageIndex - 1) * paramsPerFrame)][0] = f[0][2]; // h02
				params[3 + ((imageIndex - 1) * paramsPerFrame)][0] = f[1][0]; // h10
				params[4 + ((imageIndex - 1) * paramsPerFrame)][0] = f[1][1]; // h11
				params[5 + ((imageIndex - 1) * paramsPerFrame)][0] = f[1][2]; // h12
				params[6 + ((imageIndex - 1) * paramsPerFrame)][0] = f[2][0]; // h20
				params[7 + ((imageIndex - 1) * paramsPerFrame)][0] = f[2][1]; // h21

				// keep D[2][2] as the scale of this frame
				scales[imageIndex - 1] = f[2][2];

				f = null;
				D = null;
			}
		}// for i

		// Normalized residuals are s times pixel residuals because T1 equals T2 and the third row
		// of T1 is [0, 0, 1], so dividing by s in the message gives pixels.
		double bestMse = computeRms(aMatrixNorm, bMatrixNorm, params, frames, indexMap);

		message = consoleStartString + "initial RMS "
				+ AstroPixelProcessor.decimalFormat.format(bestMse / s);
		ConsolePanel.writeLine(message);
		if (RegistrationPanel.progressMonitor != null)
			RegistrationPanel.progressMonitor.updateConsole("writeLineToConsoleString", 0, 0, message,null,0,0);

		if (isCancelled()) return null;

		// --- Levenberg–Marquardt optimization loop ---
		int maxIterations = 10000;

		// Each outer pass rebuilds residuals and Jacobian at the current params; the inner while
		// loop then shrinks the trust region until a trial is good enough or the radius drops
		// below 1e-5.
		optimization:
		for (int nIterations = 0; nIterations < maxIterations; nIterations++) {

			if (isCancelled()) return null;

			// RMS of previous iteration
			double previousMse = bestMse;


			// compute residuals
			int PointCorrespondanceIndex = 0;
			// Point j of a frame row lands at rows 2·(offset + j) and 2·(offset + j) + 1, where
			// offset is the point count of all earlier frame rows.
			residuals = new double[numDataPoints * 2][1];
			for (int imageIndex = 0; imageIndex < aMatrixNorm.length; imageIndex++) {

				// get the position in the list of parameters
				leftFrame = indexMap[((Integer)frames[imageIndex][1]).intValue()] - 1;
				rightFrame = indexMap[((Integer)frames[imageIndex][0]).intValue()] - 1;


				for (int pointCorrespondenceIndex = 0; pointCorrespondenceIndex < aMatrixNorm[imageIndex].length; pointCorrespondenceIndex++) {

					mapPoint(imageIndex, pointCorrespondenceIndex, aMatrixNorm, bMatrixNorm, params);

					// residual between the target point and the mapped point
					residuals[(PointCorrespondanceIndex + pointCorrespondenceIndex) * 2][0] =
							bMatrixNorm[imageIndex][pointCorrespondenceIndex][0] - mappedPoint[0];

					residuals[(PointCorrespondanceIndex + pointCorrespondenceIndex) * 2 + 1][0] =
							bMatrixNorm[imageIndex][pointCorrespondenceIndex][1] - mappedPoint[1];

				}// for pointCorrespondenceIndex

				PointCorrespondanceIndex = PointCorrespondanceIndex + aMatrixNorm[imageIndex].length;

			}// for imageIndex

			if (isCancelled()) return null;

			// for all parameters check for every point correspondence its
			// direction in jacobian
			// delta is relative, here 10^-5
			jacobian = new double[numDataPoints * 2][parameterCount];

			PointCorrespondanceIndex = 0;
			for (int imageIndex = 0; imageIndex < aMatrixNorm.length; imageIndex++) {

				if (isCancelled()) return null;

				// get the position in the list of parameters
				leftFrame = indexMap[((Integer)frames[imageIndex][1]).intValue()] - 1;
				rightFrame = indexMap[((Integer)frames[imageIndex][0]).intValue()] - 1;

				for (int pointCorrespondenceIndex = 0; pointCorrespondenceIndex < aMatrixNorm[imageIndex].length; pointCorrespondenceIndex++) {

					int n = (PointCorrespondanceIndex + pointCorrespondenceIndex) * 2;

					for (int paramIndex = 0; paramIndex < paramsPerFrame; paramIndex++) {
						// Each point gets derivatives for the eight entries of both its frames;
						// all other columns of its rows stay zero, since the point depends only on
						// those two frames.
						computeJacobianEntry(n, paramIndex + (leftFrame * paramsPerFrame),
								imageIndex, pointCorrespondenceIndex, aMatrixNorm, bMatrixNorm,
								params);

						computeJacobianEntry(n, paramIndex + (rightFrame * paramsPerFrame),
								imageIndex, pointCorrespondenceIndex, aMatrixNorm, bMatrixNorm,
								params);

					}

				}

				PointCorrespondanceIndex = PointCorrespondanceIndex + aMatrixNorm[imageIndex].length;

			}

			if (isCancelled()) return null;


			jacobianT = MatrixUtils2.transpose(jacobian);


			// step = J^T·r, the negative gradient of computeCost.
			step = MatrixOperations.multiplyChecked(jacobianT, residuals, null, false, false, true);

			// calculate alpha
			stepT = MatrixUtils2.transpose(step);
			numerator = MatrixOperations.multiplyChecked(stepT, step, null, false, false, true);
			hessian = MatrixOperations.multiplyChecked(jacobian, null, jacobianT, true, false, true);
			// Along the gradient line d = −t·g the model C + g·d + ½d^T·H·d is smallest at t =
			// numerator / denominator.
			denominator = MatrixOperations.multiplyChecked(stepT,MatrixOperations.multiplyChecked(hessian, step,null,false,false,true),null,false,false,true);

			// calculate stepsize
			newtonStep = new double[params.length][1];
			for (int l = 0; l < params.length; l++) {
				// Example: numerator 4, denominator 8, step entry 0.2 give −0.1. A zero
				// denominator makes the quotient infinite or NaN, so the entry is overwritten with
				// 0.
				newtonStep[l][0] = (-numerator[0][0] / denominator[0][0]) * step[l][0];

				if (denominator[0][0] == 0D)
					newtonStep[l][0] = 0D;

			}

			// Length of the steepest-descent step, compared with the trust radius below.
			double dxNorm = DistortionMath.norm2D(newtonStep);

			boolean isHessianInvertible = true;
			hessianInverse = MatrixUtils2.invert(hessian);
			if (hessianInverse == null)
				isHessianInvertible = false;

			dampedStep = new double[params.length][1];

			double qualityOfApproximation = 0D;
			// Only stepSize changes between passes, so each retry reuses the same steepest-descent
			// and Gauss-Newton steps with a smaller radius.
			while (qualityOfApproximation < 0.25D) {

				if (isHessianInvertible) {

					// get stepdirections

					gradient = MatrixOperations.multiplyChecked(hessianInverse, step, null, false,false, true);
					for (int l = 0; l < params.length; l++)
						gradient[l][0] = -gradient[l][0];

					if (isCancelled()) return null;
					// When the steepest-descent step reaches the radius it is scaled to length
					// stepSize; for example dxNorm 0.004 and stepSize 0.001 give factor 0.25.
					if (dxNorm >= stepSize) {
						// truncate the step to the trust region
						double delta = stepSize / dxNorm;
						for (int l = 0; l < params.length; l++)
							dampedStep[l][0] = delta * newtonStep[l][0];
					}
					else {
						// dogleg algorithm
						stepDiff = new double[params.length][1];
						for (int l = 0; l < params.length; l++)
							stepDiff[l][0] = gradient[l][0] - newtonStep[l][0];
						double stepDiffNorm = DistortionMath.norm2D(stepDiff);
						// Otherwise the step moves from the steepest-descent point toward the
						// Gauss-Newton point by the fraction (stepSize − dxNorm) / |stepDiff|,
						// capped at 1, the full Gauss-Newton step. Example: stepSize 0.001, dxNorm
						// 0.0004, |stepDiff| 0.003 give fraction 0.2.
						double delta = ((stepSize - dxNorm) / stepDiffNorm) + 1D;
						if (delta > 2D)
							delta = 2D;
						for (int l = 0; l < params.length; l++)
							dampedStep[l][0] = newtonStep[l][0] + ((delta - 1D) * stepDiff[l][0]);
					}
				}
				else {

					// Hessian not invertible - use truncated gradient descent
					if (isCancelled()) return null;
					// Without an inverse only the steepest-descent direction is used: scaled to
					// the radius when longer, otherwise taken in full.
					if (dxNorm >= stepSize) {
						double delta = stepSize / dxNorm;
						for (int l = 0; l < params.length; l++)
							dampedStep[l][0] = delta * newtonStep[l][0];
					}
					else {
						double delta = unitValue;
						for (int l = 0; l < params.length; l++)
							dampedStep[l][0] = delta * newtonStep[l][0];
					}

				}

				// get the quality of approximation
				dampedStepT = MatrixUtils2.transpose(dampedStep);

				// The predicted decrease of computeCost for params − d is −d·g − ½d^T·H·d, sharing
				// the ½ factor with computeCost so both drops are comparable.
				predictedChange = MatrixOperations.multiplyChecked(dampedStepT, step,null, false,false,true);

				quadraticTerm = MatrixOperations.multiplyChecked(dampedStepT,
						MatrixOperations.multiplyChecked(hessian,dampedStep,null,false,false,true),null,false,false,true);

				// predicted decrease:
				double predictedDecrease = -predictedChange[0][0] - (0.5D * quadraticTerm[0][0]);

				// trial parameters
				trialParams = new double[params.length][params[0].length];

				// get back the trial parameters
				for (int l = 0; l < dampedStep.length; l++)
					trialParams[l][0] = params[l][0] - dampedStep[l][0];

				// get the trial residuals
				if (isCancelled()) return null;

				// The actual drop from params to trialParams divided by the predicted drop gives
				// the ratio; 1 means the quadratic model was exact.
				double mseClean = computeCost(aMatrixNorm, bMatrixNorm, params, frames, indexMap);
				double mseTrial= computeCost(aMatrixNorm, bMatrixNorm, trialParams, frames, indexMap);

				// quality of approximation of the model
				qualityOfApproximation = (mseClean - mseTrial) / predictedDecrease;

				// previousMse is the RMS at the start of this outer pass and does not change
				// inside the while loop.
				double trialMse = computeRms(aMatrixNorm, bMatrixNorm,trialParams,frames,indexMap);

				// A trial is rejected when the ratio is below 0.25, the RMS did not drop, or it is
				// NaN. If the ratio is at least 0.25 but the RMS did not drop, the while condition
				// is already met, so the loop ends without accepting and the next outer pass
				// rebuilds residuals and Jacobian with the halved radius.
				if (qualityOfApproximation < 0.25D || trialMse >= previousMse
						|| Double.isNaN(trialMse)) {
					// halve stepsize
					stepSize = stepSize / 2D;

					// if stepsize very small break
					if (stepSize < 0.00001) {

						message = consoleStartString + "iteration "
								+ AstroPixelProcessor.integerFormat.format(nIterations)
								+ " stepsize too small, convergence criterium reached";
						// The first iteration opens a console line marked as start; later ones
						// replace it, so progress stays on one line.
						if (nIterations == 0) {
							ConsolePanel.writeLineAndMarkStart(message);
							if (RegistrationPanel.progressMonitor != null)
								RegistrationPanel.progressMonitor.updateConsole(
										"writeLineToConsoleAndGetStartOfLastLineString", 0, 0,
										message, null, 0, 0);
						}
						else {
							ConsolePanel.replaceLastLine(message);
							if (RegistrationPanel.progressMonitor != null)
								RegistrationPanel.progressMonitor.updateConsole(
										"replaceLastLineOfConsoleString", 0, 0, message, null, 0,
										0);
						}
						break optimization;

					}// stepSize

				}
				else {

					// Accept trial parameters
					bestMse = trialMse;

					// A ratio above 0.75 means the model fit well, so the radius doubles while it
					// is below 50.
					if (qualityOfApproximation > 0.75D && stepSize < 50D)
						stepSize = stepSize * 2D;

					message = consoleStartString + "iteration "
							+ AstroPixelProcessor.integerFormat.format(nIterations) + " RMS "
							+ AstroPixelProcessor.decimalFormat.format(bestMse / s);
					if (nIterations == 0) {
						ConsolePanel.writeLineAndMarkStart(message);
						if (RegistrationPanel.progressMonitor != null)
							RegistrationPanel.progressMonitor.updateConsole(
									"writeLineToConsoleAndGetStartOfLastLineString", 0, 0, message,
									null, 0, 0);
					}
					else {
						ConsolePanel.replaceLastLine(message);
						if (RegistrationPanel.progressMonitor != null)
							RegistrationPanel.progressMonitor.updateConsole("replaceLastLineOfConsoleString", 0,
									0, message, null, 0, 0);

					}

					// commit the parameter update for the next iteration
					params = trialParams;

					// stop when the relative RMS improvement is too small
					if (Math.abs((bestMse - previousMse) / bestMse) < 0.0001) {

						// Stops when |bestMse − previousMse| / bestMse < 1e-4; for example 0.0100
						// to 0.0099995 gives 5e-5 and stops, while 0.0100 to 0.0099 gives about
						// 0.01 and continues.
						message = consoleStartString + "iteration "
								+ AstroPixelProcessor.integerFormat.format(nIterations)
								+ " too little improvement, convergence criterium reached";
						if (nIterations == 0) {
							ConsolePanel.writeLineAndMarkStart(message);
							if (RegistrationPanel.progressMonitor != null)
								RegistrationPanel.progressMonitor.updateConsole(
										"writeLineToConsoleAndGetStartOfLastLineString", 0, 0,
										message, null, 0, 0);
						}
						else {
							ConsolePanel.replaceLastLine(message);
							if (RegistrationPanel.progressMonitor != null)
								RegistrationPanel.progressMonitor.updateConsole(
										"replaceLastLineOfConsoleString", 0, 0, message, null, 0,
										0);
						}
						break optimization;
					}

				}// if else stepSize

			}// while qualityOfApproximation < 0.25D

		}// nIterations


		// undo the normalization

		double[][] f = new double[params.length][1];
		// T2⁻¹·D·T1 undoes D = T1·H·T2⁻¹ because T1 and T2 have equal entries; slot
		// numUniqueFrames − 1 is skipped, since params has no entries for it.
		for (int imageIndex = 0; imageIndex < numUniqueFrames; imageIndex++) {
			if (imageIndex != numUniqueFrames - 1) {

				double[][] g = new double[3][3];
				g[0][0] = params[0 + (imageIndex * paramsPerFrame)][0]; // h00
				g[0][1] = params[1 + (imageIndex * paramsPerFrame)][0]; // h01
				g[0][2] = params[2 + (imageIndex * paramsPerFrame)][0]; // h02
				g[1][0] = params[3 + (imageIndex * paramsPerFrame)][0]; // h10
				g[1][1] = params[4 + (imageIndex * paramsPerFrame)][0]; // h11
				g[1][2] = params[5 + (imageIndex * paramsPerFrame)][0]; // h12
				g[2][0] = params[6 + (imageIndex * paramsPerFrame)][0]; // h20
				g[2][1] = params[7 + (imageIndex * paramsPerFrame)][0]; // h21
				g[2][2] = scales[imageIndex]; // D[2][2] = scale

				SimpleMatrix gm = new SimpleMatrix(g);
				SimpleMatrix G = T2mInv.mult(gm).mult(T1m);
				double[][] h = MatrixUtils2.toDoubleArray2D(G);

				f[0 + (imageIndex * paramsPerFrame)][0] = h[0][0]; // h00
				f[1 + (imageIndex * paramsPerFrame)][0] = h[0][1]; // h01
				f[2 + (imageIndex * paramsPerFrame)][0] = h[0][2]; // h02
				f[3 + (imageIndex * paramsPerFrame)][0] = h[1][0]; // h10
				f[4 + (imageIndex * paramsPerFrame)][0] = h[1][1]; // h11
				f[5 + (imageIndex * paramsPerFrame)][0] = h[1][2]; // h12
				f[6 + (imageIndex * paramsPerFrame)][0] = h[2][0]; // h20
				f[7 + (imageIndex * paramsPerFrame)][0] = h[2][1]; // h21
				// For diag(s, s, 1) the corner entry is unchanged, so scales keeps its value.
				scales[imageIndex] = h[2][2]; // scale = D[2][2]

				h = null;
				G = null;
				gm = null;
				g = null;
			}
		}// for imageindex
		params = null;
		T1m = null;
		T2mInv = null;


		// original A and B points
		double[][][] distortedA = new double[frames.length][][];
		double[][][] distortedB = new double[frames.length][][];
		for (int i = 0; i < frames.length; i++) {
			// Pixel-unit points for the final RMS; mapPoint reads only the first two values of
			// each row, so no homogeneous column is needed.
			distortedA[i] = (double[][])frames[i][6];
			distortedB[i] = (double[][])frames[i][7];
		}
		aMatrix = null;
		bMatrix = null;


		// get the mse
		double mse = computeRms(distortedA, distortedB, f, frames, indexMap);

		aMatrixNorm = null;
		bMatrixNorm = null;

		// Logged without dividing by s, because it comes from pixel points and pixel-unit
		// matrices.
		message = consoleStartString + "final RMS "
				+ AstroPixelProcessor.decimalFormat.format(mse);
		ConsolePanel.writeLine(message);
		if (RegistrationPanel.progressMonitor != null)
			RegistrationPanel.progressMonitor.updateConsole("writeLineToConsoleString", 0, 0, message, null, 0,
					0);

		distortedA = null;
		distortedB = null;

		// format return values
		Object[] returnValues = new Object[4];
		// One coefficient row per frame number: the identity coefficients followed by the frame
		// number itself.
		double[][] preciseCoefficients = new double[maxFrameIndex + 1][];
		double[][][] h = new double[maxFrameIndex + 1][][];

		for (int i = 0; i <= maxFrameIndex; i++) {

			// if index is zero, image is rejected
			if (indexMap[i] == 0) {
				preciseCoefficients[i] = new double[RadialDistortionMath.identityCoeffsShort.length
						+ 1];
				for (int j = 0; j < RadialDistortionMath.identityCoeffsShort.length; j++)
					preciseCoefficients[i][j] = RadialDistortionMath.identityCoeffsShort[j];
				preciseCoefficients[i][RadialDistortionMath.identityCoeffsShort.length] = i;

				// Frames with indexMap value 0 get identity.
				h[i] = MatrixUtils2.identity(3);

			}
			else {
				int index = indexMap[i] - 1;
				preciseCoefficients[i] = new double[RadialDistortionMath.identityCoeffsShort.length
						+ 1];
				for (int j = 0; j < RadialDistortionMath.identityCoeffsShort.length; j++)
					preciseCoefficients[i][j] = RadialDistortionMath.identityCoeffsShort[j];
				preciseCoefficients[i][RadialDistortionMath.identityCoeffsShort.length] = i;

				// Slot index = indexMap[i] − 1; the fixed slot gets identity, every other slot its
				// de-normalized eight entries and scale.
				if (index != fixedIndex) {

					h[i] = new double[3][3];
					// h00
					h[i][0][0] = f[0 + (index * paramsPerFrame)][0];
					// h01
					h[i][0][1] = f[1 + (index * paramsPerFrame)][0];
					// h02
					h[i][0][2] = f[2 + (index * paramsPerFrame)][0];
					// h10
					h[i][1][0] = f[3 + (index * paramsPerFrame)][0];
					// h11
					h[i][1][1] = f[4 + (index * paramsPerFrame)][0];
					// h12
					h[i][1][2] = f[5 + (index * paramsPerFrame)][0];
					// h20
					h[i][2][0] = f[6 + (index * paramsPerFrame)][0];
					// h21
					h[i][2][1] = f[7 + (index * paramsPerFrame)][0];
					// h22
					h[i][2][2] = scales[index];

				}
				else {
					h[i] = new double[3][3];
					// h00
					h[i][0][0] = 1;
					// h01
					h[i][0][1] = 0D;
					// h02
					h[i][0][2] = 0D;

					// h10
					h[i][1][0] = 0D;
					// h11
					h[i][1][1] = 1;
					// h12
					h[i][1][2] = 0D;

					// h20
					h[i][2][0] = 0D;
					// h21
					h[i][2][1] = 0D;
					// h22
					h[i][2][2] = 1;

				}
			}

		}
		// if h[i] is null set identity
		for (int i = 0; i < h.length; i++)
			if (h[i] == null)
				h[i] = MatrixUtils2.identity(3);

		returnValues[0] = preciseCoefficients;
		returnValues[1] = mse;
		returnValues[2] = numDataPoints;
		returnValues[3] = h;
		f = null;
		h = null;
		preciseCoefficients = null;
		return returnValues;
	}

	/**
	 * RMS over points, not coordinates: squared x and y residuals are summed and divided by the
	 * point count, so residuals (3, 4) and (0, 0) give sqrt(25 / 2) ≈ 3.54. It overwrites
	 * leftFrame and rightFrame; the early exit in calculate guarantees at least one point here.
	 */
	private double computeRms(double[][][] aMatrixNorm, double[][][] bMatrixNorm,
			double[][] params, Object[][] instanceFrames, int[] indexMap) {


		// compute overall distance from pixels to objects in the image.
		double sum = 0.0;
		int numDataPoints = 0;
		for (int imageIndex = 0; imageIndex < aMatrixNorm.length; imageIndex++) {


			// get the position in the list of parameters
			leftFrame = indexMap[((Integer)instanceFrames[imageIndex][1]).intValue()] - 1;
			rightFrame = indexMap[((Integer)instanceFrames[imageIndex][0]).intValue()] - 1;


			for (int pointCorrespondanceIndex = 0; pointCorrespondanceIndex < aMatrixNorm[imageIndex].length; pointCorrespondanceIndex++) {

				mapPoint(imageIndex, pointCorrespondanceIndex, aMatrixNorm, bMatrixNorm, params);

				// residual between the target point and the mapped point
				double dx = bMatrixNorm[imageIndex][pointCorrespondanceIndex][0] - mappedPoint[0];
				double dy = bMatrixNorm[imageIndex][pointCorrespondanceIndex][1] - mappedPoint[1];

				sum = sum + dx * dx + dy * dy;

			}

			numDataPoints = numDataPoints + aMatrixNorm[imageIndex].length;

		}

		// mean squared residual per data point
		double mse = sum / numDataPoints;

		// RMS = sqrt(MSE)
		double RMS = Math.sqrt(mse);

		return RMS;
	}

	// cost function: 0.5 · Σ ||residual_i||², not normalized by the number of points
	private double computeCost(double[][][] aMatrixNorm, double[][][] bMatrixNorm,
			double[][] params, Object[][] instanceFrames, int[] indexMap) {

		// Same ½·Σ scaling as the quadratic model in calculate, so actual and predicted drops can
		// be divided.
		double sum = 0.0;

		for (int imageIndex = 0; imageIndex < aMatrixNorm.length; imageIndex++) {

			// get the position in the list of parameters
			leftFrame = indexMap[((Integer)instanceFrames[imageIndex][1]).intValue()] - 1;
			rightFrame = indexMap[((Integer)instanceFrames[imageIndex][0]).intValue()] - 1;

			for (int pointCorrespondanceIndex = 0; pointCorrespondanceIndex < aMatrixNorm[imageIndex].length; pointCorrespondanceIndex++) {

				mapPoint(imageIndex, pointCorrespondanceIndex, aMatrixNorm, bMatrixNorm, params);

				double dx = bMatrixNorm[imageIndex][pointCorrespondanceIndex][0] - mappedPoint[0];
				double dy = bMatrixNorm[imageIndex][pointCorrespondanceIndex][1] - mappedPoint[1];

				sum = sum + dx * dx + dy * dy;

			}
		}

		// 0.5 · Σ ||residual||²
		return 0.5 * sum;
	}

	/**
	 * Fills rows n and n + 1 of column paramIndex by central differences of the mapped point,
	 * changing params in place and restoring it, and relies on leftFrame and rightFrame set by the
	 * caller. Delta is 1e-5 times the parameter, or 1e-5 when it is zero; for example 2.0 gives
	 * delta 2e-5 and divisor 4e-5.
	 */
	private void computeJacobianEntry(int n, int paramIndex, int imageIndex,
			int pointCorrespondenceIndex, double[][][] aMatrixNorm, double[][][] bMatrixNorm,
			double[][] params) {

		if (paramIndex < parameterCount) {

			// get the two delta's
			double delta = params[paramIndex][0] * 0.00001D;
			if (delta == 0D)
				delta = 0.00001D;

			// Keeping the value lets the minus step and the restore start from the exact original
			// rather than from (p + δ) − δ, which can differ in floating point.
			double oldParam = params[paramIndex][0];
			// compute the plus delta residu
			params[paramIndex][0] = params[paramIndex][0] + delta;
			mapPoint(imageIndex, pointCorrespondenceIndex, aMatrixNorm, bMatrixNorm, params);
			plusX = mappedPoint[0];
			plusY = mappedPoint[1];

			// compute the minus delta residu
			params[paramIndex][0] = oldParam - delta;
			mapPoint(imageIndex, pointCorrespondenceIndex, aMatrixNorm, bMatrixNorm, params);
			minusX = mappedPoint[0];
			minusY = mappedPoint[1];

			// fill in the Jacobian with the central difference
			jacobian[n][paramIndex] = (plusX - minusX) / (2D * delta);

			jacobian[n + 1][paramIndex] = (plusY - minusY) / (2D * delta);

			// restore the old param
			params[paramIndex][0] = oldParam;
		}

	}

	/**
	 * Scratch values of mapPoint, shared to avoid locals on this hot path.
	 */
	private double sourceX, sourceY, homogeneousW;

	/**
	 * Maps the source point of the given frame row, using inv(left)·right when the left slot is
	 * not the fixed one and the right matrix alone otherwise, and writes the result into
	 * mappedPoint. Matrices are rebuilt from params on each call, so perturbed values set by
	 * computeJacobianEntry take effect.
	 */
	private void mapPoint(int imageIndex, int pointCorrespondenceIndex, double[][][] aMatrixNorm,
			double[][][] bMatrixNorm, double[][] params) {

		if (leftFrame != fixedIndex) {

			// left matrix
			leftMatrix[0][0] = params[0 + (leftFrame * paramsPerFrame)][0]; // h00
			leftMatrix[0][1] = params[1 + (leftFrame * paramsPerFrame)][0]; // h01
			leftMatrix[0][2] = params[2 + (leftFrame * paramsPerFrame)][0]; // h02
			leftMatrix[1][0] = params[3 + (leftFrame * paramsPerFrame)][0]; // h10
			leftMatrix[1][1] = params[4 + (leftFrame * paramsPerFrame)][0]; // h11
			leftMatrix[1][2] = params[5 + (leftFrame * paramsPerFrame)][0]; // h12
			leftMatrix[2][0] = params[6 + (leftFrame * paramsPerFrame)][0]; // h20
			leftMatrix[2][1] = params[7 + (leftFrame * paramsPerFrame)][0]; // h21
			leftMatrix[2][2] = scales[leftFrame];                           // D[2][2] = scale

			// Recomputed on every call, since params may have been perturbed since the last one.
			leftInverse = MatrixUtils2.invert(leftMatrix);


			rightMatrix[0][0] = params[0 + (rightFrame * paramsPerFrame)][0]; // h00
			rightMatrix[0][1] = params[1 + (rightFrame * paramsPerFrame)][0]; // h01
			rightMatrix[0][2] = params[2 + (rightFrame * paramsPerFrame)][0]; // h02
			rightMatrix[1][0] = params[3 + (rightFrame * paramsPerFrame)][0]; // h10
			rightMatrix[1][1] = params[4 + (rightFrame * paramsPerFrame)][0]; // h11
			rightMatrix[1][2] = params[5 + (rightFrame * paramsPerFrame)][0]; // h12
			rightMatrix[2][0] = params[6 + (rightFrame * paramsPerFrame)][0]; // h20
			rightMatrix[2][1] = params[7 + (rightFrame * paramsPerFrame)][0]; // h21
			rightMatrix[2][2] = scales[rightFrame];                           // D[2][2] = scale


			// compute Hcurrent of left image, inverse, right image
			transform = MatrixOperations.multiplyChecked(leftInverse, rightMatrix,null,false,false,true);

		}
		else {


			rightMatrix[0][0] = params[0 + (rightFrame * paramsPerFrame)][0]; // h00
			rightMatrix[0][1] = params[1 + (rightFrame * paramsPerFrame)][0]; // h01
			rightMatrix[0][2] = params[2 + (rightFrame * paramsPerFrame)][0]; // h02
			rightMatrix[1][0] = params[3 + (rightFrame * paramsPerFrame)][0]; // h10
			rightMatrix[1][1] = params[4 + (rightFrame * paramsPerFrame)][0]; // h11
			rightMatrix[1][2] = params[5 + (rightFrame * paramsPerFrame)][0]; // h12
			rightMatrix[2][0] = params[6 + (rightFrame * paramsPerFrame)][0]; // h20
			rightMatrix[2][1] = params[7 + (rightFrame * paramsPerFrame)][0]; // h21
			rightMatrix[2][2] = scales[rightFrame];                           // D[2][2] = scale

			// The fixed slot's homography is identity, so the composite reduces to the right
			// matrix.
			transform = rightMatrix;
		}


		// project point through H
		sourceX = aMatrixNorm[imageIndex][pointCorrespondenceIndex][0];
		sourceY = aMatrixNorm[imageIndex][pointCorrespondenceIndex][1];

		// Example: identity except [0][2] = 0.5 and [2][0] = 0.1, point (1, 2): w = 1.1, result ≈
		// (1.364, 1.818).
		homogeneousW = transform[2][0] * sourceX + transform[2][1] * sourceY + transform[2][2];

		// projective division → (u, v)
		mappedPoint[0] = (transform[0][0] * sourceX + transform[0][1] * sourceY + transform[0][2]) / homogeneousW;
		mappedPoint[1] = (transform[1][0] * sourceX + transform[1][1] * sourceY + transform[1][2]) / homogeneousW;

	}

	/**
	 * Runs after doInBackground finishes and drops references to the input frames and the
	 * per-iteration matrices; the returned arrays are separate locals and stay intact.
	 */
	@Override
	public void done() {

		frames = null;
		jacobian = null;
		residuals = null;
		jacobianT = null;
		step = null;
		stepT = null;
		numerator = null;
		hessian = null;
		denominator = null;
		newtonStep = null;
		hessianInverse = null;
		dampedStep = null;
		gradient = null;
		stepDiff = null;
		dampedStepT = null;
		predictedChange = null;
		quadraticTerm = null;
		trialParams = null;

	}

	/**
	 * Runs calculate on the worker thread; its return value is what get() delivers.
	 */
	@Override
	protected Object doInBackground() {
		return calculate();
	}

}
