package com.dalrivio.batchTools;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.util.Objects;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/** Keeps the save options' JPEG quality and its label in step with the quality slider. */
class QualitySliderListener implements ChangeListener {

	final SaveOptionsPanel panel;

	QualitySliderListener(SaveOptionsPanel panel) {
		this.panel = Objects.requireNonNull(panel);
	}

	@Override
	public void stateChanged(ChangeEvent e) {
		panel.jpegQuality = panel.qualitySlider.getValue();
		panel.qualityLabel.setText("JPEG quality: " + AstroPixelProcessor.integerFormat.format(panel.jpegQuality) + "%");
	}
}
