/*
 * Reports on the status bar that loading a frame failed, shortening the file path, putting the
 * status label in place of the image panel's contents and filling the progress bar.
 */
package com.dalrivio.imageLoaders;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.previewFilter.PreviewFilter;

import java.util.Objects;

class LoadFailedUpdater implements Runnable {

    final GeneralImageLoader loader;

    LoadFailedUpdater(GeneralImageLoader loader) {

        this.loader = Objects.requireNonNull(loader);
    }

    @Override
    public void run() {

        String fileName = loader.file.getAbsolutePath().toString();

        // Paths longer than 51 characters keep only their tail, prefixed with "..".
        if (fileName.length() > 51) {
            fileName = ".." + fileName.substring(fileName.length() - 51, fileName.length());
        }

        PreviewFilter.imageName = "failed to load frame: " + fileName;

        AstroPixelProcessor.statusLabel.setForeground(AstroPixelProcessor.errorColor);
        AstroPixelProcessor.statusLabel.setText(PreviewFilter.imageName);
        // The image panel, not the status panel, is emptied here, so the error label takes the
        // place of the image.
        AstroPixelProcessor.imagePanel.removeAll();
        AstroPixelProcessor.imagePanel.add(AstroPixelProcessor.statusLabel);
        AstroPixelProcessor.imagePanel.revalidate();
        AstroPixelProcessor.imagePanel.repaint();
        AstroPixelProcessor.progressBar.setValue(100);
    }
}
