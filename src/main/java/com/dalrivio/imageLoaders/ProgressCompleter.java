/*
 * GeneralImageLoader2 queues this on the Swing event thread after a load to set the progress bar
 * to 100; the caller is only null-checked.
 */
package com.dalrivio.imageLoaders;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.util.Objects;

class ProgressCompleter implements Runnable {

    
    ProgressCompleter (GeneralImageLoader2 caller) {
        
        Objects.requireNonNull(caller);
    }    
    

    @Override
    public void run() {
        
        AstroPixelProcessor.progressBar.setValue(100);
    }   

    
}
