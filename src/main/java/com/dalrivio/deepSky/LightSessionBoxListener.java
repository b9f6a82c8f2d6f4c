package com.dalrivio.deepSky;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Objects;

import javax.swing.SwingUtilities;

/**
 * Session prompt for lights, which go to one session only: a checked session becomes the only choice (ChannelExclusiveUpdater).
 */
class LightSessionBoxListener implements ActionListener {

    final FrameOpenWorker owner;
    final int index;

    LightSessionBoxListener(FrameOpenWorker owner, int index) {
        this.owner = Objects.requireNonNull(owner);
        this.index = index;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        SwingUtilities.invokeLater(new ChannelExclusiveUpdater(this, index));
    }
}
