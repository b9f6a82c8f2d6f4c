/*
 * Reports a failed frame load with a "failed to load frame" message built from the loader's file
 * path. The text goes into PreviewFilter.imageName and becomes the only component of the status
 * panel, drawn in the error color, with progress forced to 100.
 */
package com.dalrivio.imageLoaders;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.previewFilter.PreviewFilter;

import java.util.Objects;

class FrameLoadFailureTask implements Runnable {
    final GeneralImageLoader2 loader;

    
    FrameLoadFailureTask(GeneralImageLoader2 loader) {
        Objects.requireNonNull(loader);
        this.loader = loader;
    }
    
    
    @Override
    public void run() {
        String tmpStr = loader.imageFile.getAbsolutePath().toString();
        if (tmpStr.length() > 51)
            tmpStr = ".." + tmpStr.substring(tmpStr.length() - 51, 
                    tmpStr.length());
        PreviewFilter.imageName = "failed to load frame: " + tmpStr;
        AstroPixelProcessor.statusLabel.setForeground(AstroPixelProcessor.statusErrorColor);
        AstroPixelProcessor.statusLabel.setText(PreviewFilter.imageName);
        // removeAll before add drops whatever the panel showed; revalidate and repaint then make
        // the new layout appear.
        AstroPixelProcessor.statusPanel.removeAll();
        AstroPixelProcessor.statusPanel.add(AstroPixelProcessor.statusLabel);	
        AstroPixelProcessor.statusPanel.revalidate();
        AstroPixelProcessor.statusPanel.repaint();
        AstroPixelProcessor.progressBar.setValue(100);
    }
            
}
