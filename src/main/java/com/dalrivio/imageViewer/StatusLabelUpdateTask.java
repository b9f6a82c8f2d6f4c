/*
 * Writes a white status line of the form "name - detail - value unit" from MainWindow's status
 * fields, then revalidates and repaints the status panel. It does this even when statusLocked is
 * set.
 */
package com.dalrivio.imageViewer;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.deepSky.MainWindow;

import java.awt.Color;
import java.util.Objects;

class StatusLabelUpdateTask implements Runnable {
    StatusLabelUpdateTask(ImageCanvas outer) { Objects.requireNonNull(outer); }
    @Override public void run() {
        AstroPixelProcessor.statusLabel.setForeground(Color.WHITE);
        AstroPixelProcessor.statusLabel.setText(MainWindow.statusName + " - " +
                MainWindow.statusDetail + " - " + MainWindow.statusValue
                + " " + MainWindow.statusUnit);
        AstroPixelProcessor.statusPanel.revalidate();
        AstroPixelProcessor.statusPanel.repaint();
    }
}
