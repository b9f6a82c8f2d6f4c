package com.dalrivio.astropixelprocessor;

import java.awt.Color;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Objects;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;

import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.frameDetails.FrameListUpdater;
import com.dalrivio.registration.RegistrationPanel;

/**
 * Checkbox listener for the normalization option.
 * Enables or disables the dependent step controls and asks before discarding normalize results.
 */
class NormalizeRedoListener implements ActionListener {
    
    /**
     * Requires a non-null AstroPixelProcessor instance.
     *
     * @param outer the AstroPixelProcessor instance
     */
    NormalizeRedoListener(AstroPixelProcessor outer) {
        Objects.requireNonNull(outer);
    }
    
    /**
     * Enables or disables the step controls based on the toggle state.
     * If a normalize result exists, prompts the user; on Yes the result is cleared,
     * the registration labels are updated and the frame list is refreshed,
     * on No the toggle state is restored.
     *
     * @param evt unused
     */
    @Override
    public void actionPerformed(ActionEvent evt) {
        
        // Without a normalize result there is nothing to lose, so the toggle takes effect with no
        // prompt.
        if (MainWindow.normalizationResults != null ) {
            
            String message = "Do you want to redo 5) NORMALIZE?";
            JTextArea textArea = new JTextArea();
            textArea.setMargin(new Insets(5, 5, 5, 5));
            textArea.setEditable(false);
            textArea.setFont(AstroPixelProcessor.labelFont);
            textArea.setBackground(Color.DARK_GRAY);
            textArea.setForeground(new Color(204, 255, 255));
            textArea.append("Do you want to redo 5) NORMALIZE?" + System.lineSeparator() + System.lineSeparator() +
                            "By enabling/disabling normalization, you will need to restart processing at step 5)." + System.lineSeparator() +
                            "So all current results from 5) NORMALIZE will be lost if you confirm with Yes." + System.lineSeparator() + System.lineSeparator() +
                            "If you don't want to redo 5) NORMALIZE, please click on No.");
            // The text area carries the full explanation; message serves only as the dialog title.
            int choice = JOptionPane.showConfirmDialog(
                    AstroPixelProcessor.mainFrame,
                    textArea,
                    message,
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.QUESTION_MESSAGE,
                    AstroPixelProcessor.warningIcon
            );
            switch (choice) {
                
                // Confirming discards the normalize result, then applies the new toggle state to
                // the step controls and refreshes the result labels and the frame list.
                case JOptionPane.YES_OPTION:
                    
                    MainWindow.normalizationResults = null;
                    // the step controls are only editable while the toggle is off
                    if (AstroPixelProcessor.normalizeToggle.isSelected()) {
                        AstroPixelProcessor.stepControl1.setEnabled(false);
                        AstroPixelProcessor.stepControl2.setEnabled(false);
                        AstroPixelProcessor.stepControl3.setEnabled(false);
                        AstroPixelProcessor.stepControl4.setEnabled(false);
                    } else {
                        AstroPixelProcessor.stepControl1.setEnabled(true);
                        AstroPixelProcessor.stepControl2.setEnabled(true);
                        AstroPixelProcessor.stepControl3.setEnabled(true);
                        AstroPixelProcessor.stepControl4.setEnabled(true);
                    }
                    RegistrationPanel.updateResultLabels();
                    
                    FrameListUpdater frameListUpdater = new FrameListUpdater(
                            false, null, null, false, false, false, false, null, null, false
                    );
                    // The updater is registered as its own property-change listener before it is
                    // submitted, so it receives its own state and progress events.
                    frameListUpdater.addPropertyChangeListener(frameListUpdater);
                    // Runs on the shared executor rather than through execute().
                    AstroPixelProcessor.primaryExecutor.submit(frameListUpdater); // execute the thread

                    break;

                case JOptionPane.NO_OPTION:
                    
                    // restore the previous toggle state
                    if (AstroPixelProcessor.normalizeToggle.isSelected()) {
                        // setSelected fires no ActionEvent, so restoring the toggle neither
                        // re-enters this listener nor prompts again; the step controls were left
                        // untouched and still match the restored state.
                        AstroPixelProcessor.normalizeToggle.setSelected(false);
                    } else {
                        AstroPixelProcessor.normalizeToggle.setSelected(true);
                    }
                    break;

                default:
                    // dialog closed without a choice: keep the result and restore the previous toggle state
                    AstroPixelProcessor.normalizeToggle.setSelected(!AstroPixelProcessor.normalizeToggle.isSelected());
                    break;

            }
            
        } else {
            
            // the step controls are only editable while the toggle is off
            if (AstroPixelProcessor.normalizeToggle.isSelected()) {
                AstroPixelProcessor.stepControl1.setEnabled(false);
                AstroPixelProcessor.stepControl2.setEnabled(false);
                AstroPixelProcessor.stepControl3.setEnabled(false);
                AstroPixelProcessor.stepControl4.setEnabled(false);
            } else {
                AstroPixelProcessor.stepControl1.setEnabled(true);
                AstroPixelProcessor.stepControl2.setEnabled(true);
                AstroPixelProcessor.stepControl3.setEnabled(true);
                AstroPixelProcessor.stepControl4.setEnabled(true);
            }
            
        }
        
    }
    
}
