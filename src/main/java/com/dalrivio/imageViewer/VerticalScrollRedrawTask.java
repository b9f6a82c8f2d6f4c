/*
 * Redraws the image viewer canvas held statically in MainWindow each time this task runs.
 */
package com.dalrivio.imageViewer;

import com.dalrivio.deepSky.MainWindow;

import java.util.Objects;

class VerticalScrollRedrawTask implements Runnable {

	VerticalScrollRedrawTask(ScrollbarListener outer) {
		// The listener is only null-checked, never stored; run uses static state alone.
		Objects.requireNonNull(outer);
	}

	@Override
	public void run() {
		// Skips the redraw while MainWindow.imageViewerCanvas is null.
		if (MainWindow.imageViewerCanvas != null) {
			MainWindow.imageViewerCanvas.display();
		}
	}
}
