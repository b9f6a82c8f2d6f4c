package com.dalrivio.applicationListeners;

import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import javax.swing.SwingUtilities;

/**
 * {@code ComponentResizeListener} is a {@link ComponentListener}
 * that schedules a split pane divider update whenever a component
 * is moved, resized, shown, or hidden.
 *
 * <p>This listener uses {@link DividerResetTask} to update the UI state
 * on the Event Dispatch Thread (EDT).</p>
 */
public class ComponentResizeListener implements ComponentListener {

    /**
     * Schedules a task to update the split pane divider
     * on the Event Dispatch Thread.
     */
    public static void scheduleDividerUpdate() {
        // invokeLater runs the task after the current event has been processed, so the resized
        // layout is already in place. Each event queues its own task; events are not coalesced.
        SwingUtilities.invokeLater(new DividerResetTask());
    }

    /**
     * Called when the component is resized.
     * Triggers a deferred divider update.
     *
     * @param componentEvent the resize event
     */
    @Override
    public void componentResized(ComponentEvent componentEvent) {
        // Every kind of component event (resize, move, show, hide) triggers the same update.
        scheduleDividerUpdate();
    }

    /**
     * Called when the component is moved.
     * Triggers a deferred divider update.
     *
     * @param componentEvent the move event
     */
    @Override
    public void componentMoved(ComponentEvent componentEvent) {
        scheduleDividerUpdate();
    }

    /**
     * Called when the component becomes visible.
     * Triggers a deferred divider update.
     *
     * @param componentEvent the show event
     */
    @Override
    public void componentShown(ComponentEvent componentEvent) {
        scheduleDividerUpdate();
    }

    /**
     * Called when the component is hidden.
     * Triggers a deferred divider update.
     *
     * @param componentEvent the hide event
     */
    @Override
    public void componentHidden(ComponentEvent componentEvent) {
        scheduleDividerUpdate();
    }
}
