/*
 * Updates the SHARP label from the slider and schedules a filter pass once the slider is released.
 */
package com.dalrivio.deepSky;

import java.util.Objects;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;

class SharpSliderUpdate implements Runnable {
    final ChangeEvent event;
    final SharpSliderListener listener;

    SharpSliderUpdate(SharpSliderListener listener, ChangeEvent event) {
        this.event = event;
        Objects.requireNonNull(listener);
        this.listener = listener;
    }

    @Override
    public void run() {
        // The slider counts tenths: value 15 is formatted as 1.5 with oneDecimalFormat.
        this.listener.panel.sharpLabel.setText("SHARP:" + this.listener.panel.oneDecimalFormat.format((double)this.listener.panel.sharpSlider.getValue() / 10.0D));
        this.listener.panel.sharpSlider.repaint();
        // Mid-drag events skip filtering so it runs only on the settled value.
        if (!((JSlider)this.event.getSource()).getValueIsAdjusting()) {
            PreviewFilterTask.scheduleFilter(false);
        }

    }
}
