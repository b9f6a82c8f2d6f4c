/*
 * Copies one slider's integer position into the controller's backgroundValue3 field on each change
 * event and updates backgroundLabel3 to match. The controller, which must not be null, owns both
 * the field and the label.
 */
package com.dalrivio.combineRGB;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.util.Objects;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class BackgroundSlider3Listener implements ChangeListener {

    final ChannelController owner;

    BackgroundSlider3Listener(ChannelController owner) {

        Objects.requireNonNull(owner);
        this.owner = owner;
    }

    @Override
    public void stateChanged(final ChangeEvent anEvent) {

        final JSlider aSlider = (JSlider) anEvent.getSource();

        if (!aSlider.getValueIsAdjusting() | aSlider.getValueIsAdjusting()) {

            owner.backgroundValue3 = aSlider.getValue();

            // Only the label is scaled, so a stored 1500 is shown as 1.5 after the bg prefix,
            // formatted by the shared numberFormat.
            owner.backgroundLabel3.setText(
                    "bg " + AstroPixelProcessor.numberFormat.format(
                            owner.backgroundValue3 / 1000d) + " ");
        }
    }
}
