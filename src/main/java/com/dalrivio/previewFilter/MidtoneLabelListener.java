/*
 * Shows the panel's contrast value divided by ten in the text field, and starts a preview when the
 * contrast drag ends.
 */
package com.dalrivio.previewFilter;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.util.Objects;

import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class MidtoneLabelListener implements ChangeListener {
    final JTextField valueField;
    final StretchControlPanel owner;

    MidtoneLabelListener(StretchControlPanel owner, JTextField field) {
        this.valueField = field;
        this.owner = Objects.requireNonNull(owner);
    }

    @Override
    public void stateChanged(ChangeEvent event) { // CONTRAST
        // Taken from getContrast on the shared panel instance, not from the slider; as a double,
        // dividing by 10 keeps the fraction.
        double powerFactor = StretchControlPanel.instance.getContrast();
        valueField.setText(AstroPixelProcessor.sliderValueFormat.format(powerFactor / 10));
        owner.contrastSlider.repaint();
        if (!((JSlider) event.getSource()).getValueIsAdjusting()) {
            StretchControlPanel.startPreviewTask();
        }
    }
}
