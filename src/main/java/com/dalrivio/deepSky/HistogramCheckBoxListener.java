/*
 * Redraws the active image viewer when the histogram check box fires. This happens only once a
 * preview task exists and has finished.
 */
package com.dalrivio.deepSky;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Objects;

public class HistogramCheckBoxListener implements ActionListener {

    /**
     * The owner is only checked for null and is not stored.
     */
    public HistogramCheckBoxListener(final MainWindow owner) {
        Objects.requireNonNull(owner);
    }

    @Override
    public void actionPerformed(ActionEvent e) {

        // Calling equals on the literal means a null action command is simply ignored.
        if ("histogramCheckBoxPushed".equals(e.getActionCommand())) {
            // While no preview task exists or it is still running, the event does nothing.
            if ((MainWindow.previewTask != null) && (MainWindow.previewTask.isDone())) {

                // The same three viewer cases as elsewhere: detached GL canvas, embedded GL
                // canvas, or the plain panel.
                if (AstroPixelProcessor.openGlViewerActive) {
                    if (AstroPixelProcessor.imageViewerDetached) 
                    {
                        MainWindow.imageViewerCanvas.scheduleRefresh(4);
                    } 
                    else 
                    {
                        MainWindow.imageCanvas.setFrameDelay(4);
                    }
                } else {
                    MainWindow.imagePanel.redraw(20);
                }
            }

        }

    }

}
