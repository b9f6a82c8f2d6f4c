package com.dalrivio.myProgressMonitor;

import java.awt.event.ActionEvent;
import java.util.Objects;

/**
 * Cancels the job of a ProgressDialog once the delay has passed, as its cancel button does. An
 * interrupt before that (a user cancel or a newer delayed cancel) drops it.
 */
class DelayedCancelTask implements Runnable {
    final ProgressDialog dialog;
    final long delay;

    DelayedCancelTask(ProgressDialog dialog, long delay) {
        this.dialog = Objects.requireNonNull(dialog);
        this.delay = delay;
    }

    @Override
    public void run() {
        try {
            Thread.sleep(delay);
        } catch (InterruptedException e) {
            return;
        }
        dialog.actionPerformed(new ActionEvent(dialog, ActionEvent.ACTION_PERFORMED, "cancel"));
    }
}
