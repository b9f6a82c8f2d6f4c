package com.dalrivio.deepSky;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Objects;

import javax.swing.SwingUtilities;

/**
 * Session prompt: "all sessions" clears the single sessions, the custom session and "only 1 session".
 */
class AllSessionsListener implements ActionListener {

    final FrameOpenWorker owner;

    AllSessionsListener(FrameOpenWorker owner) {
        this.owner = Objects.requireNonNull(owner);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (owner.allSessionsBox.isSelected()) {
            SwingUtilities.invokeLater(new ClearSessionSelectionAndTextTask(this));
        }
    }
}
