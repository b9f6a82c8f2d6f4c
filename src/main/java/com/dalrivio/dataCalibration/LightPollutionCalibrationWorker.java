/*
 * Runs a light-pollution calibration as a SwingWorker. It checks that the target and calibration
 * images share dimensions and sets the package-visible fields. It then splits the rows into one
 * range per thread and runs a LightPollutionRowWorker for each range on the primary executor. The
 * row workers receive this instance, so width, height, calibBands, scale, weights, target and
 * calibration are all set before they are built. While waiting it reports the first worker's
 * progress, and any failure or cancellation cancels all remaining workers.
 */
package com.dalrivio.dataCalibration;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.exceptionHandlers.WarningDialog;
import com.dalrivio.statistics.Statistics;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.JTextArea;
import javax.swing.SwingWorker;

public class LightPollutionCalibrationWorker extends SwingWorker
{
	Object target[], calibration[];
	int width, height;
	private int calibWidth, calibHeight;
	int calibBands;
	double scale;
	double weights[];

	@SuppressWarnings("exports")
	public LightPollutionCalibrationWorker(Object[] newTargetImage, Object[] newCalibrationImage)
	{
		target = newTargetImage;
		calibration = newCalibrationImage;
	}

	protected Void calibrate()
	{
		if (isCancelled())
			return null;

		setProgress(1);

		// Weights come from element 5 of the target array; element 1 of each array holds its
		// BufferedImage.
		weights = (double[]) target[5];
		width = ((BufferedImage)target[1]).getWidth();
		height = ((BufferedImage)target[1]).getHeight();
		calibWidth = ((BufferedImage)calibration[1]).getRaster().getWidth();
		calibHeight = ((BufferedImage)calibration[1]).getRaster().getHeight();
		calibBands = ((BufferedImage)calibration[1]).getRaster().getNumBands();

		// Different sizes stop the run with only a warning, so progress stays at 1 and done() sees
		// a normal return.
		if (width != calibWidth | height != calibHeight)
		{
			JTextArea textArea = new JTextArea();

			textArea.append(" Light pollution correction is not possible due to different frame dimensions" + System.lineSeparator());
			textArea.append(" the light to be calibrated has a dimension of: " + calibWidth + " x " + calibHeight + System.lineSeparator());
			textArea.append(" the calibration frame has a dimension of: " + width + " x " + height + System.lineSeparator());
			new WarningDialog().showWarningArea(textArea);
			textArea = null;
			return null;
		}
		
		// The clamp limit is the calibration frame's maximum value as computed by
		// Statistics.maxImageValue.
		scale = Statistics.maxImageValue(calibration);
		int threadCount = AstroPixelProcessor.threadCount;
		// Same split as the flat dispatcher: height / threadCount + 1 rows per range, with the
		// last range cut to height.
		int chunk = (height / threadCount)+1;
		final int[][] ranges = new int[threadCount][2];
		for (int t = 0; t < threadCount; t++)
		{
			ranges[t][0] = t * chunk;
			ranges[t][1] = (t * chunk) + chunk;
			if (ranges[t][1] > height)
				ranges[t][1] = height;
		}
		
		if (isCancelled())
			return null;
		
		LightPollutionRowWorker workers[] = new LightPollutionRowWorker[threadCount];
		for (int t = 0; t < threadCount; t++)
		{
			workers[t] = new LightPollutionRowWorker(this, ranges[t][0], ranges[t][1]);
			AstroPixelProcessor.primaryExecutor.submit(workers[t]);
		}
		for (int t = 0; t < threadCount; t++)
		{
			// cancel(true) on this worker interrupts its background thread, which ends the sleep
			// here. All workers are then cancelled and the method returns without reaching 100.
			while (!workers[t].isDone())
			{
				try { Thread.sleep(1); }
				catch (InterruptedException IE)
				{
					if (workers != null)
					{
						for (int k = 0; k < threadCount; k++)
						{
							if (workers[k] != null)
							{
								if (!workers[k].isDone())
									workers[k].cancel(true);
								workers[k] = null;
							}
						}
						workers = null;
					}
					return null;
				}
				// Only the first worker's progress is shown, mapped from 0..100 onto 25..95; a
				// worker at 50 gives 60.
				if (t==0)
					this.setProgress((int)((double)workers[t].getProgress()*0.7+25.0));
			}
			try
			{
				// Any failure of a worker cancels this worker too, so the isCancelled branch below
				// cancels the rest. An ExecutionException is also shown in a dialog.
				workers[t].get();
				workers[t] = null;
			}
			catch (InterruptedException IE)
			{
				this.cancel(true);
			}
			catch (ExecutionException EE)
			{
				ModuleErrorDialog.showModuleError(EE, new String("LightPollutionModelCalibratorWorker"));
				this.cancel(true);
			}
            catch (CancellationException CE)
            {
            	this.cancel(true);
            }
	        if (this.isCancelled())
			{
			    if (workers != null)
				{
				    for (int k = 0; k < threadCount; k++)
					{
				        if (workers[k] != null)
						{
				            if (!workers[k].isDone())
				        	    workers[k].cancel(true);
				            workers[k] = null;
				        }
				    }
				    workers = null;
				}
				return null;
			}
		}
		workers = null;
		weights = null;

		if (isCancelled())
			return null;

		setProgress(100);

		return null;
	}

	/**
	 * After get() reports any error, the image and weight references are dropped from this worker.
	 */
	public void done()
	{
		try { get(); }
		catch (InterruptedException IE) {}
		catch (CancellationException CE) {}
		catch (ExecutionException EE) { ModuleErrorDialog.showModuleError(EE, new String("LightPollutionModelCalibration")); }

		target = null;
		calibration = null;
		weights = null;
	}

	/**
	 * Limits a value to [0, scale]; it is static and package-visible, so other classes in the
	 * package can call it.
	 */
	static double clamp(double value, double scale)
	{
		if (value < 0)
			value = 0;
		if (value > scale)
			value = scale;
		return value;
	}
	
	@SuppressWarnings("exports")
	@Override
	protected Object doInBackground() { return calibrate(); }

}
