/*
 * Copies a level slider's position into the panel's arrays for the channel picked in the panel's
 * channel selector. The value is the position divided by 100, so 150 gives 1.5, and the matching
 * label shows it formatted.
 */
package com.dalrivio.selectiveColor;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.util.Objects;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class SliderLevelListener implements ChangeListener {

    final SelectiveColorPanel panel;

    SliderLevelListener(SelectiveColorPanel panel) {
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
            panel.levelValues[index] = source
                    .getValue() / 100.0;
            panel.levelLabels[index].setText(AstroPixelProcessor
                    .levelFormat.format(panel.levelValues[index]) + " ");
        }
    }
}
