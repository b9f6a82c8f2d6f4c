/*
 * Runnable that puts the main window back to its normal view through the dialog's restoreView and,
 * when asked, also moves the main split pane's divider to the saved position; applyDividerLocation
 * queues it on the Swing event thread.
 */
package com.dalrivio.myProgressMonitor;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.deepSky.BusyStateSwitcher;

import java.util.Objects;

class DividerLocationTask implements Runnable {
    final boolean applyLocation;
    final ProgressDialog dialog;

    DividerLocationTask(ProgressDialog dialog, boolean applyLocation) {
        this.applyLocation = applyLocation;
        this.dialog = Objects.requireNonNull(dialog);
    }

    @Override
    public void run() {
        dialog.restoreView();
        if (applyLocation) {
            // Only saved values from 0 to 1 inclusive are applied; any other value leaves the
            // divider wherever restoreView left it.
            if (BusyStateSwitcher.savedSplitPosition >= 0 && BusyStateSwitcher.savedSplitPosition <= 1) {
                AstroPixelProcessor.mainSplitPane.setDividerLocation(BusyStateSwitcher.savedSplitPosition);
            }
        }
    }
}
