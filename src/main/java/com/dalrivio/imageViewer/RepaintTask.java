/*
 * Revalidates and repaints the renderer's canvas, so both layout and drawing are redone.
 */
package com.dalrivio.imageViewer;

import java.util.Objects;

class RepaintTask implements Runnable {
	final ImageViewerCanvas renderer;
	
	RepaintTask(ImageViewerCanvas renderer) { 
		Objects.requireNonNull(renderer);this.renderer	= renderer;
	}

	@Override
	public void run() {
		renderer.canvas.revalidate();
		renderer.canvas.repaint();
	}
}
