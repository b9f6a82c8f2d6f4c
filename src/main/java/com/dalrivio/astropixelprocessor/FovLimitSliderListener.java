package com.dalrivio.astropixelprocessor;

import java.util.Objects;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.registration.FieldOfViewWorker;
import com.dalrivio.registration.MatchSelectionSync;

/**
 * Listener for the FOV limit slider.
 * Updates the height limit and refreshes the matches when the slider is released.
 */
class FovLimitSliderListener implements ChangeListener {
    
    /**
     * Requires a non-null AstroPixelProcessor instance.
     *
     * @param outer the AstroPixelProcessor instance
     */
    FovLimitSliderListener(AstroPixelProcessor outer) {
        // outer is only null-checked, never stored; the listener works on static state.
        Objects.requireNonNull(outer);
    }
    
    /**
     * Updates the field-of-view height limit and its label as the user drags the slider.
     * Once the slider is released, syncs the selected match or starts a new field-of-view worker.
     *
     * @param event the state change event from the JSlider
     */
    @Override
    public void stateChanged(ChangeEvent event) {
        
        JSlider fovLimitSlider = (JSlider) event.getSource();
        
        if ( !fovLimitSlider.getValueIsAdjusting() | fovLimitSlider.getValueIsAdjusting()) {
            
            // The limit and label follow the slider on every change, including while dragging;
            // nothing expensive runs at this point.
            MainWindow.fovHeightLimit = fovLimitSlider.getValue();
            AstroPixelProcessor.fovHeightLabel.setText("FOV height limit:  " + AstroPixelProcessor.percentFormat.format(AstroPixelProcessor.fovHeightLimitSlider.getValue()) + " %");
            
            // The refresh runs once, when the drag ends, rather than for each intermediate value.
            if ( !fovLimitSlider.getValueIsAdjusting() ) {
                
                // With projective mode on, the match is re-synced instead of recomputing the field
                // of view; a new worker needs both frame sets, otherwise nothing is refreshed.
                if (AstroPixelProcessor.projectiveToggle.isSelected()) {
                    AstroPixelProcessor.projectiveActive = false;
                    MatchSelectionSync.syncSelectedMatch();
                } else if (MainWindow.registrationReference != null && MainWindow.registrationTarget != null) {
                    
                    // The combo must hold Float items, or this cast fails.
                    FieldOfViewWorker fovWorker = new FieldOfViewWorker(MainWindow.registrationTarget, AstroPixelProcessor.registeredScaleComboBox.getItemAt(AstroPixelProcessor.registeredScaleComboBox.getSelectedIndex()));
                    fovWorker.execute();
                    
                }
                
            }
            
        }
        
    }
    
}
