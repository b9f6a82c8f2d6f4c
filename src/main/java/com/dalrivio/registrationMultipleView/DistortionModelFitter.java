package com.dalrivio.registrationMultipleView;

import javax.swing.SwingWorker;

import org.ejml.data.SingularMatrixException;
import org.ejml.simple.SimpleMatrix;

import com.dalrivio.algebra.MatrixOperations;
import com.dalrivio.algebra.MatrixUtils2;
import com.dalrivio.registrationDistortionModelling.DistortionMath;
import com.dalrivio.registrationDistortionModellingRadialModel.RadialDistortionMath;
import com.dalrivio.transformations.HomographyEstimator;

/**
 * Runs the fit on a SwingWorker thread. The twelve fitted parameters are the eight homography
 * entries a..h (0-7), the distortion center (8, 9) and K1, K2 (10, 11). H[2][2] is kept in projW
 * and is never fitted.
 */
public class DistortionModelFitter extends SwingWorker {
	
	//input data
	private double[][] sourcePoints;
	private double[][] targetPoints;
	private int imageWidth;
	private int imageHeight;
	private int refWidth;
	private int refHeight;
	
	//algorithm data
	private double damping = .001;
	private final double unitScale = 1.0;
	//number of fitted parameters
	private int numUnknowns;
	private int numParams;
	
	//storage arrays
	private double[][] residuals;
	private double[][] jacobian;
	private double[][] jacobianT;
	private double[][] gradient;
	private double[][] gradientT;
	private double[][] normalEq;
	private double[][] hessian;
	private double[][] denominator;
	private double[][] step;
	private double[][] hessianInverse;
	private double[][] scaledStep;
	private double[][] negatedStep;
	private double[][] stepDiff;
	private double[][] stepT;
	private double[][] gradDot;
	private double[][] curvatureTerm;
	private double[][] candidate;
	
	//buffers
	private double plusX, plusY;
	private double minusX, minusY;
	private double[] projected = new double[2];
	private double dx, dy;
	private double baseScale;
	private double radialTerm1, radialTerm2;
	private double radialFactor;
	private double radius;
	private double undistortedX, undistortedY;
	private double projDenom;
	private double scaledCenterX, scaledCenterY;
	private double scaledRadius;
	private double projW;
	private int frameNumber;
	
	public DistortionModelFitter(double[][] sourcePoints, double[][] targetPoints, int imageWidth, int imageHeight, int refWidth, int refHeight, int frameNumber) {
		
		this.sourcePoints = sourcePoints;
		this.targetPoints = targetPoints;
		this.refWidth = refWidth;
		this.refHeight = refHeight;
		this.imageWidth = imageWidth;
		this.imageHeight = imageHeight;
		this.frameNumber = frameNumber;
		
	}//end constructor(double[][] , double[][] )

	
	//Fits a projective transformation together with a radial distortion model (trust region Gauss-Newton)
	protected double[][] computeModel() {

		// Twelve or fewer point pairs return the identity coefficients with a sentinel RMS of
		// 99999. Both rows reference the shared identityCoeffsShort array itself, so callers must
		// not write into them.
		if(sourcePoints.length <= 12) {
			
			double[][] toReturn = new double[3][];
			toReturn[0] = RadialDistortionMath.identityCoeffsShort;
			toReturn[1] = RadialDistortionMath.identityCoeffsShort;
			toReturn[2] = new double[1];
			toReturn[2][0] = 99999;
			return toReturn;
			
		}//end if(only a few stars found)
		
		numParams = 12;
		numUnknowns = numParams;
		double[][] leftVector = new double[numUnknowns][1];
		double scale = unitScale;
		
		//Find average distance of a star from the center of the image in original coordinates. 
		//Scale is 1 / distance - for example a star 5 units from the center is 1/5 a star 10 units from the center
		double[] halfSize = DistortionMath.halfSize(refWidth, refHeight);
		// Normalizes so the mean target distance becomes 1. For example, a mean distance of 400
		// gives a scale of 0.0025, and (800, 600) becomes (2, 1.5).
		scale = unitScale / DistortionMath.meanDistance2D(targetPoints, halfSize);
		
		//scale up center
		double[] imageHalfSize = DistortionMath.halfSize(imageWidth, imageHeight);
		
		//this matrix converts half-size units to normalized units - for example, a star 100 units from the center (about half-width) is 1/2 a star 200 units from the center (about a full width)
		double[][]    scaleMatrixData = new double[3][3];
		  scaleMatrixData[0][0] = scale;
		  scaleMatrixData[1][1] = scale;
		  scaleMatrixData[2][2] = 1;
		  scaleMatrixData[0][2] = 0;
		  scaleMatrixData[1][2] = 0;
		SimpleMatrix scaleMatrix = new SimpleMatrix(scaleMatrixData);

		//scale up the source point coordinates
		double[][] scaledSourceSrcHom = new double[sourcePoints.length][3];
		for (int n = 0; n < sourcePoints.length; n++) {
			
			scaledSourceSrcHom[n][0] = sourcePoints[n][0];
			scaledSourceSrcHom[n][1] = sourcePoints[n][1];
			scaledSourceSrcHom[n][2] = 1.0;
			
		}//end loop through source observation points
		
		// Both matrices have a last row of (0, 0, 1), so w stays 1 and the points are only
		// multiplied by the scale.
		double[][] sourceNormalizedPoints = MatrixUtils2.multiplyRowsByMatrix(scaleMatrixData, scaledSourceSrcHom);
		
		scaledSourceSrcHom = null;
		
		scaledCenterX = imageHalfSize[0] * scale;
		scaledCenterY = imageHalfSize[1] * scale;
		// The distortion radius uses the same units as the points, so the normalized radius below
		// is 1 at this distance.
		scaledRadius = DistortionMath.halfDiagonal(imageWidth, imageHeight) * scale;
		//create inverse
		double[][]    scaleMatrixDataInvert = new double[3][3];
		  scaleMatrixDataInvert[0][0] = scale;
		  scaleMatrixDataInvert[1][1] = scale;
		  scaleMatrixDataInvert[2][2] = 1;
		  scaleMatrixDataInvert[0][2] = 0;
		  scaleMatrixDataInvert[1][2] = 0;
		SimpleMatrix scaleMatrixInvert = new SimpleMatrix(scaleMatrixDataInvert);
		SimpleMatrix scaleMatrixInverse;
		try {scaleMatrixInverse = scaleMatrixInvert.invert();
		} catch(SingularMatrixException smx) {return null;}
		scaleMatrixInvert = null;

		//scale up the destination point coordinates
		double[][] scaledTargetOriginalHom = new double[targetPoints.length][3];
		for (int n = 0; n < targetPoints.length; n++) {

			scaledTargetOriginalHom[n][0] = targetPoints[n][0];
			scaledTargetOriginalHom[n][1] = targetPoints[n][1];
			scaledTargetOriginalHom[n][2] = 1.0;

		}//end loop through target observation points

		// Targets get the same factor as sources, so the fit maps normalized space to normalized
		// space.
		double[][] targetNormalizedPoints = MatrixUtils2.multiplyRowsByMatrix(scaleMatrixDataInvert, scaledTargetOriginalHom);

		scaledTargetOriginalHom = null;

		//The center of distortion is the center of the image
		leftVector[8][0] = imageHalfSize[0] * scale;
		leftVector[9][0] = imageHalfSize[1] * scale;
		//Initially, set distortion coefficients K1 and K2 to something tiny.
		leftVector[10][0] = 0.0001;
		leftVector[11][0] = 0.0001;
		// Since baseScale is 1 - K1 - K2, radialFactor is exactly 1 at normalized radius 1. With
		// K1 = K2 = 0.0001, the factor is 0.9998 at the center and 1.0 at the radius.
		baseScale = unitScale - leftVector[10][0] - leftVector[11][0];

		//Precalculate distortion coefficients and normalized points
		double[][] D = new double[sourceNormalizedPoints.length][2];
		double[][] X = new double[targetNormalizedPoints.length][2];

		// Sources are distorted with the starting K1 and K2 first, so the initial homography
		// matches the starting model.
		for (int point = 0; point < sourceNormalizedPoints.length; point ++) {
			dx = sourceNormalizedPoints[point][0] - leftVector[8][0];
			dy = sourceNormalizedPoints[point][1] - leftVector[9][0];
			radius = Math.sqrt((dx * dx) + (dy * dy));
			radius /= scaledRadius;
			radialTerm1 = leftVector[10][0] * radius * radius;
			radialTerm2 = leftVector[11][0] * radius * radius * radius * radius;
			radialFactor = baseScale + radialTerm1 + radialTerm2;
			D[point][0] = (radialFactor * dx) + leftVector[8][0];
			D[point][1] = (radialFactor * dy) + leftVector[9][0];
			X[point][0] = targetNormalizedPoints[point][0];
			X[point][1] = targetNormalizedPoints[point][1];
		}//end loop to calculate distortion coefficients

		//Initial estimate of transformation parameters
		double[][] H = new double[3][3];
		if(!HomographyEstimator.estimateHomography(D, X, H, null, null, null, new double[8])) {return null;}

		leftVector[0][0] = H[0][0];//a
		leftVector[1][0] = H[0][1];//b
		leftVector[2][0] = H[0][2];//c
		leftVector[3][0] = H[1][0];//d
		leftVector[4][0] = H[1][1];//e
		leftVector[5][0] = H[1][2];//f
		leftVector[6][0] = H[2][0];//g
		leftVector[7][0] = H[2][1];//h
		projW = H[2][2];
		H = null;
		D = null;
		X = null;
		double newRMS = rmsError(sourceNormalizedPoints, targetNormalizedPoints, leftVector);
		double oldRMS;
		int iteration;
		
		if(isCancelled()) {return null;}
		
		// The label lets the inner trust region loop stop the whole fit.
		iterations:
		for (iteration = 0; iteration < 10000; iteration++) {
			
			//stop if the task was cancelled
			if(isCancelled()) {
				
				return null;
				
			}//end if(cancelled)
			
			oldRMS = newRMS;
			
			//calculate residuals
			residuals = new double[sourceNormalizedPoints.length * 2][1];
			for (int i = 0; i < sourceNormalizedPoints.length; i++) {
				projectPoint(i, sourceNormalizedPoints, leftVector);
				residuals[i * 2][0] = targetNormalizedPoints[i][0] - projected[0];
				residuals[i * 2 + 1][0] = targetNormalizedPoints[i][1] - projected[1];
			}//end loop to calculate residuals
			
			//stop if the task was cancelled
			if(isCancelled()) {
				
				return null;
				
			}//end if(cancelled)
			
			//build jacobian
			jacobian = new double[sourceNormalizedPoints.length * 2][numUnknowns];
			for (int i = 0; i < sourceNormalizedPoints.length; i++) {
				
				//stop if the task was cancelled
				if(isCancelled()) {
					
					return null;
					
				}//end if(cancelled)
				
				int row = i * 2;
				for (int j = 0; j < numParams; j++) {
					fillJacobian(row, j, i, sourceNormalizedPoints, leftVector);
				}//end loop through parameters
				
			}//end loop through points
			
			//stop if the task was cancelled
			if(isCancelled()) {
				
				return null;
				
			}//end if(cancelled)
			
			//gradient of the cost
			jacobianT = MatrixUtils2.transpose(jacobian);
			// Because residuals are target minus projection, J^T r is the negative cost gradient.
			// That is why the candidate subtracts scaledStep.
			gradient = MatrixOperations.multiplyChecked(jacobianT, residuals, null, false,  false, true);
			gradientT = MatrixUtils2.transpose(gradient);

			//gradient dot products and approximate Hessian
			normalEq = MatrixOperations.multiplyChecked(gradientT, gradient, null, false,  false, true);
			hessian = MatrixOperations.multiplyChecked(jacobian, null, jacobianT, true,  false, true);
			// g^T H g, the curvature along the gradient, used for the Cauchy step length.
			denominator = MatrixOperations.multiplyChecked(gradientT, MatrixOperations.multiplyChecked(hessian, gradient, null, false,  false, true), null, false,  false, true);
			
			//steep descent method
			step = new double[leftVector.length][1];
			for (int j = 0; j < leftVector.length; j++) {

				// Cauchy step length (g.g)/(g.H.g). A zero denominator yields Inf or NaN here, and
				// the next line replaces it with a zero step.
				step[j][0] = -(normalEq[0][0] / denominator[0][0]) * gradient[j][0];
				if (denominator[0][0] == 0.0) {step[j][0] = 0.0;}

			}//end loop to calculate steep descent method
			double stepNorm = DistortionMath.norm2D(step);
			
			// Null means the Hessian is singular. Only the steepest descent step is then
			// available.
			hessianInverse = MatrixUtils2.invert(hessian);
			boolean hessianInvertible = true;
			if (hessianInverse == null) {

				hessianInvertible = false;
				
			}//end if(hessian is uninvertable);
			
			//step actually taken within the trust region
			scaledStep = new double[step.length][1];

			//trust region step
			double rho = 0.0;
			// damping is the trust radius. Each rejected candidate halves it and retries.
			while (rho < 0.25) {
				
				if (hessianInvertible) {
					
					negatedStep = MatrixOperations.multiplyChecked(hessianInverse, gradient, null, false,  false, true);
					for (int j = 0; j < step.length; j++) {negatedStep[j][0] = -negatedStep[j][0];}
					
					//stop if the task was cancelled
					if(isCancelled()) {
						
						return null;
						
					}//end if(cancelled)
					
					// A steepest step at or beyond the radius is shortened to the radius.
					// Otherwise the step moves from it toward the Gauss-Newton step, capped at the
					// full difference (fact 2). Example: damping 0.01, stepNorm 0.004 and |diff|
					// 0.02 give fact 1.3.
					if(stepNorm >= damping) {
						
						double fact = damping / stepNorm;
						for (int j = 0; j < step.length; j++) {scaledStep[j][0] = fact * step[j][0];}
						
					} else {
						
						stepDiff = new double[step.length][1];
						for(int i = 0; i < step.length; i ++) {
							stepDiff[i][0] = negatedStep[i][0] - step[i][0];
						}//difference between Gauss-Newton step and steep descent step
						double fact = (damping - stepNorm) / DistortionMath.norm2D(stepDiff) + 1.0;
						if (fact > 2.0) {fact = 2.0;}
						for (int j = 0; j < step.length; j++) {scaledStep[j][0] = step[j][0] + (fact - 1.0) * stepDiff[j][0];}
						
					}//end if(steep descent step reaches the trust region boundary)
					
				} else {
					
					if(isCancelled()) {
						
						return null;
						
					}//end if(cancelled)
					
					if (stepNorm >= damping) {
						
						double fact = damping / stepNorm;
						for (int j = 0; j < step.length; j++) {scaledStep[j][0] = fact * step[j][0];}
						
					} else {
						
						double fact = 1.0;
						for (int j = 0; j < step.length; j++) {scaledStep[j][0] = fact * step[j][0];}
						
					}//end if(steep descent step reaches the trust region boundary)
					
				}//end full trust region
				
				stepT = MatrixUtils2.transpose(scaledStep);
				gradDot = MatrixOperations.multiplyChecked(stepT, gradient, null, false,  false, true);
				curvatureTerm = MatrixOperations.multiplyChecked(stepT, MatrixOperations.multiplyChecked(hessian, scaledStep, null, false,  false, true), null, false,  false, true);
				// Decrease in cost that the quadratic model predicts for moving by -scaledStep.
				double predicted = -gradDot[0][0] - 0.5 * curvatureTerm[0][0];
				candidate = new double[leftVector.length][leftVector[0].length];
				for (int i = 0; i < scaledStep.length; i++) {

					candidate[i][0] = leftVector[i][0] - scaledStep[i][0];

				}//end loop to calculate candidate
				
				if(isCancelled()) {
					
					return null;
					
				}//end if(cancelled)
				
				rho = (costValue(sourceNormalizedPoints, targetNormalizedPoints, leftVector) - costValue(sourceNormalizedPoints, targetNormalizedPoints, candidate)) / predicted;
				double candidateRMS = rmsError(sourceNormalizedPoints, targetNormalizedPoints, candidate);
				// A NaN rho fails the first test, so NaN RMS is checked separately. If rho is at
				// least 0.25 but RMS did not improve, continue leaves this loop and the next outer
				// iteration runs with the halved radius. A radius below 1e-5 ends the fit with the
				// current parameters.
				if ((rho < 0.25) || (candidateRMS >= oldRMS) || Double.isNaN(candidateRMS)) {

					damping /= 2.0;
					if (damping < 0.00001) {break iterations;}
					continue;
					
				}//end escape clause
				
				newRMS = candidateRMS;
				// The radius doubles only while below 50, so it stays under 100.
				if ((rho > 0.75) && (damping < 50.0)) {
					
					damping *= 2.0;
					
				}//end if(rho > 0.75)
				leftVector = candidate;
				// Stops once the relative RMS change is under 0.01 percent.
				if (Math.abs((newRMS - oldRMS) / newRMS) < 0.0001) {
					
					break iterations;
					
				}//end if(change in rms is tiny)
				
			}//end trust region loop
			
		}//end iterations
		
		double[][] H2 = new double[3][3];
		H2[0][0] = leftVector[0][0];
		H2[0][1] = leftVector[1][0];
		H2[0][2] = leftVector[2][0];
		H2[1][0] = leftVector[3][0];
		H2[1][1] = leftVector[4][0];
		H2[1][2] = leftVector[5][0];
		H2[2][0] = leftVector[6][0];
		H2[2][1] = leftVector[7][0];
		H2[2][2] = projW;
		SimpleMatrix distortionTransformation = new SimpleMatrix(H2);
		H2 = null;
		// The points were multiplied by S on both sides, so the pixel-space homography is S^-1 * H
		// * S.
		SimpleMatrix finalTransformationOriginal = scaleMatrixInverse.mult(distortionTransformation).mult(scaleMatrix);
		distortionTransformation = null;
		scaleMatrix = null;
		scaleMatrixInverse = null;
		H2 = MatrixUtils2.toDoubleArray2D(finalTransformationOriginal);
		finalTransformationOriginal = null;
		double[][] estimatedParametersOriginal = new double[leftVector.length][1];
		estimatedParametersOriginal[0][0] = H2[0][0];
		estimatedParametersOriginal[1][0] = H2[0][1];
		estimatedParametersOriginal[2][0] = H2[0][2];
		estimatedParametersOriginal[3][0] = H2[1][0];
		estimatedParametersOriginal[4][0] = H2[1][1];
		estimatedParametersOriginal[5][0] = H2[1][2];
		estimatedParametersOriginal[6][0] = H2[2][0];
		estimatedParametersOriginal[7][0] = H2[2][1];
		projW = H2[2][2];
		H2 = null;
		
		//unscale center
		scaledCenterX = scaledCenterX / scale;
		scaledCenterY = scaledCenterY / scale;
		scaledRadius = scaledRadius / scale;
		estimatedParametersOriginal[8][0] = leftVector[8][0] / scale;
		estimatedParametersOriginal[9][0] = leftVector[9][0] / scale;
		estimatedParametersOriginal[10][0] = leftVector[10][0];
		estimatedParametersOriginal[11][0] = leftVector[11][0];
		
		// The RMS is measured on the unscaled input points and returned in toReturn[2][0].
		double originalRMS = rmsError(sourcePoints, targetPoints, estimatedParametersOriginal);
		
		sourcePoints = null;
		targetPoints = null;
		
		double[][] toReturn = new double[3][];
		toReturn[0] = new double[RadialDistortionMath.identityCoeffsShort.length];
		toReturn[1] = new double[RadialDistortionMath.identityCoeffsShort.length];
		toReturn[2] = new double[1];
		
		toReturn[0][0] = estimatedParametersOriginal[8][0];
		toReturn[0][1] = estimatedParametersOriginal[9][0];
		toReturn[0][2] = scaledRadius;
		toReturn[0][3] = 1 - estimatedParametersOriginal[10][0] - estimatedParametersOriginal[11][0];//baseScale
		toReturn[0][4] = 0;
		toReturn[0][5] = estimatedParametersOriginal[10][0];
		toReturn[0][6] = 0;
		toReturn[0][7] = estimatedParametersOriginal[11][0];
		toReturn[0][8] = 0;
		toReturn[0][9] = 0;
		toReturn[0][10] = 0;
		toReturn[0][11] = 0;
		toReturn[2][0] = originalRMS;

		estimatedParametersOriginal = null;
		sourceNormalizedPoints = null;
		targetNormalizedPoints = null;
		return toReturn;
		
	}//end computeModel()
	
	//RMS distance between the projected source points and the target points
	private double rmsError(double[][] D, double[][] X, double[][] leftVector) {

		double rX, rY, sumD = 0.0;
		int npts = 0;

		for (int i = 0; i < D.length; i ++) {

			for (int j = 0; j < D[i].length; j ++) {

				projectPoint(i, D, leftVector);
				rX = X[i][0] - projected[0];
				rY = X[i][1] - projected[1];
				sumD += rX * rX + rY * rY;

			}//end loop through points

			npts += D[i].length;

		}//end loop through fitted points

		return Math.sqrt(sumD / npts);

	}//end rmsError(double[][] , double[][] , double[][] )
	
	/**
	 * Half the squared residual sum, with each point counted once.
	 */
	private double costValue(double[][] D, double[][] X, double[][] leftVector) {

		double r, cost = 0.0;

		for (int i = 0; i < D.length; i ++) {

			for (int j = 0; j < D[i].length; j ++) {

				projectPoint(i, D, leftVector);
				r = X[i][0] - projected[0];
				cost += r * r / D[i].length;
				r = X[i][1] - projected[1];
				cost += r * r / D[i].length;

			}//end loop through points

		}//end loop through fitted points

		return 0.5 * cost;

	}//end costValue(double[][] double[][] , double[][] )
	
	//Fill Jacobian using finite differences.
	private void fillJacobian(int index, int param, int point, double[][] D, double[][] leftVector) {
		
		if (param < numUnknowns) {

			double h = leftVector[param][0] * 1.0e-5;
			if (h == 0.0) {h = 1.0e-5;}

			double param_ref = leftVector[param][0];

			// leftVector is modified in place and must be restored at the end. The call also
			// overwrites the shared scratch fields, so calls must not interleave.
			leftVector[param][0] += h;
			projectPoint(point, D, leftVector);

			plusX = projected[0];
			plusY = projected[1];

			leftVector[param][0] = param_ref - h;
			projectPoint(point, D, leftVector);

			minusX = projected[0];
			minusY = projected[1];

			jacobian[index][param] = (plusX - minusX) / (2.0 * h);
			jacobian[index + 1][param] = (plusY - minusY) / (2.0 * h);

			leftVector[param][0] = param_ref;

		}//end if(parameter is fitted)

	}//end fill Jacobian
	
	/**
	 * The result goes into the shared projected field and is overwritten by the next call, so
	 * callers read it immediately. A zero projDenom yields Inf or NaN.
	 */
	private void projectPoint(int i, double[][] D, double[][] leftVector) {

		//Compute distortion
		baseScale = unitScale - leftVector[10][0] - leftVector[11][0];
		dx = D[i][0] - leftVector[8][0];
		dy = D[i][1] - leftVector[9][0];
		radius = Math.sqrt((dx * dx) + (dy * dy));
		radius /= scaledRadius;
		radialTerm1 = leftVector[10][0] * radius * radius;
		radialTerm2 = leftVector[11][0] * radius * radius * radius * radius;
		radialFactor = baseScale + radialTerm1 + radialTerm2;
		undistortedX = (radialFactor * dx) + leftVector[8][0];
		undistortedY = (radialFactor * dy) + leftVector[9][0];
		projDenom = (leftVector[6][0] * undistortedX) + (leftVector[7][0] * undistortedY) + projW;
		projected[0] = ((leftVector[0][0] * undistortedX) + (leftVector[1][0] * undistortedY) + leftVector[2][0]) / projDenom;
		projected[1] = ((leftVector[3][0] * undistortedX) + (leftVector[4][0] * undistortedY) + leftVector[5][0]) / projDenom;

	}//end projectPoint(int, double[][] , double[][] )
	
	@Override
	public void done() {
		
		jacobian = null;
		residuals = null;
		jacobianT = null;
		gradient = null;
		gradientT = null;
		normalEq = null;
		hessian = null;
		denominator = null;
		step = null;
		hessianInverse = null;
		scaledStep = null;
		negatedStep = null;
		stepDiff = null;
		stepT = null;
		gradDot = null;
		curvatureTerm = null;
		candidate = null;
		
	}//end done()
	
	@Override
	protected Object doInBackground() {
		
		return computeModel();
		
	}//end doInBackground()

}//end class DistortionModelFitter
