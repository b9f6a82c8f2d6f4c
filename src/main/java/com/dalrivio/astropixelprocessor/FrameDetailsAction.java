/*
 * On each action, calls prepareFrameLoad and then runs a new FrameListUpdater on the primary
 * executor, off the event thread.
 */
package com.dalrivio.astropixelprocessor;

import com.dalrivio.frameDetails.FrameListUpdater;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Objects;

class FrameDetailsAction implements ActionListener {

	FrameDetailsAction(final AstroPixelProcessor processor) {
		Objects.requireNonNull(processor, "processor");
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		AstroPixelProcessor.prepareFrameLoad();
		final FrameListUpdater frameListUpdater = new FrameListUpdater(false, null, null, false, false, false, false, null, null, false);
		// The updater is registered as its own listener before submission, so it receives the
		// property changes it fires.
		frameListUpdater.addPropertyChangeListener(frameListUpdater);
		AstroPixelProcessor.primaryExecutor.submit(frameListUpdater);
	}

}
