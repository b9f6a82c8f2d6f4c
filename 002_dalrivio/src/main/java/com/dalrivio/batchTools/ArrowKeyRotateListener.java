package com.dalrivio.batchTools;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Objects;

/**
 * Up and down each submit a PanTask with first argument 4. The boolean is true for up and false
 * for down.
 */
class ArrowKeyRotateListener implements KeyListener {
	final AdjustPanel owner;
	ArrowKeyRotateListener(AdjustPanel owner) {
		this.owner = Objects.requireNonNull(owner);
	}
	public void keyTyped(KeyEvent e) {	
	}
	/**
	 * Other keys are ignored. Each press, auto-repeats included, interrupts the running task and
	 * submits a fresh one.
	 */
	public void keyPressed(KeyEvent e) {
		if(e.getKeyCode() == KeyEvent.VK_UP) {
			if(!com.dalrivio.deepSky.MainWindow.viewState.locked) {
				owner.dragging = true;
				owner.updating = true;
				if(owner.dragFuture != null) {
					if(!owner.dragFuture.isDone()) {
						owner.dragFuture.cancel(true);
					}
					owner.dragFuture = null;
				}
				owner.dragFuture = new PanTask(owner,4,true,0);
				AstroPixelProcessor.primaryExecutor.submit(owner.dragFuture);
			}
		}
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
				owner.dragFuture = new PanTask(owner,4,false,0);
				AstroPixelProcessor.primaryExecutor.submit(owner.dragFuture);
			}
		}
	}
	/**
	 * Any key release cancels the task, not only an arrow key. The reference is cleared so the
	 * next press starts fresh.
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
