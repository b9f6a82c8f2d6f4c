/*
 * Revalidates and repaints the canvas of the ImageCanvas this task was built with.
 */
package com.dalrivio.imageViewer;

import java.util.Objects;

class ViewerPanelRevalidateTask implements Runnable {
    final ImageCanvas viewer;
    ViewerPanelRevalidateTask(ImageCanvas outer) {
        Objects.requireNonNull(outer);
        viewer = outer;
    }
    @Override public void run() {
        viewer.canvas.revalidate();
        viewer.canvas.repaint();
    }
}
