package com.dalrivio.imageSavers;

import java.util.Objects;

/**
 * Runs on the event dispatch thread. Closes the overwrite question of a FrameFileWriter once it is answered.
 */
class HideDialogTask implements Runnable {
    final FrameFileWriter owner;

    HideDialogTask(FrameFileWriter owner) {
        this.owner = Objects.requireNonNull(owner);
    }

    @Override
    public void run() {
        owner.overwriteFrame.dispose();
    }
}
