/*
 * Copies a threshold slider's position into the panel's arrays for the channel picked in the
 * panel's channel selector. The value is the position divided by 100000, so 2500 gives 0.025, and
 * the matching label shows it formatted.
 */
package com.dalrivio.selectiveColor;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.util.Objects;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class ThresholdSliderListener implements ChangeListener {

    final SelectiveColorPanel panel;

    ThresholdSliderListener(SelectiveColorPanel panel) {
        Objects.requireNonNull(panel);
        this.panel = panel;
    }

    @Override
    public void stateChanged(ChangeEvent ce) {
        JSlider source;
        source = (JSlider) ce.getSource();
        // The condition holds both while dragging and after release, so every change updates the
        // value.
        if (!source.getValueIsAdjusting()
                | source.getValueIsAdjusting()) {
            int index;
            index = panel.channelSelector
                    .getSelectedIndex();
            panel.thresholdValues[index] = source
                    .getValue() / 100000.0;
            panel.thresholdLabels[index].setText(AstroPixelProcessor.thresholdFormat
                    .format(panel.thresholdValues[index]) + " ");
        }
    }
}
