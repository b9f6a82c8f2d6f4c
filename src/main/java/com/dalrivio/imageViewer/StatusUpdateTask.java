/*
 * Shows the zoom, image-info, cursor-position and pixel-value strings from MainWindow in white in
 * the status label. The strings are joined by dashes, with a plain space before the pixel value,
 * and the status panel is then laid out and repainted.
 */
package com.dalrivio.imageViewer;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.deepSky.MainWindow;

import java.awt.Color;
import java.util.Objects;

class StatusUpdateTask implements Runnable {

	StatusUpdateTask(ImageViewerCanvas outer) {
		Objects.requireNonNull(outer);
 	}

	@Override
	public void run() {
		AstroPixelProcessor.statusLabel.setForeground(Color.WHITE);
		AstroPixelProcessor.statusLabel.setText(MainWindow.zoomStatusText + " - " + MainWindow.imageInfoText + " - " + MainWindow.cursorPositionText + " " + MainWindow.pixelValueText);
		AstroPixelProcessor.statusPanel.revalidate();
		AstroPixelProcessor.statusPanel.repaint();
	}
}
