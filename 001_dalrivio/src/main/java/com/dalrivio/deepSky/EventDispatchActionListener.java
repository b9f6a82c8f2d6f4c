/*
 * Handles each action by queuing a DispatchEventTask, built from this listener and the event, on
 * the Swing event thread.
 */
package com.dalrivio.deepSky;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;

public class EventDispatchActionListener implements ActionListener {
    @Override
    public void actionPerformed(ActionEvent event) {
        SwingUtilities.invokeLater(new DispatchEventTask(this, event));
    }
}
