/*
 * Runnable that gives the viewer's status label the no-image colour and message, then revalidates
 * and repaints the viewer panel so the change is shown.
 */
package com.dalrivio.deepSky;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

class NoImageLabelRefresher implements Runnable
	{
	
	NoImageLabelRefresher()
		{
		}
	
	@Override
	public void run()
		{
		AstroPixelProcessor.statusLabel.setForeground(AstroPixelProcessor.noImageColor);
		AstroPixelProcessor.statusLabel.setText("no image in image viewer");
		AstroPixelProcessor.viewerPanel.revalidate();
		AstroPixelProcessor.viewerPanel.repaint();
		}
	} /* NoImageLabelRefresher implements Runnable */
