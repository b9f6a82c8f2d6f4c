/*
 * Runnable that redraws after a channel controller's background is reset: the controller's
 * channels are refreshed before the main window display and the image viewer are updated.
 */
package com.dalrivio.combineRGB;

import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.imageViewer.ImageViewerUtil;

import java.util.Objects;

class BackgroundResetTask implements Runnable {

    final ChannelController parent;
    BackgroundResetTask(final ChannelController parent) {
        Objects.requireNonNull(parent);
        this.parent = parent;
    }
    
    @Override
    public void run() {
        parent.refreshChannels();
        MainWindow.updateDisplay();
        ImageViewerUtil.refreshViewer();
    }
}
