/*
 * Runnable with the same body as the redraw task: it calls display on the static MainWindow
 * canvas, then scheduleRefresh(4). The constructor argument is only null-checked.
 */
package com.dalrivio.imageViewer;

import com.dalrivio.deepSky.MainWindow;

import java.util.Objects;

class ImageViewerRefreshTask implements Runnable {

	ImageViewerRefreshTask(ImageViewerCanvas imageViewerCanvas) {
		Objects.requireNonNull(imageViewerCanvas);
		// nothing to do here
	}
	
	@Override
	public void run() {
		MainWindow.imageViewerCanvas.display();
		MainWindow.imageViewerCanvas.scheduleRefresh(4);
	}
}
