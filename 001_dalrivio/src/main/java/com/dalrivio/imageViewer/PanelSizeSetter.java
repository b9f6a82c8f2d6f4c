/*
 * Copies the static panel width and height into a new Dimension, keeps it in the panel's panelSize
 * and applies it to MainPanel.imageArea.
 */
package com.dalrivio.imageViewer;

import com.dalrivio.deepSky.MainPanel;

import java.awt.Dimension;
import java.util.Objects;

class PanelSizeSetter implements Runnable {

	final ImageViewerPanel THIS;
	
	PanelSizeSetter(ImageViewerPanel imageViewerPanel) {
		THIS = Objects.requireNonNull(imageViewerPanel);
	}

	@Override
	public void run() {
		THIS.panelSize = new Dimension(ImageViewerPanel.panelWidth, ImageViewerPanel.panelHeight);
		MainPanel.imageArea.setPreferredSize(THIS.panelSize);
		// Without revalidate, the new preferred size would not trigger a layout pass.
		MainPanel.imageArea.revalidate();
	}

}
