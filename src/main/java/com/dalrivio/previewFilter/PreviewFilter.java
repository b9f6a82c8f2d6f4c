/*
 * Runs the preview stretch of the image shown in the image viewer. The constructor stores the
 * incoming image object array in static fields, normalises INT, FLOAT and DOUBLE rasters to float,
 * and refreshes the stretch control panel through updateControls. call() then runs stretchImage,
 * which works on workingData built from imageData. It optionally neutralizes the background and
 * gathers statistics, then picks black level, white level, gamma and a stretch factor from the
 * frame type and panel settings and hands them to a stretcher chosen by pixel type. The result is
 * saved to disk, returned to the caller or opened in the OpenGL or CPU image viewer. Nearly all
 * state is static, so a restretch (constructor given null data) reuses the image, statistics and
 * panel of the previous run, and every return of stretchImage passes through finishStretch.
 */
package com.dalrivio.previewFilter;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;
import com.dalrivio.calibration.BackgroundNeutralizer;
import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.deepSky.StatisticsTask;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.frameDetails.ImageFileUtils;
import com.dalrivio.frameDetails.FrameListUpdater;
import com.dalrivio.imageObjectConversionNew.ImageObjectConverter;
import com.dalrivio.imageSavers.ImageSaverWorker;
import com.dalrivio.imageViewer.ImageViewerManager;
import com.dalrivio.imageViewer.ImageViewerUtil;
import com.dalrivio.progresslistener.ConsoleProgressListener;
import com.dalrivio.progresslistener.ProgressReporter;
import com.dalrivio.tools.ImageDataCloner;
import com.dalrivio.tools.LuminanceInverter;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;

import nom.tam.fits.Header;

/**
 * Implements the raw Callable so call() can hand back either null or the stretched object array;
 * an instance carries only the checkbox snapshots and adaptive settings of one run, while image,
 * levels and panel live in static fields shared by all instances.
 */
public class PreviewFilter implements Callable
{
	/**
	 * Console lines logged at the matching stage of the constructor and of stretchImage.
	 */
	public static final String previewStretchRefilterString = "PREVIEW STRETCH : restretching: ";
	public static final String previewStretchNewImageStretchString = "PREVIEW STRETCH : stretching new image:";
	public static final String previewStretchAASOn = "PREVIEW STRETCH : Adaptive Deep Sky Stretch on";
	public static final String previewStretchAASOff = "PREVIEW STRETCH : Adaptive Deep Sky Stretch off";
	public static final String previewStretchCloning = "PREVIEW STRETCH : cloning original image data...";
	public static final String previewStretchNeutralize = "PREVIEW STRETCH : applying background neutralization to image";
	public static final String previewStretchSaveUnStretched = "PREVIEW STRETCH : saving unstretched image ...";
	public static final String previewStretchSaveUnStretchedDone = "PREVIEW STRETCH : unstretched image saved";
	public static final String previewStretchSaveStretched = "PREVIEW STRETCH : saving stretched image ...";
	public static final String previewStretchSaveStretchedDone = "PREVIEW STRETCH : stretched image saved";
	public static final String previewStretchToImageViewer = "PREVIEW STRETCH : sending image to IMAGE VIEWER";

	/**
	 * Set to true only when the constructor gets null data while both a file and a previous image
	 * array are still stored; every construction first resets it to false.
	 */
	public static boolean restretch;
	/**
	 * Statistics of the working data from StatisticsTask; cleared for each new image and computed
	 * lazily in stretchImage, so a restretch reuses them. Indices 0 and 1 feed the adaptive black
	 * level.
	 */
	public static double[] stretchStats;

	public static File imageFile;
	/**
	 * Name handed to the viewer; holds at most the last 75 characters of the file name.
	 */
	public static String imageName;

	/**
	 * Frame type of the current image, read from imageData[24] or defaulted to frameTypes[4];
	 * stretchImage compares it with frameTypes entries to pick the map and correction-model
	 * branches.
	 */
	public static String stretchMode;
	/**
	 * Label such as 16b MONO given to the stretch panel; empty for unrecognised data types or when
	 * no image is loaded.
	 */
	public static String imageType = "";

	/**
	 * Levels chosen by stretchImage for the current frame type; gammaSlider is a slider position
	 * that stretchImage turns into a gamma value.
	 */
	public static double blackLevel;
	public static double whiteLevel;
	public static int gammaSlider;

	/**
	 * Last arguments given to updateControls; the -1 sentinels differ from the scale and data type
	 * a loaded image yields, so the first call with image data builds the panel.
	 */
	public static double scaleValue = -1d;
	public static int lastPixelType = -1;
	public static boolean lastSelected = false;

	/**
	 * Read once at the end of the constructor into the instance flags, so a running stretch keeps
	 * the states it saw when it was created.
	 */
	public static JCheckBox stretchCheckBox = new JCheckBox("stretch");
	public static JCheckBox neutralizeCheckBox = new JCheckBox("neutralize-BG");

	public static boolean busyFlag = false;

	public static JCheckBox invertCheckBox = new JCheckBox("invert data");

	public static JButton saveButton = new JButton("save");

	/**
	 * True when stretchImage computed that level itself for the current frame type instead of
	 * reading it from the panel; reset by the constructor and again at the start of each stretch.
	 */
	static boolean hasBlackLevel = false;
	static boolean hasWhiteLevel = false;

	/**
	 * Panel holding all stretch sliders; created and replaced only in updateControls, and read
	 * throughout stretchImage, so it has to exist before a stretch runs.
	 */
	public static StretchControlPanel stretchControls = null;

	private static final int gammaMin = 3000;
	private static final int gammaMax = 1000;
	/**
	 * Slider position at which the gamma formula gives exactly 1: 10^((4000 - 2000) / 1000) / 100
	 * = 100 / 100.
	 */
	public static final int GammaSliderBase = 2000;

	public static boolean previewEnabled = true;

	/**
	 * Set to false by each constructor and to true by finishStretch.
	 */
	public static boolean finished = false;

	/**
	 * Holds Statistics.maxImageValue of the working data in the adaptive branch and scales both
	 * terms of the adaptive stretch factor.
	 */
	private static double meanValue;

	/**
	 * Copied from the constructor argument; together with stretchEnabled it selects between saving
	 * the unstretched FITS, saving the stretched TIFF, or showing or returning the result.
	 */
	public static boolean saveImages;
	/**
	 * Snapshots of the stretch, neutralize and invert checkboxes, taken at the end of the
	 * constructor.
	 */
	private boolean stretchEnabled = true;
	private boolean neutralizeEnabled = false;
	private boolean invertEnabled = false;

	/**
	 * Adaptive settings read from the panel at the start of each stretch; the four map frame types
	 * overwrite them with 0.20 and 3.
	 */
	public double backgroundLevel;
	public double signalWidth;

	/**
	 * Pixel type the stretch runs with, copied from lastPixelType, which the constructor's
	 * updateControls call set to the raster type after any float conversion, or kept from the
	 * previous image on a restretch.
	 */
	private int currentPixelType;

	/**
	 * Object array of the current image as handed to the constructor: index 1 is its
	 * BufferedImage, 2 an Integer passed to the viewers, 16 the source File, 24 the frame type. It
	 * is kept between runs so a restretch can start from it again.
	 */
	public static Object[] imageData;
	/**
	 * When true, stretchImage returns workingData instead of opening it in a viewer and skips the
	 * 32-to-16-bit viewer conversion.
	 */
	public static boolean returnData;

	/**
	 * Per-run image array built from imageData by ImageDataCloner.cloneAndCrop; neutralization,
	 * inversion, stretching and conversion all act on it, and index 1 is cleared once a viewer has
	 * been given the image.
	 */
	public static Object[] workingData;

	/** The preview panel's components; ChartLayoutTask takes the two charts at 34 and 35. */
	public static java.awt.Component[] components;

	/**
	 * Progress of the whole stretch on the main progress bar; each sub-task's own 0 to 100
	 * progress is mapped into a fixed slice of that range.
	 */
	public final ProgressReporter progress = new ProgressReporter(new ConsoleProgressListener(MainWindow.progressBar));

	/** Constructor for PreviewFilter */
	public PreviewFilter(Object[] imageData, boolean saveImages, File imageFile, boolean returnData)
	{
		// With the viewer docked and a split ratio above 0.8, the divider is moved back to a third
		// of the pane and both viewers are recreated when OpenGL is available.
		if(!AstroPixelProcessor.imageViewerDetached)
		{
			if (AstroPixelProcessor.imageViewerSplitRatio > 0.8)
			{
				AstroPixelProcessor.imageViewerSplitRatio = 0.33d;

				if (AstroPixelProcessor.imageViewerSplitRatio >= 0d && AstroPixelProcessor.imageViewerSplitRatio <= 1d)
					AstroPixelProcessor.imageSplitPane.setDividerLocation(AstroPixelProcessor.imageViewerSplitRatio);

				if (AstroPixelProcessor.openGlAvailable)
				{
					ImageViewerManager.createCpuViewer();
					ImageViewerManager.createOpenGlViewer();
				}

			}
		}

		// Tooltips are switched off for the duration of the stretch; finishStretch switches them
		// back on under the same condition.
		if (AstroPixelProcessor.toolTipsMode == true)
			ToolTipManager.sharedInstance().setEnabled(false);

		PreviewFilter.returnData = returnData;

		// Levels computed for the previous image must not carry over into this run.
		hasBlackLevel = false;
		hasWhiteLevel = false;

		// Long names keep only their last 75 characters: a 90-character name keeps characters 15
		// to 89.
		if (imageFile == null)
			imageName = "no image in image viewer";
		else
		{
			PreviewFilter.imageFile = imageFile;

			imageName = PreviewFilter.imageFile.getName();
			if (imageName.length() > 75)
				imageName = imageName.substring(imageName.length() - 75, imageName.length());
		}

		// Posted to the event thread with the constructor argument, which is null on a restretch;
		// that parameter shadows the static field, which is why PreviewFilter.imageData is written
		// explicitly below.
		SwingUtilities.invokeLater(new ShowPreviewResult(this, imageData));

		restretch = false;

		// Null data means restretch the stored image, which only proceeds when both a file and a
		// previous image array are still held; otherwise the working data, frame type and label
		// are cleared. updateControls then gets the unchanged last values, so it rebuilds nothing
		// here.
		if (imageData == null)
		{
			if (PreviewFilter.imageFile != null && PreviewFilter.imageData != null)
			{
				restretch = true;
				ConsolePanel.writeLine(previewStretchRefilterString + PreviewFilter.imageFile.getName());
			}
			else
			{
				workingData = null;
				stretchMode = null;
				imageType = "";
			}

			updateControls(
					lastSelected,
					scaleValue,
					lastPixelType, imageType, false);
		}
		else
		{
			ConsolePanel.writeLine(previewStretchNewImageStretchString + PreviewFilter.imageFile.getName());
			// A new image needs fresh statistics, which stretchImage recomputes because this is
			// null.
			stretchStats = null;

			PreviewFilter.imageData = imageData;

			// A missing frame type falls back to frameTypes[4].
			if (PreviewFilter.imageData[24] != null)
				stretchMode = (String) PreviewFilter.imageData[24];
			else
				stretchMode = AstroPixelProcessor.frameTypes[4];

			ImageViewerUtil.reset();

			// The data type before conversion decides whether normalisation to float is needed.
			int dataType = ((BufferedImage) PreviewFilter.imageData[1]).getRaster().getDataBuffer().getDataType();

			// A signed short raster is only reported here; it continues through the 16-bit branch
			// below.
			if (dataType == DataBuffer.TYPE_SHORT)
				System.out.println(" WARNING SHORT DATABUFFER, not USHORT !!!");

			// INT, FLOAT and DOUBLE data are converted to normalised 32bits FLOAT data
			if (dataType == DataBuffer.TYPE_INT | dataType == DataBuffer.TYPE_FLOAT | dataType == DataBuffer.TYPE_DOUBLE )
			{
				boolean doConversion = true;
				if(stretchMode != null)
				{
					if(stretchMode.equals(AstroPixelProcessor.frameTypes[5]))
						// don't convert to normalized float if we have a correction model in the preview image
						doConversion = false;
				}

				if(doConversion)
				{
					if (dataType == DataBuffer.TYPE_INT )
						ConsolePanel.writeLine("PREVIEW STRETCH : converting 32bits INTEGER data type frame to normalised 32bits FLOAT data type frame with range [0,1]");
					else if (dataType == DataBuffer.TYPE_FLOAT )
						ConsolePanel.writeLine("PREVIEW STRETCH : converting 32bits FLOAT data type frame to normalised 32bits FLOAT data type frame with range [0,1]");
					else if (dataType == DataBuffer.TYPE_DOUBLE)
						ConsolePanel.writeLine("PREVIEW STRETCH : converting 64bits DOUBLE data type frame to normalised 32bits FLOAT data type frame with range [0,1]");

					// Runs the converter on the tertiary executor and blocks on get until it is
					// done. An interruption or failure sets the interrupt flag, which the check
					// below turns into an early return.
					Future imageObjectConverterFuture = AstroPixelProcessor.tertiaryExecutor.submit(new ImageObjectConverter(PreviewFilter.imageData, DataBuffer.TYPE_FLOAT, 1d, true, true));
					try
					{
						imageObjectConverterFuture.get();
						ConsolePanel.writeLine("PREVIEW STRETCH: conversion succesfull");
					}
					catch(InterruptedException | CancellationException e)
					{
						ConsolePanel.writeLine("PREVIEW STRETCH: conversion was interrupted");
						Thread.currentThread().interrupt();
					}
					catch(ExecutionException e)
					{
						ConsolePanel.writeLine("PREVIEW STRETCH: conversion encountered an execution exception");
						ModuleErrorDialog.showModuleError(e, "ImageObjectConverterWorker");
						Thread.currentThread().interrupt();
					}

					imageObjectConverterFuture = null;
				}

				// On interruption the stored image is dropped, so stretchImage skips all work and
				// only runs finishStretch; the checkbox flags keep their defaults and saveImages
				// is not updated.
				if (Thread.currentThread().isInterrupted())
				{
					PreviewFilter.imageData = null;
					return;
				}
			}

			// Read again because the conversion may have replaced the raster with float data.
			dataType = ((BufferedImage) PreviewFilter.imageData[1]).getRaster().getDataBuffer().getDataType();
			int bitsPerPixel = ((BufferedImage) PreviewFilter.imageData[1]).getColorModel().getPixelSize();
			int numComponents = ((BufferedImage) PreviewFilter.imageData[1]).getColorModel().getNumColorComponents();
			// Bits per colour component: a 48-bit RGB USHORT image gives 48 / 3 = 16, so
			// maxOfImageData is 2^16 - 1 = 65535; 8-bit data gives 255.
			int bpc = bitsPerPixel / numComponents;

			double maxOfImageData;
			if (dataType == DataBuffer.TYPE_BYTE )
			{
				maxOfImageData = (1 << bpc) - 1;
				if (numComponents == 1)
				{
					imageType = "8b MONO";
				}
				else
				{
					imageType = "8b RGB";
				}
			}
			else if ( dataType == DataBuffer.TYPE_USHORT | dataType == DataBuffer.TYPE_SHORT )
			{
				maxOfImageData = (1 << bpc) - 1;
				if (numComponents == 1)
				{
					imageType = "16b MONO";
				}
				else
				{
					imageType = "16b RGB";
				}
			}
			else if (dataType == DataBuffer.TYPE_FLOAT)
			{
				// Float data has no fixed ceiling, so the largest value in the image becomes the
				// scale.
				maxOfImageData = com.dalrivio.statistics.Statistics.maxImageValue(PreviewFilter.imageData);
				if (numComponents == 1)
				{
					imageType = "32b MONO";
				}
				else
				{
					imageType = "32b RGB";
				}
			}
			else // for all other data types no image type is assumed
			{
				// Any other data type gets an 8-bit scale and an empty label.
				maxOfImageData = 255d;
				if (numComponents == 1)
				{
					imageType = "";
				}
				else
				{
					imageType = "";
				}
			}

			// update the sliders
			updateControls(stretchControls.adaptiveDeepSkyButton.isSelected(),
					maxOfImageData,
					dataType,
					imageType,
					false);
		}

		// Copied now so that toggling a checkbox while this stretch runs has no effect on it.
		if (stretchCheckBox.isSelected())
			this.stretchEnabled = true;
		else
			this.stretchEnabled = false;

		if (neutralizeCheckBox.isSelected())
			this.neutralizeEnabled = true;
		else
			this.neutralizeEnabled = false;

		if (invertCheckBox.isSelected())
			this.invertEnabled = true;
		else
			this.invertEnabled = false;

		PreviewFilter.saveImages = saveImages;

		// Marks the new run as unfinished until finishStretch.
		PreviewFilter.finished = false;
	}

	/**
	 * Rebuilds the stretch panel only when the adaptive toggle, scale or pixel type differs from
	 * the last call, or force is set, and records the new values first. The first panel gets
	 * default slider values; later panels copy every current slider from the old one, which is
	 * released and replaced in the static field.
	 */
	public static void updateControls(
			final boolean selected, final double scale, final int pixelType, final String imageType, boolean force)
	{
		if ((lastSelected != selected) || (scale != scaleValue) || (pixelType != lastPixelType) || force)
		{
			scaleValue = scale;
			lastPixelType = pixelType;
			lastSelected = selected;

			// Defaults put the gamma slider at GammaSliderBase (gamma 1), black at 0 and white at
			// the full scale; the refresh is posted to the event thread.
			if (stretchControls == null)
			{
				stretchControls = new StretchControlPanel(imageFile,
						selected, scale, GammaSliderBase, 0d, scale, 200, 30, 0d, 250, 0, 200, 0,
						1000, 0d, pixelType, imageType);

				SwingUtilities.invokeLater(new RefreshDeepSkyPanel());
			}
			else
			{
				/* keep current settings */
				double currentGammaSlider = stretchControls.gammaSlider.getValue();
				// Black and white are rescaled from the old panel's base value to the new scale so
				// their relative position is kept: a black level of 25.5 on a base of 255 becomes
				// 6553.5 on a scale of 65535.
				double currentBlackLevel = stretchControls.getBlackLevel() / stretchControls.getBaseValue() * scale;
				double currentWhiteLevel = stretchControls.getWhiteLevel() / stretchControls.getBaseValue() * scale;
				int currentBackground = stretchControls.backgroundSlider.getValue();
				int currentSignalWidth = stretchControls.signalWidthSlider.getValue();
				double currentHighlightProtection = stretchControls.highlightProtectionSlider.getValue();
				int currentSaturation = stretchControls.saturationSlider.getValue();
				int currentLowlightProtection = stretchControls.backgroundThresholdSlider.getValue();
				int currentDetailScale = stretchControls.detailScaleSlider.getValue();
				int currentHighlightProtection2 = stretchControls.starProtectionSlider.getValue();
				int currentPreservation = stretchControls.colorPreservationSlider.getValue();
				double currentContrast = stretchControls.getContrast();

				// The old panel is released before the new one takes its place, and a different
				// refresh runnable is posted than on first creation.
				stretchControls.release();
				stretchControls = null;
				stretchControls = new StretchControlPanel(imageFile,
						selected, scale, currentGammaSlider, currentBlackLevel, currentWhiteLevel,
						currentBackground, currentSignalWidth, currentHighlightProtection, currentPreservation,
						currentSaturation, currentLowlightProtection, currentDetailScale, currentHighlightProtection2,
						currentContrast, pixelType, imageType);

				SwingUtilities.invokeLater(new RefreshDeepSkyStretchToggle());
			}
		}
	}

	/**
	 * Returns stretchImage's result: workingData when returnData is set and the display path is
	 * reached, otherwise null.
	 */
	@Override
	/** Implementation of the method call() in the Callable interface */
	public Object call()
	{
		return stretchImage();
	}

	/** Stretches the image data and shows, saves or returns the result */
	public Object[] stretchImage()
	{
		// Locks the panel settings for the whole run; every return below goes through
		// finishStretch, which unlocks them.
		StretchControlPanel.settingsLocked = true;

		// A null imageData, either cleared state or an interrupted conversion, skips straight to
		// finishStretch.
		if(imageData != null)
		{
			progress.setProgress(1);

			ConsolePanel.writeLine(previewStretchCloning);
			workingData = null;
			// From here on only workingData is read and modified; imageData is not touched again
			// in this method.
			workingData = ImageDataCloner.cloneAndCrop(imageData, false);

			if (this.neutralizeEnabled)
			{
				ConsolePanel.writeLine(previewStretchNeutralize);

				BackgroundNeutralizer backgroundNeutralizer = new BackgroundNeutralizer(workingData);

				// The neutralizer runs on the tertiary executor and is polled every 20 ms; each
				// timeout maps its 0 to 100 progress onto 1 to 12, so 50 gives (int)(5.5 + 1) = 6.
				Future bgn_future = AstroPixelProcessor.tertiaryExecutor.submit(backgroundNeutralizer);

				// The outer loop only repeats if the inner wait ends without the task being done;
				// an interruption or execution failure sets the interrupt flag so the check below
				// leaves the method.
				while(!bgn_future.isDone())
				{
					try
					{
						while (true)
						{
							try
							{
								bgn_future.get(20, TimeUnit.MILLISECONDS);
								ConsolePanel.writeLine("PREVIEW STRETCH : background neutralization successful");
								break;
							}
							catch (TimeoutException e)
							{
								int progValue = (int) (0.11 * backgroundNeutralizer.progress.getProgress() + 1d);
								progress.setProgress(progValue);
							}
						}
					}
					catch (InterruptedException e)
					{
						// Cancels the worker and restores the interrupt flag that was cleared when
						// get threw.
						bgn_future.cancel(true);
						Thread.currentThread().interrupt();
						ConsolePanel.writeLine("PREVIEW STRETCH : background neutralization was cancelled");
					}
					catch (ExecutionException e)
					{
						// A failed neutralization also sets the interrupt flag so it leaves
						// through the same exit as a cancellation.
						ModuleErrorDialog.showModuleError(e, "BackgroundNeutralizerCalibratorWorker");
						Thread.currentThread().interrupt();
						ConsolePanel.writeLine("PREVIEW STRETCH : background neutralization encountered an execution exception");
					}

					/* here we must stop and exit if the generator must end */
					if (Thread.currentThread().isInterrupted())
					{
						this.finishStretch();
						return null;
					}
				}

				if (Thread.currentThread().isInterrupted())
				{
					/* continuing generation makes no sense */
					this.finishStretch();
					return null;
				}
			}

			/* save the unstretched image when saving without stretching */
			if (saveImages && !stretchEnabled)
			{
				// One-element array because FrameListUpdater takes an array; it is filled with the
				// File the saver returns.
				File[] files = new File[1];
				String outputfilename = null;
				// Output name is the source name without extension plus -NoSt; without a source
				// file at index 16 it stays null.
				if(workingData[16] != null)
					outputfilename = ImageFileUtils.stripExtension(((File) workingData[16]).getName()) + "-NoSt";

				progress.setProgress(14);

				/* invert the image if requested */
				if (this.invertEnabled)
				{
					// Inversion runs before saving, so the file holds the inverted data; it uses
					// the same 20 ms polling and interrupt-based exit as the neutralizer, without
					// progress updates.
					LuminanceInverter luminanceInverter = new LuminanceInverter(workingData);

					Future luminanceInverterFuture = AstroPixelProcessor.tertiaryExecutor.submit(luminanceInverter);

					while(!luminanceInverterFuture.isDone())
					{
						try
						{
							while (true)
							{
								try
								{
									luminanceInverterFuture.get(20, TimeUnit.MILLISECONDS);
									break;
								}
								catch (TimeoutException e)
								{
									/*wait a moment*/
								}
							}
						}
						catch (InterruptedException e)
						{
							luminanceInverterFuture.cancel(true);
							Thread.currentThread().interrupt();
						}
						catch(ExecutionException e)
						{
							ModuleErrorDialog.showModuleError(e, "InvertLuminanceOnImageObjectWorker");
							Thread.currentThread().interrupt();
						}

						if (Thread.currentThread().isInterrupted())
						{
							/* we may not continue with this */
							this.finishStretch();
							return null;
						}
					}
				}

				// Optional metadata from fixed indices of workingData: 17 full white value, 18
				// background level, 19 and 20 cropW and cropH, 43 and 44 colour balance gain and
				// offset, 51 the FITS header; missing entries stay 0 or null.
				double fullWhiteValue = 0d;
				if(workingData[17] != null)
					fullWhiteValue = (double) workingData[17];

				String cropH = null;
				if(workingData[20] != null)
					cropH = (String) workingData[20];

				String cropW = null;
				if(workingData[19] != null)
					cropW = (String) workingData[19];

				double backgroundLevel = 0d;
				if(workingData[18] != null)
					backgroundLevel = (double) workingData[18];

				String[] colorBalanceGain = null;
				if(workingData[43] != null)
					colorBalanceGain = (String[]) workingData[43];

				String[] colorBalanceOffset = null;
				if(workingData[44] != null)
					colorBalanceOffset = (String[]) workingData[44];

				// The CBG-1 to CBG-3 keys are removed from this header object, the one held at
				// workingData[51], before it is passed to the saver; the containsKey checks only
				// avoid deleting absent keys.
				Header headerGlobal = null;
				if( workingData[51] != null)
				{
					headerGlobal = (Header) workingData[51];

					if(headerGlobal.containsKey("CBG-1"))
						headerGlobal.deleteKey("CBG-1");

					if(headerGlobal.containsKey("CBG-2"))
						headerGlobal.deleteKey("CBG-2");

					if(headerGlobal.containsKey("CBG-3"))
						headerGlobal.deleteKey("CBG-3");
				}

				ConsolePanel.writeLine(previewStretchSaveUnStretched);
				progress.setProgress(18);

				// Saves the unstretched data as a 32-bit float FITS file in the work directory
				// under outputfilename, tagged with frameTypes[4].
				ImageSaverWorker imageSaverWorker = new ImageSaverWorker(
						false, true, true, MainWindow.workDirectory, true,
						outputfilename, true, "FITS", true, "32 bits floats", true, 0, true, null, true, 72, true,
						workingData, AstroPixelProcessor.frameTypes[4], "no", "", cropH, fullWhiteValue, cropW, backgroundLevel, null, null, null, null, null, null, null, null, null, null, null, null, colorBalanceGain, colorBalanceOffset, null, false, true,
						headerGlobal);

				// The worker is registered as its own property change listener before submission
				// and removed again after each wait.
				imageSaverWorker.addPropertyChangeListener(imageSaverWorker);

				AstroPixelProcessor.tertiaryExecutor.submit(imageSaverWorker);

				// Polls the saver every 20 ms for its result, the saved File; results and listener
				// are cleared after each pass of the outer loop.
				while(!imageSaverWorker.isDone())
				{
					try
					{
						while (true)
						{
							try
							{
								files[0] = (File) imageSaverWorker.get(20, TimeUnit.MILLISECONDS);
								break;
							}
							catch (TimeoutException e)
							{
								/*wait a moment*/
							}
						}
					}
					catch (InterruptedException e)
					{
						imageSaverWorker.cancel(true);
						Thread.currentThread().interrupt();
					}
					catch (ExecutionException e)
					{
						ModuleErrorDialog.showModuleError(e, "GeneralImageSaver");
						Thread.currentThread().interrupt();
					}
					imageSaverWorker.clearResults();
					imageSaverWorker.removePropertyChangeListener(imageSaverWorker);

					if (Thread.currentThread().isInterrupted())
					{
						/*we may not continue with this*/
						this.finishStretch();
						return null;
					}
				}

				outputfilename = null;
				fullWhiteValue = 0d;

				headerGlobal = null;

				ConsolePanel.writeLine(previewStretchSaveUnStretchedDone);
				// Saving is done; the remaining steps only queue the frame list update.
				progress.setProgress(66);

				// Adds the saved file to the frame list through a FrameListUpdater that is
				// submitted but not waited for, so the method finishes without its result.
				FrameListUpdater frameListUpdater = new FrameListUpdater(false, files, AstroPixelProcessor.frameTypes[4], false, false, false, false, colorBalanceGain, colorBalanceOffset, false);
				frameListUpdater.addPropertyChangeListener(frameListUpdater);
				AstroPixelProcessor.tertiaryExecutor.submit(frameListUpdater);

				frameListUpdater = null;

				if (Thread.currentThread().isInterrupted())
				{
					this.finishStretch();
					return null;
				}

				// The unstretched-save path ends here without showing anything in the viewer.
				progress.setProgress(100);

				/* we're finished here */
				this.finishStretch();

				return null;
			}

			// Takes the pixel type recorded by the last updateControls call, i.e. the raster type
			// after the constructor's conversion.
			this.currentPixelType = lastPixelType;

			/* switch between the OpenGL and the CPU image viewer depending on the image size */
			if(AstroPixelProcessor.openGlAvailable && AstroPixelProcessor.openGlEnabled)
			{
				// Width, height and band count decide the viewer before the image is opened at the
				// end of the method.
				int w = ((BufferedImage) workingData[1]).getWidth();
				int h = ((BufferedImage) workingData[1]).getHeight();
				int p = ((BufferedImage) workingData[1]).getRaster().getNumBands(); //nb of planes

				if(MainWindow.maxTextureSize != null)
				{
					// Float texture size in bytes, computed in long so it cannot overflow int:
					// 6000 x 4000 x 3 x 4 = 288,000,000.
					long maxsizeFloat = (long) w * (long) h * (long) p * 4l;	// we multiply by 4 bytes FLOAT

					/* macOS Apple Silicon OpenGL can't create RGB textures larger than this size */
					long threshold = 1403501980l + 188707100l;

					// Apple Silicon is detected from an OS name containing mac or osx together
					// with an aarch64 architecture; the byte threshold applies only there and only
					// to float data.
					boolean isApple = false;
					if (AstroPixelProcessor.osName.contains("mac") || AstroPixelProcessor.osName.contains("osx"))
					{
						if(AstroPixelProcessor.osArch.toLowerCase().equals("aarch64"))
							isApple = true;
					}

					// Falls back to the CPU viewer when either side exceeds 95% of
					// maxTextureSize[0] or the Apple Silicon float size is passed: with a maximum
					// of 16384 the limit is 15564.8 pixels, so a 16000-pixel-wide image switches.
					// Nothing changes if the CPU viewer is already active.
					if (w > 0.95 * MainWindow.maxTextureSize[0] | h > 0.95 * MainWindow.maxTextureSize[0] | (isApple & currentPixelType == DataBuffer.TYPE_FLOAT & maxsizeFloat > threshold) )
					{
						if (AstroPixelProcessor.openGlViewerActive)
						{
							ImageViewerManager.createCpuViewer();
							ImageViewerUtil.reset();
							// The logged reason depends on whether the dimensions or the byte size
							// triggered the switch.
							if(w > 0.95 * MainWindow.maxTextureSize[0] | h > 0.95 * MainWindow.maxTextureSize[0])
								ConsolePanel.writeLine("IMAGE VIEWER: disabling openGL image viewer" + System.lineSeparator() + "IMAGE VIEWER: image dimensions are larger than the Maximum Texture size");
							else
								ConsolePanel.writeLine("IMAGE VIEWER: disabling openGL image viewer" + System.lineSeparator() + "IMAGE VIEWER: macOS Apple Silicon OpenGL can't create RGB Texture larger than 1,5GB");
						}
					}
					else if(!AstroPixelProcessor.openGlViewerActive)	// re-enable the OpenGL image viewer
					{
						/* close the CPU based image viewer first */
						if (MainWindow.imagePanel != null)
						{
							// Stops the CPU viewer by clearing running and its image, then sleeps
							// in 20 ms steps until the viewer reports stopped.
							MainWindow.imagePanel.running = false;
							MainWindow.imagePanel.image = null;
							boolean interrupted = false;
							while(!MainWindow.imagePanel.stopped)
							{
								try
								{
									Thread.sleep(20l);
								}
								catch(InterruptedException e)
								{
									/* the interrupt is restored once the viewer has stopped */
									interrupted = true;
								}
							}
							// The interrupt is restored only after the viewer has stopped, so the
							// check after this block can still end the stretch.
							if (interrupted)
								Thread.currentThread().interrupt();
						}

						// The OpenGL viewer is created only once the CPU viewer has stopped.
						ImageViewerManager.createOpenGlViewer();
						ImageViewerUtil.reset();

						ConsolePanel.writeLine("IMAGE VIEWER: enabling openGL image viewer");
					}
				}
			}

			// Ends the run here if the viewer wait was interrupted.
			if (Thread.currentThread().isInterrupted())
			{
				this.finishStretch();
				return null;
			}

			progress.setProgress(12);

			// The scale recorded by updateControls: 255 or 65535 for integer data, the image
			// maximum for float data.
			double max = scaleValue;

			// Read fresh on every run; the map frame types replace them further down.
			backgroundLevel = stretchControls.getBackgroundLevel() ;
			signalWidth = stretchControls.getSignalWidth();

			double background = 0d;
			// Reset so that only the frame-type branches below can mark a level as computed.
			hasWhiteLevel = false;
			hasBlackLevel = false;

			// Statistics are computed once per image and kept in the static field for later
			// restretches; a failure or a null result sets the interrupt flag so the next check
			// ends the run.
			if(stretchStats == null)
			{
				Future future = AstroPixelProcessor.tertiaryExecutor.submit(new StatisticsTask(workingData));

				try
				{
					stretchStats = (double[]) future.get();
				}
				catch(InterruptedException | CancellationException | ExecutionException e)
				{
					Thread.currentThread().interrupt();
				}

				progress.setProgress(19);

				future = null;

				if(stretchStats == null)
				{
					Thread.currentThread().interrupt();
				}
			}

			if (Thread.currentThread().isInterrupted())
			{
				this.finishStretch();
				return null;
			}

			// Outlier rejection map: black is fixed at 0 and white is the largest byte in the
			// raster, so the full range of counts is shown. The raster has to be byte data,
			// because its buffer is cast to DataBufferByte.
			if (stretchMode != null && stretchMode.equals(AstroPixelProcessor.frameTypes[13]))
			{
				blackLevel = 0d;
				hasBlackLevel = true;

				SwingUtilities.invokeLater(new SyncSliderBFromC(this));

				// the white level is the maximum byte value of the map
				double maxValue = 0;
				byte[] newPixel = ((DataBufferByte) ((BufferedImage) workingData[1]).getRaster().getDataBuffer()).getData();

				for (byte b : newPixel)
				{
					// Masking with 0xff reads each signed byte as 0 to 255, so a stored -1 counts
					// as 255.
					int val = b & 0xff;
					if( val > maxValue)
						maxValue = val;
				}

				whiteLevel = maxValue;
				hasWhiteLevel = true;

				SwingUtilities.invokeLater(new ShowStatusMessage(this));

				// remember the gamma slider value
				gammaSlider = stretchControls.gammaSlider.getValue();
			}
			else if (stretchMode != null && stretchMode.equals(AstroPixelProcessor.frameTypes[5]))	// correction model images
			{
				// Correction model: black is the smallest first entry and white the largest second
				// entry over all rows of workingData[37], so rows {0.9, 1.1} and {0.8, 1.2} give
				// black 0.8 and white 1.2. Each row needs at least two entries; without the array
				// the previous levels stay and both flags remain false.
				if(workingData[37] != null)
				{
					double[][] dataToPreview = (double[][]) workingData[37];

					double minValue = Double.POSITIVE_INFINITY;
					double maxValue = Double.NEGATIVE_INFINITY;

					for (int i=0; i<dataToPreview.length; i++)
					{
						if(dataToPreview[i][0] < minValue)
							minValue = dataToPreview[i][0];

						if(dataToPreview[i][1] > maxValue)
							maxValue = dataToPreview[i][1];
					}

					dataToPreview = null;

					whiteLevel = maxValue;
					hasWhiteLevel = true;

					SwingUtilities.invokeLater(new SyncSliderCFromD(this));

					// set black level in the stretch controls panel
					blackLevel = minValue;
					hasBlackLevel = true;

					SwingUtilities.invokeLater(new SyncSliderBFromCAlt(this));

					// remember the gamma slider value
					gammaSlider = stretchControls.gammaSlider.getValue();
				}
			}
			// end of correction model images
			else if (stretchMode != null && (stretchMode.equals(AstroPixelProcessor.frameTypes[6]) || stretchMode.equals(AstroPixelProcessor.frameTypes[16])) )	// bad pixel map or selective color map
			{

				// Bad pixel and selective colour maps show the full range from 0 to max with the
				// gamma slider back at its base, which is gamma 1.
				whiteLevel = max;
				hasWhiteLevel = true;
				gammaSlider = GammaSliderBase;

				SwingUtilities.invokeLater(new SyncSlidersFromDefaults(this));

				blackLevel = 0d;
				hasBlackLevel = true;

				SwingUtilities.invokeLater(new SyncSliderBFromCAltTwo(this));
			}
			else if(stretchControls.adaptiveDeepSkyButton.isSelected())
			{
				// Adaptive stretch: white at full scale, gamma slider at base, and black below
				// stretchStats[0] by signalWidth times stretchStats[1], clamped at 0; values 0.05
				// and 0.01 with a signal width of 3 give a black level of 0.02.
				whiteLevel = max;

				gammaSlider = GammaSliderBase;

				// meanValue takes the image maximum from Statistics.maxImageValue and scales the
				// stretch factor below.
				meanValue = com.dalrivio.statistics.Statistics.maxImageValue(workingData);

				blackLevel = stretchStats[0] - signalWidth * stretchStats[1];

				if (blackLevel < 0)
					blackLevel = 0d;

				// The adaptive stretch factor is computed from this background value further down.
				background = stretchStats[0];
			}

			// get the appropriate values
			double gamma;
			double difference0;
			double preBlackLevel;

			// The four map frame types use the levels set above with a gamma from gammaSlider; the
			// adaptive stretch uses gamma 1 over the full scale; otherwise levels and gamma come
			// from the panel.
			boolean adaptiveDeepSky = stretchControls.adaptiveDeepSkyButton.isSelected();
			if(stretchMode != null && (stretchMode.equals(AstroPixelProcessor.frameTypes[6]) || stretchMode.equals(AstroPixelProcessor.frameTypes[16]) || stretchMode.equals(AstroPixelProcessor.frameTypes[13]) || stretchMode.equals(AstroPixelProcessor.frameTypes[5]) ))
			{
				preBlackLevel = blackLevel;
				difference0 = whiteLevel;
				// Gamma from slider position: 2000 gives 1, 3000 gives 10^1 / 100 = 0.1 and 1000
				// gives 10^3 / 100 = 10.
				gamma = Math.pow(10d, (-1d * gammaSlider + 4000d) / 1000d) / 100d;
			}
			else if(adaptiveDeepSky)
			{
				preBlackLevel = blackLevel;
				difference0 = max;
				gamma = 1d;
			}
			else
			{
				if (hasBlackLevel)
				{
					// Snaps a computed level to the panel's step: 1234 with a blackScale of 10
					// becomes round(123.4) * 10 = 1230.
					preBlackLevel = (int) Math.round(blackLevel / stretchControls.blackScale) * stretchControls.blackScale;
				}
				else
				{
					preBlackLevel = stretchControls.getBlackLevel();
				}

				if (hasWhiteLevel)
				{
					gamma = Math.pow(10d, (-1d * gammaSlider + 4000d) / 1000d) /100d;
					difference0 = (int) Math.round(whiteLevel / stretchControls.whiteScale) * stretchControls.whiteScale;
				}
				else
				{
					gamma = stretchControls.getGamma();
					difference0 = stretchControls.getWhiteLevel();
				}
			}

			double contrast = 1d;
			double highlightProtection = stretchControls.getHighlightProtection();
			double colorPreservation = stretchControls.getColorPreservation();
			double saturation = stretchControls.getSaturation();
			double backgroundThreshold = stretchControls.getBackgroundThreshold();
			double detailScale = stretchControls.getDetailScale();
			double starProtection = stretchControls.getStarProtection();
			double contrast2 = stretchControls.getContrast();

			/* we must stop and exit if the generator must end */
			if (Thread.currentThread().isInterrupted())
			{
				this.finishStretch();
				return null;
			}

			progress.setProgress(19);

			// A negative black level is clamped to 0 before the range is normalised.
			if (preBlackLevel < 0d)
				preBlackLevel = 0d;
			// Width of the black-to-white range as a fraction of the scale: white 65535, black
			// 1000 and max 65535 give 64535 / 65535, about 0.985.
			double difference = (difference0 - preBlackLevel) / max;

			// Divides the powered background below, computed with the same exponent 1/gamma.
			double gammaNormalization = com.dalrivio.tools.PowerUtil.power(max, 1d / gamma) / max;

			double finalFactor;

			// stretch factor of the adaptive deep sky stretch
			if (adaptiveDeepSky)
			{
				double normalizedBackground;
				// The background's position within the black-to-white range, passed through
				// PowerUtil.power with exponent 1/gamma and divided by gammaNormalization; a
				// negative result is clamped to 0.
				normalizedBackground = com.dalrivio.tools.PowerUtil.power((background - blackLevel) / difference, 1d / gamma) / gammaNormalization;

				if (normalizedBackground < 0)
				{
					normalizedBackground = 0d;
				}

				// The factor is x / y: backgroundLevel 0.2, meanValue 1 and a normalised
				// background of 0.01 give x = 0.008 and y = 0.19, about 0.042. A y of 0 or less is
				// replaced by 1e-15 so the division stays finite and non-negative; such a large
				// result is then cut by the clamps below.
				double x = (1d - backgroundLevel) * meanValue * normalizedBackground;
				double y = backgroundLevel * meanValue - normalizedBackground;
				if (y <= 0)
				{
					y = 0.000000000000001d;
				}
				finalFactor = x / y;

				// Clamped to [0.001, 1e9] for 8- and 16-bit data and to [1e-7, 1e9] for float
				// data; other pixel types are not clamped.
				if (((this.currentPixelType == DataBuffer.TYPE_BYTE) | (this.currentPixelType == DataBuffer.TYPE_USHORT) | (this.currentPixelType == DataBuffer.TYPE_SHORT)))
				{
					if (finalFactor < 0.001d)
						finalFactor = 0.001d;

					if (this.currentPixelType == DataBuffer.TYPE_BYTE)
					{
						if (finalFactor > 1E9)
							finalFactor = 1E9;
					}
					else
					{
						if (finalFactor > 1E9)
							finalFactor = 1E9;
					}
				}
				else if (this.currentPixelType == DataBuffer.TYPE_FLOAT)
				{
					if (finalFactor < 1E-7)
						finalFactor = 1E-7;

					if (finalFactor > 1E9)
						finalFactor = 1E9;
				}

			}
			else // if not adaptive deep sky stretch
			{

				// Without the adaptive stretch the factor is pinned at 1e9 and highlight
				// protection is turned off.
				finalFactor = 1E9;
				highlightProtection = 0d;

			}

			// The four map frame types override every adaptive and levels setting with fixed
			// values regardless of the panel; their factor is 1e9, except the outlier rejection
			// map, which gets 1 for integer data and 1e-5 for anything else.
			if (stretchMode != null && (stretchMode.equals(AstroPixelProcessor.frameTypes[6]) || stretchMode.equals(AstroPixelProcessor.frameTypes[16]) || stretchMode.equals(AstroPixelProcessor.frameTypes[13]) || stretchMode.equals(AstroPixelProcessor.frameTypes[5]) ))
			{
				backgroundLevel = 0.20d;
				signalWidth = 3d;
				highlightProtection = 0d;
				contrast2 = 0d;
				saturation = 0d;
				backgroundThreshold = 0d;
				detailScale = 0d;
				starProtection = 1d;
				colorPreservation = 1d;

				if (stretchMode.equals(AstroPixelProcessor.frameTypes[6]))
				{
					finalFactor = 1E9;
				}
				else if (stretchMode.equals(AstroPixelProcessor.frameTypes[16]))
				{
					finalFactor = 1E9;
				}
				else if (stretchMode.equals(AstroPixelProcessor.frameTypes[13]))
				{
					if (this.currentPixelType == DataBuffer.TYPE_BYTE)
						finalFactor = 1d;
					else if (this.currentPixelType == DataBuffer.TYPE_USHORT || this.currentPixelType == DataBuffer.TYPE_SHORT )
						finalFactor = 1d;
					else
						finalFactor = 0.00001d;
				}
				else
				{
					finalFactor = 1E9;
				}
			}

			// Shows blackLevel in the background label in a format chosen by pixel type; other
			// types leave the label unchanged.
			if (this.currentPixelType == DataBuffer.TYPE_BYTE)
			{
				StretchControlPanel.backgroundLevelLabel.setText(AstroPixelProcessor.byteFormat.format(blackLevel));
			}
			else if (this.currentPixelType == DataBuffer.TYPE_USHORT | this.currentPixelType == DataBuffer.TYPE_SHORT )
			{
				StretchControlPanel.backgroundLevelLabel.setText(AstroPixelProcessor.shortFormat.format(blackLevel));
			}
			else if (this.currentPixelType == DataBuffer.TYPE_FLOAT)
			{
				StretchControlPanel.backgroundLevelLabel.setText(AstroPixelProcessor.floatFormat.format(blackLevel));
			}

			// Logs the settings in effect; the map frame types log the same explanation whether or
			// not the adaptive toggle is on.
			if(adaptiveDeepSky)
			{
				String finalFactorString;
				// DataBuffer type codes put byte, ushort and short before int, float and double,
				// so this picks factorFormat for 8- and 16-bit data.
				if(this.currentPixelType <= DataBuffer.TYPE_SHORT)
					finalFactorString = AstroPixelProcessor.factorFormat.format(finalFactor);
				else
					finalFactorString = AstroPixelProcessor.floatFormat.format(finalFactor);

				if(stretchMode != null && (stretchMode.equals(AstroPixelProcessor.frameTypes[6]) || stretchMode.equals(AstroPixelProcessor.frameTypes[16]) || stretchMode.equals(AstroPixelProcessor.frameTypes[13]) || stretchMode.equals(AstroPixelProcessor.frameTypes[5]) ))
				{
					String levelsFrom;
					String levelsTo;

					// Integer data prints its levels rounded to whole numbers; float and other
					// types use floatFormat.
					if((this.currentPixelType == DataBuffer.TYPE_BYTE)|(this.currentPixelType == DataBuffer.TYPE_USHORT)|(this.currentPixelType == DataBuffer.TYPE_SHORT))
					{
						levelsFrom = Integer.toString( (int) Math.round(blackLevel));
						levelsTo = Integer.toString( (int) Math.round(whiteLevel));
					}
					else if (this.currentPixelType == DataBuffer.TYPE_FLOAT)
					{
						levelsFrom = AstroPixelProcessor.floatFormat.format(blackLevel);
						levelsTo = AstroPixelProcessor.floatFormat.format(whiteLevel);
					}
					else
					{
						levelsFrom = AstroPixelProcessor.floatFormat.format(blackLevel);
						levelsTo = AstroPixelProcessor.floatFormat.format(whiteLevel);
					}

					if (stretchMode.equals(AstroPixelProcessor.frameTypes[6]))
						ConsolePanel.writeLine(
								"PREVIEW STRETCH : Bad Pixel Map : the map only has 3 values so no stretching is required." +
										System.lineSeparator() +
										"PREVIEW STRETCH : Bad Pixel Map : Cold = 0, Linear = 127, Hot = 255" +
										System.lineSeparator() +
										"PREVIEW STRETCH : Bad Pixel Map : black level set to " + levelsFrom +
										System.lineSeparator() +
										"PREVIEW STRETCH : Bad Pixel Map : white level set to " + levelsTo +
										System.lineSeparator() +
										"PREVIEW STRETCH : Bad Pixel Map : gamma set to 1"
						);
					else if (stretchMode.equals(AstroPixelProcessor.frameTypes[16]))
						ConsolePanel.writeLine(
								"PREVIEW STRETCH : Selective Color Selection Map : this is a map that shows which pixels will be manipulated" +
										System.lineSeparator() +
										"PREVIEW STRETCH : Selective Color Selection Map : with the current color selection, no stretching is required" +
										System.lineSeparator() +
										"PREVIEW STRETCH : Selective Color Selection Map : black level set to " + levelsFrom +
										System.lineSeparator() +
										"PREVIEW STRETCH : Selective Color Selection Map : white level set to " + levelsTo +
										System.lineSeparator() +
										"PREVIEW STRETCH : Selective Color Selection Map : gamma set to 1"
						);
					else if (stretchMode.equals(AstroPixelProcessor.frameTypes[13]))
						ConsolePanel.writeLine(
								"PREVIEW STRETCH : outlier rejection map : an automatic general levels stretch is applied between " +
										System.lineSeparator() +
										"PREVIEW STRETCH : outlier rejection map : black = 0, nothing rejected, and white = " + levelsTo + ", the maximum number of rejected pixels from a pixel stack" +
										System.lineSeparator() +
										"PREVIEW STRETCH : outlier rejection map : you can tweak the stretch with the gamma slider in the General Levels Stretch mode" +
										System.lineSeparator() +
										"PREVIEW STRETCH : outlier rejection map : black level set to " + levelsFrom +
										System.lineSeparator() +
										"PREVIEW STRETCH : outlier rejection map : white level set to " + levelsTo
						);
					else if (stretchMode.equals(AstroPixelProcessor.frameTypes[5]))
						ConsolePanel.writeLine(
								"PREVIEW STRETCH : correction model : an automatic general levels stretch is applied between " +
										System.lineSeparator() +
										"PREVIEW STRETCH : correction model : black = " + levelsFrom + "  and white = " + levelsTo + ", which shows the correction model as good as possible" +
										System.lineSeparator() +
										"PREVIEW STRETCH : correction model : you can tweak the stretch with the gamma slider in the General Levels Stretch mode" +
										System.lineSeparator() +
										"PREVIEW STRETCH : correction model : black level set to " + levelsFrom +
										System.lineSeparator() +
										"PREVIEW STRETCH : correction model : white level set to " + levelsTo
						);

					levelsFrom = null;
					levelsTo = null;
				}
				else
				{
					// Fractions are printed as percentages and contrast2 is divided by 10, so a
					// contrast setting of 500 shows as 50.
					ConsolePanel.writeLine(
							"PREVIEW STRETCH : Adaptive Deep Sky Stretch: black level : " + AstroPixelProcessor.floatFormat.format(blackLevel) +
									System.lineSeparator() +
									"PREVIEW STRETCH : Adaptive Deep Sky Stretch: the black level is automatically calculated from the signal width (\u03c3)" +
									System.lineSeparator() +
									"PREVIEW STRETCH : Adaptive Deep Sky Stretch: background level (%) : " + AstroPixelProcessor.settingFormat.format(backgroundLevel * 100d) +
									System.lineSeparator() +
									"PREVIEW STRETCH : Adaptive Deep Sky Stretch: signal width (\u03c3) : " + AstroPixelProcessor.settingFormat.format(signalWidth) +
									System.lineSeparator() +
									"PREVIEW STRETCH : Adaptive Deep Sky Stretch: highlight protection (%) : " + AstroPixelProcessor.settingFormat.format(highlightProtection * 100d) +
									System.lineSeparator() +
									"PREVIEW STRETCH : Adaptive Deep Sky Stretch: contrast (%) : " + AstroPixelProcessor.settingFormat.format(contrast2 / 10d) +
									System.lineSeparator() +
									"PREVIEW STRETCH : Adaptive Deep Sky Stretch: color preservation (%) : " + AstroPixelProcessor.settingFormat.format(colorPreservation * 100d) +
									System.lineSeparator() +
									"PREVIEW STRETCH : Adaptive Deep Sky Stretch: saturation (%) : " + AstroPixelProcessor.settingFormat.format(saturation * 100d) +
									System.lineSeparator() +
									"PREVIEW STRETCH : Adaptive Deep Sky Stretch: background threshold (%) : " + AstroPixelProcessor.settingFormat.format(backgroundThreshold * 100d) +
									System.lineSeparator() +
									"PREVIEW STRETCH : Adaptive Deep Sky Stretch: detail scale (px) : " + AstroPixelProcessor.settingFormat.format(detailScale) +
									System.lineSeparator() +
									"PREVIEW STRETCH : Adaptive Deep Sky Stretch: star protection (%) : " + AstroPixelProcessor.settingFormat.format(starProtection * 100d) +
									System.lineSeparator() +
									"PREVIEW STRETCH : Adaptive Deep Sky Stretch: ADSS stretch factor : " + finalFactorString +
									System.lineSeparator() +
									"PREVIEW STRETCH : Adaptive Deep Sky Stretch: the ADSS stretch factor is calculated from both the background level (%) and signal width (\u03c3) settings."
					);
				}

				finalFactorString = null;
			}
			else if(stretchMode != null && (stretchMode.equals(AstroPixelProcessor.frameTypes[6]) || stretchMode.equals(AstroPixelProcessor.frameTypes[16]) || stretchMode.equals(AstroPixelProcessor.frameTypes[13]) || stretchMode.equals(AstroPixelProcessor.frameTypes[5]) ))
			{
				String levelsFrom;
				String levelsTo;

				if((this.currentPixelType == DataBuffer.TYPE_BYTE)|(this.currentPixelType == DataBuffer.TYPE_USHORT)|(this.currentPixelType == DataBuffer.TYPE_SHORT))
				{
					levelsFrom = Integer.toString( (int) Math.round(blackLevel));
					levelsTo = Integer.toString( (int) Math.round(whiteLevel));
				}
				else if (this.currentPixelType == DataBuffer.TYPE_FLOAT)
				{
					levelsFrom = AstroPixelProcessor.floatFormat.format(blackLevel);
					levelsTo = AstroPixelProcessor.floatFormat.format(whiteLevel);
				}
				else
				{
					levelsFrom = AstroPixelProcessor.floatFormat.format(blackLevel);
					levelsTo = AstroPixelProcessor.floatFormat.format(whiteLevel);
				}

				if (stretchMode.equals(AstroPixelProcessor.frameTypes[6]))
					ConsolePanel.writeLine(
							"PREVIEW STRETCH : Bad Pixel Map : the map only has 3 values so no stretching is required." +
									System.lineSeparator() +
									"PREVIEW STRETCH : Bad Pixel Map : Cold = 0, Linear = 127, Hot = 255" +
									System.lineSeparator() +
									"PREVIEW STRETCH : Bad Pixel Map : black level set to " + levelsFrom +
									System.lineSeparator() +
									"PREVIEW STRETCH : Bad Pixel Map : white level set to " + levelsTo +
									System.lineSeparator() +
									"PREVIEW STRETCH : Bad Pixel Map : gamma set to 1"
					);
				else if (stretchMode.equals(AstroPixelProcessor.frameTypes[16]))
					ConsolePanel.writeLine(
							"PREVIEW STRETCH : Selective Color Selection Map : this is a map that shows which pixels will be manipulated" +
									System.lineSeparator() +
									"PREVIEW STRETCH : Selective Color Selection Map : with the current color selection, no stretching is required" +
									System.lineSeparator() +
									"PREVIEW STRETCH : Selective Color Selection Map : black level set to " + levelsFrom +
									System.lineSeparator() +
									"PREVIEW STRETCH : Selective Color Selection Map : white level set to " + levelsTo +
									System.lineSeparator() +
									"PREVIEW STRETCH : Selective Color Selection Map : gamma set to 1"
					);
				else if (stretchMode.equals(AstroPixelProcessor.frameTypes[13]))
					ConsolePanel.writeLine(
							"PREVIEW STRETCH : outlier rejection map : an automatic general levels stretch is applied between " +
									System.lineSeparator() +
									"PREVIEW STRETCH : outlier rejection map : black = 0, nothing rejected, and white = " + levelsTo + ", the maximum number of rejected pixels from a pixel stack" +
									System.lineSeparator() +
									"PREVIEW STRETCH : outlier rejection map : you can tweak the stretch with the gamma slider in the General Levels Stretch mode" +
									System.lineSeparator() +
									"PREVIEW STRETCH : outlier rejection map : black level set to " + levelsFrom +
									System.lineSeparator() +
									"PREVIEW STRETCH : outlier rejection map : white level set to " + levelsTo
					);
				else if (stretchMode.equals(AstroPixelProcessor.frameTypes[5]))
					ConsolePanel.writeLine(
							"PREVIEW STRETCH : correction model : an automatic general levels stretch is applied between " +
									System.lineSeparator() +
									"PREVIEW STRETCH : correction model : black = " + levelsFrom + "  and white = " + levelsTo + ", which shows the correction model as good as possible" +
									System.lineSeparator() +
									"PREVIEW STRETCH : correction model : you can tweak the stretch with the gamma slider in the General Levels Stretch mode" +
									System.lineSeparator() +
									"PREVIEW STRETCH : correction model : black level set to " + levelsFrom +
									System.lineSeparator() +
									"PREVIEW STRETCH : correction model : white level set to " + levelsTo
					);

				levelsFrom = null;
				levelsTo = null;
			}
			else
			{
				// In this log starProtection is printed under the highlight protection label and
				// backgroundThreshold under lowlight protection.
				ConsolePanel.writeLine(
						"PREVIEW STRETCH : Levels Stretch: black level : " + AstroPixelProcessor.floatFormat.format(preBlackLevel) +
								System.lineSeparator() +
								"PREVIEW STRETCH : Levels Stretch: white level : " + AstroPixelProcessor.floatFormat.format(difference0) +
								System.lineSeparator() +
								"PREVIEW STRETCH : Levels Stretch: gamma : " + AstroPixelProcessor.gammaFormat.format(gamma) +
								System.lineSeparator() +
								"PREVIEW STRETCH : Levels Stretch: contrast (%) : " + AstroPixelProcessor.settingFormat.format(contrast2 / 10d) +
								System.lineSeparator() +
								"PREVIEW STRETCH : Levels Stretch: color preservation (%) : " + AstroPixelProcessor.settingFormat.format(colorPreservation * 100d) +
								System.lineSeparator() +
								"PREVIEW STRETCH : Levels Stretch: saturation (%) : " + AstroPixelProcessor.settingFormat.format(saturation * 100d) +
								System.lineSeparator() +
								"PREVIEW STRETCH : Levels Stretch: lowlight protection (%) : " + AstroPixelProcessor.settingFormat.format(backgroundThreshold * 100d) +
								System.lineSeparator() +
								"PREVIEW STRETCH : Levels Stretch: detail scale (px) : " + AstroPixelProcessor.settingFormat.format(detailScale) +
								System.lineSeparator() +
								"PREVIEW STRETCH : Levels Stretch: highlight protection (%) : " + AstroPixelProcessor.settingFormat.format(starProtection * 100d) +
								System.lineSeparator()
				);
			}

			// Dispatch by pixel type: byte data to Stretch8Bits, USHORT to ShortQuantizer, FLOAT
			// to SharpenMath, each given the same levels, factor, settings and statistics; other
			// types such as SHORT run no stretcher. Each is polled every 20 ms with its progress
			// mapped onto 20 to 95, so 60 gives 0.75 * 60 + 20 = 65.
			if (this.currentPixelType == DataBuffer.TYPE_BYTE)
			{
				ConsolePanel.writeLine("PREVIEW STRETCH : starting 8bits preview stretch");

				Stretch8Bits previewNineSixStretch = new Stretch8Bits(workingData,
					preBlackLevel, difference0, max, gamma,
					finalFactor, highlightProtection, detailScale, colorPreservation,
					saturation, backgroundThreshold, starProtection, contrast2,
					stretchStats);

				Future futureStretch8Bits = AstroPixelProcessor.tertiaryExecutor.submit(previewNineSixStretch);

				try
				{
					while (true)
					{
						try
						{
							futureStretch8Bits.get(20, TimeUnit.MILLISECONDS);
							break;
						}
						catch (TimeoutException e)
						{
							int progValue = (int) (0.75d * previewNineSixStretch.progressListener.getProgress() + 20d);
							progress.setProgress(progValue);
						}
					}
				}
				catch (InterruptedException e)
				{
					// Cancels the stretcher and restores the interrupt flag so the check below
					// ends the run.
					futureStretch8Bits.cancel(true);
					ConsolePanel.writeLine("PREVIEW STRETCH : 8bits preview stretch was interrupted");
					Thread.currentThread().interrupt();
				}
				catch(ExecutionException e)
				{
					ConsolePanel.writeLine("PREVIEW STRETCH : 8bits preview stretch encountered and execution exception");
					ModuleErrorDialog.showModuleError(e, "PreviewFilter8Bits");
					Thread.currentThread().interrupt();
				}

				/* here we must stop and exit if the generator must end */
				if (Thread.currentThread().isInterrupted())
				{
					this.finishStretch();
					return null;
				}

			}
			else if (this.currentPixelType == DataBuffer.TYPE_USHORT)
			{
				ConsolePanel.writeLine("PREVIEW STRETCH : starting 16bits preview stretch");

				ShortQuantizer previewShortStretch = new ShortQuantizer(workingData,
						preBlackLevel, difference0, max, gamma,
						finalFactor, highlightProtection, detailScale, colorPreservation,
						saturation, backgroundThreshold, starProtection, contrast2,
						stretchStats);

				Future futureShortQuantizer = AstroPixelProcessor.tertiaryExecutor.submit(previewShortStretch);

				try
				{
					while (true)
					{
						try
						{
							futureShortQuantizer.get(20, TimeUnit.MILLISECONDS);
							break;
						}
						catch (TimeoutException e)
						{
							int progValue = (int) (0.75d * previewShortStretch.progressReporter.getProgress() + 20d);
							progress.setProgress(progValue);
						}
					}
				}
				catch (InterruptedException e)
				{
					futureShortQuantizer.cancel(true);
					ConsolePanel.writeLine("PREVIEW STRETCH : 16bits preview stretch was interrupted");
					Thread.currentThread().interrupt();
				}
				catch(ExecutionException e)
				{
					ConsolePanel.writeLine("PREVIEW STRETCH : 16bits preview stretch encountered and execution exception");
					ModuleErrorDialog.showModuleError(e, "PreviewFilter16Bits");
					Thread.currentThread().interrupt();
				}

				/*here we must stop and exit if the generator must end*/
				if (Thread.currentThread().isInterrupted())
				{
					this.finishStretch();
					return null;
				}
			}
			else if (this.currentPixelType == DataBuffer.TYPE_FLOAT)
			{
				ConsolePanel.writeLine("PREVIEW STRETCH : starting 32bits preview stretch");

				SharpenMath previewInt32Stretch = new SharpenMath(workingData,
						preBlackLevel, difference0, max, gamma,
						finalFactor, highlightProtection, detailScale, colorPreservation,
						saturation, backgroundThreshold, starProtection, contrast2,
						stretchStats);

				Future futureInt32Stretch = AstroPixelProcessor.tertiaryExecutor.submit(previewInt32Stretch);

				try
				{
					while (true)
					{
						try
						{
							futureInt32Stretch.get(20, TimeUnit.MILLISECONDS);
							break;
						}
						catch (TimeoutException e)
						{
							int progValue = (int) (0.75d *previewInt32Stretch.progress.getProgress() + 20d);
							progress.setProgress(progValue);
						}
					}
				}
				catch (InterruptedException e)
				{
					futureInt32Stretch.cancel(true);
					ConsolePanel.writeLine("PREVIEW STRETCH : 32bits preview stretch was interrupted");
					Thread.currentThread().interrupt();
				}
				catch(ExecutionException e)
				{
					ConsolePanel.writeLine("PREVIEW STRETCH : 32bits preview stretch encountered and execution exception");
					ModuleErrorDialog.showModuleError(e, "PreviewFilter32Bits");
					Thread.currentThread().interrupt();
				}
			}

			// Saving the stretched result writes a 16-bit integer TIFF named with -St instead of
			// showing the image; metadata, header and frame-list handling follow the unstretched
			// save above.
			if (saveImages && this.stretchEnabled)
			{
				File[] files = new File[1];

				String outputfilename = null;

				if(workingData[16] != null)
					outputfilename = ((File) workingData[16]).getName();

				if(outputfilename != null)
					outputfilename = ImageFileUtils.stripExtension(outputfilename) + "-St";

				// Inversion again runs before the save, so the TIFF holds the inverted data.
				if (this.invertEnabled)
				{
					LuminanceInverter luminanceInverter = new LuminanceInverter(workingData);

					Future luminanceInverterFuture = AstroPixelProcessor.tertiaryExecutor.submit(luminanceInverter);

					while(!luminanceInverterFuture.isDone())
					{
						try
						{
							while (true)
							{
								try
								{
									luminanceInverterFuture.get(20, TimeUnit.MILLISECONDS);
									break;
								}
								catch (TimeoutException e)
								{
									/*wait a moment*/
								}
							}
						}
						catch (InterruptedException e)
						{
							luminanceInverterFuture.cancel(true);
							Thread.currentThread().interrupt();
						}
						catch(ExecutionException e)
						{
							ModuleErrorDialog.showModuleError(e, "InvertLuminanceOnImageObjectWorker");
							Thread.currentThread().interrupt();
						}

						if (Thread.currentThread().isInterrupted())
						{
							/* we may not continue with this */
							this.finishStretch();
							return null;
						}
					}
				}

				double fullWhiteValue = 0d;

				if(workingData[17] != null)
					fullWhiteValue = (double) workingData[17];

				String cropH = null;
				if(workingData[20] != null)
					cropH = (String) workingData[20];

				String cropW = null;
				if(workingData[19] != null)
					cropW = (String) workingData[19];

				double backgroundLevel = 0d;
				if(workingData[18] != null)
					backgroundLevel = (double) workingData[18];

				String[] colorBalanceGain = null;
				if(workingData[43] != null)
					colorBalanceGain = (String[]) workingData[43];

				String[] colorBalanceOffset = null;
				if(workingData[44] != null)
					colorBalanceOffset = (String[]) workingData[44];

				Header headerGlobal = null;
				if( workingData[51] != null)
				{
					headerGlobal = (Header) workingData[51];

					if(headerGlobal.containsKey("CBG-1"))
						headerGlobal.deleteKey("CBG-1");

					if(headerGlobal.containsKey("CBG-2"))
						headerGlobal.deleteKey("CBG-2");

					if(headerGlobal.containsKey("CBG-3"))
						headerGlobal.deleteKey("CBG-3");
				}

				ConsolePanel.writeLine(previewStretchSaveStretched);
				ImageSaverWorker imageSaverWorker = new ImageSaverWorker(
						false, true, true, MainWindow.workDirectory, true,
						outputfilename, true, "TIFF", true, "16 bits integers", true, 0, true, null, true, 72, false,
						workingData, AstroPixelProcessor.frameTypes[4], "no", "", cropH, fullWhiteValue, cropW, backgroundLevel, null, null, null, null, null, null, null, null, null, null, null, null, colorBalanceGain, colorBalanceOffset, null, false, true,
						headerGlobal);

				imageSaverWorker.addPropertyChangeListener(imageSaverWorker);

				AstroPixelProcessor.tertiaryExecutor.submit(imageSaverWorker);

				while(!imageSaverWorker.isDone())
				{
					try
					{
						while (true)
						{
							try
							{
								files[0] = (File) imageSaverWorker.get(20, TimeUnit.MILLISECONDS);
								break;
							}
							catch (TimeoutException e)
							{
								/*wait a moment*/
							}
						}
					}
					catch (InterruptedException e)
					{
						imageSaverWorker.cancel(true);
						Thread.currentThread().interrupt();
					}
					catch (ExecutionException e)
					{
						ModuleErrorDialog.showModuleError(e, "GeneralImageSaver");
						Thread.currentThread().interrupt();
					}
					imageSaverWorker.clearResults();
					imageSaverWorker.removePropertyChangeListener(imageSaverWorker);

					if (Thread.currentThread().isInterrupted())
					{
						/*we may not continue with this*/
						this.finishStretch();
						return null;
					}
				}

				outputfilename = null;
				fullWhiteValue = 0d;

				headerGlobal = null;

				ConsolePanel.writeLine(previewStretchSaveStretchedDone);

				FrameListUpdater frameListUpdater = new FrameListUpdater(false, files, AstroPixelProcessor.frameTypes[4], false, false, false, false, colorBalanceGain, colorBalanceOffset, false);
				frameListUpdater.addPropertyChangeListener(frameListUpdater);
				AstroPixelProcessor.tertiaryExecutor.submit(frameListUpdater);

				frameListUpdater = null;
			}
			else
			{
				// Read before the possible conversion below, so the viewer is told the data type
				// the stretch produced.
				int dataType = ((BufferedImage) workingData[1]).getRaster().getDataBuffer().getDataType();

				/* without the OpenGL image viewer, 32bits images are converted to 16bits for the image viewer */
				if(!AstroPixelProcessor.openGlViewerActive  && (this.currentPixelType == DataBuffer.TYPE_FLOAT) && !returnData)
				{
					ConsolePanel.writeLine("PREVIEW STRETCH : converting 32bits image to 16bits for image viewer...");
					// Converts workingData to USHORT with a blocking wait; an interruption or
					// failure sets the interrupt flag and the check below ends the run.
					Future imageObjectConverterFuture = AstroPixelProcessor.tertiaryExecutor.submit(new ImageObjectConverter(workingData, DataBuffer.TYPE_USHORT, 0d, true, true));
					try
					{
						imageObjectConverterFuture.get();

						ConsolePanel.writeLine("PREVIEW STRETCH : 32bits to 16bits conversion was succesful");
					}
					catch(InterruptedException | CancellationException e)
					{
						ConsolePanel.writeLine("PREVIEW STRETCH : 32bits to 16bits conversion was interrupted");

						Thread.currentThread().interrupt();
					}
					catch(ExecutionException e)
					{

						ConsolePanel.writeLine("PREVIEW STRETCH : 32bits to 16bits conversion encountered an execution exception");
						ModuleErrorDialog.showModuleError(e, "ImageObjectConverterWorker");
						Thread.currentThread().interrupt();
					}
					imageObjectConverterFuture = null;

					if (Thread.currentThread().isInterrupted())
					{
						/* we may not continue with this */
						this.finishStretch();
						return null;
					}
				}

				/* invert the image if requested */
				if (this.invertEnabled)
				{
					LuminanceInverter luminanceInverter = new LuminanceInverter(workingData);

					Future luminanceInverterFuture = AstroPixelProcessor.tertiaryExecutor.submit(luminanceInverter);

					while(!luminanceInverterFuture.isDone())
					{
						try
						{
							while (true)
							{
								try
								{
									luminanceInverterFuture.get(20, TimeUnit.MILLISECONDS);
									break;
								}
								catch (TimeoutException e)
								{
									/*wait a moment*/
								}
							}
						}
						catch (InterruptedException e)
						{
							luminanceInverterFuture.cancel(true);
							Thread.currentThread().interrupt();
						}
						catch(ExecutionException e)
						{
							ModuleErrorDialog.showModuleError(e, "InvertLuminanceOnImageObjectWorker");
							Thread.currentThread().interrupt();
						}

						if (Thread.currentThread().isInterrupted())
						{
							/* we may not continue with this */
							this.finishStretch();
							return null;
						}
					}
				}

				ConsolePanel.writeLine(previewStretchToImageViewer);

				/* we must stop and exit if the generator must end */
				if (Thread.currentThread().isInterrupted())
				{
					/* we may not continue with this */
					this.finishStretch();
					return null;
				}

				// Returns before the viewer step, so the caller gets workingData with its
				// BufferedImage still at index 1.
				if(PreviewFilter.returnData)
				{
					/* return the stretched data to the caller */
					this.finishStretch();
					return workingData;
				}

				/* show the image in the OpenGL image viewer */
				if(AstroPixelProcessor.openGlViewerActive)
				{
					if(AstroPixelProcessor.imageViewerDetached)
					{
						MainWindow.imageViewerCanvas.openImage((BufferedImage) workingData[1],
								((Integer) workingData[2]).intValue(), imageName, dataType, stretchMode);
					}
					else
					{
						MainWindow.imageCanvas.openImage(
								(BufferedImage) workingData[1],
								((Integer) workingData[2]).intValue(), imageName, dataType, stretchMode);
					}
				}
				else
				{
					/* show the image in the CPU based image viewer */
					MainWindow.imagePanel.openImage(
							(BufferedImage) workingData[1],
							((Integer) workingData[2]).intValue(), imageName, dataType, stretchMode);
				}

				// The image reference is dropped from workingData once a viewer has it; index 0,
				// when present, is shown in the info label.
				workingData[1] = null;

				if(workingData[0] != null)
					AstroPixelProcessor.infoLabel.setText((String) workingData[0]);
			}

			// Reached only on the display and stretched-save paths.
			progress.setProgress(100);
		}

		// Also the exit when imageData was null.
		this.finishStretch();
		return null;
	}

	/** Re-enables the controls once stretching has ended */
	private void finishStretch()
	{
		// During batch processing the controls stay disabled.
		if(!MainWindow.batchProcessing)
		{
			// Outside batch processing SetControlsEnabled(true) is posted twice, once here and
			// once more through setPreviewVisible.
			SwingUtilities.invokeLater(new SetControlsEnabled(true));

			setPreviewVisible(true);
		}

		if(AstroPixelProcessor.toolTipsMode == true)
			ToolTipManager.sharedInstance().setEnabled(true);

		// finished is set and the settings unlocked after the control updates have been queued, so
		// they may still be pending on the event thread.
		PreviewFilter.finished = true;

		StretchControlPanel.settingsLocked = false;
	}

	/**
	 * Posts SetControlsEnabled with the given flag to the event thread; the change takes effect
	 * later, not during this call.
	 */
	public static void setPreviewVisible(boolean visible)
	{
		SwingUtilities.invokeLater(new SetControlsEnabled(visible));
	}
}
