/*
 * Empties the image viewer panel and puts the placeholder label, recoloured and reworded, in its
 * place.
 */
package com.dalrivio.astropixelprocessor;

import java.util.Objects;

class NoImageTask implements Runnable {

	NoImageTask(final AstroPixelProcessor processor) {
		Objects.requireNonNull(processor, "processor");
	}

	@Override
	public void run() {
		AstroPixelProcessor.noImageLabel.setForeground(AstroPixelProcessor.noImageColor);
		AstroPixelProcessor.noImageLabel.setText("no image in image viewer");
		AstroPixelProcessor.imageViewerPanel.removeAll();
		AstroPixelProcessor.imageViewerPanel.add(AstroPixelProcessor.noImageLabel);
		// After removeAll and add, revalidate lays the panel out again and repaint clears the old
		// image from the screen.
		AstroPixelProcessor.imageViewerPanel.revalidate();
		AstroPixelProcessor.imageViewerPanel.repaint();
	}

}
