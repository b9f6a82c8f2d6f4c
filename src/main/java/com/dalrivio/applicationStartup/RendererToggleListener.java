package com.dalrivio.applicationStartup;

import com.dalrivio.imageViewer.ViewerToggleWorker;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Objects;

/**
 * The OpenGL/CPU renderer toggle: selected switches to the OpenGL image viewer, deselected to the
 * CPU image viewer. The worker makes the switch as it is built, on the event thread.
 */
class RendererToggleListener implements ItemListener {

    RendererToggleListener(ApplicationStartupWorker owner) {
        Objects.requireNonNull(owner);
    }

    @Override
    public void itemStateChanged(ItemEvent event) {
        new ViewerToggleWorker(event).execute();
    }
}
