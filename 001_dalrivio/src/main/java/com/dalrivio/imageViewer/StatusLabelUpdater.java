/*
 * Writes white status text built from MainPanel's object name, exposure text, filter name and
 * frame count, then refreshes the content pane's layout and painting.
 */
package com.dalrivio.imageViewer;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.deepSky.MainPanel;

import java.awt.Color;
import java.util.Objects;

class StatusLabelUpdater implements Runnable {

	StatusLabelUpdater(ImageViewerPanel imageViewerPanel) {
		// Only a null check; the panel is not stored, and run uses static fields alone.
		Objects.requireNonNull(imageViewerPanel);
	}

	@Override
	public void run() {
		AstroPixelProcessor.statusLabel.setForeground(Color.WHITE);
		AstroPixelProcessor.statusLabel.setText(MainPanel.objectName 
				+ " - " 
				+ MainPanel.exposureText 
				+ " - " 
				+ MainPanel.filterName
				+ " " 
				+ MainPanel.frameCount);
		AstroPixelProcessor.contentPane.revalidate();
		AstroPixelProcessor.contentPane.repaint();
	}

}
