/*
 * Runs after each key release in the owner's custom channel field; any non-empty text unchecks
 * every box in channelBoxes, so a light keeps one channel.
 */
package com.dalrivio.deepSky;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Objects;

/**
 * Channel prompt for lights: typing a custom channel clears the checked channel.
 */
class LightCustomChannelKeyListener extends KeyAdapter {

    final FrameOpenWorker owner;

    LightCustomChannelKeyListener(FrameOpenWorker owner) {
        this.owner = Objects.requireNonNull(owner);
    }

    @Override
    public void keyReleased(KeyEvent e) {
        // An empty field, such as after deleting the last letter, leaves the boxes as they are.
        if (owner.customChannelField.getText().length() != 0) {
            for (int i = 0; i < owner.channelBoxes.length; i++) {
                owner.channelBoxes[i].setSelected(false);
            }
        }
    }
}
