/*
 * Sets the shared status label to "new reference frame set" in the status colour. actionPerformed
 * queues this task with invokeLater at the end of the Yes branch of the pending confirmation when
 * referenceIndex is not -1.
 */
package com.dalrivio.deepSky;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.util.Objects;

class ReferenceSetStatusTask implements Runnable
{
    ReferenceSetStatusTask(ReferenceFrameSelectionListener selectionListener)
    {
        // A null listener throws NullPointerException from this constructor.
        Objects.requireNonNull(selectionListener);
    }

    @Override
    public void run()
    {
        AstroPixelProcessor.statusLabel.setForeground(AstroPixelProcessor.statusColor);
        AstroPixelProcessor.statusLabel.setText("new reference frame set");
        AstroPixelProcessor.contentPanel.revalidate();
        AstroPixelProcessor.contentPanel.repaint();
    }
}
