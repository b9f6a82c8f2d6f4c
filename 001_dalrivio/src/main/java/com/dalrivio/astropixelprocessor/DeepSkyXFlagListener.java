package com.dalrivio.astropixelprocessor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Objects;

import com.dalrivio.deepSky.MainPanel;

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
		if (AstroPixelProcessor.deepSkyXCheckBox.isSelected() != MainPanel.deepSkyXEnabled) {
        	// A confirmation is needed only while the main panel window exists; without it the
        	// value is applied directly.
        	if (MainPanel.mainPanelWindow != null) { 
        		if (RestartDialogs.confirmRestartForNormalizeChange(RestartDialogs.whiteBalanceSettingName) == 0) { // reset if confirmed
            		MainPanel.deepSkyXEnabled = AstroPixelProcessor.deepSkyXCheckBox.isSelected();
            		
            		// The frame values are reset after the flag is updated, so they see the new
            		// setting.
            		RestartDialogs.resetDeepSkyFrameValues();
        		} else {
        			// reset the deepSkyXCheckBox
        			if (MainPanel.deepSkyXEnabled)
        				AstroPixelProcessor.deepSkyXCheckBox.setSelected(true);
        			else
        				AstroPixelProcessor.deepSkyXCheckBox.setSelected(false);
        			// On refusal, the checkbox is set back to the old flag, so the flag stays
        			// unchanged.
        			MainPanel.deepSkyXEnabled = AstroPixelProcessor.deepSkyXCheckBox.isSelected();
        		}
        	} else { // can simply configure if checkbox is chosen
        		MainPanel.deepSkyXEnabled = AstroPixelProcessor.deepSkyXCheckBox.isSelected();
        	}
        } else {
        	MainPanel.deepSkyXEnabled = AstroPixelProcessor.deepSkyXCheckBox.isSelected();
        }
	}
}
