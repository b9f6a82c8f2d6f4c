/*
 * Passes every gamma slider change, with no flag check, to a GammaSliderUpdate queued on the Swing
 * event thread with the originating event.
 */
package com.dalrivio.deepSky;

import java.util.Objects;

import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class GammaSliderListener implements ChangeListener {
    final AdjustmentPanel panel;

    GammaSliderListener(AdjustmentPanel panel) {
        Objects.requireNonNull(panel);
        this.panel = panel;
    }

    @Override
    public void stateChanged(ChangeEvent event) {
        SwingUtilities.invokeLater(new GammaSliderUpdate(this, event));
    }
}
