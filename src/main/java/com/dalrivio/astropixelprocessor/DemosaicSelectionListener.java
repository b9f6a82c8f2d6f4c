package com.dalrivio.astropixelprocessor;

import com.dalrivio.demosaic.DemosaicWorker;
import com.dalrivio.deepSky.MainWindow;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Objects;

import javax.swing.JOptionPane;

/**
 * Listener for demosaic-mode combo-box changes.
 * Asks for confirmation before discarding dependent results and reverts the selection when declined.
 */
class DemosaicSelectionListener implements ActionListener {
    
    /**
     * Requires a non-null AstroPixelProcessor instance.
     *
     * @param outer the AstroPixelProcessor instance
     */
    DemosaicSelectionListener(AstroPixelProcessor outer) {
        Objects.requireNonNull(outer);
    }
    
    /**
     * Processes demosaic-mode selection, confirming and clearing demosaic or normalize results as needed.
     * Distinguishes between changes to or from the fifth mode and all other changes, prompting the user and
     * restoring the previously selected mode if the change is declined.
     *
     * @param evt unused
     */
    @Override
    public void actionPerformed(ActionEvent evt) {
        
        String currentSelection = AstroPixelProcessor.demosaicComboBox.getItemAt(AstroPixelProcessor.demosaicComboBox.getSelectedIndex());
        
        if ( ! currentSelection.equals(MainWindow.selectedDemosaic) ) { // avoid processing if the selection didn't change
            
            // True when exactly one of the old and new modes is the fifth one: index 1 to 4 or 4
            // to 0 qualifies, while 1 to 2 goes to the normalize branch.
            if ( (currentSelection.equals(DemosaicWorker.demosaicModes[4]) && ! MainWindow.selectedDemosaic.equals(DemosaicWorker.demosaicModes[4]))
                    || (! currentSelection.equals(DemosaicWorker.demosaicModes[4]) && MainWindow.selectedDemosaic.equals(DemosaicWorker.demosaicModes[4])) ) {
                
                // switching to or from the fifth mode invalidates the demosaic result
                if (MainWindow.starResults != null) {
                    
                    // Without a demosaic result or without a non-default entry, the new mode is
                    // accepted without a prompt and nothing is reset.
                    if (RestartPrompts.hasNonDefaultEntry()) {
                        
                        int dialogResult = RestartPrompts.confirmSuperPixelChange(RestartPrompts.demosaicAlgorithmName);
                        
                        if (dialogResult != JOptionPane.YES_OPTION) { // user declined, revert the demosaic mode
                            // Stays -1 only if the stored selection matches no mode.
                            int previousModeIndex = -1;
                            for (int i = 0; i < DemosaicWorker.demosaicModes.length; i++) { // find what was selected before
                                if (MainWindow.selectedDemosaic.equals(DemosaicWorker.demosaicModes[i])) {
                                    previousModeIndex = i;
                                    break;
                                }
                            }
                            // This fires the listener again; because selectedDemosaic still holds
                            // the old mode at that point, the nested call takes the no-change
                            // branch and returns without prompting.
                            AstroPixelProcessor.demosaicComboBox.setSelectedIndex(previousModeIndex);
                            MainWindow.selectedDemosaic = AstroPixelProcessor.demosaicComboBox.getItemAt(AstroPixelProcessor.demosaicComboBox.getSelectedIndex());
                            return;
                        } else { // user confirmed, clear all analysis settings
                            MainWindow.selectedDemosaic = AstroPixelProcessor.demosaicComboBox.getItemAt(AstroPixelProcessor.demosaicComboBox.getSelectedIndex());
                            RestartPrompts.resetAllAnalysisResults();
                        }
                        
                    } else {
                        MainWindow.selectedDemosaic = AstroPixelProcessor.demosaicComboBox.getItemAt(AstroPixelProcessor.demosaicComboBox.getSelectedIndex());
                    }
                    
                } else {
                    
                    MainWindow.selectedDemosaic = AstroPixelProcessor.demosaicComboBox.getItemAt(AstroPixelProcessor.demosaicComboBox.getSelectedIndex());
                    
                }
                
            } else { // any other change invalidates the normalize result
                // Same prompt-and-revert flow as above, but only the normalize result blocks the
                // change, and confirming clears sub-pixel results instead of all analysis results.
                if (MainWindow.normalizationResults != null) {
                    
                    if (RestartPrompts.hasNonDefaultEntry()) {
                        
                        int dialogResult = RestartPrompts.confirmNormalizeChange(RestartPrompts.demosaicAlgorithmName);
                        
                        if (dialogResult != JOptionPane.YES_OPTION) { // user declined, revert the demosaic mode
                            int previousModeIndex = -1;
                            for (int i = 0; i < DemosaicWorker.demosaicModes.length; i++) { // find what was selected before
                                if (MainWindow.selectedDemosaic.equals(DemosaicWorker.demosaicModes[i])) {
                                    previousModeIndex = i;
                                    break;
                                }
                            }
                            AstroPixelProcessor.demosaicComboBox.setSelectedIndex(previousModeIndex);
                            MainWindow.selectedDemosaic = AstroPixelProcessor.demosaicComboBox.getItemAt(AstroPixelProcessor.demosaicComboBox.getSelectedIndex());
                            return;
                        } else { // user confirmed, clear all sub-pixel results
                            MainWindow.selectedDemosaic = AstroPixelProcessor.demosaicComboBox.getItemAt(AstroPixelProcessor.demosaicComboBox.getSelectedIndex());
                            RestartPrompts.resetSubPixelResults();
                        }
                        
                    } else {
                        MainWindow.selectedDemosaic = AstroPixelProcessor.demosaicComboBox.getItemAt(AstroPixelProcessor.demosaicComboBox.getSelectedIndex());
                    }
                    
                } else {
                    
                    MainWindow.selectedDemosaic = AstroPixelProcessor.demosaicComboBox.getItemAt(AstroPixelProcessor.demosaicComboBox.getSelectedIndex());
                    
                }
                
            }
            
        } else {
            
            // Same mode reselected: the value is rewritten unchanged, which is also how the nested
            // call made by a revert ends.
            MainWindow.selectedDemosaic = AstroPixelProcessor.demosaicComboBox.getItemAt(AstroPixelProcessor.demosaicComboBox.getSelectedIndex());
            
        }
        
    }
    
}
