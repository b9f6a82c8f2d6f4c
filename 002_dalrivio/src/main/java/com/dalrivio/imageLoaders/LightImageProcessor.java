package com.dalrivio.imageLoaders;

import com.dalrivio.alignment.AlignmentTask;
import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.backgroundAnalysis.ImageNormalizerRunnable;
import com.dalrivio.calibration.BackgroundNeutralizer;
import com.dalrivio.colorConversion.ImageObjectApplyChannelMultiplerRunnable;
import com.dalrivio.dataCalibration.ImageDataExtractionRunnableMono;
import com.dalrivio.demosaic.CfaImageCreator;
import com.dalrivio.demosaic.ConvertCfaToRgbDemosaicRunnable;
import com.dalrivio.demosaic.DemosaicWorker;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.frameDetails.FrameDetailsReader;
import com.dalrivio.statistics.Statistics;
import com.dalrivio.tools.ImageTools;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.imageio.ImageIO;

/**
 * Processes one JPEG light frame. It reads header and pixels, calibrates, demosaics active
 * single-band CFA data, applies channel multipliers, normalizes or neutralizes the background, and
 * optionally aligns to a reference. The result goes through prepareTask.
 */
final class LightImageProcessor extends ImageLoadTask2 {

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
	 * Returns null as soon as a step marks the task failed. Otherwise progress ends at 100 and
	 * prepareTask supplies the result.
	 */
	@Override
	public Object[] compute() {
		// cur holds the last reported progress, tmp the candidate value
		int cur = 5; int tmp = cur;
		progress.setValue(cur);
		// Stops before any file access when the task was already marked failed.
		if (isFailed()) {
			return null;
		}
		// The input file is stored before any step so downstream tasks can refer to it.
		objects[16] = inputFile;

		FrameDetailsReader frameDetails = new FrameDetailsReader();
		// All header values are copied into objects before clear(), so nothing reads the reader
		// afterwards.
		frameDetails.read(inputFile, "JPEG image");
		objects[0] = frameDetails.getHeader();
		objects[2] = frameDetails.getImageType();
		objects[17] = frameDetails.getExposure();
		objects[18] = frameDetails.getTemperature();
		objects[19] = frameDetails.getCameraName();
		objects[20] = frameDetails.getDateObserved();
		objects[21] = frameDetails.getDimensions();
		objects[22] = frameDetails.getCfaPattern();
		frameDetails.clear();

		try {
			 objects[1] = ImageIO.read(inputFile);
		} catch (IOException ignored) {}

		// objects[1] must hold a BufferedImage at this point. A read IOException is ignored, and
		// ImageIO.read returns null when no reader fits, so either leaves this cast with nothing
		// to work on.
		int bandCount = ((BufferedImage)objects[1]).getRaster().getNumBands();
		double imageStatistic = Statistics.maxImageValue(objects);
		objects[23] = imageStatistic;
	    // Non-short-circuit "|": this branch runs for inactive frames or images with more than one
	    // band. The else branch covers exactly the remaining case, active single-band data, which
	    // gets demosaiced.
	    if (!active | bandCount > 1) {
			int[] bOffs = new int[]{0, 0, 0, 0};
			objects[15] = bOffs;
			// Calibration runs only when at least one of these flags is set. With none set, the
			// frame goes straight to the channel multipliers.
			if (this.applyBadPixelCorrection | enableCosmeticCorrection | enableDemosaicking | enableDebayerOutput | enablePostDemosaicOptimization | enableDenoising | applyHorizontalFlip) {
				//Do calibration here
				ImageDataExtractionRunnableMono c4 = new ImageDataExtractionRunnableMono(objects, biasFile, biasType, darkFile, cmosSensorType, outputDirectory,
						outputFormat, flatFile, binningMode, enableSmoothing, starWeights, stackingIntent, (Double)objects[18], (Double)objects[17], invalidBoundaryThreshold,
						enablePostDemosaicOptimization, starMinimumBrightness, enableDenoising, starSensitivity, applyHorizontalFlip, imageOrientationAngle, 1.0);
				// get() blocks without polling, so a failure flagged during calibration is only
				// seen after it finishes. The covariance list is read only after a successful
				// get().
				Future<?> f2 = AstroPixelProcessor.primaryExecutor.submit(c4);
				try {f2.get();
					if (enableSmoothing) {
						objects[42] = c4.getCovarianceMatrixList();
					}
				}
				catch (InterruptedException |
				       CancellationException e) {this.setFailed(true);}
				catch (ExecutionException e) {ModuleErrorDialog.showModuleError(e, "LightFrameCalibration");this.setFailed(true);}
				if (this.isFailed()) {
					return null;
				}
			}

			ImageObjectApplyChannelMultiplerRunnable et6 = new ImageObjectApplyChannelMultiplerRunnable(objects, exposureTime, channelMultiplier, channelMultiplier, colorScheme);
			AstroPixelProcessor.primaryExecutor.submit(et6);
			// Polling every millisecond lets a failure flagged elsewhere cancel the running task.
			// An interrupt of the sleep is swallowed and the loop continues.
			while (!et6.isDone()) {try {Thread.sleep(1L);} catch (InterruptedException ignored) {} if (isFailed()) {et6.cancel(true); return null;}}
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
			// The limiter may refuse an update. cur then keeps the last value actually shown, so
			// the same target is tried again at the next check.
			if (tmp != cur && AstroPixelProcessor.progressThrottle.allowUpdate()) {cur = tmp; progress.setValue(tmp);}
			objects[15] = bOffs;

			if (normalizationSettings != null) {
				ImageNormalizerRunnable eet = new ImageNormalizerRunnable(objects, (Boolean)normalizationSettings[3], (Object[][])normalizationSettings[0], editRegionIndex, stretchMode, neutralizeBackground, false,
						null, null, 0, 0, 0.0);
				AstroPixelProcessor.primaryExecutor.submit(eet);
				// This loop ends early only on interrupt, which cancels the normalizer. isFailed()
				// is not polled here.
				while (!eet.isDone()) {
					try {Thread.sleep(1L);} catch (InterruptedException ie) {eet.cancel(true); return null;}
					// Maps normalizer progress into 65..72. For example 50 gives 50 * 0.07 + 65 =
					// 68.5, truncated to 68. The fixed 73 set afterwards lies above this whole
					// range.
					tmp = (int)(eet.getProgress() * 0.07 + 65.0);
					if (tmp != cur && AstroPixelProcessor.progressThrottle.allowUpdate()) {
						cur = tmp;
						progress.setValue(tmp);
					}
				}
				// The normalizer hands back the object array to use from here on, and it replaces
				// objects.
				try {objects = (Object[])eet.get();}
				catch (InterruptedException ee) {this.setFailed(true);}
				catch (ExecutionException ee2) {ModuleErrorDialog.showModuleError(ee2, new String("ImageNormalizer"));
				   this.setFailed(true);}
				catch (CancellationException eet2) {this.setFailed(true);}
				if (this.isFailed()) {
					return null;
				}
			} else if (normalizationSettings == null & neutralizeBackground) {
				BackgroundNeutralizer et2 = new BackgroundNeutralizer(objects);
				Future<?> fed = AstroPixelProcessor.primaryExecutor.submit(et2);
				while (!fed.isDone()) {try {Thread.sleep(1L);} catch (InterruptedException ignored) {} if (isFailed()) {fed.cancel(true); return null;}
					tmp = (int)(et2.progress.getProgress() * 0.07 + 65.0);
					if (tmp != cur && AstroPixelProcessor.progressThrottle.allowUpdate()) {
						cur = tmp;
						progress.setValue(tmp);
					}
				}
				try {fed.get();}
				catch (InterruptedException | CancellationException ee2) {this.setFailed(true);}
				catch (ExecutionException ee) {ModuleErrorDialog.showModuleError(ee, "BackgroundNeutralizerWorker");this.setFailed(true);}
				if (this.isFailed()) {
					return null;
				}
			}

			if (this.isFailed()) {
				return null;
			}
			tmp = 73;
			if (tmp != cur && AstroPixelProcessor.progressThrottle.allowUpdate()) {cur = tmp; progress.setValue(tmp);}

			// Alignment runs only when a transformed image is saved and a reference exists. Its
			// result replaces objects, and get() blocks until it completes.
			if (saveTransformedImage && referenceImageObjs != null) {
				Future<?> fkaw = AstroPixelProcessor.primaryExecutor.submit(new AlignmentTask(objects, referenceImageObjs, editRegionIndex, outputPrefix, alignmentFormat, outputFolderProvided,
					maskThreshold, imagePath, useCustomEdit, threshold, alignToMaster, pixelRemappingLUT, flatSettings, calibrationPixelOffsets, resamplingKernel, false, -1,
					drizzleScale, drizzleDropSize));
				try {
					objects = (Object[])fkaw.get();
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
              String cfaPattern = "RGGB";
              // Inside this branch active is always true, so the header pattern is overwritten
              // with "yes" and the chain below only ever takes its first arm. The pattern actually
              // used comes from bayerPattern, and stays "RGGB" when bayerPattern matches none of
              // the listed values.
              if (active) {objects[22] = "yes";}
              boolean isX_Trans = false;
              String value = (String)objects[22];//get CFA bayer/X_Trans pattern
              if (value.equals("yes")) {active = true;}
              else if (value.equals("RGGB")) {active = true; cfaPattern = "RGGB";}
              else if (value.equals("GBRG")) {active = true; cfaPattern = "GBRG";}
              else if (value.equals("BGGR")) {active = true; cfaPattern = "BGGR";}
              else if (value.equals("GRBG")) {active = true; cfaPattern = "GRBG";}
              else if (value.equals("RBGGGGBRGGGGRBGG")) {active = true; cfaPattern = "RBGGGGBRGGGGRBGG"; isX_Trans = true;}
              else if (value.equals("GBRGGBGRBGGRGBRG")) {active = true; cfaPattern = "GBRGGBGRBGGRGBRG"; isX_Trans = true;}
              else if (value.equals("GGGGBRGGGGRBGGGG")) {active = true; cfaPattern = "GGGGBRGGGGRBGGGG"; isX_Trans = true;}
              // bayerPattern must not be null here, since equals is called on it. A match also
              // sets isX_Trans for the three 16-letter patterns, which changes the offsets
              // computed below.
              if (bayerPattern.equals("RGGB")) {cfaPattern = "RGGB";}
              else if (bayerPattern.equals("GBRG")) {cfaPattern = "GBRG";}
              else if (bayerPattern.equals("BGGR")) {cfaPattern = "BGGR";}
              else if (bayerPattern.equals("GRBG")) {cfaPattern = "GRBG";}
              else if (bayerPattern.equals("RBGGGGBRGGGGRBGG")) {cfaPattern = "RBGGGGBRGGGGRBGG"; isX_Trans = true;}
              else if (bayerPattern.equals("GBRGGBGRBGGRGBRG")) {cfaPattern = "GBRGGBGRBGGRGBRG"; isX_Trans = true;}
              else if (bayerPattern.equals("GGGGBRGGGGRBGGGG")) {cfaPattern = "GGGGBRGGGGRBGGGG"; isX_Trans = true;}
              int width = ((BufferedImage)objects[1]).getWidth();
              int height = ((BufferedImage)objects[1]).getHeight();
              if ((width & 1) != 0) {--width;}
              if ((height & 1) != 0) {--height;}
              int[] temp = new int[]{0, 1, 2};
              int max = temp.length;

              //do demosaicing
              WritableRaster rast = ((BufferedImage)objects[1]).getRaster();
              ConvertCfaToRgbDemosaicRunnable et = new ConvertCfaToRgbDemosaicRunnable(rast, cfaPattern);
              AstroPixelProcessor.primaryExecutor.submit(et);
              while (!et.isDone()) {try {Thread.sleep(1L);} catch (InterruptedException ignored) {} if (isFailed()) {et.cancel(true); return null;}
                  // Maps demosaic progress into 25..65. For example 50 gives 25 + 0.4 * 50 = 45.
                  tmp = (int)(25.0 + 0.4 * et.getProgress()); if (tmp != cur && AstroPixelProcessor.progressThrottle.allowUpdate()) {cur = tmp; progress.setValue(tmp);}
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

              objects[1] = null;
              // The single-band CFA image is replaced by the three-band demosaiced raster, and the
              // colour type is set to match.
              objects[1] = ImageTools.toBufferedImage(rast3);
              objects[3] = "RGB";
              if (this.isFailed()) {
                  return null;
              }
              tmp = 45;
              if (tmp != cur && AstroPixelProcessor.progressThrottle.allowUpdate()) {cur = tmp; progress.setValue(tmp);}

              // Offsets are computed twice: with true before calibration, so calibration sees the
              // uncropped layout, and with false afterwards for the crop. Keep calibration between
              // the two calls.
              int[] bOffs = ImageLoadTask.calculateBayerOffset(isX_Trans, stackingIntent, true);
              objects[15] = bOffs;
              if (this.applyBadPixelCorrection | enableCosmeticCorrection | enableDemosaicking | enableDebayerOutput | enablePostDemosaicOptimization | enableDenoising | applyHorizontalFlip) {
                  //Do calibration here
                  ImageDataExtractionRunnableMono c4 = new ImageDataExtractionRunnableMono(objects, biasFile, biasType, darkFile, cmosSensorType, outputDirectory,
                          outputFormat, flatFile, binningMode, enableSmoothing, starWeights, stackingIntent, (Double)objects[18], (Double)objects[17], invalidBoundaryThreshold,
                          enablePostDemosaicOptimization, starMinimumBrightness, enableDenoising, starSensitivity, applyHorizontalFlip, imageOrientationAngle, 1.0);
                  Future<?> f2 = AstroPixelProcessor.primaryExecutor.submit(c4);
                  try {f2.get();
                      if (enableSmoothing) {
                          objects[42] = c4.getCovarianceMatrixList();
                      }
                  }
                  catch (InterruptedException |
                         CancellationException e) {this.setFailed(true);}
                  catch (ExecutionException e) {ModuleErrorDialog.showModuleError(e, "LightFrameCalibration");this.setFailed(true);}
                  if (this.isFailed()) {
                      return null;
                  }
              }

              int[] newBOff = ImageLoadTask.calculateBayerOffset(isX_Trans, stackingIntent, false);
              int bOffX = newBOff[0];
              int bOffX2 = newBOff[1];
              int bOffY = newBOff[2];
              int bOffY2 = newBOff[3];
              objects[15] = newBOff;

              ImageObjectApplyChannelMultiplerRunnable et6 = new ImageObjectApplyChannelMultiplerRunnable(objects, exposureTime, channelMultiplier, channelMultiplier, colorScheme);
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
              if (tmp != cur && AstroPixelProcessor.progressThrottle.allowUpdate()) {cur = tmp; progress.setValue(tmp);}
              if (this.isFailed()) {
                  return null;
              }

              DemosaicWorker ttt = new DemosaicWorker(rast3, stackingIntent, cfaPattern, false, isX_Trans, false);
              AstroPixelProcessor.primaryExecutor.submit(ttt);
              while (!ttt.isDone()) {try {Thread.sleep(1L);} catch (InterruptedException ignored) {} if (isFailed()) {ttt.cancel(true); return null;}}
              try {WritableRaster rast2 = (WritableRaster)ttt.get();}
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
              int cropWidth = ((BufferedImage)objects[1]).getWidth() - bOffX - bOffX2;
              int cropHeight = ((BufferedImage)objects[1]).getHeight() - bOffY - bOffY2;
              objects[1] = ((BufferedImage)objects[1]).getSubimage(bOffX, bOffY, cropWidth, cropHeight);
              objects[15] = newBOff;
              objects[21] = new int[]{cropWidth, cropHeight};
              if (this.isFailed()) {
                  return null;
              }
              tmp = 70;
              if (tmp != cur && AstroPixelProcessor.progressThrottle.allowUpdate()) {cur = tmp; progress.setValue(tmp);}

              // Pre-alignment returns the object array that the later steps use.
              PreAlignMonoCFAImageReferenceRunnable t5 = new PreAlignMonoCFAImageReferenceRunnable(objects, stackingIntent);
              AstroPixelProcessor.primaryExecutor.submit(t5);
              while (!t5.isDone()) {try {Thread.sleep(1L);} catch (InterruptedException ignored) {}
                                    if (isFailed()) {t5.cancel(true); return null;}}
              try {objects = (Object[])t5.get();}
              catch (InterruptedException | CancellationException ejo) {this.setFailed(true);}
              catch (ExecutionException eep) {ModuleErrorDialog.showModuleError(eep, new String("NarrowbandExtractedHeaderAndImageObject"));
                 this.setFailed(true);}
              if (this.isFailed()) {
                  return null;
              }
              tmp = 75;
              if (tmp != cur && AstroPixelProcessor.progressThrottle.allowUpdate()) {cur = tmp; progress.setValue(tmp);}

              // The CFA image is rebuilt only for the first demosaic mode without a custom edit.
              // The crop already removed the Bayer offsets, so objects[15] is reset to zeros
              // afterwards.
              if (stackingIntent.equals(DemosaicWorker.demosaicModes[0]) && !useCustomEdit) {
                  CfaImageCreator et9 = new CfaImageCreator((BufferedImage)objects[1]);
                  AstroPixelProcessor.primaryExecutor.submit(et9);
                  // Like the normalizer loop, this one stops early only on interrupt, not on
                  // isFailed().
                  while (!et9.isDone()) {try {Thread.sleep(1L);} catch (InterruptedException ie) {et9.cancel(true); return null;}
                                         // Maps CFA creation progress into 75..80. For example 40
                                         // gives 77.
                                         tmp = (int)(et9.getProgress() * 0.05 + 75.0);
                                         if (tmp != cur && AstroPixelProcessor.progressThrottle.allowUpdate()) {
                                             cur = tmp;
                                             progress.setValue(tmp);
                                         }
                                        }
                  try {objects[1] = et9.get();}
                  catch (InterruptedException ep) {this.setFailed(true);}
                  catch (ExecutionException e) {ModuleErrorDialog.showModuleError(e, new String("CFAImageCreator"));
                     this.setFailed(true);}
                  catch (CancellationException eo2) {this.setFailed(true);}
                  bOffs = new int[]{0, 0, 0, 0};
                  objects[15] = bOffs;
                  if (this.isFailed()) {
                      return null;
                  }
              }

              if (this.isFailed()) {
                  return null;
              }
              tmp = 80;
              if (tmp != cur && AstroPixelProcessor.progressThrottle.allowUpdate()) {cur = tmp; progress.setValue(tmp);}
              if (normalizationSettings != null) {
                  ImageNormalizerRunnable eet = new ImageNormalizerRunnable(objects, (Boolean)normalizationSettings[3], (Object[][])normalizationSettings[0], editRegionIndex, stretchMode, neutralizeBackground, false,
                          null, null, 0, 0, 0.0);
                  AstroPixelProcessor.primaryExecutor.submit(eet);
                  while (!eet.isDone()) {
                      try {Thread.sleep(1L);} catch (InterruptedException ie) {eet.cancel(true); return null;}
                      // Maps normalizer progress into 80..85. For example 50 gives 50 * 0.05 + 80
                      // = 82.5, shown as 82.
                      tmp = (int)(eet.getProgress() * 0.05 + 80.0);
                      if (tmp != cur && AstroPixelProcessor.progressThrottle.allowUpdate()) {
                          cur = tmp;
                          progress.setValue(tmp);
                      }
                  }
                  try {objects = (Object[])eet.get();}
                  catch (InterruptedException ee) {this.setFailed(true);}
                  catch (ExecutionException ee2) {ModuleErrorDialog.showModuleError(ee2, new String("ImageNormalizer"));
                     this.setFailed(true);}
                  catch (CancellationException eet2) {this.setFailed(true);}
                  if (this.isFailed()) {
                      return null;
                  }
              } else if (normalizationSettings == null & neutralizeBackground) {
                  BackgroundNeutralizer et2 = new BackgroundNeutralizer(objects);
                  Future<?> fed = AstroPixelProcessor.primaryExecutor.submit(et2);
                  while (!fed.isDone()) {try {Thread.sleep(1L);} catch (InterruptedException ignored) {} if (isFailed()) {fed.cancel(true); return null;}
                      tmp = (int)(et2.progress.getProgress() * 0.05 + 80.0);
                      if (tmp != cur && AstroPixelProcessor.progressThrottle.allowUpdate()) {
                          cur = tmp;
                          progress.setValue(tmp);
                      }
                  }
                  try {fed.get();}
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
              if (tmp != cur && AstroPixelProcessor.progressThrottle.allowUpdate()) {cur = tmp; progress.setValue(tmp);}

              if (saveTransformedImage && referenceImageObjs != null) {
                  Future<?> fkaw = AstroPixelProcessor.primaryExecutor.submit(new AlignmentTask(objects, referenceImageObjs, editRegionIndex, outputPrefix, alignmentFormat, outputFolderProvided,
                      maskThreshold, imagePath, useCustomEdit, threshold, alignToMaster, pixelRemappingLUT, flatSettings, calibrationPixelOffsets, resamplingKernel, false, -1,
                      drizzleScale, drizzleDropSize));
                  try {
                      objects = (Object[])fkaw.get();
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
	    // objects may have been replaced by the array returned from normalization, pre-alignment
	    // or alignment, so the input file is stored again before handing off.
	    objects[16] = inputFile;
	    progress.setValue(100);
	    return prepareTask(applyFlatCalibration, objects);
	}

	/**
	 * Runs the same work as compute(), including the null result on failure.
	 */
	@Override
	public Object call() {
		return compute();
	}
}
