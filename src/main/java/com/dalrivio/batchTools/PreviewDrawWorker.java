/*
 * Runs as a background task that, unless cancelled, marks itself running and then posts a
 * ValueStepper and a ViewRegionApplier to the Swing event thread. On normal completion it clears
 * the owning panel's dirty and locked flags. The listeners in this package create one per event,
 * keep it in a panel field, and cancel it when it is superseded or released.
 */
package com.dalrivio.batchTools;

import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

class PreviewDrawWorker extends SwingWorker<Object,Object> {
	final AdjustPanel owner;
	PreviewDrawWorker(AdjustPanel owner,int amount,boolean forward,int mode,int stride) {
		super();
		this.owner = Objects.requireNonNull(owner);
		this.amount = amount;
		this.forward = forward;
		this.mode = mode;
		this.stride = stride;
		// A stride below 1, such as 0 or -3, is stored as 1.
		if(this.stride < 1) {
			this.stride = 1;
		}
	}
	
	int amount;
	int mode;
	boolean forward;

	int leftMargin = 0;
	int rightMargin = 0;
	int topMargin = 0;
	int bottomMargin = 0;
	String leftText;
	String rightText;
	String topText;
	String bottomText;
	
	boolean running;
	int stride;
	
	protected Void computeInBackground() {
		if(isCancelled()) return null;
		running = true;
		// Cancellation is rechecked before each post, but a runnable already handed to invokeLater
		// still runs even if the task is cancelled afterwards.
		if(isCancelled()) return null;
		SwingUtilities.invokeLater(new ValueStepper(this));
		if(isCancelled()) return null;
		SwingUtilities.invokeLater(new ViewRegionApplier(this));
		
 
		return(null);
	}
	
	
	@Override
	public void done() {
		// get() throws CancellationException for a cancelled task, so the flags are reset only
		// after a normal finish; a cancelled or interrupted run leaves dirty and locked as they
		// were.
		try {
			get();
			owner.dirty = false;
			owner.locked = false;
		}catch(InterruptedException e) { //Interrupted -- ignore
		}catch(ExecutionException e) {
			com.dalrivio.exceptionHandlers.ModuleErrorDialog.showModuleError(e, new String("AdjustDrawOfCropWorker"));
		}catch(CancellationException e) { //Ignore
		}
		// The text fields are cleared on every outcome, including errors and cancellation.
		leftText = null;
		rightText = null;
		topText = null;
		bottomText = null;
	}
	@Override
	protected Object doInBackground() {
		return(computeInBackground());
	}
}
