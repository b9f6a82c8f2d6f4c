/*
 * Copies one slider's integer position into the controller's zoomValue2 field on each change event
 * and updates zoomLabel2 to match. The controller, which must not be null, owns both the field and
 * the label.
 */
package com.dalrivio.combineRGB;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.util.Objects;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class ZoomSlider2Listener implements ChangeListener {

    final ChannelController owner;

    ZoomSlider2Listener(ChannelController owner) {

        Objects.requireNonNull(owner);
        this.owner = owner;
    }

    @Override
    public void stateChanged(final ChangeEvent anEvent) {

        final JSlider aSlider = (JSlider) anEvent.getSource();

        if (!aSlider.getValueIsAdjusting() | aSlider.getValueIsAdjusting()) {

            owner.zoomValue2 = aSlider.getValue();

            // Only the label is scaled, so a stored 2500 is shown as 2.5 after the x prefix,
            // formatted by the shared numberFormat.
            owner.zoomLabel2.setText(
                    "x " + AstroPixelProcessor.numberFormat.format(
                            owner.zoomValue2 / 1000d) + " ");
        }
    }
}
