/*
 * Sets the status label to white text made from MainPanel's object, exposure, filter and frame
 * count, then revalidates and repaints the content pane.
 */
package com.dalrivio.imageViewer;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.deepSky.MainPanel;

import java.awt.Color;
import java.util.Objects;

class StatusLabelRefresher implements Runnable {

	StatusLabelRefresher(ImageViewerPanel imageViewerPanel) {
		Objects.requireNonNull(imageViewerPanel);
	}

	@Override
	public void run() {
		AstroPixelProcessor.statusLabel.setForeground(Color.WHITE);
		// The format is "object - exposure - filter count"; for example, M31, 300s, Ha and 12 give
		// "M31 - 300s - Ha 12".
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
