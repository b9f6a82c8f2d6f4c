/*
 * Copies a strip of the BufferedImage held in owner.frameData[1] into owner.byteCube off the event
 * thread. doInBackground runs convertRows, which reads pixel (x, y) of each band through the
 * raster and writes it to the same row and column, then reports progress once per row. done later
 * runs on the event thread and shows any failure in a module error dialog.
 */
package com.dalrivio.imageSavers;

import java.awt.image.BufferedImage;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import com.dalrivio.exceptionHandlers.ModuleErrorDialog;

/**
 * Background copy of rows startRow to endRow - 1 of every band into owner.byteCube, indexed
 * [band][row][column].
 */
class ColorBufferedImageByteWorker
extends SwingWorker {
	final FitsFrameSaver owner;
	
	//data
	private int startRow;
	
	private int endRow;

	public ColorBufferedImageByteWorker(FitsFrameSaver id, int startRow, int endRow) {
		this.owner = Objects.requireNonNull(id);
		
		this.startRow = startRow;
		this.endRow = endRow;
	}

	protected Void convertRows() {
		if (this.isCancelled()) return null;
		
		this.setProgress(1);
		float reps = this.endRow - this.startRow;
		
		for (int y = this.startRow; y < this.endRow; y++) {
			
			for (int b = 0; b < this.owner.bandCount; b++) {
				
				for (int x = 0; x < this.owner.imageWidth; x++) {
					// The byte cast keeps only the low 8 bits of the int sample, so a sample of
					// 200 is stored as -56.
					this.owner.byteCube[b][y][x] = (byte) ((BufferedImage)this.owner.frameData[1]).getRaster().getSample(x, y, b);
				}
			}
			
			// Progress moves from 5 toward 95. For rows 0 to 10, row 0 reports 5 and row 9 reports
			// 86, before the final 100.
			int current = (int)(5F + 90F * (float)(y - this.startRow)/(reps));
			this.setProgress(current);
		}
		
		this.setProgress(100);
		return null;
	}
	
	@Override
	public void done() {
		try {
			this.get();
		}
		catch (InterruptedException e) {
			//ignore
		}
		catch (ExecutionException e) {
			ModuleErrorDialog.showModuleError(e, new String("ConvertColorBufferedImageByteWorker"));
		}
		catch (CancellationException e) {
			//ignore
	    }
	}
	
	@Override
	protected Void doInBackground() {
		return this.convertRows();
	}
}
