package com.dalrivio.registration;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.Color;
import java.util.Objects;

/**
 * Runs on the event dispatch thread and asks the user to click on the comet nucleus
 * in the current frame.
 */
class ShowClickPrompt implements Runnable {

    final int frameIndex;
    final int frameCount;
    
    /**
     * Creates the task that shows the mouse click message.
     *
     * @param index the number of the current frame
     * @param count the number of frames
     */
    ShowClickPrompt(RegistrationTask2 task, int index, int count) {
        
        Objects.requireNonNull(task);
        
        frameIndex = index;
        frameCount = count;
    }
    

    /**
     * Builds the prompt in <code>'cometStatusText'</code>, padded to 70 characters, and shows it
     * in the status label.
     */
    @Override
    public void run() {

        // The text is kept in a static field so that RefreshStatusLabel can show it again later.
        RegistrationPanel.cometStatusText 
            = new String("frame " + frameIndex + " of " + frameCount + " : Please click on the COMET nucleus");
        
        // Pads with spaces to at least 70 characters and leaves longer text as it is. For example,
        // "frame 3 of 12 : Please click on the COMET nucleus" has 49 characters and gets 21
        // spaces.
        if(RegistrationPanel.cometStatusText.length() < 70) {    
            
            for(int length = RegistrationPanel.cometStatusText.length(); length < 70; length++ ) {
            
                RegistrationPanel.cometStatusText += new String(" ");
            }
        }
        
        AstroPixelProcessor.statusLabel.setForeground(Color.GREEN);
        
        AstroPixelProcessor.statusLabel.setText(RegistrationPanel.cometStatusText);
        // Replaces whatever the panel held with the label alone.
        AstroPixelProcessor.statusPanel.removeAll();
        AstroPixelProcessor.statusPanel.add(AstroPixelProcessor.statusLabel);
        // Swing needs revalidate and repaint after removeAll and add before the new content is
        // laid out and drawn.
        AstroPixelProcessor.statusPanel.revalidate();
        AstroPixelProcessor.statusPanel.repaint();
    }
   

    
} // End of ShowClickPrompt implementation of 'Runnable'
