/*
 * Unpacks a cropped window of the interleaved owner.shortData into owner.shortCube on a
 * SwingWorker thread. Each short is read as unsigned and shifted by FitsFrameSaver.toUnsignedShort
 * through the owner's scaleFactor. Destination row r comes from source row r + cropY, starting at
 * column cropX, with a row stride of sampleWidth pixels. Progress is set per row, and done reports
 * failures in a module error dialog.
 */
package com.dalrivio.imageSavers;

import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import com.dalrivio.exceptionHandlers.ModuleErrorDialog;

/**
 * Splits the pixel-interleaved owner.shortData into owner.shortCube[band][row][column] for
 * rows startRow to endRow - 1.
 */
class ColorDataBufferShortWorker
extends SwingWorker {
	final FitsFrameSaver owner;
	
	//data
	private int startRow;
	
	private int endRow;
	

	public ColorDataBufferShortWorker(FitsFrameSaver id, int startRow, int endRow) {
		this.owner = Objects.requireNonNull(id);
		
		this.startRow = startRow;
		this.endRow = endRow;
	}

	protected Void convertRows() {
		if (this.isCancelled()) return null;
		
		this.setProgress(1);
		float reps = this.endRow - this.startRow;
		final int READ_LENGTH = this.owner.imageWidth * this.owner.bandCount;
	
		for (int r = this.startRow; r < this.endRow; r++) {
			final int MAX_R_1 = r + this.owner.cropY; 
			final int MAX_R = MAX_R_1 * this.owner.sampleWidth;
			// Start of this row's window in samples. With bandCount 1, sampleWidth 512, cropX 4,
			// cropY 1 and r 2, fromHere is 3 * 512 + 4 = 1540.
			int fromHere = (MAX_R + this.owner.cropX) * this.owner.bandCount;
			
			
			for (int i = 0; i < READ_LENGTH; i++) {
				// Masking with 0xffff reads the short as unsigned, so -1 becomes 65535, before the
				// scaling and the toUnsignedShort shift. The short cast narrows the result back to
				// 16 bits. Band is i % bandCount and column is i / bandCount.
				this.owner.shortCube[i % this.owner.bandCount][r][i / this.owner.bandCount] = (short) (((this.owner.scaleFactor * (this.owner.shortData[i + fromHere] & 0xffff))
						- FitsFrameSaver.toUnsignedShort) / this.owner.scaleFactor);
			}
			
			int current = (int)(5F + 90F * (float)(r - this.startRow)/(reps));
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
        	ModuleErrorDialog.showModuleError(e, new String("ConvertColorDataBufferShortWorker"));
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
