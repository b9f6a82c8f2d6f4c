/*
 * Calls the panel's showFrame when the event thread runs it.
 */
package com.dalrivio.combineRGB;

class ShowFrameTask implements Runnable {
	final ChannelRemoveWorker hr;
	ShowFrameTask(ChannelRemoveWorker worker) { hr = worker; }
	@Override
	public void run() {hr.dp.showFrame(); }
}
