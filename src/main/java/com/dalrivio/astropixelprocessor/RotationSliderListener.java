/*
 * Tracks the FOV rotation slider. Each change stores the slider value in
 * MainWindow.projectionRotationDegrees and updates fovRotationLabel. A released slider also
 * refreshes registration, either by syncing the selected match or by running a FieldOfViewWorker
 * on the registration target.
 */
package com.dalrivio.astropixelprocessor;

import static com.dalrivio.astropixelprocessor.AstroPixelProcessor.fovRotationLabel;
import static com.dalrivio.astropixelprocessor.AstroPixelProcessor.startMatchScores;
import static com.dalrivio.astropixelprocessor.AstroPixelProcessor.selectedMatchCheckBox;
import static com.dalrivio.astropixelprocessor.AstroPixelProcessor.registeredScaleComboBox;
import static com.dalrivio.astropixelprocessor.AstroPixelProcessor.rotationFormat;

import java.util.Objects;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.registration.FieldOfViewWorker;
import com.dalrivio.registration.MatchSelectionSync;

/**
* handles a change in the slider angle
* 
*/
class RotationSliderListener implements ChangeListener {

	@SuppressWarnings("unused")
	RotationSliderListener(AstroPixelProcessor astroPixelProcessor) {
		Objects.requireNonNull(astroPixelProcessor);
	}


	@Override
	public void stateChanged(ChangeEvent e) {

		JSlider source = (JSlider)e.getSource();

		// The condition is true whether or not the slider is adjusting, so the angle and label
		// follow the thumb while it is dragged.
		if(!source.getValueIsAdjusting() | (source.getValueIsAdjusting() && true)) {
			MainWindow.projectionRotationDegrees = source.getValue();

			// The two texts differ only by one extra space before non-negative values.
			if(MainWindow.projectionRotationDegrees >= 0) {
				fovRotationLabel.setText("rotate FOV:  "+rotationFormat.format(MainWindow.projectionRotationDegrees)+" degrees");
			} else {
				fovRotationLabel.setText("rotate FOV: "+rotationFormat.format(MainWindow.projectionRotationDegrees)+" degrees");
			}
		}

		// Registration work waits for release; if the match box is clear and the reference or
		// target is null, nothing happens.
		if(!source.getValueIsAdjusting()) {

			/* if registration is enabled, sync the selected match */
			if(selectedMatchCheckBox.isSelected()) {
				startMatchScores = false;
				MatchSelectionSync.syncSelectedMatch();

			} else if ( (MainWindow.registrationReference != null) && (MainWindow.registrationTarget != null) ) {
				/* otherwise rotate the selected match */
				new FieldOfViewWorker(MainWindow.registrationTarget, registeredScaleComboBox.getItemAt(registeredScaleComboBox.getSelectedIndex())).execute();
			}
		}
	}
}
