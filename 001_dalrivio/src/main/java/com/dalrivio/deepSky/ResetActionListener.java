/*
 * Handles a reset action by queuing a ResetActionTask on the Swing event thread, which calls
 * reset(true) on the held AdjustmentPanel.
 */
package com.dalrivio.deepSky;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Objects;

import javax.swing.SwingUtilities;

class ResetActionListener implements ActionListener {
    final AdjustmentPanel panel;

    ResetActionListener(AdjustmentPanel panel) {
        Objects.requireNonNull(panel);
        this.panel = panel;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        SwingUtilities.invokeLater(new ResetActionTask(this));
    }
}
