/*
 * Fits a six-parameter elliptical vignetting model to intensity samples on a Swing background
 * thread, and evaluates a fitted model over pixel regions. doInBackground runs fitParameters. It
 * fits log intensities in rescaled coordinates and refines the parameters with a trust-region loop
 * of dogleg steps. It then maps them back to pixel units and stores the RMS error, residuals,
 * model name and description in fields that the getters read. fitParameters, evaluateModel and
 * backgroundLevel share one 6x1 parameter layout: [ln background, center x, center y, xx, xy, yy].
 * After the fit, done releases the input arrays.
 */
package com.dalrivio.vignetteModelling;

import com.dalrivio.algebra.MatrixOperations;
import com.dalrivio.algebra.MatrixUtils2;
import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.registrationDistortionModelling.DistortionMath;
import com.dalrivio.statistics.Statistics;
import com.dalrivio.tools.NumberFormatter;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

public class KangWeissVignetteFitter2 extends SwingWorker {
	protected static final String KangWeissWithoutGeometricFactor = "Kang-Weiss elliptical vignetting model without geometric factor";
	
	/**
	 * Each row is [x, y, intensity] in pixel coordinates; intensities must be positive because
	 * fitParameters takes their logarithm, so a zero gives negative infinity and a negative value
	 * gives NaN.
	 */
	private double[][] samples;

	/**
	 * Image size, passed to VignetteModels.imageCenter when fitParameters derives the coordinate
	 * scale.
	 */
	private int width, height;

	/**
	 * RMS of the log-intensity residuals of the final fit in pixel coordinates; stays 0 until
	 * fitParameters completes.
	 */
	private double rmsError;

	/**
	 * One residual per sample, in sample order: ln(intensity) minus the model's log value.
	 */
	private double[] residuals;

	private String modelName;

	/**
	 * Starting guess as a 6x1 column in pixel units with the same layout as the fitted result;
	 * element 0 is already a natural log, not an intensity.
	 */
	private double[][] initialParams;

	private String description;

	protected KangWeissVignetteFitter2(double[][] samples, int width,
			int height, double[][] initialParams) {
		// The arrays are kept by reference; nothing is copied here.
		this.samples = samples;
		this.width = width;
		this.height = height;
		this.initialParams = initialParams;
	}

	/**
	 * Null until fitParameters has finished, like the description below.
	 */
	protected String getModelName() {
		return modelName;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * Evaluate the model given vignette parameters over a region. Parameters
	 * can be obtained by invoking fitParameters().
	 * 
	 * @param minX the first column of the region.
	 * @param maxX the column after the last column of the region.
	 * @param minY the first row of the region.
	 * @param maxY the row after the last row of the region.
	 * @param params vignette parameters.

	 * @return an Object array:<br>
	 *         result[0] => Vignette data, row by row (double[]).<br>
	 *         result[1] => Vignette minimum.<br>
	 *         result[2] => Vignette maximum.<br>
	 */
	public static Object[] evaluateModel(int minX, int maxX,  int minY, int maxY, double[][] params) {
		Object[] result = new Object[3];

		// For an empty region the loops do not run, so min stays positive infinity and max
		// negative infinity.
		double min = Double.POSITIVE_INFINITY;
		double max = Double.NEGATIVE_INFINITY;
		double[] buffer = null;
		
		int height = maxY - minY;
		int width = maxX - minX;
		// Row-major with stride width: entry x + y*width holds pixel (minX + x, minY + y).
		buffer = new double[height * width];
		int y_width;
		double q, dx, dy;
		// The model is exp(p0) / (1 + q/4)^2, so exp(p0) is its peak at the center where q = 0; a
		// pixel with q = 4 gets exp(p0) / 4.
		double expP0 = Math.exp(params[0][0]);
		for (int y = 0; y < height; y++) {
			y_width = y * width;
			dy = y + minY - params[2][0];
			for (int x = 0; x < width; x++) {
				dx = x + minX - params[1][0];
				q = params[3][0] * dx * dx + params[4][0] * dx * dy
						+ params[5][0] * dy * dy;
				buffer[x + y_width] = expP0 / ((1.0 + q / 4.0) * (1.0 + q / 4.0));
				if (buffer[x + y_width] < min)
					min = buffer[x + y_width];
				if (buffer[x + y_width] > max)
					max = buffer[x + y_width];
			}
		}

		result[0] = buffer;
		result[1] = min;
		result[2] = max;

		return result;
	}

	public static double backgroundLevel(double[][] params) {
		// Model value at the vignette center, where q is zero.
		return Math.exp(params[0][0]);
	}

	protected double getRmsError() {
		return rmsError;
	}

	protected double[] getResiduals() {
		return residuals;
	}

	protected double[][] fitParameters() {
		// Math.min(1, 100) is 1, so this reports 1 percent progress before the fit starts.
		setProgress(Math.min(1, 100));
		if (isCancelled()) {
			return null;
		}

		int numberParameters = 6;
		double[][] solution = new double[numberParameters][1];

		// Prepare data
		int results_length = samples.length;		
		double[][] data = new double[results_length][3];
		double[] ln_data = new double[results_length];
		for (int i = 0; i < results_length; i++) {
			ln_data[i] = Math.log(samples[i][2]);			
		}
		double HFR_max = Statistics.max(ln_data);
		// Sample coordinates are multiplied by scale and the quadratic coefficients divided by
		// scale squared, so q is unchanged. With scale 0.01, dx = 200 becomes 2 and xx = 1e-6
		// becomes 0.01, giving xx*dx^2 = 0.04 in both systems.
		double scale = Math.sqrt(2.0)
				/ VignetteModels.maxRadius(data, VignetteModels.imageCenter(width, height));
		for (int i = 0; i < results_length; i++) {
			data[i][0] = samples[i][0] * scale;
			data[i][1] = samples[i][1] * scale;
			// The fit target is the log intensity, so ln(model) = p0 - 2 ln(1 + q/4) and p0 enters
			// linearly.
			data[i][2] = Math.log(samples[i][2]);
		}

		// The log background is taken as given; scaling the coordinates does not affect it.
		double initial_ln_background = initialParams[0][0];
		solution[0][0] = initial_ln_background;
		double HFR_min = Statistics.min(ln_data);
		// Weights from the log intensities; they are not applied in the fit below
		double[][] hfrWeights = new double[results_length][results_length];
		for (int i = 0; i < results_length; i++) {
			hfrWeights[i][i] = (1.0 - (ln_data[i] - HFR_min)
					/ (HFR_max - HFR_min));
			hfrWeights[i][i] = Math.pow(hfrWeights[i][i], 2.0);
		}

		double[][] jacobian = null;
		// The center moves with the coordinates and the coefficients divide by scale squared, the
		// inverse of the mapping applied after the loop.
		double initial_center_x = initialParams[1][0] * scale;
		solution[1][0] = initial_center_x;
		double initial_center_y = initialParams[2][0] * scale;
		solution[2][0] = initial_center_y;
		
		double initial_xx = initialParams[3][0] / (scale * scale);
		solution[3][0] = initial_xx;
			
		double initial_xy = initialParams[4][0] / (scale * scale);
		solution[4][0] = initial_xy;
			
		double initial_yy = initialParams[5][0] / (scale * scale);
		solution[5][0] = initial_yy;
		
		/**
		 * Let's go to non-linear iterations using Trust Region
		 */
		double deltaEstimation = 1.0e-3;
		double change_old = rootMeanSquareError(data, solution);
		// At most 10000 iterations. The loop also ends on a small relative RMS change or when the
		// radius drops below 1e-10.
		for (int i = 0; i < 10000; i++) {
			double error_old = change_old;
			// Residuals at the current solution: data minus model, in log space.
			double[][] ri = new double[results_length][1];
			for (int j = 0; j < results_length; j++) {
				double deltaX = data[j][0] - solution[1][0];
				double deltaY = data[j][1] - solution[2][0];

				double c_x2y2 = solution[3][0] * deltaX * deltaX + solution[4][0]
						* deltaX * deltaY + solution[5][0] * deltaY * deltaY;

				double h_x_y = solution[0][0] + Math
						.log(1.0 / ((1.0 + c_x2y2 / 4.0) * (1.0 + c_x2y2 / 4.0)));
				ri[j][0] = data[j][2] - h_x_y;
			}
			// Jacobian by central differences
			jacobian = new double[results_length][numberParameters];
			for (int j = 0; j < results_length; j++) {
				double plus_m, minus_m;
				double a_plus_h, a_minus_h;
				double b_plus_h, b_minus_h;

				double deltaX = data[j][0] - solution[1][0];
				double deltaY = data[j][1] - solution[2][0];

				double c_x2y2 = solution[3][0] * deltaX * deltaX + solution[4][0]
						* deltaX * deltaY + solution[5][0] * deltaY * deltaY;

				double h_x_y = 1.0 / ((1.0 + c_x2y2 / 4.0)
						* (1.0 + c_x2y2 / 4.0));
				// Each parameter is perturbed by 1e-5 of its own value, falling back to 1e-5 of
				// its starting value when the current value is exactly zero. The model is p0 plus
				// a term free of p0, so this first column equals 1 up to rounding.
				double deltaHelperParameter = solution[0][0] * 1.0e-5;
				if (deltaHelperParameter == 0) {
					deltaHelperParameter = 1.0e-5 * initial_ln_background;
				}
				plus_m = solution[0][0] + deltaHelperParameter
						+ Math.log(h_x_y);
				minus_m = solution[0][0] - deltaHelperParameter
						+ Math.log(h_x_y);
				jacobian[j][0] = (plus_m - minus_m) / (2.0 * deltaHelperParameter);

				deltaHelperParameter = solution[1][0] * 1.0e-5;
				if (deltaHelperParameter == 0) {
					deltaHelperParameter = 1.0e-5 * initial_center_x;
				}
				// Moving the center by +h shrinks deltaX by h; every column is the slope of the
				// model value, not of the residual.
				deltaX = data[j][0] - (solution[1][0] + deltaHelperParameter);
				deltaY = data[j][1] - solution[2][0];

				c_x2y2 = solution[3][0] * deltaX * deltaX + solution[4][0]
						* deltaX * deltaY + solution[5][0] * deltaY * deltaY;

				a_plus_h = solution[0][0] + Math.log(1.0 / ((1.0 + c_x2y2 / 4.0)
						* (1.0 + c_x2y2 / 4.0)));

				deltaX = data[j][0] - (solution[1][0] - deltaHelperParameter);
				deltaY = data[j][1] - solution[2][0];

				c_x2y2 = solution[3][0] * deltaX * deltaX + solution[4][0]
						* deltaX * deltaY + solution[5][0] * deltaY * deltaY;

				a_minus_h = solution[0][0] + Math.log(1.0 / ((1.0 + c_x2y2 / 4.0)
						* (1.0 + c_x2y2 / 4.0)));

				jacobian[j][1] = (a_plus_h - a_minus_h) / (2.0 * deltaHelperParameter);

				deltaHelperParameter = solution[2][0] * 1.0e-5;
				if (deltaHelperParameter == 0) {
					deltaHelperParameter = 1.0e-5 * initial_center_y;
				}
				deltaX = data[j][0] - solution[1][0];
				deltaY = data[j][1] - (solution[2][0] + deltaHelperParameter);

				c_x2y2 = solution[3][0] * deltaX * deltaX + solution[4][0]
						* deltaX * deltaY + solution[5][0] * deltaY * deltaY;

				b_plus_h = solution[0][0] + Math.log(1.0 / ((1.0 + c_x2y2 / 4.0)
						* (1.0 + c_x2y2 / 4.0)));

				deltaX = data[j][0] - solution[1][0];
				deltaY = data[j][1] - (solution[2][0] - deltaHelperParameter);

				c_x2y2 = solution[3][0] * deltaX * deltaX + solution[4][0]
						* deltaX * deltaY + solution[5][0] * deltaY * deltaY;

				b_minus_h = solution[0][0] + Math.log(1.0 / ((1.0 + c_x2y2 / 4.0)
						* (1.0 + c_x2y2 / 4.0)));

				jacobian[j][2] = (b_plus_h - b_minus_h) / (2.0 * deltaHelperParameter);

				deltaHelperParameter = solution[3][0] * 1.0e-5;
				if (deltaHelperParameter == 0) {
					deltaHelperParameter = 1.0e-5 * initial_xx;
				}
				deltaX = data[j][0] - solution[1][0];
				deltaY = data[j][1] - solution[2][0];
				c_x2y2 = (solution[3][0] + deltaHelperParameter) * deltaX
						* deltaX + solution[4][0] * deltaX * deltaY
						+ solution[5][0] * deltaY * deltaY;

				a_plus_h = solution[0][0] + Math.log(1.0 / ((1.0 + c_x2y2 / 4.0)
						* (1.0 + c_x2y2 / 4.0)));

				deltaX = data[j][0] - solution[1][0];
				deltaY = data[j][1] - solution[2][0];
				c_x2y2 = (solution[3][0] - deltaHelperParameter) * deltaX
						* deltaX + solution[4][0] * deltaX * deltaY
						+ solution[5][0] * deltaY * deltaY;

				a_minus_h = solution[0][0] + Math.log(1.0 / ((1.0 + c_x2y2 / 4.0)
						* (1.0 + c_x2y2 / 4.0)));

				jacobian[j][3] = (a_plus_h - a_minus_h) / (2.0 * deltaHelperParameter);

				deltaHelperParameter = solution[4][0] * 1.0e-5;
				if (deltaHelperParameter == 0) {
					deltaHelperParameter = 1.0e-5 * initial_xy;
				}
				// xy starts at 0 for an untilted falloff: a fixed step then
				if (deltaHelperParameter == 0) {
					deltaHelperParameter = 1.0e-5;
				}
				deltaX = data[j][0] - solution[1][0];
				deltaY = data[j][1] - solution[2][0];
				c_x2y2 = solution[3][0] * deltaX * deltaX + (solution[4][0] + deltaHelperParameter)
						* deltaX * deltaY + solution[5][0] * deltaY * deltaY;

				a_plus_h = solution[0][0] + Math.log(1.0 / ((1.0 + c_x2y2 / 4.0)
						* (1.0 + c_x2y2 / 4.0)));

				deltaX = data[j][0] - solution[1][0];
				deltaY = data[j][1] - solution[2][0];
				c_x2y2 = solution[3][0] * deltaX * deltaX + (solution[4][0] - deltaHelperParameter)
						* deltaX * deltaY + solution[5][0] * deltaY * deltaY;

				a_minus_h = solution[0][0] + Math.log(1.0 / ((1.0 + c_x2y2 / 4.0)
						* (1.0 + c_x2y2 / 4.0)));

				jacobian[j][4] = (a_plus_h - a_minus_h) / (2.0 * deltaHelperParameter);

				deltaHelperParameter = solution[5][0] * 1.0e-5;
				if (deltaHelperParameter == 0) {
					deltaHelperParameter = 1.0e-5 * initial_yy;
				}
				deltaX = data[j][0] - solution[1][0];
				deltaY = data[j][1] - solution[2][0];
				c_x2y2 = solution[3][0] * deltaX * deltaX + solution[4][0]
						* deltaX * deltaY + (solution[5][0] + deltaHelperParameter)
						* deltaY * deltaY;

				a_plus_h = solution[0][0] + Math.log(1.0 / ((1.0 + c_x2y2 / 4.0)
						* (1.0 + c_x2y2 / 4.0)));

				deltaX = data[j][0] - solution[1][0];
				deltaY = data[j][1] - solution[2][0];
				c_x2y2 = solution[3][0] * deltaX * deltaX + solution[4][0]
						* deltaX * deltaY + (solution[5][0] - deltaHelperParameter)
						* deltaY * deltaY;

				a_minus_h = solution[0][0] + Math.log(1.0 / ((1.0 + c_x2y2 / 4.0)
						* (1.0 + c_x2y2 / 4.0)));

				jacobian[j][5] = (a_plus_h - a_minus_h) / (2.0 * deltaHelperParameter);
			}
			if (isCancelled()) {
				return null;
			}
			// Because ri is data minus model, jtwr is minus the gradient of the half squared
			// error. Steps are later subtracted from the solution, so a step along -jtwr moves
			// downhill.
			double[][] jacobianTransposed = MatrixUtils2.transpose(jacobian);
			double[][] jtwr = MatrixOperations.multiplyChecked(jacobianTransposed, ri, null,
					false, false, true);
			double[][] jtwrTRansposed = MatrixUtils2.transpose(jtwr);
			double[][] jtwrjtwrProduct = MatrixOperations.multiplyChecked(
					jtwrTRansposed, jtwr, null, false, false, true);
			double[][] jtwjProduct = MatrixOperations.multiplyChecked(jacobian,
					null, jacobianTransposed, true, false, true);
			double[][] jtwjtwrProduct = MatrixOperations.multiplyChecked(jtwjProduct, jtwr, null,
					false, false, true);
			double[][] jwjtwrjtwrProduct = MatrixOperations
					.multiplyChecked(jtwrTRansposed, jtwjtwrProduct, null, false,
							false, true);
			jtwjtwrProduct = null;
			// Cauchy step hs = -(g.g / g.Hg) g, with g = jtwr and H = jtwjProduct: the minimizer
			// of the quadratic model along g. For example, g.g = 4 and g.Hg = 8 give hs = -0.5 g.
			double[][] hs = new double[solution.length][1];
			for (int j = 0; j < solution.length; j++) {
				hs[j][0] = -(jtwrjtwrProduct[0][0] / jwjtwrjtwrProduct[0][0])
						* jtwr[j][0];
			}
			jtwrjtwrProduct = null;
			jwjtwrjtwrProduct = null;
			double normHs = DistortionMath.norm2D(hs);
			boolean InvertibleJTWJ = true;
			// A null result from invert is treated as non-invertible; then only the Cauchy step is
			// used.
			double[][] jtwjInverse = MatrixUtils2.invert(jtwjProduct);

			if (jtwjInverse == null) {
				InvertibleJTWJ = false;
			}
			double[][] s2 = new double[solution.length][1];
			if (InvertibleJTWJ) {
				// After the negation, tmpVector is -(H^-1 g), the Gauss-Newton step in the same
				// sign convention as hs.
				double[][] tmpVector = MatrixOperations.multiplyChecked(jtwjInverse, jtwr,
						null, false, false, true);
				for (int j = 0; j < solution.length; j++) {
					tmpVector[j][0] = -tmpVector[j][0];
				}
				if (isCancelled()) {
					return null;
				}
			
				// A Cauchy step at least as long as the radius is shortened to exactly the radius.
				if (normHs >= deltaEstimation) {
					for (int j = 0; j < solution.length; j++) {
						s2[j][0] = (deltaEstimation / normHs) * hs[j][0];
					}
				} else {
					double[][] den2 = new double[solution.length][1];
					for (int j = 0; j < solution.length; j++) {
						den2[j][0] = tmpVector[j][0] - hs[j][0];
					}
					tmpVector = null;
					// The step moves from hs toward the Gauss-Newton step. theta - 1 is the
					// remaining radius divided by that leg's length, capped at 1 so the step never
					// passes the Gauss-Newton point. Its length stays within the radius. Example:
					// radius 1e-3, |hs| 4e-4, |den2| 1e-3 give theta 1.6 and s2 = hs + 0.6 den2.
					double theta = (deltaEstimation - normHs)
							/ DistortionMath.norm2D(den2) + 1.0;
					if (theta > 2) {
						theta = 2.0;
					}
					for (int j = 0; j < solution.length; j++) {
						s2[j][0] = hs[j][0] + (theta - 1) * den2[j][0];
					}
					den2 = null;
				}
				tmpVector = null;
			} else {
				if (isCancelled()) {
					return null;
				}
				if (normHs >= deltaEstimation) {
					for (int j = 0; j < solution.length; j++) {
						s2[j][0] = (deltaEstimation / normHs) * hs[j][0];
					}
				} else {
					// Without an inverse, a Cauchy step shorter than the radius is taken whole.
					double theta = 1;
					for (int j = 0; j < solution.length; j++) {
						s2[j][0] = theta * hs[j][0];
					}
				}
			}
			double[][] s2Transposed = MatrixUtils2.transpose(s2);
			// h_k^t * jtwr
			double[][] ChiSquare = MatrixOperations.multiplyChecked(s2Transposed, jtwr,
					null, false, false, true);
			ri = null;
			// h_k^t*H_k*h_k
			double[][] tempVector = MatrixOperations.multiplyChecked(s2Transposed, MatrixOperations
					.multiplyChecked(jtwjProduct, s2, null, false, false, true), null, false, false, true);
			jtwjProduct = null;
			jacobian = null;
			// q2 = -(h_k^t * jtwr) - 0.5 * (h_k^t*H_k*h_k)
			double[][] q2 = new double[1][1];
			q2[0][0] = -ChiSquare[0][0] - 0.5 * tempVector[0][0];
			ChiSquare = null;
			tempVector = null;
			double[][] newSolution = new double[solution.length][solution[0].length];
			for (int j = 0; j < s2.length; j++) {
				// The step is subtracted, matching the sign convention of hs and jtwr.
				newSolution[j][0] = solution[j][0] - s2[j][0];
			}
			
			s2 = null;
			if (isCancelled()) {
				return null;
			}
			double change = halfSquaredError(data, solution);
			double change_new = halfSquaredError(data, newSolution);
			// rho compares the actual drop in half squared error with the predicted drop q2. Both
			// carry the 0.5 factor, so an exact quadratic model gives rho = 1.
			double rho = (change - change_new) / q2[0][0];
			// Steps with rho above 0.25 are accepted, and above 0.75 the radius also doubles.
			// change_old must stay an RMS value, because the convergence test compares it with the
			// previous RMS.
			if (rho > 0.25) {
				change_old = rootMeanSquareError(data, newSolution);
				if (rho > 0.75) {
					deltaEstimation *= 2.0;
				}
				solution = newSolution;
				newSolution = null;
				// Example: RMS going from 0.0200000 to 0.0199999 is a relative change of about
				// 5e-6, below 1e-5, so the loop stops.
				if (Math.abs((change_old - error_old) / change_old)  < 1.0e-5) {
					break;
				}
			} else {
				
				newSolution = null;
				
				// A rejected step leaves the solution unchanged and retries with half the radius;
				// below 1e-10 the loop ends with the last accepted solution.
				deltaEstimation /= 2.0;

				if (deltaEstimation < 1.0e-10) {
					break;
				}
			}
		}
		
		// Undoes the initial scaling; q, and with it every model value, is the same in pixel
		// units.
		solution[1][0] = solution[1][0] / scale;
		solution[2][0] = solution[2][0] / scale;
		solution[3][0] = solution[3][0] * scale * scale;
		solution[4][0] = solution[4][0] * scale * scale;
		solution[5][0] = solution[5][0] * scale * scale;
		// data is mapped back too, so the RMS error and residuals are computed in pixel
		// coordinates with the unscaled parameters.
		for (int i = 0; i < data.length; i++) {
			data[i][0] = data[i][0] / scale;
			data[i][1] = data[i][1] / scale;
		}
			
		rmsError = rootMeanSquareError(data, solution);
		residuals = computeResiduals(data, solution);
		modelName =  KangWeissWithoutGeometricFactor;
		// The background is reported as exp(p0), an intensity, while the coefficients are given
		// per squared pixel.
		description = "vignette center [x, y] ["
				+ AstroPixelProcessor.decimalFormat.format(solution[1][0])
				+ ", "
				+ AstroPixelProcessor.decimalFormat.format(solution[2][0])
				+ "]"
				+ System.lineSeparator()
				+ "bg "
				+ NumberFormatter.format(Math.exp(solution[0][0]), 9) 
				+ System.lineSeparator()
				+ "xx "
				+ NumberFormatter.format(solution[3][0], 9)
				+ " xy "
				+ NumberFormatter.format(solution[4][0], 9)
				+ " yy "
				+ NumberFormatter.format(solution[5][0], 9);
		data = null;
		ln_data = null;
		
		return solution;
	}

	/**
	 * Also drives the convergence test in fitParameters; with no data points it returns NaN from
	 * 0/0.
	 */
	private static double rootMeanSquareError(double[][] data,
			double[][] solution) {
		// sqrt( sum((vignetting fit - model)^2) / (number of data points) )
		int dataLength = data.length;
		double error = 0;
		for (int j = 0; j < dataLength; j++) {
			double deltaX = data[j][0] - solution[1][0];
			double deltaY = data[j][1] - solution[2][0];

			double c_x2y2 = solution[3][0] * deltaX * deltaX + solution[4][0]
					* deltaX * deltaY + solution[5][0] * deltaY * deltaY;

			double h_x_y = solution[0][0]
					+ Math.log(1.0 / ((1.0 + c_x2y2 / 4.0) * (1.0 + c_x2y2 / 4.0)));

			double d = data[j][2] - h_x_y;
			error += d * d;
		}

		return Math.sqrt(error / dataLength);
	}

	/**
	 * The same sum as rootMeanSquareError, halved and without the root, so it is on the same scale
	 * as the predicted reduction q2.
	 */
	private static double halfSquaredError(double[][] data,
			double[][] solution) {
		// 0.5 * sum((vignetting fit - model)^2)
		int dataLength = data.length;
		double error = 0;
		for (int j = 0; j < dataLength; j++) {
			double deltaX = data[j][0] - solution[1][0];
			double deltaY = data[j][1] - solution[2][0];

			double c_x2y2 = solution[3][0] * deltaX * deltaX + solution[4][0]
					* deltaX * deltaY + solution[5][0] * deltaY * deltaY;

			double h_x_y = solution[0][0]
					+ Math.log(1.0 / ((1.0 + c_x2y2 / 4.0) * (1.0 + c_x2y2 / 4.0)));

			double d = data[j][2] - h_x_y;
			error += d * d;
		}

		return 0.5 * error;
	}

	/**
	 * Residuals are in natural-log units: 0.01 means the sample is about 1 percent above the
	 * model.
	 */
	private static double[] computeResiduals(double[][] data,
			double[][] solution) {
		int dataLength = data.length;
		double[] error = new double[dataLength];
		for (int j = 0; j < dataLength; j++) {
			double deltaX = data[j][0] - solution[1][0];
			double deltaY = data[j][1] - solution[2][0];

			double c_x2y2 = solution[3][0] * deltaX * deltaX + solution[4][0]
					* deltaX * deltaY + solution[5][0] * deltaY * deltaY;

			double h_x_y = solution[0][0]
					+ Math.log(1.0 / ((1.0 + c_x2y2 / 4.0) * (1.0 + c_x2y2 / 4.0)));

			error[j] = data[j][2] - h_x_y;
		}

		return error;
	}

	@Override
	public void done() {
		try {
			get(); // wait for evaluation to complete
		} catch (InterruptedException e) {
		} catch (ExecutionException e) {
			ModuleErrorDialog.showModuleError(e, new String("ModelVignetteFunctionKangWeissWithoutGeometricFactor"));
		} catch (CancellationException e) {
			
		}

		// The inputs are released here, so fitParameters cannot be run again on this instance.
		samples = null;
		initialParams = null;
	}

	@Override
	protected Object doInBackground() {
		return fitParameters();
	}
}
