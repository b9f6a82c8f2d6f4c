/*
 * Reports on the status bar that loading a frame was cancelled, showing the loader's file path,
 * clearing the status panel down to the label and filling the progress bar.
 */
package com.dalrivio.imageLoaders;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.previewFilter.PreviewFilter;

import java.util.Objects;

class LoadCancelledUpdater implements Runnable {

    final GeneralImageLoader loader;

    LoadCancelledUpdater(GeneralImageLoader loader) {

        this.loader = Objects.requireNonNull(loader);
    }

    @Override
    public void run() {

        String fileName = loader.file.getAbsolutePath().toString();

        // Long paths keep only their last 51 characters after "..", so a 60-character path shows
        // as 53 characters.
        if (fileName.length() > 51) {
            fileName = ".." + fileName.substring(fileName.length() - 51, fileName.length());
        }

        // PreviewFilter.imageName is static, so this message replaces the shared image name as
        // well as the label text.
        PreviewFilter.imageName = "loading frame: " + fileName + " was cancelled";

        AstroPixelProcessor.statusLabel.setForeground(AstroPixelProcessor.errorColor);
        AstroPixelProcessor.statusLabel.setText(PreviewFilter.imageName);
        // The status panel is cleared so only the status label remains.
        AstroPixelProcessor.statusPanel.removeAll();
        AstroPixelProcessor.statusPanel.add(AstroPixelProcessor.statusLabel);
        AstroPixelProcessor.statusPanel.revalidate();
        AstroPixelProcessor.statusPanel.repaint();
        AstroPixelProcessor.progressBar.setValue(100);
    }
}
