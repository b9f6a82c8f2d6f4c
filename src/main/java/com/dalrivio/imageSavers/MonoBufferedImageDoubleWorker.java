/*
 * Reads band 0 of the BufferedImage in owner.frameData[1] into owner.doubleImage on a SwingWorker
 * thread, one range of rows per worker. Pixel (x, y) goes to row y, column x, and progress rises
 * from 5 toward 95 as rows finish, ending at 100. done calls get on the event thread so that
 * failures reach a module error dialog.
 */
package com.dalrivio.imageSavers;

import java.awt.image.BufferedImage;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import com.dalrivio.exceptionHandlers.ModuleErrorDialog;

/**
 * Background copy of band 0 only, for rows startRow to endRow - 1, into owner.doubleImage indexed
 * [row][column]. Other bands are never read.
 */
class MonoBufferedImageDoubleWorker
extends SwingWorker {
	final FitsFrameSaver owner;
	
	//data
	private int startRow;
	
	private int endRow;

	public MonoBufferedImageDoubleWorker(FitsFrameSaver id, int startRow, int endRow) {
		this.owner = Objects.requireNonNull(id);
		
		this.startRow = startRow;
		this.endRow = endRow;
	}

	protected Void convertRows() {
		// The only cancellation check. Once the loops start they run to endRow even if the worker
		// is cancelled.
		if (this.isCancelled()) return null;
		
		this.setProgress(1);
		float reps = this.endRow - this.startRow;
		
		for (int y = this.startRow; y < this.endRow; y++) {
			
				for (int x = 0; x < this.owner.imageWidth; x++) {
					// getSampleDouble widens integer samples exactly, so no scaling or offset is
					// applied here.
					this.owner.doubleImage[y][x] = ((BufferedImage)this.owner.frameData[1]).getRaster().getSampleDouble(x, y, 0);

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
        	ModuleErrorDialog.showModuleError(e, new String("ConvertMonoBufferedImageDoubleWorker"));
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
