/*
 * Shows the panel's contrast divided by ten in the text field and starts a preview when the source
 * slider stops adjusting.
 */
package com.dalrivio.previewFilter;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.util.Objects;

import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class MidtoneLabelUpdater implements ChangeListener {
    final JTextField valueField;
    final StretchControlPanel owner;

    MidtoneLabelUpdater(StretchControlPanel owner, JTextField field) {
        this.valueField = field;
        this.owner = Objects.requireNonNull(owner);
    }

    @Override
    public void stateChanged(ChangeEvent event) {
        // The value comes from getContrast on the shared instance, so the text follows that getter
        // rather than the raw slider position.
        double midtoneAdjust = StretchControlPanel.instance.getContrast();
        valueField.setText(AstroPixelProcessor.sliderValueFormat.format(midtoneAdjust / 10));
        owner.contrastSlider.repaint();
        if (!((JSlider) event.getSource()).getValueIsAdjusting()) {
            StretchControlPanel.startPreviewTask();
        }
    }
}
