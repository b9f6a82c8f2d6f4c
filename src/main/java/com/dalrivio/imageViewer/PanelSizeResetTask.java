/*
 * Resizes the image panel to the full image: it stores imageWidth by imageHeight as the owner's
 * viewportSize, applies it as MainWindow.imagePanel's preferred size, then revalidates.
 */
package com.dalrivio.imageViewer;

import com.dalrivio.deepSky.MainWindow;

import java.awt.Dimension;
import java.util.Objects;

class PanelSizeResetTask implements Runnable {
    final ImagePanel owner;
    PanelSizeResetTask(ImagePanel panel) {
        Objects.requireNonNull(panel);
        owner = panel;
    }
    @Override public void run() {
        owner.viewportSize = new Dimension(ImagePanel.imageWidth, ImagePanel.imageHeight);
        MainWindow.imagePanel.setPreferredSize(owner.viewportSize);
        MainWindow.imagePanel.revalidate();
    }
}
