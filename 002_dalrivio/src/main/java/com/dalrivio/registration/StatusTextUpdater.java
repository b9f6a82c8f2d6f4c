/*
 * Runnable that writes a per-frame prompt to click the comet nucleus into
 * RegistrationPanel.cometStatusText, shows it in green on the shared status label after rebuilding
 * the status panel, then redraws the image view.
 */
package com.dalrivio.registration;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.deepSky.MainWindow;

import java.awt.Color;

class StatusTextUpdater implements Runnable
{
	final int currentFrame;
	final int numFrames;

	StatusTextUpdater(int currentFrame, int numFrames)
	{
		this.currentFrame = currentFrame;
		this.numFrames = numFrames;
	}

	@Override
	public void run()
	{
		RegistrationPanel.cometStatusText = ("frame " + currentFrame + " of " + numFrames + " : Please click on the COMET nucleus");

		// Pads with spaces to at least 70 characters; the prompt "frame 3 of 10 : Please click on
		// the COMET nucleus" is 49 long and gets 21 spaces, while longer text stays as it is.
		if(RegistrationPanel.cometStatusText.length() < 70)
		{
			for(int x = RegistrationPanel.cometStatusText.length() ; x < 70 ; x++)
				RegistrationPanel.cometStatusText = (RegistrationPanel.cometStatusText + " ");
		}

		AstroPixelProcessor.statusLabel.setForeground(Color.GREEN);
		AstroPixelProcessor.statusLabel.setText(RegistrationPanel.cometStatusText);
		AstroPixelProcessor.statusPanel.removeAll();
		AstroPixelProcessor.statusPanel.add(AstroPixelProcessor.statusLabel);
		AstroPixelProcessor.statusPanel.revalidate();
		AstroPixelProcessor.statusPanel.repaint();

		// The OpenGL or CPU viewer redraws only when an image is loaded and the viewer is ready;
		// otherwise the plain image component repaints.
		if(AstroPixelProcessor.viewerReady && AstroPixelProcessor.imageLoaded)
		{
			if(AstroPixelProcessor.useOpenGl)
				MainWindow.openGlViewer.display();
			else
				MainWindow.cpuViewer.display();
		}
		else
			MainWindow.imageComponent.repaint();
	}
}
