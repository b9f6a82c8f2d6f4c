/*
 * Replaces whatever the image viewer panel shows with the "no image" label, and resets the label's
 * color and text first.
 */
package com.dalrivio.astropixelprocessor;

import java.util.Objects;

/**
 * Implements the GUI code for switching the text in the image viewer.
 */
class NoImageRunnable implements Runnable {
	
	NoImageRunnable(AstroPixelProcessor process) {
		Objects.requireNonNull(process);
	}
	
	@Override
	public void run() {
		AstroPixelProcessor.noImageLabel.setForeground(AstroPixelProcessor.noImageTextColor);
		AstroPixelProcessor.noImageLabel.setText("no image in image viewer");
		// After the children are swapped, revalidate lays the panel out again and repaint clears
		// the old content.
		AstroPixelProcessor.imageViewerPanel.removeAll();
		AstroPixelProcessor.imageViewerPanel.add(AstroPixelProcessor.noImageLabel);
		AstroPixelProcessor.imageViewerPanel.revalidate();
		AstroPixelProcessor.imageViewerPanel.repaint();
	}
}
