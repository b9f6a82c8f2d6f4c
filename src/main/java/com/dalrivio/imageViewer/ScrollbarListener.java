/*
 * Turns movements of the two GL scrollbars into pan updates for the image viewer. A move is
 * accepted when the view is zoomed past fit, no animation runs, that axis offset is zero and the
 * pan is not itself driving the scrollbar. Then the value is stored in AstroPixelProcessor,
 * syncPanFromScroll is raised and a redraw task is queued on the Swing event thread. A refresh
 * follows at once, or is deferred through MainWindow.redrawPending while interaction is blocked or
 * processing, loading or zoom animation is active.
 */
package com.dalrivio.imageViewer;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.deepSky.MainWindow;

import java.awt.Scrollbar;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.util.Objects;

import javax.swing.SwingUtilities;

public class ScrollbarListener implements AdjustmentListener {
	final ImageViewerCanvas renderer;

	ScrollbarListener(ImageViewerCanvas renderer) {
		Objects.requireNonNull(renderer);
		this.renderer	= renderer;
	}

	@Override
	public void adjustmentValueChanged(AdjustmentEvent e) {
		Scrollbar src	= (Scrollbar) e.getSource();
		if (MainWindow.imageViewerCanvas.isDisplayable()  && (src == AstroPixelProcessor.glHorizontalScrollbar || src == AstroPixelProcessor.glVerticalScrollbar)) {
			// | binds tighter than &&, so the adjusting test reads adjusting | !adjusting. That is
			// always true, so the branch runs both mid-drag and on release.
			if (src == AstroPixelProcessor.glHorizontalScrollbar && e.getValueIsAdjusting() | !e.getValueIsAdjusting() && !renderer.isAnimating && MainWindow.zoomLevel > 1.0001 && ImageViewerCanvas.offsetX == 0 && !renderer.syncScrollFromPan) {
				AstroPixelProcessor.horizontalScrollValue = AstroPixelProcessor.glHorizontalScrollbar.getValue();
				// The fraction is the value over the scrollable span: with a maximum of 1000, a
				// visible amount of 200 and a value of 400, it is 0.5.
				if (ImageViewerCanvas.exportEnabled) MainWindow.horizontalScrollFraction = ((double) AstroPixelProcessor.glHorizontalScrollbar.getValue() / (AstroPixelProcessor.glHorizontalScrollbar.getMaximum() - AstroPixelProcessor.glHorizontalScrollbar.getVisibleAmount()));
				renderer.syncPanFromScroll	= true;
				SwingUtilities.invokeLater(new HorizontalScrollRedrawTask(this));
			}
			if (src == AstroPixelProcessor.glVerticalScrollbar && e.getValueIsAdjusting() | !e.getValueIsAdjusting() && !renderer.isAnimating && MainWindow.zoomLevel > 1.0001 && ImageViewerCanvas.offsetY == 0 && !renderer.syncScrollFromPan) {
				AstroPixelProcessor.verticalScrollValue = AstroPixelProcessor.glVerticalScrollbar.getValue();
				if (ImageViewerCanvas.exportEnabled) MainWindow.verticalScrollFraction = ((double) AstroPixelProcessor.glVerticalScrollbar.getValue() / (AstroPixelProcessor.glVerticalScrollbar.getMaximum() - AstroPixelProcessor.glVerticalScrollbar.getVisibleAmount()));
				renderer.syncPanFromScroll	= true;
				SwingUtilities.invokeLater(new VerticalScrollRedrawTask(this));	
			}
			// A drag in progress always refreshes immediately. A finished move waits while any
			// busy flag is set.
			if (!src.getValueIsAdjusting()) {
				if (!MainWindow.interactionEnabled || MainWindow.processingActive || MainWindow.loadingActive || MainWindow.zoomAnimating) MainWindow.redrawPending = true;
				else MainWindow.imageViewerCanvas.scheduleRefresh(0);
			} else if (src.getValueIsAdjusting()) MainWindow.imageViewerCanvas.scheduleRefresh(0);
		}
	}
}
