/*
 * Queues every sharpness slider change, along with its event, as a SharpSliderUpdate on the Swing
 * event thread; no flag gates it.
 */
package com.dalrivio.deepSky;

import java.util.Objects;

import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class SharpSliderListener implements ChangeListener {
    final AdjustmentPanel panel;

    SharpSliderListener(AdjustmentPanel panel) {
        Objects.requireNonNull(panel);
        this.panel = panel;
    }

    @Override
    public void stateChanged(ChangeEvent event) {
        SwingUtilities.invokeLater(new SharpSliderUpdate(this, event));
    }
}
