package com.dalrivio.backgroundAnalysis;

import com.dalrivio.lightPollutionModelling.ThinPlateSplineModelWorker;
import com.dalrivio.vignetteModelling.VignetteModelWorker;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.File;

import javax.swing.SwingWorker;

/**
 * Builds a background model of an image from background samples, one fit per channel: a thin
 * plate spline light pollution model (flexibility 1-16) or a vignetting model (model number
 * 1-based, as in VignetteModels). get() returns an image object holding the model:
 * [1] the model image (the given copy, overwritten), [5] per-channel background level,
 * [12] per-channel RMS of the fit at the samples, [13] model type, [14] per-channel residual at
 * each sample, [29] per-channel summary lines.
 */
public class BackgroundModelBuilder extends SwingWorker<Object, Object> {

	private BufferedImage image;
	private double[][][] samples;
	private final boolean vignetteModel;
	private final boolean lightPollutionModel;
	private final int modelSetting;

	/**
	 * @param image a copy of the image; it is overwritten with the model
	 * @param samples [channel][sample][x, y, value]
	 * @param vignetteModel fit a vignetting model, modelSetting is the model number
	 * @param lightPollutionModel fit a thin plate spline, modelSetting is its flexibility
	 */
	public BackgroundModelBuilder(BufferedImage image, double[][][] samples, boolean vignetteModel, boolean lightPollutionModel, int modelSetting) {
		this.image = image;
		this.samples = samples;
		this.vignetteModel = vignetteModel;
		this.lightPollutionModel = lightPollutionModel;
		this.modelSetting = modelSetting;
	}

	@Override
	protected Object doInBackground() throws Exception {
		setProgress(1);
		final int width = image.getWidth();
		final int height = image.getHeight();
		final int channels = samples.length;
		final WritableRaster raster = image.getRaster();
		final double[] background = new double[channels];
		final double[] rms = new double[channels];
		final double[][] residuals = new double[channels][];
		final String[] summary = new String[channels];
		String modelType = null;

		for (int ch = 0; ch < channels; ch++) {
			double[] surface;
			final double[][] points = samples[ch];
			residuals[ch] = new double[points.length];
			if (lightPollutionModel || !vignetteModel) {
				final ThinPlateSplineModelWorker fit = new ThinPlateSplineModelWorker(points, modelSetting, 0, width, 0, height);
				fit.execute();
				fit.get();
				if (isCancelled() || fit.getFittedSurface() == null) return null;
				surface = fit.getFittedSurface();
				modelType = fit.getDescription();
				background[ch] = fit.getMinimum();
				rms[ch] = fit.getRmsError();
				System.arraycopy(fit.getResiduals(), 0, residuals[ch], 0, points.length);
				summary[ch] = "model min = " + fit.getStatistics()[0] + " max = " + fit.getStatistics()[1];
				fit.clear();
			} else {
				final VignetteModelWorker fit = new VignetteModelWorker(points, width, height, modelSetting);
				fit.execute();
				final double[][] params = (double[][]) fit.get();
				if (isCancelled() || params == null) return null;
				modelType = fit.getModelType();
				surface = fit.renderModel(0, width, 0, height, params, modelType);
				background[ch] = fit.getModelPeak(params, modelType);
				double sum = 0.0;
				for (int i = 0; i < points.length; i++) {
					final int x = Math.min(width - 1, Math.max(0, (int) points[i][0]));
					final int y = Math.min(height - 1, Math.max(0, (int) points[i][1]));
					residuals[ch][i] = points[i][2] - surface[y * width + x];
					sum += residuals[ch][i] * residuals[ch][i];
				}
				rms[ch] = Math.sqrt(sum / Math.max(1, points.length));
				summary[ch] = "model peak = " + background[ch];
			}
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					raster.setSample(x, y, ch, surface[y * width + x]);
				}
			}
			setProgress(Math.min(99, 1 + (int) (98.0 * (ch + 1) / channels)));
		}

		final Object[] model = new Object[52];
		model[0] = modelType;
		model[1] = image;
		model[5] = background;
		model[12] = rms;
		model[13] = new String[] { modelType };
		model[14] = residuals;
		model[16] = new File(modelType);
		model[29] = summary;
		image = null;
		samples = null;
		setProgress(100);
		return model;
	}
}
