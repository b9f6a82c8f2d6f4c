/*
 * Runnable that, when run, calls updateDisplay(true) on the owner's controlPanel; the owner must
 * be non-null at construction.
 */
package com.dalrivio.deepSky;

import java.util.Objects;

class DisplayUpdateTask implements Runnable {
    final PanelHolder owner;

    DisplayUpdateTask(PanelHolder owner) {
        Objects.requireNonNull(owner);
        this.owner = owner;
    }

    @Override
    public void run() {
        this.owner.controlPanel.updateDisplay(true);
    }
}
