package com.dalrivio.imageViewer;

import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

/**
 * Lays the active image viewer out again when its window or panel is resized, moved, shown or
 * hidden, unless the program is busy.
 */
public class ViewerComponentListener implements ComponentListener {

    private void refreshView() {
        ImageViewerUtil.refreshViewer();
    }

    @Override
    public void componentResized(ComponentEvent e) { refreshView(); }

    @Override
    public void componentMoved(ComponentEvent e) { refreshView(); }

    @Override
    public void componentShown(ComponentEvent e) { refreshView(); }

    @Override
    public void componentHidden(ComponentEvent e) { refreshView(); }
}
