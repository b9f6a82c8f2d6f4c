package com.dalrivio.myProgressMonitor;

import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.util.Objects;

/**
 * Pauses the console output while the user moves the vertical scroll bar away from the end, and
 * lets it run again once the bar is back at the end.
 */
class ScrollBarAdjustmentListener implements AdjustmentListener {
    final ProgressDialog dialog;

    ScrollBarAdjustmentListener(ProgressDialog dialog) {
        this.dialog = Objects.requireNonNull(dialog);
    }

    @Override
    public void adjustmentValueChanged(AdjustmentEvent e) {
        if (e.getValueIsAdjusting()) {
            javax.swing.JScrollBar bar = dialog.consoleScroll.getVerticalScrollBar();
            dialog.paused = bar.getValue() + bar.getVisibleAmount() < bar.getMaximum();
        }
    }
}
