/*
 * Redraws MainWindow.imageCanvas, then sets its frame delay to 4, the same steps as
 * ViewerRepaintTask.
 */
package com.dalrivio.imageViewer;

import com.dalrivio.deepSky.MainWindow;

import java.util.Objects;

class ViewerRepaintFallbackTask implements Runnable {
    ViewerRepaintFallbackTask(ImageCanvas outer) { Objects.requireNonNull(outer); }
    @Override public void run() {
        MainWindow.imageCanvas.display();
        MainWindow.imageCanvas.setFrameDelay(4);
    }
}
