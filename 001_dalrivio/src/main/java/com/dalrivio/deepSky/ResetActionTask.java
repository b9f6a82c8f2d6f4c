/*
 * Runnable queued by ResetActionListener; when run on the event thread it calls reset(true) on the
 * listener's panel.
 */
package com.dalrivio.deepSky;

import java.util.Objects;

class ResetActionTask implements Runnable {
    final ResetActionListener listener;

    ResetActionTask(ResetActionListener listener) {
        Objects.requireNonNull(listener);
        this.listener = listener;
    }

    @Override
    public void run() {
        this.listener.panel.reset(true);
    }
}
