package com.dalrivio.deepSky;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Objects;

import javax.swing.SwingUtilities;

/**
 * Session prompt: typing a custom session unchecks "all sessions" and "only 1 session" (ClearSelectionTask).
 */
class CustomSessionKeyListener extends KeyAdapter {

    final FrameOpenWorker owner;

    CustomSessionKeyListener(FrameOpenWorker owner) {
        this.owner = Objects.requireNonNull(owner);
    }

    @Override
    public void keyReleased(KeyEvent e) {
        if (owner.customSessionField.getText().length() != 0) {
            SwingUtilities.invokeLater(new ClearSelectionTask(this));
        }
    }
}
