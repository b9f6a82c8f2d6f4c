/*
 * Runnable that FrameLoader2 queues with SwingUtilities.invokeLater when the frame load throws an
 * ExecutionException. It reports the failure for the frame's path in the shared status label in
 * the error colour and sets the progress bar to 100.
 */
package com.dalrivio.imageLoaders;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.previewFilter.PreviewFilter;

import java.util.Objects;

class FailedLoadNotifier implements Runnable
{

    final FrameLoader2 owner;


    FailedLoadNotifier(FrameLoader2 loader)
    {

        Objects.requireNonNull(loader);
        owner = loader;
    }


    @Override
    public void run()
    {

        String imageNamingFrameFileName = owner.frameFile.getAbsolutePath().toString();
        // Same shortening as the cancel notice: over 51 characters, keep the tail 51 behind "..".
        if (imageNamingFrameFileName.length() > 51)
        {
            imageNamingFrameFileName = ".." + imageNamingFrameFileName.substring(imageNamingFrameFileName.length() - 51, imageNamingFrameFileName.length());
        }
        PreviewFilter.imageName = "failed to load frame: " + imageNamingFrameFileName;
        AstroPixelProcessor.statusLabel.setForeground(AstroPixelProcessor.errorColor);
        AstroPixelProcessor.statusLabel.setText(PreviewFilter.imageName);
        // removeAll then add leaves the label as the panel's only child, and revalidate and
        // repaint make the new layout show.
        AstroPixelProcessor.statusPanel.removeAll();
        AstroPixelProcessor.statusPanel.add(AstroPixelProcessor.statusLabel);
        AstroPixelProcessor.statusPanel.revalidate();
        AstroPixelProcessor.statusPanel.repaint();
        AstroPixelProcessor.progressBar.setValue(100);
    }

}
