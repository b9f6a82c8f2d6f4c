package com.dalrivio.astropixelprocessor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Objects;

/**
 * Listener for the master processing-mode combo-box.
 * Enables/disables the dependent combo-boxes and text fields based on the selected mode.
 */
class ProcessingControlsListener implements ActionListener {
    
    /**
     * Requires a non-null AstroPixelProcessor instance.
     *
     * @param outer the AstroPixelProcessor instance
     */
    ProcessingControlsListener(AstroPixelProcessor outer) {
        Objects.requireNonNull(outer);
    }
    
    /**
     * Enables/disables the individual combo-boxes and text fields based on the selected mode name.
     * The third mode resets some controls to their first entry; the third and fourth modes
     * disable the pair controls, all other modes enable them.
     * Keeps optionCombo, optionFieldA and optionFieldB enabled/disabled together.
     *
     * @param evt unused
     */
    @Override
    public void actionPerformed(ActionEvent evt) {
        
        // Modes 2 and 3 lock the primary and pair-related controls; they differ only in how the
        // option controls are treated.
        if (AstroPixelProcessor.modeCombo.getItemAt(AstroPixelProcessor.modeCombo.getSelectedIndex()).equals(AstroPixelProcessor.modeNames[3])
                || AstroPixelProcessor.modeCombo.getItemAt(AstroPixelProcessor.modeCombo.getSelectedIndex()).equals(AstroPixelProcessor.modeNames[2])) {
            
            if (AstroPixelProcessor.modeCombo.getItemAt(AstroPixelProcessor.modeCombo.getSelectedIndex()).equals(AstroPixelProcessor.modeNames[2])) {
                // Mode 2 resets the pair and option combos to their first entry before disabling,
                // so both need at least one item; these calls fire those combos' own listeners.
                AstroPixelProcessor.pairCombo.setSelectedIndex(0);
                AstroPixelProcessor.optionCombo.setSelectedIndex(0);
                AstroPixelProcessor.optionCombo.setEnabled(false);
                AstroPixelProcessor.optionFieldA.setEnabled(false);
                AstroPixelProcessor.optionFieldB.setEnabled(false);
            } else {
                // Mode 3 keeps the option controls usable while the rest stays locked.
                AstroPixelProcessor.optionCombo.setEnabled(true);
                AstroPixelProcessor.optionFieldA.setEnabled(true);
                AstroPixelProcessor.optionFieldB.setEnabled(true);
            }
            
            AstroPixelProcessor.primaryCombo.setEnabled(false);
            AstroPixelProcessor.pairDetailField.setEnabled(false);
            AstroPixelProcessor.pairCombo.setEnabled(false);
            AstroPixelProcessor.comboSecondary.setEnabled(false);
            AstroPixelProcessor.fieldTertiary.setEnabled(false);
            AstroPixelProcessor.fieldQuaternary.setEnabled(false);
            
        } else { // all other modes enable the controls again
            
            // The detail field follows the pair entry currently shown; after mode 2 that is entry
            // 0, so the field stays disabled until another pair entry is chosen.
            if (AstroPixelProcessor.pairCombo.getItemAt(AstroPixelProcessor.pairCombo.getSelectedIndex()).equals(AstroPixelProcessor.pairNames[0])) { // first pair entry needs no detail value
                AstroPixelProcessor.pairDetailField.setEnabled(false);
            } else {
                AstroPixelProcessor.pairDetailField.setEnabled(true);
            }

            AstroPixelProcessor.primaryCombo.setEnabled(true);
            AstroPixelProcessor.pairCombo.setEnabled(true);
            AstroPixelProcessor.comboSecondary.setEnabled(true);
            AstroPixelProcessor.fieldTertiary.setEnabled(true);
            AstroPixelProcessor.fieldQuaternary.setEnabled(true);
            AstroPixelProcessor.optionCombo.setEnabled(true);
            AstroPixelProcessor.optionFieldA.setEnabled(true);
            AstroPixelProcessor.optionFieldB.setEnabled(true);
            
        }
        
    }
    
}
