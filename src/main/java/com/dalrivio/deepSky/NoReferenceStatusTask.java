/*
 * Sets the shared status label to "no new reference frame set" in the status colour.
 * actionPerformed queues this task with invokeLater when no row of the frame table contains "
 * STAR", so no pick is offered.
 */
package com.dalrivio.deepSky;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.util.Objects;

class NoReferenceStatusTask implements Runnable
{
    NoReferenceStatusTask(ReferenceFrameSelectionListener selectionListener)
    {
        Objects.requireNonNull(selectionListener);
    }

    @Override
    public void run()
    {
        // Runs on the event dispatch thread, because the task is queued through
        // SwingUtilities.invokeLater.
        AstroPixelProcessor.statusLabel.setForeground(AstroPixelProcessor.statusColor);
        AstroPixelProcessor.statusLabel.setText("no new reference frame set");
        AstroPixelProcessor.contentPanel.revalidate();
        AstroPixelProcessor.contentPanel.repaint();
    }
}
