package com.dalrivio.applicationListeners;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

/**
 * Divider Reset Task: keeps the main split pane divider hidden while the frame list is detached or collapsed.
 */
class DividerResetTask implements Runnable {
	@Override
	public void run() {
		// The location 1.0 is a proportion that gives the first component all the space, and a
		// zero-size divider cannot be dragged.
		if (AstroPixelProcessor.frameListDetached || AstroPixelProcessor.frameListCollapsed) {
			AstroPixelProcessor.mainSplitPane.setDividerSize(0);
			AstroPixelProcessor.mainSplitPane.setDividerLocation(1.0);
		}
	}
}
