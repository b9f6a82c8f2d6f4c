/*
 * Flat-field corrects a range of rows in place through the Raster sample API. The dispatcher uses
 * it when neither of its direct-array paths applies. Each sample is multiplied by its band weight,
 * divided by the calibration sample, and clamped to [0, scale]. The images, sizes, band counts,
 * weights and scale all come from the shared FlatFieldDispatcher, whose run() must set width,
 * height and band counts before a worker is built. Several workers write disjoint row ranges of
 * the same target image at once. Progress runs from 1 to 99 across the rows and ends at 100, and
 * cancellation is checked once per row.
 */
package com.dalrivio.dataCalibration;

import com.dalrivio.exceptionHandlers.ModuleErrorDialog;

import java.awt.image.BufferedImage;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class BufferedImageFlatWorker extends SwingWorker
{
	/**
	 * Shared source of images, sizes, weights and scale, never reassigned here; every worker of
	 * one run gets the same instance.
	 */
	private final FlatFieldDispatcher mDispatcher;
	private int startRow;
	private int endRow;
	
	BufferedImageFlatWorker(@SuppressWarnings("exports") FlatFieldDispatcher pDispatcher, int startRow, int endRow)
	{
		mDispatcher = Objects.requireNonNull(pDispatcher);

		this.startRow = startRow;
		this.endRow = endRow;
		// The last range, whose start plus chunk can pass the image height, stops at the final
		// row; a start at or beyond height gives an empty loop.
		if (this.endRow > mDispatcher.height)
			this.endRow = mDispatcher.height;
	}
	
	protected Void calibrateRows()
	{
		if (isCancelled())
			return null;
		
		setProgress(1);
		
		// Single-band target: only band 0 of the calibration image is read, whatever its band
		// count. Example: source 1000, weights[0] 0.5 and model 0.25 give 1000 * 2 = 2000, which
		// is kept unless scale is below 2000.
		if (mDispatcher.bandsTarget == 1)
		{
			for (int row = this.startRow; row < this.endRow; row++)
			{
				for (int col = 0; col < mDispatcher.width; col++)
				{
					double sourceValue = ((BufferedImage)mDispatcher.target[1]).getRaster().getSampleDouble(col, row, 0);
					double modelValue = ((BufferedImage)mDispatcher.calibration[1]).getRaster().getSampleDouble(col, row, 0);
					// A zero model sample would divide by zero, so that pixel keeps its value.
					if (modelValue == 0)
						continue;
					double calibratedValue = sourceValue * (mDispatcher.weights[0] / modelValue);
					calibratedValue = clamp(calibratedValue, mDispatcher.scale);
                    ((BufferedImage)mDispatcher.target[1]).getRaster().setSample(col, row, 0, calibratedValue);
				}
				if (isCancelled())
					return null;
				
				// Maps the row's position in the range onto 1..99. For rows 0..99, row 49 gives
				// (int)(1 + 98 * 0.49) = 49 and the last row gives 98, so 100 is only set after
				// the loop.
				int progress = (int)(1.0 + (98.0 * (((double)row - (double)startRow) / ((double)endRow - (double)startRow))));
				setProgress(progress);
			}
		}
		else if (mDispatcher.bandsTarget == 3)
		{
			// One calibration band divides all three target bands, each with its own weight; a
			// zero model skips the whole pixel.
			if (mDispatcher.bandsCalibration == 1)
			{
				for (int row = this.startRow; row < this.endRow; row++)
				{
					for (int col = 0; col < mDispatcher.width; col++)
					{
						double modelValue = ((BufferedImage)mDispatcher.calibration[1]).getRaster().getSampleDouble(col, row, 0);
						if (modelValue == 0)
							continue;
						for (int band = 0; band < mDispatcher.bandsTarget; band++)
						{	
							double sourceValue = ((BufferedImage)mDispatcher.target[1]).getRaster().getSampleDouble(col, row, band);
							// A zero source would give zero anyway, so the write is skipped.
							if (sourceValue == 0)
								continue;
							double calibratedValue = sourceValue * (mDispatcher.weights[band] / modelValue);
							calibratedValue = clamp(calibratedValue, mDispatcher.scale);
                            ((BufferedImage)mDispatcher.target[1]).getRaster().setSample(col, row, band, calibratedValue);
						}
					}
					if (isCancelled())
						return null;
					
					int progress = (int)(1.0 + (98.0 * (((double)row - (double)startRow) / ((double)endRow - (double)startRow))));
					setProgress(progress);
				}
			}
			else if (mDispatcher.bandsCalibration == 3)
			{
				// Each target band is divided by the matching calibration band. Any other band
				// combination falls through unchanged and still reports 100.
				for (int row = this.startRow; row < this.endRow; row++)
				{
					for (int col = 0; col < mDispatcher.width; col++)
					{
						for (int band = 0; band < mDispatcher.bandsTarget; band++)
						{
							double sourceValue = ((BufferedImage)mDispatcher.target[1]).getRaster().getSampleDouble(col, row, band);
							if (sourceValue == 0)
								continue;
							double modelValue = ((BufferedImage)mDispatcher.calibration[1]).getRaster().getSampleDouble(col, row, band);
							if (modelValue == 0)
								continue;
							double calibratedValue = sourceValue * (mDispatcher.weights[band] / modelValue);
							calibratedValue = clamp(calibratedValue, mDispatcher.scale);
                            ((BufferedImage)mDispatcher.target[1]).getRaster().setSample(col, row, band, calibratedValue);
						}
					}
					if (isCancelled())
						return null;
					
					int progress = (int)(1.0 + (98.0 * (((double)row - (double)startRow) / ((double)endRow - (double)startRow))));
					setProgress(progress);
				}
			}
		}
		if (isCancelled())
			return null;
		
		setProgress(100);
		
		return null;
	}
	
	/**
	 * Runs on the event dispatch thread once the work ends. get() rethrows any exception from
	 * calibrateRows, which is shown in an error dialog, while interruption and cancellation are
	 * ignored.
	 */
	public void done()
	{
		try { get(); }
		catch (InterruptedException IE) {}
		catch (CancellationException CE) {}
		catch (ExecutionException EE) { ModuleErrorDialog.showModuleError(EE, new String("FlatCalibratorBufferedImageWorker")); }
	}
	
	/**
	 * Limits a result to [0, scale] before it is written back.
	 */
	private double clamp(double value, double scale)
	{
		if (value < 0)
			value = 0;
		else if (value > scale)
			value = scale;
		return value;
	}
	
	@Override
	protected Object doInBackground() { return calibrateRows(); }
}
