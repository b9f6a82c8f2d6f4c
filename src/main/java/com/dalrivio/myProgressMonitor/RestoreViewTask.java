package com.dalrivio.myProgressMonitor;

import java.util.Objects;

/**
 * Runs on the event dispatch thread. Puts the dialog back in the main panel.
 */
class RestoreViewTask implements Runnable {
    final ProgressDialog dialog;

    RestoreViewTask(ProgressDialog dialog) {
        this.dialog = Objects.requireNonNull(dialog);
    }

    @Override
    public void run() {
        dialog.embedInMainViewAgain();
    }
}
