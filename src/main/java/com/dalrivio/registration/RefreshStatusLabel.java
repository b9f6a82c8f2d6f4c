package com.dalrivio.registration;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.Color;
import java.util.Objects;

/**
 * Runs on the event dispatch thread and shows the current comet status text.
 */
class RefreshStatusLabel implements Runnable {

    /**
     * Creates the task.
     *
     */
    RefreshStatusLabel(RegistrationTask2 task) {
        
        // The task is only checked for null and is not kept.
        Objects.requireNonNull(task);
    }
    

    /**
     * Shows the text held in <code>'cometStatusText'</code> in the status label.
     */
    @Override
    public void run() {
       
        AstroPixelProcessor.statusLabel.setForeground(Color.GREEN);
        // This shows whatever cometStatusText holds at run time. The label is not added to the
        // panel here, so it must already be there.
        AstroPixelProcessor.statusLabel.setText(RegistrationPanel.cometStatusText);
        AstroPixelProcessor.statusPanel.revalidate();
        AstroPixelProcessor.statusPanel.repaint();        
    }
   

    
} // End of RefreshStatusLabel implementation of 'Runnable'
