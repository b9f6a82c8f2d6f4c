/*
 * Fits a vignetting model to brightness samples on a SwingWorker thread, with doInBackground
 * running fitModel. The model's log brightness is a log level plus a linear gradient in x and y,
 * minus twice log(1 + r2/4), where r2 is a curvature times the squared distance from the fixed
 * image centre. fitModel multiplies coordinates by a factor and runs a dog-leg trust-region
 * least-squares loop on the four parameters. It then converts them back to pixel units and stores
 * the RMS, residuals, model name and summary that the getters read. Its six-entry result is the
 * beta layout that renderModelGrid and backgroundLevel take.
 */
package com.dalrivio.vignetteModelling;

import com.dalrivio.algebra.MatrixOperations;
import com.dalrivio.algebra.MatrixUtils2;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.registrationDistortionModelling.DistortionMath;
import com.dalrivio.statistics.Statistics;
import com.dalrivio.tools.NumberFormatter;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

public class KangWeissVignetteFitter3 extends SwingWorker {
	/**
	 * Assigned to modelName when fitModel completes, so getModelName returns null before that.
	 */
	protected final static String KangWeissWithoutGeometricFactorWithLinearLightPollution = "Kang-Weiss circular vignetting model without geometric factor, with linear Light Pollution";

	/**
	 * Rows of [x, y, brightness] in pixel coordinates; fitModel takes the log of brightness, so
	 * zero gives -infinity and a negative value gives NaN.
	 */
	private double[][] samples;
	private int imageWidth, imageHeight;

	private double rmsResidual;
	/**
	 * Observed minus model log brightness per sample, in sample order, at pixel coordinates; null
	 * until fitModel completes.
	 */
	private double[] residuals;
	private String modelName;
	/**
	 * Only [0][0], the starting log level, and [3][0], the starting curvature in pixel units, are
	 * read.
	 */
	private double[][] initialParams;
	private String summary;

	protected KangWeissVignetteFitter3(double[][] samples, int imageWidth, int imageHeight, double[][] initParams) {
		this.samples = samples;
		this.imageWidth = imageWidth;
		this.imageHeight = imageHeight;
		this.initialParams = initParams;
	}
	protected String getModelName() {
		return modelName;
	}

	public String getSummary() {
		return summary;
	}

	/**
	 * Evaluates the model in linear brightness over the half-open box [x0, x1) by [y0, y1), with
	 * the centre at beta[4] and beta[5] as fitModel returns it. Returns {double[] values indexed x
	 * + y*width, Double min, Double max}; an empty box gives an empty array, min +infinity and max
	 * -infinity.
	 */
	public static Object[] renderModelGrid(int x0, int x1, int y0, int y1, double[][] beta) {
		Object[] results = new Object[3];
		double F, r2, minVal = Double.POSITIVE_INFINITY, maxVal = Double.NEGATIVE_INFINITY, value;
		int width, height, rowStart, index;
		height = y1 - y0;
		width = x1 - x0;
		double[] values = new double[width * height];
		for (int y = 0; y < height; y++) {
			rowStart = y * width;
			double yy = y + y0;
			double dy0 = yy - beta[5][0];
			for (int x = 0; x < width; x++) {
				index = x + rowStart;
				double xx = x + x0;
				double dx0 = xx - beta[4][0];
				F = Math.exp(beta[0][0] + beta[2][0] * xx + beta[3][0] * yy);
				r2 = beta[1][0] * dx0 * dx0 + beta[1][0] * dy0 * dy0;
				// Dividing by the squared falloff undoes the log term; for example r2 = 4 gives (1
				// + 1)^2 = 4, so the value is a quarter of F.
				value = (F / ((1 + r2 / 4) * (1 + r2 / 4)));
				values[index] = value;
				if (values[index] < minVal)
					minVal = values[index];
				if (values[index] > maxVal)
					maxVal = values[index];
			}
		}
		results[0] = values;
		results[1] = minVal;
		results[2] = maxVal;
		return results;
	}
	/**
	 * exp of the log level beta[0], the same value the summary prints as bg.
	 */
	public static double backgroundLevel(double[][] beta) {
		return Math.exp(beta[0][0]);
	}
	protected double getRmsResidual() {
		return rmsResidual;
	}
	protected double[] getResiduals() {
		return residuals;
	}

	/**
	 * Returns null when any cancellation check fires; otherwise [log level, curvature, gradX,
	 * gradY, centreX, centreY] in pixel units.
	 */
	protected double[][] fitModel() {
		// Math.min(1, 100) is 1, so progress is reported as 1 percent and this method does not
		// update it again.
		setProgress(Math.min(1, 100));
		if (isCancelled()) {
			return null;
		}

		int parameterCount = 4;
		double[][] beta = new double[parameterCount][1];

		// transform sample points into 2D array of [x, y, log brightness]
		int nSamples = samples.length;
		double[][] A = new double[nSamples][3];
		double[] brightness = new double[nSamples];
		for (int k = 0; k < nSamples; k++)
			brightness[k] = Math.log(samples[k][2]);

		double maxBrightness = Statistics.max(brightness);
		double unitRadius = Math.sqrt(2);
		double[] xy = VignetteModels.centerOf(this.imageWidth, this.imageHeight);
		// Coordinates stay multiplied by factor for the whole loop and are divided back after it,
		// so every fitted value except the log level is rescaled at the end.
		double factor = unitRadius / VignetteModels.maxRadius(A, xy);
		for (int k = 0; k < nSamples; k++) {
			A[k][0] = samples[k][0] * factor;
			A[k][1] = samples[k][1] * factor;
			A[k][2] = Math.log(samples[k][2]);
		}
		// Column 2 of A holds log brightness, so the starting level must already be a log level.
		double initialLevel = this.initialParams[0][0];
		beta[0][0] = initialLevel;
		double minBrightness = Statistics.min(brightness);

		// weights from the normalised log brightness of each sample
		double[][] sigma = new double[nSamples][nSamples];
		for (int i = 0; i < nSamples; i++) {
			sigma[i][i] = Math.pow((1 - ((brightness[i] - minBrightness) / (maxBrightness - minBrightness))), 2);
		}

		double x0 = xy[0] * factor;
		double y0 = xy[1] * factor;
		// r2 = curvature * d^2 must not change when distances are multiplied by factor, so
		// curvature is divided by factor squared; factor 0.001 turns a pixel curvature of 2e-6
		// into 2.
		double initialCurvature = this.initialParams[3][0] / (factor * factor);
		beta[1][0] = initialCurvature;
		// A nonzero start makes the relative Jacobian step 1e-10 rather than the 1e-8 fallback.
		beta[2][0] = 0.00001;
		beta[3][0] = 0.00001;
		double rms = actualRMS(A, beta, x0, y0);
		// trust region radius
		double lamda = 0.001;
		// The loop also stops when an accepted step changes the RMS by less than 1e-5 relatively,
		// or when poor steps push the radius below 1e-10; from 0.001 that takes 24 halvings with
		// no doubling between.
		for (int iter = 0; iter < 10000; iter++) {
			double oldRms = rms;
			double[][] residualVector = new double[nSamples][1];
			for (int i = 0; i < nSamples; i++) {
				double xx = A[i][0] - x0;
				double yy = A[i][1] - y0;
				double r2 = beta[1][0] * xx * xx + beta[1][0] * yy * yy;
				// Residuals, observed minus model, in log space.
				residualVector[i][0] = A[i][2]
						- (beta[0][0] + beta[2][0] * A[i][0] + beta[3][0] * A[i][1] + Math.log(1 / ((1 + r2 / 4) * (1 + r2 / 4))));
			}

			// Jacobian by central differences, [sample index][parameter index]
			double[][] J = new double[nSamples][parameterCount];
			// Each entry is a derivative of the model, not of the residual, so J^T r below points
			// downhill for half the sum of squares. The level and gradient columns are linear, so
			// their differences give 1, x and y up to rounding.
			for (int i = 0; i < nSamples; i++) {
				double xx = A[i][0] - x0;
				double yy = A[i][1] - y0;
				double r2 = beta[1][0] * xx * xx + beta[1][0] * yy * yy;
				double F = 1 / ((1 + r2 / 4) * (1 + r2 / 4));

				// Steps are 1e-5 of the current parameter; a parameter at exactly zero falls back
				// to 1e-5 of the starting level here, and to 1e-8 for the gradients.
				double dLevel = beta[0][0] * 0.00001;
				if (dLevel == 0)
					dLevel = 0.00001 * initialLevel;
				double levelPlus = beta[0][0] + dLevel + beta[2][0] * A[i][0] + beta[3][0] * A[i][1] + Math.log(F);
				double levelMinus = beta[0][0] - dLevel + beta[2][0] * A[i][0] + beta[3][0] * A[i][1] + Math.log(F);
				J[i][0] = (levelPlus - levelMinus) / (2 * dLevel);

				double dgradSquared = beta[1][0] * 0.00001;
				if (dgradSquared == 0)
					dgradSquared = 0.00001 * initialCurvature;
				double r2Plus = (beta[1][0] + dgradSquared) * xx * xx + (beta[1][0] + dgradSquared) * yy * yy;
				double gradPlus = beta[0][0] + beta[2][0] * A[i][0] + beta[3][0] * A[i][1]
						+ Math.log(1 / ((1 + r2Plus / 4) * (1 + r2Plus / 4)));
				double r2Minus = (beta[1][0] - dgradSquared) * xx * xx + (beta[1][0] - dgradSquared) * yy * yy;
				double gradMinus = beta[0][0] + beta[2][0] * A[i][0] + beta[3][0] * A[i][1]
						+ Math.log(1 / ((1 + r2Minus / 4) * (1 + r2Minus / 4)));
				J[i][1] = (gradPlus - gradMinus) / (2 * dgradSquared);

				double dgradX = beta[2][0] * 0.00001;
				if (dgradX == 0)
					dgradX = 0.00000001;
				double gradXPlus = beta[0][0] + (beta[2][0] + dgradX) * A[i][0] + beta[3][0] * A[i][1] + Math.log(F);
				double gradXMinus = beta[0][0] + (beta[2][0] - dgradX) * A[i][0] + beta[3][0] * A[i][1] + Math.log(F);
				J[i][2] = (gradXPlus - gradXMinus) / (2 * dgradX);

				double dgradY = beta[3][0] * 0.00001;
				if (dgradY == 0)
					dgradY = 0.00000001;
				double gradYPlus = beta[0][0] + beta[2][0] * A[i][0] + (beta[3][0] + dgradY) * A[i][1] + Math.log(F);
				double gradYMinus = beta[0][0] + beta[2][0] * A[i][0] + (beta[3][0] - dgradY) * A[i][1] + Math.log(F);
				J[i][3] = (gradYPlus - gradYMinus) / (2 * dgradY);
			}
			if (isCancelled()) {
				return null;
			}
			double[][] AT = MatrixUtils2.transpose(J);
			// g = J^T r, the downhill direction.
			double[][] ATANotInverted = MatrixOperations.multiplyChecked(AT, residualVector, null, false, false, true);
			double[][] gradientT = MatrixUtils2.transpose(ATANotInverted);
			double[][] gradientSquared = MatrixOperations.multiplyChecked(gradientT, ATANotInverted, null, false, false, true);
			// J is nSamples by 4 and the product is multiplied by the 4-row g below, so AAT is the
			// 4x4 Gauss-Newton matrix J^T J.
			double[][] AAT = MatrixOperations.multiplyChecked(J, null, AT, true, false, true);
			// g^T (J^T J) g, the curvature of the quadratic model along g.
			double[][] curvature = MatrixOperations.multiplyChecked(gradientT,
					MatrixOperations.multiplyChecked(AAT, ATANotInverted, null, false, false, true), null, false, false, true);

			// steepest descent (Cauchy) step
			double[][] h = new double[beta.length][1];
			for (int p = 0; p < beta.length; p++) {
				// Cauchy point, the minimum of the quadratic model along g: h = -(g^T g / g^T J^T
				// J g) g. newBeta is beta minus the step, so subtracting h moves along g.
				h[p][0] = -(gradientSquared[0][0] / curvature[0][0]) * ATANotInverted[p][0];
			}
			// The length of h as norm2D measures it, compared with the radius lamda.
			double lamda2 = DistortionMath.norm2D(h);
			boolean success = true;
			double[][] ATAInv = MatrixUtils2.invert(AAT);
			// When invert returns null there is no Newton step, and the else branch uses h alone.
			if (ATAInv == null)
				success = false;
			double[][] deltaAT = new double[beta.length][1];
			if (success) {
				// Gauss-Newton step -(J^T J)^-1 g, in the same sign convention as h.
				double[][] newtonStep = MatrixOperations.multiplyChecked(ATAInv, ATANotInverted, null, false, false, true);
				for (int p = 0; p < beta.length; p++) {
					newtonStep[p][0] = -newtonStep[p][0];
				}
				if (isCancelled()) {
					return null;
				}
				// The Cauchy point already reaches the radius, so h is shortened to length lamda.
				if (lamda2 >= lamda) {
					double scale = lamda / lamda2;
					for (int p = 0; p < beta.length; p++) {
						deltaAT[p][0] = scale * h[p][0];
					}
				} else {
					// dog-leg between the steepest descent and the Gauss-Newton step
					double[][] dAgDelta = new double[beta.length][1];
					for (int p = 0; p < beta.length; p++) {
						dAgDelta[p][0] = newtonStep[p][0] - h[p][0];
					}
					// t runs from 1 at h to 2 at the Newton step. With lamda 0.001, lamda2 0.0004
					// and a 0.002 gap, t = 1.3, so the step is h plus 0.3 of the way to the Newton
					// step; the cap keeps it from passing the Newton step.
					double t = (lamda - lamda2) / DistortionMath.norm2D(dAgDelta) + 1;
					if (t > 2)
						t = 2;
					for (int p = 0; p < beta.length; p++) {
						deltaAT[p][0] = h[p][0] + (t - 1) * dAgDelta[p][0];
					}
				}
			} else {
				if (isCancelled()) {
					return null;
				}
				if (lamda2 >= lamda) {
					double scale = lamda / lamda2;
					for (int p = 0; p < beta.length; p++) {
						deltaAT[p][0] = scale * h[p][0];
					}
				} else {
					// Inside the radius the full Cauchy step is taken.
					double scale = 1;
					for (int p = 0; p < beta.length; p++) {
						deltaAT[p][0] = scale * h[p][0];
					}
				}
			}

			// reduction predicted by the quadratic model
			double[][] deltaT = MatrixUtils2.transpose(deltaAT);
			double[][] gainNumerator = MatrixOperations.multiplyChecked(deltaT, ATANotInverted, null, false, false, true);
			double[][] quadraticTerm = MatrixOperations.multiplyChecked(deltaT,
					MatrixOperations.multiplyChecked(AAT, deltaAT, null, false, false, true), null, false, false, true);
			// Predicted drop in half the sum of squares on moving to beta - delta: -delta^T g -
			// 0.5 delta^T J^T J delta. Its half factor matches halfSumOfSquares in the ratio
			// below.
			double gainNumberDouble = -gainNumerator[0][0] - 0.5 * quadraticTerm[0][0];
			double[][] newBeta = new double[beta.length][beta[0].length];
			for (int p = 0; p < deltaAT.length; p++) {
				newBeta[p][0] = beta[p][0] - deltaAT[p][0];
			}
			if (isCancelled()) {
				return null;
			}
			// Actual over predicted reduction. Above 0.25 the step is accepted, and above 0.75 the
			// radius also doubles. At or below 0.25 beta is kept and the radius halves.
			double gainRatio = (halfSumOfSquares(A, beta, x0, y0) - halfSumOfSquares(A, newBeta, x0, y0))
					/ gainNumberDouble;
			if (gainRatio > 0.25) { // good step
				rms = actualRMS(A, newBeta, x0, y0);
				if (gainRatio > 0.75) {
					lamda = lamda * 2;
				}
				beta = newBeta;
				String z = " beta ";
				for (int j = 0; j < beta.length; j++) {
					z = z + " " + beta[j][0];
				}
				// Convergence is tested only after an accepted step.
				if (Math.abs((rms - oldRms) / rms) < 0.00001)
					break;
			} else { // poor step
				lamda = lamda / 2;
				if (lamda < 0.0000000001) {
					break;
				}
			}
		}

		// Curvature times factor squared and gradients times factor invert the scaling applied
		// before the loop; the log level needs none.
		beta[1][0] = beta[1][0] * factor * factor;
		beta[2][0] = beta[2][0] * factor;
		beta[3][0] = beta[3][0] * factor;
		double finalX0 = x0 / factor;
		double finalY0 = y0 / factor;
		// A is rescaled in place, so the RMS and residuals below use the same pixel coordinates as
		// the returned parameters.
		for (int i2 = 0; i2 < A.length; i2++) {
			A[i2][0] = A[i2][0] / factor;
			A[i2][1] = A[i2][1] / factor;
		}

		rmsResidual = actualRMS(A, beta, finalX0, finalY0);
		residuals = observedResiduals(A, beta, finalX0, finalY0);

		this.modelName = KangWeissWithoutGeometricFactorWithLinearLightPollution;
		summary = new String(
				"grad x " + NumberFormatter.format(beta[2][0], 9) + " grad y " + NumberFormatter.format(beta[3][0], 9)
				+ System.lineSeparator() + "bg " + NumberFormatter.format(Math.exp(beta[0][0]), 9)
				+ System.lineSeparator() + "r^2 x,y " + NumberFormatter.format(beta[1][0], 9));
		String z = "";
		for (int i = 0; i < beta.length; i++) {
			z = z + " " + beta[i][0];
		}
		// The four fitted values followed by the centre, the layout renderModelGrid reads.
		double[][] paramsToSend = new double[beta.length + 2][1];
		for (int i = 0; i < beta.length; i++) {
			paramsToSend[i][0] = beta[i][0];
		}
		paramsToSend[paramsToSend.length - 2][0] = finalX0;
		paramsToSend[paramsToSend.length - 1][0] = finalY0;
		return paramsToSend;
	}

	// samples hold [x, y, log brightness]
	private static double actualRMS(double[][] samples, double[][] beta, double x0, double y0) {
		// Root mean square of the log residuals with the centre fixed at x0, y0; with no samples
		// the division is 0/0, giving NaN.
		int nSamples = samples.length;
		double sumOfSquares = 0.0;
		for (int i = 0; i < nSamples; i++) {
			double xx = samples[i][0] - x0;
			double yy = samples[i][1] - y0;
			double r2 = beta[1][0] * xx * xx + beta[1][0] * yy * yy;
			double yExpected = beta[0][0] + beta[2][0] * samples[i][0] + beta[3][0] * samples[i][1]
					+ Math.log(1 / ((1 + r2 / 4) * (1 + r2 / 4)));
			double residual = samples[i][2] - yExpected;
			sumOfSquares += residual * residual;
		}
		return Math.sqrt(sumOfSquares / nSamples);
	}

	/**
	 * Half the sum of squared log residuals, the quantity the loop reduces; its difference between
	 * beta and newBeta is the numerator of the gain ratio.
	 */
	private static double halfSumOfSquares(double[][] samples, double[][] beta, double x0, double y0) {
		int nSamples = samples.length;
		double sumOfSquares = 0.0;
		for (int i = 0; i < nSamples; i++) {
			double xx = samples[i][0] - x0;
			double yy = samples[i][1] - y0;
			double r2 = beta[1][0] * xx * xx + beta[1][0] * yy * yy;
			double yExpected = beta[0][0] + beta[2][0] * samples[i][0] + beta[3][0] * samples[i][1]
					+ Math.log(1 / ((1 + r2 / 4) * (1 + r2 / 4)));
			double residual = samples[i][2] - yExpected;
			sumOfSquares += residual * residual;
		}
		return 0.5 * sumOfSquares;
	}

	/**
	 * Observed minus model log brightness for each sample, in sample order.
	 */
	private static double[] observedResiduals(double[][] samples, double[][] beta, double x0, double y0) {
		int nSamples = samples.length;
		double[] residuals = new double[nSamples];
		for (int i = 0; i < nSamples; i++) {
			double xx = samples[i][0] - x0;
			double yy = samples[i][1] - y0;
			double r2 = beta[1][0] * xx * xx + beta[1][0] * yy * yy;
			double yExpected = beta[0][0] + beta[2][0] * samples[i][0] + beta[3][0] * samples[i][1]
					+ Math.log(1 / ((1 + r2 / 4) * (1 + r2 / 4)));
			residuals[i] = samples[i][2] - yExpected;
		}
		return residuals;
	}

	@Override
	public void done() {
		// Only failures thrown by fitModel reach the user, through ModuleErrorDialog; interruption
		// and cancellation are ignored. The inputs are released afterwards, while the stored
		// results stay readable.
		try {
			get();
		} catch (InterruptedException e) {
		} catch (ExecutionException e) {
			ModuleErrorDialog.showModuleError(e, new String("ModelVignetteFunctionKangWeissNoGFLinearLP"));
		} catch (CancellationException e) {
		}
		this.samples = null;
		this.initialParams = null;
	}

	@Override
	protected Object doInBackground() {
		// The returned array, or null after a cancellation check, is the result that done reads
		// through get().
		return fitModel();
	}

}
