package com.dalrivio.combineRGB;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

class ChannelRemoveWorker extends SwingWorker {
	final ChannelRemovePanel dp;
    ChannelRemoveWorker(ChannelRemovePanel panel) {super(); this.dp = panel;}
	
	/*
	 * runDialog
	 * 
	 * Shows the frame, waits until the user has pressed OK or CANCEL,
	 * then disposes the frame.
	 */ 
	protected Void runDialog() {
		// finished is reset before the frame is shown, so an earlier answer cannot end this wait
		// at once.
		dp.finished = false;
		SwingUtilities.invokeLater(new ShowFrameTask(this));
		while (!dp.finished) {
			try { Thread.sleep(10); }
			catch (InterruptedException ie) {}
		}
		SwingUtilities.invokeLater(new DisposeFrameTask(this));
		com.dalrivio.deepSky.MainWindow.dialogMonitor.dialogClosed();
		return null;
	}

	/*
	 * doInBackground
	 * 
	 * Runs the dialog on a non-EDT thread.
	 */
	@Override
	protected Object doInBackground() {return runDialog();}
}
