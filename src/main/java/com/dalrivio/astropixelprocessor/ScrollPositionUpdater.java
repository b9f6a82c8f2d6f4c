/*
 * Runs on the primary executor after each wheel event. It pauses the console writer, recomputes
 * the owner's autoScroll flag from the scroll bar position, holds the pause for 100 ms, and then
 * releases the writer.
 */
package com.dalrivio.astropixelprocessor;

import java.util.Objects;

public class ScrollPositionUpdater implements Runnable {

    final ConsolePanel owner;

    public ScrollPositionUpdater(ConsolePanel _owner) {

        Objects.requireNonNull(_owner);

        this.owner = _owner;

    }

    @Override
    public void run() {

        this.owner.initialized = true;

        // make the console writer pause
        this.owner.ready = true;

        int max = this.owner.scrollPane.getVerticalScrollBar().getModel().getMaximum();
        int extent = this.owner.scrollPane.getVerticalScrollBar().getModel().getExtent();

        // The bar counts as at the bottom when it is within one unit of it. Example: max 1000 and
        // extent 200 put the bottom at 800, so a value of 799 keeps autoScroll on and 798 turns it
        // off.
        if (this.owner.scrollPane.getVerticalScrollBar().getValue() < max - extent - 1) {
            if (this.owner.autoScroll) {
                // update autoScroll status
                this.owner.autoScroll = false;
            }
        } else {
            if (!this.owner.autoScroll) {
                // update autoScroll status
                this.owner.autoScroll = true;
            }
        }

        try {
            Thread.sleep(100);
        } catch (InterruptedException ie) {
            // When cancelled during the sleep, the updater returns with initialized still set. The
            // writer stays paused until the replacement updater submitted by ScrollWheelHandler
            // clears it.
            return;
        }

        // this will release the console writer
        this.owner.initialized = false;

    }

}
