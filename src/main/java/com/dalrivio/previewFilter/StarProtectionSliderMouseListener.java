package com.dalrivio.previewFilter;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Objects;

/**
 * A double click on the starProtectionSlider sets it back to the value the reset button gives it; its change
 * listener then starts a new preview.
 */
class StarProtectionSliderMouseListener extends MouseAdapter {
    final StretchControlPanel owner;

    StarProtectionSliderMouseListener(StretchControlPanel owner) {
        this.owner = Objects.requireNonNull(owner);
    }

    @Override
    public void mouseClicked(MouseEvent event) {
        if (event.getClickCount() == 2) {
            owner.starProtectionSlider.setValue(StretchControlPanel.defaultStarProtection);
        }
    }
}
