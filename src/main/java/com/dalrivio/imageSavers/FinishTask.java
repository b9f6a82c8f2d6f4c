/*
 * Stores the owner's frame-processor result on the owner, then sets its processingDone flag, in
 * that order.
 */
package com.dalrivio.imageSavers;

import java.util.Objects;

class FinishTask implements Runnable {

	final ImageSaverWorker owner;

	FinishTask(ImageSaverWorker finisher) {
		super();
		Objects.requireNonNull(finisher);
		owner = finisher;

	}

	@Override
	public void run() {
		owner.processingResult = owner.frameProcessor.getResult();
		owner.processingDone = true;

	}

}
