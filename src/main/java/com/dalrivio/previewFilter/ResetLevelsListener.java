/*
 * Returns the stretch sliders to their defaults on the "resetLevels" command; setValue fires each
 * slider's change listeners when its value changes, which updates their text and may start
 * previews.
 */
package com.dalrivio.previewFilter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Objects;

class ResetLevelsListener implements ActionListener {
    final StretchControlPanel owner;

    ResetLevelsListener(StretchControlPanel owner) {
        this.owner = Objects.requireNonNull(owner);
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        if ("resetLevels".equals(actionEvent.getActionCommand())) {
            owner.gammaSlider.setValue(2000);
            owner.blackSlider.setValue(0);
            // The white slider goes to the current white maximum, for example 65535 in modes 1 and
            // 2, or 255 in mode 0.
            owner.whiteSlider.setValue((int) owner.whiteMaximum);
            owner.contrastSlider.setValue(0);
            owner.colorPreservationSlider.setValue(250);
            owner.saturationSlider.setValue(0);
            owner.backgroundThresholdSlider.setValue(200);
            owner.detailScaleSlider.setValue(0);
            owner.starProtectionSlider.setValue(1000);
        }
    }
}
