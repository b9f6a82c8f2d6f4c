/*
 * Defers the work with SwingUtilities.invokeLater, so SessionExclusiveUpdater runs after the
 * current event and any other listeners on the box have finished, and it receives this listener
 * and the box index.
 */
package com.dalrivio.deepSky;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Objects;

import javax.swing.SwingUtilities;

/**
 * Session prompt: checking a session unchecks "all sessions" and "only 1 session" (SessionExclusiveUpdater).
 */
class SessionSelectListener implements ActionListener {

    final FrameOpenWorker owner;
    final int index;

    SessionSelectListener(FrameOpenWorker owner, int index) {
        this.owner = Objects.requireNonNull(owner);
        this.index = index;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        SwingUtilities.invokeLater(new SessionExclusiveUpdater(this, index));
    }
}
