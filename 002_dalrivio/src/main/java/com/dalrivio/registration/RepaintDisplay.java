package com.dalrivio.registration;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.deepSky.MainWindow;

import java.util.Objects;

/**
 * Runs on the event dispatch thread and redraws the image view.
 */
class RepaintDisplay implements Runnable {

    /**
     * Creates the task.
     *
     */
    RepaintDisplay(RegistrationTask2 startCoordinate) {
        
        // The task is only checked for null and is not kept.
        Objects.requireNonNull(startCoordinate);
    }
    

    /**
     * Redraws the OpenGL view in use when OpenGL drawing is on, else repaints the image panel.
     */
    @Override
    public void run() {
        
        // OpenGL drawing is used only when it is both enabled and available. Otherwise the image
        // panel is repainted.
        if (AstroPixelProcessor.openGLEnabled && AstroPixelProcessor.openGLAvailable) {
            
            // useGLCanvas chooses which of the two OpenGL views gets redrawn.
            if (AstroPixelProcessor.useGLCanvas) {
                
                MainWindow.imageCanvas.display();
            } 
            else {
                
                MainWindow.glPanel.display();
            }
        } 
        else {
            
            MainWindow.imagePanel.repaint();
        }        
    }
   

    
} // End of RepaintDisplay implementation of 'Runnable'
