package com.dalrivio.deepSky;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Objects;

class StartButtonListener implements ActionListener {

    final ControlPanel owner;

    StartButtonListener(ControlPanel owner) {
        Objects.requireNonNull(owner);
        this.owner = owner;

    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // A new ProcessWorker is built and executed on every click. There is no check for a run
        // already in progress.
        ProcessWorker pw = new ProcessWorker(owner, 2);
        pw.execute();
    }
}
