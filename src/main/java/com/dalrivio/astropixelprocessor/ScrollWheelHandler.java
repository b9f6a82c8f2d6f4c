/*
 * On every wheel movement, cancels any unfinished scroll-position update with interruption. It
 * then submits a fresh ScrollPositionUpdater and keeps its Future in the owner's saveFuture, so
 * only the latest update runs to the end.
 */
package com.dalrivio.astropixelprocessor;

import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.Objects;

class ScrollWheelHandler implements MouseWheelListener {

    final ConsolePanel owner;

    ScrollWheelHandler(ConsolePanel _owner) {

        Objects.requireNonNull(_owner);

        this.owner = _owner;

    }

    @Override
    public void mouseWheelMoved(MouseWheelEvent e) {

        if (this.owner.saveFuture != null) {
            if (!this.owner.saveFuture.isDone()) {
                this.owner.saveFuture.cancel(true); // cancel current task execution
            }
            this.owner.saveFuture = null;
        }

        // Update autoScroll status
        this.owner.saveFuture = AstroPixelProcessor.primaryExecutor.submit(new ScrollPositionUpdater(this.owner));

    }

}
