package com.dalrivio.starColorCalibration;

import java.awt.Color;
import java.util.ArrayList;

import javax.swing.SwingWorker;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

/**
 * Works out the star colour calibration of the selected mode from the stars' {red, green, blue}
 * values. With no star calibration the magenta-green and blue-red settings give channel factors;
 * the manual mode fits a 3x3 matrix to the given colour index lines (B-G and B-R against G-R);
 * the automatic mode fits a matrix and a background offset to them. Stars further than kappa
 * standard deviations from the lines are left out of the fit. get() returns {3x3 matrix,
 * offsets, chart of B-G against G-R, chart of B-R against G-R}; the offsets are fractions of the
 * brightest star value.
 */
public class StarColorModes extends SwingWorker<Object, Object> {

	public static final String MODE_NONE = "no star color calibration";
	public static final String MODE_MANUAL = "calibrate star colors, model lines";
	public static final String MODE_AUTO = "calibrate star colors and background";
	public static final String[] modeNames = { MODE_NONE, MODE_MANUAL, MODE_AUTO };

	private final ArrayList starList;
	private final double magentaGreen, blueRed, slope, constant, secondSlope, secondConstant, brightness, kappa;
	private final String mode;

	public StarColorModes(ArrayList starList, double magentaGreen, double blueRed, double slope, double constant, double secondSlope,
			double secondConstant, double brightness, String mode, double kappa) {
		this.starList = starList;
		this.magentaGreen = magentaGreen;
		this.blueRed = blueRed;
		this.slope = slope;
		this.constant = constant;
		this.secondSlope = secondSlope;
		this.secondConstant = secondConstant;
		this.brightness = brightness;
		this.mode = mode;
		this.kappa = kappa;
	}

	@Override
	protected Object doInBackground() throws Exception {
		final int n = starList.size();
		double max = 0.0;
		for (Object star : starList) {
			for (double v : (double[]) star) max = Math.max(max, v);
		}
		double[][] stars = new double[n][3];
		for (int i = 0; i < n; i++) {
			double[] star = (double[]) starList.get(i);
			for (int c = 0; c < 3; c++) stars[i][c] = star[c] / (max > 0.0 ? max : 1.0);
		}
		setProgress(5);

		double[][] matrix = { { 1, 0, 0 }, { 0, 1, 0 }, { 0, 0, 1 } };
		double[] offsets = new double[3];
		if (MODE_NONE.equals(mode) || n < 3) {
			matrix[0][0] = 1.0 - blueRed;
			matrix[1][1] = 1.0 + magentaGreen;
			matrix[2][2] = 1.0 + blueRed;
		} else {
			double[][] fitStars = rejectOutliers(stars);
			if (MODE_MANUAL.equals(mode)) {
				ColorCalibrationFitter fitter = new ColorCalibrationFitter(fitStars, slope, constant, secondSlope, secondConstant, brightness);
				matrix = fitter.fit();
			} else {
				ColorCalibrationTask task = new ColorCalibrationTask(fitStars, slope, constant, secondSlope, secondConstant, brightness,
						new double[] { 0.0, 1.0 }, fitStars.length);
				Object[] result = task.calibrate();
				matrix = (double[][]) result[0];
				offsets = (double[]) result[1];
			}
		}
		if (isCancelled()) return null;
		setProgress(90);

		ChartPanel first = chart("B-G versus G-R", "B-G", stars, matrix, offsets, 2, 1, slope, constant);
		ChartPanel second = chart("B-R versus G-R", "B-R", stars, matrix, offsets, 2, 0, secondSlope, secondConstant);
		setProgress(100);
		return new Object[] { matrix, offsets, first, second };
	}

	/** Leaves out the stars whose distance to the two index lines is above kappa sigma. */
	private double[][] rejectOutliers(double[][] stars) {
		double[] distance = new double[stars.length];
		double sum = 0.0, sumSquares = 0.0;
		for (int i = 0; i < stars.length; i++) {
			double gr = index(stars[i][1], stars[i][0]);
			double d1 = index(stars[i][2], stars[i][1]) - (slope * gr + constant);
			double d2 = index(stars[i][2], stars[i][0]) - (secondSlope * gr + secondConstant);
			distance[i] = Math.hypot(d1, d2);
			sum += distance[i];
			sumSquares += distance[i] * distance[i];
		}
		double mean = sum / stars.length;
		double sigma = Math.sqrt(Math.max(0.0, sumSquares / stars.length - mean * mean));
		ArrayList<double[]> kept = new ArrayList<>();
		for (int i = 0; i < stars.length; i++) {
			if (sigma == 0.0 || distance[i] - mean <= kappa * sigma) kept.add(stars[i]);
		}
		return kept.size() >= 3 ? kept.toArray(new double[0][]) : stars;
	}

	/** The colour index of two channel values in magnitudes, 0 unless both are positive. */
	private static double index(double first, double second) {
		return first > 0 && second > 0 ? 2.5 * Math.log10(second / first) : 0.0;
	}

	private static ChartPanel chart(String title, String yName, double[][] stars, double[][] m, double[] offsets, int a, int b,
			double lineSlope, double lineConstant) {
		XYSeries before = new XYSeries("stars");
		XYSeries after = new XYSeries("calibrated stars");
		XYSeries line = new XYSeries("model");
		double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE;
		for (double[] s : stars) {
			double[] c = new double[3];
			for (int i = 0; i < 3; i++) c[i] = m[i][0] * s[0] + m[i][1] * s[1] + m[i][2] * s[2] + offsets[i];
			double x = index(s[1], s[0]);
			before.add(x, index(s[a], s[b]));
			after.add(index(c[1], c[0]), index(c[a], c[b]));
			minX = Math.min(minX, x);
			maxX = Math.max(maxX, x);
		}
		if (stars.length > 0) {
			line.add(minX, lineSlope * minX + lineConstant);
			line.add(maxX, lineSlope * maxX + lineConstant);
		}
		XYSeriesCollection data = new XYSeriesCollection();
		data.addSeries(before);
		data.addSeries(after);
		data.addSeries(line);
		JFreeChart chart = ChartFactory.createScatterPlot(title, "G-R", yName, data, PlotOrientation.VERTICAL, true, false, false);
		chart.setBackgroundPaint(Color.DARK_GRAY);
		return new ChartPanel(chart);
	}
}
