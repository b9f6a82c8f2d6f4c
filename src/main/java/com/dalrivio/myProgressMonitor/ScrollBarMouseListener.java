package com.dalrivio.myProgressMonitor;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Objects;

/**
 * Pauses the console output of a ProgressDialog while the user holds one of its scroll bars.
 */
class ScrollBarMouseListener extends MouseAdapter {
    final ProgressDialog dialog;

    ScrollBarMouseListener(ProgressDialog dialog) {
        this.dialog = Objects.requireNonNull(dialog);
    }

    @Override
    public void mousePressed(MouseEvent e) {
        dialog.paused = true;
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        dialog.paused = false;
    }
}
