package com.dalrivio.myProgressMonitor;

import java.util.Objects;

/**
 * Runs on the event dispatch thread. Lays the dialog out again.
 */
class LayoutTask implements Runnable {
    final ProgressDialog dialog;

    LayoutTask(ProgressDialog dialog) {
        this.dialog = Objects.requireNonNull(dialog);
    }

    @Override
    public void run() {
        dialog.revalidate();
        dialog.repaint();
    }
}
