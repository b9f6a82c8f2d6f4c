package com.dalrivio.registrationMultipleView;

import com.dalrivio.algebra.MatrixOperations;
import com.dalrivio.algebra.MatrixUtils2;
import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;
import com.dalrivio.registration.RegistrationPanel;
import com.dalrivio.registrationDistortionModelling.DistortionMath;
import com.dalrivio.registrationDistortionModellingRadialModel.RadialDistortionMath;
import com.dalrivio.transformations.HomographyEstimator;

import javax.swing.SwingWorker;

import org.ejml.data.SingularMatrixException;
import org.ejml.simple.SimpleMatrix;

/*
 * Simultaneous fit of a radial distortion model over several images:
 *      - 2 global radial distortion terms (k1, k2), applied around the center of the target points
 *      - per image 2 radial distortion terms and a projective homography (8 entries,
 *        the last entry of the 3x3 matrix is kept fixed during the fit)
 * 
 * The parameters are found with a trust region least-squares minimisation of the point
 * residuals, blending the steepest descent step and the Gauss-Newton step.
 * 
 * Points are scaled by the inverse mean distance to the image center during the fit,
 * the resulting parameters are scaled back to the input coordinates afterwards.
 */
public class ProjectiveDistortionRegistrationWorker extends SwingWorker {

	private String consoleString;
	private double[][][] referencePoints; 	    	// control points per image
	private double[][][] targetPoints;  	    	// points in the same order as the control points, so targetPoints[i] belong to referencePoints[i]
	private int referenceWidth, referenceHeight;
	private int[] frameWidths, frameHeights;			// per image width and height, halved for the center of the radial model
	private double damping = 0.001; 				// trust region radius
	private final double unitScale = 1.0;
	private int nrOfParameters; 					// = 2 + nrOfImages * paramsPerImage
	private int paramsPerImage; 					// 2 radial distortion terms + 8 homography entries
	private double[][] residuals;   	 			// residuals [2 * points][1]
	private double[][] jacobian;  	 				// Jacobian [2 * points][parameters]
	private double[][] JT;  						// transpose of Jacobian
	private double[][] gradient;  	 				// JT * residuals, [parameters][1]
	private double[][] gradientT; 	 				// gradient transposed [1][parameters]
	private double[][] gradientNormSq; 	 			// norm^2(gradient) [1][1]
	private double[][] JJT; 	 					// [parameters][parameters]
	private double[][] eTJJTe; 	 					// [1][1]
	private double[][] steepestStep; 	 			// steepest descent step, [parameters][1]
	private double[][] inverseJJT; 	 				// inverse of JJT, null if it could not be inverted
	private double[][] step;	 					// step taken, [parameters][1]
	private double[][] newtonStep; 	 				// Gauss-Newton step, [parameters][1]
	private double[][] stepDifference;				// newtonStep - steepestStep, [parameters][1]
	private double[][] stepT;						// step transposed [1][parameters]
	private double[][] pr;							// linear part of the predicted reduction [1][1]
	private double[][] changeJacobian;				// quadratic part of the predicted reduction [1][1]
	private double[][] paramTrial;					// new parameter trial values
	private double x_p, y_p, x_m, y_m;				// model point for parameter + delta and parameter - delta
	private double[] p_y = new double[2];			// model prediction of the target point
	private double targetOffsetX, targetOffsetY;	// target point relative to the global center
	private double sourceOffsetX, sourceOffsetY;	// reference point relative to the image center
	private double globalBase, imageBase;			// 1 - k1 - k2
	private double globalR2Term, globalR4Term;
	private double imageR2Term, imageR4Term;
	private double imageFactor, globalFactor;		// radial scale factors
	private double imageRadius, globalRadius;		// normalized distances to the center
	private double correctedX, correctedY;			// reference point after the image radial correction
	private double homogeneousW;
	private double[] xmeans, ymeans, ydiagonals;	// per image center and normalization distance
	private double x_mean, y_mean, diagonal;		// global center and normalization distance
	private double[] h33;							// last entry of each homography
	private static final String consoleStartString = "4) REGISTER: normal registration: projective DDC: reference  simple model: ";
	
	/**
	 * Arrays are stored as given, and runRegistration clears the two point fields at the end.
	 */
	public ProjectiveDistortionRegistrationWorker(double[][][] referencePoints, double[][][] targetPoints, int[] frameWidths, int[] frameHeights, int referenceWidth, int referenceHeight) {
		
		this.referencePoints = referencePoints;
		this.targetPoints = targetPoints;
		this.referenceWidth = referenceWidth;
		this.referenceHeight = referenceHeight;
		this.frameWidths = frameWidths;
		this.frameHeights = frameHeights;
	}
	
	protected Object[] runRegistration() {
		
		consoleString = consoleStartString + "starting calculation... ";
		ConsolePanel.writeLine(consoleString);
		if (RegistrationPanel.progressMonitor != null) {
			RegistrationPanel.progressMonitor.updateConsole("writeLineToConsoleString", 0, 0, consoleString, null, 0, 0);
		}
		
		int nrOfImages = referencePoints.length;
		int k = 0; // total number of points
		for (int j = 0; j < referencePoints.length; j++) {
			k += referencePoints[j].length;
			// Any image with fewer than 7 points ends the run with the identity coefficients and
			// 99999.0 as RMS.
			if (referencePoints[j].length < 7) {
				return new Object[] { RadialDistortionMath.identityCoeffsShort, 99999.0 };
			}
		}
		this.paramsPerImage = 10; // 2 radial distortion terms + 8 homography entries
		int g = 2; // global: 2 radial distortion parameters
		nrOfParameters = nrOfImages * this.paramsPerImage + g; // number of unknowns
		// The fit needs more points than unknowns. Example: 3 images give 3 * 10 + 2 = 32
		// unknowns, so at least 33 points in total. No images gives k = 0 and 2 unknowns, which
		// also ends here.
		if (k <= nrOfParameters) {
			return new Object[] { RadialDistortionMath.identityCoeffsShort, 99999.0 };
		}
		double[][] p = new double[nrOfParameters][1];

		// scale from the mean distance of the target points to the image center
		double[] middle = DistortionMath.halfSize(referenceWidth, referenceHeight);
		// Example: a mean distance of 1000 pixels gives scale 0.001, so fitted coordinates are
		// near 1.
		double scale = unitScale / DistortionMath.meanDistanceNested(targetPoints, middle);

		// homogeneous transformation matrix for the scaling
		double[][] S = new double[3][3];
		S[0][0] = scale;
		S[1][1] = scale;
		S[2][2] = 1.0;
		S[0][2] = 0;
		S[1][2] = 0;
		SimpleMatrix SMatrix = new SimpleMatrix(S);

		// scale the reference points of each image
		double[][][] referencePointsScaledHomogeneous = new double[referencePoints.length][][];
		double[][][] referencePointsScaled = new double[referencePoints.length][][];
		for (int i = 0; i < referencePoints.length; i++) {
			referencePointsScaledHomogeneous[i] = new double[referencePoints[i].length][3];
			for (int ii = 0; ii < referencePoints[i].length; ii++) {
				referencePointsScaledHomogeneous[i][ii][0] = referencePoints[i][ii][0];
				referencePointsScaledHomogeneous[i][ii][1] = referencePoints[i][ii][1];
				referencePointsScaledHomogeneous[i][ii][2] = 1.0;
			}
			referencePointsScaled[i] = MatrixUtils2.multiplyRowsByMatrix(S, referencePointsScaledHomogeneous[i]);
		}
		referencePointsScaledHomogeneous = null;

		// same scaling, inverted afterwards to transform the homographies back to pixel coordinates
		double[][] Sinv = new double[3][3];
		Sinv[0][0] = scale;
		Sinv[1][1] = scale;
		Sinv[2][2] = 1.0;
		Sinv[0][2] = 0;
		Sinv[1][2] = 0;
		SimpleMatrix SinvMatrix = new SimpleMatrix(Sinv);
		try {
			SinvMatrix = SinvMatrix.invert();
		}
		catch (SingularMatrixException e) {
			// Callers receive null here, and also when the homography estimate fails or the run is
			// cancelled.
			return null;
		}

		// scale the target points of each image
		double[][][] targetPointsScaledHomogeneous = new double[targetPoints.length][][];
		double[][][] targetPointsScaled = new double[targetPoints.length][][];
		for (int i = 0; i < targetPoints.length; i++) {
			targetPointsScaledHomogeneous[i] = new double[targetPoints[i].length][3];
			// Bounded by the reference count, so targetPoints[i] must have at least as many
			// entries as referencePoints[i].
			for (int ii = 0; ii < referencePoints[i].length; ii++) {
				targetPointsScaledHomogeneous[i][ii][0] = targetPoints[i][ii][0];
				targetPointsScaledHomogeneous[i][ii][1] = targetPoints[i][ii][1];
				targetPointsScaledHomogeneous[i][ii][2] = 1.0;
			}
			// The Sinv array still holds the forward scale; only SinvMatrix was inverted, so
			// target points get the same scaling as the reference points.
			targetPointsScaled[i] = MatrixUtils2.multiplyRowsByMatrix(Sinv, targetPointsScaledHomogeneous[i]);
		}
		targetPointsScaledHomogeneous = null;

		// centers and normalization distances in scaled coordinates
		x_mean = scale * middle[0];
		y_mean = scale * middle[1];
		diagonal = scale * DistortionMath.halfDiagonal(referenceWidth, referenceHeight);
		xmeans = new double[referencePoints.length];
		ymeans = new double[referencePoints.length];
		ydiagonals = new double[referencePoints.length];
		for (int i = 0; i < referencePoints.length; i++) {
			double[] imageMiddle = DistortionMath.halfSize(frameWidths[i], frameHeights[i]);
			xmeans[i] = scale * imageMiddle[0];
			ymeans[i] = scale * imageMiddle[1];
			imageMiddle = null;
			ydiagonals[i] = scale * DistortionMath.halfDiagonal(frameWidths[i], frameHeights[i]);
		}

		// Opposite signs make the base exactly 1.0 (1 - 0.00001 + 0.00001), so the start radial
		// factor is 1 at radius 0 and at radius 1.
		p[0][0] = 0.00001;      // global radial distortion k1
		p[1][0] = -0.00001;     // global radial distortion k2
		
		// Parameter layout: indices 0 and 1 are global, and image i owns 2 + 10i to 11 + 10i: two
		// radial terms, then H row by row without H[2][2]. Example: image 1 uses indices 12 to 21.
		for (int i = 0; i < referencePointsScaled.length; i++) {
			p[2 + i * paramsPerImage][0] = 0.00001; // radial distortion k1
			p[3 + i * paramsPerImage][0] = -0.00001; // radial distortion k2		
		}
		
		// compute start homography
		h33 = new double[referencePointsScaled.length];
		globalBase = 1.0 - p[0][0] - p[1][0];

		double[][] H = new double[3][3];
		double[] A = new double[8];
		for (int i = 0; i < referencePointsScaled.length; i++) {

			imageBase = 1.0 - p[2 + i * paramsPerImage][0] - p[3 + i * paramsPerImage][0];

			double[][] p_x_h = new double[referencePointsScaled[i].length][2];
			double[][] p_y_m = new double[targetPointsScaled[i].length][2];

			for (int jj = 0; jj < referencePointsScaled[i].length; jj++) {

				sourceOffsetX = referencePointsScaled[i][jj][0] - xmeans[i];
				sourceOffsetY = referencePointsScaled[i][jj][1] - ymeans[i];
				imageRadius = Math.sqrt(sourceOffsetX * sourceOffsetX + sourceOffsetY * sourceOffsetY) / ydiagonals[i];
				imageR2Term = p[2 + i * paramsPerImage][0] * imageRadius * imageRadius;
				imageR4Term = p[3 + i * paramsPerImage][0] * imageRadius * imageRadius * imageRadius * imageRadius;
				imageFactor = imageBase + imageR2Term + imageR4Term;
				p_x_h[jj][0] = imageFactor * sourceOffsetX + xmeans[i];
				p_x_h[jj][1] = imageFactor * sourceOffsetY + ymeans[i];

				targetOffsetX = targetPointsScaled[i][jj][0] - x_mean;
				targetOffsetY = targetPointsScaled[i][jj][1] - y_mean;
				globalRadius = Math.sqrt(targetOffsetX * targetOffsetX + targetOffsetY * targetOffsetY) / diagonal;
				globalR2Term = p[0][0] * globalRadius * globalRadius;
				globalR4Term = p[1][0] * globalRadius * globalRadius * globalRadius * globalRadius;
				globalFactor = globalBase + globalR2Term + globalR4Term;
				p_y_m[jj][0] = globalFactor * targetOffsetX + x_mean;
				p_y_m[jj][1] = globalFactor * targetOffsetY + y_mean;
			}
			
			if (!HomographyEstimator.estimateHomography(p_x_h, p_y_m, H, null, null, null, A)) {
				return null;
			}
			p_x_h = null;
			p_y_m = null;

			p[4 + i * paramsPerImage][0] = H[0][0];
			p[5 + i * paramsPerImage][0] = H[0][1];
			p[6 + i * paramsPerImage][0] = H[0][2];
			p[7 + i * paramsPerImage][0] = H[1][0];
			p[8 + i * paramsPerImage][0] = H[1][1];
			p[9 + i * paramsPerImage][0] = H[1][2];
			p[10 + i * paramsPerImage][0] = H[2][0];
			p[11 + i * paramsPerImage][0] = H[2][1];
			// H[2][2] is not a parameter; holding it fixed removes the free overall scale of the
			// homography.
			h33[i] = H[2][2]; // kept fixed during the fit, all in the scaled coordinate system
		}
		H = null;
		A = null;
		double oldRMS = computeRmsError(referencePointsScaled, targetPointsScaled, p);
		// Dividing by scale reports the RMS in pixels.
		consoleString = consoleStartString + "initial RMS " + AstroPixelProcessor.rmsFormat.format(oldRMS / scale);
		ConsolePanel.writeLine(consoleString);
		if (RegistrationPanel.progressMonitor != null) {
			RegistrationPanel.progressMonitor.updateConsole("writeLineToConsoleString", 0, 0, consoleString, null, 0, 0);
		}

		double newRMS = oldRMS;

		if (this.isCancelled()) return null;
		// At most 10000 outer iterations; normal exits are the relative RMS test and the minimum
		// trust region.
		mainloop:
		for (int iterations = 0; iterations < 10000; iterations++) {

			if (this.isCancelled()) return null;
			
			double oldRMS2 = newRMS;
			int startkj = 0;

			// compute residuals = {x_target} - model(x_ref)
			residuals = new double[k * 2][1];
			for (int i = 0; i < referencePointsScaled.length; i++) { // image
				for (int jj = 0; jj < referencePointsScaled[i].length; jj++) { // point
					projectPoint(i, jj, referencePointsScaled, targetPointsScaled, p);
					residuals[(startkj + jj) * 2][0] = targetPointsScaled[i][jj][0] - p_y[0];
					residuals[(startkj + jj) * 2 + 1][0] = targetPointsScaled[i][jj][1] - p_y[1];
				}
				startkj += referencePointsScaled[i].length;
			}
			
			if (this.isCancelled()) return null;
			
			// numerical Jacobian: global parameters and the parameters of the point's own image
			jacobian = new double[k * 2][nrOfParameters];
			startkj = 0;
			for (int i = 0; i < referencePointsScaled.length; i++) { // image
				if (this.isCancelled()) return null;
				for (int jj = 0; jj < referencePointsScaled[i].length; jj++) { // point
					int kj = (startkj + jj) * 2;
					for (int nn = 0; nn < g; nn++) {
						fillJacobian(kj, nn, i, jj, referencePointsScaled, targetPointsScaled, p);
					}
					for (int nn = 0; nn < this.paramsPerImage; nn++) {
						fillJacobian(kj, g + nn + i * this.paramsPerImage, i, jj, referencePointsScaled, targetPointsScaled, p);
					}
				}
				startkj += referencePointsScaled[i].length;
			}
			
			if (this.isCancelled()) return null;
			
			// steepest descent step
			JT = MatrixUtils2.transpose(jacobian);
			gradient = MatrixOperations.multiplyChecked(JT, residuals, null, false, false, true);
			gradientT = MatrixUtils2.transpose(gradient);
			gradientNormSq = MatrixOperations.multiplyChecked(gradientT, gradient, null, false, false, true);
			JJT = MatrixOperations.multiplyChecked(jacobian, null, JT, true, false, true);
			eTJJTe = MatrixOperations.multiplyChecked(gradientT, MatrixOperations.multiplyChecked(JJT, gradient, null, false, false, true), null, false, false, true);
			steepestStep = new double[p.length][1];
			for (int i = 0; i < p.length; i++) {
				// Cauchy step length |g|^2 / (g^T JJT g). When that denominator is zero the
				// division gives infinity or NaN, which the next line replaces with 0.
				steepestStep[i][0] = -(gradientNormSq[0][0] / eTJJTe[0][0]) * gradient[i][0];
				if (eTJJTe[0][0] == 0) steepestStep[i][0] = 0;
			}
			double nd = DistortionMath.norm2D(steepestStep);
			boolean validInversion = true;
			// Without an inverse only the steepest descent step is used.
			inverseJJT = MatrixUtils2.invert(JJT);
			if (inverseJJT == null) {
				validInversion = false;
			}
			
			step = new double[p.length][1];
			double rho = 0;
			// Retries with a smaller trust region until the gain ratio reaches 0.25. A trial with
			// rho of at least 0.25 that does not lower the RMS halves the region and still ends
			// this loop.
			while (rho < 0.25) {

				if (validInversion) {
					newtonStep = MatrixOperations.multiplyChecked(inverseJJT, gradient, null, false, false, true);
					for (int i = 0; i < p.length; i++) {
						newtonStep[i][0] = -newtonStep[i][0];
					}

					if (this.isCancelled()) return null;
					
					// Example: nd 0.004 and damping 0.001 give hi 0.25, a step of length 0.001.
					if (nd >= damping) {
						// steepest descent step cut back to the trust region
						double hi = damping / nd;
						for (int i = 0; i < p.length; i++) {
							step[i][0] = hi * steepestStep[i][0];
						}
					}
					else {
						// move from the steepest descent step towards the Gauss-Newton step
						stepDifference = new double[p.length][1];
						for (int i = 0; i < p.length; i++) {
							stepDifference[i][0] = newtonStep[i][0] - steepestStep[i][0];
						}
						double nDiff = DistortionMath.norm2D(stepDifference);
						// hi - 1 is the fraction of the way from the steepest step to the
						// Gauss-Newton step, capped at 1. Example: damping 0.003, nd 0.001, nDiff
						// 0.004 gives hi 1.5, halfway between the two.
						double hi = (damping - nd) / nDiff + 1.0;
						if (hi > 2) hi = 2;

						for (int i = 0; i < p.length; i++) {
							step[i][0] = steepestStep[i][0] + (hi - 1.0) * stepDifference[i][0];
						}
					}
				}
				else {
					
					if (this.isCancelled()) return null;
					
					if (nd >= damping) {
						double hi = damping / nd;
						for (int i = 0; i < p.length; i++) {
							step[i][0] = hi * steepestStep[i][0];
						}
					}
					else {
						double hi = 1;
						for (int i = 0; i < p.length; i++) {
							step[i][0] = hi * steepestStep[i][0];
						}
					}
				}

				// predicted reduction of the cost for this step
				stepT = MatrixUtils2.transpose(step);
				pr = MatrixOperations.multiplyChecked(stepT, gradient, null, false, false, true);
				changeJacobian = MatrixOperations.multiplyChecked(stepT, MatrixOperations.multiplyChecked(JJT, step, null, false, false, true), null, false, false, true);
				// Predicted reduction from the quadratic model, -(step . gradient) - 0.5 * step^T
				// JJT step, in the same half sum of squares units as computeCost.
				double prr = -pr[0][0] - 0.5 * changeJacobian[0][0];
				
				paramTrial = new double[p.length][p[0].length];
				for (int i = 0; i < step.length; i++) {
					paramTrial[i][0] = p[i][0] - step[i][0];
				}

				if (this.isCancelled()) return null;
				
				// gain ratio of actual versus predicted reduction
				rho = (computeCost(referencePointsScaled, targetPointsScaled, p) - computeCost(referencePointsScaled, targetPointsScaled, paramTrial)) / prr;
				
				double rms = computeRmsError(referencePointsScaled, targetPointsScaled, paramTrial);
				// Written as negations so that a NaN rms is never accepted.
				if (!(rho < 0.25) && !(rms >= newRMS) && !Double.isNaN(rms)) { // good gain ratio and a better solution
					newRMS = rms;

					// The region doubles only on a very good gain ratio and only while below 50.
					if ((rho > 0.75) && (damping < 50)) damping = damping * 2;

					consoleString = consoleStartString + "iteration " + AstroPixelProcessor.iterationFormat.format(iterations) + " RMS " + AstroPixelProcessor.rmsFormat.format(newRMS / scale);
					if (iterations == 0) {
						ConsolePanel.writeLineAndMarkStart(consoleString);
						if (RegistrationPanel.progressMonitor != null) {
							RegistrationPanel.progressMonitor.updateConsole("writeLineToConsoleAndGetStartOfLastLineString", 0, 0, consoleString, null, 0, 0);
						}
					} else {
						ConsolePanel.replaceLastLine(consoleString);
						if (RegistrationPanel.progressMonitor != null) {
							RegistrationPanel.progressMonitor.updateConsole("replaceLastLineOfConsoleString", 0, 0, consoleString, null, 0, 0);
						}
					}

					// set new parameters
					p = paramTrial;

					// Relative RMS change between outer iterations. Example: 0.50004 to 0.5 is
					// 8e-5, which stops the fit.
					if (Math.abs((newRMS - oldRMS2) / newRMS) < 0.0001) {
						consoleString = consoleStartString + "iteration " + AstroPixelProcessor.iterationFormat.format(iterations) + " too little improvement, convergence criterium reached";
						if (iterations == 0) {
							ConsolePanel.writeLineAndMarkStart(consoleString);
							if (RegistrationPanel.progressMonitor != null) {
								RegistrationPanel.progressMonitor.updateConsole("writeLineToConsoleAndGetStartOfLastLineString", 0, 0, consoleString, null, 0, 0);
							}
						} else {
							ConsolePanel.replaceLastLine(consoleString);
							if (RegistrationPanel.progressMonitor != null) {
								RegistrationPanel.progressMonitor.updateConsole("replaceLastLineOfConsoleString", 0, 0, consoleString, null, 0, 0);
							}
						}
						break mainloop;
					}
				}
				else {
					damping = damping / 2; // shrink the trust region

					// Starting from 0.001, seven halvings give about 7.8e-6, which stops the fit.
					if (damping < 0.00001) {
						consoleString = consoleStartString + "iteration " + AstroPixelProcessor.iterationFormat.format(iterations) + " stepsize too small, convergence criterium reached";
						if (iterations == 0) {
							ConsolePanel.writeLineAndMarkStart(consoleString);
							if (RegistrationPanel.progressMonitor != null) {
								RegistrationPanel.progressMonitor.updateConsole("writeLineToConsoleAndGetStartOfLastLineString", 0, 0, consoleString, null, 0, 0);
							}
						} else {
							ConsolePanel.replaceLastLine(consoleString);
							if (RegistrationPanel.progressMonitor != null) {
								RegistrationPanel.progressMonitor.updateConsole("replaceLastLineOfConsoleString", 0, 0, consoleString, null, 0, 0);
							}
						}
						break mainloop;
					}
				}
			}
		}
		
		double[][] paramFinal = new double[p.length][1];
		
		// centers and normalization distances back to unscaled coordinates
		x_mean = x_mean / scale;
		y_mean = y_mean / scale;
		diagonal = diagonal / scale;
		for (int i = 0; i < referencePointsScaled.length; i++) {
			xmeans[i] = xmeans[i] / scale;
			ymeans[i] = ymeans[i] / scale;
			ydiagonals[i] = ydiagonals[i] / scale;
		}
	
		paramFinal[0][0] = p[0][0];
		paramFinal[1][0] = p[1][0];
		
		for (int i = 0; i < referencePointsScaled.length; i++) {
			paramFinal[2 + i * paramsPerImage][0] = p[2 + i * paramsPerImage][0];
			paramFinal[3 + i * paramsPerImage][0] = p[3 + i * paramsPerImage][0];

			// current homography (scaled coordinate system)
			H = new double[3][3];
			H[0][0] = p[4 + i * paramsPerImage][0];
			H[0][1] = p[5 + i * paramsPerImage][0];
			H[0][2] = p[6 + i * paramsPerImage][0];
			H[1][0] = p[7 + i * paramsPerImage][0];
			H[1][1] = p[8 + i * paramsPerImage][0];
			H[1][2] = p[9 + i * paramsPerImage][0];
			H[2][0] = p[10 + i * paramsPerImage][0];
			H[2][1] = p[11 + i * paramsPerImage][0];
			H[2][2] = h33[i];

			// transform from scaled to normal coordinate system
			SimpleMatrix HMatrix = new SimpleMatrix(H);
			// Conjugating with the scaling, S^-1 * H * S, turns a homography fitted on scaled
			// points into one for pixel coordinates, because a pixel point x enters the fit as S *
			// x.
			SimpleMatrix HMatrixFinal = SinvMatrix.mult(HMatrix).mult(SMatrix);
			double[][] Hfinal = MatrixUtils2.toDoubleArray2D(HMatrixFinal);

			// put back into the flattened homography
			paramFinal[4 + i * paramsPerImage][0] = Hfinal[0][0]; 
			paramFinal[5 + i * paramsPerImage][0] = Hfinal[0][1]; 
			paramFinal[6 + i * paramsPerImage][0] = Hfinal[0][2]; 
			paramFinal[7 + i * paramsPerImage][0] = Hfinal[1][0]; 
			paramFinal[8 + i * paramsPerImage][0] = Hfinal[1][1]; 
			paramFinal[9 + i * paramsPerImage][0] = Hfinal[1][2]; 
			paramFinal[10 + i * paramsPerImage][0] = Hfinal[2][0]; 
			paramFinal[11 + i * paramsPerImage][0] = Hfinal[2][1];
			
			// The bottom right entry is unchanged by this conjugation, since S and its inverse
			// both hold 1.0 there, so projectPoint still sees the fixed h33 when it evaluates
			// paramFinal.
			h33[i] = Hfinal[2][2];
			Hfinal = null; 
		}
		
		SinvMatrix = null;
		SMatrix = null;
		
		// rms error of the unscaled parameter vector on the original points
		double tempRms = computeRmsError(referencePoints, targetPoints, paramFinal);
		consoleString = consoleStartString + "final RMS " + AstroPixelProcessor.rmsFormat.format(tempRms);
		ConsolePanel.writeLine(consoleString);
		if (RegistrationPanel.progressMonitor != null) {
			RegistrationPanel.progressMonitor.updateConsole("writeLineToConsoleString", 0, 0, consoleString, null, 0, 0);
		}
		
		referencePoints = null;
		targetPoints = null;
		
		// Only the global radial model is returned; per image radial terms and homographies are
		// dropped. Index 3 equals globalBase for the final k1 and k2.
		double[] deCoefficients = new double[RadialDistortionMath.identityCoeffsShort.length];
		deCoefficients[0] = x_mean;
		deCoefficients[1] = y_mean;
		deCoefficients[2] = diagonal;
		deCoefficients[3] = 1.0 - paramFinal[0][0] - paramFinal[1][0]; // radial base coefficient
		deCoefficients[4] = 0;
		deCoefficients[5] = paramFinal[0][0];
		deCoefficients[6] = 0;
		deCoefficients[7] = paramFinal[1][0];
		deCoefficients[8] = 0;
		deCoefficients[9] = 0;
		deCoefficients[10] = 0;
		deCoefficients[11] = 0;
		paramFinal = null;
		
		// Result is {coefficients, RMS in pixels}.
		return new Object[] { deCoefficients, tempRms };
	}
	
	// root mean square of the point residuals
	private double computeRmsError(double[][][] p_x_h, double[][][] p_y_m, double[][] p) {
		
		double rms_total = 0;
		int rows = 0;
		
		for (int i = 0; i < p_x_h.length; i++) {
			for (int ii = 0; ii < p_x_h[i].length; ii++) {
				projectPoint(i, ii, p_x_h, p_y_m, p);
				double dx = p_y_m[i][ii][0] - p_y[0];
				double dy = p_y_m[i][ii][1] - p_y[1];
				rms_total += (dx * dx + dy * dy);
			}
			rows += p_x_h[i].length;
		}
		// rows is never zero here, because empty inputs end the run earlier.
		return Math.sqrt(rms_total / rows);		
	}
	
	// half the sum of squared residuals
	private double computeCost(double[][][] p_x_h, double[][][] p_y_m, double[][] p) {
		
		double sum = 0;
		for (int i = 0; i < p_x_h.length; i++) {
			for (int ii = 0; ii < p_x_h[i].length; ii++) {
				projectPoint(i, ii, p_x_h, p_y_m, p);
				double dx = p_y_m[i][ii][0] - p_y[0];
				double dy = p_y_m[i][ii][1] - p_y[1];
				sum = sum + dx * dx + dy * dy;
			}
		}
		// Half the sum of squares matches a gradient of J^T * residuals.
		return (0.5 * sum);
	}
	
	// central difference derivative of the model point for parameter n, stored in rows kj and kj + 1
	private void fillJacobian(int kj, int n, int i, int jj, double[][][] p_x_h, double[][][] p_y_m, double[][] p) {
		
		// Indices at or above nrOfParameters leave the Jacobian untouched.
		if (n < nrOfParameters) { 
			// Relative delta of 1e-5, or 1e-5 absolute for a zero parameter. Example: p = 2.0
			// gives 2e-5. A negative parameter gives a negative delta, which the division by 2 *
			// moving absorbs.
			double moving = p[n][0] * 0.00001;
			if (moving == 0) moving = 0.00001;
			
			double originalPN = p[n][0];
			
			// parameter increased
			p[n][0] = p[n][0] + moving;
			projectPoint(i, jj, p_x_h, p_y_m, p);
			x_p = p_y[0];
			y_p = p_y[1];

			// parameter decreased
			p[n][0] = originalPN - moving;
			projectPoint(i, jj, p_x_h, p_y_m, p);
			x_m = p_y[0];
			y_m = p_y[1];

			jacobian[kj][n] = (x_p - x_m) / (2 * moving);
			jacobian[kj + 1][n] = (y_p - y_m) / (2 * moving);

			// p is the caller's live vector, so the original value must be restored.
			p[n][0] = originalPN;
		}		
	}
		
	// model prediction of target point jj of image i, stored in p_y
	private void projectPoint(int i, int jj, double[][][] p_x_h, double[][][] p_y_m, double[][] p) {
		
		globalBase = 1.0 - p[0][0] - p[1][0];
		imageBase = 1.0 - p[2 + i * paramsPerImage][0] - p[3 + i * paramsPerImage][0];
		
		// radial correction of the reference point around the image center
		sourceOffsetX = p_x_h[i][jj][0] - xmeans[i];
		sourceOffsetY = p_x_h[i][jj][1] - ymeans[i];
		imageRadius = Math.sqrt(sourceOffsetX * sourceOffsetX + sourceOffsetY * sourceOffsetY) / ydiagonals[i];
		imageR2Term = p[2 + i * paramsPerImage][0] * imageRadius * imageRadius;
		imageR4Term = p[3 + i * paramsPerImage][0] * imageRadius * imageRadius * imageRadius * imageRadius;
		imageFactor = imageBase + imageR2Term + imageR4Term;
		correctedX = imageFactor * sourceOffsetX + xmeans[i];
		correctedY = imageFactor * sourceOffsetY + ymeans[i];
		
		// global radial factor at the target point
		targetOffsetX = p_y_m[i][jj][0] - x_mean;
		targetOffsetY = p_y_m[i][jj][1] - y_mean;
		globalRadius = Math.sqrt(targetOffsetX * targetOffsetX + targetOffsetY * targetOffsetY) / diagonal;
		globalR2Term = p[0][0] * globalRadius * globalRadius;
		globalR4Term = p[1][0] * globalRadius * globalRadius * globalRadius * globalRadius;
		globalFactor = globalBase + globalR2Term + globalR4Term;
		
		// homography, back to Cartesian coordinates and removal of the global radial factor
		homogeneousW = p[10 + i * paramsPerImage][0] * correctedX + p[11 + i * paramsPerImage][0] * correctedY + h33[i];
		p_y[0] = ((p[4 + i * paramsPerImage][0] * correctedX + p[5 + i * paramsPerImage][0] * correctedY + p[6 + i * paramsPerImage][0]) / homogeneousW - x_mean) / globalFactor + x_mean;
		p_y[1] = ((p[7 + i * paramsPerImage][0] * correctedX + p[8 + i * paramsPerImage][0] * correctedY + p[9 + i * paramsPerImage][0]) / homogeneousW - y_mean) / globalFactor + y_mean;
	}
	
	@Override
    public void done() {

		// Releases the work matrices once the background run has finished.
		jacobian = null;
		residuals = null;
		JT = null;
		gradient = null;
		gradientT = null;
		gradientNormSq = null;
		JJT = null;
		eTJJTe = null;
		steepestStep = null;
		inverseJJT = null;
		step = null;
		newtonStep = null;
		stepDifference = null;
		stepT = null;
		pr = null;
		changeJacobian = null;
		paramTrial = null;
    }

	@Override
	protected Object doInBackground() {

		return runRegistration();
	}	
}
