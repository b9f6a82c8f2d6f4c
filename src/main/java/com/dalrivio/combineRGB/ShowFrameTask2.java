package com.dalrivio.combineRGB;

/**
 * Runs on the EDT once the user has answered a CompositeFormulaDialog: its window is disposed and
 * cleared, as DisposeFrameTask does for ChannelRemovePanel.
 */
class ShowFrameTask2 implements Runnable {
	final CompositeFormulaDialog dialog;
	ShowFrameTask2(CompositeFormulaDialog dialog) { this.dialog = dialog; }
	@Override
	public void run() {
		if (dialog.frame != null) {
			dialog.frame.dispose();
			dialog.frame = null;
		}
	}
}
