package com.dalrivio.astropixelprocessor;

import static com.dalrivio.astropixelprocessor.AstroPixelProcessor.placeholderColor;
import static com.dalrivio.astropixelprocessor.AstroPixelProcessor.placeholderLabel;
import static com.dalrivio.astropixelprocessor.AstroPixelProcessor.viewerPanel;

import java.util.Objects;

/**
* shows a message in the image viewer panel to notify that no image is present
* 
*/
class NoImageMessageUpdater implements Runnable {

	/**
	 * The listener is only checked for null and is not kept.
	 */
	@SuppressWarnings("unused")
	NoImageMessageUpdater(ClearMemoryListener clearMemoryListener) {
		Objects.requireNonNull(clearMemoryListener);
	}


	/**
	 * Runs on the event thread; revalidate and repaint make the new label text appear.
	 */
	@Override
	public void run() {

		placeholderLabel.setForeground(placeholderColor);
		placeholderLabel.setText("no image in image viewer");

		viewerPanel.revalidate();
		viewerPanel.repaint();
	}
}
