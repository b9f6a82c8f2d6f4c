package com.dalrivio.selectiveColor;

import java.util.Objects;

/** Redraws the selective color panel after SelectiveColorWorker2 reset its controls once a result was applied. */
class ResetControlsTask implements Runnable {

    final SelectiveColorWorker2 owner;

    ResetControlsTask(SelectiveColorWorker2 owner) {
        this.owner = Objects.requireNonNull(owner);
    }

    @Override
    public void run() {
        owner.panel.revalidate();
        owner.panel.repaint();
    }
}
