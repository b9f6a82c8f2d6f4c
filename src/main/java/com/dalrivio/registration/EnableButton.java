package com.dalrivio.registration;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.util.Objects;

/**
 * Runs on the event dispatch thread and enables the move control.
 */
class EnableButton implements Runnable {

    /**
     * Creates the task.
     */
    EnableButton(RegistrationTask2 task) {
        
        // The task is only checked for null and is not kept.
        Objects.requireNonNull(task);
    }
    

    /**
     * Enables the move control.
     */
    @Override
    public void run() {
               
        // This touches a Swing component, so it is meant to run on the event dispatch thread.
        AstroPixelProcessor.movePanel.setEnabled(true);
    }
   

    
} // End of EnableButton implementation of 'Runnable'
