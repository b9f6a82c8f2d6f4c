/*
 * Runnable that FrameLoaderTask posts to the Swing event thread after its loader throws an
 * ExecutionException and the module error dialog has been shown. It puts a failure message with
 * the frame's path into PreviewFilter.imageName and the shared message label, in the error colour,
 * rebuilds the message panel around that label and sets the progress bar to 100.
 */
package com.dalrivio.imageLoaders;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.previewFilter.PreviewFilter;

import java.util.Objects;

/**
 * A lightweight Swing-side task that updates the UI.
 * @see FrameLoaderTask#run()
 */
    class FailedLoadTask implements Runnable {
    final FrameLoaderTask owner;
    FailedLoadTask(FrameLoaderTask task) {
        this.owner = Objects.requireNonNull(task);
    }
    @Override
    public void run() {
        String name = this.owner.frameFile.getAbsolutePath().toString();
        int length = name.length();
        String message2;
        final int limit = 51;
        // A path of exactly 51 characters is shown whole; at 52 characters the first one is
        // dropped and ".." is put in front, giving 53 characters.
        if (length > limit) {
            message2 = name.substring(length - limit, length);
            message2 = ".." + message2;
        } else {
            message2 = name;
        }
        PreviewFilter.imageName = "failed to load frame: " + message2;
        AstroPixelProcessor.messageLabel.setForeground(AstroPixelProcessor.errorColor);
        AstroPixelProcessor.messageLabel.setText(PreviewFilter.imageName);
        AstroPixelProcessor.messagePanel.removeAll();
        AstroPixelProcessor.messagePanel.add(AstroPixelProcessor.messageLabel);
        AstroPixelProcessor.messagePanel.revalidate();
        AstroPixelProcessor.messagePanel.repaint();
        AstroPixelProcessor.progressBar.setValue(100);
    }
}
