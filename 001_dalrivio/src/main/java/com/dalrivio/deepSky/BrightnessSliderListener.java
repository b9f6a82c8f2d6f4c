/*
 * Forwards brightness slider changes to a BrightnessSliderUpdate run later on the Swing event
 * thread, dropping every change that arrives while PreviewFilterTask.pendingFilterFlag is set.
 */
package com.dalrivio.deepSky;

import java.util.Objects;

import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class BrightnessSliderListener implements ChangeListener {
    final AdjustmentPanel panel;

    BrightnessSliderListener(AdjustmentPanel panel) {
        Objects.requireNonNull(panel);
        this.panel = panel;
    }

    @Override
    public void stateChanged(ChangeEvent event) {
        if (!PreviewFilterTask.pendingFilterFlag) {
            SwingUtilities.invokeLater(new BrightnessSliderUpdate(this, event));
        }
    }
}
