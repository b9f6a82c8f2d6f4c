/*
 * Switches the application into the busy state on the event thread when the worker's constructor
 * posts it. The worker is only null-checked, not kept.
 */
package com.dalrivio.selectiveColor;

import com.dalrivio.deepSky.BusyStateSwitcher;

import java.util.Objects;

class WorkerStartTask implements Runnable {

    WorkerStartTask(SelectiveColorWorker worker) {
        Objects.requireNonNull(worker);
    }

    @Override
    public void run() {
        BusyStateSwitcher
                .setBusyState(false, false, true, true, false);
    }
}
