package com.dalrivio.selectiveColor;

import java.util.Objects;

/** Lays out and redraws the selective color panel after ControlsRelayout swapped its controls. */
class ControlsRefreshTask implements Runnable {

    final ControlsRelayout relayout;

    ControlsRefreshTask(ControlsRelayout relayout) {
        this.relayout = Objects.requireNonNull(relayout);
    }

    @Override
    public void run() {
        relayout.host.panel.revalidate();
        relayout.host.panel.repaint();
    }
}
