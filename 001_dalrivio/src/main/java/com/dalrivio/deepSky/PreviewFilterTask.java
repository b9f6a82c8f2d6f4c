/*
 * Runs the image preview pipeline as a SwingWorker. The constructor captures the frame, first
 * converting 32-bit integer, float or double rasters to normalized float. doInBackground calls
 * renderFrame, which clones the frame, optionally neutralizes the background, and derives black,
 * white, gamma, stretch and base values from presets, statistics or the stretch panel. It then
 * runs an 8-, 16- or 32-bit filter worker and either saves the result, returns it, or hands it to
 * one of the image viewers. Most state is static and shared between successive tasks: the cached
 * frame and its statistics, the chosen points, the checkboxes and the pending/queued flags that
 * scheduleFilter checks before it cancels a running task and submits a refilter. UI updates are
 * posted to the Swing event thread, while long steps run on the primary executor and are polled in
 * 1 ms sleeps so cancellation is noticed between polls.
 */
package com.dalrivio.deepSky;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;
import com.dalrivio.calibration.BackgroundNeutralizerWorker;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.filters.DdpFilter16bit;
import com.dalrivio.filters.DdpFilter8bit;
import com.dalrivio.filters.ImageFilterWorker;
import com.dalrivio.frameDetails.FrameDetailsTask;
import com.dalrivio.frameDetails.FrameFileTypes;
import com.dalrivio.imageObjectConversionNew.ImageObjectConverter;
import com.dalrivio.imageSavers.BackgroundLoader;
import com.dalrivio.imageViewer.OpenGlViewerControl;
import com.dalrivio.imageViewer.ViewerReset;
import com.dalrivio.statistics.Statistics;
import com.dalrivio.tools.ImageArrayCloner;
import com.dalrivio.tools.LuminanceInverter;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.ToolTipManager;

import nom.tam.fits.Header;

/**
 * Each task listens to its own property changes: scheduleFilter registers every new task on
 * itself, so progress events reach propertyChange and from there MainPanel.progressBar.
 */
public class PreviewFilterTask extends SwingWorker implements PropertyChangeListener
{
	// STATIC VARIABLES
	static double							bgFraction, basePercent, sigmaClip; // auto stretch preset parameters
	/**
	 * Index into presetLabels, where 7 is the medium, 3-sigma entry with a base; renderFrame
	 * overwrites it with the combo box selection on each run.
	 */
	static int								selectedPresetIndex = 7; // default to 15% BG, 3 sigma, 2,5% base

	/**
	 * Compared with equals against the combo selection to turn DDP off; all labels are also parsed
	 * by substring in renderFrame, so a renamed label must keep its "NN% BG", "N sigma" and "2,5%"
	 * fragments to keep its parameters.
	 */
	private final static String				noStretch = "no stretch (data as is)";
	private final static String				strongStretchWithBase3Kappa = "20% BG, 3 sigma, 2,5% base";
	private final static String				strongStretchWithBase5Kappa = "20% BG, 5 sigma, 2,5% base";
	private final static String				mediumStretchWithBase3Kappa = "15% BG, 3 sigma, 2,5% base";
	private final static String				mediumStretchWithBase5Kappa = "15% BG, 5 sigma, 2,5% base";
	private final static String				weakStretchWithBase3Kappa	= "10% BG, 3 sigma, 2,5% base";
	private final static String				weakStretchWithBase5Kappa	= "10% BG, 5 sigma, 2,5% base";
	private final static String				extremeStretch = "30% BG, 2 sigma, 0,0% base";

	/**
	 * Labels ending in "0,0% base" end up with basePercent 0, because only the "2,5%" substring
	 * selects a pedestal.
	 */
	private final static String				strongStretchWithOutBase3Kappa = "20% BG, 3 sigma, 0,0% base";
	private final static String				strongStretchWithOutBase5Kappa = "20% BG, 5 sigma, 0,0% base";
	private final static String				mediumStretchWithOutBase3Kappa = "15% BG, 3 sigma, 0,0% base";
	private final static String				mediumStretchWithOutBase5Kappa = "15% BG, 5 sigma, 0,0% base";
	private final static String				weakStretchWithOutBase3Kappa	= "10% BG, 3 sigma, 0,0% base";
	private final static String				weakStretchWithOutBase5Kappa	= "10% BG, 5 sigma, 0,0% base";

	// preset order (BG, SIGMA, BASE)
	private static final String presetLabels[] = new String[]
	{
		noStretch,

		weakStretchWithBase5Kappa, weakStretchWithOutBase5Kappa,
		weakStretchWithBase3Kappa, weakStretchWithOutBase3Kappa,
		mediumStretchWithBase5Kappa, mediumStretchWithOutBase5Kappa,
		mediumStretchWithBase3Kappa, mediumStretchWithOutBase3Kappa,
		strongStretchWithBase5Kappa, strongStretchWithOutBase5Kappa,
		strongStretchWithBase3Kappa, strongStretchWithOutBase3Kappa,

		extremeStretch
	};

	/**
	 * The box lists presetLabels in array order: no stretch first, then weak, medium and strong
	 * pairs (5 sigma before 3 sigma, with base before without), then the extreme preset;
	 * selectedPresetIndex counts in this order.
	 */
	public final static JComboBox			stretchPresetBox = new JComboBox(presetLabels);

	/**
	 * The last frame handed to the constructor, kept across tasks so a refilter, built with a null
	 * frame, reuses it; index 1 holds the BufferedImage and index 24 the origin string that
	 * selects special handling.
	 */
	public static Object[]					frameData = null;
	/**
	 * Cleared only when a new frame arrives; renderFrame fills it once from DataStatsWorker and
	 * reuses it on refilters, so changing the preset reruns only the arithmetic, not the
	 * statistics pass.
	 */
	public static double[]					statsCache;			// the cached frame statistics
	/**
	 * Kept when the constructor receives a null file, so every refilter can pass the same file
	 * back in.
	 */
	public static File						imageFile;			// the cached frame File
	/**
	 * Name handed to the viewers; the constructor keeps at most its last 75 characters.
	 */
	public static String					imageName;
	/**
	 * Set by the origin and auto DDP branches of renderFrame and read back by the posted UI
	 * runnables and the scaling step; the values persist from one task to the next.
	 */
	public static double					blackPoint, whitePoint;
	/**
	 * Reset to GammaSliderBase whenever points are recomputed; renderFrame turns it into a
	 * contrast power of 10^((4000 - value)/1000)/100, so 2000 gives 1.0, 3000 gives 0.1 and 1000
	 * gives 10.
	 */
	public static int						gammaSliderValue;
	/**
	 * Results of the auto DDP formula, published for StretchUiRunnable and the console log.
	 */
	public static double					stretchParam, baseValue;
	/**
	 * Read once per task in the constructor; when it is off and output is written, renderFrame
	 * saves the unstretched data and skips filtering altogether.
	 */
	public static JCheckBox					stretchCheckBox = new JCheckBox("stretch");
	public static JCheckBox					neutralizeBgCheckBox = new JCheckBox("neutralize-BG");
	public static boolean					stretchSelectedFlag = false;

	public static JCheckBox					invertDataCheckBox = new JCheckBox("invert data");
	/**
	 * Any of these flags being true, or a true freshFrame, makes scheduleFilter return without
	 * starting a task.
	 */
	public static boolean					pendingFilterFlag = false;
	public static boolean					pendingLoadFlag = false;
	public static boolean					pendingSaveFlag = false;
	public static boolean					pendingInvertFlag = false;
	public static boolean					pendingNeutralFlag = false;

	/**
	 * Set at the start of every forced scheduleFilter call, even one that then returns early, and
	 * cleared only in done(); while it is set, unforced scheduleFilter calls return at once.
	 */
	public static boolean					filterQueuedFlag = false;

	public static JButton					saveButton = new JButton("save");

	/**
	 * When true, renderFrame recomputes the auto DDP points and stretch for a frame that is not
	 * fresh, provided the DDP box is checked; done() clears it after one run.
	 */
	static	boolean							hasStretchOverride	= false;
	/**
	 * These four flags are reset in the constructor and set inside renderFrame when it computes
	 * its own points, stretch or pedestal; while any is true, propertyChange stops copying
	 * progress to the main bar. modelApplied also makes the scaling step round blackPoint to the
	 * panel grid instead of reading the panel.
	 */
	static	boolean							modelApplied		= false;
	/**
	 * When true, white point and gamma come from the static whitePoint and gammaSliderValue
	 * instead of the stretch panel.
	 */
	static	boolean							pointsFromStats		= false;
	/**
	 * True when the computed stretch falls in (0, referenceValue]; only then does the filter get
	 * the rounded computed stretch instead of the panel's value.
	 */
	static	boolean							clippedOutput		= false;
	static	boolean							pedestalApplied		= false;

	/**
	 * Created lazily by updatePreview and rebuilt whenever the data ceiling changes; renderFrame
	 * reads every filter setting from it after calling updatePreview, which guarantees it is
	 * non-null.
	 */
	public static StretchControlPanel		stretchModel; // MAIN STRETCH FRAME PANEL
	static	boolean							filterEnabledA 		= true;
	/**
	 * Passed unchanged to every filter worker.
	 */
	static	boolean							clampFlag 			= false;
	static	boolean							filterEnabledB 		= true;
	public	static ActionDispatcher			viewerSettings;
	/**
	 * True from a constructor that receives a new frame until done(); it enables the auto DDP path
	 * for new data and makes scheduleFilter refuse to start a refilter while that first render is
	 * outstanding.
	 */
	private	static boolean					freshFrame 			= true;
	public  static final Dimension			controlSizeLarge	= new Dimension(184,44);
	public  static final Dimension			controlSizeSmall	= new Dimension(150,44);
	public  static final Dimension			controlSizeWide		= new Dimension(256,44);
	/**
	 * Per-stage paint counters; updatePreview resets them to 1 and, on a rebuild, replays
	 * paintStage calls until each counter is back at its saved value.
	 */
	public	static int						stage1Pending		= 1;
	public	static int						stage2Pending		= 1;
	public	static int						stage3Pending		= 1;
	public	static int						stage4Pending		= 1;
	public	static int						stage5Pending		= 1;

	/**
	 * Set false at the end of a completed constructor and true as the last step of done(), so
	 * other code can poll for the end of the current run.
	 */
	public static boolean					finished	 		= false;

	private final static int gammaMin	 = 3000;
	private final static int gammaMax	 = 1000;
	/**
	 * The slider value that maps to a contrast power of exactly 1.0, since 10^((4000 -
	 * 2000)/1000)/100 = 1.
	 */
	public	 final static int GammaSliderBase = 2000;

	
	// INSTANCE VARIABLES
	private static double					referenceValue;
	/**
	 * Per-task working frame: the clone made at the start of renderFrame, replaced by each
	 * worker's result, and set to null before saving or after display so its image can be
	 * released.
	 */
	private Object[]						frameObj;
	/**
	 * Snapshots of the three checkboxes taken in the constructor, so a running task ignores later
	 * clicks.
	 */
	private boolean							stretchOn = true, neutralizeOn = false, invertOn = false;
	private int								dataType;
	/**
	 * Data ceiling for the current frame: (1 << bits per channel) - 1 for integer rasters, the
	 * measured maximum for float rasters and -1.0 for any other type; it scales the slider panel
	 * and the normalisation.
	 */
	private double							maxValue;

	/**
	 * When true, renderFrame saves the result to MainPanel.outputFramePath instead of displaying
	 * it.
	 */
	public boolean							writeOutput;
	/**
	 * Copied from the constructor's executionMessageFlag; when true, renderFrame returns the
	 * filtered frame as the worker result instead of showing it, and skips the float-to-16-bit
	 * viewer conversion.
	 */
	public boolean							returnFrame;

	
	// CONSTRUCTOR (SHOWS ON DATA AS IS)
	public PreviewFilterTask(Object[] frameDataPassed, boolean writeOutputFlag, File passedFile, boolean executionMessageFlag)
	{
		// A docked viewer whose divider sits beyond 80% of the split is pulled back to a third;
		// the range check keeps setDividerLocation on its proportional form, which accepts only
		// values from 0.0 to 1.0.
		if (!AstroPixelProcessor.detachedViewer && AstroPixelProcessor.dividerLocationRatio > 0.8)
		{
			AstroPixelProcessor.dividerLocationRatio = 0.33;
			if (AstroPixelProcessor.dividerLocationRatio >= 0.0 && AstroPixelProcessor.dividerLocationRatio <= 1.0) AstroPixelProcessor.viewerSplitPane.setDividerLocation(AstroPixelProcessor.dividerLocationRatio);

			// With the OpenGL viewer in use, its controls are shown and the viewer is set up again
			// after the divider has moved.
			if (AstroPixelProcessor.openGlAvailable && AstroPixelProcessor.openGlViewerSelected)	// user is using OpenGL Image Viewer
			{
				// ensure all controls are visible
				OpenGlViewerControl.showAllControls();
				OpenGlViewerControl.setupOpenGlViewer();
			}
		}

		// space bar overrides java tooltip
		if (AstroPixelProcessor.tooltipOverride){ ToolTipManager.sharedInstance().setEnabled(false); }

		// Clearing these four flags lets progress reach the main bar again until renderFrame sets
		// one of them.
		returnFrame 		= executionMessageFlag;
		modelApplied 		= false;
		pointsFromStats 	= false;
		clippedOutput 		= false;
		pedestalApplied 	= false;

		// A null file changes only the displayed name; imageFile keeps the previous file for later
		// refilters.
		if (passedFile == null)
		{
			imageName = "no image in image viewer";
		}
		else
		{
			imageFile = passedFile;
			imageName = imageFile.getName().toString();
			// Keeps the tail of the name, so a 90-character name loses its first 15 characters and
			// the extension stays visible.
			if (imageName.length() > 75) imageName = imageName.substring((imageName.length() - 75), (imageName.length()));
		}
		
        // CREATE THE MAIN STRETCH FRAME FIRST on the EDT!!!
		LoadFrameRunnable step1 = new LoadFrameRunnable(this, frameDataPassed);
		// Posted before any conversion, so the event thread can run LoadFrameRunnable while this
		// constructor is still converting the frame on the calling thread.
		SwingUtilities.invokeLater(step1);
		
		// assign frameData if frameDataPassed is not null
		if (frameDataPassed == null) // no frameData report
		{
			// Refilter path: frameData and statsCache stay as they are, and freshFrame false keeps
			// the auto DDP path off unless hasStretchOverride is set.
			freshFrame = false;
			if (imageFile != null && frameData != null)
			{
				ConsolePanel.writeLine("PREVIEW FILTER: refiltering: " + imageFile.getName().toString());
			}
		}
		else // frameData report
		{
			// A new frame is expected to come with its file, since getName() is called on
			// imageFile here.
			ConsolePanel.writeLine("PREVIEW FILTER: filtering new frame:" + imageFile.getName().toString());
			
			freshFrame = true;
			// Dropping the cache makes renderFrame recompute statistics for the new data.
			statsCache = null;
			frameData = (Object[]) frameDataPassed;
			
			if (frameData != null)
			{
				// ensure viewer controls are correctly setup for the new image
				ViewerReset.reset();

				// integer or floating point data types need conversion
				int dataTypePassed = ((BufferedImage)frameData[1]).getRaster().getDataBuffer().getDataType();
				
				// Codes 3, 4 and 5 are DataBuffer.TYPE_INT, TYPE_FLOAT and TYPE_DOUBLE; 8- and
				// 16-bit integer rasters pass through without conversion.
				boolean imageNeedsConversion = (	dataTypePassed == 3 // 32bits integer
												  | dataTypePassed == 4 // 32bits float
												  | dataTypePassed == 5	// 64bits double
												);
				
				if (imageNeedsConversion)
				{
					// check if image has not been already converted
					imageNeedsConversion = true;
					// A frame whose origin string equals frameTypes[5] is left unconverted
					// whatever its raster type.
					if (frameData[24] != null && ((String)frameData[24]).equals(AstroPixelProcessor.frameTypes[5]) )
					{
						imageNeedsConversion = false;
					}

					// convert frame to 32bits float normalized data in [0,1] range
					if (imageNeedsConversion)
					{
						if (dataTypePassed == 3)
						{
							ConsolePanel.writeLine("PREVIEW FILTER: converting 32bits INTEGER data type frame to normalised 32bits FLOAT data type frame with range [0,1]");
						}
						else if (dataTypePassed == 4)
						{
							ConsolePanel.writeLine("PREVIEW FILTER: converting 32bits FLOAT data type frame to normalised 32bits FLOAT data type frame with range [0,1]");
						}
						else if (dataTypePassed == 5)
						{
							ConsolePanel.writeLine("PREVIEW FILTER: converting 64bits DOUBLE data type frame to normalised 32bits FLOAT data type frame with range [0,1]");
						}
						
						// The converter is asked for float data with a scale of 1.0; get() blocks
						// this constructor until it ends, its return value is ignored, and
						// frameData is used as it then stands.
						ImageObjectConverter objectConverter = new ImageObjectConverter(frameData, 4, 1.0, true, true ); // from whatever to 32bits float
						Future futureTask = AstroPixelProcessor.primaryExecutor.submit(objectConverter);
						
						try
						{
							futureTask.get();
							ConsolePanel.writeLine("PREVIEW FILTER: conversion succesfull");
						}
						catch (InterruptedException | CancellationException executionException)
						{
							ConsolePanel.writeLine("PREVIEW FILTER: conversion was interrupted");
							// A failed conversion cancels this worker before it is ever submitted;
							// the check below then handles the exit.
							cancel(true);
						}
						catch (ExecutionException executionException)
						{
							ConsolePanel.writeLine("PREVIEW FILTER: conversion encountered an execution exception");
							ModuleErrorDialog.showModuleError(executionException, new String("ImageObjectConverterWorker"));
							cancel(true);
						}
						
						objectConverter = null;
						futureTask = null;
					}
					
					// On cancellation frameData is dropped and the constructor returns early, so
					// the checkbox snapshots, writeOutput and the finished reset below are all
					// skipped.
					if (isCancelled()) { frameData = null; return; }
				}
			}
		}
		
		// States are copied now, so a later toggle applies only to the next task.
		if (stretchCheckBox.isSelected()){ stretchOn = true; } else { stretchOn = false; };
		if (neutralizeBgCheckBox.isSelected()){ neutralizeOn = true; } else { neutralizeOn = false; };
		if (invertDataCheckBox.isSelected()){ invertOn = true; } else { invertOn = false; };
		
		// store flag
		this.writeOutput = writeOutputFlag;

		// reset for new filter execution
		PreviewFilterTask.finished = false;
	}

	// UPDATE PREVIEW SLIDERS TO BITS SCALE
	public void updatePreview(double bitScale, int dataType)
	{
		// The first call builds the panel for this ceiling; the five counters are set to 1 first,
		// so each stage below is painted once, and InitModelRunnable is posted only once the panel
		// exists.
		if (stretchModel == null)
		{
			stage1Pending = 1;
			stage2Pending = 1;
			stage3Pending = 1;
			stage4Pending = 1;
			stage5Pending = 1;

			// Going by the argument order of the rebuild below, the defaults are gamma slider
			// GammaSliderBase, black 0, white and stretch at bitScale, base 0, contrast 0,
			// contrast popups 0, 15 and 25, strength 50 and sharpen 0.
			stretchModel = new StretchControlPanel(	bitScale,	GammaSliderBase, 0,		bitScale, 	bitScale,	0,			0,		15,		25,		0,	dataType,	50, 0 );
			
			// need to manually trigger pending paint action
			if (stage1Pending==1){ stretchModel.paintStage1(true); }
			if (stage2Pending==1){ stretchModel.paintStage2(true); }
			if (stage3Pending==1){ stretchModel.paintStage3(true); }
			if (stage4Pending==1){ stretchModel.paintStage4(true); }
			if (stage5Pending==1){ stretchModel.paintStage5(true); }
			
			InitModelRunnable step2 = new InitModelRunnable(this);
			SwingUtilities.invokeLater(step2);
		}
		else if (stretchModel.getBitScale() != bitScale)
		{
			// save pending paint
			int stage1choice = stage1Pending;
			int stage2choice = stage2Pending;
			int stage3choice = stage3Pending;
			int stage4choice = stage4Pending;
			int stage5choice = stage5Pending;
			
			// if the new data type is 8bits, clamp pending paint to at most 2
			if (dataType == 0)
			{
				// Type 0 is DataBuffer.TYPE_BYTE; an 8-bit rebuild replays each stage at most up
				// to counter 2, so a saved 4 becomes 2.
				if (stage1choice > 2) stage1choice = 2;
				if (stage2choice > 2) stage2choice = 2;
				if (stage3choice > 2) stage3choice = 2;
				if (stage4choice > 2) stage4choice = 2;
				if (stage5choice > 2) stage5choice = 2;
			}

			// reset pending paint flags
			stage1Pending = 1;
			stage2Pending = 1;
			stage3Pending = 1;
			stage4Pending = 1;
			stage5Pending = 1;

			// DDP Sliding Panel
			double ddpSlider = stretchModel.ddpSlider.getValue();
			// Point-like values are rescaled in proportion to the new ceiling: a black point of
			// 1000 at 65535 becomes 1000/65535 × 255 ≈ 3.89 when switching to 8-bit. The gamma
			// slider keeps its raw position.
			double ddpSliderPopUpMin = ((stretchModel.getBlackPoint()/stretchModel.getBitScale())*bitScale);
			double ddpSliderPopUpMax = ((stretchModel.getWhitePoint()/stretchModel.getBitScale())*bitScale);
			double ddpSliderPopUpDDPMin = ((stretchModel.getStretch()/stretchModel.getBitScale())*bitScale);
			double ddpSliderPopUpDDPMax = ((stretchModel.getBase()/stretchModel.getBitScale())*bitScale);
			
			// Contrast Sliding Panel
			double contrastSlider = stretchModel.contrastSlider.getValue();
			// The contrast popup settings are integer slider positions and are carried over
			// unscaled.
			int contrastSliderPopUpMin = stretchModel.contrastMinSlider.getValue();
			int contrastSliderPopUpMax = stretchModel.contrastMaxSlider.getValue();
			int contrastSliderPopUpCenter = stretchModel.contrastCenterSlider.getValue();
			int contrastSliderPopUpStrength = stretchModel.contrastStrengthSlider.getValue();

			// Sharpen Sliding Panel
			double sharpenSlider = ((stretchModel.getSharpen()/stretchModel.getBitScale())*bitScale);
			
			// DESTROY MODEL
			stretchModel.destroy();
			// The old panel is destroyed before the new one is built, so nothing may be read from
			// it after this point.
			stretchModel = null;

			stretchModel = new StretchControlPanel(	bitScale,	ddpSlider,		ddpSliderPopUpMin,		ddpSliderPopUpMax,		ddpSliderPopUpDDPMin,	ddpSliderPopUpDDPMax,
								contrastSlider,	contrastSliderPopUpMin, contrastSliderPopUpMax, contrastSliderPopUpCenter, dataType, contrastSliderPopUpStrength, sharpenSlider );
		
			// retrieve pending paint
			while (stage1Pending < stage1choice)
			{
				// Each loop ends only when paintStage advances its static counter to the saved
				// value, and the flag is true only on the final call: a saved 3 gives calls at
				// counter 1 (false) and 2 (true), and a saved 1 gives none.
				boolean pendingFlag = (stage1Pending==(stage1choice-1)) ? true:false;
				stretchModel.paintStage1(pendingFlag);
			}
			
			while (stage2Pending < stage2choice)
			{
				boolean pendingFlag = (stage2Pending==(stage2choice-1)) ? true:false;
				stretchModel.paintStage2(pendingFlag);
			}
			
			while (stage3Pending < stage3choice)
			{
				boolean pendingFlag = (stage3Pending==(stage3choice-1)) ? true:false;
				stretchModel.paintStage3(pendingFlag);
			}

			while (stage4Pending < stage4choice)
			{
				boolean pendingFlag = (stage4Pending==(stage4choice-1)) ? true:false;
				stretchModel.paintStage4(pendingFlag);
			}
			
			while (stage5Pending < stage5choice)
			{
				boolean pendingFlag = (stage5Pending==(stage5choice-1)) ? true:false;
				stretchModel.paintStage5(pendingFlag);
			}
			
			// need to refresh the PopupSlider
			PanelRefresher step3 = new PanelRefresher(this);
			SwingUtilities.invokeLater(step3);
		}
	}
	
	// RENDER FRAME
	public Object[] renderFrame()
	{
		// A null frameData, meaning nothing loaded or a cancelled conversion, makes the task
		// return null at once.
		if (frameData != null)
		{
			if (isCancelled()) return null;
			// Progress runs 1, up to 12 during neutralization, then 12, 19, 20 to 95 while
			// filtering and 100 at the end; the unstretched save path uses 14, 18, 66 and 100
			// instead.
			setProgress(1);
			
			String frameOrigin = null;
			// The origin string at index 24 selects the special handling below, and null means an
			// ordinary frame.
			if (frameData[24] != null){ frameOrigin = (String)frameData[24]; }
			
			// Background Neutralizer
			ConsolePanel.writeLine("PREVIEW FILTER: creating clone of frame...");
			
			// Every later stage works on frameObj, the result of cloneAndCrop, while frameData
			// stays the static source that the next refilter starts from.
			frameObj = ImageArrayCloner.cloneAndCrop(frameData, false); // do not keep corresponding data

			if (neutralizeOn)
			{
				ConsolePanel.writeLine("PREVIEW FILTER: applying background neutralization to frame");

				BackgroundNeutralizerWorker neutralizerWorker = new BackgroundNeutralizerWorker(frameObj);
				AstroPixelProcessor.primaryExecutor.submit(neutralizerWorker);

				// Polls every 1 ms instead of blocking, so a cancel of this task is noticed and
				// passed on to the worker; the worker's 0..100 progress maps to 1..12 as progress
				// × 0.11 + 1, so 50 gives 6.
				while (!neutralizerWorker.isDone())
				{
					try
					{
						Thread.sleep(1);
					}
					catch (InterruptedException ignore) { }
					
					if (isCancelled())
					{
						neutralizerWorker.cancel(true);
						neutralizerWorker = null;
						return null;
					}
					int progress = (int) ((neutralizerWorker.getProgress()*0.11) + 1.0);
					setProgress(progress);
				}
				
				try
				{
					// The neutralized frame replaces frameObj; any failure cancels this task, and
					// the check below then returns null.
					frameObj = (Object[]) neutralizerWorker.get();
					ConsolePanel.writeLine("PREVIEW FILTER: background neutralization successful");
				}
				catch (InterruptedException ex)
				{
					ConsolePanel.writeLine("PREVIEW FILTER: background neutralization was interrupted");
					cancel(true);
				}
				catch (ExecutionException ex)
				{
					ConsolePanel.writeLine("PREVIEW FILTER: background neutralization encountered an exectuion exception");
					ModuleErrorDialog.showModuleError(ex, new String("BackgroundNeutralizerWorker"));
					cancel(true);
				}
				catch (CancellationException ex)
				{
					ConsolePanel.writeLine("PREVIEW FILTER: background neutralization was cancelled");
					cancel(true);
				}

				neutralizerWorker = null;

				if (isCancelled()) return null;
			}

			// Writing without stretch skips all filtering: the clone, neutralized and inverted if
			// those options are chosen, is saved as 32-bit float FITS and the method returns.
			if (writeOutput && !stretchOn)
			{
				// frameObj[16] must hold the source File here, since its base name plus "-NoSt"
				// becomes the file tag.
				File savedFile[] = new File[1];

				// file name for unstretched frame
				String fileTag = FrameFileTypes.getBaseName(((File)frameObj[16]).getName()) + "-NoSt";
				
				setProgress(14);
				
				// invert frame if selected
				if (invertOn)
				{
					LuminanceInverter inverter = new LuminanceInverter(frameObj);
					AstroPixelProcessor.primaryExecutor.submit(inverter);
					
					while (!inverter.isDone())
					{
						try { Thread.sleep(1); } catch (InterruptedException ignore) { }
						if (isCancelled())
						{
							inverter.cancel(true);
							inverter = null;
							return null;
						}
					}

					try { frameObj = (Object[]) inverter.get(); }
					catch (InterruptedException ignore) { cancel(true); }
					catch (ExecutionException ex)
					{
						ModuleErrorDialog.showModuleError(ex, new String("InvertLuminanceOnImageObjectWorker"));
						cancel(true);
					}
					catch (CancellationException ignore) { cancel(true); }

					inverter = null;
					
					if (isCancelled()) return null;
				}

				double measuredDL				= 0.0;
				String solutionDate				= null;
				String solutionNumber			= null;
				double devicePixelSize			= 0.0;
				String[] savedDarkFile			= null;
				String[] savedFlatsFiles		= null;
				Header fitsFormattedHeader		= null;
				
				// Metadata at indexes 17 to 20, 43, 44 and 51 is copied only when present; absent
				// entries fall back to 0.0 or null.
				if (frameObj[17] != null){ measuredDL = (double)frameObj[17]; }
				if (frameObj[20] != null){ solutionDate = (String)frameObj[20]; }
				if (frameObj[19] != null){ solutionNumber = (String)frameObj[19]; }
				if (frameObj[18] != null){ devicePixelSize = (double)frameObj[18]; }
				
				if (frameObj[43] != null){ savedDarkFile = (String[])frameObj[43]; }
				if (frameObj[44] != null){ savedFlatsFiles = (String[])frameObj[44]; }
				
				if (frameObj[51] != null) // save original Header
				{
					// The keys CBG-1 to CBG-3 are deleted from this Header object itself before it
					// is handed to the saver.
					fitsFormattedHeader	= (Header)frameObj[51];

					// remove the CBG keys from the header
					if (fitsFormattedHeader.containsKey("CBG-1")) { fitsFormattedHeader.deleteKey("CBG-1"); }
					if (fitsFormattedHeader.containsKey("CBG-2")) { fitsFormattedHeader.deleteKey("CBG-2"); }
					if (fitsFormattedHeader.containsKey("CBG-3")) { fitsFormattedHeader.deleteKey("CBG-3"); }
				}
				
				ConsolePanel.writeLine("PREVIEW FILTER: saving unstretched frame");
				
				setProgress(18);
				BackgroundLoader atomicSaver = new BackgroundLoader(
																	false, true, true,
																	MainPanel.outputFramePath,
																	true, fileTag,
																	true, "FITS",
																	true, "32 bits floats",
																	true, 0,
																	true, null,
																	true, 72,
																	true,
																	frameObj,
																	AstroPixelProcessor.frameTypes[4],
																	"no",
																	"",
																	solutionDate,
																	measuredDL,
																	solutionNumber,
																	devicePixelSize,
																	null, null, null, null, null, null,
																	null, null, null, null, null, null,
																	savedDarkFile,
																	savedFlatsFiles,
																	null,
																	false,
																	true,
																	fitsFormattedHeader
																	);
				
				// The saver is registered as its own listener and removed again after get().
				atomicSaver.addPropertyChangeListener(atomicSaver);
				
				// release frame before save starts
				frameObj = null;

				// frameObj was cleared just before submission, so from here the saver holds the
				// only reference this task had to the frame.
				AstroPixelProcessor.primaryExecutor.submit(atomicSaver);
				
				while (!atomicSaver.isDone())
				{
					try { Thread.sleep(1); } catch (InterruptedException ignore) { }
					if (isCancelled())
					{
						atomicSaver.cancel(true);
						atomicSaver = null;
						return null;
					}
				}
				
				// Any failure cancels this task, but release() and the listener removal still run
				// before the cancellation check.
				try { savedFile[0] = (File) atomicSaver.get(); }
				catch (InterruptedException ignore) { cancel(true); }
				catch (ExecutionException ex)
				{
					ModuleErrorDialog.showModuleError(ex, new String("GeneralImageSaver"));
					cancel(true);
				}
				catch (CancellationException ignore) { cancel(true); }
				
				atomicSaver.release();
				atomicSaver.removePropertyChangeListener(atomicSaver);
				atomicSaver = null;
				
				if (isCancelled()) return null;

				ConsolePanel.writeLine("PREVIEW FILTER: unstretched frame saved");
				
				setProgress(66);
				
				// refresh the file browser so the newly generated file can be loaded
				FrameDetailsTask frameDetailsWorker = new FrameDetailsTask(false, savedFile, AstroPixelProcessor.frameTypes[4], false, false, false, false, savedDarkFile, savedFlatsFiles, false);
				// The details task gets the one-element savedFile array and is not awaited; this
				// method sets 100 and returns while it may still be running.
				frameDetailsWorker.addPropertyChangeListener(frameDetailsWorker);
				AstroPixelProcessor.primaryExecutor.submit(frameDetailsWorker);
				
				frameDetailsWorker = null;

				if (isCancelled()) return null;

				setProgress(100);
				return null; // DONE !!!
			}

			// get data type
			dataType = ((BufferedImage) frameObj[1]).getRaster().getDataBuffer().getDataType();
			
			//*************************************************************************************************
			// OpenGL viewer setup
			//*************************************************************************************************
			if (AstroPixelProcessor.openGlAvailable && AstroPixelProcessor.openGlViewerSelected)	// user is using OpenGL Image Viewer
			{
				// Before filtering, the OpenGL viewer is switched away from images it cannot hold
				// as a texture and set up again for images it can.
				int imageWidth = ((BufferedImage) frameObj[1]).getWidth();
				int imageHeight = ((BufferedImage) frameObj[1]).getHeight();
				int imageNumberOfBands = ((BufferedImage) frameObj[1]).getRaster().getNumBands();

				// if image is larger than the OpenGL maximum texture size, disable OpenGL image viewer
				if (MainPanel.maxTextureSize != null)
				{
					// Four bytes per band per pixel: 12000 × 9000 × 3 bands × 4 = 1,296,000,000,
					// below the Apple Silicon limit, so such a float image stays on OpenGL; width
					// or height above 95% of maxTextureSize[0], e.g. 15564.8 for 16384, takes the
					// disabling branch on any platform.
					long imageBytes = (long) imageWidth * imageHeight * imageNumberOfBands * 4L;
					long gl_MAX_TEXTURE_APLLE_MAX_BYTES = 1592209080L;	// macOS Apple Silicon OpenGL can't create RGB Texture larger than ~1.5GB

					// Apple Silicon has arch type of aarch64 and is Apple OS
					boolean macOSApple = (AstroPixelProcessor.osName.contains("mac") || AstroPixelProcessor.osName.contains("osx"))
										 && AstroPixelProcessor.osArch.toLowerCase().equals("aarch64");

					if (imageWidth > 0.95*MainPanel.maxTextureSize[0] | imageHeight > 0.95*MainPanel.maxTextureSize[0] | ((macOSApple & dataType == DataBuffer.TYPE_FLOAT) && (imageBytes > gl_MAX_TEXTURE_APLLE_MAX_BYTES)) )
					{
						// will not do anything if OpenGL viewer is already off
						if (AstroPixelProcessor.openGlViewerActive) 
						{
							// ensure all controls are visible
							OpenGlViewerControl.showAllControls();
							ViewerReset.reset();
							
							if (imageWidth > 0.95*MainPanel.maxTextureSize[0] | imageHeight > 0.95*MainPanel.maxTextureSize[0])
							{
								ConsolePanel.writeLine("IMAGE VIEWER: disabling openGL image viewer" + System.lineSeparator() + "IMAGE VIEWER: image dimensions are larger than the Maximum Texture size");
							}
							else
							{
								ConsolePanel.writeLine("IMAGE VIEWER: disabling openGL image viewer" + System.lineSeparator() + "IMAGE VIEWER: macOS Apple Silicon OpenGL can't create RGB Texture larger than 1,5GB");
							}
						}
					}
					else
					{
						// To enable OpenGL, the standard viewer is told to stop, its pending frame
						// is dropped, and this thread waits in 1 ms sleeps until the viewer
						// reports stopped before the OpenGL viewer is set up.
						if (AstroPixelProcessor.openGlViewerActive == false)
						{
							if (MainPanel.standardImageViewer != null)
							{
								MainPanel.standardImageViewer.running = false; // signal cancel

								// wait for cancellation to complete
								MainPanel.standardImageViewer.pendingFrame = null;
								while (MainPanel.standardImageViewer.stopped == false)
								{
									try { Thread.sleep(1); } catch (InterruptedException ignore) { }
								}
							}
							OpenGlViewerControl.setupOpenGlViewer();
							ViewerReset.reset();

							ConsolePanel.writeLine("IMAGE VIEWER: enabling openGL image viewer");
						}
					}
				}
			}
			//*************************************************************************************************
			
			if (isCancelled()) return null;
			setProgress(12);

			///////////////////////////////////////////////////////////////////////////////////////////////////////
			// DEFINE DATA MAX FOR THE CURRENT BIT DEPTH
			///////////////////////////////////////////////////////////////////////////////////////////////////////
			
			int colorBitDepth =
					((BufferedImage)frameObj[1]).getColorModel().getPixelSize() // combined bitsDepth
					/ ((BufferedImage)frameObj[1]).getColorModel().getNumColorComponents(); // get bitsDepth per channel

			// Bits per channel are total pixel bits over colour components: 24 / 3 = 8 gives 255,
			// 48 / 3 = 16 gives 65535. Float data uses its measured maximum, and any other type
			// keeps -1.0.
			maxValue = -1.0;
			
			if (	dataType == DataBuffer.TYPE_BYTE
				  | dataType == DataBuffer.TYPE_USHORT
				  | dataType == DataBuffer.TYPE_SHORT
				)
			{
				maxValue = ((1 << colorBitDepth) - 1);
			}
			else if (dataType == DataBuffer.TYPE_FLOAT)
			{
				maxValue = Statistics.maxImageValue(frameObj);
			}
			
			// Creates or rebuilds the slider panel for this ceiling before any panel value is read
			// below.
			updatePreview(maxValue, dataType);
			
			///////////////////////////////////////////////////////////////////////////////////////////////////////
			// PROCESS USER SELECTION OF THE STRETCH TYPE
			///////////////////////////////////////////////////////////////////////////////////////////////////////
			String stretchPresetType = (String)stretchPresetBox.getItemAt(stretchPresetBox.getSelectedIndex());
			
			// Substrings of the label decide the parameters: "20% BG, 5 sigma, 0,0% base" gives
			// bgFraction 0.20, sigmaClip 5.0 and basePercent 0, while the no-stretch label matches
			// none and ends with 0.10, 3.0 and 0.
			selectedPresetIndex = stretchPresetBox.getSelectedIndex();
			
			selectedPresetIndex = stretchPresetBox.getSelectedIndex();
			
			if (stretchPresetType.indexOf("30% BG") > -1)
			{
				bgFraction = 0.30;
			}
			else if (stretchPresetType.indexOf("20% BG") > -1)
			{
				bgFraction = 0.20;
			}
			else if (stretchPresetType.indexOf("15% BG") > -1)
			{
				bgFraction = 0.15;
			}
			else
			{
				bgFraction = 0.10;
			}

			if (stretchPresetType.indexOf("2,5%") > -1)
			{
				basePercent = 0.025;
			}
			else
			{
				basePercent = 0.00;
			}

			if (stretchPresetType.indexOf("2 sigma") > -1)
			{
				sigmaClip = 2.0;
			}
			else if (stretchPresetType.indexOf("5 sigma") > -1)
			{
				sigmaClip = 5.0;
			}
			else
			{
				sigmaClip = 3.0;
			}

			///////////////////////////////////////////////////////////////////////////////////////////////////////////////

			double contrastPopUpMax				= 0.0;

			///////////////////////////////////////////////////////////////////////////////////////////////////////
			// PROCESS CONTRAST SETUP SELECTION
			///////////////////////////////////////////////////////////////////////////////////////////////////////
			pointsFromStats = false;
			modelApplied = false;

			// frameTypes[13] alters the preset and may still take the auto DDP path; frameTypes[5]
			// takes its points from a min/max table; frameTypes[6] and [16] reset to 0..maxValue;
			// any other origin, and a null one in the else branch, can take the auto DDP path.
			if (frameOrigin != null)
			{
				// adjust preset parameters for this frame origin
				if (frameOrigin.equals(AstroPixelProcessor.frameTypes[13]))
				{
					// For this origin, "15% BG, 3 sigma, 2,5% base" becomes 30% BG, 1.5 sigma and
					// no base.
					basePercent = 0.0;
					bgFraction *= 2.0;
					sigmaClip /= 2.0;
				}

				// for color correction model
				if (frameOrigin.equals(AstroPixelProcessor.frameTypes[5]))
				{
					// Each row of the table at index 37 holds a minimum in column 0 and a maximum
					// in column 1; the lowest minimum and highest maximum become black and white,
					// so rows {-0.2, 1.1} and {0.0, 1.4} give -0.2 and 1.4. Without that table
					// this origin keeps the current points.
					if (frameObj[37] != null)
					{
						// black point is set to model minimum value and gamma to 1.0 so that model values are not changed
						double[][] modelMinMax = (double[][])frameObj[37];

						double modelMinValue = Double.POSITIVE_INFINITY;
						double modelMaxValue = Double.NEGATIVE_INFINITY;
						
						for(int i=0 ; i<modelMinMax.length ; i++)
						{
							if (modelMinMax[i][0] < modelMinValue) modelMinValue = modelMinMax[i][0];
							if (modelMinMax[i][1] > modelMaxValue) modelMaxValue = modelMinMax[i][1];
						}
						modelMinMax = null;
						
						whitePoint = modelMaxValue; // set to max model value, or clipping will occur
						pointsFromStats = true;

						// init sliders and values
						gammaSliderValue = 0 + GammaSliderBase;

						// The gamma slider at GammaSliderBase yields a contrast power of 1.0, so
						// gamma leaves the model values unchanged.
						PreviewSliderValueUpdater step4 = new PreviewSliderValueUpdater(this);
						SwingUtilities.invokeLater(step4);

						blackPoint = modelMinValue; // set to min model value

						modelApplied = true; // ensure correction model will be applied
						
						// need to refresh the PopupSlider
						ModelPanelRefresher step5 = new ModelPanelRefresher(this);
						SwingUtilities.invokeLater(step5);
						
						String blackPointText = null;
						String whitePointText = null;

						// Integer rasters log rounded whole numbers and other types use the
						// application's number format; each branch below repeats this pattern.
						if (dataType == DataBuffer.TYPE_BYTE | dataType == DataBuffer.TYPE_USHORT	| dataType == DataBuffer.TYPE_SHORT)
						{
							blackPointText = Integer.toString((int)Math.round(blackPoint));
							whitePointText = Integer.toString((int)Math.round(whitePoint));
						}
						else if (dataType == DataBuffer.TYPE_FLOAT)
						{
							blackPointText = AstroPixelProcessor.numberFormat.format(blackPoint);
							whitePointText = AstroPixelProcessor.numberFormat.format(whitePoint);
						}
						else
						{
							blackPointText = AstroPixelProcessor.numberFormat.format(blackPoint);
							whitePointText = AstroPixelProcessor.numberFormat.format(whitePoint);
						}
						
						ConsolePanel.writeLine(
								"PREVIEW FILTER: load correction model, black (B) point set to " + blackPointText
								+ System.lineSeparator() + "PREVIEW FILTER: load correction model, white (W) point set to " + whitePointText
								+ System.lineSeparator() + "PREVIEW FILTER: load correction model, reset gamma correction (G) to 1.0"
								);

						blackPointText = null;
						whitePointText = null;
					}
				}
				
				// for Bad Pixel Map and Selective Color Selection Map
				else if (	frameOrigin.equals(AstroPixelProcessor.frameTypes[6])
						  | frameOrigin.equals(AstroPixelProcessor.frameTypes[16])
						)
				{
					// ensure stretch task loads default values for the frame
					whitePoint = maxValue;
					// Map frames leave modelApplied and pointsFromStats false and use these points
					// and this gamma directly in the scaling step, bypassing the panel.
					gammaSliderValue = 0 + GammaSliderBase;
					blackPoint = 0.0;

					String blackPointText = null;
					String whitePointText = null;

					if (dataType == DataBuffer.TYPE_BYTE | dataType == DataBuffer.TYPE_USHORT	| dataType == DataBuffer.TYPE_SHORT)
					{
						blackPointText = Integer.toString((int)Math.round(blackPoint));
						whitePointText = Integer.toString((int)Math.round(whitePoint));
					}
					else if (dataType == DataBuffer.TYPE_FLOAT)
					{
						blackPointText = AstroPixelProcessor.numberFormat.format(blackPoint);
						whitePointText = AstroPixelProcessor.numberFormat.format(whitePoint);
					}
					else
					{
						blackPointText = AstroPixelProcessor.numberFormat.format(blackPoint);
						whitePointText = AstroPixelProcessor.numberFormat.format(whitePoint);
					}
					
					if (frameOrigin.equals(AstroPixelProcessor.frameTypes[6]))
					{
						ConsolePanel.writeLine(
								"PREVIEW FILTER: load Bad Pixel Map, black (B) point set to " + blackPointText
								+ System.lineSeparator() + "PREVIEW FILTER: load Bad Pixel Map, white (W) point set to " + whitePointText
								+ System.lineSeparator() + "PREVIEW FILTER: load Bad Pixel Map, reset gamma correction (G) to 1.0"
								);
					}
					else if (frameOrigin.equals(AstroPixelProcessor.frameTypes[16]))
					{
						ConsolePanel.writeLine(
								"PREVIEW FILTER: load Selective Color Selection Map, black (B) point set to " + blackPointText
								+ System.lineSeparator() + "PREVIEW FILTER: load Selective Color Selection Map, white (W) point set to " + whitePointText
								+ System.lineSeparator() + "PREVIEW FILTER: load Selective Color Selection Map, reset gamma correction (G) to 1.0"
								);
					}
					
					blackPointText = null;
					whitePointText = null;
				}

				else if (    (stretchModel.ddpCheckBox.isSelected() && stretchModel.autoDdpCheckBox.isSelected() && freshFrame == true) // auto DDP selected for new data
						   | (stretchModel.ddpCheckBox.isSelected() && hasStretchOverride == true) // auto DDP retriggered from advanced parameters
				)
				{
					// Auto DDP runs for a new frame with both DDP boxes checked, or whenever
					// hasStretchOverride is set with DDP checked; the no-stretch preset just shows
					// the data from 0 to maxValue at gamma 1.
					if (stretchPresetBox.getItemAt(stretchPresetBox.getSelectedIndex()).equals(noStretch))
					{
						// ensure stretch task loads default values for the frame
						whitePoint = maxValue;
						pointsFromStats = true;
						gammaSliderValue = 0 + GammaSliderBase;

						PreviewSliderValueUpdaterAlt step4 = new PreviewSliderValueUpdaterAlt(this);
						SwingUtilities.invokeLater(step4);

						blackPoint = 0.0;
						modelApplied = true;
						
						// need to refresh the PopupSlider
						PanelRefresherAlt step5 = new PanelRefresherAlt(this);
						SwingUtilities.invokeLater(step5);

						String blackPointText = null;
						String whitePointText = null;

						if (dataType == DataBuffer.TYPE_BYTE | dataType == DataBuffer.TYPE_USHORT	| dataType == DataBuffer.TYPE_SHORT)
						{
							blackPointText = Integer.toString((int)Math.round(blackPoint));
							whitePointText = Integer.toString((int)Math.round(whitePoint));
						}
						else if (dataType == DataBuffer.TYPE_FLOAT)
						{
							blackPointText = AstroPixelProcessor.numberFormat.format(blackPoint);
							whitePointText = AstroPixelProcessor.numberFormat.format(whitePoint);
						}
						else
						{
							blackPointText = AstroPixelProcessor.numberFormat.format(blackPoint);
							whitePointText = AstroPixelProcessor.numberFormat.format(whitePoint);
						}
						
						ConsolePanel.writeLine(
								"PREVIEW FILTER: no stretch (show data as is), black (B) point set to " + blackPointText
								+ System.lineSeparator() + "PREVIEW FILTER: no stretch (show data as is), white (W) point set to " + whitePointText
								+ System.lineSeparator() + "PREVIEW FILTER: no stretch (show data as is), reset gamma correction (G) to 1.0"
								);

						blackPointText = null;
						whitePointText = null;
					}
					
					else
					{
						// ensure stretch task loads default values for the frame
						whitePoint = maxValue;
						pointsFromStats = true;
						gammaSliderValue = 0 + GammaSliderBase;

						PreviewSliderValueUpdaterSecond step4 = new PreviewSliderValueUpdaterSecond(this);
						SwingUtilities.invokeLater(step4);
						
						// The frame maximum becomes referenceValue, the scale for the background
						// fraction and the pedestal in the stretch formula below.
						referenceValue = Statistics.maxImageValue(frameObj);

						// compute the frame statistics
						if (statsCache == null)
						{
							// Statistics are computed once per frame and reused on refilters; any
							// failure cancels the task, and the check below returns before
							// statsCache is read.
							Future castFuture = AstroPixelProcessor.primaryExecutor.submit(new DataStatsWorker(frameObj));
							
							try { statsCache = (double[]) castFuture.get(); }
							catch (InterruptedException | CancellationException | ExecutionException ex){ cancel(true); }
							
							setProgress(19);
							castFuture = null;
						}
						
						if (isCancelled()){ return null; }

						// use selected stretch type
						if (frameOrigin.equals(AstroPixelProcessor.frameTypes[13]))
						{
							// For this origin the black point is pinned to 0 and the level the
							// stretch aims at is 1.0 instead of a statistic.
							blackPoint = 0.0;
							contrastPopUpMax = 1.0;
						}
						else
						{
							// standard mode
							blackPoint = statsCache[0] - (sigmaClip * statsCache[1]);
							// Black lies sigmaClip times the second statistic below the first, so
							// statistics 3000 and 500 at 3 sigma give 1500; the first statistic is
							// also the level the auto stretch aims at.
							contrastPopUpMax = statsCache[0];
						}

						// A negative result such as 1000 - 5 × 300 = -500 is raised to 0.
						if (blackPoint < 0.0) blackPoint = 0.0;

						modelApplied = true;
						
						// need to refresh the PopupSlider
						PanelRefresherSecond step5 = new PanelRefresherSecond(this);
						SwingUtilities.invokeLater(step5);
						
						String blackPointText = null;
						String whitePointText = null;
						
						if (dataType == DataBuffer.TYPE_BYTE | dataType == DataBuffer.TYPE_USHORT	| dataType == DataBuffer.TYPE_SHORT)
						{
							blackPointText = Integer.toString((int)Math.round(blackPoint));
							whitePointText = Integer.toString((int)Math.round(whitePoint));
						}
						else if (dataType == DataBuffer.TYPE_FLOAT)
						{
							blackPointText = AstroPixelProcessor.numberFormat.format(blackPoint);
							whitePointText = AstroPixelProcessor.numberFormat.format(whitePoint);
						}
						else
						{
							blackPointText = AstroPixelProcessor.numberFormat.format(blackPoint);
							whitePointText = AstroPixelProcessor.numberFormat.format(whitePoint);
						}
						
						ConsolePanel.writeLine(
												"PREVIEW FILTER: auto DDP, black (B) point set to " + blackPointText
												+ System.lineSeparator() + "PREVIEW FILTER: auto DDP, white (W) point set to " + whitePointText
												+ System.lineSeparator() + "PREVIEW FILTER: auto DDP, reset gamma correction (G) to 1.0"
												);

						blackPointText = null;
						whitePointText = null;
					}
				}
			}
			else
			{
				// Without an origin string the same auto DDP logic runs as above, with no
				// origin-specific black point and its own set of posted runnables.
				if (    (stretchModel.ddpCheckBox.isSelected() && stretchModel.autoDdpCheckBox.isSelected() && freshFrame == true) // auto DDP selected for new data
					 | (stretchModel.ddpCheckBox.isSelected() && hasStretchOverride == true) // auto DDP retriggered from advanced parameters
				)
				{
					if (stretchPresetBox.getItemAt(stretchPresetBox.getSelectedIndex()).equals(noStretch))
					{
						// ensure stretch task loads default values for the frame
						whitePoint = maxValue;
						pointsFromStats = true;
						gammaSliderValue = 0 + GammaSliderBase;

						PreviewFilterToggle step4 = new PreviewFilterToggle(this);
						SwingUtilities.invokeLater(step4);
						
						blackPoint = 0.0;
						modelApplied = true;
						
						// need to refresh the PopupSlider
						NoStretchPanelRefresher step5 = new NoStretchPanelRefresher(this);
						SwingUtilities.invokeLater(step5);

						String blackPointText = null;
						String whitePointText = null;
						
						if (dataType == DataBuffer.TYPE_BYTE | dataType == DataBuffer.TYPE_USHORT	| dataType == DataBuffer.TYPE_SHORT)
						{
							blackPointText = Integer.toString((int)Math.round(blackPoint));
							whitePointText = Integer.toString((int)Math.round(whitePoint));
						}
						else if (dataType == DataBuffer.TYPE_FLOAT)
						{
							blackPointText = AstroPixelProcessor.numberFormat.format(blackPoint);
							whitePointText = AstroPixelProcessor.numberFormat.format(whitePoint);
						}
						else
						{
							blackPointText = AstroPixelProcessor.numberFormat.format(blackPoint);
							whitePointText = AstroPixelProcessor.numberFormat.format(whitePoint);
						}

						ConsolePanel.writeLine(
								"PREVIEW FILTER: no stretch (show data as is), black (B) point set to " + blackPointText
								+ System.lineSeparator() + "PREVIEW FILTER: no stretch (show data as is), white (W) point set to " + whitePointText
								+ System.lineSeparator() + "PREVIEW FILTER: no stretch (show data as is), reset gamma correction (G) to 1.0"
								);

						blackPointText = null;
						whitePointText = null;
					}
					
					else
					{
						// ensure stretch task loads default values for the frame
						whitePoint = maxValue;
						pointsFromStats = true;
						gammaSliderValue = 0 + GammaSliderBase;

						ActionDispatcherHolder step4 = new ActionDispatcherHolder(this);
						SwingUtilities.invokeLater(step4);
						
						referenceValue = Statistics.maxImageValue(frameObj);

						// compute the frame statistics
						if (statsCache == null)
						{
							Future castFuture = AstroPixelProcessor.primaryExecutor.submit(new DataStatsWorker(frameObj));
							
							try { statsCache = (double[]) castFuture.get(); }
							catch (InterruptedException | CancellationException | ExecutionException ex){ cancel(true); }

							setProgress(19);
							castFuture = null;
						}
						
						if (isCancelled()){ return null; }

						// use selected stretch type
						blackPoint = statsCache[0] - (sigmaClip * statsCache[1]);
						// Same derivation as the origin branch: the first statistic less sigmaClip
						// times the second, raised to 0 if negative.
						contrastPopUpMax = statsCache[0];

						if (blackPoint < 0.0) blackPoint = 0.0;

						modelApplied = true;
						
						// need to refresh the PopupSlider
						PanelRefresherHolder step5 = new PanelRefresherHolder(this);
						SwingUtilities.invokeLater(step5);

						String blackPointText = null;
						String whitePointText = null;
						
						if (dataType == DataBuffer.TYPE_BYTE | dataType == DataBuffer.TYPE_USHORT	| dataType == DataBuffer.TYPE_SHORT)
						{
							blackPointText = Integer.toString((int)Math.round(blackPoint));
							whitePointText = Integer.toString((int)Math.round(whitePoint));
						}
						else if (dataType == DataBuffer.TYPE_FLOAT)
						{
							blackPointText = AstroPixelProcessor.numberFormat.format(blackPoint);
							whitePointText = AstroPixelProcessor.numberFormat.format(whitePoint);
						}
						else
						{
							blackPointText = AstroPixelProcessor.numberFormat.format(blackPoint);
							whitePointText = AstroPixelProcessor.numberFormat.format(whitePoint);
						}

						ConsolePanel.writeLine(
											 "PREVIEW FILTER: auto DDP, black (B) point set to " + blackPointText
											 + System.lineSeparator() + "PREVIEW FILTER: auto DDP, white (W) point set to " + whitePointText
											 + System.lineSeparator() + "PREVIEW FILTER: auto DDP, reset gamma correction (G) to 1.0"
											);
						
						blackPointText = null;
						whitePointText = null;
					}
				}
			}

			// useDDP starts from the panel's DDP box and may be forced off below for special
			// origins or the no-stretch preset.
			boolean useDDP = stretchModel.ddpCheckBox.isSelected();

			double blackPointScaled;
			double whitePointScaled;
			double contrastPower;

			// Map frames take points and gamma straight from the statics set above, without
			// rounding or panel reads.
			if (frameOrigin != null && (frameOrigin.equals(AstroPixelProcessor.frameTypes[6]) || frameOrigin.equals(AstroPixelProcessor.frameTypes[16])))
			{
				// map frames use the values as set
				blackPointScaled = blackPoint;
				whitePointScaled = whitePoint;
				// A gammaSliderValue of 2000 gives 10^2 / 100 = 1.0.
				contrastPower = Math.pow(10.0, ((-1.0*gammaSliderValue + 4000.0)/1000.0)) / 100.0;
			}
			else
			{
				// SET BLACK POINT
				if (modelApplied) // round off minimum for user interaction with the control
				{
					// Snaps to the control grid: a black point of 1523.4 with a step of 10 becomes
					// 1520, a value the panel can show exactly.
					blackPointScaled = (int) Math.round(blackPoint / stretchModel.blackPointStep) * stretchModel.blackPointStep;
				}
				else
				{
					// Without computed points the user's panel setting is used as it stands.
					blackPointScaled = stretchModel.getBlackPoint();
				}

				// SET WHITE POINT AND CONTRAST POWER
				if (pointsFromStats == true)
				{
					contrastPower = Math.pow(10.0, ((-1.0*gammaSliderValue + 4000.0)/1000.0)) / 100.0;
					whitePointScaled = (int) Math.round(whitePoint / stretchModel.whitePointStep) * stretchModel.whitePointStep;
				}
				else
				{
					// In manual mode both gamma and white come from the panel.
					contrastPower = stretchModel.getGamma();	// GAMMA CORRECTION value
					whitePointScaled = stretchModel.getWhitePoint();
				}
			}

			// These two locals carry the panel's stretch and base into the filter; the auto DDP
			// block may replace them.
			double unsharpStrength = stretchModel.getStretch();
			double unsharpSigma = stretchModel.getBase();

			// Contrast and sharpen settings are read once here and passed to the filter worker
			// unchanged.
			double sharpenParm1 = stretchModel.getContrast();
			double sharpenParm2 = stretchModel.getContrastMin();
			double sharpenParm3 = stretchModel.getContrastMax();
			double sharpenParm4 = stretchModel.getContrastCenter();
			double sharpenParm5 = stretchModel.getContrastStrength();
			double sharpenParm6 = stretchModel.getSharpen();

			///////////////////////////////////////////////////////////////////////////////////////////////////////////////
			
			if (isCancelled()){ return null; }
			// normLogScale maps the black-to-white span onto the ceiling, so black 1000, white
			// 65535 and ceiling 65535 give 64535/65535 ≈ 0.9847; contrastRatio is
			// maxValue^(1/power)/maxValue, which is 1.0 at gamma 1.
			double normLogOffset = blackPointScaled;
			double normLogMax = whitePointScaled;
			double normLogScale = (whitePointScaled - blackPointScaled) / maxValue;
			double contrastRatio = power(maxValue, (1.0/contrastPower)) / maxValue;
			if (isCancelled()){ return null; }

			setProgress(19);

			//update render dialogue
			if (frameOrigin != null)
			{
				// These origins and the no-stretch preset turn DDP off after the points were
				// chosen, so the filter then applies only black, white and gamma.
				if (frameOrigin.equals(AstroPixelProcessor.frameTypes[5])) // correction model
				{
					useDDP = false;
					ConsolePanel.writeLine("PREVIEW FILTER: loading correction model, ignoring DDP settings...");
				}
				if (frameOrigin.equals(AstroPixelProcessor.frameTypes[6])) // Bad Pixel Map
				{
					useDDP = false;
					ConsolePanel.writeLine("PREVIEW FILTER: loading Bad Pixel Map, ignoring DDP settings...");
				}
				if (frameOrigin.equals(AstroPixelProcessor.frameTypes[16])) // Selective Color Selection Map
				{
					useDDP = false;
					ConsolePanel.writeLine("PREVIEW FILTER: loading Selective Color Selection Map, ignoring DDP settings...");
				}
				
				if (stretchPresetBox.getItemAt(stretchPresetBox.getSelectedIndex()).equals(noStretch)) // no stretch
				{
					useDDP = false;
					ConsolePanel.writeLine("PREVIEW FILTER: no stretch (show data as is), ignoring DDP settings...");
				}

			}
			else if (stretchPresetBox.getItemAt(stretchPresetBox.getSelectedIndex()).equals(noStretch)) // no stretch
			{
				useDDP = false;
				ConsolePanel.writeLine("PREVIEW FILTER: no stretch (show data as is), ignoring DDP settings...");
			}

			// Because | binds tighter than &&, this reads useDDP && ((auto && fresh) |
			// hasStretchOverride), so a useDDP forced off above always skips the auto stretch.
			if (useDDP == true && (stretchModel.autoDdpCheckBox.isSelected() & freshFrame == true) | hasStretchOverride == true)
			{
				// AUTOMATIC DDP STRETCH
				// (1-bgFraction)*reference*x / (bgFraction*reference - x - base + base*x/reference)
				
				double ddpStretchParam = power(( (contrastPopUpMax-normLogOffset) / normLogScale ), (1.0/contrastPower)) / contrastRatio;

				// ENSURE WE HAVE VALID VALUE
				if (ddpStretchParam < 0.0) ddpStretchParam = 0.0;

				// base pedestal value
				double basePedestalValue = basePercent*referenceValue;

				// The target level is first mapped back through normalisation and gamma: statistic
				// 3000, black 1000, scale 0.9847 and gamma 1 give 2000/0.9847 ≈ 2031, and a 2,5%
				// base on reference 65535 gives a pedestal of 1638.4. The numerator is then 0.85 ×
				// 65535 × 2031 ≈ 113,136,347.
				double ddpStretchNumerator = (1-bgFraction)*referenceValue*ddpStretchParam;
				// With those numbers the denominator is 9830.25 - 2031 - 1638.4 + 50.8 ≈ 6211.6,
				// so the stretch becomes about 18214, inside the 16-bit range.
				double ddpStretchDenominator= ((bgFraction*referenceValue)-ddpStretchParam-basePedestalValue+(basePedestalValue*ddpStretchParam)/referenceValue);
				
				// zero or negative denominator does not make any sense, so set it to small positive value
				if (ddpStretchDenominator <= 0.0) ddpStretchDenominator = 1.0E-15;

				// A zero or negative denominator was replaced by 1e-15 just above, which makes
				// this quotient huge; the clamps below then bound it.
				ddpStretchParam = ddpStretchNumerator / ddpStretchDenominator;
				
				if (	DataBuffer.TYPE_BYTE == dataType | DataBuffer.TYPE_USHORT == dataType | DataBuffer.TYPE_SHORT == dataType)
				{
					// Integer data keeps the stretch in [1, 255] for 8-bit and [1, 65535] for
					// 16-bit, and float data in [1e-5, 1.0].
					if (ddpStretchParam < 1.0) ddpStretchParam = 1.0;
					
					// limit to 8,16bits range
					if (DataBuffer.TYPE_BYTE == dataType)
					{
						if (ddpStretchParam > 255.0) ddpStretchParam = 255.0;
					}
					else
					{
						if (ddpStretchParam > 65535.0) ddpStretchParam = 65535.0;
					}
				}
				else if (DataBuffer.TYPE_FLOAT == dataType)
				{
					if (ddpStretchParam < 1e-05) ddpStretchParam = 1e-05;
					if (ddpStretchParam > 1.0) ddpStretchParam = 1.0;
				}
				
				stretchParam = ddpStretchParam;
				
				clippedOutput = false;
				pedestalApplied = false;

				// Only a stretch in (0, referenceValue] marks clippedOutput, and only then does
				// the filter use the computed stretch instead of the panel's.
				if (ddpStretchParam > 0.0 && ddpStretchParam <= referenceValue)
				{
					clippedOutput = true;

					ClipWarningRunnable step3 = new ClipWarningRunnable(this);
					SwingUtilities.invokeLater(step3);
				}

				// apply calculated base pedestal value
				baseValue = basePedestalValue;
				// Once auto DDP runs the pedestal is always applied, so the filter base becomes
				// basePercent × referenceValue rounded to the base step.
				pedestalApplied = true;
				
				StretchUiRunnable step4 = new StretchUiRunnable(this);
				SwingUtilities.invokeLater(step4);

				String stretchParamText = null;
				String baseValueText = null;

				if (dataType == DataBuffer.TYPE_BYTE | dataType == DataBuffer.TYPE_USHORT	| dataType == DataBuffer.TYPE_SHORT)
				{
					stretchParamText = Integer.toString((int)Math.round(stretchParam));
					baseValueText = Integer.toString((int)Math.round(baseValue));
				}
				else if (dataType == DataBuffer.TYPE_FLOAT)
				{
					stretchParamText = AstroPixelProcessor.numberFormat.format(stretchParam);
					baseValueText = AstroPixelProcessor.numberFormat.format(baseValue);
				}
				else
				{
					stretchParamText = AstroPixelProcessor.numberFormat.format(stretchParam);
					baseValueText = AstroPixelProcessor.numberFormat.format(baseValue);
				}
				
				ConsolePanel.writeLine(
										 "PREVIEW FILTER: auto DDP, setting stretch (ST) parameter to " + stretchParamText
										 + System.lineSeparator() + "PREVIEW FILTER: auto DDP, setting base (BA) pedestal to " + baseValueText
										);

				stretchParamText = null;
				baseValueText = null;

				// round the stretch and base values to the control steps
				if (clippedOutput == true)
				{
					// Snapped to the panel grid: 18214 with a stretch step of 10 becomes 18210.
					unsharpStrength = (int)Math.round(stretchParam/stretchModel.stretchStep)*stretchModel.stretchStep;
				}
				else
				{
					unsharpStrength = stretchModel.getStretch();
				}

				if (pedestalApplied == true)
				{
					unsharpSigma = (int)Math.round(baseValue/stretchModel.baseStep)*stretchModel.baseStep;
				}
				else
				{
					unsharpSigma = stretchModel.getBase();
				}

				normLogOffset = blackPointScaled;
			}

			/////////////////////////////////////////////////////////////////////////////////////////////////////////////

			// PROCESS IN 8BITS
			if (DataBuffer.TYPE_BYTE == dataType)
			{
				ConsolePanel.writeLine("PREVIEW FILTER: starting 8bits preview filter");

				// The 8-, 16- and 32-bit branches differ only in the worker class; the worker's
				// result is not read, and frameObj is used as it stands afterwards.
				DdpFilter8bit filterWorker = new DdpFilter8bit(
																frameObj,
																useDDP,
																normLogOffset,
																normLogMax,
																maxValue,
																contrastPower,
																unsharpStrength,
																unsharpSigma,
																sharpenParm1,
																sharpenParm4,
																clampFlag,
																sharpenParm2,
																sharpenParm3,
																sharpenParm5,
																sharpenParm6
								);

				AstroPixelProcessor.primaryExecutor.submit(filterWorker);
				
				while (!filterWorker.isDone())
				{
					// Filter progress 0..100 maps to 20..95, so 40 gives 50.
					int progress = (int) (20.0 + (0.75*filterWorker.getProgress()));
					setProgress(progress);

					try { Thread.sleep(1); }
					catch (InterruptedException ignore) { filterWorker.cancel(true); filterWorker = null; }
					
					// A cancel of this task is forwarded to the filter worker while polling, and
					// the check after the loop returns null.
					if (isCancelled()){ filterWorker.cancel(true); filterWorker = null; }
				}

				if (isCancelled()){ return null; }
				
				try
				{
					filterWorker.get();
					ConsolePanel.writeLine("PREVIEW FILTER: 8bits preview filter finished successfully");
				}
				catch (InterruptedException ignore)
				{
					ConsolePanel.writeLine("PREVIEW FILTER: 8bits preview filter was interrupted");
					cancel(true);
				}
				catch (ExecutionException ex)
				{
					ConsolePanel.writeLine("PREVIEW FILTER: 8bits preview filter encountered and execution exception");
					ModuleErrorDialog.showModuleError(ex, new String("DDPContrastSharpenSaturateFilter8bits"));
					cancel(true);
				}
				catch (CancellationException ignore)
				{
					ConsolePanel.writeLine("PREVIEW FILTER: 8bits preview filter was cancelled");
					cancel(true);
				}

				filterWorker = null;
				
				if (isCancelled()) return null;
			}

			// PROCESS IN 16bits
			else if (	DataBuffer.TYPE_USHORT == dataType
					  | DataBuffer.TYPE_SHORT == dataType
					)
			{
				// Signed and unsigned 16-bit rasters both use the 16-bit filter.
				ConsolePanel.writeLine("PREVIEW FILTER: starting 16bits preview filter");

				DdpFilter16bit filterWorker = new DdpFilter16bit(
																frameObj,
																useDDP,
																normLogOffset,
																normLogMax,
																maxValue,
																contrastPower,
																unsharpStrength,
																unsharpSigma,
																sharpenParm1,
																sharpenParm4,
																clampFlag,
																sharpenParm2,
																sharpenParm3,
																sharpenParm5,
																sharpenParm6
								);
				
				AstroPixelProcessor.primaryExecutor.submit(filterWorker);
				
				while (!filterWorker.isDone())
				{
					int progress = (int) (20.0 + (0.75*filterWorker.getProgress()));
					setProgress(progress);

					try { Thread.sleep(1); } catch (InterruptedException ignore) { filterWorker.cancel(true); filterWorker = null; }
					if (isCancelled()){ filterWorker.cancel(true); filterWorker = null; }
				}

				if (isCancelled()){ return null; }
				
				try
				{
					filterWorker.get();
					ConsolePanel.writeLine("PREVIEW FILTER: 16bits preview filter finished successfully");
				}
				catch (InterruptedException ignore)
				{
					ConsolePanel.writeLine("PREVIEW FILTER: 16bits preview filter was interrupted");
					cancel(true);
				}
				catch (ExecutionException ex)
				{
					ConsolePanel.writeLine("PREVIEW FILTER: 16bits preview filter encountered and execution exception");
					ModuleErrorDialog.showModuleError(ex, new String("DDPContrastSharpenSaturateFilter16bits"));
					cancel(true);
				}
				catch (CancellationException ignore)
				{
					ConsolePanel.writeLine("PREVIEW FILTER: 16bits preview filter was cancelled");
					cancel(true);
				}

				filterWorker = null;

				if (isCancelled()) return null;
			}

			// PROCESS IN 32bits
			else if (DataBuffer.TYPE_FLOAT == dataType)
			{
				// Float data goes through ImageFilterWorker; any other type, such as 32-bit
				// integer or double, gets no filter in this method.
				ConsolePanel.writeLine("PREVIEW FILTER: starting 32bits preview filter");
				
				ImageFilterWorker filterWorker = new ImageFilterWorker(
																	frameObj,
																	useDDP,
																	normLogOffset,
																	normLogMax,
																	maxValue,
																	contrastPower,
																	unsharpStrength,
																	unsharpSigma,
																	sharpenParm1,
																	sharpenParm4,
																	clampFlag,
																	sharpenParm2,
																	sharpenParm3,
																	sharpenParm5,
																	sharpenParm6
									);

				AstroPixelProcessor.primaryExecutor.submit(filterWorker);
				
				while (!filterWorker.isDone())
				{
					int progress = (int) (20.0 + (0.75*filterWorker.getProgress()));
					setProgress(progress);

					try { Thread.sleep(1); } catch (InterruptedException ignore) { filterWorker.cancel(true); filterWorker = null; }
					if (isCancelled()){ filterWorker.cancel(true); filterWorker = null; }
				}

				if (isCancelled()){ return null; }
				
				try
				{
					filterWorker.get();
					ConsolePanel.writeLine("PREVIEW FILTER: 32bits preview filter finished successfully");
				}
				catch (InterruptedException ignore)
				{
					ConsolePanel.writeLine("PREVIEW FILTER: 32bits preview filter was interrupted");
					cancel(true);
				}
				catch (ExecutionException ex)
				{
					ConsolePanel.writeLine("PREVIEW FILTER: 32bits preview filter encountered and execution exception");
					ModuleErrorDialog.showModuleError(ex, new String("DDPContrastSharpenSaturateFilter32bits"));
					cancel(true);
				}
				catch (CancellationException ignore)
				{
					ConsolePanel.writeLine("PREVIEW FILTER: 32bits preview filter was cancelled");
					cancel(true);
				}

				filterWorker = null;

				if (isCancelled()) return null;
			}

			// Writing with stretch saves the filtered data as a 16-bit TIFF tagged "-St"; a
			// missing source File leaves fileTag null.
			if (writeOutput && stretchOn)
			{
				File savedFile[] = new File[1];

				// file name for stretched frame
				String fileTag = null;
				
				if (frameObj[16] != null) fileTag = ((File)frameObj[16]).getName();
				
				if (fileTag != null)
				{
					fileTag = FrameFileTypes.getBaseName(fileTag) + "-St";
				}

				// invert frame if selected
				if (invertOn)
				{
					LuminanceInverter inverter = new LuminanceInverter(frameObj);
					AstroPixelProcessor.primaryExecutor.submit(inverter);
					
					while (!inverter.isDone())
					{
						try { Thread.sleep(1); } catch (InterruptedException ignore) { }
						if (isCancelled())
						{
							inverter.cancel(true);
							inverter = null;
							return null;
						}
					}

					try { frameObj = (Object[]) inverter.get(); }
					catch (InterruptedException ignore) { cancel(true); }
					catch (ExecutionException ex)
					{
						ModuleErrorDialog.showModuleError(ex, new String("InvertLuminanceOnImageObjectWorker"));
						cancel(true);
					}
					catch (CancellationException ignore) { cancel(true); }

					inverter = null;
					
					if (isCancelled()) return null;
				}

				double measuredDL					= 0.0;
				String solutionDate					= null;
				String solutionNumber				= null;
				double devicePixelSize				= 0.0;
				String[] savedDarkFile				= null;
				String[] savedFlatsFiles			= null;
				Header fitsFormattedHeader			= null;
				
				if (frameObj[17] != null){ measuredDL = (double)frameObj[17]; }
				if (frameObj[20] != null){ solutionDate = (String)frameObj[20]; }
				if (frameObj[19] != null){ solutionNumber = (String)frameObj[19]; }
				if (frameObj[18] != null){ devicePixelSize = (double)frameObj[18]; }
				
				if (frameObj[43] != null){ savedDarkFile = (String[])frameObj[43]; }
				if (frameObj[44] != null){ savedFlatsFiles = (String[])frameObj[44]; }

				if (frameObj[51] != null) // save original Header
				{
					fitsFormattedHeader	= (Header)frameObj[51];

					// remove the CBG keys from the header
					if (fitsFormattedHeader.containsKey("CBG-1")) { fitsFormattedHeader.deleteKey("CBG-1"); }
					if (fitsFormattedHeader.containsKey("CBG-2")) { fitsFormattedHeader.deleteKey("CBG-2"); }
					if (fitsFormattedHeader.containsKey("CBG-3")) { fitsFormattedHeader.deleteKey("CBG-3"); }
				}
				
				ConsolePanel.writeLine("PREVIEW FILTER: saving stretched frame...");
				
				// Same arguments as the unstretched save apart from the TIFF format, "16 bits
				// integers" and the boolean just before frameObj.
				BackgroundLoader atomicSaver = new BackgroundLoader(
																	false, true, true,
																	MainPanel.outputFramePath,
																	true, fileTag,
																	true, "TIFF",
																	true, "16 bits integers",
																	true, 0,
																	true, null,
																	true, 72,
																	false,
																	frameObj,
																	AstroPixelProcessor.frameTypes[4],
																	"no",
																	"",
																	solutionDate,
																	measuredDL,
																	solutionNumber,
																	devicePixelSize,
																	null, null, null, null, null, null,
																	null, null, null, null, null, null,
																	savedDarkFile,
																	savedFlatsFiles,
																	null,
																	false,
																	true,
																	fitsFormattedHeader
																	);
				
				atomicSaver.addPropertyChangeListener(atomicSaver);
						
				// release frame before save starts
				frameObj = null;

				AstroPixelProcessor.primaryExecutor.submit(atomicSaver);
				
				while (!atomicSaver.isDone())
				{
					try { Thread.sleep(1); }
					catch (InterruptedException ignore) { }

					if (isCancelled())
					{
						atomicSaver.cancel(true);
						atomicSaver = null;
						return null;
					}
				}
				
				try { savedFile[0] = (File) atomicSaver.get(); }
				catch (InterruptedException ignore) { cancel(true); }
				catch (ExecutionException ex)
				{
					ModuleErrorDialog.showModuleError(ex, new String("GeneralImageSaver"));
					cancel(true);
				}
				catch (CancellationException ignore) { cancel(true); }
				
				atomicSaver.release();
				atomicSaver.removePropertyChangeListener(atomicSaver);
				atomicSaver = null;
				
				if (isCancelled()) return null;
				
				ConsolePanel.writeLine("PREVIEW FILTER: stretched frame saved");
				
				// refresh the file browser so the newly generated file can be loaded
				FrameDetailsTask frameDetailsWorker = new FrameDetailsTask(false, savedFile, AstroPixelProcessor.frameTypes[4], false, false, false, false, savedDarkFile, savedFlatsFiles, false);
				// Submitted without waiting, as in the unstretched save.
				frameDetailsWorker.addPropertyChangeListener(frameDetailsWorker);
				AstroPixelProcessor.primaryExecutor.submit(frameDetailsWorker);

				frameDetailsWorker = null;
			}
			else
			{
				////////////////////////////////////////////////////////////////////////////////////////////////
				// SEND TO IMAGE VIEWER
				////////////////////////////////////////////////////////////////////////////////////////////////

				int imageDataType = ((BufferedImage) frameObj[1]).getRaster().getDataBuffer().getDataType();
				
				// without the OpenGL image viewer, a 32bits frame must be converted to 16bits
				if (AstroPixelProcessor.openGlViewerActive == false || AstroPixelProcessor.openGlAvailable == false)
				{
					// Without an active OpenGL viewer a float frame is converted to 16-bit
					// integers before display; a frame meant to be returned stays float.
					if (dataType == DataBuffer.TYPE_FLOAT && !returnFrame)
					{
						ConsolePanel.writeLine("PREVIEW FILTER: converting 32bits frame to 16bits for image viewer...");

						ImageObjectConverter objectConverter = new ImageObjectConverter(frameObj, 1, 0.0, true, true );

						Future futureTask = AstroPixelProcessor.primaryExecutor.submit(objectConverter);
						
						try
						{
							futureTask.get();
							ConsolePanel.writeLine("PREVIEW FILTER: 32bits to 16bits conversion was succesful");
						}
						catch (InterruptedException | CancellationException executionException)
						{
							ConsolePanel.writeLine("PREVIEW FILTER: 32bits to 16bits conversion was interrupted");
							cancel(true);
						}
						catch (ExecutionException executionException)
						{
							ConsolePanel.writeLine("PREVIEW FILTER: 32bits to 16bits conversion encountered an execution exception");
							ModuleErrorDialog.showModuleError(executionException, new String("ImageObjectConverterWorker"));
							cancel(true);
						}
						
						objectConverter = null;
						futureTask = null;
						
						if (isCancelled())
						{
							frameObj = null;
							return null;
						}
					}
				}
				
				// invert frame if selected
				if (invertOn)
				{
					// Inversion comes after conversion, so it acts on the data type the viewer
					// will receive.
					LuminanceInverter inverter = new LuminanceInverter(frameObj);
					AstroPixelProcessor.primaryExecutor.submit(inverter);
					
					while (!inverter.isDone())
					{
						try { Thread.sleep(1); } catch (InterruptedException ignore) { }
						if (isCancelled())
						{
							inverter.cancel(true);
							inverter = null;
							return null;
						}
					}

					try { frameObj = (Object[]) inverter.get(); }
					catch (InterruptedException ignore) { cancel(true); }
					catch (ExecutionException ex)
					{
						ModuleErrorDialog.showModuleError(ex, new String("InvertLuminanceOnImageObjectWorker"));
						cancel(true);
					}
					catch (CancellationException ignore) { cancel(true); }

					inverter = null;

					if (isCancelled()) return null;
				}
				
				// SHOW TO USER
				ConsolePanel.writeLine("PREVIEW FILTER: sending frame to IMAGE VIEWER");

				// Viewers receive "?" as the origin when the frame has none.
				if (frameOrigin == null) frameOrigin = "?";

				if (isCancelled()) return null;
				
				// returns the filtered frame rather than displaying it
				if (returnFrame)
				{
					// The caller gets the filtered frame through this worker's get(), and nothing
					// is displayed.
					return frameObj;
				}
				else if (AstroPixelProcessor.openGlViewerActive && AstroPixelProcessor.openGlAvailable)
				{
					if (AstroPixelProcessor.detachedViewer)
					{
						if (isCancelled()) return null;
						
						// Index 2 of the frame holds an Integer passed to the viewer together with
						// the image, name, data type and origin.
						MainPanel.detachedOpenGlImageViewer.displayImage(((BufferedImage) frameObj[1]), ((Integer)frameObj[2]), imageName, imageDataType, frameOrigin);
					}
					else
					{
						if (isCancelled()) return null;
						
						MainPanel.openGlImageViewer.displayImage(((BufferedImage) frameObj[1]), ((Integer)frameObj[2]), imageName, imageDataType, frameOrigin);
					}
				}
				else
				{
					if (isCancelled()) return null;
					
					MainPanel.standardImageViewer.displayImage(((BufferedImage) frameObj[1]), ((Integer)frameObj[2]), imageName, imageDataType, frameOrigin);
				}

				// The image reference is dropped once the viewer has it; the info text at index 0
				// is shown if present.
				frameObj[1] = null;
				if (isCancelled()) return null;

				if (frameObj[0] != null){ MainPanel.frameInfoField.setText((String)frameObj[0]); }
			}
			// Reached by both the display and the stretched-save paths; the unstretched save
			// returned earlier.
			setProgress(Math.min(100, 100));
			frameObj = null;
			return null;
		}
		return null;
	}
	
	/**
	 * Runs on the event thread however the worker ended: get() turns an exception from renderFrame
	 * into a module error dialog, while interruption and cancellation are ignored.
	 */
	@Override
	public void done()
	{
		try { Object object = get(); }
		catch (InterruptedException ignore) {}
		catch (ExecutionException executionException)
		{
			ModuleErrorDialog.showModuleError(executionException, new String("DeepSkySliderImageTask"));
		}
		catch (CancellationException ignore) {}

		// DoneRunnable is skipped while the application is closing.
		if (MainPanel.applicationClosing == false)
		{
			DoneRunnable step6 = new DoneRunnable(this);
			SwingUtilities.invokeLater(step6);
		}

		// Clearing freshFrame and filterQueuedFlag lets scheduleFilter start new requests again;
		// hasStretchOverride lasts for one run only.
		hasStretchOverride = false;
		freshFrame = false;
		filterQueuedFlag = false;
		setBusy(true);

		// space bar overrides java tooltip
		if (AstroPixelProcessor.tooltipOverride){ ToolTipManager.sharedInstance().setEnabled(true); }

		// The working frame is dropped, and finished is set last, after every shared flag above
		// has been reset.
		frameObj = null;

		// signal that the filter execution has finished
		PreviewFilterTask.finished = true;
	}

	/**
	 * Computes a^b as exp(ln(a) × b), so a must be positive: a of 0 with a positive b yields 0,
	 * and a negative a yields NaN. For a = 65535 and b = 1 it returns 65535 up to rounding.
	 */
	private static double power(final double a, final double b)
	{
		final double tmp = Math.exp(Math.log(a) * b);
		return tmp;
	}

	/**
	 * Starts a refilter of the cached frame. force marks the request as queued and lets it get
	 * past an already queued flag; both modes return without work while a pending flag or
	 * freshFrame is set, and neither starts a task when frameData is null.
	 */
	static void scheduleFilter(boolean force)
	{
		if (force)
		{
			filterQueuedFlag = true;
			
			// initiate filter
			if (pendingFilterFlag || pendingLoadFlag || pendingSaveFlag || pendingInvertFlag || pendingNeutralFlag || freshFrame){ return; }

			ConsolePanel.writeLine("PREVIEW FILTER: executing new filter...");
			
			if (AstroPixelProcessor.openGlAvailable && AstroPixelProcessor.openGlViewerActive) // viewer is on and is opened
			{
				// Viewer slider values are copied into the shared settings before the task is
				// built, taken from the detached viewer's sliders when it is in use.
				if (AstroPixelProcessor.detachedViewer){ AstroPixelProcessor.viewerSetting1 = AstroPixelProcessor.detachedViewerSetting1Slider.getValue(); AstroPixelProcessor.viewerSetting2 = AstroPixelProcessor.detachedViewerSetting2Slider.getValue(); }
				else						{ AstroPixelProcessor.viewerSetting1 = AstroPixelProcessor.viewerSetting1Slider.getValue(); AstroPixelProcessor.viewerSetting2 = AstroPixelProcessor.viewerSetting2Slider.getValue(); }
			}
			else
			{
				AstroPixelProcessor.viewerSetting1 = AstroPixelProcessor.viewerSetting1Slider.getValue();
				AstroPixelProcessor.viewerSetting2 = AstroPixelProcessor.viewerSetting2Slider.getValue();
			}
			
			// frame can be NULL
			if (frameData != null)
			{
				// The new task gets a null frame, so its constructor reuses frameData and leaves
				// freshFrame false; a still running task is first cancelled and its listener
				// removed, then replaced in MainPanel.previewFilterTask.
				if (MainPanel.previewFilterTask == null) // create filter task
				{
					// FRAME VIEWER STRETCH
					MainPanel.previewFilterTask = new PreviewFilterTask(null, false, PreviewFilterTask.imageFile, false);
					MainPanel.previewFilterTask.addPropertyChangeListener(MainPanel.previewFilterTask); // for progress bar and task cancellation
					AstroPixelProcessor.primaryExecutor.submit(MainPanel.previewFilterTask);
				}
				else if (MainPanel.previewFilterTask.isDone())
				{
					MainPanel.previewFilterTask = new PreviewFilterTask(null, false, PreviewFilterTask.imageFile, false);
					MainPanel.previewFilterTask.addPropertyChangeListener(MainPanel.previewFilterTask); // for progress bar and task cancellation
					AstroPixelProcessor.primaryExecutor.submit(MainPanel.previewFilterTask);
				}
				else if (MainPanel.previewFilterTask.isDone() == false)
				{
					// we cancel the currently running stretch
					MainPanel.previewFilterTask.cancel(true);
					MainPanel.previewFilterTask.removePropertyChangeListener(MainPanel.previewFilterTask); // for progress bar and task cancellation

					MainPanel.previewFilterTask = new PreviewFilterTask(null, false, PreviewFilterTask.imageFile, false);
					MainPanel.previewFilterTask.addPropertyChangeListener(MainPanel.previewFilterTask); // for progress bar and task cancellation

					AstroPixelProcessor.primaryExecutor.submit(MainPanel.previewFilterTask);
				}
			}
		}
		else
		{
			// initiate filter
			if (filterQueuedFlag || pendingFilterFlag || pendingLoadFlag || pendingSaveFlag || pendingInvertFlag || pendingNeutralFlag || freshFrame){ return; }

			// Unforced calls also give way to a queued request before reaching this point.
			ConsolePanel.writeLine("PREVIEW FILTER: executing new filter...");
			
			if (AstroPixelProcessor.openGlAvailable && AstroPixelProcessor.openGlViewerActive) // viewer is on and is opened
			{
				if (AstroPixelProcessor.detachedViewer){ AstroPixelProcessor.viewerSetting1 = AstroPixelProcessor.detachedViewerSetting1Slider.getValue(); AstroPixelProcessor.viewerSetting2 = AstroPixelProcessor.detachedViewerSetting2Slider.getValue(); }
				else						{ AstroPixelProcessor.viewerSetting1 = AstroPixelProcessor.viewerSetting1Slider.getValue(); AstroPixelProcessor.viewerSetting2 = AstroPixelProcessor.viewerSetting2Slider.getValue(); }
			}
			else
			{
				AstroPixelProcessor.viewerSetting1 = AstroPixelProcessor.viewerSetting1Slider.getValue();
				AstroPixelProcessor.viewerSetting2 = AstroPixelProcessor.viewerSetting2Slider.getValue();
			}
			
			// frame can be NULL
			if (frameData != null)
			{
				// Same create-or-replace logic as the forced branch.
				if (MainPanel.previewFilterTask == null) // create filter task
				{
					// FRAME VIEWER STRETCH
					MainPanel.previewFilterTask = new PreviewFilterTask(null, false, PreviewFilterTask.imageFile, false);
					MainPanel.previewFilterTask.addPropertyChangeListener(MainPanel.previewFilterTask); // for progress bar and task cancellation
					AstroPixelProcessor.primaryExecutor.submit(MainPanel.previewFilterTask);
				}
				else if (MainPanel.previewFilterTask.isDone())
				{
					MainPanel.previewFilterTask = new PreviewFilterTask(null, false, PreviewFilterTask.imageFile, false);
					MainPanel.previewFilterTask.addPropertyChangeListener(MainPanel.previewFilterTask); // for progress bar and task cancellation
					AstroPixelProcessor.primaryExecutor.submit(MainPanel.previewFilterTask);
				}
				else if (MainPanel.previewFilterTask.isDone() == false)
				{
					// we cancel the currently running stretch
					MainPanel.previewFilterTask.cancel(true);
					MainPanel.previewFilterTask.removePropertyChangeListener(MainPanel.previewFilterTask); // for progress bar and task cancellation

					MainPanel.previewFilterTask = new PreviewFilterTask(null, false, PreviewFilterTask.imageFile, false);
					MainPanel.previewFilterTask.addPropertyChangeListener(MainPanel.previewFilterTask); // for progress bar and task cancellation

					AstroPixelProcessor.primaryExecutor.submit(MainPanel.previewFilterTask);
				}
			}
		}
	}

	/**
	 * Runs renderFrame on the executor thread; its return value, a frame only when returnFrame is
	 * set, is what get() yields.
	 */
	@Override
	public Object doInBackground()
	{
		return renderFrame();
	}

	/**
	 * Posts BusyStateRunnable to the event thread, so it can be called from any thread.
	 */
	public static void setBusy(boolean flag)
	{
		BusyStateRunnable step7 = new BusyStateRunnable(flag);
		SwingUtilities.invokeLater(step7);
	}

	/**
	 * Copies progress events to MainPanel.progressBar only while none of the four computed-value
	 * flags is set, so runs that compute points, stretch or pedestal leave the bar where it is.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent e) {
		if ("progress" == e.getPropertyName()) {
			if(!modelApplied && !pointsFromStats && !clippedOutput && !pedestalApplied) {
				int progressBar = (Integer) e.getNewValue();
				MainPanel.progressBar.setValue(progressBar);
			}
		}
	}
}
