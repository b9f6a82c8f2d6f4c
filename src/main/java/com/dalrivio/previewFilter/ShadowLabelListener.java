/*
 * Shows the saturation slider in a text field as its value divided by ten, for example -50 shown
 * as -5, and starts a preview when a drag ends.
 */
package com.dalrivio.previewFilter;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.util.Objects;

import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class ShadowLabelListener implements ChangeListener {
    final JTextField valueField;
    final StretchControlPanel owner;

    ShadowLabelListener(StretchControlPanel owner, JTextField field) {
        this.valueField = field;
        this.owner = Objects.requireNonNull(owner);
    }

    @Override
    public void stateChanged(ChangeEvent event) { // SATURATION
        valueField.setText(AstroPixelProcessor.sliderValueFormat.format(owner.saturationSlider.getValue() / 10.0));
        owner.saturationSlider.repaint();
        // Only the released position triggers a preview; the source must be a JSlider.
        if (!((JSlider) event.getSource()).getValueIsAdjusting()) {
            StretchControlPanel.startPreviewTask();
        }
    }
}
