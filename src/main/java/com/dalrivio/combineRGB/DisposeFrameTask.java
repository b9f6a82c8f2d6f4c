/*
 * Disposes the panel's frame on the event thread and clears the reference.
 */
package com.dalrivio.combineRGB;

class DisposeFrameTask implements Runnable {
	final ChannelRemoveWorker hr;
	DisposeFrameTask(ChannelRemoveWorker worker) { hr = worker; }
	@Override
	public void run() {hr.dp.frame.dispose(); hr.dp.frame = null; }
}
