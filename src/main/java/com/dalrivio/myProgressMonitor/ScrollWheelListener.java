/*
 * Mouse-wheel listener on the console scroll pane that hands each wheel event to a ScrollWheelTask
 * on the primary executor, first interrupting and dropping the previous task so that only the
 * latest is pending.
 */
package com.dalrivio.myProgressMonitor;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.Objects;

class ScrollWheelListener implements MouseWheelListener {
    final ProgressDialog dialog;

    ScrollWheelListener(ProgressDialog dialog) {
        this.dialog = Objects.requireNonNull(dialog);
    }

    @Override
    public void mouseWheelMoved(MouseWheelEvent e) {
        // The future is stored on the dialog, so close can interrupt this same task.
        if (dialog.scrollFuture != null) {
            if (!dialog.scrollFuture.isDone()) {
                dialog.scrollFuture.cancel(true);
            }
            dialog.scrollFuture = null;
        }
        dialog.scrollFuture = AstroPixelProcessor.primaryExecutor.submit(new ScrollWheelTask(dialog));
    }
}
