package com.dalrivio.astropixelprocessor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Objects;

import com.dalrivio.deepSky.MainWindow;

/**
 * Reacts to changes of the DeepSky white balance settings
 */
class DeepSkyXFlagListener implements ActionListener {
	
	DeepSkyXFlagListener(AstroPixelProcessor process) {
		Objects.requireNonNull(process);
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		// Acts only when the checkbox differs from the current flag; otherwise the flag just
		// mirrors the checkbox.
		if (AstroPixelProcessor.cameraWhiteBalanceBox.isSelected() != MainWindow.deepSkyXEnabled) {
        	// A confirmation is needed only while normalization results exist; without them the
        	// value is applied directly.
        	if (MainWindow.normalizationResults != null) { 
        		if (RestartPrompts.confirmNormalizeChange(RestartPrompts.whiteBalanceSetting) == 0) { // reset if confirmed
            		MainWindow.deepSkyXEnabled = AstroPixelProcessor.cameraWhiteBalanceBox.isSelected();
            		
            		// The frame values are reset after the flag is updated, so they see the new
            		// setting.
            		RestartPrompts.resetSubPixelResults();
        		} else {
        			// reset the cameraWhiteBalanceBox
        			if (MainWindow.deepSkyXEnabled)
        				AstroPixelProcessor.cameraWhiteBalanceBox.setSelected(true);
        			else
        				AstroPixelProcessor.cameraWhiteBalanceBox.setSelected(false);
        			// On refusal, the checkbox is set back to the old flag, so the flag stays
        			// unchanged.
        			MainWindow.deepSkyXEnabled = AstroPixelProcessor.cameraWhiteBalanceBox.isSelected();
        		}
        	} else { // can simply configure if checkbox is chosen
        		MainWindow.deepSkyXEnabled = AstroPixelProcessor.cameraWhiteBalanceBox.isSelected();
        	}
        } else {
        	MainWindow.deepSkyXEnabled = AstroPixelProcessor.cameraWhiteBalanceBox.isSelected();
        }
	}
}
