/*
 * Action listener for the panel's calibration mode combo box that enables or disables the slider
 * controls to suit the selected mode. With no mode only the magenta-green pair is usable. Auto and
 * manual mode give the inverse set: the two index labels plus the slope and constant pairs, both
 * first and second. A mode string that matches none of the three constants leaves every enabled
 * state as it was.
 */
package com.dalrivio.calibration;

import com.dalrivio.starColorCalibration.StarColorModes;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Objects;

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
        // The item is cast to String, so the combo box must hold strings. It is compared with
        // equals against the StarColorModes constants.
        String selectedMode = (String)panel.calibrationModeCombo.getItemAt(panel.calibrationModeCombo.getSelectedIndex());

        // With no mode, only the magenta-green pair is enabled. The two index labels and the slope and
        // constant pairs are disabled.
        if (selectedMode.equals(StarColorModes.MODE_NONE))
        {
            panel.magentaGreenLabel.setEnabled(true);
            panel.magentaGreenSlider.setEnabled(true);
            panel.bgVersusGrLabel.setEnabled(false);
            panel.brVersusGrLabel.setEnabled(false);
            panel.slopeLabel.setEnabled(false);
            panel.slopeSlider.setEnabled(false);
            panel.constantLabel.setEnabled(false);
            panel.constantSlider.setEnabled(false);
            panel.secondSlopeLabel.setEnabled(false);
            panel.secondSlopeSlider.setEnabled(false);
            panel.secondConstantLabel.setEnabled(false);
            panel.secondConstantSlider.setEnabled(false);
        }
        else if (selectedMode.equals(StarColorModes.MODE_AUTO) || selectedMode.equals(StarColorModes.MODE_MANUAL))
        {
            panel.magentaGreenLabel.setEnabled(false);
            panel.magentaGreenSlider.setEnabled(false);
            panel.bgVersusGrLabel.setEnabled(true);
            panel.brVersusGrLabel.setEnabled(true);
            panel.slopeLabel.setEnabled(true);
            panel.slopeSlider.setEnabled(true);
            panel.constantLabel.setEnabled(true);
            panel.constantSlider.setEnabled(true);
            panel.secondSlopeLabel.setEnabled(true);
            panel.secondSlopeSlider.setEnabled(true);
            panel.secondConstantLabel.setEnabled(true);
            panel.secondConstantSlider.setEnabled(true);
        }
    }
}
