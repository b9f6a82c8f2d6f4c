/*
 * Shows the background-threshold slider in a text field as its value divided by ten, for example
 * 200 shown as 20, and starts a preview when a drag ends.
 */
package com.dalrivio.previewFilter;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.util.Objects;

import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class GammaLabelListener implements ChangeListener {
    final JTextField valueField;
    final StretchControlPanel owner;

    GammaLabelListener(StretchControlPanel owner, JTextField field) {
        this.valueField = field;
        this.owner = Objects.requireNonNull(owner);
    }

    @Override
    public void stateChanged(ChangeEvent event) {
        valueField.setText(AstroPixelProcessor.sliderValueFormat.format(owner.backgroundThresholdSlider.getValue() / 10.0));
        owner.backgroundThresholdSlider.repaint();
        // Only the released position triggers a preview; the source must be a JSlider.
        if (!((JSlider) event.getSource()).getValueIsAdjusting()) {
            StretchControlPanel.startPreviewTask();
        }
    }
}
