/*
 * Shows the highlight-protection slider in a text field as its value divided by ten, and starts a
 * preview when a drag ends.
 */
package com.dalrivio.previewFilter;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.util.Objects;

import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class SaturationLabelListener implements ChangeListener {
    final JTextField valueField;
    final StretchControlPanel owner;

    SaturationLabelListener(StretchControlPanel owner, JTextField field) {
        this.valueField = field;
        this.owner = Objects.requireNonNull(owner);
    }

    @Override
    public void stateChanged(ChangeEvent event) { // HIGHLIGHT PROTECTION
        valueField.setText(AstroPixelProcessor.sliderValueFormat.format(owner.highlightProtectionSlider.getValue() / 10.0));
        owner.highlightProtectionSlider.repaint();
        // Skipping mid-drag events means one preview per release; the source must be a JSlider.
        if (!((JSlider) event.getSource()).getValueIsAdjusting()) {
            StretchControlPanel.startPreviewTask();
        }
    }
}
