package com.dalrivio.astropixelprocessor;

import com.dalrivio.deepSky.MainWindow;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Objects;

/**
 * Keeps MainWindow.deepSkyCheckBoxState equal to the check box on every path.
 */
class DeepSkyCheckBoxListener implements ActionListener {

	DeepSkyCheckBoxListener(final AstroPixelProcessor processor) {
		Objects.requireNonNull(processor, "processor");
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		// The prompt appears only for a real change while deepSkyWindow exists and
		// RestartPrompts.hasNoEntry() holds.
		if (AstroPixelProcessor.deepSkyCheckBox.isSelected() != MainWindow.deepSkyCheckBoxState) {
			if (com.dalrivio.deepSky.MainWindow.deepSkyWindow != null) {
				if (RestartPrompts.hasNoEntry()) {
					int answer = RestartPrompts.confirmSubPixelChange(RestartPrompts.forceCfaSetting);
					// 0 confirms and clears all analysis results. Any other answer puts the box
					// back to the stored state.
					if (answer == 0) {
						MainWindow.deepSkyCheckBoxState = (AstroPixelProcessor.deepSkyCheckBox.isSelected());
						RestartPrompts.resetAllAnalysisResults();
					} else {
						// restore the previous state
						if (MainWindow.deepSkyCheckBoxState) {
							AstroPixelProcessor.deepSkyCheckBox.setSelected(true);
						} else {
							AstroPixelProcessor.deepSkyCheckBox.setSelected(false);
						}
						MainWindow.deepSkyCheckBoxState = (AstroPixelProcessor.deepSkyCheckBox.isSelected());
					}
				} else {
					MainWindow.deepSkyCheckBoxState = (AstroPixelProcessor.deepSkyCheckBox.isSelected());
				}
			} else {
				MainWindow.deepSkyCheckBoxState = (AstroPixelProcessor.deepSkyCheckBox.isSelected());
			}
		} else {
			MainWindow.deepSkyCheckBoxState = (AstroPixelProcessor.deepSkyCheckBox.isSelected());
		}
	}

}
