package com.dalrivio.imageViewer;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.WindowLayout;
import com.dalrivio.deepSky.MainWindow;

/**
 * Keeps the divider positions the user sets in the main window: the frame list divider of
 * mainSplitPane while the frame list sits in the main window, and the image viewer divider of
 * imageSplitPane, as a ratio of the usable width, while the viewer sits in it. Moves made by the
 * layout itself (detaching, or collapsing the list for a long task) are not kept.
 */
public class DividerLocationListener implements PropertyChangeListener {

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		if (WindowLayout.layoutInProgress || !MainWindow.notBusy) return;
		if (event.getSource() == AstroPixelProcessor.mainSplitPane && !AstroPixelProcessor.frameListDetached) {
			AstroPixelProcessor.topBottomSplitLocation = AstroPixelProcessor.mainSplitPane.getDividerLocation();
		} else if (event.getSource() == AstroPixelProcessor.imageSplitPane && !AstroPixelProcessor.imageViewerDetached) {
			AstroPixelProcessor.imageSplitPaneWidth = AstroPixelProcessor.imageSplitPane.getWidth();
			AstroPixelProcessor.imageSplitDividerPosition = AstroPixelProcessor.imageSplitPane.getDividerLocation();
			AstroPixelProcessor.imageViewerSplitRatio = (double) AstroPixelProcessor.imageSplitDividerPosition
					/ (double) (AstroPixelProcessor.imageSplitPaneWidth - AstroPixelProcessor.imageSplitPane.getDividerSize());
		}
	}
}
