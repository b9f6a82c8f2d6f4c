package com.dalrivio.calibration;

import com.dalrivio.starColorCalibration.StarColorModes;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Objects;

/**
 * Enables the field and button pairs that belong to the chosen star colour mode.
 */
class ModeSelectionActionListener implements ActionListener
{
    final CalibrationTaskPanel panel;



    ModeSelectionActionListener(CalibrationTaskPanel parent)
    {
        Objects.requireNonNull(parent);
        this.panel = parent;
    }



    @Override
    public void actionPerformed(ActionEvent event)
    {
        // The mode is compared by string equality with the StarColorModes constants.
        String selectedMode = (String)panel.modeCombo.getItemAt(panel.modeCombo.getSelectedIndex());

        // With no mode, only the star colour pair is enabled. The background, sample, dispersion,
        // region and model pairs are disabled.
        if (selectedMode.equals(StarColorModes.MODE_NONE))
        {
            panel.starColorField.setEnabled(true);
            panel.starColorButton.setEnabled(true);
            panel.backgroundField.setEnabled(false);
            panel.backgroundButton.setEnabled(false);
            panel.sampleField.setEnabled(false);
            panel.sampleButton.setEnabled(false);
            panel.dispersionField.setEnabled(false);
            panel.dispersionButton.setEnabled(false);
            panel.regionField.setEnabled(false);
            panel.regionButton.setEnabled(false);
            panel.modelField.setEnabled(false);
            panel.modelButton.setEnabled(false);
        }
        else if (selectedMode.equals(StarColorModes.MODE_AUTO) || selectedMode.equals(StarColorModes.MODE_MANUAL))
        {
            panel.starColorField.setEnabled(false);
            panel.starColorButton.setEnabled(false);
            panel.backgroundField.setEnabled(true);
            panel.backgroundButton.setEnabled(true);
            panel.sampleField.setEnabled(true);
            panel.sampleButton.setEnabled(true);
            panel.dispersionField.setEnabled(true);
            panel.dispersionButton.setEnabled(true);
            panel.regionField.setEnabled(true);
            panel.regionButton.setEnabled(true);
            panel.modelField.setEnabled(true);
            panel.modelButton.setEnabled(true);
        }
    }
}
