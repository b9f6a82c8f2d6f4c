package com.dalrivio.applicationListeners;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

/**
 * {@code DividerResetTask} is a runnable task that hides the divider of the main {@code JSplitPane}
 * when one of the side panels is collapsed.
 * <p>
 * This task is intended to run on the Event Dispatch Thread via {@code SwingUtilities.invokeLater(Runnable)}.
 * </p>
 */
class DividerResetTask implements Runnable {

    /**
     * Sets the split pane's divider size to zero and moves it to the far end (1.0)
     * if any side panel is collapsed.
     */
    @Override
    public void run() {
        // When neither side is collapsed, the divider size and location are left as they are.
        if (AstroPixelProcessor.leftCollapsed || AstroPixelProcessor.rightCollapsed) {
            AstroPixelProcessor.mainSplitPane.setDividerSize(0);
            // The proportional location 1.0 puts the divider at the far end.
            AstroPixelProcessor.mainSplitPane.setDividerLocation(1.0);
        }
    }
}
