/*
 * Shows the shared free-space label in freeSpaceColor, with the disk space the integration needs
 * in gigabytes, then lays the panel out again and redraws it.
 */
package com.dalrivio.integration;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.util.Objects;

/**
 * Runs the same steps as FreeSpaceLabelUpdater: sets the message from owner.offsetValue, then
 * revalidates and repaints.
 */
class FreeSpaceLabelRefresher implements Runnable {

    final IntegrationWorker2 state;

    FreeSpaceLabelRefresher(IntegrationWorker2 _state) {
        this.state = Objects.requireNonNull(_state);
    }

    @Override
    public void run() {
        AstroPixelProcessor.freeSpaceLabel.setForeground(AstroPixelProcessor.freeSpaceColor);
        // offsetValue is read when run executes, not when this object is built, so the label shows
        // the value current at that moment.
        AstroPixelProcessor.freeSpaceLabel.setText("Integration task requires " + AstroPixelProcessor.gigabyteFormat.format(state.owner.offsetValue) + " GBs of free harddisk space");
        AstroPixelProcessor.freeSpacePanel.revalidate();
        AstroPixelProcessor.freeSpacePanel.repaint();
    }
}
