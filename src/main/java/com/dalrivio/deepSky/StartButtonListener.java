package com.dalrivio.deepSky;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Objects;

class StartButtonListener implements ActionListener {

    final LicenseInfoListener owner;

    StartButtonListener(LicenseInfoListener owner) {
        Objects.requireNonNull(owner);
        this.owner = owner;

    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // A new DeactivateComputerWorker is built and executed on every click. There is no check for a run
        // already in progress.
        DeactivateComputerWorker pw = new DeactivateComputerWorker(owner, 2);
        pw.execute();
    }
}
