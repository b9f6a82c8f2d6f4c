/*
 * Runnable that empties the shared viewer container, shows the registration wait view in it, then
 * invalidates and repaints it.
 */
package com.dalrivio.registration;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.imageViewer.ImageViewerManager;

class PanelResetter implements Runnable
{
	@Override
	public void run()
	{
		AstroPixelProcessor.viewerContainer.removeAll();

		ImageViewerManager.showRegistrationWait();

		AstroPixelProcessor.viewerContainer.invalidate();
		AstroPixelProcessor.viewerContainer.repaint();
	}
}
