/*
 * Reacts to the viewer's two scroll bars. When zoomed in, it records the new position and queues a
 * canvas redraw. Each accepted event then adjusts the canvas frame delay or flags a pending
 * refresh.
 */
package com.dalrivio.imageViewer;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.deepSky.MainWindow;

import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.util.Objects;

import javax.swing.JScrollBar;
import javax.swing.SwingUtilities;

public class ScrollBarListener implements AdjustmentListener {
    final ImageCanvas viewer;
    ScrollBarListener(ImageCanvas outer) {
        Objects.requireNonNull(outer);
        viewer = outer;
    }
    @Override public void adjustmentValueChanged(AdjustmentEvent e) {
        JScrollBar source = (JScrollBar)e.getSource();
        // Events are ignored until the shared canvas is displayable, and also when they come from
        // any other bar. The cast assumes the source is a JScrollBar.
        if (MainWindow.imageCanvas.isDisplayable()
                && ((source == AstroPixelProcessor.horizontalScrollBar) || (source == AstroPixelProcessor.verticalScrollBar))) {
            // Taken only when zoom is above 1.0001, the viewer is neither armed nor panning, and
            // offsetX is 0. Whether the bar is still being dragged does not affect this test.
            if (((source == AstroPixelProcessor.horizontalScrollBar)
                    && e.getValueIsAdjusting() | !e.getValueIsAdjusting() && !viewer.isArmed && MainWindow.zoomLevel > 1.0001D
                    && ImageCanvas.offsetX == 0 && !viewer.isPanning)) {
                AstroPixelProcessor.horizontalScrollValue = AstroPixelProcessor.horizontalScrollBar.getValue();
                // store the scroll position as a fraction of the scrollable range
                if (ImageCanvas.fitEnabled) {
                    // Example: value 300, maximum 1000 and visible amount 400 give 300 / 600 =
                    // 0.5.
                    MainWindow.horizontalScrollFraction = ((double)AstroPixelProcessor.horizontalScrollBar.getValue())
                            / ((double)(AstroPixelProcessor.horizontalScrollBar.getMaximum() - AstroPixelProcessor.horizontalScrollBar.getVisibleAmount()));
                }
                viewer.isZooming = true;
                // The redraw is deferred to the Swing event thread instead of running inside the
                // listener.
                SwingUtilities.invokeLater(new HorizontalScrollDisplayTask(this));
            }
            if ((source == AstroPixelProcessor.verticalScrollBar)
                    && e.getValueIsAdjusting() | !e.getValueIsAdjusting() && !viewer.isArmed && MainWindow.zoomLevel > 1.0001D
                    && ImageCanvas.offsetY == 0 && !viewer.isPanning) {
                AstroPixelProcessor.verticalScrollValue = AstroPixelProcessor.verticalScrollBar.getValue();
                if (ImageCanvas.fitEnabled) {
                    MainWindow.verticalScrollFraction = ((double)AstroPixelProcessor.verticalScrollBar.getValue())
                                      / ((double)(AstroPixelProcessor.verticalScrollBar.getMaximum() - AstroPixelProcessor.verticalScrollBar.getVisibleAmount()));
                }
                viewer.isZooming = true;
                SwingUtilities.invokeLater(new VerticalScrollDisplayTask(this));
            }
            // After a drag ends, a busy or not-ready viewer only records a pending refresh.
            // Otherwise, and during any drag, the frame delay is set to 0.
            if (!source.getValueIsAdjusting()) {
                if (!MainWindow.imageReady || MainWindow.processing || MainWindow.filtering || MainWindow.loading) {
                    MainWindow.refreshPending = true;
                } else {
                    MainWindow.imageCanvas.setFrameDelay(0);
                }
            } else if (source.getValueIsAdjusting()) {
                MainWindow.imageCanvas.setFrameDelay(0);
            }
        }
    }
}
