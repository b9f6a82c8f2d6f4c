package com.dalrivio.deepSky;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Objects;

/**
 * Channel prompt: "all channels" clears the single channels, the custom channel and the FILTER header box.
 */
class AllChannelsListener implements ActionListener {

    final FrameOpenWorker owner;

    AllChannelsListener(FrameOpenWorker owner) {
        this.owner = Objects.requireNonNull(owner);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (owner.allChannelsBox.isSelected()) {
            for (int i = 0; i < owner.channelBoxes.length; i++) {
                owner.channelBoxes[i].setSelected(false);
            }
            owner.customChannelField.setText("");
            owner.filterHeaderBox.setSelected(false);
        }
    }
}
