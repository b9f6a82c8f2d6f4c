/*
 * Shows in the shared free-space label how many gigabytes the integration needs, taken from the
 * owner's offsetValue, then revalidates and repaints the panel. Swing requires this to run on the
 * event dispatch thread.
 */
package com.dalrivio.integration;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.util.Objects;

class FreeSpaceLabelUpdater implements Runnable {

    final IntegrationWorker2 state;

    FreeSpaceLabelUpdater(IntegrationWorker2 _state) {
        this.state = Objects.requireNonNull(_state);
    }

    @Override
    public void run() {
        AstroPixelProcessor.freeSpaceLabel.setForeground(AstroPixelProcessor.freeSpaceColor);
        AstroPixelProcessor.freeSpaceLabel.setText("Integration task requires " + AstroPixelProcessor.gigabyteFormat.format(state.owner.offsetValue) + " GBs of free harddisk space");
        AstroPixelProcessor.freeSpacePanel.revalidate();
        AstroPixelProcessor.freeSpacePanel.repaint();
    }
}
