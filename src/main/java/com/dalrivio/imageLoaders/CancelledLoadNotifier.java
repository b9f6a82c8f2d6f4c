/*
 * Runnable that FrameLoader2 queues with SwingUtilities.invokeLater when a load is cancelled or
 * interrupted. It stores a cancellation message naming the frame in PreviewFilter.imageName, shows
 * it in the shared status label in the error colour, and sets the progress bar to 100.
 */
package com.dalrivio.imageLoaders;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.previewFilter.PreviewFilter;

import java.util.Objects;

class CancelledLoadNotifier implements Runnable
{

    final FrameLoader2 owner;


    CancelledLoadNotifier(FrameLoader2 loader)
    {

        Objects.requireNonNull(loader);
        owner = loader;
    }


    @Override
    public void run()
    {

        String imageNamingFrameFileName = owner.frameFile.getAbsolutePath().toString();
        // Paths longer than 51 characters keep only their last 51, prefixed with "..". For
        // example, a 60-character path becomes substring(9, 60), 53 characters in all.
        if (imageNamingFrameFileName.length() > 51)
        {
            imageNamingFrameFileName = ".." + imageNamingFrameFileName.substring(imageNamingFrameFileName.length() - 51, imageNamingFrameFileName.length());
        }
        PreviewFilter.imageName = "loading frame: " + imageNamingFrameFileName + " was cancelled";
        AstroPixelProcessor.statusLabel.setForeground(AstroPixelProcessor.errorColor);
        AstroPixelProcessor.statusLabel.setText(PreviewFilter.imageName);
        AstroPixelProcessor.statusPanel.removeAll();
        AstroPixelProcessor.statusPanel.add(AstroPixelProcessor.statusLabel);
        AstroPixelProcessor.statusPanel.revalidate();
        AstroPixelProcessor.statusPanel.repaint();
        AstroPixelProcessor.progressBar.setValue(100);
    }

}
