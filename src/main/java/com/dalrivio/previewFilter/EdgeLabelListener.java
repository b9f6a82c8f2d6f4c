/*
 * Shows the signal-width slider in a text field as its value divided by ten, for example 35 shown
 * as 3.5, and starts a preview when a drag ends.
 */
package com.dalrivio.previewFilter;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.util.Objects;

import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class EdgeLabelListener implements ChangeListener {
    final JTextField valueField;
    final StretchControlPanel owner;

    EdgeLabelListener(StretchControlPanel owner, JTextField field) {
        this.valueField = field;
        this.owner = Objects.requireNonNull(owner);
    }

    @Override
    public void stateChanged(ChangeEvent event) { // SIGNAL WIDTH
        valueField.setText(AstroPixelProcessor.sliderValueFormat.format(owner.signalWidthSlider.getValue() / 10.0));
        owner.signalWidthSlider.repaint();
        // Skips the preview while the slider is still moving, so only the final position is
        // processed.
        if (!((JSlider) event.getSource()).getValueIsAdjusting()) {
            StretchControlPanel.startPreviewTask();
        }
    }
}
