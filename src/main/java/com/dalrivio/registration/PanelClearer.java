/*
 * Runnable that empties the shared viewer container, puts the viewer control buttons back, then
 * invalidates and repaints it so the change shows.
 */
package com.dalrivio.registration;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.imageViewer.ImageViewerManager;

class PanelClearer implements Runnable
{
	@Override
	public void run()
	{
		AstroPixelProcessor.viewerContainer.removeAll();

		ImageViewerManager.addControlButtons();

		AstroPixelProcessor.viewerContainer.invalidate();
		AstroPixelProcessor.viewerContainer.repaint();
	}
}
