/*
 * Shows the protect slider value in tenths and schedules a filter pass when the user stops
 * adjusting.
 */
package com.dalrivio.deepSky;

import java.util.Objects;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;

class ProtectSliderUpdate implements Runnable {
    final ChangeEvent event;
    final ProtectSliderListener listener;

    ProtectSliderUpdate(ProtectSliderListener listener, ChangeEvent event) {
        this.event = event;
        Objects.requireNonNull(listener);
        this.listener = listener;
    }

    @Override
    public void run() {
        // The slider holds tenths, so value 25 is passed to oneDecimalFormat as 2.5.
        this.listener.panel.protectLabel.setText("PROTECT:" + this.listener.panel.oneDecimalFormat.format((double)this.listener.panel.protectSlider.getValue() / 10.0D));
        this.listener.panel.protectSlider.repaint();
        // Intermediate drag events only update the label; the final one triggers the filter.
        if (!((JSlider)this.event.getSource()).getValueIsAdjusting()) {
            PreviewFilterTask.scheduleFilter(false);
        }

    }
}
