/*
 * Keeps MainPanel.deepSkyEnabled equal to the deep sky checkbox after every click. A change is
 * applied directly unless MainPanel.instance exists and RestartDialogs reports disabled deep sky
 * data. In that case the user must confirm: confirming resets the deep sky data, and declining
 * puts the box back to the stored flag.
 */
package com.dalrivio.astropixelprocessor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Objects;

import com.dalrivio.deepSky.MainPanel;

/**
 * Reacts to changes of the Deep Sky processing settings
 */
class DeepSkyFlagListener implements ActionListener {
	
	DeepSkyFlagListener(AstroPixelProcessor process) {
		// The reference is only null-checked and not kept, because the listener works on static
		// fields.
		Objects.requireNonNull(process);
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		if (AstroPixelProcessor.deepSkyCheckBox.isSelected() != MainPanel.deepSkyEnabled) {
        	if (MainPanel.instance != null) { 
        		if (RestartDialogs.isAnyDeepSkyDisabled()) {
        			// A return value of 0 counts as confirmation.
        			if (RestartDialogs.confirmRestartForSubPixelChange(RestartDialogs.cfaSettingName) == 0) { // reset if confirmed
                		MainPanel.deepSkyEnabled = AstroPixelProcessor.deepSkyCheckBox.isSelected();
                		
                		RestartDialogs.resetDeepSkyData();
            		} else {
            			// reset the deepSkyCheckBox
            			if (MainPanel.deepSkyEnabled)
            				AstroPixelProcessor.deepSkyCheckBox.setSelected(true);
            			else
            				AstroPixelProcessor.deepSkyCheckBox.setSelected(false);
            			// setSelected fires no ActionEvent, so restoring the box does not re-enter
            			// this listener, and the flag keeps its old value.
            			MainPanel.deepSkyEnabled = AstroPixelProcessor.deepSkyCheckBox.isSelected();
        			}            			
        		} else {
        			MainPanel.deepSkyEnabled = AstroPixelProcessor.deepSkyCheckBox.isSelected();
        		}
        	} else { // can simply configure if checkbox is chosen
        		MainPanel.deepSkyEnabled = AstroPixelProcessor.deepSkyCheckBox.isSelected();
        	}
        } else {
        	MainPanel.deepSkyEnabled = AstroPixelProcessor.deepSkyCheckBox.isSelected();
        }
	}
}
