/*
 * Loads one light frame from a standard image file and drives it through a fixed chain of
 * processing tasks that all share one Object array, settings, whose numbered slots hold header
 * values, the decoded image, crop offsets and results. Multi-band images, or any image when active
 * is false, go straight to optional calibration, channel scaling, normalization or background
 * neutralization, and alignment. A single-band image with active set is first expanded from its
 * colour mosaic, then optionally calibrated, scaled, demosaiced, cropped and cloned before the
 * same later steps. Each step is submitted to the shared primary executor and awaited before the
 * next starts, and several steps replace settings with the array they return. Errors,
 * cancellations and a raised failure flag end the load with null, while progress advances through
 * throttled updates and the final array goes to prepareTask.
 */
package com.dalrivio.imageLoaders;

import com.dalrivio.alignment.AlignmentTask;
import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.backgroundAnalysis.ImageNormalizer;
import com.dalrivio.calibration.BackgroundNeutralizer;
import com.dalrivio.colorConversion.ChannelMultiplyWorker;
import com.dalrivio.dataCalibration.LightFrameCalibrator;
import com.dalrivio.demosaic.CfaImageCreator;
import com.dalrivio.demosaic.MonochromeCfaToThreeBandedRasterWorker;
import com.dalrivio.demosaic.DemosaicWorker;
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

/**
 * The class declares no fields of its own: every option compute reads, such as active, linear,
 * smoothing or extraSettings, is inherited from ImageLoadTask2.
 */
final class LightImageProcessor extends ImageLoadTask2 {

	/**
	 * Every argument is forwarded unchanged and in the same order to the superclass constructor,
	 * so adding or reordering a parameter must be matched there.
	 */
	public LightImageProcessor(File inputFile, double exposureTime, double gain, double offset, boolean applyDarkCalibration, String colorScheme, String cfaPattern,
							   boolean applyFlatCalibration, boolean enableCosmeticCorrection, boolean expandDynamicRange, File biasFile, String biasType,
							   boolean enableDemosaicking, File darkFile, String cmosSensorType, boolean enableSmoothing, File flatFile, String binningMode,
							   boolean applyAutoStretch, File outputDirectory, String outputFormat, boolean saveTransformedImage, Object[][][] starWeights,
							   int editRegionIndex, Object[] referenceImageObjs, String stretchMode, String filterName, boolean alignToMaster,
							   boolean detectDoubleStars, boolean enableDenoising, double starSensitivity, double invalidBoundarySize,
							   String cameraModel, boolean hasMasterImage, String outputPrefix, String bayerPattern, String x_transSize, String xyTransPattern,
							   String stackingIntent, boolean enableDebayerOutput, double rotationSpeed, String xyTransOption, boolean ketoneOption,
							   double[] pixelRemappingLUT, boolean applyHorizontalFlip, double[][] flatSettings, double[][] calibrationPixelOffsets,
							   boolean isJPEG, double starMinimumBrightness, boolean applyVerticalFlip, double imageOrientationAngle, boolean useCustomEdit,
							   double invalidBoundaryThreshold, boolean enablePostDemosaicOptimization) {
		super(inputFile, exposureTime, gain, offset, applyDarkCalibration, colorScheme, cfaPattern, applyFlatCalibration, enableCosmeticCorrection, expandDynamicRange,
			  biasFile, biasType, enableDemosaicking, darkFile, cmosSensorType, enableSmoothing, flatFile, binningMode, applyAutoStretch,
			  outputDirectory, outputFormat, saveTransformedImage, starWeights, editRegionIndex, referenceImageObjs, stretchMode, filterName, alignToMaster,
			  detectDoubleStars, enableDenoising, starSensitivity, invalidBoundarySize, cameraModel, hasMasterImage, outputPrefix,
			  bayerPattern, x_transSize, xyTransPattern, stackingIntent, enableDebayerOutput, rotationSpeed, xyTransOption, ketoneOption, pixelRemappingLUT,
			  applyHorizontalFlip, flatSettings, calibrationPixelOffsets, isJPEG, starMinimumBrightness, applyVerticalFlip, imageOrientationAngle,
			  useCustomEdit, invalidBoundaryThreshold, enablePostDemosaicOptimization);
	}

	/**
	 * Runs the whole load on the calling thread, blocking while each worker runs on the primary
	 * executor; it returns null on failure and otherwise whatever prepareTask builds from the
	 * final settings.
	 */
	@Override
	public Object[] compute() {
		// cur holds the last reported progress, tmp the candidate value
		int cur = 5; int tmp = cur;
		// Progress starts at 5 and then moves through fixed ranges, 25 to 65 for the mosaic
		// expansion and 65 to 85 for the later steps, before the unconditional 100 at the end.
		progress.setProgress(cur);
		// A failure flag raised before compute starts ends the load before the file is opened.
		if (isFailed()) {
			return null;
		}
		// Slot 16 holds the source file for the tasks that receive settings.
		settings[16] = inputFile;

		// The header is read with the fixed label "JPEG image" whatever the real format of the
		// file, and its values fill slots 0, 2 and 17 to 22.
		FrameDetailsLoader frameDetails = new FrameDetailsLoader();
		// All header values are copied into settings before clear(), so nothing reads the reader
		// afterwards.
		frameDetails.loadFrameDetails(inputFile, "JPEG image");
		settings[0] = frameDetails.getPreviewInfo();
		settings[2] = frameDetails.getChannelCount();
		// Slots 17 and 18 carry exposure and gain; the calibrator later casts them to Double, so
		// the loader's getters must yield Double values there.
		settings[17] = frameDetails.getExposure();
		settings[18] = frameDetails.getGain();
		settings[19] = frameDetails.getCameraMake();
		settings[20] = frameDetails.getCameraModel();
		// Slot 21 starts as the header dimensions and is replaced by the cropped size in the
		// mosaic route.
		settings[21] = frameDetails.getDimensions();
		settings[22] = frameDetails.getCompressed();
		frameDetails.reset();

		try {
			 settings[1] = ImageIO.read(inputFile);
		} catch (IOException ignored) {}

		// A read IOException, or no reader that fits, leaves no image: the user is warned and the
		// load fails.
		if (settings[1] == null) {
			// Decoding failure is reported with the file attached and then turned into a failed
			// load, so none of the steps below run.
			new WarningDialog().showFileWarning(new JTextArea("This file can't be read as an image."), inputFile);
			this.setFailed(true);
			return null;
		}
		// The band count of the decoded raster, together with active, picks the route: one band
		// with active set means a colour mosaic to expand, anything else is processed as decoded.
		int bandCount = ((BufferedImage)settings[1]).getRaster().getNumBands();
		// The image maximum is computed from settings as they stand right after decoding, before
		// any calibration or scaling runs, and is kept in slot 23.
		double imageStatistic = Statistics.maxImageValue(settings);
		settings[23] = imageStatistic;
	    // The non-short-circuit | evaluates both sides, which has no effect here since neither has
	    // side effects; with active false, even a single-band image takes this route.
	    if (!active | bandCount > 1) {
			// This route applies no crop, so slot 15 holds four zero offsets for the tasks that
			// read it.
			int[] bOffs = new int[]{0, 0, 0, 0};
			settings[15] = bOffs;
			// Calibration runs when any one of the seven flags is set; with all of them false the
			// frame goes straight to channel scaling.
			if (autoStretch | useCosmeticCorrection | saveOutput | debayer | sharpen | denoise | flip) {
				//Do calibration here
				LightFrameCalibrator c4 = new LightFrameCalibrator(settings, biasFile, colorSpace, darkFile, sensorType, outputFile,
						formatName, flatFile, binning, smoothing, weights, filterName, (Double)settings[18], (Double)settings[17], clipping,
						sharpen, sharpenAmount, denoise, denoiseAmount, flip, gamma, 1.0);
				// Calibration is awaited with a blocking get instead of the polling loop used
				// elsewhere, so a failure flag raised meanwhile is noticed only after the
				// calibrator finishes.
				Future<?> f2 = AstroPixelProcessor.primaryExecutor.submit(c4);
				try {f2.get();
					if (smoothing) {
						// Scale factors are read from the calibrator only after get has returned,
						// and are kept in slot 42 only when smoothing is on.
						settings[42] = c4.getScaleFactors();
					}
				}
				catch (InterruptedException |
				       CancellationException e) {this.setFailed(true);}
				catch (ExecutionException e) {ModuleErrorDialog.showModuleError(e, "LightFrameCalibration");this.setFailed(true);}
				if (this.isFailed()) {
					return null;
				}
			}

			// Channel scaling runs in this route whenever no earlier step failed, with gainFactor
			// passed for both of its middle arguments.
			ChannelMultiplyWorker et6 = new ChannelMultiplyWorker(settings, exposureSeconds, gainFactor, gainFactor, biasLevel);
			AstroPixelProcessor.primaryExecutor.submit(et6);
			// The loop polls every millisecond; an interrupt only ends that sleep, while a raised
			// failure flag cancels the worker and returns null at once.
			while (!et6.isDone()) {try {Thread.sleep(1L);} catch (InterruptedException ignored) {} if (isFailed()) {et6.cancel(true); return null;}}
			// get after the loop surfaces the worker's outcome: an exception inside it becomes an
			// error dialog named after the module and a failed load.
			try {et6.get();}
			catch (InterruptedException e) {this.setFailed(true);}
			catch (ExecutionException e) {ModuleErrorDialog.showModuleError(e, new String("ImageObjectApplyChannelMultiplerWorker"));this.setFailed(true);}
			catch (CancellationException et8) {this.setFailed(true);}
			if (this.isFailed()) {
				return null;
			}
			if (this.isFailed()) {
				return null;
			}
			tmp = 65;
			// tmp is reported only when it differs from cur and the throttle allows it; a refused
			// update leaves cur unchanged, so with cur at 5 a denied 65 can still go out at the
			// next checkpoint.
			if (tmp != cur && AstroPixelProcessor.progressThrottle.allowUpdate()) {cur = tmp; progress.setProgress(tmp);}
			settings[15] = bOffs;

			// A non-null extraSettings selects normalization using its slots 0 and 3; otherwise a
			// linear frame gets background neutralization and a non-linear one neither.
			if (extraSettings != null) {
				ImageNormalizer eet = new ImageNormalizer(settings, (Boolean)extraSettings[3], (Object[][])extraSettings[0], frameIndex, stretchMode, linear, false,
						null, null, 0, 0, 0.0);
				AstroPixelProcessor.primaryExecutor.submit(eet);
				while (!eet.isDone()) {
					// Unlike the other waits, an interrupt here cancels the normalizer and returns
					// null without setting the failure flag.
					try {Thread.sleep(1L);} catch (InterruptedException ie) {eet.cancel(true); return null;}
					// Normalizer progress is mapped into 65 to 72 and truncated: a reading of 50
					// gives 65 + 3.5 = 68.5, reported as 68, and 100 gives 72.
					tmp = (int)(eet.getProgress() * 0.07 + 65.0);
					if (tmp != cur && AstroPixelProcessor.progressThrottle.allowUpdate()) {
						cur = tmp;
						progress.setProgress(tmp);
					}
				}
				// The normalizer hands back the object array to use from here on, and it replaces
				// settings.
				try {settings = (Object[])eet.get();}
				catch (InterruptedException ee) {this.setFailed(true);}
				catch (ExecutionException ee2) {ModuleErrorDialog.showModuleError(ee2, new String("ImageNormalizer"));
				   this.setFailed(true);}
				catch (CancellationException eet2) {this.setFailed(true);}
				if (this.isFailed()) {
					return null;
				}
			} else if (extraSettings == null & linear) {
				// settings is not replaced here; the future serves only to wait and to surface
				// errors from the neutralizer.
				BackgroundNeutralizer neutralizer = new BackgroundNeutralizer(settings);
				Future<?> neutralizerFuture = AstroPixelProcessor.primaryExecutor.submit(neutralizer);
				while (!neutralizerFuture.isDone()) {try {Thread.sleep(1L);} catch (InterruptedException ignored) {} if (isFailed()) {neutralizerFuture.cancel(true); return null;}
					// The same 65 to 72 mapping as for the normalizer, read from the neutralizer's
					// own progress object.
					tmp = (int)(neutralizer.progress.getProgress() * 0.07 + 65.0);
					if (tmp != cur && AstroPixelProcessor.progressThrottle.allowUpdate()) {
						cur = tmp;
						progress.setProgress(tmp);
					}
				}
				try {neutralizerFuture.get();}
				catch (InterruptedException | CancellationException ee2) {this.setFailed(true);}
				catch (ExecutionException ee) {ModuleErrorDialog.showModuleError(ee, "BackgroundNeutralizerWorker");this.setFailed(true);}
				if (this.isFailed()) {
					return null;
				}
			}

			if (this.isFailed()) {
				return null;
			}
			// 73 marks the end of normalization, one above the 72 that the mapped progress can
			// reach.
			tmp = 73;
			if (tmp != cur && AstroPixelProcessor.progressThrottle.allowUpdate()) {cur = tmp; progress.setProgress(tmp);}

			// Alignment runs only when a transformed image is saved and a reference exists. Its
			// result replaces settings, and get() blocks until it completes.
			if (overwrite && extraSettings != null) {
				Future<?> alignmentFuture = AstroPixelProcessor.primaryExecutor.submit(new AlignmentTask(settings, frameData, frameIndex, pathPrefix, pathSuffix, enabled,
					scaleFactor, label, invert, rotationAngle, hasMask, headerText, comment, calibrated, threshold, false, -1,
					kernel, matrix));
				try {
					settings = (Object[])alignmentFuture.get();
				} catch (InterruptedException | CancellationException ejh) {
					this.setFailed(true);
				} catch (ExecutionException eh) {
					ModuleErrorDialog.showModuleError(eh, "AlignAndResampler");
					this.setFailed(true);
				}
				if (this.isFailed()) {
					return null;
				}
			}
		} else if (active && bandCount == 1) {
              // This route expands a one-band colour mosaic into three bands, then calibrates,
              // scales, demosaics, crops away the mosaic offsets and clones before normalizing and
              // aligning like the other route.
              String cfaPattern = "RGGB";
              // Inside this branch active is always true, so the header pattern is overwritten
              // with "yes" and the chain below only ever takes its first arm. The pattern actually
              // used comes from pathPrefix, and stays "RGGB" when pathPrefix matches none of
              // the listed values.
              if (active) {settings[22] = "yes";}
              boolean isX_Trans = false;
              String value = (String)settings[22];//get CFA bayer/X_Trans pattern
              if (value.equals("yes")) {active = true;}
              else if (value.equals("RGGB")) {active = true; cfaPattern = "RGGB";}
              else if (value.equals("GBRG")) {active = true; cfaPattern = "GBRG";}
              else if (value.equals("BGGR")) {active = true; cfaPattern = "BGGR";}
              else if (value.equals("GRBG")) {active = true; cfaPattern = "GRBG";}
              else if (value.equals("RBGGGGBRGGGGRBGG")) {active = true; cfaPattern = "RBGGGGBRGGGGRBGG"; isX_Trans = true;}
              else if (value.equals("GBRGGBGRBGGRGBRG")) {active = true; cfaPattern = "GBRGGBGRBGGRGBRG"; isX_Trans = true;}
              else if (value.equals("GGGGBRGGGGRBGGGG")) {active = true; cfaPattern = "GGGGBRGGGGRBGGGG"; isX_Trans = true;}
              // pathPrefix must not be null here, since equals is called on it. A match also
              // sets isX_Trans for the three 16-letter patterns, which changes the offsets
              // computed below.
              if (pathPrefix.equals("RGGB")) {cfaPattern = "RGGB";}
              else if (pathPrefix.equals("GBRG")) {cfaPattern = "GBRG";}
              else if (pathPrefix.equals("BGGR")) {cfaPattern = "BGGR";}
              else if (pathPrefix.equals("GRBG")) {cfaPattern = "GRBG";}
              else if (pathPrefix.equals("RBGGGGBRGGGGRBGG")) {cfaPattern = "RBGGGGBRGGGGRBGG"; isX_Trans = true;}
              else if (pathPrefix.equals("GBRGGBGRBGGRGBRG")) {cfaPattern = "GBRGGBGRBGGRGBRG"; isX_Trans = true;}
              else if (pathPrefix.equals("GGGGBRGGGGRBGGGG")) {cfaPattern = "GGGGBRGGGGRBGGGG"; isX_Trans = true;}
              int width = ((BufferedImage)settings[1]).getWidth();
              int height = ((BufferedImage)settings[1]).getHeight();
              if ((width & 1) != 0) {--width;}
              if ((height & 1) != 0) {--height;}
              int[] temp = new int[]{0, 1, 2};
              int max = temp.length;

              //do demosaicing
              WritableRaster rast = ((BufferedImage)settings[1]).getRaster();
              // The mosaic raster is expanded into a three-band raster according to cfaPattern,
              // which is "RGGB" unless pathPrefix named another listed layout.
              MonochromeCfaToThreeBandedRasterWorker et = new MonochromeCfaToThreeBandedRasterWorker(rast, cfaPattern);
              AstroPixelProcessor.primaryExecutor.submit(et);
              while (!et.isDone()) {try {Thread.sleep(1L);} catch (InterruptedException ignored) {} if (isFailed()) {et.cancel(true); return null;}
                  // Expansion progress maps into 25 to 65: a reading of 50 gives 25 + 20 = 45, and
                  // 100 gives 65.
                  tmp = (int)(25.0 + 0.4 * et.getProgress()); if (tmp != cur && AstroPixelProcessor.progressThrottle.allowUpdate()) {cur = tmp; progress.setProgress(tmp);}
              }
              WritableRaster rast3 = null;
              try {rast3 = (WritableRaster)et.get();}
              catch (InterruptedException eo) {this.setFailed(true);}
              catch (ExecutionException e) {ModuleErrorDialog.showModuleError(e, new String("ConvertMonochromeCFAToThreeBandedRaster"));this.setFailed(true);}
              catch (CancellationException et2) {this.setFailed(true);}
              if (this.isFailed()) {
                  return null;
              }
              //end demosaicing

              settings[1] = null;
              // The three-band raster is wrapped as an sRGB image that replaces the mosaic in slot
              // 1, and slot 3 records the new colour model as "RGB".
              settings[1] = RasterImageFactory.createSRGBImage(rast3);
              settings[3] = "RGB";
              if (this.isFailed()) {
                  return null;
              }
              // When the expansion loop already reported 65, tmp equals cur and no duplicate
              // update is sent.
              tmp = 65;
              if (tmp != cur && AstroPixelProcessor.progressThrottle.allowUpdate()) {cur = tmp; progress.setProgress(tmp);}

              // Calibration is given the offsets returned for true, and the offsets for false
              // replace them once calibration is done; both depend on isX_Trans and filterName.
              int[] bOffs = DrizzleHelper.getCropSize(isX_Trans, filterName, true);
              settings[15] = bOffs;
              // Same seven-flag test and blocking wait as in the other route; here calibration
              // sees the expanded three-band image.
              if (autoStretch | useCosmeticCorrection | saveOutput | debayer | sharpen | denoise | flip) {
                  //Do calibration here
                  LightFrameCalibrator c4 = new LightFrameCalibrator(settings, biasFile, colorSpace, darkFile, sensorType, outputFile,
                          formatName, flatFile, binning, smoothing, weights, filterName, (Double)settings[18], (Double)settings[17], clipping,
                          sharpen, sharpenAmount, denoise, denoiseAmount, flip, gamma, 1.0);
                  Future<?> f2 = AstroPixelProcessor.primaryExecutor.submit(c4);
                  try {f2.get();
                      if (smoothing) {
                          settings[42] = c4.getScaleFactors();
                      }
                  }
                  catch (InterruptedException |
                         CancellationException e) {this.setFailed(true);}
                  catch (ExecutionException e) {ModuleErrorDialog.showModuleError(e, "LightFrameCalibration");this.setFailed(true);}
                  if (this.isFailed()) {
                      return null;
                  }
              }

              int[] newBOff = DrizzleHelper.getCropSize(isX_Trans, filterName, false);
              // The four values are the leading and trailing offsets in x, then the leading and
              // trailing offsets in y, as the crop below uses them.
              int bOffX = newBOff[0];
              int bOffX2 = newBOff[1];
              int bOffY = newBOff[2];
              int bOffY2 = newBOff[3];
              settings[15] = newBOff;

              // Channel scaling runs after calibration and before demosaicing, with the offsets
              // for false already in slot 15.
              ChannelMultiplyWorker et6 = new ChannelMultiplyWorker(settings, exposureSeconds, gainFactor, gainFactor, biasLevel);
              AstroPixelProcessor.primaryExecutor.submit(et6);
              while (!et6.isDone()) {try {Thread.sleep(1L);} catch (InterruptedException ignored) {} if (isFailed()) {et6.cancel(true); return null;}}
              try {et6.get();}
              catch (InterruptedException eo) {this.setFailed(true);}
              catch (ExecutionException e) {
                  ModuleErrorDialog.showModuleError(e, new String("ImageObjectApplyChannelMultiplerWorker"));
                  this.setFailed(true);
              }
              catch (CancellationException et8) {this.setFailed(true);}
              if (this.isFailed()) {
                  return null;
              }
              tmp = 65;
              if (tmp != cur && AstroPixelProcessor.progressThrottle.allowUpdate()) {cur = tmp; progress.setProgress(tmp);}
              if (this.isFailed()) {
                  return null;
              }

              // Demosaicing works on rast3, the raster produced by the mosaic expansion; get below
              // waits for it and turns its errors or cancellation into a failed load.
              DemosaicWorker demosaicWorker = new DemosaicWorker(rast3, filterName, cfaPattern, false, isX_Trans, false);
              AstroPixelProcessor.primaryExecutor.submit(demosaicWorker);
              while (!demosaicWorker.isDone()) {try {Thread.sleep(1L);} catch (InterruptedException ignored) {} if (isFailed()) {demosaicWorker.cancel(true); return null;}}
              try {WritableRaster rast2 = (WritableRaster)demosaicWorker.get();}
              catch (InterruptedException eo) {this.setFailed(true);}
              catch (ExecutionException e) {
                  ModuleErrorDialog.showModuleError(e, new String("DemosaicRaster"));
                  this.setFailed(true);
              }
              catch (CancellationException ep) {this.setFailed(true);}
              if (this.isFailed()) {
                  return null;
              }

              // crop away the bayer offsets
              int cropWidth = ((BufferedImage)settings[1]).getWidth() - bOffX - bOffX2;
              int cropHeight = ((BufferedImage)settings[1]).getHeight() - bOffY - bOffY2;
              // The crop keeps the region inside the offsets: a 6000 by 4000 image with offsets 2,
              // 2, 2, 2 yields a 5996 by 3996 subimage starting at (2, 2), which shares its pixel
              // data with the full image as any getSubimage result does.
              settings[1] = ((BufferedImage)settings[1]).getSubimage(bOffX, bOffY, cropWidth, cropHeight);
              settings[15] = newBOff;
              // Slot 21 now holds the cropped size instead of the header dimensions, so later
              // tasks see the image as it now is.
              settings[21] = new int[]{cropWidth, cropHeight};
              if (this.isFailed()) {
                  return null;
              }
              tmp = 70;
              if (tmp != cur && AstroPixelProcessor.progressThrottle.allowUpdate()) {cur = tmp; progress.setProgress(tmp);}

              // The clone task returns a new settings array; a null result ends the load just like
              // a failure in the check below.
              DrizzleCloneWorker t5 = new DrizzleCloneWorker(settings, filterName);
              AstroPixelProcessor.primaryExecutor.submit(t5);
              while (!t5.isDone()) {try {Thread.sleep(1L);} catch (InterruptedException ignored) {}
                                    if (isFailed()) {t5.cancel(true); return null;}}
              try {settings = (Object[])t5.get();}
              catch (InterruptedException | CancellationException ejo) {this.setFailed(true);}
              catch (ExecutionException eep) {ModuleErrorDialog.showModuleError(eep, new String("NarrowbandExtractedHeaderAndImageObject"));
                 this.setFailed(true);}
              if (this.isFailed() || settings == null) {
                  return null;
              }
              tmp = 75;
              if (tmp != cur && AstroPixelProcessor.progressThrottle.allowUpdate()) {cur = tmp; progress.setProgress(tmp);}

              // The CFA image is rebuilt only for the first demosaic mode when no Bayer drizzle follows.
              // The crop already removed the Bayer offsets, so settings[15] is reset to zeros
              // afterwards.
              if (filterName.equals(DemosaicWorker.demosaicModes[0]) && !invert) {
                  // CfaImageCreator builds a replacement for slot 1 from the current cropped
                  // image.
                  CfaImageCreator et9 = new CfaImageCreator((BufferedImage)settings[1]);
                  AstroPixelProcessor.primaryExecutor.submit(et9);
                  while (!et9.isDone()) {try {Thread.sleep(1L);} catch (InterruptedException ie) {et9.cancel(true); return null;}
                                         // Progress maps into 75 to 80, so a reading of 40 gives
                                         // 77; an interrupt during this wait cancels the task and
                                         // returns null without raising the failure flag.
                                         tmp = (int)(et9.getProgress() * 0.05 + 75.0);
                                         if (tmp != cur && AstroPixelProcessor.progressThrottle.allowUpdate()) {
                                             cur = tmp;
                                             progress.setProgress(tmp);
                                         }
                                        }
                  try {settings[1] = et9.get();}
                  catch (InterruptedException ep) {this.setFailed(true);}
                  catch (ExecutionException e) {ModuleErrorDialog.showModuleError(e, new String("CFAImageCreator"));
                     this.setFailed(true);}
                  catch (CancellationException eo2) {this.setFailed(true);}
                  bOffs = new int[]{0, 0, 0, 0};
                  settings[15] = bOffs;
                  if (this.isFailed()) {
                      return null;
                  }
              }

              if (this.isFailed()) {
                  return null;
              }
              tmp = 80;
              if (tmp != cur && AstroPixelProcessor.progressThrottle.allowUpdate()) {cur = tmp; progress.setProgress(tmp);}
              // The second normalization or neutralization works on the cropped, demosaiced frame
              // with the same choice rules as the other route, but its progress fills 80 to 85.
              if (extraSettings != null) {
                  ImageNormalizer eet = new ImageNormalizer(settings, (Boolean)extraSettings[3], (Object[][])extraSettings[0], frameIndex, stretchMode, linear, false,
                          null, null, 0, 0, 0.0);
                  AstroPixelProcessor.primaryExecutor.submit(eet);
                  while (!eet.isDone()) {
                      try {Thread.sleep(1L);} catch (InterruptedException ie) {eet.cancel(true); return null;}
                      // A normalizer reading of 60 gives 80 + 3 = 83, and 100 gives 85.
                      tmp = (int)(eet.getProgress() * 0.05 + 80.0);
                      if (tmp != cur && AstroPixelProcessor.progressThrottle.allowUpdate()) {
                          cur = tmp;
                          progress.setProgress(tmp);
                      }
                  }
                  try {settings = (Object[])eet.get();}
                  catch (InterruptedException ee) {this.setFailed(true);}
                  catch (ExecutionException ee2) {ModuleErrorDialog.showModuleError(ee2, new String("ImageNormalizer"));
                     this.setFailed(true);}
                  catch (CancellationException eet2) {this.setFailed(true);}
                  if (this.isFailed()) {
                      return null;
                  }
              } else if (extraSettings == null & linear) {
                  BackgroundNeutralizer neutralizer = new BackgroundNeutralizer(settings);
                  Future<?> neutralizerFuture = AstroPixelProcessor.primaryExecutor.submit(neutralizer);
                  while (!neutralizerFuture.isDone()) {try {Thread.sleep(1L);} catch (InterruptedException ignored) {} if (isFailed()) {neutralizerFuture.cancel(true); return null;}
                      tmp = (int)(neutralizer.progress.getProgress() * 0.05 + 80.0);
                      if (tmp != cur && AstroPixelProcessor.progressThrottle.allowUpdate()) {
                          cur = tmp;
                          progress.setProgress(tmp);
                      }
                  }
                  try {neutralizerFuture.get();}
                  catch (InterruptedException | CancellationException ee2) {this.setFailed(true);}
                  catch (ExecutionException ee) {ModuleErrorDialog.showModuleError(ee, "BackgroundNeutralizerWorker");this.setFailed(true);}
                  if (this.isFailed()) {
                      return null;
                  }
              }

              if (this.isFailed()) {
                  return null;
              }
              tmp = 85;
              if (tmp != cur && AstroPixelProcessor.progressThrottle.allowUpdate()) {cur = tmp; progress.setProgress(tmp);}

              // Alignment runs under the same condition as in the other route and, like it, blocks
              // on get and replaces settings with the aligned array.
              if (overwrite && extraSettings != null) {
                  Future<?> alignmentFuture = AstroPixelProcessor.primaryExecutor.submit(new AlignmentTask(settings, frameData, frameIndex, pathPrefix, pathSuffix, enabled,
                      scaleFactor, label, invert, rotationAngle, hasMask, headerText, comment, calibrated, threshold, false, -1,
                      kernel, matrix));
                  try {
                      settings = (Object[])alignmentFuture.get();
                  } catch (InterruptedException ejh) {
                      this.setFailed(true);
                  } catch (ExecutionException eh) {
                      ModuleErrorDialog.showModuleError(eh, "AlignAndResampler");
                      this.setFailed(true);
                  }
                  if (this.isFailed()) {
                      return null;
                  }
              }
        }
	    // settings may have been replaced by the array returned from normalization, pre-alignment
	    // or alignment, so the input file is stored again before handing off.
	    settings[16] = inputFile;
	    progress.setProgress(100);
	    // The caller gets null from the failure paths above and otherwise the object array
	    // prepareTask builds from useFlatFrame and the final settings.
	    return prepareTask(useFlatFrame, settings);
	}

	@Override
	public Object call() {
		// call only delegates to compute, so running the task through an executor follows exactly
		// the same path and failure rules.
		return compute();
	}
}
