package com.dalrivio.batchTools;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Objects;

/**
 * Up and down each submit a PanTask with first argument 2. The boolean is true for up and false
 * for down.
 */
class ArrowKeyShiftListener implements KeyListener {
	final AdjustPanel owner;
	ArrowKeyShiftListener(AdjustPanel owner) {
		this.owner = Objects.requireNonNull(owner);
	}
	public void keyTyped(KeyEvent e) {	
	}
	public void keyPressed(KeyEvent e) {
		if(e.getKeyCode() == KeyEvent.VK_UP) {
			if(!com.dalrivio.deepSky.MainWindow.viewState.locked) {
				// Up only starts a task when no drag is in progress, so repeated up presses keep
				// the running task.
				if(!owner.dragging) {
					owner.dragging = true;
					owner.updating = true;
					if(owner.dragFuture != null) {
						if(!owner.dragFuture.isDone()) {
							owner.dragFuture.cancel(true);
						}
						owner.dragFuture = null;
					}
					owner.dragFuture = new PanTask(owner,2,true,0);
					AstroPixelProcessor.primaryExecutor.submit(owner.dragFuture);
				}
			}
		}
		// Down has no such check and restarts the task on every press, auto-repeats included.
		if(e.getKeyCode() == KeyEvent.VK_DOWN) {
			if(!com.dalrivio.deepSky.MainWindow.viewState.locked) {
				owner.dragging = true;
				owner.updating = true;
				if(owner.dragFuture != null) {
					if(!owner.dragFuture.isDone()) {
						owner.dragFuture.cancel(true);
					}
					owner.dragFuture = null;
				}
				owner.dragFuture = new PanTask(owner,2,false,0);
				AstroPixelProcessor.primaryExecutor.submit(owner.dragFuture);
			}
		}
	}
	/**
	 * Any key release cancels the task, not only an arrow key.
	 */
	public void keyReleased(KeyEvent e) {
		if(owner.dragFuture != null) {
			if(!owner.dragFuture.isDone()) {
				owner.dragFuture.cancel(true);
			}
			owner.dragFuture = null;
		}
	}
}
