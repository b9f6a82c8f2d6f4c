/*
 * Wraps a call to controller.refresh() in a Runnable, so a panel refresh can be passed wherever a
 * Runnable is accepted.
 */
package com.dalrivio.starReducer;

import java.util.Objects;

class UpdateTask implements Runnable {
    final StarReducerPanel controller;
    UpdateTask(StarReducerPanel controller) {
        Objects.requireNonNull(controller);
        this.controller = controller;
    }
    @Override
    public void run() {
        controller.refresh();
    }
}
