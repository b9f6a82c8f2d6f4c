package com.dalrivio.deepSky;

import java.util.Objects;

/**
 * Shows the frame that CropSelectionWorker made the preview frame (the reference frame) in the
 * viewer, loaded as a double click on its row in the frame list loads it.
 */
class ShowPreviewTask implements Runnable {

	ShowPreviewTask(final CropSelectionWorker host) {
		Objects.requireNonNull(host);
	}

	@Override
	public void run() {
		MainWindow.selectedFrameIndex = MainWindow.previewFrameIndex;
		MainWindow.submitImageLoad(MainWindow.previewFrameFile,
				MainWindow.frameTable[MainWindow.previewFrameIndex][19].toString());
	}
}
