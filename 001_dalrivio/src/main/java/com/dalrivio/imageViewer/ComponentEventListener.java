/*
 * Sends every component event (resize, move, show, hide) to one handler. When neither the main
 * panel nor the pixel processor is busy, the handler queues a RepaintTask on the primary executor;
 * otherwise it only raises the shared repaint counter.
 */
package com.dalrivio.imageViewer;

import com.dalrivio.astropixelprocessor.PixelProcessorState;
import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.deepSky.MainPanel;

import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

public class ComponentEventListener implements ComponentListener {

	private void refreshView() {
		if((MainPanel.isBusy == false) && (PixelProcessorState.isProcessing == false)) {
			RepaintTask repaintTask = new RepaintTask();
			AstroPixelProcessor.primaryExecutor.submit(repaintTask);
		}
		else {
			// The counter rises only when it is already nonzero, and it stops at 15: 0 stays 0, 14
			// becomes 15, and 15 is left as is.
			if((RepaintTask.repaintCount != 0) && (RepaintTask.repaintCount < 15)) {
				RepaintTask.repaintCount++;
			}
		}
	}
	
	@Override
	public void componentResized(ComponentEvent e) { this.refreshView(); }

	@Override
	public void componentMoved(ComponentEvent e) { this.refreshView(); }

	@Override
	public void componentShown(ComponentEvent e) { this.refreshView(); }

	@Override
	public void componentHidden(ComponentEvent e) { this.refreshView(); }

}
