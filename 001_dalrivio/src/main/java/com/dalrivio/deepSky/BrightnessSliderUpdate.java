/*
 * Rebuilds the brightness slider's window and labels after its value changes. A width set by
 * panel.mode and PreviewFilterTask.stage1Pending is centered on the current value, shifted to stay
 * between zero and the panel's upper bound, then written both to the slider and to the panel's
 * brightnessMin and brightnessMax. The end and title labels are reformatted for the mode, and a
 * filter pass is scheduled only after the drag ends.
 */
package com.dalrivio.deepSky;

import java.util.Objects;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;

class BrightnessSliderUpdate implements Runnable {
    final ChangeEvent event;
    final BrightnessSliderListener listener;

    BrightnessSliderUpdate(BrightnessSliderListener listener, ChangeEvent event) {
        this.event = event;
        Objects.requireNonNull(listener);
        this.listener = listener;
    }

    @Override
    public void run() {
        double brightness = (double)PreviewFilterTask.stretchModel.getBrightness();
        int value = this.listener.panel.brightnessSlider.getValue();
        // Each added stage narrows the window sixteenfold: with scale 65536, stage 1 gives 65536
        // and stage 2 gives 4096.
        double range = (double)this.listener.panel.scale / Math.pow(16.0D, (double)(PreviewFilterTask.stage1Pending - 1));
        int span = -1;
        if (this.listener.panel.mode == 0) {
            span = (int)Math.round(range);
        } else if (this.listener.panel.mode == 1 | this.listener.panel.mode == 2) {
            span = (int)Math.round(range);
        } else if (this.listener.panel.mode == 4) {
            // Mode 4 takes one million as its base rather than the panel scale, so stage 2 gives
            // 62500.
            span = (int)Math.round(1000000.0D / Math.pow(16.0D, (double)(PreviewFilterTask.stage1Pending - 1)));
        }

        // Recenter the slider range around the current value, clamped to the valid bounds
        int min = (int)Math.round((double)value - 0.5D * (double)span);
        int max = (int)Math.round((double)value + 0.5D * (double)span);
        // The width is kept when shifting: value 1000 with span 4096 gives -1048..3048, which
        // becomes 0..4096.
        if (min < 0) {
            min = 0;
            max = span;
        }

        // The top bound is scale divided by brightnessDivisor; a window past it is moved down to
        // end there.
        if (max > this.listener.panel.scale / this.listener.panel.brightnessDivisor) {
            max = (int)Math.round((double)this.listener.panel.scale / (double)this.listener.panel.brightnessDivisor);
            min = max - span;
        }

        this.listener.panel.brightnessLabels.clear();
        this.listener.panel.brightnessSlider.setMaximum(max);
        this.listener.panel.brightnessSlider.setMinimum(min);
        this.listener.panel.brightnessMin = min;
        this.listener.panel.brightnessMax = max;
        if (this.listener.panel.mode == 0) {
            // The title shows the stretch model's brightness, while the end labels show the slider
            // bounds.
            this.listener.panel.brightnessTitle.setText("B:" + this.listener.panel.numberFormat.format(brightness));
            this.listener.panel.brightnessMinLabel.setText(this.listener.panel.numberFormat.format((long)this.listener.panel.brightnessMin));
            this.listener.panel.brightnessMaxLabel.setText(this.listener.panel.numberFormat.format((long)this.listener.panel.brightnessMax));
        } else if (this.listener.panel.mode == 1 | this.listener.panel.mode == 2) {
            this.listener.panel.brightnessTitle.setText("B:" + this.listener.panel.fractionFormat.format(brightness));
            this.listener.panel.brightnessMinLabel.setText(this.listener.panel.fractionFormat.format((long)this.listener.panel.brightnessMin));
            this.listener.panel.brightnessMaxLabel.setText(this.listener.panel.fractionFormat.format((long)this.listener.panel.brightnessMax));
        } else if (this.listener.panel.mode == 4) {
            this.listener.panel.brightnessTitle.setText("B:" + this.listener.panel.wideFormat.format(brightness));
            // Mode 4 multiplies the bounds back by brightnessDivisor so the end labels read in
            // unscaled units.
            this.listener.panel.brightnessMinLabel.setText(this.listener.panel.scaledFormat.format((double)this.listener.panel.brightnessMin * this.listener.panel.brightnessDivisor));
            this.listener.panel.brightnessMaxLabel.setText(this.listener.panel.scaledFormat.format((double)this.listener.panel.brightnessMax * this.listener.panel.brightnessDivisor));
        }

        this.listener.panel.brightnessLabels.put((int)((double)this.listener.panel.brightnessMin + 0.0D), this.listener.panel.brightnessMinLabel);
        // The title is keyed at the truncated midpoint, so a 0..4096 window places it at 2048.
        this.listener.panel.brightnessLabels.put((int)((double)this.listener.panel.brightnessMin + (double)(this.listener.panel.brightnessMax - this.listener.panel.brightnessMin) / 2.0D), this.listener.panel.brightnessTitle);
        this.listener.panel.brightnessLabels.put((int)((double)this.listener.panel.brightnessMax - 0.0D), this.listener.panel.brightnessMaxLabel);
        this.listener.panel.brightnessSlider.repaint();
        // Events fired mid-drag only redraw; the filter runs once getValueIsAdjusting turns false.
        if (!((JSlider)this.event.getSource()).getValueIsAdjusting()) {
            PreviewFilterTask.scheduleFilter(false);
        }

    }
}
