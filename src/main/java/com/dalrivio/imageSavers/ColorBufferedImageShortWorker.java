/*
 * Converts one range of rows of the BufferedImage in owner.frameData[1] into offset 16-bit values
 * in owner.shortCube on a SwingWorker thread. Each band's int sample at (x, y) is shifted by
 * FitsFrameSaver.toUnsignedShort through the owner's scaleFactor and stored at the same row and
 * column. Progress rises per row, and done shows any exception from the work in a module error
 * dialog.
 */
package com.dalrivio.imageSavers;

import java.awt.image.BufferedImage;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import com.dalrivio.exceptionHandlers.ModuleErrorDialog;

/**
 * Background conversion of rows startRow to endRow - 1 of every band into owner.shortCube,
 * indexed [band][row][column].
 */
class ColorBufferedImageShortWorker
extends SwingWorker {
	final FitsFrameSaver owner;
	
	//data
	private int startRow;
	
	private int endRow;

	public ColorBufferedImageShortWorker(FitsFrameSaver id, int startRow, int endRow) {
		this.owner = Objects.requireNonNull(id);
		
		this.startRow = startRow;
		this.endRow = endRow;
	}

	protected Void convertRows() {
		// The cancel flag is read once, before any row is converted. Cancelling after this point
		// lets the loops run to the end.
		if (this.isCancelled()) return null;
		
		this.setProgress(1);
		float reps = this.endRow - this.startRow;
		
		for (int y = this.startRow; y < this.endRow; y++) {
			
			for (int b = 0; b < this.owner.bandCount; b++) {
				
				for (int x = 0; x < this.owner.imageWidth; x++) {
					// Algebraically the value is sample minus toUnsignedShort / scaleFactor; with
					// scaleFactor 1 it is just sample minus toUnsignedShort. The short cast then
					// keeps the low 16 bits of the integral result.
					this.owner.shortCube[b][y][x] = (short) ((((this.owner.scaleFactor * ((BufferedImage)this.owner.frameData[1]).getRaster().getSample(x, y, b))
							- FitsFrameSaver.toUnsignedShort)) / this.owner.scaleFactor);
				}
			}
			
			int current = (int)(5F + 90F * (float)(y - this.startRow)/(reps));
			this.setProgress(current);
		}
		
		this.setProgress(100);
		return null;
	}
	
	@Override
	public void done() {
		try
        {
            this.get();
        }
        catch (InterruptedException ignore)
        {
        	//ignore
        }
        catch (ExecutionException e)
        {
        	ModuleErrorDialog.showModuleError(e, new String("ConvertColorBufferedImageShortWorker"));
        }
        catch (CancellationException e)
        {
        	//ignore
        }
	}
	
	@Override
	protected Void doInBackground() {
		return this.convertRows();
	}
}
