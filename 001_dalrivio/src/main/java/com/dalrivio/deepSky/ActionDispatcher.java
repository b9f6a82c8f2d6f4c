/*
 * Forwards each action event to ActionCommandHandler through SwingUtilities.invokeLater, so
 * handling runs later on the Swing event thread.
 */
package com.dalrivio.deepSky;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;

public class ActionDispatcher implements ActionListener {

    @Override
    public void actionPerformed(ActionEvent e) {
        SwingUtilities.invokeLater(new ActionCommandHandler(this, e));
    }
}
