/*
 * Builds a Dimension from ImageViewerPanel's static width and height, stores it in the given
 * panel's panelSize and sets it as the image area's preferred size.
 */
package com.dalrivio.imageViewer;

import com.dalrivio.deepSky.MainPanel;

import java.awt.Dimension;
import java.util.Objects;

class PanelSizeRefresher implements Runnable {

	final ImageViewerPanel THIS;
	
	PanelSizeRefresher(ImageViewerPanel imageViewerPanel) {
		THIS = Objects.requireNonNull(imageViewerPanel);
	}

	@Override
	public void run() {
		THIS.panelSize = new Dimension(ImageViewerPanel.panelWidth, ImageViewerPanel.panelHeight);
		MainPanel.imageArea.setPreferredSize(THIS.panelSize);
		// Revalidation makes the layout apply the new preferred size.
		MainPanel.imageArea.revalidate();
	}

}
