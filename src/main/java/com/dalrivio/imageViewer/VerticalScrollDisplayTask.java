/*
 * Queued by ScrollBarListener after a vertical scroll; it redraws MainWindow.imageCanvas, or skips
 * the redraw when the canvas is null.
 */
package com.dalrivio.imageViewer;

import com.dalrivio.deepSky.MainWindow;

import java.util.Objects;

class VerticalScrollDisplayTask implements Runnable {
    VerticalScrollDisplayTask(ScrollBarListener outer) { Objects.requireNonNull(outer); }
    @Override public void run() {
        if (MainWindow.imageCanvas != null) {
            MainWindow.imageCanvas.display();
        }
    }
}
