/*
 * Pauses console output while a mouse button is held on the console. A press sets the owner's
 * initialized and ready flags, and a release clears initialized, which lets the ConsoleWriter wait
 * loop end and clear ready.
 */
package com.dalrivio.astropixelprocessor;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Objects;

class ClickTracker implements MouseListener {

    final ConsolePanel owner;

    ClickTracker(ConsolePanel _owner) {

        Objects.requireNonNull(_owner);

        this.owner = _owner;

    }

    @Override
    public void mouseClicked(MouseEvent e) {
    }

    @Override
    public void mousePressed(MouseEvent e) {

        // initialized is set before ready. Once the writer sees ready, it already finds
        // initialized true and waits, instead of clearing ready at once.
        this.owner.initialized = true;

        // make the console writer pause
        this.owner.ready = true;

    }

    @Override
    public void mouseReleased(MouseEvent e) {

        // this will release the console writer
        this.owner.initialized = false;

    }

    @Override
    public void mouseEntered(MouseEvent e) {
    }

    @Override
    public void mouseExited(MouseEvent e) {
    }

}
