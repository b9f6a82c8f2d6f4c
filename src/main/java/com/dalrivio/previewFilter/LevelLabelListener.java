/*
 * Shows the star-protection slider in a text field as its value divided by ten, for example 1000
 * shown as 100, and starts a preview when a drag ends.
 */
package com.dalrivio.previewFilter;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.util.Objects;

import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class LevelLabelListener implements ChangeListener {
    final JTextField valueField;
    final StretchControlPanel owner;

    LevelLabelListener(StretchControlPanel owner, JTextField field) {
        this.valueField = field;
        this.owner = Objects.requireNonNull(owner);
    }

    @Override
    public void stateChanged(ChangeEvent event) {
        valueField.setText(AstroPixelProcessor.sliderValueFormat.format(owner.starProtectionSlider.getValue() / 10.0));
        owner.starProtectionSlider.repaint();
        // A mid-drag event skips the preview; the source must be a JSlider.
        if (!((JSlider) event.getSource()).getValueIsAdjusting()) {
            StretchControlPanel.startPreviewTask();
        }
    }
}
