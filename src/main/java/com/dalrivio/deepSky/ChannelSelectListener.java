/*
 * Listens to one box of the owner's channelBoxes, picked by index, and only ever clears the
 * all-channels box; unchecking a channel leaves every other choice as it is.
 */
package com.dalrivio.deepSky;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Objects;

/**
 * Channel prompt: checking a channel unchecks "all channels".
 */
class ChannelSelectListener implements ActionListener {

    final FrameOpenWorker owner;
    final int index;

    ChannelSelectListener(FrameOpenWorker owner, int index) {
        this.owner = Objects.requireNonNull(owner);
        this.index = index;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (owner.channelBoxes[index].isSelected()) {
            owner.allChannelsBox.setSelected(false);
        }
    }
}
