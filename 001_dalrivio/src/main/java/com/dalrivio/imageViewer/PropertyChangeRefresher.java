/*
 * Reacts to every property change the same way. It queues a new RepaintTask on the primary
 * executor when neither MainPanel nor PixelProcessorState is busy, and otherwise only bumps the
 * shared repaint counter.
 */
package com.dalrivio.imageViewer;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.PixelProcessorState;
import com.dalrivio.deepSky.MainPanel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class PropertyChangeRefresher implements PropertyChangeListener {

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		if((MainPanel.isBusy == false) && (PixelProcessorState.isProcessing == false)) {
			RepaintTask repaintTask = new RepaintTask();
			AstroPixelProcessor.primaryExecutor.submit(repaintTask);
		}
		else {
			// The counter moves only when it is between 1 and 14, so it never passes 15 and a zero
			// count stays zero.
			if((RepaintTask.repaintCount != 0) && (RepaintTask.repaintCount < 15)) {
				RepaintTask.repaintCount++;
			}
		}
	}

}
