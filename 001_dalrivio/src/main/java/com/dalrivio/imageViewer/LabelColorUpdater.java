/*
 * Copies the shared status colour and ImageViewerPanel.statusText onto the status label, then
 * revalidates and repaints the content pane.
 */
package com.dalrivio.imageViewer;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.util.Objects;

class LabelColorUpdater implements Runnable {

	/**
	 * The panel is only checked for null and not kept; run reads static fields alone.
	 */
	LabelColorUpdater(final ImageViewerPanel imageViewerPanel) {
		Objects.requireNonNull(imageViewerPanel);
	}

	@Override
	public void run() {
		AstroPixelProcessor.statusLabel.setForeground(AstroPixelProcessor.statusColor);
		AstroPixelProcessor.statusLabel.setText(ImageViewerPanel.statusText);
		AstroPixelProcessor.contentPane.revalidate();
		AstroPixelProcessor.contentPane.repaint();
	}

}
