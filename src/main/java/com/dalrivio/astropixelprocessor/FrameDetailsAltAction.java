/*
 * Handles an action by preparing a frame load, then queuing a new frame list updater on the shared
 * primary executor instead of running it in the handler.
 */
package com.dalrivio.astropixelprocessor;

import com.dalrivio.frameDetails.FrameListUpdater;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Objects;

class FrameDetailsAltAction  implements ActionListener {

	FrameDetailsAltAction(final AstroPixelProcessor processor) {
		// The processor is only null-checked and not kept.
		Objects.requireNonNull(processor, "processor");
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		// Same flow as FrameDetailsAction, and it prepares with prepareFrameLoad before the updater
		// is queued.
		AstroPixelProcessor.prepareFrameLoad();
		final FrameListUpdater frameListUpdater = new FrameListUpdater(false, null, null, false, false, false, false, null, null, false);
		// Registered before submit, so the updater hears its own earliest property changes.
		frameListUpdater.addPropertyChangeListener(frameListUpdater);
		AstroPixelProcessor.primaryExecutor.submit(frameListUpdater);
	}

}
