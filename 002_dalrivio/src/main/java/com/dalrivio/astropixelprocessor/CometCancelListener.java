package com.dalrivio.astropixelprocessor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Objects;

import com.dalrivio.deepSky.MainWindow;

/**
 * Listener for "cancel Comet" command events.
 * Cancels any running Comet task and resets Comet state.
 */
class CometCancelListener implements ActionListener {
    
    /**
     * Requires a non-null AstroPixelProcessor instance.
     *
     * @param outer the AstroPixelProcessor instance
     */
    CometCancelListener(AstroPixelProcessor outer) {
        Objects.requireNonNull(outer);
    }
    
    /**
     * Cancels the current Comet task and restores idle state.
     * Only responds to the "cancel Comet" action command.
     *
     * @param evt the action event carrying the command string
     */
    @Override
    public void actionPerformed(ActionEvent evt) {
        
        // Any other action command delivered to this listener is ignored.
        if (evt.getActionCommand().equals("cancel Comet")) {
            
            // cometTask and its future must be non-null here. cancel(true) also interrupts the
            // task's thread if it is running; the flags below are reset without waiting for it to
            // stop.
            MainWindow.cometTask.future.cancel(true);
            MainWindow.cometRunning = false;
            MainWindow.resetCometState();
            MainWindow.cometActive = false;
            
        }
        
    }
    
}
