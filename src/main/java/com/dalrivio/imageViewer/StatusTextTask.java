/*
 * Copies ImagePanel.statusText into the status label in the standard status colour, then
 * revalidates and repaints the status panel, whatever MainWindow.statusLocked says.
 */
package com.dalrivio.imageViewer;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.util.Objects;

class StatusTextTask implements Runnable {
    StatusTextTask(ImagePanel panel) { Objects.requireNonNull(panel); }
    @Override public void run() {
        AstroPixelProcessor.statusLabel.setForeground(AstroPixelProcessor.statusColor);
        AstroPixelProcessor.statusLabel.setText(ImagePanel.statusText);
        AstroPixelProcessor.statusPanel.revalidate();
        AstroPixelProcessor.statusPanel.repaint();
    }
}
