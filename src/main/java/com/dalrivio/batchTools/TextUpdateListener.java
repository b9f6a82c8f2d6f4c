/*
 * Reacts to edits in a watched document by cancelling the panel's cropModel worker and submitting
 * a fresh PreviewDrawWorker with zero amount and mode and stride 1. Edits are skipped while dirty
 * is set, while locked is set, or during an image drag.
 */
package com.dalrivio.batchTools;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.util.Objects;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

class TextUpdateListener implements DocumentListener {
	final AdjustPanel owner;
	TextUpdateListener(AdjustPanel owner) {
		this.owner = Objects.requireNonNull(owner);
	}
	
	private void scheduleUpdate() {
		// While a key or mouse worker holds locked, text edits start no redraw; they resume once a
		// worker's done() clears the lock.
		if(!com.dalrivio.deepSky.MainWindow.imageMouseHandler.dragged && !owner.locked) {
			owner.dirty = true;
			if(owner.cropModel != null) {
				if(!owner.cropModel.isDone()) {
					owner.cropModel.cancel(true);
				}
				owner.cropModel = null;
			}
			owner.cropModel = new PreviewDrawWorker(owner,/*amount*/0,/*forward*/false,/*mode*/0,/*stride*/1);
			AstroPixelProcessor.primaryExecutor.submit(owner.cropModel);
		}
	}
	public void insertUpdate(DocumentEvent e) {
		// Setting dirty in scheduleUpdate also makes further edits ignored until a worker's done()
		// clears it.
		if(!owner.dirty) {
			scheduleUpdate();
		}
	}
	public void removeUpdate(DocumentEvent e) {
		if(!owner.dirty) {
			scheduleUpdate();
		}
	}
	public void changedUpdate(DocumentEvent e) {
		if(!owner.dirty) {
			scheduleUpdate();
		}
	}
}
