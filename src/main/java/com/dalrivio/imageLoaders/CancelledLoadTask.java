/*
 * Runnable that FrameLoaderTask posts to the Swing event thread when the wait for its loader's
 * result is interrupted or cancelled. It stores a cancellation message with the frame's path in
 * PreviewFilter.imageName, shows it in the error colour as the only content of the shared message
 * panel, and sets the progress bar to 100.
 */
package com.dalrivio.imageLoaders;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.previewFilter.PreviewFilter;

import java.util.Objects;

/**
 * A lightweight Swing-side task that updates the UI.
 * @see FrameLoaderTask#run()
 */
class CancelledLoadTask implements Runnable {
    final FrameLoaderTask owner;
    CancelledLoadTask(FrameLoaderTask task) {
        this.owner = Objects.requireNonNull(task);
    }
    @Override
    public void run() {
        String name = this.owner.frameFile.getAbsolutePath().toString();
        int length = name.length();
        String message2;
        final int limit = 51;
        // A path longer than 51 characters keeps only its last 51, prefixed with two dots; a
        // 60-character path keeps characters 9 to 59 and shows 53 characters.
        if (length > limit) {
            message2 = name.substring(length - limit, length);
            message2 = ".." + message2;
        } else {
            message2 = name;
        }
        PreviewFilter.imageName = "loading frame: " + message2 + " was cancelled";
        AstroPixelProcessor.messageLabel.setForeground(AstroPixelProcessor.errorColor);
        AstroPixelProcessor.messageLabel.setText(PreviewFilter.imageName);
        // The panel is emptied and the label re-added, so the label is its only child; revalidate
        // and repaint make the new text appear.
        AstroPixelProcessor.messagePanel.removeAll();
        AstroPixelProcessor.messagePanel.add(AstroPixelProcessor.messageLabel);
        AstroPixelProcessor.messagePanel.revalidate();
        AstroPixelProcessor.messagePanel.repaint();
        AstroPixelProcessor.progressBar.setValue(100);
    }
}
