package com.dalrivio.deepSky;

import java.util.Objects;

/**
 * Unticks both the "all sessions" box and the only-one-session box. Only owner is null-checked.
 */
class ClearSelectionTask implements Runnable {

    final CustomSessionKeyListener owner;
    
    ClearSelectionTask(CustomSessionKeyListener anOwner) {
        Objects.requireNonNull(anOwner);
        this.owner = anOwner;
    }

    @Override
    public void run() {
        //remove selection
        owner.owner.allSessionsBox.setSelected(false);
        owner.owner.onlyOneSessionBox.setSelected(false);
    }
    
}
