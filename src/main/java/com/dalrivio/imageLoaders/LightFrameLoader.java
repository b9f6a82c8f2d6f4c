/*
 * Loads an image file as a light frame, fills a shared settings array with the image and its frame
 * details, and runs it through calibration and background processing before handing it to
 * prepareTask. Multi-band images, and any image when no mask is set, are calibrated and then
 * normalized or neutralized directly. Single-band images with a mask are first turned into a
 * three-band raster by CFA pattern, calibrated and normalized in that form, then rebuilt as a CFA
 * image. Each stage is submitted to the primary executor and awaited before the next starts. Any
 * stage that fails sets the failed flag and makes compute return null.
 */
package com.dalrivio.imageLoaders;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.calibration.BackgroundNeutralizer;
import com.dalrivio.dataCalibration.LightFrameCalibrator;
import com.dalrivio.backgroundAnalysis.ImageNormalizer;
import com.dalrivio.demosaic.CfaImageCreator;
import com.dalrivio.demosaic.MonochromeCfaToThreeBandedRasterWorker;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.exceptionHandlers.WarningDialog;
import com.dalrivio.frameDetails.FrameDetailsLoader;
import com.dalrivio.statistics.Statistics;
import com.dalrivio.tools.RasterImageFactory;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.imageio.ImageIO;
import javax.swing.JTextArea;

public class LightFrameLoader extends ImageLoadTask2
{
	/**
	 * Passes every argument unchanged to the superclass, which holds the fields and settings array
	 * that compute reads.
	 */
	public LightFrameLoader(File inputFile, double kernelWidth, double kernelHeight, double exposureSeconds, boolean hasDarkFlat, String bayerOffset, String target, boolean hasFlatFrame, boolean hasCosmeticFile, boolean debayer, File biasMaster, String biasMasterName, boolean hasBias, File darkMaster, String darkMasterName, boolean hasDarkMaster, File flatMaster, String flatMasterName, boolean hasFlatMaster, File outputFile, String outputFileNamePreSuffix, boolean saveOutputImage, Object[][][] frameTable, int binning, Object[] debayerSettings, String ditherAlgorithm, String ditherAlgSetting, boolean isLinear, boolean normalize, boolean applyCosmetic, double modularityReduction, double autoNoiseReduction, String stretch, boolean isActive, String frameName, String noiseSigmas, String alignCheck, String alignSigmas, String alignReject, boolean hardBoolean, double edgeTrimHeight, String cosmeticSigmas, boolean useCosmeticSigma, double[] flatScales, boolean showConsoleAndStatistics, double[][] minima_means_maxima, double[][] rgbHistogramData, boolean disablePreviewFlip, double scaleBoxesToNinthRadians, boolean doNotApplyNearestAsCosmeticHotPixels, double nearestAsCosmeticMaxHotPixelThreshold, boolean pollReportPixelData, double autoLevelSingleChannel, boolean autoLevelThresholdPadding) 
	{
		super(inputFile, kernelWidth, kernelHeight, exposureSeconds, hasDarkFlat, bayerOffset, target, hasFlatFrame, hasCosmeticFile, debayer, biasMaster, biasMasterName, hasBias, darkMaster, darkMasterName, hasDarkMaster, flatMaster, flatMasterName, hasFlatMaster, outputFile, outputFileNamePreSuffix, saveOutputImage, frameTable, binning, debayerSettings, ditherAlgorithm, ditherAlgSetting, isLinear, normalize, applyCosmetic, modularityReduction, autoNoiseReduction, stretch, isActive, frameName, noiseSigmas, alignCheck, alignSigmas, alignReject, hardBoolean, edgeTrimHeight, cosmeticSigmas, useCosmeticSigma, flatScales, showConsoleAndStatistics, minima_means_maxima, rgbHistogramData, disablePreviewFlip, scaleBoxesToNinthRadians, doNotApplyNearestAsCosmeticHotPixels, nearestAsCosmeticMaxHotPixelThreshold, pollReportPixelData, autoLevelSingleChannel, autoLevelThresholdPadding);
	}

	// Reports the new progress value only when it changed and the global throttle allows an update.
	private int gateProgress(int progressValue, int previousValue)
	{
		if(progressValue != previousValue && AstroPixelProcessor.progressThrottle.allowUpdate())
		{
			progress.setProgress(progressValue);
			return progressValue;
		}
		// When throttled, the old value is returned, so the caller offers the same progress value
		// again on its next call instead of treating it as already shown.
		return previousValue;
	}

	@Override
	public Object[] compute()
	{
		LightFrameCalibrator lightFrameCalibrator;
		ImageNormalizer imageNormalizer;
		BackgroundNeutralizer backgroundNeutralizer;
		MonochromeCfaToThreeBandedRasterWorker convertMonochromeCFAToThreeBandedRaster;
		CfaImageCreator rasterCFAImage;
		Future neutralizerFuture;
		Future lightFrameCalibratorFuture;
		int progressValue;
		// Progress starts at 5 and only moves forward through fixed stage marks: 70 or 74 after
		// calibration, 87 or 88 after background work, and 100 at the end.
		int previousValue = 5;
		progress.setProgress(previousValue);
		// A task already marked failed does no file access at all.
		if(isFailed()) return null;
		settings[16] = inputFile;
		// Frame details go into fixed settings slots: preview info 0, channel count 2, exposure
		// 17, gain 18, camera make 19, model 20, dimensions 21, compressed flag 22. The loader is
		// then reset and dropped.
		FrameDetailsLoader imageLoader = new FrameDetailsLoader();
		imageLoader.loadFrameDetails(inputFile, "PNG image");
		settings[0] = imageLoader.getPreviewInfo();
		settings[2] = imageLoader.getChannelCount();
		settings[17] = imageLoader.getExposure();
		settings[18] = imageLoader.getGain();
		settings[19] = imageLoader.getCameraMake();
		settings[20] = imageLoader.getCameraModel();
		settings[21] = imageLoader.getDimensions();
		settings[22] = imageLoader.getCompressed();
		imageLoader.reset();
		imageLoader = null;
		try
		{
			// ImageIO.read returns null when no registered reader accepts the file. The swallowed
			// IOException leaves slot 1 unset, so both cases reach the null check below.
			settings[1] = ImageIO.read(inputFile);
		}
		catch(IOException ioe){}
		// An unreadable file leaves no image: the user is warned and the load fails.
		if(settings[1] == null)
		{
			new WarningDialog().showFileWarning(new JTextArea("This file can't be read as an image."), inputFile);
			setFailed(true);
			return null;
		}
		// The raster's band count, not the channel count read from frame details, chooses the
		// processing branch.
		int numberOfChannels = ((BufferedImage)settings[1]).getRaster().getNumBands(); 
		// Four-band images go through copyImage, and its returned array replaces settings before
		// any other slot is written.
		if(numberOfChannels == 4) settings = ImageLoadTask2.copyImage(settings);
		// Slot 23 takes the maximum sample value, measured after any four-band copy.
		settings[23] = Statistics.maxImageValue(settings);
		// Multi-band images, or any image with no mask, take this branch. The else branch below is
		// the exact complement, so exactly one of the two runs.
		if(numberOfChannels > 1 | !hasMask)
		{
			// Slot 15 holds four zeros both before calibration and after it.
			int[] ordinalValues = {0, 0, 0, 0};
			settings[15] = ordinalValues;
			// Calibration runs only if at least one of these options is on. Otherwise progress
			// jumps straight to 70.
			if(autoStretch | useCosmeticCorrection | saveOutput | debayer | sharpen | denoise | flip) 
			{
				// Gain and exposure come from slots 18 and 17, filled from frame details above,
				// and are read here as Double.
				lightFrameCalibrator = new LightFrameCalibrator(settings, biasFile, targetName, darkFile, filterName, outputFile, formatName, flatFile, binning, calibrated, weights, profileName, (Double)settings[18], (Double)settings[17], clipping, sharpen, rotationAngle, denoise, sharpenAmount, flip, scaleFactor, 1.0);
				lightFrameCalibratorFuture = AstroPixelProcessor.primaryExecutor.submit(lightFrameCalibrator);
				try
				{
					// Blocks until calibration ends. The Future's value is not used; only
					// completion or an exception matters here.
					lightFrameCalibratorFuture.get();
					// Scale factors are stored in slot 42 only when calibrated is set, and only
					// after calibration finished without an exception.
					if(calibrated) settings[42] = lightFrameCalibrator.getScaleFactors();
				}
				catch(InterruptedException | CancellationException ice)
				{
					setFailed(true);
				}
				catch(ExecutionException ee)
				{
					ModuleErrorDialog.showModuleError(ee, "LightFrameCalibration");
					setFailed(true);
				}
				lightFrameCalibratorFuture = null;
				lightFrameCalibrator = null;
				if(isFailed()) return null;
			}
			if(isFailed()) return null;
			progressValue = 70;
			previousValue = gateProgress(progressValue, previousValue);
			settings[15] = ordinalValues;
			lightFrameCalibrator = null;
			if(extraSettings != null )
			{
				// Uses extraSettings[3] as a Boolean and extraSettings[0] as an Object[][].
				// The normalizer's result replaces the whole settings array.
				imageNormalizer = new ImageNormalizer(settings, (Boolean)extraSettings[3], (Object[][])extraSettings[0], frameIndex, label, linear, false, null, null, 0, 0, 0.0);
				AstroPixelProcessor.primaryExecutor.submit(imageNormalizer);
				// Polls every millisecond instead of blocking in get, so progress can be forwarded
				// while the normalizer works.
				while(!imageNormalizer.isDone())
				{
					try
					{
						Thread.sleep(1);
					}
					catch(InterruptedException ie)
					{
						imageNormalizer.cancel(true);
						imageNormalizer = null;
						// An interrupt here cancels the normalizer and returns null without
						// setting the failed flag.
						return null;
					}
					progressValue = (int)(imageNormalizer.getProgress() * 0.17 + 70.0);
					previousValue = gateProgress(progressValue, previousValue);
				}
				try
				{
					settings = (Object[])imageNormalizer.get();
				}
				catch(InterruptedException ice)
				{
					setFailed(true);
				}
				catch(ExecutionException ee)
				{
					ModuleErrorDialog.showModuleError(ee, new String("ImageNormalizer"));
					setFailed(true);
				}
				catch(CancellationException ce)
				{
					setFailed(true);
				}
				imageNormalizer = null;
				if(isFailed()) return null;
			}
			else if(extraSettings == null & linear)
			{
				// Runs only for linear data when no extra settings are given. The neutralizer
				// works on the settings array passed to it and returns nothing that is kept.
				backgroundNeutralizer = new BackgroundNeutralizer(settings);
				neutralizerFuture = AstroPixelProcessor.primaryExecutor.submit(backgroundNeutralizer);
				while(!neutralizerFuture.isDone())
				{
					try
					{
						Thread.sleep(1);
					}
					catch(InterruptedException ie)
					{
						// Unlike the normalizer loop, an interrupt here only sets the failed flag;
						// the check just below then cancels the neutralizer and returns.
						setFailed(true);
					}
					if(this.isFailed())
					{
						neutralizerFuture.cancel(true);
						backgroundNeutralizer = null;
						neutralizerFuture = null;
						return null;
					}
					progressValue = (int)(backgroundNeutralizer.progress.getProgress() * 0.17 + 70.0);
					previousValue = gateProgress(progressValue, previousValue);
				}
				try
				{
					// The task is already done, so get returns at once and only surfaces any
					// exception the neutralizer threw.
					neutralizerFuture.get();
				}
				catch(InterruptedException | CancellationException ice)
				{
					setFailed(true);
				}
				catch(ExecutionException ee)
				{
					ModuleErrorDialog.showModuleError(ee, "BackgroundNeutralizerWorker");
					setFailed(true);
				}
				neutralizerFuture = null;
				backgroundNeutralizer = null;
				if(isFailed()) return null;
			}
			if(isFailed()) return null;
			progressValue = 89;
			previousValue = gateProgress(progressValue, previousValue);
		}
		else if(hasMask & numberOfChannels == 1)
		{
			WritableRaster rasterImage;
			lightFrameCalibratorFuture = null;
			lightFrameCalibrator = null;
			progressValue = 0;
			String cfaType = "RGGB";
			// hasMask is true in this branch, so slot 22 is always overwritten with "yes".
			if(hasMask) settings[22] = "yes";
			// Only these four exact pattern names are matched. Any other target name keeps the
			// RGGB default.
			if(targetName.equals("RGGB"))
			{
				cfaType = "RGGB";
			}
			else if(targetName.equals("GBRG"))
			{
				cfaType = "GBRG";
			}
			else if(targetName.equals("BGGR"))
			{
				cfaType = "BGGR";
			}
			else if(targetName.equals("GRBG"))
			{
				cfaType = "GRBG";
			}
			int width = ((BufferedImage)settings[1]).getWidth();
			int height = ((BufferedImage)settings[1]).getHeight();
			if((width & 1) != 0) width--;
			if((height & 1) != 0) height--;
			int[] ordinalValues = new int[3];
			ordinalValues[0] = 0;
			ordinalValues[1] = 1;
			ordinalValues[2] = 2;
			rasterImage = ((BufferedImage)settings[1]).getRaster();
			// The single-band raster is split into three bands using the chosen CFA pattern. Its
			// progress maps to 25 + 0.4 × p, so p = 50 gives 45.
			convertMonochromeCFAToThreeBandedRaster = new MonochromeCfaToThreeBandedRasterWorker(rasterImage, cfaType);
			AstroPixelProcessor.primaryExecutor.submit(convertMonochromeCFAToThreeBandedRaster);
			while(!convertMonochromeCFAToThreeBandedRaster.isDone())
			{
				try
				{
					Thread.sleep(1);
				}
				catch(InterruptedException ie)
				{
					setFailed(true);
				}
				if(isFailed())
				{
					convertMonochromeCFAToThreeBandedRaster.cancel(true);
					convertMonochromeCFAToThreeBandedRaster = null;
					return null;
				}
				progressValue = (int)(25 + (0.40 * convertMonochromeCFAToThreeBandedRaster.getProgress()));
				previousValue = gateProgress(progressValue, previousValue);
			}
			rasterImage = null;
			try
			{
				rasterImage = (WritableRaster)convertMonochromeCFAToThreeBandedRaster.get();
			}
			catch(InterruptedException ice)
			{
				setFailed(true);
			}
			catch(ExecutionException ee)
			{
				ModuleErrorDialog.showModuleError(ee, new String("ConvertMonochromeCFAToThreeBandedRaster"));
				setFailed(true);
			}
			catch(CancellationException ce)
			{
				setFailed(true);
			}
			convertMonochromeCFAToThreeBandedRaster = null;
			if(isFailed()) return null;
			settings[1] = null;
			// The three-band raster is wrapped in an sRGB image that replaces slot 1, and slot 3
			// is set to "RGB" so the later stages treat the frame as colour.
			settings[1] = RasterImageFactory.createSRGBImage(rasterImage);
			settings[3] = "RGB";
			if(isFailed()) return null;
			progressValue = 65;
			previousValue = gateProgress(progressValue, previousValue);
			ordinalValues = new int[4];
			ordinalValues[0] = 0;
			ordinalValues[1] = 0;
			ordinalValues[2] = 0;
			ordinalValues[3] = 0;
			settings[15] = ordinalValues;
			// The same calibration as the other branch, now run on the three-band image.
			if(autoStretch | useCosmeticCorrection | saveOutput | debayer | sharpen | denoise | flip) 
			{
				cfaType = null;
				lightFrameCalibrator = new LightFrameCalibrator(settings, biasFile, targetName, darkFile, filterName, outputFile, formatName, flatFile, binning, calibrated, weights, profileName, (Double)settings[18], (Double)settings[17], clipping, sharpen, rotationAngle, denoise, sharpenAmount, flip, scaleFactor, 1.0);
				lightFrameCalibratorFuture = AstroPixelProcessor.primaryExecutor.submit(lightFrameCalibrator);
				try
				{
					lightFrameCalibratorFuture.get();
					if(calibrated) settings[42] = lightFrameCalibrator.getScaleFactors();
				}
				catch(InterruptedException | CancellationException ice)
				{
					setFailed(true);
				}
				catch(ExecutionException ee)
				{
					ModuleErrorDialog.showModuleError(ee, "LightFrameCalibration");
					setFailed(true);
				}
				lightFrameCalibratorFuture = null;
				lightFrameCalibrator = null;
				if(isFailed()) return null;
			}
			if(isFailed()) return null;
			progressValue = 74;
			previousValue = gateProgress(progressValue, previousValue);
			settings[15] = ordinalValues;
			lightFrameCalibrator = null;
			ordinalValues = new int[2];
			// Slot 21 is refreshed as {width, height} from the image as it stands after
			// calibration.
			ordinalValues[0] = ((BufferedImage)settings[1]).getWidth();
			ordinalValues[1] = ((BufferedImage)settings[1]).getHeight();
			settings[21] = ordinalValues;
			ordinalValues = null;
			if(extraSettings != null )
			{
				imageNormalizer = new ImageNormalizer(settings, (Boolean)extraSettings[3], (Object[][])extraSettings[0], frameIndex, label, linear, false, null, null, 0, 0, 0.0);
				AstroPixelProcessor.primaryExecutor.submit(imageNormalizer);
				while(!imageNormalizer.isDone())
				{
					try
					{
						Thread.sleep(1);
					}
					catch(InterruptedException ie)
					{
						imageNormalizer.cancel(true);
						imageNormalizer = null;
						return null;
					}
					// The range here is 74 to 88: a reported 100 gives 74 + 14 = 88.
					progressValue = (int)(imageNormalizer.getProgress() * 0.14 + 74.0);
					previousValue = gateProgress(progressValue, previousValue);
				}
				try
				{
					settings = (Object[])imageNormalizer.get();
				}
				catch(InterruptedException ice)
				{
					setFailed(true);
				}
				catch(ExecutionException ee)
				{
					ModuleErrorDialog.showModuleError(ee, new String("ImageNormalizer"));
					setFailed(true);
				}
				catch(CancellationException ce)
				{
					setFailed(true);
				}
				imageNormalizer = null;
				if(isFailed()) return null;
			}
			else if(extraSettings == null & linear)
			{
				backgroundNeutralizer = new BackgroundNeutralizer(settings);
				neutralizerFuture = AstroPixelProcessor.primaryExecutor.submit(backgroundNeutralizer);
				while(!neutralizerFuture.isDone())
				{
					try
					{
						Thread.sleep(1);
					}
					catch(InterruptedException ie)
					{
						setFailed(true);
					}
					if(this.isFailed())
					{
						neutralizerFuture.cancel(true);
						backgroundNeutralizer = null;
						neutralizerFuture = null;
						return null;
					}
					progressValue = (int)(backgroundNeutralizer.progress.getProgress() * 0.14 + 74.0);
					previousValue = gateProgress(progressValue, previousValue);
				}
				try
				{
					neutralizerFuture.get();
				}
				catch(InterruptedException | CancellationException ice)
				{
					setFailed(true);
				}
				catch(ExecutionException ee)
				{
					ModuleErrorDialog.showModuleError(ee, "BackgroundNeutralizerWorker");
					setFailed(true);
				}
				neutralizerFuture = null;
				backgroundNeutralizer = null;
				if(isFailed()) return null;
			}
			if(isFailed()) return null;
			progressValue = 88;
			previousValue = gateProgress(progressValue, previousValue);
			// The three-band image is rebuilt into a CFA image that replaces slot 1. Progress runs
			// from 88 + 0.1 × p, up to 98 at p = 100.
			rasterCFAImage = new CfaImageCreator((BufferedImage)settings[1]);
			AstroPixelProcessor.primaryExecutor.submit(rasterCFAImage);
			while(!rasterCFAImage.isDone())
			{
				try
				{
					Thread.sleep(1);
				}
				catch(InterruptedException ie)
				{
					rasterCFAImage.cancel(true);
					rasterCFAImage = null;
					return null;
				}
				progressValue = (int)(rasterCFAImage.getProgress() * 0.1 + 88.0);
				previousValue = gateProgress(progressValue, previousValue);
			}
			try
			{
				settings[1] = rasterCFAImage.get();
			}
			catch(InterruptedException ice)
			{
				setFailed(true);
			}
			catch(ExecutionException ee)
			{
				ModuleErrorDialog.showModuleError(ee, new String("CFAImageCreator"));
				setFailed(true);
			}
			catch(CancellationException ce)
			{
				setFailed(true);
			}
			rasterCFAImage = null;
			// Slot 15 is reset to four zeros before the failure check, whether or not the CFA
			// rebuild succeeded.
			ordinalValues = new int[4];
			ordinalValues[0] = 0;
			ordinalValues[1] = 0;
			ordinalValues[2] = 0;
			ordinalValues[3] = 0;
			settings[15] = ordinalValues;
			ordinalValues = null;
			if(isFailed()) return null;
		}
		// Set again because the normalizer can replace the whole settings array, and the
		// replacement may not carry slot 16.
		settings[16] = inputFile;
		progress.setProgress(100);
		// The finished settings and the flat-frame option go to the inherited prepareTask, and its
		// result is what this task returns.
		return prepareTask(useFlatFrame, settings);
	}
	
	@Override
	public Object call()
	{
		// Runs the same pipeline as compute, with the same result.
		return compute();
	}
}
