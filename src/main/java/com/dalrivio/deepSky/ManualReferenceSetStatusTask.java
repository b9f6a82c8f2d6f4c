/*
 * Sets the shared status label to "new reference frame set" in the status colour.
 * ReferenceFrameSelectionListener.valueChanged queues this task with invokeLater once it has
 * handled a pick that has a lead row.
 */
package com.dalrivio.deepSky;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.util.Objects;

class ManualReferenceSetStatusTask implements Runnable
{
    ManualReferenceSetStatusTask(ReferenceFrameSelectionListener selectionListener)
    {
        Objects.requireNonNull(selectionListener);
    }

    @Override
    public void run()
    {
        AstroPixelProcessor.statusLabel.setForeground(AstroPixelProcessor.statusColor);
        AstroPixelProcessor.statusLabel.setText("new reference frame set");
        // Revalidating before repainting lets the panel lay out the changed label text before it
        // is redrawn.
        AstroPixelProcessor.contentPanel.revalidate();
        AstroPixelProcessor.contentPanel.repaint();
    }
}
