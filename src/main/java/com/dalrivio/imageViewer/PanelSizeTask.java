/*
 * Stores ImagePanel.imageWidth by imageHeight in the given panel's viewportSize, sets that as
 * MainWindow.imagePanel's preferred size, and revalidates so its layout is recomputed.
 */
package com.dalrivio.imageViewer;

import com.dalrivio.deepSky.MainWindow;

import java.awt.Dimension;
import java.util.Objects;

class PanelSizeTask implements Runnable {
    final ImagePanel owner;
    PanelSizeTask(ImagePanel panel) {
        Objects.requireNonNull(panel);
        owner = panel;
    }
    @Override public void run() {
        owner.viewportSize = new Dimension(ImagePanel.imageWidth, ImagePanel.imageHeight);
        MainWindow.imagePanel.setPreferredSize(owner.viewportSize);
        MainWindow.imagePanel.revalidate();
    }
}
