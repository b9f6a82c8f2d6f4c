package com.dalrivio.calibration;

import com.dalrivio.statistics.Statistics;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.util.Objects;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import static java.lang.System.lineSeparator;

/**
 * Samples the local background in each area select box of the panel: the median of each
 * channel over the box. The mode is the panel's mode; get() returns {boxes as {x1, x2, y1, y2},
 * medians [channel][box], mode} and the values are written to the log.
 */
public class LocalBackgroundWorker extends SwingWorker<Object[], Object> {

	final CalibrationTaskPanel panel;
	private Object[] imageData;
	private final int mode;

	public LocalBackgroundWorker(CalibrationTaskPanel panel, Object[] imageData, int mode) {
		this.panel = Objects.requireNonNull(panel);
		this.imageData = imageData;
		this.mode = mode;
	}

	@Override
	protected Object[] doInBackground() {
		setProgress(1);
		// waits for the notice, which sets the status text, so that it cannot overwrite the results below
		try {
			SwingUtilities.invokeAndWait(new LocalBackgroundStatusTask(this));
		} catch (InterruptedException | java.lang.reflect.InvocationTargetException e) {
			return null;
		}
		int[][] boxes = this.panel.buildSampledBoxes();
		if (boxes.length == 0) {
			CalibrationTaskPanel.statusText = "no area select boxes to sample..." + lineSeparator();
			SwingUtilities.invokeLater(new StatusAppendRepeatTask(this));
			return null;
		}
		Raster raster = ((BufferedImage) this.imageData[1]).getRaster();
		int bands = raster.getNumBands();
		double[][] medians = new double[bands][boxes.length];
		for (int i = 0; i < boxes.length; i++) {
			int x1 = Math.max(0, Math.min(boxes[i][0], boxes[i][1]));
			int x2 = Math.min(raster.getWidth(), Math.max(boxes[i][0], boxes[i][1]));
			int y1 = Math.max(0, Math.min(boxes[i][2], boxes[i][3]));
			int y2 = Math.min(raster.getHeight(), Math.max(boxes[i][2], boxes[i][3]));
			for (int band = 0; band < bands; band++) {
				if (isCancelled()) return null;
				double[] samples = raster.getSamples(x1, y1, Math.max(0, x2 - x1), Math.max(0, y2 - y1), band, (double[]) null);
				medians[band][i] = samples.length > 0 ? Statistics.median(samples, false) : 0.0;
			}
			setProgress(Math.min(99, 1 + (int) (98.0 * (i + 1) / boxes.length)));
		}
		StringBuilder text = new StringBuilder();
		for (int band = 0; band < bands; band++) {
			text.append("ch = ").append(band + 1).append(" local background:");
			for (int i = 0; i < boxes.length; i++) text.append(' ').append(com.dalrivio.tools.NumberFormatter.format(medians[band][i], 9));
			text.append(lineSeparator());
		}
		CalibrationTaskPanel.statusText = text.toString();
		SwingUtilities.invokeLater(new StatusAppendTask(this));
		this.imageData = null;
		setProgress(100);
		return new Object[] { boxes, medians, this.mode };
	}

}
