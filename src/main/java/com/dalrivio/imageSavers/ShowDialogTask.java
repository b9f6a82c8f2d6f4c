package com.dalrivio.imageSavers;

import java.util.Objects;

/**
 * Runs on the event dispatch thread. Shows the overwrite question of a FrameFileWriter.
 */
class ShowDialogTask implements Runnable {
    final FrameFileWriter owner;

    ShowDialogTask(FrameFileWriter owner) {
        this.owner = Objects.requireNonNull(owner);
    }

    @Override
    public void run() {
        owner.showDialog();
    }
}
