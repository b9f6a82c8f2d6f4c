/*
 * Produces a star reduced or starless version of the raster in imageData[1] as a SwingWorker whose
 * reduce() runs off the event thread. The work is staged through caches on the shared
 * StarFieldAnalyzer: per-band noise and kernels, a filtered star table with radii and batch sizes,
 * a preview copy of the input and a background snapshot. Each stage is computed only while its
 * cache is null, so a later run reuses what an earlier one built. StarRemovalInterpolater tasks
 * fill star areas with background batch by batch, then StarReducerCollector tasks add entries to
 * the results list, which is merged back into the raster.
 */
package com.dalrivio.starAnalysis;

import com.dalrivio.algebra.MatrixUtils2;
import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;
import com.dalrivio.backgroundAnalysis.GaussianNoiseEstimator;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.statistics.GaussianUtils;
import com.dalrivio.statistics.Statistics;
import com.dalrivio.tools.ImageOps;
import com.dalrivio.tools.PowerUtil;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Future;

import javax.swing.SwingWorker;

/*
 * Class used to reduce the size of stars in an image or to remove them.
 */

public class StarReducer extends SwingWorker<Object[], Void>
{
	/**
	 * The star field analyzer this worker belongs to
	 */
	final StarFieldAnalyzer state;
	/**
	 * Stores the max sample of the current image
	 */
	float					maxSample = 0.0f;
	/**
	 * Defines the results list that is used during creation of the reduce image
	 */
	@SuppressWarnings("unchecked")
	List<Object[]>			results	= Collections.synchronizedList(new ArrayList<Object[]>());
	/**
	 * Comparator created for this worker
	 */
	Comparator				comparator;
	/**
	 * Holds the image array that is processed by this class
	 */
	private Object[]		imageData;
	/**
	 * Determines if a new image should be made starless or only be star reduced
	 */
	boolean					starless;

	/**
	 * Multiplies each measured star radius when column 30 of the star table is first built,
	 * rounded up and never below 3, e.g. 3 × 1.5 = 4.5 gives 5; it has no effect once
	 * state.cachedStarColors is cached.
	 */
	private float	correctionRadius;

	/**
	 * Scales the halo growth r += haloCorrection · r · (r / maxStarRadius)², so the largest stars
	 * grow most; it is only applied while the star table cache is being built.
	 */
	private float	haloCorrection;

	/**
	 * Given in percent; reduce() replaces it with the square of its fraction, e.g. 50 becomes 0.5²
	 * = 0.25, before any collector that receives this worker is created.
	 */
	float			starSizePercent;

	/**
	 * Given in percent; reduce() divides it by 100 in place, e.g. 80 becomes 0.8.
	 */
	float			peakIntensityPercent;

	/**
	 * Filled from an int constructor argument; reduce() only logs it, and like the percent fields
	 * it is package visible to code holding this worker.
	 */
	float			noiseKappa;
	/**
	 * Stores the status of this worker thread
	 */
	private String	status;
	/**
	 * Defines the window to use during source removal
	 */
	private static final int window = 4;

	/**
	 *  Constructor - sets up the worker to create a star reduced or starless image.
	 * @param state - reference to the star field analyzer containing star detection results
	 * @param workingImage - image array to process, if null the image of the analyzer is used
	 * @param starless -  true: a starless image is created, false: a star reduced image is created
	 * @param correctionRadius - defines the radius to apply correction to
	 * @param haloCorrection - defines the halo correction factor applied to the radius defined by {@link StarReducer#correctionRadius}
	 * @param starSizePercent - defines the star size in percent
	 * @param peakIntensityPercent - defines the peak intensity in percent
	 * @param noiseKappa - defines the kappa value to use as the noise factor
	 */
	public StarReducer(StarFieldAnalyzer state, Object[] workingImage, boolean starless, float correctionRadius, float haloCorrection, float starSizePercent, float peakIntensityPercent, int noiseKappa)
	{
		super();
		Objects.requireNonNull(state);
		this.state = state;
		// reducerResult is reached through the class name, so it is static and cleared for every
		// analyzer as soon as a reducer is built, before any work starts.
		StarFieldAnalyzer.reducerResult = null;
		// initialize
		if (workingImage == null)
		{
			// Without a working image the analyzer's own array is used, so the pixel writes in
			// reduce() go into the raster that the analyzer holds, and the assignment to element 1
			// in the cached-background path replaces that array's element.
			this.imageData = state.imageData;
		}
		else 
		{
			this.imageData = workingImage;	
		}
		this.starless = starless;
		this.correctionRadius = correctionRadius;
		this.haloCorrection = haloCorrection;
		this.starSizePercent = starSizePercent;
		this.peakIntensityPercent = peakIntensityPercent;
		this.noiseKappa = noiseKappa;
		// Read through getStatus() while the worker runs; reduce() overwrites it at each stage and
		// during the interpolation and collector waits.
		this.status = "starting reducer/remover";

	}

	/**
	 * Returns the status of this class
	 * @return {@code String}
	 */
	public String getStatus()
	{
		return this.status;
	}
	
	/**
	 * Runs after reduce() ends; get() rethrows the worker's failure so it can be logged and shown
	 * in a dialog, while interruption and cancellation are only logged. The image reference is
	 * dropped afterwards, and the array returned by reduce() stays reachable through get().
	 */
	@Override
	public void done()
	{
		try
		{
			get();
		}
		catch (InterruptedException ignore)
		{
			ConsolePanel.writeLine("STAR REDUCER TOOL: !!! CreateStarReducedImageObject was interrupted!");
		}
		catch (java.util.concurrent.ExecutionException e)
		{
			ConsolePanel.writeLine("STAR REDUCER TOOL: !!! CreateStarReducedImageObject encountered an execution exception");
			ModuleErrorDialog.showModuleError(e, new String("CreateStarReducedImageObject"));
		}
		catch (java.util.concurrent.CancellationException ignore)
		{
			ConsolePanel.writeLine("STAR REDUCER TOOL: !!! CreateStarReducedImageObject was cancelled!");
		}
		imageData = null;
	}

	/**
	 * Creates the star reduced or starless image
	 * @return {@link Object[]}
	 */
	protected Object[] reduce()
	{
		// check if we have been canceled
		if (this.isCancelled())
		{
			return null;
		}
		// Announce beginning
		this.setProgress(1);
		if (!starless)
		{
			ConsolePanel.writeLine("STAR REDUCER TOOL: " + state.label + " : creating star reduced image... " + System.lineSeparator() 
									+ "STAR REDUCER TOOL: " + state.label + " : correction radius     : " + this.correctionRadius + System.lineSeparator() 
									+ "STAR REDUCER TOOL: " + state.label + " : correct star halo     : " + this.haloCorrection + System.lineSeparator() 
									+ "STAR REDUCER TOOL: " + state.label + " : star size %           : " + AstroPixelProcessor.numberFormat.format(this.starSizePercent) + System.lineSeparator() 
									+ "STAR REDUCER TOOL: " + state.label + " : peak intensity %      : " + AstroPixelProcessor.numberFormat.format(this.peakIntensityPercent) + System.lineSeparator() 
									+ "STAR REDUCER TOOL: " + state.label + " : noise threshold Kappa : " + AstroPixelProcessor.numberFormat.format(this.noiseKappa));
		}
		else
		{
			ConsolePanel.writeLine("STAR REDUCER TOOL: " + state.label + " : creating starless image... " + System.lineSeparator() 
									+ "STAR REDUCER TOOL: " + state.label + " : correction radius     : " + this.correctionRadius + System.lineSeparator() 
									+ "STAR REDUCER TOOL: " + state.label + " : correct star halo     : " + this.haloCorrection);
		}
		// Both percentages are converted in place at the start of each call, e.g. 80 → 0.8 and 50
		// → 0.25.
		this.peakIntensityPercent /= 100.0f;
		this.starSizePercent = PowerUtil.powerFloat(this.starSizePercent / 100.0f, 2.0f);
		// imageData[1] must hold a BufferedImage; this band count drives every per-band loop and
		// the size of the kernel cache below.
		int numBands = ((BufferedImage) this.imageData[1]).getRaster().getNumBands();
		this.comparator = new DistanceComparator(this);
		if (this.isCancelled())
		{
			return null;
		}
		this.setProgress(5);
		// The preview is a copy of the unprocessed raster taken on the first run only; the
		// blending step later compares against it to tell whether an overlapping star already
		// overwrote a pixel.
		if (state.previewImage == null)
		{
			state.previewImage = ImageOps.copyRaster((BufferedImage) this.imageData[1], true);
		}
		if (this.isCancelled())
		{
			return null;
		}
		// maxSample is the clamp ceiling for blended and merged pixel values and an input to the
		// per-band noise kernels.
		this.maxSample = (float) Statistics.maxImageValue(this.imageData);
		if (state.cachedPsf == null)
		{
			// Blocks this worker until the noise estimate finishes on the shared executor; element
			// 0 of its result holds one noise value per band.
			Future ne = AstroPixelProcessor.primaryExecutor.submit(new GaussianNoiseEstimator(this.imageData, null, 0, 0, true));
			Object[] bgStats = null;
			try
			{
				bgStats = (Object[]) ne.get();
			}
			catch (InterruptedException ignore)
			{
				this.cancel(true);
			}
			catch (java.util.concurrent.ExecutionException e)
			{
				ModuleErrorDialog.showModuleError(e, new String("MultiResolutionSupportGaussianNoiseEstimateWorker"));
				this.cancel(true);
			}
			catch (java.util.concurrent.CancellationException ignore)
			{
				this.cancel(true);
			}
			ne = null;
			// Every failure path above cancels this worker, so returning here keeps bgStats, still
			// null in those cases, from being dereferenced.
			if (this.isCancelled())
			{
				return null;
			}
			this.setProgress(10);
			state.bandNoise = (double[]) bgStats[0];
			state.cachedPsf = new double[numBands][];
			for (int nb = 0; nb < numBands; nb++)
			{
				// One kernel per band, built from that band's noise and the image maximum;
				// jitterClamped uses it when fills of overlapping stars are blended.
				state.cachedPsf[nb] = GaussianUtils.gaussianKernel(state.bandNoise[nb], this.maxSample);
			}
			ConsolePanel.writeLine("STAR REDUCER TOOL: " + state.label + " : found noise levels... ");
			this.status = "found noise levels";
		}
		if (state.starLog == null)
		{
			state.starLog = new ArrayList<>();
		}
		// Filtering, radius measuring and batching below run only while this cache is null; later
		// runs reuse the cached radii and batch sizes, so new correction or halo values do not
		// reach them.
		if (state.cachedStarColors == null)
		{
			state.cachedStarColors = MatrixUtils2.copyFloatArray2D(state.starList);
			// now filter our stars
			if (this.isCancelled())
			{
				return null;
			}
			this.setProgress(12);
			// only stars with a mean radius above this value are filtered
			float minRadius = 2.25f;
			int sc = 0;
			for (int s = 0; s < state.cachedStarColors.length; s++)
			{
				// A non-zero column 5 marks a star that is still accepted, since rejection zeroes
				// it. The mean of columns 18 and 19 is the radius; ordering them does not change
				// the mean, but filter 2 uses the larger over the smaller.
				if (state.cachedStarColors[s][5] != 0)
				{
					float maxBR1 = 0.0f;
					float minBR1 = 0.0f;
					if (state.cachedStarColors[s][18] >= state.cachedStarColors[s][19])
					{
						maxBR1 = state.cachedStarColors[s][18];
						minBR1 = state.cachedStarColors[s][19];
					}
					else
					{
						maxBR1 = state.cachedStarColors[s][19];
						minBR1 = state.cachedStarColors[s][18];
					}
					if ((minBR1 + maxBR1) / 2.0f > minRadius)
					{
						sc++;
					}
				}
			}
			// The first pass counts qualifying stars and this pass fills an array of exactly that
			// size with their column 7 values, whose median and spread set the limits below.
			float[] testStars = new float[sc];
			sc = 0;
			for (int s = 0; s < state.cachedStarColors.length; s++)
			{
				if (state.cachedStarColors[s][5] != 0)
				{
					float maxBR1 = 0.0f;
					float minBR1 = 0.0f;
					if (state.cachedStarColors[s][18] >= state.cachedStarColors[s][19])
					{
						maxBR1 = state.cachedStarColors[s][18];
						minBR1 = state.cachedStarColors[s][19];
					}
					else
					{
						maxBR1 = state.cachedStarColors[s][19];
						minBR1 = state.cachedStarColors[s][18];
					}
					if ((minBR1 + maxBR1) / 2.0f > minRadius)
					{
						testStars[sc] = state.cachedStarColors[s][7];
						sc++;
					}
				}
			}
			// median and spread of the star peaks
			float method2Threshold1 = Statistics.median(testStars, true);
			// The limits are fixed from this initial population, e.g. median 100 and spread 20
			// give 160 for filters 1 and 2 and 140 for filters 3 to 5; stars at or above a limit
			// are never rejected by those filters.
			float peakSpread = Statistics.standardDeviationAbout(testStars, method2Threshold1, true);
			float maxThreshold = method2Threshold1 + 3.0f * peakSpread;
			float method2Threshold2 = method2Threshold1 + 2.0f * peakSpread;
			ConsolePanel.writeLine("STAR REDUCER TOOL: " + state.label + " : filtering detected stars to reject possible false detections...");
			// Up to five outer iterations each run the five filters five times in turn; the loop
			// ends early once an iteration rejects nothing, so the total counts only iterations
			// that removed stars.
			int filterStarIterations = 5;			
			int totalRejectCount = 0;
			// 5 iterations
			for (int fi = 0; fi < filterStarIterations; fi++)
			{	
				// star reject count of this iteration
				int starRejectCount = 0;
				// filter 1: reject very big stars
				for (int fi2 = 0; fi2 < 5; fi2++)
				{		
					// Each filter round runs a count, a fill and a reject pass with the identical
					// condition in the same order, so testStars[sc] in the reject pass belongs to
					// star s. A star rejected during the reject pass was already counted, so sc
					// stays in step; changing the condition in one pass alone would misalign the
					// index.
					sc = 0;
					for (int s = 0; s < state.cachedStarColors.length; s++)
					{
						// are we rejected?
						if (state.cachedStarColors[s][5] != 0)
						{
							float maxBR = 0.0f;
							float minBR = 0.0f;
							if (state.cachedStarColors[s][18] >= state.cachedStarColors[s][19])
							{
								maxBR = state.cachedStarColors[s][18];
								minBR = state.cachedStarColors[s][19];
							}
							else
							{
								maxBR = state.cachedStarColors[s][19];
								minBR = state.cachedStarColors[s][18];
							}
							float mbr = (minBR + maxBR) / 2.0f;
							if ((mbr > minRadius) && (state.cachedStarColors[s][7] < maxThreshold))
							{
								sc++;
							}		
						}
					}
					testStars = new float[sc];
					sc = 0;
					for (int s = 0; s < state.cachedStarColors.length; s++)
					{
						if (state.cachedStarColors[s][5] != 0)
						{
							float maxBR1 = 0.0f;
							float minBR1 = 0.0f;
							if (state.cachedStarColors[s][18] >= state.cachedStarColors[s][19])
							{
								maxBR1 = state.cachedStarColors[s][18];
								minBR1 = state.cachedStarColors[s][19];
							}
							else
							{
								maxBR1 = state.cachedStarColors[s][19];
								minBR1 = state.cachedStarColors[s][18];
							}
							float mbr = (minBR1 + maxBR1) / 2.0f;
							if ((mbr > minRadius) && (state.cachedStarColors[s][7] < maxThreshold))
							{
								testStars[sc] = mbr;
								sc++;
							}
						}
					}
					// Cut at median plus three upper semideviations of the mean radius, e.g.
					// median 3 and deviation 0.5 reject radii above 4.5.
					float medianSize = Statistics.median(testStars, true);
					float sizeMAD = Statistics.upperSemideviation(testStars, medianSize, true);
					// reject very big stars
					sc = 0;
					int rejectCount = 0;
					for (int s = 0; s < state.cachedStarColors.length; s++)
					{
						if (state.cachedStarColors[s][5] != 0)
						{
							float maxBR1 = 0.0f;
							float minBR1 = 0.0f;
							if (state.cachedStarColors[s][18] >= state.cachedStarColors[s][19])
							{
								maxBR1 = state.cachedStarColors[s][18];
								minBR1 = state.cachedStarColors[s][19];
							}
							else
							{
								maxBR1 = state.cachedStarColors[s][19];
								minBR1 = state.cachedStarColors[s][18];
							}
							float mbr = (minBR1 + maxBR1) / 2.0f;
							if ((mbr > minRadius) && (state.cachedStarColors[s][7] < maxThreshold))
							{
								if (testStars[sc] > medianSize + 3.0f * sizeMAD)
								{
									// Rejection zeroes columns 3 to 7 and 16 to 19 but keeps the
									// position in columns 1 and 2, so the star stays in the table
									// and later gets the minimum radius of 3 without an image
									// scan.
									state.cachedStarColors[s][3] = 0;
									state.cachedStarColors[s][4] = 0;
									state.cachedStarColors[s][6] = 0;
									state.cachedStarColors[s][7] = 0;
									state.cachedStarColors[s][16] = 0;
									state.cachedStarColors[s][17] = 0;
									state.cachedStarColors[s][5] = 0;
									state.cachedStarColors[s][18] = 0;
									state.cachedStarColors[s][19] = 0;
									rejectCount++;
								}
								sc++;
							}
						}
					}
					testStars = null;
					starRejectCount += rejectCount;
				}
				// starRejectCount accumulates across the filters of one iteration, so each
				// filter's share is the difference from the previous totals.
				int filter1Count = starRejectCount;
				ConsolePanel.writeLine("STAR REDUCER TOOL: " + state.label + " : filter 1 - reject very big stars with low peaks rejected " + filter1Count + " stars.");
				// filter 2: reject elliptical stars, using the ratio of the larger to the smaller radius
				for (int fi2 = 0; fi2 < 5; fi2++)
				{
					sc = 0;
					for (int s = 0; s < state.cachedStarColors.length; s++)
					{
						// are we rejected?
						if (state.cachedStarColors[s][5] != 0)
						{
							float maxBR = 0.0f;
							float minBR = 0.0f;
							if (state.cachedStarColors[s][18] >= state.cachedStarColors[s][19])
							{
								maxBR = state.cachedStarColors[s][18];
								minBR = state.cachedStarColors[s][19];
							}
							else
							{
								maxBR = state.cachedStarColors[s][19];
								minBR = state.cachedStarColors[s][18];
							}
							float mbr = (minBR + maxBR) / 2.0f;
							if ((mbr > minRadius) && (state.cachedStarColors[s][7] < maxThreshold))
							{
								sc++;
							}
						}
					}
					testStars = new float[sc];
					sc = 0;
					for (int s = 0; s < state.cachedStarColors.length; s++)
					{
						if (state.cachedStarColors[s][5] != 0)
						{
							float maxBR1 = 0.0f;
							float minBR1 = 0.0f;
							if (state.cachedStarColors[s][18] >= state.cachedStarColors[s][19])
							{
								maxBR1 = state.cachedStarColors[s][18];
								minBR1 = state.cachedStarColors[s][19];
							}
							else
							{
								maxBR1 = state.cachedStarColors[s][19];
								minBR1 = state.cachedStarColors[s][18];
							}
							float mbr = (minBR1 + maxBR1) / 2.0f;
							if ((mbr > minRadius) && (state.cachedStarColors[s][7] < maxThreshold))
							{
								// Ratio of larger to smaller radius, e.g. 6 / 3 = 2.0; because the
								// mean radius exceeds 2.25 the larger radius is positive, so a
								// zero smaller radius yields an infinite ratio above any finite
								// cut.
								testStars[sc] = maxBR1 / minBR1;
								sc++;
							}
						}
					}
					
					float medianSize = Statistics.median(testStars, true);
					float sizeMAD = Statistics.upperSemideviation(testStars, medianSize, true);
					// reject elliptical stars with low peaks
					sc = 0;
					int rejectCount = 0;
					for (int s = 0; s < state.cachedStarColors.length; s++)
					{
						if (state.cachedStarColors[s][5] != 0)
						{
							float maxBR1 = 0.0f;
							float minBR1 = 0.0f;
							if (state.cachedStarColors[s][18] >= state.cachedStarColors[s][19])
							{
								maxBR1 = state.cachedStarColors[s][18];
								minBR1 = state.cachedStarColors[s][19];
							}
							else
							{
								maxBR1 = state.cachedStarColors[s][19];
								minBR1 = state.cachedStarColors[s][18];
							}
							float mbr = (minBR1 + maxBR1) / 2.0f;
							if ((mbr > minRadius) && (state.cachedStarColors[s][7] < maxThreshold))
							{
								if (testStars[sc] > medianSize + 3.0f * sizeMAD)
								{
									state.cachedStarColors[s][3] = 0;
									state.cachedStarColors[s][4] = 0;
									state.cachedStarColors[s][6] = 0;
									state.cachedStarColors[s][7] = 0;
									state.cachedStarColors[s][16] = 0;
									state.cachedStarColors[s][17] = 0;
									state.cachedStarColors[s][5] = 0;
									state.cachedStarColors[s][18] = 0;
									state.cachedStarColors[s][19] = 0;
									rejectCount++;
								}
								sc++;
							}
						}
					}
					testStars = null;
					starRejectCount += rejectCount;
				}
				int filter2Count = starRejectCount - filter1Count;
				ConsolePanel.writeLine("STAR REDUCER TOOL: " + state.label + " : filter 2 - reject elliptical stars with low peaks rejected " + filter2Count + " stars.");
				// filter 3: reject low values of Lum / FWHM^2 / peak
				for (int fi2 = 0; fi2 < 5; fi2++)
				{
					sc = 0;
					for (int s = 0; s < state.cachedStarColors.length; s++)
					{
						if (state.cachedStarColors[s][5] != 0)
						{
							float maxBR1 = 0.0f;
							float minBR1 = 0.0f;
							if (state.cachedStarColors[s][18] >= state.cachedStarColors[s][19])
							{
								maxBR1 = state.cachedStarColors[s][18];
								minBR1 = state.cachedStarColors[s][19];
							}
							else
							{
								maxBR1 = state.cachedStarColors[s][19];
								minBR1 = state.cachedStarColors[s][18];
							}
							float mbr = (minBR1 + maxBR1) / 2.0f;
							// Filters 3 to 5 use the tighter peak limit and cut from below: values
							// under the median minus two lower semideviations are rejected.
							if ((mbr > minRadius) && (state.cachedStarColors[s][7] < method2Threshold2))
							{
								sc++;
							}
						}
					}
					testStars = new float[sc];
					sc = 0;
					for (int s = 0; s < state.cachedStarColors.length; s++)
					{
						if (state.cachedStarColors[s][5] != 0)
						{
							float maxBR1 = 0.0f;
							float minBR1 = 0.0f;
							if (state.cachedStarColors[s][18] >= state.cachedStarColors[s][19])
							{
								maxBR1 = state.cachedStarColors[s][18];
								minBR1 = state.cachedStarColors[s][19];
							}
							else
							{
								maxBR1 = state.cachedStarColors[s][19];
								minBR1 = state.cachedStarColors[s][18];
							}
							float mbr = (minBR1 + maxBR1) / 2.0f;
							if ((mbr > minRadius) && (state.cachedStarColors[s][7] < method2Threshold2))
							{
								// e.g. column 5 = 400, mean radius 4 and column 7 = 5 give 400 /
								// 16 / 10 = 2.5.
								testStars[sc] = (state.cachedStarColors[s][5] / (mbr * mbr)) / (2.0f * state.cachedStarColors[s][7]);
								sc++;
							}
						}
					}

					float medianSize = Statistics.median(testStars, true);
					float sizeMAD = Statistics.lowerSemideviation(testStars, medianSize, true);
					// reject Lum/FWHM^2/peak below the median
					sc = 0;
					int rejectCount = 0;
					for (int s = 0; s < state.cachedStarColors.length; s++)
					{
						if (state.cachedStarColors[s][5] != 0)
						{
							float maxBR1 = 0.0f;
							float minBR1 = 0.0f;
							if (state.cachedStarColors[s][18] >= state.cachedStarColors[s][19])
							{
								maxBR1 = state.cachedStarColors[s][18];
								minBR1 = state.cachedStarColors[s][19];
							}
							else
							{
								maxBR1 = state.cachedStarColors[s][19];
								minBR1 = state.cachedStarColors[s][18];
							}
							float mbr = (minBR1 + maxBR1) / 2.0f;
							if ((mbr > minRadius) && (state.cachedStarColors[s][7] < method2Threshold2))
							{
								// e.g. median 2.5 and lower semideviation 0.4 reject values below
								// 1.7.
								if (testStars[sc] < medianSize - 2.0f * sizeMAD)
								{
									state.cachedStarColors[s][3] = 0;
									state.cachedStarColors[s][4] = 0;
									state.cachedStarColors[s][6] = 0;
									state.cachedStarColors[s][7] = 0;
									state.cachedStarColors[s][16] = 0;
									state.cachedStarColors[s][17] = 0;
									state.cachedStarColors[s][5] = 0;
									state.cachedStarColors[s][18] = 0;
									state.cachedStarColors[s][19] = 0;
									rejectCount++;
								}
								sc++;
							}
						}
					}
					testStars = null;
					starRejectCount += rejectCount;
				}
				int filter3Count = starRejectCount - filter1Count - filter2Count;
				ConsolePanel.writeLine("STAR REDUCER TOOL: " + state.label + " : filter 3 - reject Lum/FWHM^2/peak with lower than median peaks rejected " + filter3Count + " stars.");
				// filter 4: reject low values of peak / FWHM
				for (int fi2 = 0; fi2 < 5; fi2++)
				{
					sc = 0;
					for (int s = 0; s < state.cachedStarColors.length; s++)
					{
						if (state.cachedStarColors[s][5] != 0)
						{
							float maxBR1 = 0.0f;
							float minBR1 = 0.0f;
							if (state.cachedStarColors[s][18] >= state.cachedStarColors[s][19])
							{
								maxBR1 = state.cachedStarColors[s][18];
								minBR1 = state.cachedStarColors[s][19];
							}
							else
							{
								maxBR1 = state.cachedStarColors[s][19];
								minBR1 = state.cachedStarColors[s][18];
							}
							float mbr = (minBR1 + maxBR1) / 2.0f;
							if ((mbr > minRadius) && (state.cachedStarColors[s][7] < method2Threshold2))
							{
								sc++;
							}
						}
					}
					testStars = new float[sc];
					sc = 0;
					for (int s = 0; s < state.cachedStarColors.length; s++)
					{
						if (state.cachedStarColors[s][5] != 0)
						{
							float maxBR1 = 0.0f;
							float minBR1 = 0.0f;
							if (state.cachedStarColors[s][18] >= state.cachedStarColors[s][19])
							{
								maxBR1 = state.cachedStarColors[s][18];
								minBR1 = state.cachedStarColors[s][19];
							}
							else
							{
								maxBR1 = state.cachedStarColors[s][19];
								minBR1 = state.cachedStarColors[s][18];
							}
							float mbr = (minBR1 + maxBR1) / 2.0f;
							if ((mbr > minRadius) && (state.cachedStarColors[s][7] < method2Threshold2))
							{
								// e.g. column 7 = 12 and mean radius 4 give 3.
								testStars[sc] = state.cachedStarColors[s][7] / mbr;
								sc++;
							}
						}
					}

					float medianSize = Statistics.median(testStars, true);
					float sizeMAD = Statistics.lowerSemideviation(testStars, medianSize, true);
					// reject Peak/FWHM below the median
					sc = 0;
					int rejectCount = 0;
					for (int s = 0; s < state.cachedStarColors.length; s++)
					{
						if (state.cachedStarColors[s][5] != 0)
						{
							float maxBR1 = 0.0f;
							float minBR1 = 0.0f;
							if (state.cachedStarColors[s][18] >= state.cachedStarColors[s][19])
							{
								maxBR1 = state.cachedStarColors[s][18];
								minBR1 = state.cachedStarColors[s][19];
							}
							else
							{
								maxBR1 = state.cachedStarColors[s][19];
								minBR1 = state.cachedStarColors[s][18];
							}
							float mbr = (minBR1 + maxBR1) / 2.0f;
							if ((mbr > minRadius) && (state.cachedStarColors[s][7] < method2Threshold2))
							{
								if (testStars[sc] < medianSize - 2.0f * sizeMAD)
								{
									state.cachedStarColors[s][3] = 0;
									state.cachedStarColors[s][4] = 0;
									state.cachedStarColors[s][6] = 0;
									state.cachedStarColors[s][7] = 0;
									state.cachedStarColors[s][16] = 0;
									state.cachedStarColors[s][17] = 0;
									state.cachedStarColors[s][5] = 0;
									state.cachedStarColors[s][18] = 0;
									state.cachedStarColors[s][19] = 0;
									rejectCount++;
								}
								sc++;
							}
						}
					}
					testStars = null;
					starRejectCount += rejectCount;
				}
				int filter4Count = starRejectCount - filter1Count - filter2Count - filter3Count;
				ConsolePanel.writeLine("STAR REDUCER TOOL: " + state.label + " : filter 4 - reject Peak/FWHM with lower than median peaks rejected " + filter4Count + " stars.");
				// filter 5: reject low values of Lum / FWHM^2
				for (int fi2 = 0; fi2 < 5; fi2++)
				{
					sc = 0;
					for (int s = 0; s < state.cachedStarColors.length; s++)
					{
						if (state.cachedStarColors[s][5] != 0)
						{
							float maxBR1 = 0.0f;
							float minBR1 = 0.0f;
							if (state.cachedStarColors[s][18] >= state.cachedStarColors[s][19])
							{
								maxBR1 = state.cachedStarColors[s][18];
								minBR1 = state.cachedStarColors[s][19];
							}
							else
							{
								maxBR1 = state.cachedStarColors[s][19];
								minBR1 = state.cachedStarColors[s][18];
							}
							float mbr = (minBR1 + maxBR1) / 2.0f;
							if ((mbr > minRadius) && (state.cachedStarColors[s][7] < method2Threshold2))
							{
								sc++;
							}
						}
					}
					testStars = new float[sc];
					sc = 0;
					for (int s = 0; s < state.cachedStarColors.length; s++)
					{
						if (state.cachedStarColors[s][5] != 0)
						{
							float maxBR1 = 0.0f;
							float minBR1 = 0.0f;
							if (state.cachedStarColors[s][18] >= state.cachedStarColors[s][19])
							{
								maxBR1 = state.cachedStarColors[s][18];
								minBR1 = state.cachedStarColors[s][19];
							}
							else
							{
								maxBR1 = state.cachedStarColors[s][19];
								minBR1 = state.cachedStarColors[s][18];
							}
							float mbr = (minBR1 + maxBR1) / 2.0f;
							if ((mbr > minRadius) && (state.cachedStarColors[s][7] < method2Threshold2))
							{
								// e.g. column 5 = 400 and mean radius 4 give 25.
								testStars[sc] = state.cachedStarColors[s][5] / (mbr * mbr);
								sc++;
							}
						}
					}

					float medianSize = Statistics.median(testStars, true);
					float sizeMAD = Statistics.lowerSemideviation(testStars, medianSize, true);
					// reject Lum/FWHM^2 below the median
					sc = 0;
					int rejectCount = 0;
					for (int s = 0; s < state.cachedStarColors.length; s++)
					{
						if (state.cachedStarColors[s][5] != 0)
						{
							float maxBR1 = 0.0f;
							float minBR1 = 0.0f;
							if (state.cachedStarColors[s][18] >= state.cachedStarColors[s][19])
							{
								maxBR1 = state.cachedStarColors[s][18];
								minBR1 = state.cachedStarColors[s][19];
							}
							else
							{
								maxBR1 = state.cachedStarColors[s][19];
								minBR1 = state.cachedStarColors[s][18];
							}
							float mbr = (minBR1 + maxBR1) / 2.0f;
							if ((mbr > minRadius) && (state.cachedStarColors[s][7] < method2Threshold2))
							{
								if (testStars[sc] < medianSize - 2.0f * sizeMAD)
								{
									state.cachedStarColors[s][3] = 0;
									state.cachedStarColors[s][4] = 0;
									state.cachedStarColors[s][6] = 0;
									state.cachedStarColors[s][7] = 0;
									state.cachedStarColors[s][16] = 0;
									state.cachedStarColors[s][17] = 0;
									state.cachedStarColors[s][5] = 0;
									state.cachedStarColors[s][18] = 0;
									state.cachedStarColors[s][19] = 0;
									rejectCount++;
								}
								sc++;
							}
						}
					}
					testStars = null;
					starRejectCount += rejectCount;
				}
				ConsolePanel.writeLine("STAR REDUCER TOOL: " + state.label + " : filter 5 - reject Lum/FWHM^2 with lower than median peaks rejected " + (starRejectCount - filter1Count - filter2Count - filter3Count - filter4Count) + " stars." + System.lineSeparator() 
									+ "STAR REDUCER TOOL: " + state.label + " : filter iteration " + (fi + 1) + " rejected " + starRejectCount + " stars.");
				// Progress moves from 13 to at most 17 across the filter iterations.
				this.setProgress(12 + (fi + 1));
				if (starRejectCount == 0)
				{
					break;
				}
				totalRejectCount += starRejectCount;
			}
			ConsolePanel.writeLine("STAR REDUCER TOOL: " + state.label + " : star filter rejected " + totalRejectCount + " star detections of a total of " + state.cachedStarColors.length + " stars.");
			this.status = "filtered stars...";
			// now sort
			if (this.isCancelled())
			{
				return null;
			}
			this.setProgress(17);
			// Scan margin: a directional walk keeps going while a band sum exceeds column 6 plus
			// three times column 8.
			float desiredMargin = 3.0f;
			state.maxStarRadius = 0.0f;
			float s_radius = 0.0f;
			int[] sortArray = new int[4];
			// alright run through star list and each star individually
			for (int i = 0; i < state.cachedStarColors.length; i++)
			{
				if (this.isCancelled())
				{
					return null;
				}
				float curSX = state.cachedStarColors[i][1];
				float curSY = state.cachedStarColors[i][2];
				float maxBRTag = 0.0f;
				float minBRTag = 0.0f;
				if (state.cachedStarColors[i][18] >= state.cachedStarColors[i][19])
				{
					maxBRTag = state.cachedStarColors[i][18];
					minBRTag = state.cachedStarColors[i][19];
				}
				else
				{
					maxBRTag = state.cachedStarColors[i][19];
					minBRTag = state.cachedStarColors[i][18];
				}
				// Start radius is three times the ceiled mean radius: mean 2.5 → 3 → 9, mean 0.8 →
				// 1 → 3. Only a mean of zero or below, as left by rejection, falls under 3; it
				// then uses 3 without scanning the image.
				s_radius = (float) Math.ceil(3.0 * Math.ceil((minBRTag + maxBRTag) / 2.0f));
				float initialRadius = s_radius;

				if (s_radius < 3.0f)
				{
					s_radius = 3.0f;
				}
				if (initialRadius >= 3.0f)
				{
					// only scan the image if we have an radius of 3 pixels or larger
					int centerX = Math.round(curSX);
					int centerY = Math.round(curSY);
					// detect radius in the northern direction using pixel values versus star background
					boolean found = true;
					// Each walk starts one pixel out and advances while the next band sum is lower
					// than the previous one or above the margin level, so it stops at the first
					// pixel that rises again below that level, or at the border check.
					int radiusYox = 1;

					while (found)
					{
						found = false;
						float pixelSum1 = 0.0f;
						for (int b = 0; b < numBands; b++)
						{
							pixelSum1 += ((BufferedImage) this.imageData[1]).getRaster().getSampleFloat(centerX, centerY - (radiusYox - 1), b);
						}
						// The northern walk stops once centerY minus the radius reaches 0; the
						// other walks stop at height − 1 or width − 1 in the same way.
						if (centerY - radiusYox > 0)
						{
							float pixelSum0 = 0.0f;
							for (int b = 0; b < numBands; b++)
							{
								pixelSum0 += ((BufferedImage) this.imageData[1]).getRaster().getSampleFloat(centerX, centerY - radiusYox, b);
							}
							if ((pixelSum0 < pixelSum1) || (pixelSum0 > state.cachedStarColors[i][6] + desiredMargin * state.cachedStarColors[i][8]))
							{
								found = true;
								radiusYox++;
							}
						}
					}
					// detect radius in the southern direction using pixel values versus star background
					found = true;
					int radiusYox2 = 1;
					while (found)
					{
						found = false;
						float pixelSum1 = 0.0f;
						for (int b = 0; b < numBands; b++)
						{
							pixelSum1 += ((BufferedImage) this.imageData[1]).getRaster().getSampleFloat(centerX, centerY + (radiusYox2 - 1), b);
						}
						if (centerY + radiusYox2 < state.height - 1)
						{
							float pixelSum0 = 0.0f;
							for (int b = 0; b < numBands; b++)
							{
								pixelSum0 += ((BufferedImage) this.imageData[1]).getRaster().getSampleFloat(centerX, centerY + radiusYox2, b);
							}
							if ((pixelSum0 < pixelSum1) || (pixelSum0 > state.cachedStarColors[i][6] + desiredMargin * state.cachedStarColors[i][8]))
							{
								found = true;
								radiusYox2++;
							}
						}
					}
					// detect radius in the western direction using pixel values versus star background
					found = true;
					int radiusXox = 1;
					while (found)
					{
						found = false;
						float pixelSum1 = 0.0f;
						for (int b = 0; b < numBands; b++)
						{
							pixelSum1 += ((BufferedImage) this.imageData[1]).getRaster().getSampleFloat(centerX - (radiusXox - 1), centerY, b);
						}
						if (centerX - radiusXox > 0)
						{
							float pixelSum0 = 0.0f;
							for (int b = 0; b < numBands; b++)
							{
								pixelSum0 += ((BufferedImage) this.imageData[1]).getRaster().getSampleFloat(centerX - radiusXox, centerY, b);
							}
							if ((pixelSum0 < pixelSum1) || (pixelSum0 > state.cachedStarColors[i][6] + desiredMargin * state.cachedStarColors[i][8]))
							{
								found = true;
								radiusXox++;
							}
						}
					}
					// detect radius in the eastern direction using pixel values versus star background
					found = true;
					int radiusXox2 = 1;
					while (found)
					{
						found = false;
						float pixelSum1 = 0.0f;
						for (int b = 0; b < numBands; b++)
						{
							pixelSum1 += ((BufferedImage) this.imageData[1]).getRaster().getSampleFloat(centerX + (radiusXox2 - 1), centerY, b);
						}
						if (centerX + radiusXox2 < state.width - 1)
						{
							float pixelSum0 = 0.0f;
							for (int b = 0; b < numBands; b++)
							{
								pixelSum0 += ((BufferedImage) this.imageData[1]).getRaster().getSampleFloat(centerX + radiusXox2, centerY, b);
							}
							if ((pixelSum0 < pixelSum1) || (pixelSum0 > state.cachedStarColors[i][6] + desiredMargin * state.cachedStarColors[i][8]))
							{
								found = true;
								radiusXox2++;
							}
						}
					}
		
					// The four walk lengths are sorted and the second smallest is used, e.g. 2, 5,
					// 3, 9 → 3, so one long walk does not set the radius.
					sortArray[0] = radiusXox;
					sortArray[1] = radiusXox2;
					sortArray[2] = radiusYox2;
					sortArray[3] = radiusYox;
					Arrays.sort(sortArray);
					s_radius = sortArray[1];
				}

				// store the found size at index 30
				int s_r = (int) Math.ceil(s_radius * this.correctionRadius);
				// Radii below 3 after scaling are raised to 3; the largest value seen becomes
				// state.maxStarRadius, which the halo step and the bins below depend on.
				if (s_r < 3.0f)
					s_r = 3;
				if (s_r > state.maxStarRadius)
				{
					state.maxStarRadius = s_r;
				}
				state.cachedStarColors[i][30] = s_r;
			}
			// apply the halo correction, radii are capped at 100 pixels
			if (this.isCancelled())
			{
				return null;
			}
			this.setProgress(25);
			for (int i = 0; i < state.cachedStarColors.length; i++)
			{
				if (this.isCancelled())
				{
					return null;
				}
				if (state.cachedStarColors[i][30] != 0)
				{
					// e.g. r = 10, maximum 20, haloCorrection 0.5 → 10 + 0.5 · 10 · 0.25 = 11.25,
					// while r = 20 grows to 30. maxStarRadius is raised inside this loop, so stars
					// after a raise are scaled against the larger maximum.
					state.cachedStarColors[i][30] += this.haloCorrection * state.cachedStarColors[i][30] * PowerUtil.powerFloat((state.cachedStarColors[i][30] / state.maxStarRadius), 2.0f); // scale halo
					if (state.cachedStarColors[i][30] > 100.0f)
					{
						state.cachedStarColors[i][30] = 100.0f;					
					}
					if (state.cachedStarColors[i][30] > state.maxStarRadius)
					{
						// the maximum star radius should scale for the correction factor
						state.maxStarRadius = (int) Math.ceil(state.cachedStarColors[i][30]);
					}
				}
			}
			
			this.status = "found star radii";
			ConsolePanel.writeLine("STAR REDUCER TOOL: " + state.label + " : analysed the individual star radii.." + System.lineSeparator() + "STAR REDUCER TOOL: " + state.label + " : starting with star removal and bacgkround reconstruction...");
			// bin the star positions by twice the maximum star radius
			for (int i = 0; i < state.cachedStarColors.length; i++)
			{
				// Bin = floor(position / (2 · maxStarRadius)), e.g. x = 130 with maximum 30 → 2;
				// columns 31 and 32 hold the x and y bins used for sorting and batching.
				state.cachedStarColors[i][31] = (float) Math.floor(state.cachedStarColors[i][1] / (2.0f * state.maxStarRadius));
				state.cachedStarColors[i][32] = (float) Math.floor(state.cachedStarColors[i][2] / (2.0f * state.maxStarRadius));
			}
			// sort star list by bins
			Arrays.sort(state.cachedStarColors, new FloatArrayComparator(this));
			// A mutable list lets stars be removed as they are assigned to batches while the
			// sorted array is left as it was.
			List<float[]> origList = new ArrayList<>();
			for (int j = 0; j < state.cachedStarColors.length; j++)
			{
				if (this.isCancelled())
				{
					return null;
				}
				float[] hv = state.cachedStarColors[j];
				origList.add(hv);
				hv = null;
			}
			// regroup the stars into batches, a star is taken when its bin index changes from the previous one
			List<float[]> nextIterationList = new ArrayList<>();
			float prevXIndex = 0.0f;
			float prevYIndex = 0.0f;
			float xIndex = 0.0f;
			float yIndex = 0.0f;
			int lastSize = 0;
			// Each pass moves a star into the new order when its x bin differs from the last taken
			// x bin or, failing that, its y bin from the last taken y bin, and logs the pass size
			// in starLog; those sizes later define the batches.
			while (origList.size() > 0)
			{
				// A pass can take no stars at all, and a batch size of 0 is then logged. prevXIndex
				// and prevYIndex carry over between passes.
				Integer stars = 0;
				for (int j = 0; j < origList.size(); j++)
				{
					// process list of stars sorted by one X or Y index
					float[] hv = origList.get(j);
					xIndex = hv[31];
					yIndex = hv[32];
					if ((xIndex > prevXIndex) || (xIndex < prevXIndex))
					{
						nextIterationList.add(hv);
						stars++;
						prevXIndex = xIndex;
						origList.remove(j);
					}
					else if ((yIndex > prevYIndex) || (yIndex < prevYIndex))
					{
						nextIterationList.add(hv);
						stars++;
						prevYIndex = yIndex;
						origList.remove(j);
					}
					hv = null;
				}
				state.starLog.add(stars);
				// A pass that leaves the remaining count unchanged ends the regrouping, and every
				// leftover star is appended as its own batch logged as 1.
				if (origList.size() != lastSize)
				{
					lastSize = origList.size();
				}
				else
				{
					for (int j = 0; j < origList.size(); j++)
					{
						nextIterationList.add(origList.get(j));
						state.starLog.add(1);
					}
					break;
				}
			}
			
			origList = null;
			state.cachedStarColors = null;
			// The table is rebuilt in the new order, so consecutive runs of rows match the starLog
			// entries one to one.
			state.cachedStarColors = new float[nextIterationList.size()][33];
			for (int y = 0; y < nextIterationList.size(); y++)
			{
				float[] innerSt = nextIterationList.get(y);
				state.cachedStarColors[y] = innerSt;
				innerSt = null;
			}
			nextIterationList = null;
			ConsolePanel.writeLine("STAR REDUCER TOOL: " + state.label + " : resorted the star list to prevent overlapping corrections in the star population...");
			this.status = "resorted star list";
		}
		// run through the star system...
		if (this.isCancelled())
		{
			return null;
		}
		// announce progress
		this.setProgress(30);
		int curStarIndex = 0;
		// With a cached background the whole removal stage is skipped and the else branch replaces
		// imageData[1] with a copy of that background.
		if (state.starMapBuffer == null)
		{
			int start = 0;
			// run through system for processable stars
			boolean c_ok = true;
			// Batches run one after another: all stars of a batch are cut out and submitted
			// together, then their results are written back before the next batch copies pixels,
			// so later batches see earlier fills. start is the table offset of the current batch.
			for (int y = 0; y < state.starLog.size(); y++)
			{
				// get number of stars
				int starNo = (int) state.starLog.get(y);
				StarRemovalInterpolater[] starInterpolaters = new StarRemovalInterpolater[starNo];
				for (int i = 0; i < starNo; i++)
				{
					// Guards against starLog sizes that add up past the table length.
					if ((i + start) < state.cachedStarColors.length)
					{
						// ---------------------------------------------------------
						// 1.) get rectangle
						// ---------------------------------------------------------
						if (this.isCancelled())
						{
							return null;
						}
						float curStarX = state.cachedStarColors[i + start][1];
						float curStarY = state.cachedStarColors[i + start][2];
						float extAbs = state.cachedStarColors[i + start][30];
						// The box spans centre ± radius, e.g. centre 50.3 and radius 5 give 45 to
						// 56 on that axis.
						int startX = (int) Math.floor(curStarX - extAbs);
						int startY = (int) Math.floor(curStarY - extAbs);
						int endX = (int) Math.ceil(curStarX + extAbs);
						int endY = (int) Math.ceil(curStarY + extAbs);
						// shrink the radius until the rectangle plus window fits into the image
						c_ok = true;
						// The radius drops by one per round until box plus window fits, e.g. width
						// 100, x 93, radius 5: endX 98 exceeds 95, so 4 (97), 3 (96), then 2 (95).
						// The shrunk value is stored in column 30 and reused by the collectors.
						while (c_ok)
						{
							c_ok = false;
							if (startX < window)
							{
								c_ok = true;
							}
							if (startY < window)
							{
								c_ok = true;
							}
							if (endX > (state.width - 1) - window)
							{
								c_ok = true;
							}
							if (endY > (state.height - 1) - window)
							{
								c_ok = true;
							}
							if (c_ok)
							{
								extAbs = state.cachedStarColors[i + start][30] - 1.0f;
								state.cachedStarColors[i + start][30] = extAbs;
								startX = (int) Math.floor(curStarX - extAbs);
								startY = (int) Math.floor(curStarY - extAbs);
								endX = (int) Math.ceil(curStarX + extAbs);
								endY = (int) Math.ceil(curStarY + extAbs);
							}
						}
						// ---------------------------------------------------------
						// 2.) calculate array size
						// ---------------------------------------------------------
						int width = (endX - startX) + window * 2;
						// The box is padded by window pixels on each side, e.g. 45 to 56 gives 11
						// + 8 = 19 columns; padding pixels are never masked and keep their image
						// values.
						int depth = (endY - startY) + window * 2;
						// ---------------------------------------------------------
						// 3.) create arrays
						// ---------------------------------------------------------
						float[][][] badPixels = new float[numBands][depth][width];
						byte[][] mask = new byte[depth][width];
						// ---------------------------------------------------------
						// 4.) create a mask where star pixels are checked out
						// ---------------------------------------------------------
						for (int nb = 0; nb < numBands; nb++)
						{
							for (int y1 = startY; y1 < endY; y1++)
							{
								float curDepth = curStarY - y1;
								for (int x1 = startX; x1 < endX; x1++)
								{
									float curWidth = curStarX - x1;
									float distFromCenter = (float) Math.sqrt((curWidth * curWidth) + (curDepth * curDepth));
									// Pixels closer than radius + 1 to the sub-pixel centre are
									// marked; the loops run over [start, end), so the last row and
									// column of the box stay unmasked.
									if (distFromCenter < (extAbs + 1.0f))
									{
										// fill in mask
										mask[y1 - startY + window][x1 - startX + window] = 1;
									}
								}
							}
						}
						// ---------------------------------------------------------
						// 5.) copy image rectangle with star pixels set to 0
						// ---------------------------------------------------------
						for (int y1 = startY - window; y1 < endY + window; y1++)
						{
							for (int x1 = startX - window; x1 < endX + window; x1++)
							{
								for (int nb = 0; nb < numBands; nb++)
								{
									// get pixel info
									if (mask[y1 - startY + window][x1 - startX + window] == 1)
									{
										badPixels[nb][y1 - startY + window][x1 - startX + window] = 0.0f;
									}
									else
									{
										// Unmasked pixels come from the current raster, which
										// already contains fills from earlier batches.
										badPixels[nb][y1 - startY + window][x1 - startX + window] = ((BufferedImage) this.imageData[1]).getRaster().getSampleFloat(x1, y1, nb);
									}
								}
							}
						}
						
						// ---------------------------------------------------------
						// 6.) submit the interpolation worker
						// ---------------------------------------------------------
						starInterpolaters[i] = new StarRemovalInterpolater(this, startX, endX, startY, endY, badPixels, mask, state.cachedStarColors[i + start][6], state.cachedStarColors[i + start][8]);
						// The worker receives this reducer, the box, the masked pixels and columns
						// 6 and 8 of the star; the local references are dropped right after
						// submission while the worker keeps the arrays.
						AstroPixelProcessor.primaryExecutor.submit(starInterpolaters[i]);
						// ---------------------------------------------------------
						// 7.) cleanup
						// ---------------------------------------------------------
						badPixels = null;
						mask = null;
					}
				}
				// Results are taken in submission order; each wait sleeps 1 ms per loop while
				// progress moves over 30 to 65, e.g. star 500 of 1000 gives 30 + 17 = 47.
				for (int i = 0; i < starNo; i++)
				{
					if ((i + start) < state.cachedStarColors.length)
					{
						// wait for the processes to finish at this level and then overwrite them with the original image
						while (!starInterpolaters[i].isDone())
						{
							// wait for worker to finish :-)
							try
							{
								Thread.sleep(1);
							}
							catch (InterruptedException ie)
							{
								// On interruption every unfinished worker of the batch is
								// cancelled and reduce() returns null without writing the
								// remaining results.
								if (starInterpolaters != null)
								{
									for (int ix1 = 0; ix1 < starInterpolaters.length; ix1++)
									{
										if (starInterpolaters[ix1] != null)
										{

											if (!starInterpolaters[ix1].isDone())
												starInterpolaters[ix1].cancel(true);
											starInterpolaters[ix1] = null;
										}
									}
									starInterpolaters = null;
								}

								return null;
							}
							curStarIndex = (i + start);
							this.setProgress(30 + (int) (35.0 * ((double) curStarIndex / (double) state.cachedStarColors.length)));
							this.status = "interpolation " + (int) (100.0 * ((double) (curStarIndex + 1) / (double) state.cachedStarColors.length)) + " %";
						}
						try
						{
							// ---------------------------------------------------------
							// 8.) get completed image array and overwrite regionally
							// ---------------------------------------------------------
							Object[] result = (Object[]) starInterpolaters[i].get();
							// The result holds the box bounds, then the filled pixel block and the
							// mask, both indexed with the same window offset as the arrays that
							// were submitted.
							int startX = (int) result[0];
							int endX = (int) result[1];
							int startY = (int) result[2];
							int endY = (int) result[3];
							float[][][] outputPixels = (float[][][]) result[4];
							byte[][] mask = (byte[][]) result[5];
							// this time also apply a mask
							for (int y1 = startY; y1 < endY; y1++)
							{
								for (int x1 = startX; x1 < endX; x1++)
								{
									if (mask[y1 - startY + window][x1 - startX + window] == 1)
									{
										for (int nb = 0; nb < numBands; nb++)
										{
											// pixels already changed by an overlapping star are blended with the interpolated value
											float origPix = state.previewImage.getRaster().getSampleFloat(x1, y1, nb);
											float curPix = ((BufferedImage) this.imageData[1]).getRaster().getSampleFloat(x1, y1, nb);
											float fillPix = 0.0f;
											// A pixel equal to the preview is untouched and takes
											// the interpolated value. Otherwise, if the two differ
											// by more than twice the band noise the lower one is
											// kept; else they are blended, e.g. output 100,
											// current 104, noise 4: GL 1, fill 102, (102 + 104) /
											// 2 = 103, then jitterClamped.
											if (curPix != origPix)
											{
												if (curPix > outputPixels[nb][y1 - startY + window][x1 - startX + window])
												{
													if (curPix > outputPixels[nb][y1 - startY + window][x1 - startX + window] + 2.0 * state.bandNoise[nb])
													{
														fillPix = outputPixels[nb][y1 - startY + window][x1 - startX + window];
													}
													else
													{
														float GL = (curPix - outputPixels[nb][y1 - startY + window][x1 - startX + window]) / (float) state.bandNoise[nb];
														fillPix = outputPixels[nb][y1 - startY + window][x1 - startX + window] + ((0.5f * GL) * (float) state.bandNoise[nb]);
														fillPix += curPix;
														fillPix /= 2;
														float resample = GaussianUtils.jitterClamped(fillPix, state.cachedPsf[nb], this.maxSample, 0); 
														fillPix = resample;
														
													}
												}
												else
												{
													// Mirror case, e.g. output 104, current 100, noise
													// 4: GL 1, fill 106, (106 + 100) / 2 = 103.
													if (outputPixels[nb][y1 - startY + window][x1 - startX + window] > curPix + 2.0 * state.bandNoise[nb])
													{
														fillPix = curPix;
													}
													else
													{
														float GL = (outputPixels[nb][y1 - startY + window][x1 - startX + window] - curPix) / (float) state.bandNoise[nb];
														fillPix = outputPixels[nb][y1 - startY + window][x1 - startX + window] + ((0.5f * GL) * (float) state.bandNoise[nb]);
														fillPix += curPix;
														fillPix /= 2.0f;
														float resample = GaussianUtils.jitterClamped(fillPix, state.cachedPsf[nb], this.maxSample, 0); 	
														fillPix = resample;
													}
												}
											}
											else
											{
												fillPix = outputPixels[nb][y1 - startY + window][x1 - startX + window];
											}
											// overwrite pixels
											((BufferedImage) this.imageData[1]).getRaster().setSample(x1, y1, nb, fillPix);
										}
									}
								}
							}
							// clean up
							starInterpolaters[i] = null;
							outputPixels = null;
							mask = null;
							result = null;
						}
						catch (InterruptedException ignore)
						{
							// Any failure of a worker cancels this reducer; the check below then
							// cancels the rest of the batch and returns null.
							this.cancel(true);
						}
						catch (java.util.concurrent.ExecutionException e)
						{
							ModuleErrorDialog.showModuleError(e, new String("StarRemovalInterpolater"));
							this.cancel(true);
						}
						catch (java.util.concurrent.CancellationException ignore)
						{
							this.cancel(true);
						}
						if (this.isCancelled())
						{
							if (starInterpolaters != null)
							{
								for (int ix1 = 0; ix1 < starInterpolaters.length; ix1++)
								{
									if (starInterpolaters[ix1] != null)
									{
										if (!starInterpolaters[ix1].isDone())
											starInterpolaters[ix1].cancel(true);
										starInterpolaters[ix1] = null;
									}
								}
								starInterpolaters = null;
							}
							return null;
						}
					}
				}
				// Releases the finished batch; any worker still running at this point is cancelled
				// before the next batch starts.
				if (starInterpolaters != null)
				{
					for (int ix1 = 0; ix1 < starInterpolaters.length; ix1++)
					{
						if (starInterpolaters[ix1] != null)
						{
							if (!starInterpolaters[ix1].isDone())
								starInterpolaters[ix1].cancel(true);
							starInterpolaters[ix1] = null;
						}
					}
					starInterpolaters = null;
				}
				// overwrite start index for next round!
				start += starNo;
			}

			if (this.isCancelled())
			{
				return null;
			}
			this.setProgress(65);
			if (this.starless)
			{
				ConsolePanel.writeLine("STAR REDUCER TOOL: " + state.label + " : finished star removal and bacgkround reconstruction..." + System.lineSeparator() + "STAR REDUCER TOOL: " + state.label + " : constructing the starless image now...");
			}
			else
			{
				ConsolePanel.writeLine("STAR REDUCER TOOL: " + state.label + " : finished star removal and bacgkround reconstruction..." + System.lineSeparator() + "STAR REDUCER TOOL: " + state.label + " : starting with reconstructing reduced stars...");
			}
			// Snapshot of the fully reconstructed background; later runs start from a copy of it,
			// and the merge below compares each pixel against it to detect overlaps.
			state.starMapBuffer = ImageOps.copyRaster(((BufferedImage) this.imageData[1]), true);
		}
		else
		{
			// A copy is taken so this run's writes do not alter the cached background.
			this.imageData[1] = null;
			this.imageData[1] = ImageOps.copyRaster(state.starMapBuffer, true);
		}
		if (this.isCancelled())
		{
			return null;
		}
		this.setProgress(70);
		// create star arrays now consisting of orignal stars over background arrays
		int starNo = 1000; // determines how many star arrays to create
		StarReducerCollector[] starCollectors;
		int curStarCounter;
		curStarIndex = 0;
		// Collectors run in chunks of 1000 stars; results is cleared before each chunk, so only
		// that chunk's entries are merged after it completes.
		for (int n = 0; n < state.cachedStarColors.length; n += starNo)
		{
			starCollectors = null;
			curStarCounter = 0;
			results.clear();
			int curStarArrayStock = n;
			starCollectors = new StarReducerCollector[starNo];
			for (int y = 0; y < starNo; y++)
			{
				curStarCounter = y;
				if ((curStarCounter + curStarArrayStock) < state.cachedStarColors.length)
				{
					if (this.isCancelled())
					{
						return null;
					}
					// Each collector receives the star position, its final radius from column 30,
					// possibly shrunk near the border, and the rounded-up maximum radius.
					starCollectors[y] = new StarReducerCollector(this, state.cachedStarColors[curStarCounter + curStarArrayStock][1], state.cachedStarColors[curStarCounter + curStarArrayStock][2], state.cachedStarColors[curStarCounter + curStarArrayStock][30], (int) Math.ceil(state.maxStarRadius));
					AstroPixelProcessor.primaryExecutor.submit(starCollectors[y]);
				}
			}
			// run through processes on this level and wait for final status to complete!
			// check if process is completed!
			for (int y = 0; y < starNo; y++)
			{
				curStarCounter = y;
				if ((curStarCounter + curStarArrayStock) < state.cachedStarColors.length)
				{
					// Waits with 1 ms sleeps while progress moves over 70 to 99; on interruption
					// the chunk is cancelled and reduce() returns null.
					while (!starCollectors[y].isDone())
					{
						// wait for worker to finish :-)
						try
						{
							Thread.sleep(1);
						}
						catch (InterruptedException ie)
						{
							if (starCollectors != null)
							{
								for (int ix1 = 0; ix1 < starCollectors.length; ix1++)
								{
									if (starCollectors[ix1] != null)
									{

										if (!starCollectors[ix1].isDone())
											starCollectors[ix1].cancel(true);
										starCollectors[ix1] = null;
									}
								}
								starCollectors = null;
							}
							return null;
						}
						curStarIndex = (curStarCounter + curStarArrayStock);
						this.setProgress(70 + (int) (29.0 * ((double) curStarIndex / (double) state.cachedStarColors.length)));
						this.status = "reducer " + (int) (100.0 * ((double) (curStarIndex + 1) / (double) state.cachedStarColors.length)) + " %";
					}
					// do nothing, writing to "results"
					try
					{
						// get() is called only to surface failures, which cancel this reducer
						// without a dialog; collector output arrives through the synchronized
						// results list.
						starCollectors[y].get();
					}
					catch (InterruptedException ignore)
					{
						this.cancel(true);
					}
					catch (java.util.concurrent.ExecutionException e)
					{
						this.cancel(true);
					}
					catch (java.util.concurrent.CancellationException ignore)
					{
						this.cancel(true);
					}
					if (this.isCancelled())
					{
						if (starCollectors != null)
						{
							for (int ix1 = 0; ix1 < starCollectors.length; ix1++)
							{
								if (starCollectors[ix1] != null)
								{
									if (!starCollectors[ix1].isDone())
										starCollectors[ix1].cancel(true);
									starCollectors[ix1] = null;
								}
							}
							starCollectors = null;
						}
						return null;
					}
				}
			}
			if (starCollectors != null)
			{
				for (int ix1 = 0; ix1 < starCollectors.length; ix1++)
				{
					if (starCollectors[ix1] != null)
					{
						if (!starCollectors[ix1].isDone())
							starCollectors[ix1].cancel(true);
						starCollectors[ix1] = null;
					}
				}
				starCollectors = null;
			}
			// now we have collected the positive residuals
			// get collected results
			for (int i = 0; i < results.size(); i++)
			{
				// Each entry is {x, y, band, value}. If the pixel still equals the background
				// snapshot the value is written; if an earlier entry changed it, the larger wins,
				// e.g. 120 present and 90 new keeps 120. The result is clamped to [0, maxSample].
				Object[] result = results.get(i);
				int x = (int) result[0];
				int y = (int) result[1];
				int b = (int) result[2];
				float filtVal = (float) result[3];
				float imVal = ((BufferedImage) this.imageData[1]).getRaster().getSampleFloat(x, y, b);
				float bgVal = state.starMapBuffer.getRaster().getSampleFloat(x, y, b);
				// this time we need to detect if possibly pixels were overlapping!
				float finalResVal = 0.0f;
				if (imVal != bgVal)
				{
					// overlap occured
					if (imVal < filtVal)
					{
						finalResVal = filtVal;
					}
					else
					{
						finalResVal = imVal;
					}
				}
				else
				{
					finalResVal = filtVal;
				}
				
				// alright update final value
				if (finalResVal > this.maxSample)
				{
					finalResVal = this.maxSample;
				}
				else if (finalResVal < 0)
				{
					finalResVal = 0;
				}
				((BufferedImage) this.imageData[1]).getRaster().setSample(x, y, b, finalResVal);
				result = null;
			}
		}

		if (this.isCancelled())
		{
			return null;
		}
		this.setProgress(99);
		results.clear();
		results = null;
		if (this.starless)
		{
			ConsolePanel.writeLine("STAR REDUCER TOOL: " + state.label + " : created the starless image.");
		}
		else
		{
			ConsolePanel.writeLine("STAR REDUCER TOOL: " + state.label + " : created the star reduced image.");
		}
		// make sure that we are properly set at 100%
		this.setProgress(100);
		// Returns the same array that was passed in or taken from the analyzer, with element 1
		// holding the processed raster.
		return this.imageData;
	}

	/**
	 * Delegates to reduce(); its return value, null after cancellation, is what get() and done()
	 * receive.
	 */
	@Override
	protected Object[] doInBackground()
	{
		return reduce();
	}
}
