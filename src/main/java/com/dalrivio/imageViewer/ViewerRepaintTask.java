/*
 * Redraws the shared image canvas, then sets its frame delay to 4, the value ViewerRefreshTask
 * also uses.
 */
package com.dalrivio.imageViewer;

import com.dalrivio.deepSky.MainWindow;

import java.util.Objects;

class ViewerRepaintTask implements Runnable {
    ViewerRepaintTask(ImageCanvas outer) { Objects.requireNonNull(outer); }
    @Override public void run() {
        MainWindow.imageCanvas.display();
        MainWindow.imageCanvas.setFrameDelay(4);
    }
}
