package com.dalrivio.deepSky;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Objects;

/**
 * Channel prompt for lights, which go to one channel only: checking a channel clears the others and the custom channel.
 */
class LightChannelSelectListener implements ActionListener {

    final FrameOpenWorker owner;
    final int index;

    LightChannelSelectListener(FrameOpenWorker owner, int index) {
        this.owner = Objects.requireNonNull(owner);
        this.index = index;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (owner.channelBoxes[index].isSelected()) {
            for (int i = 0; i < owner.channelBoxes.length; i++) {
                if (i != index) owner.channelBoxes[i].setSelected(false);
            }
            owner.customChannelField.setText("");
        }
    }
}
