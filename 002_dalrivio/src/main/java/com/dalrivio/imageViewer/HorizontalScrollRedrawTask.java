package com.dalrivio.imageViewer;

import com.dalrivio.deepSky.MainWindow;

import java.util.Objects;

class HorizontalScrollRedrawTask implements Runnable {

	HorizontalScrollRedrawTask(ScrollbarListener xyz) {
		Objects.requireNonNull(xyz);
	}

	@Override
	public void run() {
		// Skips the redraw while MainWindow.imageViewer is null.
		if (MainWindow.imageViewer != null){
			MainWindow.imageViewer.display();
		}
	}
}
