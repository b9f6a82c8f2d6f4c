/*
 * Builds a quick preview by marking projection centers on a frame image and then handing the image
 * to the display. In the background it first runs a worker that computes pixel centers for
 * MainWindow.frames at the preview enlarge factor. If a reference image matches the frame's width,
 * height and band count, the frame rows are split into bands and a CompositeImageWorker processes
 * each band on the primary executor. It then blends a fading circular marker at each center
 * directly into the frame raster. done passes the result, or the frameData array as it stands
 * after a cancel or error, to ImageLoadTask2.submitAndShowPanel and then drops its references.
 */
package com.dalrivio.imageLoaders;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;
import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.registration.CenterOfProjectionInPixelsWorker;
import com.dalrivio.statistics.Statistics;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

public class QuickProjectionPreviewImageLoader extends SwingWorker
{
	/**
	 * Read once, when the class is initialised, from the preview settings at index 2.
	 */
	public static final float quickPreviewEnlargeFactor = MainWindow.quickPreviewSettings[2];
	/**
	 * Index 1 of each array must hold a BufferedImage. The frame's raster is written in place.
	 */
	Object[] frameData, referenceData;
	private int[][] centers;
	/**
	 * Set in computePreview before the composite workers start; those workers receive this
	 * instance.
	 */
	int width, numBands;
	
	public QuickProjectionPreviewImageLoader(Object[] frameData, Object[] referenceData)
	{
		this.frameData = frameData;
		this.referenceData = referenceData;
	}
	
	protected Object[] computePreview() throws InterruptedException
	{
		int referenceWidth, referenceHeight, referenceNumBands, x, y, xS, xE, yS, yE;
		int[][] bounds;
		int height, partFactor, partHeight, remainder, partCount, radius, localRadius;
		double maxValue;
		float weight, invWeight, red, green, blue;
		float dx, dy;
		float dist;
		float hypotenuse;
		CenterOfProjectionInPixelsWorker center = new CenterOfProjectionInPixelsWorker(MainWindow.frames, quickPreviewEnlargeFactor);
		center.execute();
		while(!center.isDone()) Thread.sleep(1);
		centers = null;
		try
		{
			centers = (int[][])center.get();
		}
		catch(InterruptedException | CancellationException ice)
		{
			this.cancel(true);
		}
		catch(ExecutionException ee)
		{
			this.cancel(true);
			ModuleErrorDialog.showModuleError(ee, "GetCenterOfProjectionInPixels");
		}
		// A missing result cancels the preview, and nothing is drawn.
		if(centers == null) this.cancel(true);
		if(this.isCancelled()) return null;
		referenceWidth = referenceHeight = referenceNumBands = 0;
		if(referenceData != null)
		{
			referenceWidth = ((BufferedImage)referenceData[1]).getRaster().getWidth();
			referenceHeight = ((BufferedImage)referenceData[1]).getRaster().getHeight();
			referenceNumBands = ((BufferedImage)referenceData[1]).getRaster().getNumBands();
		}
		width = ((BufferedImage)frameData[1]).getRaster().getWidth();
		height = ((BufferedImage)frameData[1]).getRaster().getHeight();
		numBands = ((BufferedImage)frameData[1]).getRaster().getNumBands();
		partFactor = AstroPixelProcessor.threadCount;
		// Rows are split into threadCount bands, with the first bands one row taller. For height
		// 10 and 4 threads: partHeight 2, remainder 2, giving bounds [0,3], [3,6], [6,8], [8,10].
		partHeight = height / partFactor;
		remainder = (height % partFactor);
		bounds = new int[partFactor][2];
		partCount = 1;
		for(int k = 0; k < partFactor; k++)
		{
			if(k == 0) 
			{
				bounds[k][0] = 0;
			}
			else
			{
				bounds[k][0] = bounds[k - 1][1];
			}
			if(remainder > 0)
			{
				bounds[k][1] = bounds[k][0] + partHeight + 1;
				remainder--;
			}
			else
			{
				bounds[k][1] = bounds[k][0] + partHeight;
			}
			// Stops at the band that reaches the image height. For height 2 and 4 threads only
			// [0,1] and [1,2] are built, and partCount becomes 2.
			if(bounds[k][1] == height) 
			{
				partCount = k + 1;
				break;
			}
		}
		if(referenceData != null && width == referenceWidth && height == referenceHeight && numBands == referenceNumBands)
		{
			CompositeImageWorker[] workers = new CompositeImageWorker[partCount];
			for(int k = 0; k < partCount; k++)
			{
				workers[k] = new CompositeImageWorker(this, bounds[k][0], bounds[k][1]);
				AstroPixelProcessor.primaryExecutor.execute(workers[k]);
			}
			for(int k = 0; k < partCount; k++)
			{
				while(!workers[k].isDone())
				{
					try
					{
						Thread.sleep(1);
					}
					catch(InterruptedException ie)
					{
						// On interrupt, every worker still pending is cancelled, this worker is
						// cancelled, and null is returned.
						for(int w = 0; w < workers.length; w++)
						{
							if(workers[w] != null)
							{
								if(!workers[w].isDone()) workers[w].cancel(true);
								workers[w] = null;
							}
						}
						workers = null;
						this.cancel(true);
						if(this.isCancelled()) return null;
					}
				}
				workers[k] = null;
			}
		}
		// Named hypotenuse but holds the mean of width and height. The radius is 1% of that, at
		// least 2: for 4000×3000 it is 3500, giving a radius of 35.
		hypotenuse = (((BufferedImage)frameData[1]).getWidth() + ((BufferedImage)frameData[1]).getHeight()) / 2.0f;
		radius = (int)Math.round(0.01 * hypotenuse);
		if(radius < 2) radius = 2;
		float centerOfCCDX, centerOfCCDY;
		// The first center is used as the reference point that each marker's distance is measured
		// from.
		centerOfCCDX = (float)centers[0][0];
		centerOfCCDY = (float)centers[0][1];
		for(int k = 0; k < centers.length; k++)
		{
			// Centers with a zero x or y coordinate get no marker.
			if(centers[k][0] == 0 || centers[k][1] == 0) continue;
			xS = centers[k][0] - radius;
			xE = centers[k][0] + radius;
			yS = centers[k][1] - radius;
			yE = centers[k][1] + radius;
			maxValue = Statistics.maxImageValue(frameData);
			if(numBands == 1)
			{
				for(y = yS; y < yE; y++)
				{
					if(this.isCancelled()) return null;
					if(y < 0 || y >= height) continue;
					for(x = xS; x < xE; x++)
					{
						if(x < 0 || x >= width) continue;
						dx = (centers[k][0] - centerOfCCDX);
						dy = (centers[k][1] - centerOfCCDY);
						dist = (float)Math.sqrt((double)((dx * dx) + (dy * dy)));
						// Marker radius shrinks with distance from the projection center
						if(dist < 0.5 * hypotenuse)
						{
							// With radius 35 and hypotenuse 3500, a center 875 away gets 35 × (1 −
							// 0.75 × 0.5) = 21.875, truncated to 21. At half the hypotenuse or
							// beyond it gets round(8.75) = 9.
							localRadius = (int)(radius * (1 - (0.75f * (dist / (0.5f * hypotenuse)))));
						}
						else
						{
							localRadius = (int)Math.round(0.25 * radius);
						}
						if(localRadius < 2) localRadius = 2;
						dx = (float)(x - centers[k][0]);
						dy = (float)(y - centers[k][1]);
						dist = (float)Math.sqrt((double)((dx * dx) + (dy * dy)));
						// Only pixels within 90% of the local radius change. The weight falls
						// linearly from 1 at the center, and a pixel is pulled toward 33% of the
						// frame maximum by that weight.
						if(dist <= 0.9 * localRadius)
						{
							weight = 1.0f - (dist / (float)localRadius);
							invWeight = 1.0f - weight;
							red = ((BufferedImage)frameData[1]).getRaster().getSampleFloat(x, y, 0);
							// A zero pixel is first set to the marker value, so the marker still
							// shows on empty background.
							if(red == 0) red = (float)(0.33 * maxValue);
							((BufferedImage)frameData[1]).getRaster().setSample(x, y, 0, (invWeight * red) + (weight * (float)(0.33 * maxValue)));
						}
					}
				}
			}
			else if(numBands == 3)
			{
				for(y = yS; y < yE; y++)
				{
					if(this.isCancelled()) return null;
					if(y < 0 || y >= height) continue;
					for(x = xS; x < xE; x++)
					{
						if(x < 0 || x >= width) continue;
						dx = (centers[k][0] - centerOfCCDX);
						dy = (centers[k][1] - centerOfCCDY);
						dist = (float)Math.sqrt((double)((dx * dx) + (dy * dy)));
						if(dist < 0.5 * hypotenuse)
						{
							localRadius = (int)(radius * (1 - (0.75f * (dist / (0.5f * hypotenuse)))));
						}
						else
						{
							localRadius = (int)Math.round(0.25 * radius);
						}
						if(localRadius < 2) localRadius = 2;
						dx = (float)(x - centers[k][0]);
						dy = (float)(y - centers[k][1]);
						dist = (float)Math.sqrt((double)((dx * dx) + (dy * dy)));
						if(dist <= 0.9 * localRadius)
						{
							weight = 1.0f - (dist / (float)localRadius);
							invWeight = 1.0f - weight;
							red = ((BufferedImage)frameData[1]).getRaster().getSampleFloat(x, y, 0);
							green = ((BufferedImage)frameData[1]).getRaster().getSampleFloat(x, y, 1);
							blue = ((BufferedImage)frameData[1]).getRaster().getSampleFloat(x, y, 2);
							// If any channel is zero, all three start from the marker colour: 10%,
							// 33% and 10% of the maximum, a green tint.
							if(red == 0 || green == 0 || blue == 0)
							{
								red = (float)(0.10 * maxValue);
								green = (float)(0.33 * maxValue);
								blue = (float)(0.10 * maxValue);
							}
							red = (invWeight * red) + (weight * (float)(0.10 * maxValue));
							green = (invWeight * green) + (weight * (float)(0.33 * maxValue));
							blue = (invWeight * blue) + (weight * (float)(0.10 * maxValue));
							((BufferedImage)frameData[1]).getRaster().setSample(x, y, 0, red);
							((BufferedImage)frameData[1]).getRaster().setSample(x, y, 1, green);
							((BufferedImage)frameData[1]).getRaster().setSample(x, y, 2, blue);
						}
					}
				}
			}
			else
			{
				// Other band counts get a solid square of the maximum value, with no fading.
				for(int band = 0; band < numBands; band++)
				{
					for(y = yS; y < yE; y++)
					{
						if(this.isCancelled()) return null;
						if(y < 0 || y >= height) continue;
						for(x = xS; x < xE; x++)
						{
							if(x < 0 || x >= width) continue;
							((BufferedImage)frameData[1]).getRaster().setSample(x, y, band, maxValue);
						}
					}
				}
			}
		}
		return frameData;
	}
	
	@Override
	public void done()
	{
		try
		{
			// On success the marked frame is shown. On cancel or error the frameData array, which
			// may already hold some markers, is shown instead.
			ImageLoadTask2.submitAndShowPanel((Object[])this.get());
		}
		catch(InterruptedException | CancellationException ice)
		{
			ConsolePanel.writeLine("QuickProjectionPreviewImageLoader was cancelled!");
			ImageLoadTask2.submitAndShowPanel(frameData);
		}
		catch(ExecutionException ee)
		{
			ConsolePanel.writeLine("QuickProjectionPreviewImageLoader encountered an ExecutionException!");
			ModuleErrorDialog.showModuleError(ee, "QuickProjectionPreviewImageLoader");
			ImageLoadTask2.submitAndShowPanel(frameData);
		}
		// References are cleared after display so the image data is not kept by this worker.
		frameData = null;
		referenceData = null;
		centers = null;
	}
	
	@Override
	protected Object doInBackground() throws InterruptedException
	{
		return computePreview();
	}
}
