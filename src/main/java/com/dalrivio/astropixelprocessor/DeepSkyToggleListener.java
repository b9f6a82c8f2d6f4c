/*
 * Keeps MainWindow.deepSkyToggleState in step with the camera colour matrix box after each click.
 * A change made while normalization results exist has to be confirmed, and declining restores the
 * box from the stored state. On every path the stored state and the box end up agreeing.
 */
package com.dalrivio.astropixelprocessor;

import com.dalrivio.deepSky.MainWindow;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Objects;

class DeepSkyToggleListener implements ActionListener {

	DeepSkyToggleListener(final AstroPixelProcessor processor) {
		Objects.requireNonNull(processor, "processor");
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		// Unlike the check box, this prompts whenever normalizationResults exists. Only answer 0 accepts,
		// and it clears the sub-pixel results.
		if (AstroPixelProcessor.cameraColorMatrixBox.isSelected() != MainWindow.deepSkyToggleState) {
			if (com.dalrivio.deepSky.MainWindow.normalizationResults != null) {
				int answer = RestartPrompts.confirmNormalizeChange(RestartPrompts.colorMatrixSetting);
				if (answer == 0) {
					MainWindow.deepSkyToggleState = (AstroPixelProcessor.cameraColorMatrixBox.isSelected());
					RestartPrompts.resetSubPixelResults();
				} else {
					// restore the previous state
					if (MainWindow.deepSkyToggleState) {
						AstroPixelProcessor.cameraColorMatrixBox.setSelected(true);
					} else {
						AstroPixelProcessor.cameraColorMatrixBox.setSelected(false);
					}
					// Re-read after restoring, so the stored value matches what the box now shows.
					MainWindow.deepSkyToggleState = (AstroPixelProcessor.cameraColorMatrixBox.isSelected());
				}
			} else {
				// Without normalization results the change is stored with no prompt and nothing is
				// reset.
				MainWindow.deepSkyToggleState = (AstroPixelProcessor.cameraColorMatrixBox.isSelected());
			}
		} else {
			MainWindow.deepSkyToggleState = (AstroPixelProcessor.cameraColorMatrixBox.isSelected());
		}
	}

}
