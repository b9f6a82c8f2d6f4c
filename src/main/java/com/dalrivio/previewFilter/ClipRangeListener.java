/*
 * Keeps the white-level text field and the panel's white bounds in step with the white slider, and
 * asks for a new preview when a drag ends. The bounds follow the sample format chosen by mode.
 */
package com.dalrivio.previewFilter;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.util.Objects;

import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class ClipRangeListener implements ChangeListener {
    final int mode;
    final JTextField valueField;
    final StretchControlPanel owner;

    ClipRangeListener(StretchControlPanel owner, int mode, JTextField field) {
        this.mode = mode;
        this.valueField = field;
        this.owner = Objects.requireNonNull(owner);
    }

    @Override
    public void stateChanged(ChangeEvent event) {
        // Read from the shared panel instance rather than from owner or the event source.
        double value = StretchControlPanel.instance.getWhiteLevel();
        // Mode 0 gives 0..255, modes 1 and 2 give 0..65535, mode 4 gives 0..10000; any other mode,
        // such as 3, leaves the bounds and the text unchanged.
        if (mode == 0) {
            owner.whiteMinimum = 0;
            owner.whiteMaximum = 255.0;
            valueField.setText(owner.threeDigitFormat.format(value));
        } else if (mode == 1 | mode == 2) {
            owner.whiteMinimum = 0;
            owner.whiteMaximum = 65535.0;
            valueField.setText(owner.fiveDigitFormat.format(value));
        } else if (mode == 4) {
            owner.whiteMinimum = 0;
            owner.whiteMaximum = 10000.0;
            valueField.setText(AstroPixelProcessor.levelValueFormat.format(value));
        }
        owner.whiteSlider.repaint();
        // No preview while settings are locked or while the slider is still being dragged; the
        // event source must be a JSlider for this cast.
        if (!StretchControlPanel.settingsLocked && !((JSlider) event.getSource()).getValueIsAdjusting()) {
            StretchControlPanel.startPreviewTask();
        }
    }
}
