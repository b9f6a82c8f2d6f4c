/*
 * Shows the background slider in a text field as its value divided by ten, and starts a preview
 * when a drag ends.
 */
package com.dalrivio.previewFilter;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.util.Objects;

import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class DarkLabelListener implements ChangeListener {
    final JTextField valueField;
    final StretchControlPanel owner;

    DarkLabelListener(StretchControlPanel owner, JTextField field) {
        this.valueField = field;
        this.owner = Objects.requireNonNull(owner);
    }

    @Override
    public void stateChanged(ChangeEvent event) { // BACKGROUND CONTROLS
        valueField.setText(AstroPixelProcessor.sliderValueFormat.format(owner.backgroundSlider.getValue() / 10.0));
        owner.backgroundSlider.repaint();
        // During a drag only the text and repaint change; the preview runs once on release. A
        // non-JSlider source would fail this cast.
        if (!((JSlider) event.getSource()).getValueIsAdjusting()) {
            StretchControlPanel.startPreviewTask();
        }
    }
}
