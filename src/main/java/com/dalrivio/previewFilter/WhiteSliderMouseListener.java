package com.dalrivio.previewFilter;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Objects;

/**
 * A double click on the whiteSlider sets it back to the value the reset button gives it; its change
 * listener then starts a new preview.
 */
class WhiteSliderMouseListener extends MouseAdapter {
    final StretchControlPanel owner;

    WhiteSliderMouseListener(StretchControlPanel owner) {
        this.owner = Objects.requireNonNull(owner);
    }

    @Override
    public void mouseClicked(MouseEvent event) {
        if (event.getClickCount() == 2) {
            owner.whiteSlider.setValue((int) owner.whiteMaximum);
        }
    }
}
