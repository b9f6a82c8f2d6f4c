package com.dalrivio.deepSky;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Objects;

/**
 * Channel prompt: the FILTER header box and the "all channels" box exclude each other.
 */
class FilterBoxListener implements ActionListener {

    final FrameOpenWorker owner;

    FilterBoxListener(FrameOpenWorker owner) {
        this.owner = Objects.requireNonNull(owner);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (owner.filterHeaderBox.isSelected() && owner.allChannelsBox != null) {
            owner.allChannelsBox.setSelected(false);
        }
    }
}
