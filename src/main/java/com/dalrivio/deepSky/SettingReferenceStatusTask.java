/*
 * Sets the shared status label to "setting new reference frame..." in the status colour.
 * actionPerformed queues this task first, before any dialog, so status tasks queued later in the
 * same handler replace its text.
 */
package com.dalrivio.deepSky;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.util.Objects;

class SettingReferenceStatusTask implements Runnable
{
    SettingReferenceStatusTask(ReferenceFrameSelectionListener selectionListener)
    {
        Objects.requireNonNull(selectionListener);
    }

    @Override
    public void run()
    {
        // The label and panel are touched only on the event dispatch thread, where invokeLater
        // runs this task.
        AstroPixelProcessor.statusLabel.setForeground(AstroPixelProcessor.statusColor);
        AstroPixelProcessor.statusLabel.setText("setting new reference frame...");
        AstroPixelProcessor.contentPanel.revalidate();
        AstroPixelProcessor.contentPanel.repaint();
    }
}
