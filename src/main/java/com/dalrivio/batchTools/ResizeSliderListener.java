/*
 * Turns each change of the slider into the panel's resizeFactor and label text, and previews only
 * when a drag ends.
 */
package com.dalrivio.batchTools;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.util.Objects;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/** The resize slider in hundredths: shows the factor, and previews once the slider is released. */
class ResizeSliderListener implements ChangeListener {

	final RotateResizeSettings panel;

	ResizeSliderListener(RotateResizeSettings panel) {
		this.panel = Objects.requireNonNull(panel);
	}

	@Override
	public void stateChanged(ChangeEvent e) {
		JSlider slider = (JSlider) e.getSource();
		// The float division keeps the fraction: a value of 150 gives 1.5f.
		panel.resizeFactor = slider.getValue() / 100.0f;
		panel.resizeLabel.setText("   resize factor: " + AstroPixelProcessor.decimalFormat.format(panel.resizeFactor) + "   ");
		// While dragging, only the label changes; the final event, with adjusting false, starts
		// one preview.
		if (!slider.getValueIsAdjusting()) panel.startPreview();
	}
}
