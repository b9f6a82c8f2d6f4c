/*
 * Acts only when the only-one-session box becomes checked: it unchecks every box in the owner's
 * sessionBoxes and empties the custom session field.
 */
package com.dalrivio.deepSky;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Objects;

/**
 * Session prompt for lights: "only 1 session" clears the other choices.
 */
class LightOnlyOneSessionListener implements ActionListener {

    final FrameOpenWorker owner;

    LightOnlyOneSessionListener(FrameOpenWorker owner) {
        this.owner = Objects.requireNonNull(owner);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Unlike OnlyOneSessionListener, the all-sessions box is not touched here.
        if (owner.onlyOneSessionBox.isSelected()) {
            for (int i = 0; i < owner.sessionBoxes.length; i++) {
                owner.sessionBoxes[i].setSelected(false);
            }
            owner.customSessionField.setText("");
        }
    }
}
