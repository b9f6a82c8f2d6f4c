package com.dalrivio.deepSky;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Objects;

import javax.swing.SwingUtilities;

/**
 * Session prompt for lights: typing a custom session clears the session boxes and "only 1 session" (ClearSessionSelectionTask).
 */
class LightCustomSessionKeyListener extends KeyAdapter {

    final FrameOpenWorker owner;

    LightCustomSessionKeyListener(FrameOpenWorker owner) {
        this.owner = Objects.requireNonNull(owner);
    }

    @Override
    public void keyReleased(KeyEvent e) {
        if (owner.customSessionField.getText().length() != 0) {
            SwingUtilities.invokeLater(new ClearSessionSelectionTask(this));
        }
    }
}
