package com.dalrivio.myProgressMonitor;

import java.util.Objects;

/**
 * Runs on the event dispatch thread. Shows the dialog in the main panel in place of the main view.
 */
class LayoutRefreshTask implements Runnable {
    final ProgressDialog dialog;

    LayoutRefreshTask(ProgressDialog dialog) {
        this.dialog = Objects.requireNonNull(dialog);
    }

    @Override
    public void run() {
        dialog.embedInMainView();
        dialog.showView();
    }
}
