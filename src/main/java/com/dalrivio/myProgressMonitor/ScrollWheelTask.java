package com.dalrivio.myProgressMonitor;

import java.util.Objects;

/**
 * Pauses the console output for a moment after the mouse wheel moved over it.
 */
class ScrollWheelTask implements Runnable {
    final ProgressDialog dialog;

    ScrollWheelTask(ProgressDialog dialog) {
        this.dialog = Objects.requireNonNull(dialog);
    }

    @Override
    public void run() {
        dialog.paused = true;
        try {
            Thread.sleep(ProgressDialog.waitMouseWheelMoved);
        } catch (InterruptedException e) {
            // a newer wheel event replaces this task and keeps the pause
            return;
        }
        dialog.paused = false;
    }
}
