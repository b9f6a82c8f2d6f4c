package com.dalrivio.imageLoaders;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.backgroundAnalysis.ImageNormalizer;
import com.dalrivio.calibration.BackgroundNeutralizer;
import com.dalrivio.dataCalibration.LightFrameCalibrator;
import com.dalrivio.demosaic.CfaImageCreator;
import com.dalrivio.demosaic.MonochromeCfaToThreeBandedRasterWorker;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.exceptionHandlers.WarningDialog;
import com.dalrivio.frameDetails.FrameDetailsLoader;
import com.dalrivio.statistics.Statistics;
import com.dalrivio.tools.RasterImageFactory;

import javax.imageio.plugins.tiff.TIFFImageReadParam;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.swing.JTextArea;

/*
	* This class loads a TIFF image file and prepares its settings for processing & displaying
	* see ImageLoadTask2 for constructor argument details
	* see individual steps in method compute for individual loading steps
*/
public class TiffImageLoader extends ImageLoadTask2
{
	public TiffImageLoader(File theImageFile, double theShadowThreshold, double theCurveThreshold, double theBackgroundReference, boolean autoStrch, String theCosmeticFile, String theBayerPattern, boolean useCosmeticCorrection,
	boolean demosaic, boolean theSaveOutput, File theDarkFile, String theCalibrationMode, boolean toNeutralize, File theFlatDarkFile, String theCalibrationMode2,
	boolean theUseFlatFrame, File theBiasFile, String theTargetName, boolean theUseBiasFrame, File theOutputDirectory, String theXtrnlOutputDirectory, boolean areSaveSettingsAllowed, Object[][][] inputImageCache, int currentIndex,
	Object[] imagePrepArray, String theDebayerMode, String theLoadedTargetName, boolean toNeutralizePrevious, boolean thePreviousDebayerState, boolean streachToThirtyTwoBit, double thePartialStretchTarget, double theSecondaryLinearFitTarget,
	String targetColor, boolean thePartialLinearFit, String compositeTargetName, String theStretchMode, String method, String XtrnlOutputDir, String formatName, boolean directorywarnings, double restoreVal, String sensorType,
	boolean sharpenImage, double[] sharpenamount, boolean demosaiconly, double[][] ccMatrix, double[][] compositeCCMatrix, boolean bin, double xbin, boolean smooth, double gain, boolean clipping, double exposure, boolean setAutoFlip)
	{
		// pass all parameter values to the super class (ImageLoadTask2) constructor
		super(theImageFile, theShadowThreshold, theCurveThreshold, theBackgroundReference, autoStrch, theCosmeticFile, theBayerPattern, useCosmeticCorrection,  demosaic, theSaveOutput, theDarkFile, theCalibrationMode,
		toNeutralize, theFlatDarkFile, theCalibrationMode2, theUseFlatFrame, theBiasFile, theTargetName, theUseBiasFrame, theOutputDirectory, theXtrnlOutputDirectory, areSaveSettingsAllowed, inputImageCache, currentIndex,
		imagePrepArray, theDebayerMode, theLoadedTargetName, toNeutralizePrevious, thePreviousDebayerState, streachToThirtyTwoBit, thePartialStretchTarget, theSecondaryLinearFitTarget, targetColor, thePartialLinearFit,
		compositeTargetName, theStretchMode, method, XtrnlOutputDir, formatName, directorywarnings, restoreVal, sensorType, sharpenImage, sharpenamount, demosaiconly, ccMatrix, compositeCCMatrix, bin, xbin, smooth, gain, clipping, exposure, setAutoFlip);
	}

	/**
	 * Loads one TIFF frame into the settings array and runs calibration, normalization or
	 * neutralization, and (for CFA frames) de-mosaicing on it. It returns null whenever a step
	 * fails or is interrupted. Otherwise it returns the result of prepareTask.
	 */
	@Override
	public Object[] compute()
	{
		// if no algorithm failure exists on the previous image in this thread, continue with this image
		if(!isFailed())
		{
			// pBfr holds the value last pushed to the progress bar. The bar is only updated when
			// pNow differs from it and the shared throttle allows an update.
			int pNow = 5;
			int pBfr = pNow;

			// set intitial progress bar value
			progress.setProgress(pNow);

			// store the image file
			settings[16] = inputFile;

			// create a FrameDetailsLoader instance, which extracts frame information FROM the current file (being processed in this thread)
			FrameDetailsLoader fShdrInfo = new FrameDetailsLoader();

			// read the frame details from the file
			fShdrInfo.loadFrameDetails(inputFile, "TIFF image");

			// copy the frame details into the settings array
			settings[0] = fShdrInfo.getPreviewInfo();
			settings[2] = fShdrInfo.getChannelCount();
			// The calibrator later casts settings[18] and settings[17] to Double, so the frame
			// details must store Double values (or null) in these slots.
			settings[17] = fShdrInfo.getExposure();
			settings[18] = fShdrInfo.getGain();
			settings[19] = fShdrInfo.getCameraMake();
			settings[20] = fShdrInfo.getCameraModel();
			settings[21] = fShdrInfo.getDimensions();
			settings[22] = fShdrInfo.getCompressed();

			// reset the frame details loader
			fShdrInfo.reset();

			// release the loader
			fShdrInfo = null;

			// Stays false until one of the two read paths below completes without an IOException.
			boolean imageLoaded = false;

			try
			{
				// create the image
				settings[1] = ImageIO.read(inputFile);

				// indicate the image was read without error; no image also takes the fallback
				imageLoaded = settings[1] != null;
			}

			// if an error is encountered
			catch(IOException ioe)
			{
				imageLoaded = false;
			}

			// Fallback read: look up the TIFFImageReader explicitly and read the first image of
			// the file with its default read parameters.
			if(!imageLoaded)
			{
				ImageInputStream iis = null;
				ImageReader tiffReader = null;
				try
				{
					// open an input stream on the image file
					iis = ImageIO.createImageInputStream(inputFile);

					// get Tiff readers as an Iterator
					Iterator it = ImageIO.getImageReadersByFormatName("TIFF");

					// reference to the Tiff image reader
					ImageReader reader = null;

					// Walks the registered TIFF readers and keeps the first one that is a
					// TIFFImageReader.
					while(it.hasNext())
					{
						reader = (ImageReader)it.next();

						// stop at the first reader of type TIFFImageReader
						if(reader.getDefaultReadParam() instanceof TIFFImageReadParam)
						{
							break;
						}
					}

					// convert generic Reader to TIFFImageReader type reference
					tiffReader = reader;

					// get the reader parameters
					TIFFImageReadParam readParam = (TIFFImageReadParam)tiffReader.getDefaultReadParam();

					// set the image input
					tiffReader.setInput(iis);

					// Only image index 0 is read, so any further pages in a multi-page TIFF are
					// ignored.
					settings[1] = tiffReader.read(0, readParam);

					// set reference to null in anticipation of GC
					readParam = null;

					// free up memory
					tiffReader.dispose();

					// set the reader to null for faster GC
					tiffReader = null;

					reader = null;

					// The stream is closed only after the reader has been disposed, because the
					// reader reads from this stream.
					iis.close();

					iis = null;

					// indicate the image was read without error
					imageLoaded = true;
				}

				// if an error is encountered
				catch(IOException ioe)
				{
					imageLoaded = false;

					// release the reader and the stream of the failed read
					if(tiffReader != null) tiffReader.dispose();
					if(iis != null)
					{
						try
						{
							iis.close();
						}
						catch(IOException closeFailed)
						{
						}
					}
				}
			}

			// Both read paths failed. The user is warned about this file, the task is marked
			// failed, and null is returned.
			if(!imageLoaded)
			{
				JTextArea message = new JTextArea();

				message.append("This Tiff file is not yet supported in APP." + System.lineSeparator() + System.lineSeparator() + "Please send it to support@software-vendor.example so we can investigate");

				// show the warning (message text area) for the file to which it applies
				WarningDialog filePs = new WarningDialog();
				filePs.showFileWarning(message, inputFile);

				// set the warning to null for GC
				message = null;

				fShdrInfo = null;

				// indicate that an algorithm failure occurred
				setFailed(true);

				if(isFailed())
				{
					return null;
				}
			}

			// The band count picks the path. Multi-band images, or any image when active is off,
			// are processed as they are. Only a single-band image with active set is de-mosaiced.
			int channels = ((BufferedImage)settings[1]).getRaster().getNumBands();

			// The maximum pixel value is stored in settings[23] before any calibration changes the
			// data.
			double Max = Statistics.maxImageValue(settings);

			settings[23] = Max;

			// if the CFA flag is off or the image has more than one band, process it as is
			if(!active | channels>1)
			{
				// set the Tiff statistics to blank values as a place-holder for average & standard deviation
				int[] nullStats = new int[4];

				nullStats[0] = 0;
				nullStats[1] = 0;
				nullStats[2] = 0;
				nullStats[3] = 0;

				settings[15] = nullStats;

				// Calibration runs only when at least one of these options is set. Otherwise the
				// image goes straight on to normalization.
				if(autoStretch | useCosmeticCorrection | saveOutput | useFlatFrame | sharpen | denoise | reverse)
				{
					// calibrate the image with the configured calibration files
					LightFrameCalibrator lcal = new LightFrameCalibrator(settings, biasFile, targetName, darkFile, sensorType, outputFile, formatName, flatFile, binning, calibrated, weights, profileName, (Double)settings[18], (Double)settings[17], clipping, sharpen, rotationAngle, denoise, sharpenAmount, reverse, scaleFactor, 1.00);

					// This thread blocks on get() until calibration ends. No progress is reported
					// meanwhile, so the bar stays at its last value until the jump to 70.
					Future<?> flatFuture = AstroPixelProcessor.primaryExecutor.submit(lcal);

					try
					{
						flatFuture.get();

						// The calibrator's scale factors are only kept in settings[42] when debayer
						// is set.
						if(debayer)
						{
							settings[42] = lcal.getScaleFactors();
						}
					}

					catch(InterruptedException | CancellationException cex)
					{
						// indicate that an algorithm failure occurred
						setFailed(true);
					}

					catch(ExecutionException eex)
					{
						ModuleErrorDialog.showModuleError(eex, "LightFrameCalibration");
						// indicate that an algorithm failure occurred
						setFailed(true);
					}

					// to ensure GC of resources, set the instantiated object reference to null
					lcal = null;

					// stop if loading has failed
					if(isFailed())
					{
						return null;
					}
				}

				// stop if loading has failed
				if(isFailed())
				{
					return null;
				}

				// Calibration ends at 70. Normalization or neutralization then fills 70 to 87:
				// worker progress 100 gives 0.17*100+70 = 87.
				pNow = 70;
				if(pNow!=pBfr)
				{
					if(AstroPixelProcessor.progressThrottle.allowUpdate())
					{
						// update the integer variable which detects progress change
						pBfr = pNow;
						// add newly calculated value to progress bar
						progress.setProgress(pNow);
					}
				}

				// The zeroed placeholder is stored again, so slot 15 holds it when normalization
				// starts.
				settings[15] = nullStats;

				// to ensure GC, set nullStats to null in anticipation of next use (next open image file in loop)
				nullStats = null;

				if(extraSettings!=null)
				{
					// extraSettings[3] must be a Boolean and [0] an Object[][], or
					// these casts throw.
					ImageNormalizer imNorm = new ImageNormalizer(settings, (Boolean)extraSettings[3], (Object[][])extraSettings[0], frameIndex, stretchMode, linear, false, null, null, 0, 0, 0.0);

					AstroPixelProcessor.primaryExecutor.submit(imNorm);

					// Polls every millisecond so the normalizer's progress can be relayed. An
					// interrupt cancels the normalizer and returns null without marking the task
					// failed.
					while(!imNorm.isDone())
					{
						try
						{
							Thread.sleep(1);
						}

						catch (InterruptedException e)
						{
							imNorm.cancel(true);

							imNorm = null;

							return null;
						}

						// Example: normalizer progress 50 gives 50*0.17+70 = 78.5, shown as 78.
						pNow = (int)(imNorm.getProgress()*0.17+70.0);

						if(pNow!=pBfr)
						{
							if(AstroPixelProcessor.progressThrottle.allowUpdate())
							{
								pBfr = pNow;
								progress.setProgress(pNow);
							}
						}
					}

					try
					{
						// The normalizer returns a settings array that replaces this one. Every
						// later step works on the returned array.
						settings = (Object[])imNorm.get();
					}

					catch (InterruptedException e)
					{
						// indicate that an algorithm failure occurred
						setFailed(true);
					}

					catch (ExecutionException e)
					{
						ModuleErrorDialog.showModuleError(e, new String("ImageNormalizer"));

						// indicate that an algorithm failure occurred
						setFailed(true);
					}

					catch (CancellationException e)
					{
						// indicate that an algorithm failure occurred
						setFailed(true);
					}

					// to ensure GC
					imNorm = null;

					if(isFailed())
					{
						return null;
					}
				}

				// without normalization values, neutralize the background when linear data is streamed
				else if(extraSettings==null & linear)
				{
					// Only the neutralizer's completion is awaited; its Future result is never
					// read.
					BackgroundNeutralizer neut = new BackgroundNeutralizer(settings);

					Future<?> neutralizer = AstroPixelProcessor.primaryExecutor.submit(neut);

					// Interrupts are ignored here, so this loop ends only when the neutralizer
					// finishes or the failure flag is set.
					while(!neutralizer.isDone())
					{
						try
						{
							Thread.sleep(1);
						}

						catch (InterruptedException e)
						{
							// ignore the interruption; the failure state is checked below
						}

						// stop if loading has failed
						if(isFailed())
						{
							neutralizer.cancel(true);

							neutralizer = null;

							neut = null;

							return null;
						}

						// Same 70 to 87 mapping as the normalizer: neutralizer progress 40 gives
						// 40*0.17+70 = 76.8, shown as 76.
						pNow = (int)(neut.progress.getProgress()*0.17+70.0);

						if(pNow!=pBfr)
						{
							if(AstroPixelProcessor.progressThrottle.allowUpdate())
							{
								pBfr = pNow;
								progress.setProgress(pNow);
							}
						}
					}

					try
					{
						neutralizer.get();
					}

					// if the image was cancelled, set algorithm failure
					catch(InterruptedException | CancellationException cex)
					{
						setFailed(true);
					}

					// if an exception occurred, report it
					catch (ExecutionException eex)
					{
						ModuleErrorDialog.showModuleError(eex, "BackgroundNeutralizerWorker");

						setFailed(true);
					}

					// release references in anticipation of GC
					neutralizer = null;

					neut = null;

					// stop if loading has failed
					if(isFailed())
					{
						return null;
					}
				}

				// stop if loading has failed
				if(isFailed())
				{
					return null;
				}

				pNow = 89;
				if(pNow!=pBfr)
				{
					if(AstroPixelProcessor.progressThrottle.allowUpdate())
					{
						// update the integer variable which detects progress change
						pBfr = pNow;

						// add newly calculated value to progress bar
						progress.setProgress(pNow);
					}
				}
			}

			// else if the image is a single band CFA Tiff, de-mosaic it
			else if(active & channels==1)
			{
				// worker progress as a percentage
				double perc = 0.0;

				// default CFA pattern
				String cfaPattern = "RGGB";

				// In this branch active is always true, so settings[22] is always "yes", replacing
				// the compression value read from the frame details.
				if(active)
				{
					settings[22] = "yes";
				}

				// pick the CFA pattern used for de-mosaicing
				if(targetName.equals("RGGB"))
				{
					cfaPattern = "RGGB";
				}

				else if(targetName.equals("GBRG"))
				{
					cfaPattern = "GBRG";
				}

				else if(targetName.equals("BGGR"))
				{
					cfaPattern = "BGGR";
				}

				else if(targetName.equals("GRBG"))
				{
					cfaPattern = "GRBG";
				}

				// target bands for RGB de-mosaicing
				int[] tarBands = {0, 1, 2};

				int width = ((BufferedImage)settings[1]).getWidth();
				int height = ((BufferedImage)settings[1]).getHeight();

				int xdm = width;
				int ydm = height;

				// if no remainder exists when divided by 2, the value is even; otherwise reduce to nearest even
				if((width&1)==0)
				{
					xdm = width;
				}

				else
				{
					xdm = width-1;
				}

				// if no remainder exists when divided by 2, the value is even; otherwise reduce to nearest even
				if((height&1)==0)
				{
					ydm = height;
				}

				else
				{
					ydm = height-1;
				}

				// the mono CFA raster to de-mosaic
				WritableRaster raster = ((BufferedImage)settings[1]).getRaster();

				// Converts the single-band CFA raster into a three-band raster, using
				// cfaPattern as the Bayer pattern. Any bayerPattern other than the four listed
				// above falls back to RGGB.
				MonochromeCfaToThreeBandedRasterWorker dWorker = new MonochromeCfaToThreeBandedRasterWorker(raster, cfaPattern);

				AstroPixelProcessor.primaryExecutor.submit(dWorker);

				// Interrupts are ignored here, so the loop ends only when the worker finishes or
				// the failure flag is set.
				while(!dWorker.isDone())
				{
					try
					{
						Thread.sleep(1);
					}

					// ignore the interruption; the failure state is checked below
					catch (InterruptedException e)
					{

					}

					// stop if loading has failed
					if(isFailed())
					{
						dWorker.cancel(true);

						return null;
					}

					// map the worker progress onto the range 25 to 65
					perc = dWorker.getProgress() * 0.40 + 25.0;

					// De-mosaicing fills 25 to 65 on the bar, so the bar jumps from 5 straight to
					// 25. Example: worker progress 50 gives 50*0.40+25 = 45.
					pNow = (int)perc;
					if(pNow!=pBfr)
					{
						if(AstroPixelProcessor.progressThrottle.allowUpdate())
						{
							// update the integer variable which detects progress change
							pBfr = pNow;

							// add newly calculated value to progress bar
							progress.setProgress(pNow);
						}
					}
				}

				try
				{
					// set the image reference here
					raster = (WritableRaster) dWorker.get();
				}

				// if the image was cancelled, set algorithm failure
				catch(InterruptedException iex)
				{
					// indicate that an algorithm failure occurred
					setFailed(true);
				}

				// if an exception occurred, report it
				catch (ExecutionException eex)
				{
					ModuleErrorDialog.showModuleError(eex, new String("ConvertMonochromeCFAToThreeBandedRaster"));

					// indicate that an algorithm failure occurred
					setFailed(true);
				}

				// if the image was cancelled, set algorithm failure
				catch (CancellationException cex)
				{
					// indicate that an algorithm failure occurred
					setFailed(true);
				}

				// release the worker in anticipation of GC
				dWorker = null;

				// if a failure occured, return null to calling class
				if(isFailed())
				{
					return null;
				}

				// replace the mono image with the de-mosaiced RGB image
				{
					// allow GC to occur, without unreferencing the local reference yet
					settings[1] = null;

					// create the newly demosaiced image by replacing the original (mono) image value with the sRGB image type & store in the desired setting index
					settings[1] = RasterImageFactory.createSRGBImage(raster);

					// mark the image as RGB
					settings[3] = "RGB";

					// stop if loading has failed
					if(isFailed())
					{
						return null;
					}

					// 65 marks the end of de-mosaicing, before calibration of the RGB image.
					pNow = 65;
					if(pNow!=pBfr)
					{
						if(AstroPixelProcessor.progressThrottle.allowUpdate())
						{
							// update the integer variable which detects progress change
							pBfr = pNow;

							// add newly calculated value to progress bar
							progress.setProgress(pNow);
						}
					}
				}

				// set the Tiff statistics to blank values, to configure the 'place holder' for average & standard deviation
				int[] nullStats = new int[4];

				nullStats[0] = 0;
				nullStats[1] = 0;
				nullStats[2] = 0;
				nullStats[3] = 0;

				settings[15] = nullStats;

				// calibrate the image if any calibration option is set
				if(autoStretch | useCosmeticCorrection | saveOutput | useFlatFrame | sharpen | denoise | reverse)
				{
					// calibrate the image with the configured calibration files
					LightFrameCalibrator lcal = new LightFrameCalibrator(settings, biasFile, targetName, darkFile, sensorType, outputFile, formatName, flatFile, binning, calibrated, weights, profileName, (Double)settings[18], (Double)settings[17], clipping, sharpen, rotationAngle, denoise, sharpenAmount, reverse, scaleFactor, 1.00);

					Future<?> flatFuture = AstroPixelProcessor.primaryExecutor.submit(lcal);

					try
					{
						flatFuture.get();

						if(debayer)
						{
							settings[42] = lcal.getScaleFactors();
						}
					}

					catch(InterruptedException | CancellationException cex)
					{
						// indicate that an algorithm failure occurred
						setFailed(true);
					}

					catch(ExecutionException eex)
					{
						ModuleErrorDialog.showModuleError(eex, "LightFrameCalibration");
						// indicate that an algorithm failure occurred
						setFailed(true);
					}

					// to ensure GC of resources, set the instantiated object reference to null
					lcal = null;

					// stop if loading has failed
					if(isFailed())
					{
						return null;
					}
				}

				// stop if loading has failed
				if(isFailed())
				{
					return null;
				}

				// Calibration ends at 74. Normalization or neutralization then fills 74 to 88:
				// worker progress 100 gives 0.14*100+74 = 88.
				pNow = 74;
				if(pNow!=pBfr)
				{
					if(AstroPixelProcessor.progressThrottle.allowUpdate())
					{
						// update the integer variable which detects progress change
						pBfr = pNow;

						// add newly calculated value to progress bar
						progress.setProgress(pNow);
					}
				}

				settings[15] = nullStats;

				// to ensure GC, set nullStats to null in anticipation of next use (next open image file in loop)
				nullStats = null;

				// store image dimensions
				int[] dims = new int[2];

				dims[0] = ((BufferedImage)settings[1]).getWidth();
				dims[1] = ((BufferedImage)settings[1]).getHeight();

				settings[21] = dims;

				dims = null;

				if(extraSettings!=null)
				{
					ImageNormalizer imNorm = new ImageNormalizer(settings, (Boolean)extraSettings[3], (Object[][])extraSettings[0], frameIndex, stretchMode, linear, false, null, null, 0, 0, 0.0);

					AstroPixelProcessor.primaryExecutor.submit(imNorm);

					while(!imNorm.isDone())
					{
						try
						{
							Thread.sleep(1);
						}

						catch (InterruptedException e)
						{
							imNorm.cancel(true);

							imNorm = null;

							return null;
						}

						// Example: normalizer progress 50 gives 50*0.14+74 = 81.
						pNow = (int)(imNorm.getProgress()*0.14+74.0);

						if(pNow!=pBfr)
						{
							if(AstroPixelProcessor.progressThrottle.allowUpdate())
							{
								pBfr = pNow;
								progress.setProgress(pNow);
							}
						}
					}

					try
					{
						// As in the other path, the returned settings array replaces this one for
						// all later steps.
						settings = (Object[])imNorm.get();
					}

					catch (InterruptedException e)
					{
						// indicate that an algorithm failure occurred
						setFailed(true);
					}

					catch (ExecutionException e)
					{
						ModuleErrorDialog.showModuleError(e, new String("ImageNormalizer"));

						// indicate that an algorithm failure occurred
						setFailed(true);
					}

					catch (CancellationException e)
					{
						// indicate that an algorithm failure occurred
						setFailed(true);
					}

					// to ensure GC
					imNorm = null;

					if(isFailed())
					{
						return null;
					}
				}

				// without normalization values, neutralize the background when linear data is streamed
				else if(extraSettings==null & linear)
				{
					BackgroundNeutralizer neut = new BackgroundNeutralizer(settings);

					Future<?> neutralizer = AstroPixelProcessor.primaryExecutor.submit(neut);

					while(!neutralizer.isDone())
					{
						try
						{
							Thread.sleep(1);
						}

						catch (InterruptedException e)
						{
							// ignore the interruption; the failure state is checked below
						}

						// stop if loading has failed
						if(isFailed())
						{
							neutralizer.cancel(true);

							neutralizer = null;

							neut = null;

							return null;
						}

						// Same 74 to 88 mapping as the normalizer: neutralizer progress 25 gives
						// 25*0.14+74 = 77.5, shown as 77.
						pNow = (int)(neut.progress.getProgress()*0.14+74.0);

						if(pNow!=pBfr)
						{
							if(AstroPixelProcessor.progressThrottle.allowUpdate())
							{
								pBfr = pNow;
								progress.setProgress(pNow);
							}
						}
					}

					try
					{
						neutralizer.get();
					}

					// if the image was cancelled, set algorithm failure
					catch(InterruptedException | CancellationException cex)
					{
						setFailed(true);
					}

					// if an exception occurred, report it
					catch (ExecutionException eex)
					{
						ModuleErrorDialog.showModuleError(eex, "BackgroundNeutralizerWorker");

						setFailed(true);
					}

					// release references in anticipation of GC
					neutralizer = null;

					neut = null;

					// stop if loading has failed
					if(isFailed())
					{
						return null;
					}
				}

				// stop if loading has failed
				if(isFailed())
				{
					return null;
				}

				pNow = 88;
				if(pNow!=pBfr)
				{
					if(AstroPixelProcessor.progressThrottle.allowUpdate())
					{
						// update the integer variable which detects progress change
						pBfr = pNow;

						// add newly calculated value to progress bar
						progress.setProgress(pNow);
					}
				}

				// Builds a new image from the current, calibrated RGB image. Its result replaces
				// settings[1] below.
				CfaImageCreator cfaIm = new CfaImageCreator((BufferedImage)settings[1]);

				// run the CFA image creator
				AstroPixelProcessor.primaryExecutor.submit(cfaIm);

				// An interrupt cancels the creator and returns null without marking the task
				// failed.
				while(!cfaIm.isDone())
				{
					try
					{
						Thread.sleep(1);
					}

					catch(InterruptedException iex)
					{
						cfaIm.cancel(true);

						cfaIm = null;

						return null;
					}

					// CFA creation fills 88 to 98: creator progress 50 gives 50*0.10+88 = 93.
					pNow = (int)(cfaIm.getProgress()*0.10 + 88.0);

					if(pNow!=pBfr)
					{
						if(AstroPixelProcessor.progressThrottle.allowUpdate())
						{
							pBfr = pNow;

							progress.setProgress(pNow);
						}
					}
				}

				try
				{
					settings[1] = cfaIm.get();
				}

				// if the image was cancelled, set algorithm failure
				catch(InterruptedException iex)
				{
					// indicate that an algorithm failure occurred
					setFailed(true);
				}

				// if an exception occurred, report it
				catch (ExecutionException eex)
				{
					ModuleErrorDialog.showModuleError(eex, new String("CFAImageCreator"));

					// indicate that an algorithm failure occurred
					setFailed(true);
				}

				// if the image was cancelled, set algorithm failure
				catch (CancellationException cex)
				{
					// indicate that an algorithm failure occurred
					setFailed(true);
				}

				// set the cfaIm object to null for faster garbage collection in anticipation of next iteration
				cfaIm = null;

				// reset the statistics place holder for this Image
				{
					// set the Tiff statistics to blank values, to configure the 'place holder' for average & standard deviation
					nullStats = new int[4];

					nullStats[0] = 0;
					nullStats[1] = 0;
					nullStats[2] = 0;
					nullStats[3] = 0;

					settings[15] = nullStats;

					// to ensure GC, set nullStats to null in anticipation of next use (next open image file in loop)
					nullStats = null;
				}

				// This check comes after the placeholder reset, so slot 15 is reset even when CFA
				// creation failed.
				if(isFailed())
				{
					return null;
				}
			}

			// store the image file
			settings[16] = inputFile;

			// complete the progress bar
			progress.setProgress(100);

			// hand the loaded settings to the finishing step
			return prepareTask(useFlatFrame, settings);
		}

		else
		{
			// A previous image in this thread has failed, so this image is skipped without
			// touching the progress bar.
			return null;
		}
	}

	/**
	 * Runs the whole load through compute when this task is submitted as a Callable.
	 */
	@Override
	public Object call()
	{
		return compute();
	}
}
