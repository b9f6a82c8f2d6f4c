/*
 * Keeps MainWindow.deepSkyCheckBoxState in step with the force-CFA box after each click, and asks
 * through RestartPrompts before a change that would affect existing star results. Answer 0 stores
 * the new state and clears all analysis results, and any other answer puts the box back to the
 * stored state. Every path ends with the stored state equal to the box's selection.
 */
package com.dalrivio.astropixelprocessor;

import com.dalrivio.deepSky.MainWindow;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Objects;

class DeepSkyCheckBoxListener implements ActionListener {

	DeepSkyCheckBoxListener(final AstroPixelProcessor processor) {
		Objects.requireNonNull(processor, "processor");
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		// The prompt appears only for a real change while starResults exists and
		// RestartPrompts.hasNoEntry() holds.
		if (AstroPixelProcessor.forceCfaBox.isSelected() != MainWindow.deepSkyCheckBoxState) {
			if (com.dalrivio.deepSky.MainWindow.starResults != null) {
				if (RestartPrompts.hasNoEntry()) {
					int answer = RestartPrompts.confirmSubPixelChange(RestartPrompts.forceCfaSetting);
					if (answer == 0) {
						MainWindow.deepSkyCheckBoxState = (AstroPixelProcessor.forceCfaBox.isSelected());
						RestartPrompts.resetAllAnalysisResults();
					} else {
						// restore the previous state
						if (MainWindow.deepSkyCheckBoxState) {
							AstroPixelProcessor.forceCfaBox.setSelected(true);
						} else {
							AstroPixelProcessor.forceCfaBox.setSelected(false);
						}
						// Re-read after restoring, so the stored value matches what the box now
						// shows.
						MainWindow.deepSkyCheckBoxState = (AstroPixelProcessor.forceCfaBox.isSelected());
					}
				} else {
					// When a prompt entry already exists, the change is taken without asking and
					// the results are kept.
					MainWindow.deepSkyCheckBoxState = (AstroPixelProcessor.forceCfaBox.isSelected());
				}
			} else {
				MainWindow.deepSkyCheckBoxState = (AstroPixelProcessor.forceCfaBox.isSelected());
			}
		} else {
			MainWindow.deepSkyCheckBoxState = (AstroPixelProcessor.forceCfaBox.isSelected());
		}
	}

}
