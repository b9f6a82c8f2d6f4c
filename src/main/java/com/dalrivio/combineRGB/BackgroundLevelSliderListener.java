/*
 * Keeps a channel controller's background level in step with its slider: every change event copies
 * the slider's integer value into the controller and rewrites the matching label.
 */
package com.dalrivio.combineRGB;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.util.Objects;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class BackgroundLevelSliderListener implements ChangeListener {

    final ChannelController parent;
    BackgroundLevelSliderListener(final ChannelController parent) {
        Objects.requireNonNull(parent);
        this.parent = parent;
    }
    
    @Override
    public void stateChanged(final ChangeEvent e) {
        // The value is kept in thousandths, so a slider at 1500 is divided by 1000 and shown as
        // 1.5 through the shared decimal format, after the prefix bg.
        final JSlider source = (JSlider)e.getSource();
        if (source.getValueIsAdjusting() == false | source.getValueIsAdjusting() == true) {
            this.parent.backgroundLevel = source.getValue();
            this.parent.backgroundLabel.setText("bg " + AstroPixelProcessor.decimalFormat.format((double)this.parent.backgroundLevel / 1000.0) + " ");
        }
    }

}
