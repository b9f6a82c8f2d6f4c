package com.dalrivio.combineRGB;

/**
 * Shows a CompositeFormulaDialog on the EDT while its constructor waits for the answer.
 */
class ShowDialogTask implements Runnable {
	final CompositeFormulaDialog dialog;
	ShowDialogTask(CompositeFormulaDialog dialog) { this.dialog = dialog; }
	@Override
	public void run() { dialog.showDialog(); }
}
