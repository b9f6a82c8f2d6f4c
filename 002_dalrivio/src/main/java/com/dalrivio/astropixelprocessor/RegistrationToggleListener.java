/*
 * Copies the state of registrationBox into the shared registrationEnabled flag on each click.
 * Checking it starts a match sync, and unchecking it also clears matchSelectionEnabled.
 */
package com.dalrivio.astropixelprocessor;

import static com.dalrivio.astropixelprocessor.AstroPixelProcessor.matchSelectionEnabled;
import static com.dalrivio.astropixelprocessor.AstroPixelProcessor.registrationBox;
import static com.dalrivio.astropixelprocessor.AstroPixelProcessor.registrationEnabled;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Objects;

import com.dalrivio.registration.MatchSynchronizer;

/**
* handles a click on the registration toggle
* 
*/
class RegistrationToggleListener implements ActionListener {

	@SuppressWarnings("unused")
	RegistrationToggleListener(AstroPixelProcessor astroPixelProcessor) {
		Objects.requireNonNull(astroPixelProcessor);
	}


	@Override
	public void actionPerformed(ActionEvent e) {

		if(registrationBox.isSelected()) {
			// The flag is set before the sync call, so registrationEnabled already reads true
			// during that call.
			registrationEnabled = true;
			MatchSynchronizer.syncSelectedMatch();

		} else {

			registrationEnabled = false;
			matchSelectionEnabled = false;
		}
	}
}
