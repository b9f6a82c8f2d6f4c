/*
 * Enables the reset button if needed, since doClick fires no action on a disabled button. It then
 * clears resetInProgress and resets the OpenGL view.
 */
package com.dalrivio.imageViewer;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

class ResetButtonClicker implements Runnable {

	ResetButtonClicker() {}

	@Override
	public void run() {
		if(AstroPixelProcessor.resetButton.isEnabled() == false) {
			AstroPixelProcessor.resetButton.setEnabled(true);
		}
		AstroPixelProcessor.resetButton.doClick();
		AstroPixelProcessor.resetInProgress = false;
		OpenGlViewerControl.resetView();
	}

}
