/*
 * Scrolls the owner's panel back to the top, switches its vertical scroll bar to as-needed, and
 * attaches the panel's wheel listener; the owner must be non-null.
 */
package com.dalrivio.deepSky;

import java.util.Objects;

import javax.swing.ScrollPaneConstants;

class ScrollResetter implements Runnable {

    final ActivationCheckWorker owner;

    ScrollResetter(ActivationCheckWorker owner) {
        this.owner = Objects.requireNonNull(owner);
    }

    public void run() {
        // Setting the model value to its minimum puts the view at the top.
        owner.panel.scrollPane.getVerticalScrollBar().getModel().
                setValue(owner.panel.scrollPane.getVerticalScrollBar().getModel().getMinimum());
        owner.panel.scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
        owner.panel.scrollPane.addMouseWheelListener(owner.panel.wheelListener);
    }

}
