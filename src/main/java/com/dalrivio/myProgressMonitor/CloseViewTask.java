package com.dalrivio.myProgressMonitor;

import java.util.Objects;

/**
 * Runs on the event dispatch thread. Takes the dialog out of the main panel and puts the main view back.
 */
class CloseViewTask implements Runnable {
    final ProgressDialog dialog;

    CloseViewTask(ProgressDialog dialog) {
        this.dialog = Objects.requireNonNull(dialog);
    }

    @Override
    public void run() {
        dialog.detachFromMainView();
    }
}
