/*
 * Runnable that redraws the shared MainWindow viewer canvas and then calls its scheduleRefresh
 * with 4. The constructor only null-checks its argument.
 */
package com.dalrivio.imageViewer;

import com.dalrivio.deepSky.MainWindow;

import java.util.Objects;

class ImageViewerRedrawTask implements Runnable {

	ImageViewerRedrawTask(ImageViewerCanvas imageViewerCanvas) {
		Objects.requireNonNull(imageViewerCanvas);
		// nothing to do here
	}
	
	@Override
	public void run() {
		MainWindow.imageViewerCanvas.display();
		MainWindow.imageViewerCanvas.scheduleRefresh(4);
	}
}
