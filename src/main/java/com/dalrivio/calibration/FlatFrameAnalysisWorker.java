/*
 * Measures each colour channel of a flat frame and returns one row per channel. Each row holds the
 * flat centre, the flat sigma, a Gaussian noise estimate and a channel suffix. doInBackground
 * calls analyse, which first waits on a FlatFieldWorker for the centres and sigmas. It then either
 * splits a mosaic frame into per-colour planes and sends each plane to a GaussianNoiseEstimator,
 * or, in mode "no", sends the whole image to a single estimator. Every sub-task runs on
 * AstroPixelProcessor.primaryExecutor and is awaited before the next one starts. A failure or
 * cancellation cancels this worker and makes analyse return null, after which done reports any
 * error and releases the inputs.
 */
package com.dalrivio.calibration;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.backgroundAnalysis.FlatFieldWorker;
import com.dalrivio.backgroundAnalysis.GaussianNoiseEstimator;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.imageChannelReadWriteOperations.FloatChannelLoader;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.swing.SwingWorker;

/**
 * Each result row stores flat centre, flat sigma, noise and suffix in columns 0 to 3; analyse
 * never writes column 4.
 */
public class FlatFrameAnalysisWorker extends SwingWorker<Object[][], Object>
{
	/**
	 * Parameter array passed as is to FlatFieldWorker, FloatChannelLoader and, in mode "no",
	 * GaussianNoiseEstimator. Here index 1 must be a BufferedImage, which supplies the frame size
	 * and band count. In mosaic mode, index 15 must be an int array of left, right, top and bottom
	 * margins.
	 */
	Object[] params;
	/**
	 * Only "yes" (split the mosaic) and "no" (use the raster bands) do work; any other value makes
	 * analyse set progress 100 and return null.
	 */
	String mode;
	/**
	 * A 2x2 layout is one of RGGB, GBRG, BGGR or GRBG; a string containing GGGG or GBRGGBGR
	 * selects the 6x6 path instead.
	 */
	String bayerPattern;

	protected FlatFrameAnalysisWorker(Object[] parameters, String mode, String bayerPattern)
	{
		this.params = parameters;
		this.mode = mode;
		this.bayerPattern = bayerPattern;
	}

	/**
	 * Runs on the worker thread and blocks on each sub-task in turn. It returns null on
	 * cancellation, interruption or an unknown mode.
	 */
	protected Object[][] analyse()
	{
		// Progress 1 marks the start, and a worker cancelled before it runs skips all work.
		if (isCancelled()) return null; else setProgress(1);

		Object flatNoisePair[][] = null;

		if (mode.equals("yes"))
		{
			// The flat worker is registered as its own property listener, queued on the shared
			// executor, and then polled every millisecond. An interrupt during the wait cancels it
			// and abandons the whole analysis.
			FlatFieldWorker flatTask = new FlatFieldWorker(params, mode, bayerPattern);
			flatTask.addPropertyChangeListener(flatTask);
			AstroPixelProcessor.primaryExecutor.submit(flatTask);
			while (!flatTask.isDone())
				try {Thread.sleep(1);} catch (InterruptedException e) {flatTask.cancel(true); flatTask.removePropertyChangeListener(flatTask); flatTask = null; return null;}

			Object[][] flatAnalysisResult = null;
			// The task is already done, so get does not block. A failure or cancellation inside it
			// cancels this worker, and the isCancelled check below returns before the null result
			// is read.
			try {flatAnalysisResult = (Object[][]) flatTask.get();}
			catch (InterruptedException ignore) {cancel(true);}
			catch (ExecutionException e) {ModuleErrorDialog.showModuleError(e, new String("AnalyseFlatTask")); cancel(true);}
			catch (CancellationException ignore) {cancel(true);}

			if (isCancelled()) return null;

			flatTask.removePropertyChangeListener(flatTask); flatTask = null;

			// Row 0 of the flat result holds one centre per channel and row 1 one sigma; both are
			// unboxed from Double, and row 0's length fixes the channel count.
			final int channels = flatAnalysisResult[0].length;
			double flatCentres[] = new double[channels];
			double flatSigmas[] = new double[channels];
			for (int i = 0; i < channels; ++i)
			{
				flatCentres[i] = (double) flatAnalysisResult[0][i];
				flatSigmas[i] = (double) flatAnalysisResult[1][i];
			}


			// Two-by-two layouts go here; strings naming the 6x6 layouts take the else branch.
			if (!bayerPattern.contains("GGGG") && !bayerPattern.contains("GBRGGBGR"))
			{
				//  ----------------------  Border Margins  ------------------------
				int seed[] = (int[]) params[15];

				// Left and top margins are rounded up to an even number so each cell origin keeps
				// the same pattern phase as pixel (0,0), which the offsets below assume. For
				// example, a left margin of 5 becomes 6. The right and bottom margins only trim
				// the extent.
				int leftLimit = seed[0];
				if (leftLimit % 2 != 0) leftLimit = leftLimit + (2 - (leftLimit % 2));
				int rightLimit = seed[1];
				int topLimit = seed[2];
				if (topLimit % 2 != 0) topLimit = topLimit + (2 - (topLimit % 2));
				int bottomLimit = seed[3];
				seed = null;

				// A floor of 4 on every margin keeps each read inside the frame, because no read
				// lies more than one row and one column past its cell origin.
				if (leftLimit < 4) leftLimit = 4;
				if (rightLimit < 4) rightLimit = 4;
				if (topLimit < 4) topLimit = 4;
				if (bottomLimit < 4) bottomLimit = 4;

				// Rows 0 to 3 are R, G1, G2 and B.
				flatNoisePair = new Object[4][5];

				final int frameWidth = ((BufferedImage) params[1]).getWidth();
				final int frameHeight = ((BufferedImage) params[1]).getHeight();

				int R00, R10, R01, R11;
				R00 = R10 = R01 = R11 = 0;
				// Offsets are chosen per pattern so redPixels always gets red, firstGreenPixels and
				// secondGreenPixels the two greens and bluePixels blue. For example, RGGB has red at
				// the cell origin and blue at frameWidth+1.
				switch (bayerPattern)
				{
					case "RGGB":  R00 = 0; R10 = 1; R01 = frameWidth; R11 = frameWidth+1; break;
					case "GBRG":  R00 = frameWidth; R10 = frameWidth+1; R01 = 0; R11 = 1; break;
					case "BGGR":  R00 = frameWidth+1; R10 = frameWidth; R01 = 1; R11 = 0; break;
					case "GRBG":  R00 = 1; R10 = 0; R01 = frameWidth+1; R11 = frameWidth; break;
				}
				
				int bayerRedChannelPixels = 0;
				// The usable area is trimmed to even sizes so it holds whole cells. Frame width
				// 101 with margins 4 and 4 gives 93, which is trimmed to 92, giving 46 cells
				// across.
				int heightBounds = frameHeight - bottomLimit - topLimit;
				int widthBounds = frameWidth - rightLimit - leftLimit;
				if (heightBounds%2 != 0) {heightBounds = heightBounds-1;}
				if (widthBounds%2 != 0) {widthBounds = widthBounds-1;}

				// Channel 0 is loaded into one row-major array in which pixel (x, y) sits at x +
				// y*frameWidth, the indexing every offset relies on.
				float fPixels[] = new float[frameWidth*frameHeight];

				Future<?> futReadFits = AstroPixelProcessor.primaryExecutor.submit(new FloatChannelLoader(0, fPixels, params));

				try
				{
					futReadFits.get();
				}
				catch (InterruptedException | CancellationException ignore)
				{
					// Here a failure sets the current thread's interrupt flag instead of
					// cancelling the worker. The check below then cancels the load and returns
					// null, and isInterrupted leaves the flag set.
					Thread.currentThread().interrupt();
				}
				catch (ExecutionException e)
				{
					ModuleErrorDialog.showModuleError(e, "LoadImageChannelToOneDFloatArray");
					Thread.currentThread().interrupt();
				}

				if (Thread.currentThread().isInterrupted())
				{
					futReadFits.cancel(true);
					return null;
				}

				futReadFits = null;



				// The first pass only counts cells, one per 2x2 block, to size the four planes;
				// the total is (widthBounds/2)*(heightBounds/2).
				for (int j = topLimit, h = topLimit + heightBounds; j < h; j += 2)
				{
					int offsetY = frameWidth * j;

					for (int i = leftLimit, w = leftLimit + widthBounds; i < w; i += 2)
					{
						int luminanceIndex = i+offsetY;
						bayerRedChannelPixels++;
					}
				}
				float redPixels[] = new float[bayerRedChannelPixels];
				float firstGreenPixels[] = new float[bayerRedChannelPixels];
				float secondGreenPixels[] = new float[bayerRedChannelPixels];
				float bluePixels[] = new float[bayerRedChannelPixels];
				int counter = 0;

				// The second pass walks the same cells in the same row-major order, so counter
				// ends exactly at the planes' length.
				for (int j = topLimit, h = topLimit + heightBounds; j < h; j += 2)
				{
					int offsetY = frameWidth * j;

					for (int i = leftLimit, w = leftLimit + widthBounds; i < w; i += 2)
					{
						int luminanceIndex = i+offsetY;
						int P00 = luminanceIndex+R00;
						int P10 = luminanceIndex+R10;
						int P01 = luminanceIndex+R01;
						int P11 = luminanceIndex+R11;

						redPixels[counter] = fPixels[P00];
						firstGreenPixels[counter] = fPixels[P10];
						secondGreenPixels[counter] = fPixels[P01];
						bluePixels[counter] = fPixels[P11];
						counter++;
					}
				}

				// Drops the full-frame array before the noise estimates; only the four planes are
				// used from here on.
				fPixels = null;


				Object[] objectGridNoise;

				// Each plane is described as a widthBounds/2 by heightBounds/2 image, whose size
				// equals its sample count. Element 0 of the estimator's result is a double array,
				// and its first value becomes that plane's noise.
				Future<?> futResult = AstroPixelProcessor.primaryExecutor.submit(new GaussianNoiseEstimator(null, redPixels, widthBounds / 2, heightBounds / 2, true));

				try
				{
					objectGridNoise = (Object[]) futResult.get();
				}
				catch (InterruptedException | CancellationException ignore)
				{
					// An interruption or cancellation of the estimate cancels this whole worker.
					// The isCancelled check below then returns null before the missing result is
					// used.
					objectGridNoise = null; cancel(true);
				}
				catch (ExecutionException e)
				{
					objectGridNoise = null;
					ModuleErrorDialog.showModuleError(e, new String("MultiResolutionSupportGaussianNoiseEstimateWorker")); cancel(true);
				}

				futResult = null; redPixels = null;

				if (isCancelled()) return null;

				// A plane is a single channel, so only the first noise value is read.
				double[] arrayGridNoise = (double[]) objectGridNoise[0]; objectGridNoise = null;


				// Embed the calculated values.
				flatNoisePair[0][0] = flatCentres[0];
				// Red is paired with flat channel 0.
				flatNoisePair[0][1] = flatSigmas[0];
				flatNoisePair[0][2] = arrayGridNoise[0];
				flatNoisePair[0][3] = "-R";

				arrayGridNoise = null;
				


				// The first green plane is paired with flat channel 1.
				futResult = AstroPixelProcessor.primaryExecutor.submit(new GaussianNoiseEstimator(null, firstGreenPixels, widthBounds / 2, heightBounds / 2, true));

				try
				{
					objectGridNoise = (Object[]) futResult.get();
				}
				catch (InterruptedException | CancellationException ignore)
				{
					objectGridNoise = null; cancel(true);
				}
				catch (ExecutionException e)
				{
					objectGridNoise = null;
					ModuleErrorDialog.showModuleError(e, new String("MultiResolutionSupportGaussianNoiseEstimateWorker")); cancel(true);
				}

				futResult = null; firstGreenPixels = null;

				if (isCancelled()) return null;

				arrayGridNoise = (double[]) objectGridNoise[0]; objectGridNoise = null;


				// Embed the calculated values.
				flatNoisePair[1][0] = flatCentres[1];
				flatNoisePair[1][1] = flatSigmas[1];
				flatNoisePair[1][2] = arrayGridNoise[0];
				flatNoisePair[1][3] = "-G1";

				arrayGridNoise = null;



				// secondGreenPixels holds the second green. Its row reuses channel 1's flat centre and
				// sigma, the same as G1, while channel 2 goes to blue.
				futResult = AstroPixelProcessor.primaryExecutor.submit(new GaussianNoiseEstimator(null, secondGreenPixels, widthBounds / 2, heightBounds / 2, true));

				try
				{
					objectGridNoise = (Object[]) futResult.get();
				}
				catch (InterruptedException | CancellationException ignore)
				{
					objectGridNoise = null; cancel(true);
				}
				catch (ExecutionException e)
				{
					objectGridNoise = null;
					ModuleErrorDialog.showModuleError(e, new String("MultiResolutionSupportGaussianNoiseEstimateWorker")); cancel(true);
				}

				futResult = null; secondGreenPixels = null;

				if (isCancelled()) return null;

				arrayGridNoise = (double[]) objectGridNoise[0]; objectGridNoise = null;


				// Embed the calculated values.
				flatNoisePair[2][0] = flatCentres[1];
				flatNoisePair[2][1] = flatSigmas[1];
				flatNoisePair[2][2] = arrayGridNoise[0];
				flatNoisePair[2][3] = "-G2";

				arrayGridNoise = null;



				// Blue is paired with flat channel 2, so the flat result must have at least three
				// channels on this path.
				futResult = AstroPixelProcessor.primaryExecutor.submit(new GaussianNoiseEstimator(null, bluePixels, widthBounds / 2, heightBounds / 2, true));

				try
				{
					objectGridNoise = (Object[]) futResult.get();
				}
				catch (InterruptedException | CancellationException ignore)
				{
					objectGridNoise = null; cancel(true);
				}
				catch (ExecutionException e)
				{
					objectGridNoise = null;
					ModuleErrorDialog.showModuleError(e, new String("MultiResolutionSupportGaussianNoiseEstimateWorker")); cancel(true);
				}

				futResult = null; bluePixels = null;

				if (isCancelled()) return null;

				arrayGridNoise = (double[]) objectGridNoise[0]; objectGridNoise = null;


				// Embed the calculated values.
				flatNoisePair[3][0] = flatCentres[2];
				flatNoisePair[3][1] = flatSigmas[2];
				flatNoisePair[3][2] = arrayGridNoise[0];
				flatNoisePair[3][3] = "-B";

				arrayGridNoise = null;
			}
			else if (bayerPattern.contains("GGGG") || bayerPattern.contains("GBRGGBGR"))
			{
				// Left and top margins are rounded up to a multiple of 6 so cell origins keep the
				// pattern phase of pixel (0,0). For example, a top margin of 13 becomes 18. Every
				// margin is then raised to at least 12.
				int seed[] = (int[]) params[15];

				int leftLimit = seed[0];
				if (leftLimit % 6 != 0) leftLimit = leftLimit + (6 - (leftLimit % 6));
				int rightLimit = seed[1];
				int topLimit = seed[2];
				if (topLimit % 6 != 0) topLimit = topLimit + (6 - (topLimit % 6));
				int bottomLimit = seed[3];
				seed = null;

				if (leftLimit < 12) leftLimit = 12;
				if (rightLimit < 12) rightLimit = 12;
				if (topLimit < 12) topLimit = 12;
				if (bottomLimit < 12) bottomLimit = 12;

				// Rows 0 to 2 are R, G and B, with all twenty greens of a cell pooled into one
				// plane.
				flatNoisePair = new Object[3][5];

				final int frameWidth = ((BufferedImage) params[1]).getWidth();
				final int frameHeight = ((BufferedImage) params[1]).getHeight();

				// Offsets of the 8 red, 20 green and 8 blue pixels inside one 6x6 pattern cell
				int R00, R10, R20, R30, R01, R11, R21, R31, G00, G10, G20, G30, G01, G11, G21, G31, G02, G12,
					G22, G32, G03, G13, G23, G33, G04, G14, G24, G34, B00, B10, B20, B30, B01, B11, B21, B31;
				R00 = R10 = R20 = R30 = R01 = R11 = R21 = R31 = G00 = G10 = G20 = G30 = G01 = G11 = G21 = G31 = G02 = G12 =
				G22 = G32 = G03 = G13 = G23 = G33 = G04 = G14 = G24 = G34 = B00 = B10 = B20 = B30 = B01 = B11 = B21 = B31 = 0;
				// Each offset is a column from 0 to 5 plus a row from 0 to 5 times frameWidth
				// within the cell. Only these three exact strings set the offsets. Any other
				// string reaching this branch leaves every offset at 0, so all 36 reads in a cell
				// take its top-left pixel.
				if ( bayerPattern.equals("RBGGGGBRGGGGRBGG") )
				{
					G00 = 4+5*frameWidth; G10 = 5*frameWidth; G20 = 1+5*frameWidth; G30 = 3+5*frameWidth; G01 = 5; G11 = 2; G21 = 4+1*frameWidth; G31 = 1*frameWidth;
					G02 = 1+1*frameWidth; G12 = 3+1*frameWidth; G22 = 4+2*frameWidth; G32 = 2*frameWidth; G03 = 1+2*frameWidth; G13 = 3+2*frameWidth; G23 = 5+3*frameWidth; G33 = 2+3*frameWidth;
					G04 = 4+4*frameWidth; G14 = 4*frameWidth; G24 = 1+4*frameWidth; G34 = 3+4*frameWidth;
					R00 = 2+5*frameWidth; R10 = 4; R20 = 0; R30 = 2+1*frameWidth; R01 = 5+2*frameWidth; R11 = 1+3*frameWidth; R21 = 3+3*frameWidth; R31 = 5+4*frameWidth;
					B00 = 5+5*frameWidth; B10 = 1; B20 = 3; B30 = 5+1*frameWidth; B01 = 2+2*frameWidth; B11 = 4+3*frameWidth; B21 = 3*frameWidth; B31 = 2+4*frameWidth;
				}
				else if ( bayerPattern.equals("GBRGGBGRBGGRGBRG") )
				{
					G00 = 0; G10 = 2; G20 = 3; G30 = 5; G01 = 1+1*frameWidth; G11 = 4+1*frameWidth; G21 = 0+2*frameWidth; G31 = 2+2*frameWidth;
					G02 = 3+2*frameWidth; G12 = 5+2*frameWidth; G22 = 0+3*frameWidth; G32 = 2+3*frameWidth; G03 = 3+3*frameWidth; G13 = 5+3*frameWidth; G23 = 1+4*frameWidth; G33 = 4+4*frameWidth;
					G04 = 0+5*frameWidth; G14 = 2+5*frameWidth; G24 = 3+5*frameWidth; G34 = 5+5*frameWidth;
					R00 = 4; R10 = 1*frameWidth; R20 = 2+1*frameWidth; R30 = 4+2*frameWidth; R01 = 1+3*frameWidth; R11 = 3+4*frameWidth; R21 = 5+4*frameWidth; R31 = 1+5*frameWidth;
					B00 = 1; B10 = 3+1*frameWidth; B20 = 5+1*frameWidth; B30 = 1+2*frameWidth; B01 = 4+3*frameWidth; B11 = 0+4*frameWidth; B21 = 2+4*frameWidth; B31 = 4+5*frameWidth;
				}
				else if ( bayerPattern.equals("GGGGBRGGGGRBGGGG") )
				{
					G00 = 4+4*frameWidth; G10 = 4*frameWidth; G20 = 1+4*frameWidth; G30 = 3+4*frameWidth; G01 = 5+5*frameWidth; G11 = 2+5*frameWidth; G21 = 4; G31 = 0;
					G02 = 1; G12 = 3; G22 = 4+1*frameWidth; G32 = 1*frameWidth; G03 = 1+1*frameWidth; G13 = 3+1*frameWidth; G23 = 5+2*frameWidth; G33 = 2+2*frameWidth;
					G04 = 4+3*frameWidth; G14 = 3*frameWidth; G24 = 1+3*frameWidth; G34 = 3+3*frameWidth;
					R00 = 2+4*frameWidth; R10 = 4+5*frameWidth; R20 = 5*frameWidth; R30 = 2; R01 = 5+1*frameWidth; R11 = 1+2*frameWidth; R21 = 3+2*frameWidth; R31 = 5+3*frameWidth;
					B00 = 5+4*frameWidth; B10 = 1+5*frameWidth; B20 = 3+5*frameWidth; B30 = 5; B01 = 2+1*frameWidth; B11 = 4+2*frameWidth; B21 = 2*frameWidth; B31 = 2+3*frameWidth;
				}

				// The usable area is cut down to whole 6x6 cells. A width of 1000 with margins 12
				// and 12 gives 976, which is trimmed to 972, giving 162 cells across.
				final int heightBounds = frameHeight - bottomLimit - topLimit;
				final int widthBounds = frameWidth - rightLimit - leftLimit;
				final int finalHeightBounds;
				final int finalWidthBounds;
				if (heightBounds%6 == 0) finalHeightBounds = heightBounds; else finalHeightBounds = heightBounds-(heightBounds%6);
				if (widthBounds%6 == 0) finalWidthBounds = widthBounds; else finalWidthBounds = widthBounds-(widthBounds%6);

				float fPixels[] = new float[frameWidth*frameHeight];

				// Loads channel 0 as a row-major float array and handles failures the same way as
				// the 2x2 path.
				Future<?> futReadFits = AstroPixelProcessor.primaryExecutor.submit(new FloatChannelLoader(0, fPixels, params));

				try
				{
					futReadFits.get();
				}
				catch (InterruptedException | CancellationException ignore)
				{
					Thread.currentThread().interrupt();
				}
				catch (ExecutionException e)
				{
					ModuleErrorDialog.showModuleError(e, "LoadImageChannelToOneDFloatArray");
					Thread.currentThread().interrupt();
				}

				if (Thread.currentThread().isInterrupted())
				{
					futReadFits.cancel(true); return null;
				}
				else
				{
					futReadFits = null;
				}



				int bayerRedChannelPixels = 0;
				int bayerGreenChannelPixels = 0;
				int bayerBlueChannelPixels = 0;

				// Counts 8 red, 20 green and 8 blue samples per cell to match the offset sets. For
				// example, 162 by 162 cells give 209952 red samples.
				for (int j = topLimit, h = topLimit + finalHeightBounds; j < h; j += 6)
				{
					final int offsetY = frameWidth * j;

					for (int i = leftLimit, w = leftLimit + finalWidthBounds; i < w; i += 6)
					{
						final int luminanceIndex = i + offsetY;
						bayerRedChannelPixels = bayerRedChannelPixels + 8;
						bayerGreenChannelPixels = bayerGreenChannelPixels + 20;
						bayerBlueChannelPixels = bayerBlueChannelPixels + 8;
					}
				}

				float fixerRed[] = new float[bayerRedChannelPixels];
				float fixerGreen[] = new float[bayerGreenChannelPixels];
				float fixerBlue[] = new float[bayerBlueChannelPixels];

				int counterR = 0;
				int counterG = 0;
				int counterB = 0;

				// Fills the three planes cell by cell in row-major order. Within a cell, samples
				// follow the fixed offset order rather than image order.
				for (int j = topLimit, h = topLimit + finalHeightBounds; j < h; j += 6)
				{
					final int offsetY = frameWidth * j;

					for (int i = leftLimit, w = leftLimit + finalWidthBounds; i < w; i += 6)
					{
						final int luminanceIndex = i + offsetY;
						final int R0p0 = luminanceIndex + R00;
						final int R1p0 = luminanceIndex + R10;
						final int R2p0 = luminanceIndex + R20;
						final int R3p0 = luminanceIndex + R30;
						final int R0p1 = luminanceIndex + R01;
						final int R1p1 = luminanceIndex + R11;
						final int R2p1 = luminanceIndex + R21;
						final int R3p1 = luminanceIndex + R31;
						final int G0p0 = luminanceIndex + G00;
						final int G1p0 = luminanceIndex + G10;
						final int G2p0 = luminanceIndex + G20;
						final int G3p0 = luminanceIndex + G30;
						final int G0p1 = luminanceIndex + G01;
						final int G1p1 = luminanceIndex + G11;
						final int G2p1 = luminanceIndex + G21;
						final int G3p1 = luminanceIndex + G31;
						final int G0p2 = luminanceIndex + G02;
						final int G1p2 = luminanceIndex + G12;
						final int G2p2 = luminanceIndex + G22;
						final int G3p2 = luminanceIndex + G32;
						final int G0p3 = luminanceIndex + G03;
						final int G1p3 = luminanceIndex + G13;
						final int G2p3 = luminanceIndex + G23;
						final int G3p3 = luminanceIndex + G33;
						final int G0p4 = luminanceIndex + G04;
						final int G1p4 = luminanceIndex + G14;
						final int G2p4 = luminanceIndex + G24;
						final int G3p4 = luminanceIndex + G34;
						final int B0p0 = luminanceIndex + B00;
						final int B1p0 = luminanceIndex + B10;
						final int B2p0 = luminanceIndex + B20;
						final int B3p0 = luminanceIndex + B30;
						final int B0p1 = luminanceIndex + B01;
						final int B1p1 = luminanceIndex + B11;
						final int B2p1 = luminanceIndex + B21;
						final int B3p1 = luminanceIndex + B31;

						fixerRed[counterR++] = fPixels[R0p0];
						fixerRed[counterR++] = fPixels[R1p0];
						fixerRed[counterR++] = fPixels[R2p0];
						fixerRed[counterR++] = fPixels[R3p0];
						fixerRed[counterR++] = fPixels[R0p1];
						fixerRed[counterR++] = fPixels[R1p1];
						fixerRed[counterR++] = fPixels[R2p1];
						fixerRed[counterR++] = fPixels[R3p1];

						fixerGreen[counterG++] = fPixels[G0p0];
						fixerGreen[counterG++] = fPixels[G1p0];
						fixerGreen[counterG++] = fPixels[G2p0];
						fixerGreen[counterG++] = fPixels[G3p0];
						fixerGreen[counterG++] = fPixels[G0p1];
						fixerGreen[counterG++] = fPixels[G1p1];
						fixerGreen[counterG++] = fPixels[G2p1];
						fixerGreen[counterG++] = fPixels[G3p1];
						fixerGreen[counterG++] = fPixels[G0p2];
						fixerGreen[counterG++] = fPixels[G1p2];
						fixerGreen[counterG++] = fPixels[G2p2];
						fixerGreen[counterG++] = fPixels[G3p2];
						fixerGreen[counterG++] = fPixels[G0p3];
						fixerGreen[counterG++] = fPixels[G1p3];
						fixerGreen[counterG++] = fPixels[G2p3];
						fixerGreen[counterG++] = fPixels[G3p3];
						fixerGreen[counterG++] = fPixels[G0p4];
						fixerGreen[counterG++] = fPixels[G1p4];
						fixerGreen[counterG++] = fPixels[G2p4];
						fixerGreen[counterG++] = fPixels[G3p4];

						fixerBlue[counterB++] = fPixels[B0p0];
						fixerBlue[counterB++] = fPixels[B1p0];
						fixerBlue[counterB++] = fPixels[B2p0];
						fixerBlue[counterB++] = fPixels[B3p0];
						fixerBlue[counterB++] = fPixels[B0p1];
						fixerBlue[counterB++] = fPixels[B1p1];
						fixerBlue[counterB++] = fPixels[B2p1];
						fixerBlue[counterB++] = fPixels[B3p1];
					}
				}

				Future<?> futResult;



				// Red's grid is sized so its area roughly equals the sample count. A cell has 36
				// pixels and 8 red samples, so each side is divided by sqrt(36/8) = sqrt(4.5). A
				// 972 by 972 area gives a 458 by 458 grid of 209764 cells, slightly under the
				// 209952 samples because of flooring.
				int gridWidth = (int) Math.floor(finalWidthBounds / Math.sqrt(4.5));
				int gridHeight = (int) Math.floor(finalHeightBounds / Math.sqrt(4.5));
				futResult = null;

				futResult = AstroPixelProcessor.primaryExecutor.submit(new GaussianNoiseEstimator(null, fixerRed, gridWidth, gridHeight, true));
				Object[] objectGridNoise = null;

				try
				{
					objectGridNoise = (Object[]) futResult.get();
				}
				catch (InterruptedException | CancellationException ignore)
				{
					objectGridNoise = null; cancel(true);
				}
				catch (ExecutionException e)
				{
					objectGridNoise = null;
					ModuleErrorDialog.showModuleError(e, new String("MultiResolutionSupportGaussianNoiseEstimateWorker")); cancel(true);
				}

				futResult = null; fixerRed = null;

				if (isCancelled()) return null;

				double[] arrayGridNoise = (double[]) objectGridNoise[0]; objectGridNoise = null;


				// Embed the calculated values.
				flatNoisePair[0][0] = flatCentres[0];
				flatNoisePair[0][1] = flatSigmas[0];
				flatNoisePair[0][2] = arrayGridNoise[0];
				flatNoisePair[0][3] = "-R";

				arrayGridNoise = null;




				// Green has 20 of every 36 pixels, so each side is divided by sqrt(1.8). A side of
				// 972 becomes 724.
				gridWidth = (int) Math.floor(finalWidthBounds / Math.sqrt(1.8));
				gridHeight = (int) Math.floor(finalHeightBounds / Math.sqrt(1.8));

				futResult = AstroPixelProcessor.primaryExecutor.submit(new GaussianNoiseEstimator(null, fixerGreen, gridWidth, gridHeight, true));
				objectGridNoise = null;

				try
				{
					objectGridNoise = (Object[]) futResult.get();
				}
				catch (InterruptedException | CancellationException ignore)
				{
					objectGridNoise = null; cancel(true);
				}
				catch (ExecutionException e)
				{
					objectGridNoise = null;
					ModuleErrorDialog.showModuleError(e, new String("MultiResolutionSupportGaussianNoiseEstimateWorker")); cancel(true);
				}

				futResult = null; fixerGreen = null;

				if (isCancelled()) return null;

				arrayGridNoise = (double[]) objectGridNoise[0]; objectGridNoise = null;


				// Embed the calculated values.
				flatNoisePair[1][0] = flatCentres[1];
				flatNoisePair[1][1] = flatSigmas[1];
				flatNoisePair[1][2] = arrayGridNoise[0];
				flatNoisePair[1][3] = "-G";

				arrayGridNoise = null;



				// Blue has the same 8-of-36 share as red, so it reuses the sqrt(4.5) divisor.
				gridWidth = (int) Math.floor(finalWidthBounds / Math.sqrt(4.5));
				gridHeight = (int) Math.floor(finalHeightBounds / Math.sqrt(4.5));

				futResult = AstroPixelProcessor.primaryExecutor.submit(new GaussianNoiseEstimator(null, fixerBlue, gridWidth, gridHeight, true));
				objectGridNoise = null;

				try
				{
					objectGridNoise = (Object[]) futResult.get();
				}
				catch (InterruptedException | CancellationException ignore)
				{
					objectGridNoise = null; cancel(true);
				}
				catch (ExecutionException e)
				{
					objectGridNoise = null;
					ModuleErrorDialog.showModuleError(e, new String("MultiResolutionSupportGaussianNoiseEstimateWorker")); cancel(true);
				}

				futResult = null; fixerBlue = null;

				if (isCancelled()) return null;

				arrayGridNoise = (double[]) objectGridNoise[0]; objectGridNoise = null;


				// Embed the calculated values.
				flatNoisePair[2][0] = flatCentres[2];
				flatNoisePair[2][1] = flatSigmas[2];
				flatNoisePair[2][2] = arrayGridNoise[0];
				flatNoisePair[2][3] = "-B";

				arrayGridNoise = null;
			}
		}
		else if (mode.equals("no"))
		{
			final int frameWidth = ((BufferedImage) params[1]).getWidth();
			final int frameHeight = ((BufferedImage) params[1]).getHeight();
			// Mode "no" treats each raster band as a channel, giving one result row per band.
			final int samples = ((BufferedImage) params[1]).getRaster().getNumBands();
			flatNoisePair = new Object[samples][5];

			FlatFieldWorker flatTask = new FlatFieldWorker(params, mode, bayerPattern);
			flatTask.addPropertyChangeListener(flatTask);
			AstroPixelProcessor.primaryExecutor.submit(flatTask);
			while (!flatTask.isDone())
				try {Thread.sleep(1);} catch (InterruptedException e) {flatTask.cancel(true); flatTask.removePropertyChangeListener(flatTask); flatTask = null; return null;}

			Object[][] flatResult = null;
			try {flatResult = (Object[][]) flatTask.get();}
			catch (InterruptedException ignore) {cancel(true);}
			catch (ExecutionException e) {ModuleErrorDialog.showModuleError(e, new String("AnalyseFlatTask")); cancel(true);}
			catch (CancellationException ignore) {cancel(true);}

			if (isCancelled()) return null;

			flatTask.removePropertyChangeListener(flatTask); flatTask = null;

			final double[] flatCentres = new double[samples];
			final double[] flatSigmas = new double[samples];
			for (int i = 0; i < samples; ++i)
			{
				// Both rows of the flat result must hold at least one value per band.
				flatCentres[i] = (double) flatResult[0][i];
				flatSigmas[i] = (double) flatResult[1][i];
			}
			flatResult = null;


			if (isCancelled()) return null;
			

			
			// This estimator receives the parameter array instead of a pixel plane, along with the
			// full frame size. Element 0 of its result must hold one noise value per band.
			Future<?> futResult = AstroPixelProcessor.primaryExecutor.submit(new GaussianNoiseEstimator(params, null, frameWidth, frameHeight, true));
			Object[] objectGridNoise = null;

			try
			{
				objectGridNoise = (Object[]) futResult.get();
			}
			catch (InterruptedException | CancellationException ignore)
			{
				objectGridNoise = null; cancel(true);
			}
			catch (ExecutionException e)
			{
				objectGridNoise = null;
				ModuleErrorDialog.showModuleError(e, new String("MultiResolutionSupportGaussianNoiseEstimateWorker")); cancel(true);
			}

			futResult = null;

			if (isCancelled()) return null;

			double[] noiseCells = (double[]) objectGridNoise[0]; objectGridNoise = null;

			// Embed the calculated values.
			for (int i = 0; i < samples; ++i)
			{
				flatNoisePair[i][0] = flatCentres[i];
				flatNoisePair[i][1] = flatSigmas[i];
				flatNoisePair[i][2] = noiseCells[i];
				// The suffix is empty for one band and -R, -G, -B for three bands; any other band
				// count leaves column 3 null.
				if (samples == 1)
					flatNoisePair[i][3] = "";
				else if (samples == 3)
				{
					if (i == 0)
						flatNoisePair[i][3] = "-R";
					else if (i == 1)
						flatNoisePair[i][3] = "-G";
					else if (i == 2)
						flatNoisePair[i][3] = "-B";
				}
			}

		}


		// Progress reaches 100 only when the run finishes uncancelled, including when an unknown
		// mode leaves the result null.
		if (isCancelled()) return null; else setProgress(100);

		return flatNoisePair;

	}


	/**
	 * Runs on the Swing event thread after doInBackground ends. get rethrows any exception thrown
	 * by analyse, which is then shown in an error dialog; cancellation and interruption are
	 * ignored. The input fields are released whether or not the run succeeded.
	 */
	@Override
	public void done()
	{
		try
		{
			get();
		}
		catch (InterruptedException ignore){}
		catch (ExecutionException e) {ModuleErrorDialog.showModuleError(e, new String("MasterFlatFrameAnalyser"));}
		catch (CancellationException ignore){}


		params = null;
		mode = null;
		bayerPattern = null;

	}

	/**
	 * A null return means the run was cancelled, a sub-task failed, or the mode was not
	 * recognised.
	 */
	@Override
	protected Object[][] doInBackground()
	{
		return analyse();
	}

}
