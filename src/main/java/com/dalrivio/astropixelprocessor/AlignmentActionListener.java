package com.dalrivio.astropixelprocessor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Objects;

import com.dalrivio.alignment.AlignmentBounds;
import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.registration.FieldOfViewWorker;
import com.dalrivio.registration.MatchSelectionSync;
import com.dalrivio.registration.RegistrationPanel;

/**
 * Listener for alignment-mode combo-box changes.
 */
class AlignmentActionListener implements ActionListener {
    
    /**
     * Requires a non-null AstroPixelProcessor instance.
     *
     * @param outer the AstroPixelProcessor instance
     */
    AlignmentActionListener(AstroPixelProcessor outer) {
        Objects.requireNonNull(outer);
    }
    
    /**
     * When the second alignment mode is selected, shows the FOV limit warning for unaligned
     * target frames of the first alignment type, then syncs the selected match or starts
     * a new field-of-view worker.
     *
     * @param evt unused
     */
    @Override
    public void actionPerformed(ActionEvent evt) {
        
        // Only selecting the second alignment mode does anything; every other mode is ignored
        // here.
        if (AstroPixelProcessor.alignmentModeCombo.getItemAt(AstroPixelProcessor.alignmentModeCombo.getSelectedIndex()).equals(AstroPixelProcessor.alignmentModes[1])) {
            
            if (AstroPixelProcessor.alignmentTypeCombo.getItemAt(AstroPixelProcessor.alignmentTypeCombo.getSelectedIndex()).equals(AstroPixelProcessor.alignmentTypes[0])) {
                
                // The warning appears only for the first alignment type with target frames that
                // are not yet aligned, and it is shown before the refresh below.
                if (MainWindow.registrationTarget != null && !AlignmentBounds.isAligned(MainWindow.registrationTarget)) {
                    RegistrationPanel.showFovLimitWarning();
                }
                
            }
            
            // Same refresh as on FOV slider release: re-sync when projective mode is on, otherwise
            // a new field-of-view worker if both frame sets exist.
            if (AstroPixelProcessor.projectiveToggle.isSelected()) {
                AstroPixelProcessor.projectiveActive = false;
                MatchSelectionSync.syncSelectedMatch();
            } else if (MainWindow.registrationReference != null && MainWindow.registrationTarget != null) {
                
                FieldOfViewWorker fovWorker = new FieldOfViewWorker(MainWindow.registrationTarget, AstroPixelProcessor.registeredScaleComboBox.getItemAt(AstroPixelProcessor.registeredScaleComboBox.getSelectedIndex()));
                fovWorker.execute();
                
            }
            
        }
        
    }
    
}
