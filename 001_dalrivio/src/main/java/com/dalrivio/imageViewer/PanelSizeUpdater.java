/*
 * Turns ImageViewerPanel's static width and height into the panel's panelSize and hands that
 * Dimension to the image area as its preferred size.
 */
package com.dalrivio.imageViewer;

import com.dalrivio.deepSky.MainPanel;

import java.awt.Dimension;
import java.util.Objects;

class PanelSizeUpdater implements Runnable {

	final ImageViewerPanel THIS;
	
	PanelSizeUpdater(ImageViewerPanel imageViewerPanel) {
		THIS = Objects.requireNonNull(imageViewerPanel);
	}

	@Override
	public void run() {
		THIS.panelSize = new Dimension(ImageViewerPanel.panelWidth, ImageViewerPanel.panelHeight);
		MainPanel.imageArea.setPreferredSize(THIS.panelSize);
		// Revalidate so that the layout manager reads the new preferred size.
		MainPanel.imageArea.revalidate();
	}

}
