package com.dalrivio.previewFilter;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Objects;

/**
 * A double click on the backgroundSlider sets it back to the value the reset button gives it; its change
 * listener then starts a new preview.
 */
class BackgroundSliderMouseListener extends MouseAdapter {
    final StretchControlPanel owner;

    BackgroundSliderMouseListener(StretchControlPanel owner) {
        this.owner = Objects.requireNonNull(owner);
    }

    @Override
    public void mouseClicked(MouseEvent event) {
        if (event.getClickCount() == 2) {
            owner.backgroundSlider.setValue(StretchControlPanel.defaultBackgroundValue);
        }
    }
}
