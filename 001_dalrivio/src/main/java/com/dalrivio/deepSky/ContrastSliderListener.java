/*
 * Queues a ContrastSliderUpdate on the Swing event thread for each contrast slider change, except
 * while PreviewFilterTask.pendingNeutralFlag is set, when changes are skipped.
 */
package com.dalrivio.deepSky;

import java.util.Objects;

import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class ContrastSliderListener implements ChangeListener {
    final AdjustmentPanel panel;

    ContrastSliderListener(AdjustmentPanel panel) {
        Objects.requireNonNull(panel);
        this.panel = panel;
    }

    @Override
    public void stateChanged(ChangeEvent event) {
        if (!PreviewFilterTask.pendingNeutralFlag) {
            SwingUtilities.invokeLater(new ContrastSliderUpdate(this, event));
        }
    }
}
