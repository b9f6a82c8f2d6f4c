package com.dalrivio.applicationListeners;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

/**
 * Divider Reset Task: hides the main split pane divider in either mode.
 */
class DividerResetTask implements Runnable {
	@Override
	public void run() {
		// The location 1.0 is a proportion that gives the first component all the space, and a
		// zero-size divider cannot be dragged.
		if (AstroPixelProcessor.singlePanelMode || AstroPixelProcessor.compactMode) {
			AstroPixelProcessor.mainSplitPane.setDividerSize(0);
			AstroPixelProcessor.mainSplitPane.setDividerLocation(1.0);
		}
	}
}
