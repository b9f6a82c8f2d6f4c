/*
 * Shows the color-preservation slider in a text field as its value divided by ten, for example 250
 * shown as 25, and starts a preview when a drag ends.
 */
package com.dalrivio.previewFilter;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.util.Objects;

import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class HighlightLabelListener implements ChangeListener {
    final JTextField valueField;
    final StretchControlPanel owner;

    HighlightLabelListener(StretchControlPanel owner, JTextField field) {
        this.valueField = field;
        this.owner = Objects.requireNonNull(owner);
    }

    @Override
    public void stateChanged(ChangeEvent event) { // COLOR PRESERVATION
        valueField.setText(AstroPixelProcessor.sliderValueFormat.format(owner.colorPreservationSlider.getValue() / 10.0));
        owner.colorPreservationSlider.repaint();
        // While the drag is still in progress only the label and repaint are updated.
        if (!((JSlider) event.getSource()).getValueIsAdjusting()) {
            StretchControlPanel.startPreviewTask();
        }
    }
}
