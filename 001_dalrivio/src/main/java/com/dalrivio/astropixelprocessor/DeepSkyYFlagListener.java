/*
 * Keeps MainPanel.deepSkyYEnabled equal to the color matrix checkbox. Once
 * MainPanel.mainPanelWindow exists, every change needs the user's confirmation, with no check of
 * existing data. Confirming resets the deep sky frame values, and declining restores the box from
 * the stored flag.
 */
package com.dalrivio.astropixelprocessor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Objects;

import com.dalrivio.deepSky.MainPanel;

/**
 * Reacts to changes of the DeepSky color matrix settings
 */
class DeepSkyYFlagListener implements ActionListener {
	
	DeepSkyYFlagListener(AstroPixelProcessor process) {
		Objects.requireNonNull(process);
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		if (AstroPixelProcessor.deepSkyYCheckBox.isSelected() != MainPanel.deepSkyYEnabled) {
        	if (MainPanel.mainPanelWindow != null) { 
        		// A return value of 0 counts as confirmation.
        		if (RestartDialogs.confirmRestartForNormalizeChange(RestartDialogs.colorMatrixSettingName) == 0) { // reset if confirmed
            		MainPanel.deepSkyYEnabled = AstroPixelProcessor.deepSkyYCheckBox.isSelected();
            		
            		RestartDialogs.resetDeepSkyFrameValues();
        		} else {
        			// reset the deepSkyYCheckBox
        			if (MainPanel.deepSkyYEnabled)
        				AstroPixelProcessor.deepSkyYCheckBox.setSelected(true);
        			else
        				AstroPixelProcessor.deepSkyYCheckBox.setSelected(false);
        			// Restoring through setSelected fires no ActionEvent, so the flag ends up
        			// unchanged.
        			MainPanel.deepSkyYEnabled = AstroPixelProcessor.deepSkyYCheckBox.isSelected();
        		}
        	} else { // can simply configure if checkbox is chosen
        		MainPanel.deepSkyYEnabled = AstroPixelProcessor.deepSkyYCheckBox.isSelected();
        	}
        } else {
        	MainPanel.deepSkyYEnabled = AstroPixelProcessor.deepSkyYCheckBox.isSelected();
        }
	}
}
