package com.dalrivio.registration;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.util.Objects;

/**
 * Runs on the event dispatch thread and disables the move control.
 */
class DisableButton implements Runnable {

    /**
     * Creates the task.
     */
    DisableButton(RegistrationTask2 task) {
        
        // The task is only checked for null and is not kept.
        Objects.requireNonNull(task);
    }
    

    /**
     * Disables the move control.
     */
    @Override
    public void run() {
               
        // This touches a Swing component, so it is meant to run on the event dispatch thread.
        AstroPixelProcessor.movePanel.setEnabled(false);
    }
   

    
} // End of DisableButton implementation of 'Runnable'
