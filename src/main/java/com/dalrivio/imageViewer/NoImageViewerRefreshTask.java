/*
 * Runnable that tries to redraw the shared viewer canvas and, when MainWindow.hasImage is false,
 * shows a warning-coloured notice in the status label and lays the viewer panel out again.
 */
package com.dalrivio.imageViewer;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.deepSky.MainWindow;

import java.util.Objects;

class NoImageViewerRefreshTask implements Runnable {

	NoImageViewerRefreshTask(ImageViewerCanvas imageViewerCanvas) {
		Objects.requireNonNull(imageViewerCanvas);
		// nothing to do here
	}
	
	@Override
	public void run() {
		// A NullPointerException from display is swallowed so that the no-image check below still
		// runs.
		try{
			 MainWindow.imageViewerCanvas.display();
		}
		catch(NullPointerException nullPointerException){
			//a viewer that is not ready to display is ignored here
		}
		if(!MainWindow.hasImage) {
            AstroPixelProcessor.statusLabel.setForeground(AstroPixelProcessor.warningColor);
            AstroPixelProcessor.statusLabel.setText("no image in image viewer");
            AstroPixelProcessor.imageViewerPanel.revalidate();
            AstroPixelProcessor.imageViewerPanel.repaint();
		}
	}
}
