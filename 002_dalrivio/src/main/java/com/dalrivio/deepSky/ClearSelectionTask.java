package com.dalrivio.deepSky;

import java.util.Objects;

/**
 * Unticks both the light-table selection and the only-one-session box. Only owner is null-checked;
 * owner.panel must be set before this runs.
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
        owner.panel.lightTable.setSelected(false);
        owner.panel.onlyOneSessionBox.setSelected(false);
    }
    
}
