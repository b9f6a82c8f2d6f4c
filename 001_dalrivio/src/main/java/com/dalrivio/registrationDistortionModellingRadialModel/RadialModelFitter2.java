/*
 * Fits twelve numbers that map source points onto target points: eight homography entries, whose
 * bottom-right entry is held fixed, and two radial coefficients each for the source side and the
 * target side. It runs as a SwingWorker whose doInBackground calls fitModel. fitModel scales every
 * point by one factor and radially adjusts the points with small starting coefficients. It then
 * seeds the homography from HomographyEstimator and refines all twelve numbers with a trust-region
 * loop that mixes gradient and Gauss-Newton steps and uses central-difference Jacobians.
 * projectPoint is the single model evaluation and writes its answer into the shared projected
 * field, which rmsError, halfSquaredError and fillJacobianEntry read right after each call, so
 * these methods must not run concurrently.
 */
package com.dalrivio.registrationDistortionModellingRadialModel;

import java.util.Arrays;

import javax.swing.SwingWorker;

import com.dalrivio.algebra.GramMatrixBuilder;
import com.dalrivio.algebra.MatrixInverter;
import com.dalrivio.algebra.MatrixOps;
import com.dalrivio.registrationDistortionModelling.DistortionUtils;
import com.dalrivio.transformations.HomographyEstimator;
import org.ejml.data.SingularMatrixException;
import org.ejml.simple.SimpleMatrix;

//fits a homography combined with radial distortion of source and target points, using a trust-region iteration
public class RadialModelFitter2 extends SwingWorker {
	/**
	 * Point pairs are matched by row index; every loop runs over the source length and indexes the
	 * target array with the same index, so targetPoints needs at least as many rows as
	 * sourcePoints.
	 */
	private double[][] sourcePoints;
	private double[][] targetPoints;
	/**
	 * centerX and centerY go through DistortionUtils.centerPoint and centerDistance to give the
	 * source distortion centre and radius; refWidth and refHeight give the target centre and
	 * radius and also set the point scaling.
	 */
	private int centerX;
	private int centerY;
	private int refWidth;
	private int refHeight;
	/**
	 * Trust-region radius. It is halved on each rejected step and doubled on very good ones, and
	 * the fit stops once it falls below 0.00001. As an instance field it is not reset between
	 * calls to fitModel.
	 */
	private double dampingFactor = 0.001;
	/**
	 * After scaling, the mean distance from the target points to the reference centre equals this
	 * value.
	 */
	private final double unitScale = 1;
	/**
	 * Set inside fitModel before any Jacobian work; fillJacobianEntry compares against it.
	 */
	private int paramCount;	
	//matrices
	private double[][] residuals;
	private double[][] jacobian;
	private double[][] jacobianT;
	private double[][] delta;
	private double[][] gradientRow;
	private double[][] gradientDot;
	private double[][] hessian;
	private double[][] curvature;
	private double[][] step;
	private double[][] hessianInverse;
	private double[][] scaledStep;
	private double[][] negatedStep;
	private double[][] stepDiff;
	private double[][] stepRow;
	private double[][] linearTerm;
	private double[][] quadraticTerm;
	/**
	 * Hold the plus and minus projections of one central-difference pair in fillJacobianEntry.
	 */
	private double xPlus;
	private double yPlus;
	private double xMinus;
	private double yMinus;
	/**
	 * Output of projectPoint, overwritten on every call, so callers copy it out before the next
	 * projection.
	 */
	private double[] projected = new double[2];
	
	//local vars used heavily in projectPoint
	private double dx;
	private double dy;
	private double targetDx;
	private double targetDy;
	private double radius;
	private double targetRadius2;
	private double radialScale;
	private double targetScale;
	private double baseScale;
	private double k1Term;
	private double k2Term;
	private double baseTargetScale;
	private double targetK1Term;
	private double targetK2Term;
	private double projectiveDenominator;
	private double undistortedX;
	private double undistortedY;
	private double homographyScale;
	/**
	 * These stay in scaled units during the fit and are divided by scaleT near the end, so later
	 * projectPoint calls work in pixels.
	 */
	private double sourceCenterX;
	private double sourceCenterY;
	private double targetCenterX;
	private double targetCenterY;
	private double sourceRadius;
	private double targetRadius;

	/**
	 * The point arrays are stored as given, not copied.
	 */
	public RadialModelFitter2(double[][] sourcePoints, double[][] targetPoints, int centerX, int centerY, int refWidth, int refHeight) {
		this.sourcePoints = sourcePoints;
		this.targetPoints = targetPoints;
		this.centerX = centerX;
		this.centerY = centerY;
		this.refWidth = refWidth;
		this.refHeight = refHeight;		
	}

	/**
	 * Returns {source coefficients, target coefficients, {RMS error}}, the fallback with error
	 * 99999 when there are too few points, or null on cancellation, a singular scale matrix or a
	 * failed homography estimate.
	 */
	protected double[][] fitModel() {
		if (isCancelled()) { return null; }		
		paramCount = 12;//8 projective params + 2 source and 2 target radial coefficients
		// Twelve unknowns need more than 24 points; with 24 or fewer source rows the fallback is
		// returned.
		if (sourcePoints.length <= 2 * paramCount) {//if problem is under-determined, return identity coefficients with a huge error
			double[][] fallback = new double [3][];
			fallback[0] = RadialDistortionMath.identityCoefficients;
			fallback[1] = RadialDistortionMath.identityCoefficients;
			fallback[2] = new double[]{99999};
			return fallback;
		}
		
		double[] refCenter;
		double[] centerCoords;
		double[][] distortedSourcePoints;
		double[][] distortedTargetPoints;
		double rmsError;
		double newRmsError;
		double[][] newParamGuesses;
		int iterationCount;
		int row;
		double gainRatio;
		double unit;		
		
		
		double[][] parameters = new double[paramCount][1];//initialize outputs
		
		//initialize vars for scaling
		unit = unitScale;
		double scaleT;//express all points as multiples of the mean distance from the target points to the centre of the ref image
		refCenter = DistortionUtils.centerPoint(refWidth, refHeight);
		// Example: if the target points lie on average 400 px from the reference centre, scaleT is
		// 0.0025, and a coordinate of 800 px becomes 2.
		scaleT = unit / DistortionUtils.meanDistanceToPoint(targetPoints, refCenter);
		centerCoords = DistortionUtils.centerPoint(centerX, centerY);
		
		//scale all points around here
		double[][] scale = new double[3][3];//template
		scale[0][0] = scaleT; 	scale[0][1] = 0; 		scale[0][2] = 0;
		scale[1][0] = 0; 		scale[1][1] = scaleT; 	scale[1][2] = 0;
		scale[2][0] = 0;		scale[2][1] = 0; 		scale[2][2] = 1;		
		SimpleMatrix scaleSimple = new SimpleMatrix(scale);
		
		double[][] sourcePointsht = new double[sourcePoints.length][3];
		for (int sp = 0; sp < sourcePoints.length; sp++) {
			sourcePointsht[sp][0] = sourcePoints[sp][0];
			sourcePointsht[sp][1] = sourcePoints[sp][1];
			sourcePointsht[sp][2] = 1;
		} 
		
		double[][] srcScaled = MatrixOps.multiply(scale, sourcePointsht);		
		sourcePointsht = null;
		
		double[][] targetScaleMatrix = new double[3][3];//template
		targetScaleMatrix[0][0] = scaleT; 	targetScaleMatrix[0][1] = 0; 			targetScaleMatrix[0][2] = 0;
		targetScaleMatrix[1][0] = 0; 			targetScaleMatrix[1][1] = scaleT;		targetScaleMatrix[1][2] = 0;
		targetScaleMatrix[2][0] = 0;			targetScaleMatrix[2][1] = 0; 			targetScaleMatrix[2][2] = 1;			
		SimpleMatrix targetScaleSimple = new SimpleMatrix(targetScaleMatrix);
		SimpleMatrix targetScaleInverse;
		// The inverse is needed at the end to map the fitted homography back to pixels; if EJML
		// reports the matrix singular the fit returns null.
		try {
			targetScaleInverse = targetScaleSimple.invert();
		} catch (SingularMatrixException sme) {
			return null;
		}
		
		double[][] targetPointsht = new double[targetPoints.length][3];
		for (int sp = 0; sp < targetPoints.length; sp++) {
			targetPointsht[sp][0] = targetPoints[sp][0];
			targetPointsht[sp][1] = targetPoints[sp][1];
			targetPointsht[sp][2] = 1;
		} 		
		double[][] tgtScaled = MatrixOps.multiply(targetScaleMatrix, targetPointsht);		
		targetPointsht = null;
		
		//set scaled radial distortion centres and radii
		sourceCenterX = scaleT * centerCoords[0];
		sourceCenterY = scaleT * centerCoords[1];
			
		targetCenterX = scaleT * refCenter[0];
		targetCenterY = scaleT * refCenter[1];
		
		// Radii are later divided out of each point's distance, so the radial coefficients act on
		// a distance relative to this radius and do not depend on scaleT.
		sourceRadius = scaleT * DistortionUtils.centerDistance(centerX, centerY);
		targetRadius = scaleT * DistortionUtils.centerDistance(refWidth, refHeight);

		//-------end of initializing scaling stuff

		//initial radial coefficients
		parameters[8][0] = 0.0001;
		parameters[9][0] = -0.0001;
		parameters[10][0] = 0.0001;
		parameters[11][0] = -0.0001;
		
		distortedSourcePoints = new double[srcScaled.length][2];
		distortedTargetPoints = new double[tgtScaled.length][2];
		
		// Subtracting both coefficients makes the scale exactly 1 at relative radius 1, because
		// baseScale + k1 + k2 = 1 there.
		baseScale = 1 - parameters[8][0] - parameters[9][0];//these are used heavily in projectPoint(), so they are class members
		baseTargetScale = 1 - parameters[10][0] - parameters[11][0];//these are used heavily in projectPoint(), so they are class members
		
		for (int a = 0; a < srcScaled.length; a++) {
			dx = srcScaled[a][0] - sourceCenterX;
			dy = srcScaled[a][1] - sourceCenterY;
			radius = Math.sqrt(dx * dx + dy * dy) / sourceRadius;//point's radius relative to the source radius
			k1Term = parameters[8][0] * radius * radius;
			k2Term = parameters[9][0] * radius * radius * radius * radius;
			radialScale = baseScale + k1Term + k2Term;
			distortedSourcePoints[a][0] = radialScale * dx + sourceCenterX;
			distortedSourcePoints[a][1] = radialScale * dy + sourceCenterY;
			
			targetDx = tgtScaled[a][0] - targetCenterX;
			targetDy = tgtScaled[a][1] - targetCenterY;
			targetRadius2 = Math.sqrt(targetDx * targetDx + targetDy * targetDy) / targetRadius;//point's radius relative to the target radius
			targetK1Term = parameters[10][0] * targetRadius2 * targetRadius2;
			targetK2Term = parameters[11][0] * targetRadius2 * targetRadius2 * targetRadius2 * targetRadius2;
			targetScale = baseTargetScale + targetK1Term + targetK2Term;
			distortedTargetPoints[a][0] = targetScale * targetDx + targetCenterX;
			distortedTargetPoints[a][1] = targetScale * targetDy + targetCenterY;
		}		
		
		//do initial homography estimation between the distorted point sets
		double[][] homographyMatrix = new double[3][3];
		// A starting homography is taken from the radially adjusted point sets; a false return
		// aborts the fit with null.
		boolean success = HomographyEstimator.estimate(
				distortedSourcePoints,
				distortedTargetPoints,
				homographyMatrix,//result
				null,
				null,
				null,
				new double[8]
				);
		
		if (!success) { return null; }
		distortedSourcePoints = null;
		distortedTargetPoints = null;
		
		//assign homography matrix to functional model parameters
		parameters[0][0] = homographyMatrix[0][0];
		parameters[1][0] = homographyMatrix[0][1];
		parameters[2][0] = homographyMatrix[0][2];
		parameters[3][0] = homographyMatrix[1][0];
		parameters[4][0] = homographyMatrix[1][1];
		parameters[5][0] = homographyMatrix[1][2];
		parameters[6][0] = homographyMatrix[2][0];
		parameters[7][0] = homographyMatrix[2][1];
		homographyScale = homographyMatrix[2][2];
		homographyMatrix = null;
		
		//-------end of initial homography estimation stuff
		
		//calculate original RMS error with unmodified data
		newParamGuesses = parameters;
		parameters = null;
		
		rmsError = rmsError(srcScaled, tgtScaled, newParamGuesses);
		
		//these arrays have fixed length, so can be recycled while inside while() loop
		residuals = new double[srcScaled.length * 2][1];
		jacobian = new double[srcScaled.length * 2][paramCount];
		jacobianT = new double[paramCount][srcScaled.length * 2];
		gradientRow = new double[1][paramCount];
		hessian = new double[paramCount][paramCount];
		hessianInverse = new double[paramCount][paramCount];
		// A paramCount by 2*paramCount workspace for MatrixInverter.
		double[][] MP = 							//matrix inverter workspace matrix
			new double[paramCount][2 * paramCount];	
		step = new double[paramCount][1];
		scaledStep = new double[paramCount][1];
		stepDiff = new double[paramCount][1];
		stepRow = new double[1][paramCount];
		
		iterationCount = 0;
		
		// Each outer pass relinearises once, up to 10000 passes; the inner loop shrinks the trust
		// region until a step is accepted or the fit ends.
		outerWhileLoop :
		while (iterationCount < 10000) {	
			if (isCancelled()) { return null; }
			
			//residuals between target points and projected source points
			newRmsError = rmsError;
			
			for (int a = 0; a < srcScaled.length; a++) {
				row = a * 2;
				residuals[row][0] = 0;//x
				residuals[row + 1][0] = 0;//y
				Arrays.fill(jacobian[row], 0d);
				Arrays.fill(jacobian[row + 1], 0d);
				projectPoint(a, srcScaled, tgtScaled, newParamGuesses);
				// Residual is target minus model, so the parameter change that reduces error is
				// +J^T r; steps below are therefore subtracted from the parameters.
				residuals[row][0] = tgtScaled[a][0] - projected[0];
				residuals[row+1][0] = tgtScaled[a][1] - projected[1];
			}
						
			if (isCancelled()) { return null; }
			
			for (int a = 0; a < srcScaled.length; a++) {
				if (isCancelled()) { return null; }
				row = a * 2;//each point has 2 rows (x and y)
				for (int b = 0; b < paramCount; b++) {
					// fillJacobianEntry changes newParamGuesses in place and restores each entry
					// before returning.
					fillJacobianEntry(row, b, a, srcScaled, tgtScaled, newParamGuesses);
				}
			}
			
			if (isCancelled()) { return null; }
			
			MatrixOps.transpose(jacobian, jacobianT);
			
			//gradient J^T * residuals
			delta = MatrixOps.multiply(jacobianT, residuals, null, false, false, true);
			MatrixOps.transpose(delta, gradientRow);
			gradientDot = MatrixOps.multiply(gradientRow, delta, null, false, false, true);
			
			// The Gram matrix of the Jacobian is the Gauss-Newton curvature used for the gradient
			// step length, the Newton step and the predicted gain.
			GramMatrixBuilder.buildGram(jacobian, hessian);
			
			curvature = MatrixOps.multiply(gradientRow, MatrixOps.multiply(hessian, delta, null, false, false, true), null, false, false, true);
			
			//steepest descent step
			for (int a = 0; a < newParamGuesses.length; a++) {
				// Step length |g|^2 / (g^T H g) minimises the quadratic model along delta. When
				// the curvature is zero the division gives an infinite or NaN value, so the step
				// is zeroed afterwards.
				step[a][0] = -(gradientDot[0][0] / curvature[0][0]) * delta[a][0];
				if (curvature[0][0] == 0) {
					step[a][0] = 0;
				}
			}

			double stepSize = DistortionUtils.columnNorm(step);

			// Inverted once per pass and reused while the radius shrinks; a false return selects
			// the gradient-only branch.
			boolean condition = MatrixInverter.invert(hessian, MP, hessianInverse, null, null, paramCount);
		
			gainRatio = 0;
			// gainRatio starts at 0 on each pass so at least one trial step is made.
			while (gainRatio < 0.25) {
				
				if (condition) {//if Gram matrix is invertible
					negatedStep = MatrixOps.multiply(hessianInverse, delta, null, false, false, true);
					
					for (int a = 0; a < newParamGuesses.length; a++) {
						negatedStep[a][0] = -negatedStep[a][0];
					}
					
					
					if (isCancelled()) { return null; }
					
					// If the gradient step reaches past the radius it is scaled to length
					// dampingFactor; for example stepSize 0.004 and radius 0.001 give factor 0.25.
					if (stepSize >= dampingFactor) {
						double scaleFactor = (dampingFactor) / stepSize;
						for (int a = 0; a < newParamGuesses.length; a++) {
							scaledStep[a][0] = scaleFactor * step[a][0];
						}
					} else {
						//move from the gradient step towards the newton step
						for (int a = 0; a < newParamGuesses.length; a++) {
							stepDiff[a][0] = negatedStep[a][0] - step[a][0];
						}
						double diffNorm = DistortionUtils.columnNorm(stepDiff);	
						double remaining = dampingFactor - stepSize;
						double ratio = remaining / diffNorm;
						double stepFactor = ratio + 1;
						if (stepFactor > 2) { stepFactor = 2; }//cap
						for (int a = 0; a < newParamGuesses.length; a++) {
							scaledStep[a][0] = step[a][0] + (stepFactor - 1) * stepDiff[a][0];
						}						
					}
				} else {//if Gram matrix is singular
					//move in same direction as the gradient step
					if (isCancelled()) { return null; }					
					
					// Without an inverse only the gradient step is used, shortened to the radius
					// when it is longer.
					if (stepSize >= dampingFactor) {
						double scalor = dampingFactor / stepSize;
						for (int a = 0; a < newParamGuesses.length; a++) {
							scaledStep[a][0] = scalor * step[a][0];
						}
					} else {
						// A factor of 1 leaves the gradient step unchanged.
						double scalor = 1;
						for (int a = 0; a < newParamGuesses.length; a++) {
							scaledStep[a][0] = scalor * step[a][0];
						}						
					}
				}
				
				//calculate quadratic gain ratio
				MatrixOps.transpose(scaledStep, stepRow);
				linearTerm = MatrixOps.multiply(stepRow, delta, null, false, false, true);
				quadraticTerm = MatrixOps.multiply(stepRow,
					MatrixOps.multiply(hessian, scaledStep, null, false, false, true),
					null, false, false, true);
				
				
				double l = -linearTerm[0][0] - 0.5 * quadraticTerm[0][0];//l is quadratic approximation's prediction
				
				// A fresh array is built for each trial so a rejected candidate never touches
				// newParamGuesses.
				double[][] candidateParamGuesses = new double[paramCount][1];
				for (int a = 0; a < scaledStep.length; a++) {
					candidateParamGuesses[a][0] = newParamGuesses[a][0] - scaledStep[a][0];
				}
				
				//measure gain ratio against quadratic approximation
				if (isCancelled()) { return null; }
				// Ratio of the actual reduction in half the squared error to the predicted
				// reduction l.
				gainRatio =	(halfSquaredError(srcScaled, tgtScaled, newParamGuesses) - halfSquaredError(srcScaled, tgtScaled, candidateParamGuesses)) / l;
				
				double candidateRmsError = rmsError(srcScaled, tgtScaled, candidateParamGuesses);
				// A trial is rejected when the ratio is under 0.25, the RMS error does not drop,
				// or it is NaN. Starting from 0.001, seven rejections in a row halve the radius to
				// about 7.8e-6 and end the fit with the last accepted parameters.
				if (gainRatio < 0.25 || candidateRmsError >= rmsError || Double.isNaN(candidateRmsError)) {
					dampingFactor /= 2;
					
					if (dampingFactor < 0.00001) {
						break outerWhileLoop;
					}
				} else {
					rmsError = candidateRmsError;
					// Doubling is allowed only below 50, so the radius stays under 100.
					if (gainRatio > 0.75) {
						if (dampingFactor < 50) {
							dampingFactor *= 2;
						}
					}
					newParamGuesses = candidateParamGuesses;
					// Relative convergence test: for example a drop from 0.5 to 0.49996 is a
					// change of about 8e-5, which is under 0.0001 and stops the fit.
					if (Math.abs((rmsError - newRmsError)/rmsError) < 0.0001) {
						break outerWhileLoop;
					}
				}
			}
			
			iterationCount++;
		}
		
		// Rebuilds the 3x3 matrix from the eight fitted entries and the fixed scale entry.
		double[][] outputHomographyMatrix = new double[3][3];
		
		outputHomographyMatrix [0][0] = newParamGuesses[0][0];
		outputHomographyMatrix [0][1] = newParamGuesses[1][0];
		outputHomographyMatrix [0][2] = newParamGuesses[2][0];
		outputHomographyMatrix [1][0] = newParamGuesses[3][0];
		outputHomographyMatrix [1][1] = newParamGuesses[4][0];
		outputHomographyMatrix [1][2] = newParamGuesses[5][0];
		outputHomographyMatrix [2][0] = newParamGuesses[6][0];
		outputHomographyMatrix [2][1] = newParamGuesses[7][0];
		outputHomographyMatrix [2][2] = homographyScale;//H33 = s

		//undo the scaling of source and target points
		SimpleMatrix re = (SimpleMatrix)((SimpleMatrix)targetScaleInverse.mult(new SimpleMatrix(outputHomographyMatrix))).mult(scaleSimple);
			
		outputHomographyMatrix = MatrixOps.toArray(re);
	
		double[][] finalParameters = new double[newParamGuesses.length][1];
		finalParameters[0][0] = outputHomographyMatrix[0][0];
		finalParameters[1][0] = outputHomographyMatrix[0][1];
		finalParameters[2][0] = outputHomographyMatrix[0][2];
		finalParameters[3][0] = outputHomographyMatrix[1][0];
		finalParameters[4][0] = outputHomographyMatrix[1][1];
		finalParameters[5][0] = outputHomographyMatrix[1][2];
		finalParameters[6][0] = outputHomographyMatrix[2][0];
		finalParameters[7][0] = outputHomographyMatrix[2][1];
		// The pixel-frame scale replaces the scaled one so that the rmsError call below projects
		// in pixels.
		homographyScale = outputHomographyMatrix[2][2];
		
		// Centres and radii go back to pixels; the radial coefficients are copied unchanged
		// because they act on distance relative to the radius.
		sourceCenterX /= scaleT;
		sourceCenterY /= scaleT;
		sourceRadius /= scaleT;
		finalParameters[8][0] = newParamGuesses[8][0];
		finalParameters[9][0] = newParamGuesses[9][0];
		targetCenterX /= scaleT;
		targetCenterY /= scaleT;
		targetRadius /= scaleT;
		finalParameters[10][0] = newParamGuesses[10][0];
		finalParameters[11][0] = newParamGuesses[11][0];
		
		// The final error is measured on the original pixel coordinates.
		rmsError = rmsError(sourcePoints, targetPoints, finalParameters);

		double[][] result = new double[3][];
		result[0] = new double[RadialDistortionMath.identityCoefficients.length];
		result[1] = new double[RadialDistortionMath.identityCoefficients.length];
		result[2] = new double[1];
		result[2][0] = rmsError;
		//now map the 12 fitted numbers to the coefficient layout of the equivalent radial transform
		result[0][0] = sourceCenterX;
		result[0][1] = sourceCenterY;
		result[0][2] = sourceRadius;
		result[0][3] = 1 - finalParameters[8][0] - finalParameters[9][0];
		result[0][4] = 0;
		result[0][5] = finalParameters[8][0];
		result[0][6] = 0;
		result[0][7] = finalParameters[9][0];	
		result[0][8] = 0;
		result[0][9] = 0;
		result[0][10] = 0;
		result[0][11] = 0;
		result[1][0] = targetCenterX;
		result[1][1] = targetCenterY;
		result[1][2] = targetRadius;
		result[1][3] = 1 - finalParameters[10][0] - finalParameters[11][0];
		result[1][4] = 0;
		result[1][5] = finalParameters[10][0];
		result[1][6] = 0;
		result[1][7] = finalParameters[11][0];	
		result[1][8] = 0;
		result[1][9] = 0;
		result[1][10] = 0;
		result[1][11] = 0;
		return result;
	}
	
	
	/**
	 * Squared x and y errors are summed and divided by the number of points (dataPointCounter
	 * stays 0), not the number of coordinates. For example, errors (3,4) and (0,0) give
	 * sqrt(25/2), about 3.54.
	 */
	private double rmsError(double[][] source, double[][] target, double[][] parameters) {
		double sq_err = 0d;
		int dataPointCounter = 0;
		double rmsError;
		for (int a = 0; a < source.length; a++) {
			projectPoint(a, source, target, parameters);
			double x_err = target[a][0] - projected[0];
			double y_err = target[a][1] - projected[1];
			sq_err += x_err * x_err + y_err * y_err;
		}
		rmsError = sq_err / (dataPointCounter + source.length);
		rmsError = Math.sqrt(rmsError);
		return rmsError;
	}
	
	
	/**
	 * Equals 0.5 * |r|^2, the quantity whose predicted change the gain ratio compares against.
	 */
	private double halfSquaredError(double[][] source, double[][] target, double[][] parameters) {//half of the squared error sum, as used by the gain ratio
		double halfSquaredError = 0d;
	
		for (int a = 0; a < source.length; a++) {
			projectPoint(a, source, target, parameters);
			double x_err = target[a][0] - projected[0];
			double y_err = target[a][1] - projected[1];
			halfSquaredError += x_err * x_err;
			halfSquaredError += y_err * y_err;
		}
		return halfSquaredError * 0.5;
	}
	

	
	/**
	 * The step is 1e-5 of the parameter's value, or an absolute 1e-5 when the value is zero. A
	 * parameter of 2.0 gives step 2e-5 and derivative (x+ - x-) / 4e-5; a negative value gives a
	 * negative step, and dividing by 2*steps keeps the sign correct.
	 */
	private void fillJacobianEntry(int row, int paramIndex, int pointIndex, double[][] source, double[][] target, double[][] parameters) {
		//central difference estimate of the partial derivatives of the projected point
		if (paramIndex < paramCount) {
			double steps = parameters[paramIndex][0] * 0.00001;
			if (steps == 0) { steps = 0.00001; }
			double difference;
			double reference = parameters[paramIndex][0];
			parameters[paramIndex][0] = parameters[paramIndex][0] + steps;
			projectPoint(pointIndex, source, target, parameters);
			xPlus = projected[0];
			yPlus = projected[1];
			parameters[paramIndex][0] = reference - steps;
			projectPoint(pointIndex, source, target, parameters);
			xMinus = projected[0];
			yMinus = projected[1];
			
			difference = (xPlus - xMinus) / (2 * steps);
			jacobian[row][paramIndex] = difference;
			difference = (yPlus - yMinus) / (2 * steps);
			jacobian[row + 1][paramIndex] = difference;
			// Restoring matters because parameters is the live guess array that the rest of the
			// pass keeps using.
			parameters[paramIndex][0] = reference;//put it back
		}
	}

	/**
	 * Scales the source point radially about the source centre and applies the homography. It then
	 * divides the offset from the target centre by a radial factor computed from the observed
	 * target point's own distance.
	 */
	private void projectPoint(int index, double[][] source, double[][] target, double[][] parameters) {//called for every point in every error and Jacobian evaluation
		// Recomputed on every call because trial and perturbed parameter sets change coefficients
		// 8 to 11.
		baseScale = 1 - parameters[8][0] - parameters[9][0];
		baseTargetScale = 1 - parameters[10][0] - parameters[11][0];
		
		//radially distort the source point
		dx = source[index][0] - sourceCenterX;
		dy = source[index][1] - sourceCenterY;
		radius = Math.sqrt(dx * dx + dy * dy) / sourceRadius;
		k1Term = parameters[8][0] * radius * radius;
		k2Term = parameters[9][0] * radius * radius * radius * radius;
		radialScale = baseScale + k1Term + k2Term;
		undistortedX = radialScale * dx + sourceCenterX;
		undistortedY = radialScale * dy + sourceCenterY;
		
		//radial scale of the target point
		targetDx = target[index][0] - targetCenterX;
		targetDy = target[index][1] - targetCenterY;
		targetRadius2 = Math.sqrt(targetDx * targetDx + targetDy * targetDy) / targetRadius;
		targetK1Term = parameters[10][0] * targetRadius2 * targetRadius2;
		targetK2Term = parameters[11][0] * targetRadius2 * targetRadius2 * targetRadius2 * targetRadius2;
		targetScale = baseTargetScale + targetK1Term + targetK2Term;

		//apply homography, then remove the target radial scale around the target centre
		projectiveDenominator = parameters[6][0] * undistortedX + parameters[7][0] * undistortedY + homographyScale;
		projected[0] = ((parameters[0][0] * undistortedX + parameters[1][0] * undistortedY + parameters[2][0]) / projectiveDenominator - targetCenterX) / targetScale + targetCenterX;
		projected[1] = ((parameters[3][0] * undistortedX + parameters[4][0] * undistortedY + parameters[5][0]) / projectiveDenominator - targetCenterY) / targetScale + targetCenterY;
	}


	/**
	 * SwingWorker calls this after the background work ends, so the large buffers are released.
	 */
	@Override
	public void done() {
		sourcePoints = null;
		targetPoints = null;			
		residuals = null;
		jacobian = null;
		jacobianT = null;
		delta = null;
		gradientRow = null;
		gradientDot = null;
		hessian = null;
		curvature = null;
		step = null;
		hessianInverse = null;
		scaledStep = null;
		negatedStep = null;
		stepDiff = null;
		stepRow = null;
		linearTerm = null;
		quadraticTerm = null;	
	}

	@Override
	protected Object doInBackground() {
		return fitModel();
	}
	
}
