/*
 * Shows the gamma slider as a factor in the text field and starts a preview when a drag ends.
 */
package com.dalrivio.previewFilter;

import java.util.Objects;

import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class ExposureLabelListener implements ChangeListener {
    final JTextField valueField;
    final StretchControlPanel owner;

    ExposureLabelListener(StretchControlPanel owner, JTextField field) {
        this.valueField = field;
        this.owner = Objects.requireNonNull(owner);
    }

    @Override
    public void stateChanged(ChangeEvent event) { // GAMMA
        // Slider value v maps to (4000 - v) / 1000, then 10 to that power over 100: v = 2000 shows
        // 1.00, v = 3000 shows 0.10 and v = 1000 shows 10.00.
        double gamma = (-1 * owner.gammaSlider.getValue() + 4000) / 1000.0;
        valueField.setText(owner.twoDecimalFormat.format(Math.pow(10, gamma) / 100) + " ");
        owner.gammaSlider.repaint();
        if (!((JSlider) event.getSource()).getValueIsAdjusting()) {
            StretchControlPanel.startPreviewTask();
        }
    }
}
