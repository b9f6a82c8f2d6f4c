/*
 * Runs after each key release in the owner's custom channel field and reads its whole text, so
 * deleting back to empty leaves the all-channels box unchanged.
 */
package com.dalrivio.deepSky;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Objects;

/**
 * Channel prompt: typing a custom channel unchecks "all channels".
 */
class CustomChannelKeyListener extends KeyAdapter {

    final FrameOpenWorker owner;

    CustomChannelKeyListener(FrameOpenWorker owner) {
        this.owner = Objects.requireNonNull(owner);
    }

    @Override
    public void keyReleased(KeyEvent e) {
        if (owner.customChannelField.getText().length() != 0) {
            owner.allChannelsBox.setSelected(false);
        }
    }
}
