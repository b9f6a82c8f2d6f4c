/*
 * Sets MainWindow.imagePanel's preferred size to the current image dimensions and revalidates it.
 * The same Dimension is also kept as the viewportSize of the panel passed in.
 */
package com.dalrivio.imageViewer;

import com.dalrivio.deepSky.MainWindow;

import java.awt.Dimension;
import java.util.Objects;

class PanelSizeUpdateTask implements Runnable {
    final ImagePanel owner;
    PanelSizeUpdateTask(ImagePanel panel) {
        Objects.requireNonNull(panel);
        owner = panel;
    }
    @Override public void run() {
        owner.viewportSize = new Dimension(ImagePanel.imageWidth, ImagePanel.imageHeight);
        MainWindow.imagePanel.setPreferredSize(owner.viewportSize);
        MainWindow.imagePanel.revalidate();
    }
}
