package com.dalrivio.imageSavers;

import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import com.dalrivio.exceptionHandlers.ModuleErrorDialog;

/**
 * Splits the pixel-interleaved owner.floatBuffer into owner.floatSamples[band][row][column] for
 * rows startRow to endRow - 1.
 */
class ColorDataBufferFloatWorker
extends SwingWorker {
	final ImageData owner;
	
	//data
	private int startRow;
	
	private int endRow;
	

	public ColorDataBufferFloatWorker(ImageData id, int startRow, int endRow) {
		this.owner = Objects.requireNonNull(id);
		
		this.startRow = startRow;
		this.endRow = endRow;
	}

	protected Void convertRows() {
		if (this.isCancelled()) return null;
		
		this.setProgress(1);
		float reps = this.endRow - this.startRow;
		final int READ_LENGTH = this.owner.width * this.owner.bands;

		for (int r = this.startRow; r < this.endRow; r++) {
			final int MAX_R_1 = r + this.owner.yOffset; 
			// rowStride and xOffset count pixels, not samples, so the sum is multiplied by bands.
			// Example: yOffset 1, rowStride 10, xOffset 2, bands 3, r 0 gives fromHere 36.
			final int MAX_R = MAX_R_1 * this.owner.rowStride;
			int fromHere = (MAX_R + this.owner.xOffset) * this.owner.bands;
			
			
			for (int i = 0; i < READ_LENGTH; i++) {
				// i % bands picks the band and i / bands the column. With 3 bands, i 5 lands in
				// band 2, column 1. The destination row is r, without yOffset.
				this.owner.floatSamples[i % this.owner.bands][r][i / this.owner.bands] = this.owner.floatBuffer[i + fromHere];
			}
			
			int current = (int)(5F + 0.9F * (float)(r - this.startRow)/(reps));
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
        	ModuleErrorDialog.showModuleError(e, new String("ConvertColorDataBufferFloatWorker"));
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
