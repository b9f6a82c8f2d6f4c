/*
 * Forwards an action event to the controller's processButton by clicking it programmatically, so
 * the button's own action listeners run as if it had been pressed.
 */
package com.dalrivio.combineRGB;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Objects;

class ClickButtonListener implements ActionListener {

    final ChannelController owner;

    ClickButtonListener(ChannelController owner) {

        Objects.requireNonNull(owner);
        this.owner = owner;
    }

    @Override
    public void actionPerformed(final ActionEvent anEvent) {

        owner.processButton.doClick();
    }
}
