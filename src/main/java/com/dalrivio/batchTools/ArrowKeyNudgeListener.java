/*
 * Turns up and down arrow key presses into preview redraws on the owning panel. Each press marks
 * the panel locked and dirty, replaces any unfinished worker, and submits a PreviewDrawWorker with
 * amount 1 to the shared executor, with the direction taken from the key. Releasing the key
 * cancels whatever worker is still held.
 */
package com.dalrivio.batchTools;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Objects;

class ArrowKeyNudgeListener implements KeyListener {
	final AdjustPanel owner;
	ArrowKeyNudgeListener(AdjustPanel owner) {
		this.owner = Objects.requireNonNull(owner);
	}
	public void keyTyped(KeyEvent e) {	
	}
	public void keyPressed(KeyEvent e) {
		if(e.getKeyCode() == KeyEvent.VK_UP) {
			// A press while the image is being dragged with the mouse is skipped entirely.
			if(!com.dalrivio.deepSky.MainWindow.imageMouseHandler.dragged) {
				owner.locked = true;
				owner.dirty = true;
				// Only one worker is kept in imageViewer, so each auto-repeated press of a held
				// key cancels the previous redraw before starting the next.
				if(owner.imageViewer != null) {
					if(!owner.imageViewer.isDone()) {
						owner.imageViewer.cancel(true);
					}
					owner.imageViewer = null;
				}
				owner.imageViewer = new PreviewDrawWorker(owner,1,true,0,1);
				AstroPixelProcessor.primaryExecutor.submit(owner.imageViewer);
			}
		}
		if(e.getKeyCode() == KeyEvent.VK_DOWN) {
			if(!com.dalrivio.deepSky.MainWindow.imageMouseHandler.dragged) {
				owner.locked = true;
				owner.dirty = true;
				if(owner.imageViewer != null) {
					if(!owner.imageViewer.isDone()) {
						owner.imageViewer.cancel(true);
					}
					owner.imageViewer = null;
				}
				owner.imageViewer = new PreviewDrawWorker(owner,1,false,0,1);
				AstroPixelProcessor.primaryExecutor.submit(owner.imageViewer);
			}
		}		
	}
	public void keyReleased(KeyEvent e) {
		if(owner.imageViewer != null) {
			if(!owner.imageViewer.isDone()) {
				owner.imageViewer.cancel(true);
			}
			owner.imageViewer = null;
		}
	}
}
