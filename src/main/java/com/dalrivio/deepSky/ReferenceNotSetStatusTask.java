/*
 * Sets the shared status label to "no new reference frame set" in the status colour.
 * actionPerformed queues this task with invokeLater when the pending confirmation is answered No
 * or closed.
 */
package com.dalrivio.deepSky;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.util.Objects;

class ReferenceNotSetStatusTask implements Runnable
{
    ReferenceNotSetStatusTask(ReferenceFrameSelectionListener selectionListener)
    {
        Objects.requireNonNull(selectionListener);
    }

    @Override
    public void run()
    {
        AstroPixelProcessor.statusLabel.setForeground(AstroPixelProcessor.statusColor);
        AstroPixelProcessor.statusLabel.setText("no new reference frame set");
        AstroPixelProcessor.contentPanel.revalidate();
        // repaint follows revalidate so the panel is drawn with the updated layout.
        AstroPixelProcessor.contentPanel.repaint();
    }
}
