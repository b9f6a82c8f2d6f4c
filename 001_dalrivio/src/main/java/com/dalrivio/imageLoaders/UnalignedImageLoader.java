/*
 * Converts one raw camera frame, with debayering off, into a results record and reports progress
 * from 1 to 100. A RawFileReader writes the header values into fixed slots of the shared results
 * array. The pixel data then goes through optional black subtraction, optional light-frame
 * calibration, channel extraction, background normalization or neutralization, CFA image creation
 * and output writing. Heavy steps run on AstroPixelProcessor.primaryExecutor while this thread
 * polls for completion and for its own cancellation. The normalizer and neutralizer tasks return a
 * replacement results array, so later steps read this.results again. No alignment is done here,
 * and any failure or cancellation yields null.
 */
package com.dalrivio.imageLoaders;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.backgroundAnalysis.ImageNormalizer;
import com.dalrivio.calibration.BackgroundNeutralizerWorker;
import com.dalrivio.dataCalibration.LightFrameCalibrator;
import com.dalrivio.demosaic.BlackSubtractWorker;
import com.dalrivio.demosaic.CfaImageCreator;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.rawConversion.RawFileReader;
import com.dalrivio.tools.PowerUtil;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

/**
 * Loader variant without demosaicing or alignment; its configuration comes from inherited fields.
 */
final class UnalignedImageLoader extends BaseImageLoader {
	public UnalignedImageLoader(
			File rawFile, 
			double binOfFrame, 
			double tileSize, 
			double whitePoint, 
			boolean demosaicArray, 
			String demosaicMethod, 
			String headerPath, 
			boolean baseImage, 
			boolean superPixel, 
			boolean calibrationKeepCalibrationData, 
			File biasFn, 
			String biasPath, 
			boolean useBias, 
			File darkFn, 
			String darkPath, 
			boolean useDark, 
			File flatFn, 
			String flatPath, 
			boolean useFlat, 
			File calibrationFITS, 
			String trimFn, 
			boolean keepCalibrated, 
			Object[][][] alignmentParams, 
			int bgMethod, 
			Object[] shiftX, 
			String shiftY, 
			String clipLimit, 
			boolean sigmaLimit, 
			boolean interpolationMethod, 
			boolean minimumBackgroundLevel, 
			double threshold, 
			double rotation, 
			String filterNumber, 
			boolean usePeakLevel, 
			String R_matrix, 
			String B_matrix, 
			String peakLevelNormalizeOption, 
			String usePCABSplineRemoval, 
			String iterations, 
			boolean normalizeOption, 
			double filterType, 
			String threshold2, 
			boolean neutralizeBackground, 
			double[] sigmaLimits, 
			boolean neutralizeBackground2, 
			double[][] primaryMatrix, 
			double[][] secondaryMatrix, 
			boolean galaxyScaling, 
			double galaxyScalingFactor, 
			boolean PSFScaling, 
			double PSFScalingFactor, 
			boolean PSFBlackLevelScaling, 
			double PSFBlackLevelScalingFactor, 
			boolean clippingThreshold) 
	{
		// Passes every argument straight to BaseImageLoader in the same order.
		super(rawFile, binOfFrame, tileSize, whitePoint, demosaicArray, demosaicMethod, headerPath, 
				baseImage, superPixel, calibrationKeepCalibrationData, biasFn, biasPath, useBias, 
				darkFn, darkPath, useDark, flatFn, flatPath, useFlat, 
				calibrationFITS, trimFn, keepCalibrated, alignmentParams, 
				bgMethod, shiftX, shiftY, clipLimit, 
				sigmaLimit, interpolationMethod, minimumBackgroundLevel, threshold, rotation, 
				filterNumber, usePeakLevel, R_matrix, 
				B_matrix, peakLevelNormalizeOption, usePCABSplineRemoval, 
				iterations, normalizeOption, filterType, threshold2, 
				neutralizeBackground, sigmaLimits, neutralizeBackground2, primaryMatrix, 
				secondaryMatrix, galaxyScaling, galaxyScalingFactor, PSFScaling, PSFScalingFactor, 
				PSFBlackLevelScaling, PSFBlackLevelScalingFactor, clippingThreshold);
	}
	
	@Override
	public Object doInBackground() {
		// Runs the pipeline on the calling thread; a null value means the run was cancelled or
		// failed.
		return processImage();
	}

	@Override
	public Object[]processImage()	{
    	Object runInfo = null;
    	Object normalResult = null;
    	Object channelCloneResult = null;
    	Object processedImage = null;
    	Object calibratedDataResult = null;
    	if (isCancelled())	{return null;}

    	setProgress(1);
    	this.results[16] = rawPath;
		RawFileReader cameraRaw = new RawFileReader();
		try {
			// Load and header-read failures cancel the loader and return null directly, with no
			// error dialog.
			cameraRaw.load(rawPath);
		} catch (IOException e) {
			this.cancel(true);
			return null;
		}
    	if (isCancelled())	{return null;}
    	setProgress(5);
		try {
			results[0] = cameraRaw.readHeader();
		} catch (IOException e) {
			this.cancel(true);
			return null;
		}
    	if (isCancelled())	{return null;}
    	setProgress(10);
		cameraRaw.prepare();
		results[17] = cameraRaw.getExposure();
		results[18] = cameraRaw.getTemperature();
		results[19] = cameraRaw.getIso();
		results[20] = cameraRaw.getAperture();
		results[21] = cameraRaw.getFilterName();
		results[22] = cameraRaw.getDate();		
    	if (isCancelled())	{return null;}
    	setProgress(13);
		results[3] = cameraRaw.getFrameType();
    	if (isCancelled())	{return null;}
    	setProgress(15);
    	results[2]= cameraRaw.getCfaPattern();
    	if (isCancelled())	{return null;}
    	setProgress(17);
		cameraRaw.applyCfaCorrection();
    	if (isCancelled())	{return null;}
    	setProgress(18);
		// Debayering is off, and applyCalibration is not called on the reader here, so calibration
		// happens only through LightFrameCalibrator below.
		cameraRaw.setDebayer(false);
		// This is the same array object as slot 4.
		double[] blackLevel = cameraRaw.getBlackLevels();
		results[4] = blackLevel;

	    calibratedDataResult = null;
    	if (isCancelled())	{return null;}
    	setProgress(20);
		try {
			// headerPath is loaded into the same reader after the raw file; the black count and
			// raw data below are read after this load.
			cameraRaw.load(headerPath);
		} catch (IOException e) {
			this.cancel(true);
			return null;
		}
    	if (isCancelled())	{return null;}
    	setProgress(50);

		int offset = cameraRaw.getBlackCount();
		// Black subtraction uses the submit-and-poll pattern: sleep 1 ms while the task runs,
		// cancel the task and return null if this loader is cancelled, and ignore interrupts of
		// the sleep.
		if (offset != 0) {
			final BlackSubtractWorker blackSubtractTask = 
					new BlackSubtractWorker(cameraRaw.getRawData(), offset);

				 AstroPixelProcessor.primaryExecutor.submit(blackSubtractTask);
			  while(!blackSubtractTask.isDone()) {
				  try {
			    	  Thread.sleep(1);
			      } catch (InterruptedException e) {}
			      if (isCancelled()) {
			    	  blackSubtractTask.cancel(true);
			    	  return null;
			      }
			  }
			  WritableRaster subztractedPixelsRaster = null;
			  try {
					// An interrupt, a cancelled task or a task failure cancels the loader (a
					// failure also shows a dialog), and the check that follows returns null.
					subztractedPixelsRaster = (WritableRaster) blackSubtractTask.get();
				} catch (InterruptedException e) {
					this.cancel(true);
				} catch (ExecutionException e) {
					ModuleErrorDialog
							.showModuleError(e, new String("SubtractBlackFromCFAPixels"));
					this.cancel(true);
				} catch (CancellationException e) {
					this.cancel(true);
				}
			  runInfo = null;
			  if (this.isCancelled()) {
				  return null;
			  }
		      	cameraRaw.setRawData(subztractedPixelsRaster);
				runInfo = null;
		}
    	if (this.isCancelled())	{return null;}

    	this.setProgress(60);

		// (2^16) - 1 = 65535, stored in slot 23 as the white point.
		Double whitePoint = PowerUtil.power(2, 16)-1;
    	this.results[23] = whitePoint;
    	// Calibration runs if any one of these seven flags is set.
    	if (this.useBias | this.useFlat | this.useDark | 
    			this.useColorMatrix | this.useScaling | this.useSmoothing |
    			this.useDeconvolution)	{
    		
    		this.results[15] = cameraRaw.extractChannel(this.demosaicMethod, false);
    		cameraRaw.release();
    		this.results[1] = cameraRaw.getImage();

    		// The black level argument is fixed at 1.0 here, not blackLevel[0]; slots 18 and 17
    		// must hold Double values for the casts.
    		final LightFrameCalibrator calibrationTask = new LightFrameCalibrator(results, this.masterFrameCount,
					this.biasLevel, this.darkExposure, this.flatExposure, this.cosmeticCorrection, this.ratioA,
					this.scaleFactor, this.offsetValue, this.keepCalibrated, this.calibrationData, this.demosaicMethod,
					(Double)this.results[18], (Double)this.results[17],
					this.tempDark, this.useScaling, this.flatLevel, this.useSmoothing, this.tempFlat,
					this.useDeconvolution, this.calibrationGain, 1.0D);

			 AstroPixelProcessor.primaryExecutor.submit(calibrationTask);
			  while(!calibrationTask.isDone()) {
				  try {
				      Thread.sleep(1);
				  } catch (InterruptedException e) {}
				  if (this.isCancelled())	{
					  calibrationTask.cancel(true);
					  return null;
				  }
			  }
			  try {
				  calibrationTask.get();
				  // With keepCalibrated set, slot 42 keeps the calibrator's calibrated data.
				  if (this.keepCalibrated) {
					  results[42]= calibrationTask.getCalibratedData();
				  }
			  } catch (InterruptedException e) {
					this.cancel(true);
			  } catch (ExecutionException e) {
				ModuleErrorDialog
						.showModuleError(e, new String("LightFrameCalibration"));
				this.cancel(true);
			  } catch (CancellationException e) {
					this.cancel(true);
			  }
			  runInfo=null;
			  if (this.isCancelled()) {
				  return null;
			  }
			  // The image the calibrator left in slot 1 becomes the reader's image.
			  cameraRaw.setImage((BufferedImage)this.results[1]);
			  
    	}
    	if (this.isCancelled())	{return null;}

    	this.setProgress(75);
		// release, extraction and getImage refresh slots 15 and 1 whether calibration ran or not,
		// so the background step sees the reader's current state.
		cameraRaw.release();
    	if (this.isCancelled())	{return null;}

    	this.setProgress(77);
		this.results[15] = cameraRaw.extractChannel(this.demosaicMethod, false);
    	if (this.isCancelled())	{return null;}

    	this.setProgress(79);
		this.results[1] = cameraRaw.getImage();
    	if (this.isCancelled())	{return null;}

    	this.setProgress(80);
    	if (this.backgroundData != null) {
    		final ImageNormalizer normalizeTask = new ImageNormalizer(this.results, (Boolean)this.backgroundData[3],
    				(Object[][])this.backgroundData[0], this.alignmentParams, this.normalizeOption, this.neutralizeBackground,
    				false, null, null, 
    				0, 0, 0.0D);

    		 AstroPixelProcessor.primaryExecutor.submit(normalizeTask);
    		  // An interrupted sleep cancels the task and returns at once. Progress runs from 80
    		  // upward: a task progress of 40 reports 80 + 2 = 82.
    		  while(!normalizeTask.isDone()) {
					  try {
					      Thread.sleep(1);
					  } catch (InterruptedException e) {
						  normalizeTask.cancel(true);
						  return null;
					  }
					  this.setProgress((int) (80+normalizeTask.getProgress()*0.05));
    		  }
			  try {
				  normalResult  = normalizeTask.get();
				  this.results = (Object[]) normalResult;
			  } catch (InterruptedException e) {
					this.cancel(true);
			  } catch (ExecutionException e) {
				ModuleErrorDialog
						.showModuleError(e, new String("ImageNormalizer"));
				this.cancel(true);
			  } catch (CancellationException e) {
					this.cancel(true);
			  }
			  normalResult=null;
			  if (this.isCancelled()) {
				  return null;
			  }
			  
    	} else if ((this.backgroundData==null) & (this.neutralizeBackground)) {
      		final BackgroundNeutralizerWorker neutralizerTask = new BackgroundNeutralizerWorker(
      				this.results);

    		 AstroPixelProcessor.primaryExecutor.submit(neutralizerTask);
    		  while(!neutralizerTask.isDone()) {
					  try {
					      Thread.sleep(1);
					  } catch (InterruptedException e) {}
					  if (this.isCancelled())	{
						  neutralizerTask.cancel(true);
						  return null;
					  }
					  // A neutralizer progress of 50 reports 80 + 4 = 84.
					  this.setProgress((int) (80+neutralizerTask.getProgress()*0.08));
    		  }
			  try {
				  normalResult  = neutralizerTask.get();
				  this.results = (Object[]) normalResult;
			  } catch (InterruptedException e) {
					this.cancel(true);
			  } catch (ExecutionException e) {
				ModuleErrorDialog
						.showModuleError(e, new String("BackgroundNeutralizerWorker"));
				this.cancel(true);
			  } catch (CancellationException e) {
					this.cancel(true);
			  }
			  normalResult=null;
			  if (this.isCancelled()) {
				  return null;
			  }
    	}	 
    	
    	if (this.isCancelled())	{return null;}
    	this.setProgress(88);

      	// Unlike the aligned loader, the CFA image is always built here, from the image in slot 1.
      	final CfaImageCreator cifaImageTask = new CfaImageCreator(
      			(BufferedImage)this.results[1]);

  			 AstroPixelProcessor.primaryExecutor.submit(cifaImageTask);
  			  while(!cifaImageTask.isDone()) {
					  try {
					      Thread.sleep(1);
					  } catch (InterruptedException e) {
							cifaImageTask.cancel(true);
							return null;
					  }
					  // 88 plus 7% of the task progress: at 100 this reports 95, matching the next
					  // fixed step.
					  this.setProgress((int) (88+cifaImageTask.getProgress()*0.07));
  			  }
  			  try {
  				  processedImage = cifaImageTask.get();
  				  this.results[1] = processedImage;
  			  } catch (InterruptedException e) {
 				  this.cancel(true);
  			  } catch (ExecutionException e) {
				ModuleErrorDialog
						.showModuleError(e, new String("CFAImageCreator"));
				this.cancel(true);
  			  } catch (CancellationException e) {
 				  this.cancel(true);
  			  }
  			  channelCloneResult=null;
  			  // After the CFA image is built, slot 15 is reset to four zeros.
  			  int[] defaultPixels = {0, 0, 0, 0};
  			  this.results[15] = defaultPixels;
  		      processedImage=null;
  			  if (this.isCancelled()) {
  				  return null;
  			  }

    	this.setProgress(95);
		try {
			// A write failure cancels the loader and returns null without showing a dialog.
			cameraRaw.writeOutput();
		} catch (IOException e) {
			this.cancel(true);
			return null;
		}
		channelCloneResult=null;

		// Written again because results may now be the array returned by the normalizer or the
		// neutralizer.
		results[16] = rawPath;
		
    	this.setProgress(100);
    	return results;		
	}
}
