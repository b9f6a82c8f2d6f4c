/*
 * On a button action, calls prepareSecondRun on the calling thread and then submits a new
 * FrameDetailsTask to the primary executor, so the preparation is done before the task runs.
 */
package com.dalrivio.astropixelprocessor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Objects;

import com.dalrivio.frameDetails.FrameDetailsTask;

/**
 * Prepares the second run and submits a frame details task.
 */
class RunSecondProcessListener implements ActionListener {
	
	RunSecondProcessListener(AstroPixelProcessor process) {
		Objects.requireNonNull(process);
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		
		AstroPixelProcessor.prepareSecondRun();
		
		FrameDetailsTask task = new FrameDetailsTask(false, null, null, false, false, false, false, null, null, false);
		
		// The task listens to its own property changes.
		task.addPropertyChangeListener(task);
		
		AstroPixelProcessor.primaryExecutor.submit(task);
	}
}
