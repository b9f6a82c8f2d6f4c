package com.dalrivio.registration;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.Component;
import java.util.Objects;

/**
 * Runs on the event dispatch thread, disables the move control and makes sure the
 * status label is the content of the status panel.
 */
class ShowStatusLabel implements Runnable {

    /**
     * Creates the task.
     */
    ShowStatusLabel(RegistrationTask2 task) {
        
        // The task is only checked for null and is not kept.
        Objects.requireNonNull(task);
    }
    

    /**
     * Disables the move control and puts the status label in the status panel if it is not there yet.
     */
    @Override
    public void run() {

        boolean contains;
        
        AstroPixelProcessor.movePanel.setEnabled(false);
        contains = false;
        
        // This compares identity, not equality. Only the shared statusLabel instance counts.
        for (Component component : AstroPixelProcessor.statusPanel.getComponents()) {
            
            if (AstroPixelProcessor.statusLabel == component) {
                contains = true;
            }
        }
        // The panel is cleared only when the label is missing, so a label already shown is not
        // removed and added again.
        if (contains == false) {
            AstroPixelProcessor.statusPanel.removeAll();
            AstroPixelProcessor.statusPanel.add(AstroPixelProcessor.statusLabel);
            AstroPixelProcessor.statusPanel.revalidate();
            AstroPixelProcessor.statusPanel.repaint();
        }
    }


    
} // End of ShowStatusLabel implementation of 'Runnable'
