/*
 * Refreshes the gamma label from the slider position and schedules a filter pass once the drag
 * ends.
 */
package com.dalrivio.deepSky;

import java.util.Objects;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;

class GammaSliderUpdate implements Runnable {
    final ChangeEvent event;
    final GammaSliderListener listener;

    GammaSliderUpdate(GammaSliderListener listener, ChangeEvent event) {
        this.event = event;
        Objects.requireNonNull(listener);
        this.listener = listener;
    }

    @Override
    public void run() {
        // Gamma is 10^((4000 - value) / 1000) / 100, so value 4000 shows 0.01, 2000 shows 1 and 0
        // shows 100.
        this.listener.panel.gammaLabel.setText("G:" + this.listener.panel.gammaFormat.format(Math.pow(10.0D, (double)(-1 * this.listener.panel.gammaSlider.getValue() + 4000) / 1000.0D) / 100.0D) + " ");
        this.listener.panel.gammaSlider.repaint();
        if (!((JSlider)this.event.getSource()).getValueIsAdjusting()) {
            PreviewFilterTask.scheduleFilter(false);
        }

    }
}
