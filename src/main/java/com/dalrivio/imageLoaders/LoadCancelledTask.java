/*
 * Posted to the Swing event thread when a linear image load is cancelled, it writes a "was
 * cancelled" message with a shortened frame path into the shared status label and sets the
 * progress bar to 100.
 */
package com.dalrivio.imageLoaders;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.previewFilter.PreviewFilter;

import java.util.Objects;

class LoadCancelledTask implements Runnable {


    final LinearImageLoader linearImageLoader;

    LoadCancelledTask(LinearImageLoader linearImageLoader) {
        // Fails at construction on a null loader, not later when the event thread runs this task.
        Objects.requireNonNull(linearImageLoader);
        this.linearImageLoader = linearImageLoader;
    }

    @Override
    public void run() {
        String newFrameName = linearImageLoader.frameFile.getAbsolutePath().toString();
        // Paths longer than 51 characters keep only their last 51 with ".." in front; a
        // 60-character path becomes ".." plus characters 9 to 59, 53 characters in all.
        if (newFrameName.length() > 51) {
            newFrameName = ".." + newFrameName.substring(newFrameName.length() - 51, newFrameName.length());
        }

        PreviewFilter.imageName = "loading frame: " + newFrameName + " was cancelled";
        AstroPixelProcessor.statusLabel.setForeground(AstroPixelProcessor.statusColor);
        AstroPixelProcessor.statusLabel.setText(PreviewFilter.imageName);
        // The panel is emptied and the label added back so the label is its only component;
        // revalidate and repaint then redo the layout.
        AstroPixelProcessor.statusPanel.removeAll();
        AstroPixelProcessor.statusPanel.add(AstroPixelProcessor.statusLabel);
        AstroPixelProcessor.statusPanel.revalidate();
        AstroPixelProcessor.statusPanel.repaint();
        AstroPixelProcessor.progressBar.setValue(100);
    }
}
