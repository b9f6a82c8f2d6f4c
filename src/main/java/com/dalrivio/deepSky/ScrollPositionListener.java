/*
 * Tracks scrolling of the CPU image panel: on a change of either scroll bar it stores both bar
 * values and the scroll position as a fraction of each range. While a bar is being dragged it
 * marks scrolling and cancels pending repaints; once the drag ends it schedules a single repaint.
 */
package com.dalrivio.deepSky;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.Adjustable;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.util.Objects;

public class ScrollPositionListener implements AdjustmentListener
{
    public ScrollPositionListener(MainWindow window)
    {
        Objects.requireNonNull(window);
    }

    public void adjustmentValueChanged(AdjustmentEvent e)
    {
        Adjustable src;
        // Scroll tracking is skipped while the OpenGL viewer is active.
        if (!AstroPixelProcessor.openGlViewerActive)
        {
            // Events from any other Adjustable are ignored.
            src = (Adjustable) e.getSource();
            if (src == AstroPixelProcessor.horizontalScrollBar || src == AstroPixelProcessor.verticalScrollBar)
            {
                AstroPixelProcessor.horizontalScrollValue = AstroPixelProcessor.horizontalScrollBar.getValue();
                AstroPixelProcessor.verticalScrollValue = AstroPixelProcessor.verticalScrollBar.getValue();

                // Remember the scroll position as a fraction of the scrollable range
                if (MainWindow.imagePanel.image != null && AstroPixelProcessor.horizontalScrollValue != 0 && AstroPixelProcessor.verticalScrollValue != 0)
                {
                    // Value over its usable range: value 300, maximum 1300 and visible amount 300
                    // give 300 / 1000 = 0.3. Skipped when either value is 0, so the earlier
                    // fractions are kept.
                    MainWindow.horizontalScrollFraction = ((double) AstroPixelProcessor.horizontalScrollBar.getValue()) / ((double) (AstroPixelProcessor.horizontalScrollBar.getMaximum() - AstroPixelProcessor.horizontalScrollBar.getVisibleAmount()));
                    MainWindow.verticalScrollFraction = ((double) AstroPixelProcessor.verticalScrollBar.getValue()) / ((double) (AstroPixelProcessor.verticalScrollBar.getMaximum() - AstroPixelProcessor.verticalScrollBar.getVisibleAmount()));
                }

                // The repaint is scheduled only when an image is shown and no rendering,
                // processing, loading or zooming is under way.
                if (!e.getValueIsAdjusting())
                {
                    if (MainWindow.imageDisplayed && !MainWindow.imagePanel.rendering && !MainWindow.processing && !MainWindow.loading && !MainWindow.zooming)
                        MainWindow.imagePanel.scheduleRepaint(10);
                }
                else if (e.getValueIsAdjusting())
                {
                    // Mid-drag, any queued panel repaint and any repaintTask are cancelled; the
                    // reference is cleared so a later drag event does not cancel it again.
                    MainWindow.scrolling = true;
                    MainWindow.imagePanel.cancelRepaint();
                    if (MainWindow.repaintTask != null)
                    {
                        MainWindow.repaintTask.cancel(true);
                        MainWindow.repaintTask = null;
                    }
                }
            }
        }
    }
}
