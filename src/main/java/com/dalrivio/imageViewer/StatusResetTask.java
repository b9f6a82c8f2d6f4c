/*
 * Restores the default status text and colour unless MainWindow.statusLocked is set, then sets the
 * image canvas frame delay to 4 when that canvas exists. The constructor only checks its argument
 * for null.
 */
package com.dalrivio.imageViewer;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.deepSky.MainWindow;

import java.util.Objects;

class StatusResetTask implements Runnable {

	StatusResetTask(ImageCanvas outer) {
		Objects.requireNonNull(outer);
 	}

	@Override
	public void run() {
		if (!MainWindow.statusLocked) {
			AstroPixelProcessor.statusLabel.setForeground(AstroPixelProcessor.statusForeground);
			AstroPixelProcessor.statusLabel.setText(ImageCanvas.defaultStatusText);
			AstroPixelProcessor.statusPanel.revalidate();
			AstroPixelProcessor.statusPanel.repaint();
		}
		if (MainWindow.imageCanvas != null) MainWindow.imageCanvas.setFrameDelay(4);
	}
}
