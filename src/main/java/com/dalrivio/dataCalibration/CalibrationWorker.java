package com.dalrivio.dataCalibration;

import java.awt.image.BufferedImage;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import com.dalrivio.exceptionHandlers.ModuleErrorDialog;

/**
 * Calibration code for bias, dark, and flat {@link java.awt.image.BufferedImage BufferedImage} images.
 *
 * @see CalibrationRunner
 * 
 */
class CalibrationWorker extends SwingWorker<Void, Void>
{
	/**
	 * endRow is exclusive; startRow is used as given.
	 */
	private int startRow, endRow;
	final CalibrationRunner calibration;
	CalibrationWorker(CalibrationRunner calibration, int startRow, int endRow)
	{
		Objects.requireNonNull(calibration);
		this.calibration = calibration;
		this.startRow = startRow;
		this.endRow = endRow;
		// Capping endRow at the image height keeps a range past the last row from reading outside
		// the rasters.
		if (this.endRow > calibration.height)
			this.endRow = calibration.height;
	}
	
	/**
	 * Applies the bias, dark and flat calibration to the rows from startRow (inclusive) to endRow (exclusive),
	 * choosing the loop by the band counts of the light, bias, dark and flat images.
	 */
	protected Void calibrate()
	{
		// A worker cancelled before it starts leaves every pixel untouched and never reports
		// progress.
		if (isCancelled())
			return null;
		// Progress runs 1 to 99 over the rows and reaches 100 only once all rows are done.
		setProgress(1);
		// This is reassigned for each pixel or band before it is read.
		double response = 0;
			// A single-band light image takes band 0 of every other image, whatever their band
			// counts. Band counts other than 1 or 3 match no branch, so nothing changes and
			// progress still goes to 100.
			if (calibration.bandsA == 1)	//single-band light image
				for(int i = startRow; i < endRow; i++)		//for each row (Y dimension)
				{
					for(int ii = 0; ii < calibration.width; ii++)	//for each column (X dimension)
					{
						double f = ((BufferedImage) calibration.bufferD[1]).getRaster().getSampleDouble(ii, i, 0);
						// A zero flat value would divide by zero, so the pixel is left as it is.
						if (f != 0)
						{
							double G_fit = ((BufferedImage) calibration.bufferA[1]).getRaster().getSampleDouble(ii, i, 0);
							
							double bias = ((BufferedImage) calibration.bufferB[1]).getRaster().getSampleDouble(ii, i, 0);
							response = applyResponseCurve(((BufferedImage) calibration.bufferC[1]).getRaster().getSampleDouble(ii, i, 0) - bias, response);
							
							double outVal = G_fit - bias - response;
							
							// Worked example: light 1000, bias 100, response 50, weight 1.0, flat
							// 0.5 and threshold 0 give (1000 - 100 - 50) * 2 = 1700.
							outVal = (outVal * (calibration.weights[0] / f)) + calibration.pedestal;
							
							//clamp to the valid range
							outVal = clampPixel(outVal, calibration.maxValue, calibration.countClipped, ii, i);
								
							// Results go back into the light image in place, and only when storeResult
							// is set. Only row i is read or written, so workers with ranges that
							// do not overlap touch separate pixels.
							if (calibration.storeResult)
								((BufferedImage) calibration.bufferA[1]).getRaster().setSample(ii, i, 0, outVal);
						}
					}
					// Cancellation is checked once per finished row, so a cancelled worker stops
					// between rows and leaves later rows unchanged.
					if (isCancelled())
						return null;
					// For startRow 0 and endRow 100, row 50 reports 1 + 98 * 0.5 = 50 and the last
					// row reports 98. When startRow equals endRow the loop never runs, so the
					// division is never reached.
					setProgress((int) (1.0 + 98.0 * (((double)i - (double)startRow) / ((double)endRow - (double)startRow))));
				}
			else if (calibration.bandsA == 3)	//three-band light image
			{
				// Every branch below uses the same formula. A single-band bias, dark or flat uses
				// its band 0 for every light band, and a three-band one uses the band matching the
				// light band.
				if (calibration.bandsB == 1)	//single-band bias
				{
					if (calibration.bandsC == 1)	//single-band dark
					{
						if (calibration.bandsD == 1)	//single-band flat
						{
							for(int i = startRow; i < endRow; i++)		//for each row (Y dimension)
							{
								for(int ii = 0; ii < calibration.width; ii++)	//for each column (X dimension)
								{
									double f = ((BufferedImage) calibration.bufferD[1]).getRaster().getSampleDouble(ii, i, 0);
									if (f != 0)
									{
										double bias = ((BufferedImage) calibration.bufferB[1]).getRaster().getSampleDouble(ii, i, 0);
										response = applyResponseCurve(((BufferedImage) calibration.bufferC[1]).getRaster().getSampleDouble(ii, i, 0) - bias, response);
										for (int level = 0; level < calibration.bandsA; level++)
										{
											double G_fit = ((BufferedImage) calibration.bufferA[1]).getRaster().getSampleDouble(ii, i, level);
											// A zero light sample is left unchanged, as is a band
											// with a zero flat value.
											if (G_fit != 0)
											{
												double outVal = G_fit - bias - response;
												
												outVal = (outVal * (calibration.weights[level] / f)) + calibration.pedestal;
												
												//clamp to the valid range
												outVal = clampPixel(outVal, calibration.maxValue, calibration.countClipped, ii, i);
												if (calibration.storeResult)
													((BufferedImage) calibration.bufferA[1]).getRaster().setSample(ii, i, level, outVal);
											}
										}
									}
								}
								if (isCancelled())
									return null;
								setProgress((int) (1.0 + 98.0 * (((double)i - (double)startRow) / ((double)endRow - (double)startRow))));
							}
						}
						else if (calibration.bandsD == 3)	//three-band flat
						{
							for(int i = startRow; i < endRow; i++)		//for each row (Y dimension)
							{
								for(int ii = 0; ii < calibration.width; ii++)	//for each column (X dimension)
								{
									// With a three-band flat, each band checks its own flat value,
									// so one zero band does not skip the others.
									double bias = ((BufferedImage) calibration.bufferB[1]).getRaster().getSampleDouble(ii, i, 0);
									response = applyResponseCurve(((BufferedImage) calibration.bufferC[1]).getRaster().getSampleDouble(ii, i, 0) - bias, response);
										for (int level = 0; level < calibration.bandsA; level++)
										{
											double f = ((BufferedImage) calibration.bufferD[1]).getRaster().getSampleDouble(ii, i, level);
											if (f != 0)
											{
												double G_fit = ((BufferedImage) calibration.bufferA[1]).getRaster().getSampleDouble(ii, i, level);
												if (G_fit != 0)
												{
													double outVal = G_fit - bias - response;
													
													outVal = (outVal * (calibration.weights[level] / f)) + calibration.pedestal;
													
													//clamp to the valid range
													outVal = clampPixel(outVal, calibration.maxValue, calibration.countClipped, ii, i);
													if (calibration.storeResult)
														((BufferedImage) calibration.bufferA[1]).getRaster().setSample(ii, i, level, outVal);
												}
											}
										}
								}
								if (isCancelled())
									return null;
								setProgress((int) (1.0 + 98.0 * (((double)i - (double)startRow) / ((double)endRow - (double)startRow))));
							}
						}
					}
					else if (calibration.bandsC == 3)	//three-band dark
					{
						if (calibration.bandsD == 1)	//single-band flat
						{
							for(int i = startRow; i < endRow; i++)		//for each row (Y dimension)
							{
								for(int ii = 0; ii < calibration.width; ii++)	//for each column (X dimension)
								{
									double f = ((BufferedImage) calibration.bufferD[1]).getRaster().getSampleDouble(ii, i, 0);
									if (f != 0)
									{
										double bias = ((BufferedImage) calibration.bufferB[1]).getRaster().getSampleDouble(ii, i, 0);
											for (int level = 0; level < calibration.bandsA; level++)
											{
												response = applyResponseCurve(((BufferedImage) calibration.bufferC[1]).getRaster().getSampleDouble(ii, i, level) - bias, response);
												double G_fit = ((BufferedImage) calibration.bufferA[1]).getRaster().getSampleDouble(ii, i, level);
												if (G_fit != 0)
												{
													double outVal = G_fit - bias - response;
													
													outVal = (outVal * (calibration.weights[level] / f)) + calibration.pedestal;
													
													//clamp to the valid range
													outVal = clampPixel(outVal, calibration.maxValue, calibration.countClipped, ii, i);
													if (calibration.storeResult)
														((BufferedImage) calibration.bufferA[1]).getRaster().setSample(ii, i, level, outVal);
												}
											}
									}
								}
								if (isCancelled())
									return null;
								setProgress((int) (1.0 + 98.0 * (((double)i - (double)startRow) / ((double)endRow - (double)startRow))));
							}
						}
						else if(calibration.bandsD == 3)	//three-band flat
						{
							for(int i = startRow; i < endRow; i++)		//for each row (Y dimension)
							{
								for(int ii = 0; ii < calibration.width; ii++)	//for each column (X dimension)
								{
									double bias = ((BufferedImage) calibration.bufferB[1]).getRaster().getSampleDouble(ii, i, 0);
									for (int level = 0; level < calibration.bandsA; level++)
									{
										double f = ((BufferedImage) calibration.bufferD[1]).getRaster().getSampleDouble(ii, i, level);
										if (f != 0)
										{
											response = applyResponseCurve(((BufferedImage) calibration.bufferC[1]).getRaster().getSampleDouble(ii, i, level) - bias, response);
											double G_fit = ((BufferedImage) calibration.bufferA[1]).getRaster().getSampleDouble(ii, i, level);
											if (G_fit != 0)
											{
												double outVal = G_fit - bias - response;
												
												outVal = (outVal * (calibration.weights[level] / f)) + calibration.pedestal;
												
												//clamp to the valid range
												outVal = clampPixel(outVal, calibration.maxValue, calibration.countClipped, ii, i);
												if (calibration.storeResult)
													((BufferedImage) calibration.bufferA[1]).getRaster().setSample(ii, i, level, outVal);
											}
										}
									}
								}
								if (isCancelled())
									return null;
								setProgress((int) (1.0 + 98.0 * (((double)i - (double)startRow) / ((double)endRow - (double)startRow))));
							}
						}
					}
				}
				else if (calibration.bandsB == 3)	//three-band bias
				{
					if (calibration.bandsC == 1)	//single-band dark
					{
						if (calibration.bandsD == 1)	//single-band flat
						{
							for(int i = startRow; i < endRow; i++)		//for each row (Y dimension)
							{
								for(int ii = 0; ii < calibration.width; ii++)	//for each column (X dimension)
								{
									double f = ((BufferedImage) calibration.bufferD[1]).getRaster().getSampleDouble(ii, i, 0);
									if (f != 0)
									{
										for (int level = 0; level < calibration.bandsA; level++)
										{
											double bias = ((BufferedImage) calibration.bufferB[1]).getRaster().getSampleDouble(ii, i, level);
											response = applyResponseCurve(((BufferedImage) calibration.bufferC[1]).getRaster().getSampleDouble(ii, i, 0) - bias, response);
											double G_fit = ((BufferedImage) calibration.bufferA[1]).getRaster().getSampleDouble(ii, i, level);
											if (G_fit != 0)
											{
												double outVal = G_fit - bias - response;
												
												outVal = (outVal * (calibration.weights[level] / f)) + calibration.pedestal;
												
												//clamp to the valid range
												outVal = clampPixel(outVal, calibration.maxValue, calibration.countClipped, ii, i);
												if (calibration.storeResult)
													((BufferedImage) calibration.bufferA[1]).getRaster().setSample(ii, i, level, outVal);
											}
										}
									}
								}
								if (isCancelled())
									return null;
								setProgress((int) (1.0 + 98.0 * (((double)i - (double)startRow) / ((double)endRow - (double)startRow))));
							}
						}
						else if (calibration.bandsD == 3)	//three-band flat
						{
							for(int i = startRow; i < endRow; i++)		//for each row (Y dimension)
							{
								for(int ii = 0; ii < calibration.width; ii++)	//for each column (X dimension)
								{
									for (int level = 0; level < calibration.bandsA; level++)
									{
										// The light sample is tested first here, so a zero sample
										// skips the bias, dark and flat reads.
										double G_fit = ((BufferedImage) calibration.bufferA[1]).getRaster().getSampleDouble(ii, i, level);
										if (G_fit != 0)
										{
											double bias = ((BufferedImage) calibration.bufferB[1]).getRaster().getSampleDouble(ii, i, level);
											response = applyResponseCurve(((BufferedImage) calibration.bufferC[1]).getRaster().getSampleDouble(ii, i, 0) - bias, response);
											double f = ((BufferedImage) calibration.bufferD[1]).getRaster().getSampleDouble(ii, i, level);
											if (f != 0)
											{
												double outVal = G_fit - bias - response;
												
												outVal = (outVal * (calibration.weights[level] / f)) + calibration.pedestal;
												
												//clamp to the valid range
												outVal = clampPixel(outVal, calibration.maxValue, calibration.countClipped, ii, i);
												if (calibration.storeResult)
													((BufferedImage) calibration.bufferA[1]).getRaster().setSample(ii, i, level, outVal);
											}
										}
									}
								}
								if (isCancelled())
									return null;
								setProgress((int) (1.0 + 98.0 * (((double)i - (double)startRow) / ((double)endRow - (double)startRow))));
							}
						}
					}
					else if (calibration.bandsC == 3)	//three-band dark
					{
						if (calibration.bandsD == 1)	//single-band flat
						{
							for(int i = startRow; i < endRow; i++)		//for each row (Y dimension)
							{
								for(int ii = 0; ii < calibration.width; ii++)	//for each column (X dimension)
								{
									double f = ((BufferedImage) calibration.bufferD[1]).getRaster().getSampleDouble(ii, i, 0);
									if (f != 0)
									{
										for (int level = 0; level < calibration.bandsA; level++)
										{
											double bias = ((BufferedImage) calibration.bufferB[1]).getRaster().getSampleDouble(ii, i, level);
											response = applyResponseCurve(((BufferedImage) calibration.bufferC[1]).getRaster().getSampleDouble(ii, i, level) - bias, response);

											double G_fit = ((BufferedImage) calibration.bufferA[1]).getRaster().getSampleDouble(ii, i, level);
											if (G_fit != 0)
											{
												double outVal = G_fit - bias - response;
												
												outVal = (outVal * (calibration.weights[level] / f)) + calibration.pedestal;
												
												//clamp to the valid range
												outVal = clampPixel(outVal, calibration.maxValue, calibration.countClipped, ii, i);
												if (calibration.storeResult)
													((BufferedImage) calibration.bufferA[1]).getRaster().setSample(ii, i, level, outVal);
											}
										}
									}
								}
								if (isCancelled())
									return null;
								setProgress((int) (1.0 + 98.0 * (((double)i - (double)startRow) / ((double)endRow - (double)startRow))));
							}
						}
						else if (calibration.bandsD == 3)	//three-band flat
						{
							for(int i = startRow; i < endRow; i++)		//for each row (Y dimension)
							{
								for(int ii = 0; ii < calibration.width; ii++)	//for each column (X dimension)
								{
									for (int level = 0; level < calibration.bandsA; level++)
									{
										double G_fit = ((BufferedImage) calibration.bufferA[1]).getRaster().getSampleDouble(ii, i, level);
										if (G_fit != 0)
										{
											double bias = ((BufferedImage) calibration.bufferB[1]).getRaster().getSampleDouble(ii, i, level);
											response = applyResponseCurve(((BufferedImage) calibration.bufferC[1]).getRaster().getSampleDouble(ii, i, level) - bias, response);
											double f = ((BufferedImage) calibration.bufferD[1]).getRaster().getSampleDouble(ii, i, level);
											if (f != 0)
											{
												double outVal = G_fit - bias - response;
												
												outVal = (outVal * (calibration.weights[level] / f)) + calibration.pedestal;
												
												//clamp to the valid range
												outVal = clampPixel(outVal, calibration.maxValue, calibration.countClipped, ii, i);
												if (calibration.storeResult)
												{
													((BufferedImage) calibration.bufferA[1]).getRaster().setSample(ii, i, level, outVal);
												}
											}
										}
									}
								}
								if (isCancelled())
									return null;
								setProgress((int) (1.0 + 98.0 * (((double)i - (double)startRow) / ((double)endRow - (double)startRow))));
							}
						}
					}
				}
			}
		if (isCancelled())
			return null;
			
		setProgress(100);
		return null;
	}
	
	/**
	 * Reports an exception thrown by the background calibration; interruption and cancellation are ignored.
	 */
	@Override
	public void done()
	{
        // done() runs on the event dispatch thread after doInBackground ends. get() throws
        // CancellationException if the worker was cancelled.
        try
        {
        	get();
        }
        catch (InterruptedException e)
        {
        }
        catch (ExecutionException e)
        {
			// get() wraps the exception from calibrate() in an ExecutionException; the dialog
			// receives that wrapper.
			ModuleErrorDialog.showModuleError(e, new String("BiasDarkFlatBufferedImageCalibratorWorker"));
        }
        catch (java.util.concurrent.CancellationException e)
        {
        }
	}

	/**
	 * Maps a dark-minus-bias value through a piecewise response curve: linear up to matrix[2], linear plus a
	 * quadratic term up to matrix[3], and linear with slope matrixNorm beyond that.
	 *
	 * @param pixelValue a double, the dark-minus-bias value of the pixel.
	 * @param response double, not used by the calculation.
	 * @return a double, the value of the response curve at pixelValue
	 */
	private double applyResponseCurve(double pixelValue, double response)
	{
		// Worked example with matrix {1, 0.01, 100, 200} and matrixNorm 2: an input of 150 gives
		// 150 + 0.01 * 50 * 50 = 175, and 250 gives 200 + 0.01 * 100 * 100 + 2 * 50 = 400. The
		// quadratic term is zero at matrix[2], and the last branch equals the middle one at
		// matrix[3], so the curve has no jumps.
		if (pixelValue <= calibration.matrix[2])
			return calibration.matrix[0] * pixelValue;
		else if (pixelValue > calibration.matrix[2] && pixelValue <= calibration.matrix[3])
			return calibration.matrix[0] * pixelValue + calibration.matrix[1] * (pixelValue - calibration.matrix[2]) * (pixelValue - calibration.matrix[2]);
		else
			return calibration.matrix[0] * calibration.matrix[3] + calibration.matrix[1] * (calibration.matrix[3]  - calibration.matrix[2]) * (calibration.matrix[3]  - calibration.matrix[2]) + calibration.matrixNorm * (pixelValue - calibration.matrix[3]);
	}
	
	/**
	 * Checks if the pixel value has underflowed or overflowed, and corrects it if needed.
	 * 
	 * @param pixelValue double, the pixel value that may be out of range.
	 * @param max double, the maximum possible pixel value in a frame.
	 * @param countUnderflow boolean, whether underflowed pixels inside the region are counted.
	 * @param x int, the column of the pixel.
	 * @param y int, the row of the pixel.
	 * @return an double, the pixel value corrected for overflow/underflow.
	 */
	private double clampPixel(double pixelValue, double max, boolean countUnderflow, int x, int y)
	{
		// A NaN value fails both comparisons and is returned as it is.
		if (pixelValue < 0)
		{
			pixelValue = 0;
			//count the underflowed pixels that lie strictly inside the region
			if (countUnderflow && x > calibration.minX && x < calibration.maxX && y > calibration.minY && y < calibration.maxY)
			{
				// This changes a field of the shared CalibrationRunner from the background thread.
				synchronized (calibration)
				{
					calibration.progress++;
				}
			}
		}
		else if (pixelValue > max)
			pixelValue = max;
		// On an integer raster, setSample drops the fraction of the returned value.
		return pixelValue;
	}
	

	/**
	 * Runs on a SwingWorker background thread. The Void result is always null; failures reach
	 * done() as an ExecutionException.
	 */
	@Override
	protected Void doInBackground()
	{
		return calibrate();
	}
}
