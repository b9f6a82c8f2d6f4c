/*
 * Passes white slider changes to a WhiteSliderUpdate run later on the Swing event thread, but
 * drops any change made while PreviewFilterTask.pendingLoadFlag is set.
 */
package com.dalrivio.deepSky;

import java.util.Objects;

import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class WhiteSliderListener implements ChangeListener {
    final AdjustmentPanel panel;

    WhiteSliderListener(AdjustmentPanel panel) {
        Objects.requireNonNull(panel);
        this.panel = panel;
    }

    @Override
    public void stateChanged(ChangeEvent event) {
        if (!PreviewFilterTask.pendingLoadFlag) {
            SwingUtilities.invokeLater(new WhiteSliderUpdate(this, event));
        }
    }
}
