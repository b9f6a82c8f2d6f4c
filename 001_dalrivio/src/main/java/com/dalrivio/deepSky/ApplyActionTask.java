/*
 * Runnable queued by ApplyActionListener that, when run on the event thread, calls apply(true) on
 * the listener's panel.
 */
package com.dalrivio.deepSky;

import java.util.Objects;

class ApplyActionTask implements Runnable {
    final ApplyActionListener listener;

    ApplyActionTask(ApplyActionListener listener) {
        Objects.requireNonNull(listener);
        this.listener = listener;
    }

    @Override
    public void run() {
        this.listener.panel.apply(true);
    }
}
