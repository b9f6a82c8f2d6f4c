package com.dalrivio.deepSky;

import java.util.Objects;

class FrameResetTask implements Runnable {

    final FrameOpenWorker owner;
    
    FrameResetTask(FrameOpenWorker anOwner) {
        Objects.requireNonNull(anOwner);
        this.owner = anOwner;
    }

    @Override
    public void run() {
        // Same call and arguments as FrameClearTask; the flag is cleared only after the switch has
        // run.
        BusyStateSwitcher.setBusyState(owner.replaceExisting, false, false, true, false);
        owner.waitingForDialog = false;
    }
    
}
