/*
 * Drives the calibration step from Swing button commands. One command picks the directory for
 * calibration masters; the other two reset pipeline state and rebuild the per-frame calibration
 * records. The start command then reads every calibration setting from the main window's controls
 * and, depending on the bad-pixel option, builds a deduplicated list of coordinate pairs from the
 * frame table. It submits master-building and bad-pixel-map tasks to the primary executor,
 * counting each one, then submits two monitor tasks that receive this panel to the secondary
 * executor. Most state lives in protected static fields, so tasks and other classes share one
 * run's settings, flags and task handles, and cancelAllTasks stops the stored tasks and raises the
 * skip and cancel flags together.
 */
package com.dalrivio.calibration;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.backgroundAnalysis.NormalizationPanel;
import com.dalrivio.dataCalibration.LightFrameCalibrator;
import com.dalrivio.deepSky.BusyStateSwitcher;
import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.demosaic.DemosaicWorker;
import com.dalrivio.exceptionHandlers.WarningDialog;
import com.dalrivio.imageSavers.ImageSaverWorker;
import com.dalrivio.integration.IntegrationPanel;
import com.dalrivio.myProgressMonitor.ProgressDialog;
import com.dalrivio.registration.RegistrationPanel;
import com.dalrivio.starAnalysis.StarAnalysisPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;

import javax.swing.JPanel;

/**
 * Only framesReady, useDarkMasters, pendingTaskCount and totalTaskCount are per instance;
 * everything else is static, so two panels would share one run's settings and task handles.
 */
public class CalibrationPanel extends JPanel implements ActionListener
{
	private static final long serialVersionUID = 1L;
	
	public static final int hotPixel_LEVEL = 255;
	public static final int coldPixel_LEVEL = 0;
	public static final int linearPixel_LEVEL = 127;
	/**
	 * Column count of each row of MainWindow.lightCalibrationDetails, which is allocated with this
	 * width; indices 0 to 10 are initialised at the start of each run.
	 */
	public static final int calibrationDetailsLength = 11;
	
	/**
	 * Mode keys passed as the first constructor argument of the master tasks: the dark task gets
	 * bothDarkModes, onlyDarkMode or onlyHotPixelMode, the flat task bothFlatModes, onlyFlatMode
	 * or onlyColdPixelMode, and the dark-flat task darkFlatMode.
	 */
	protected static String onlyDarkModeKey = "onlyDarkMode";
	protected static String onlyHotPixelModeKey = "onlyHotPixelMode";
	protected static String bothDarkModesKey = "bothDarkModes";
	protected static String darkFlatModeKey = "darkFlatMode";
	protected static String onlyFlatModeKey = "onlyFlatMode";
	protected static String onlyColdPixelModeKey = "onlyColdPixelMode";
	protected static String bothFlatModesKey = "bothFlatModes";
	
	/**
	 * Handles of the most recently submitted tasks, kept static so cancelAllTasks can reach them;
	 * a handle is replaced only when a task of that kind is submitted again, so one from an
	 * earlier run stays set otherwise.
	 */
	protected static MasterBiasCreator darkFrameTask = null;
	protected static CreateMasterDarkTask pixelCorrectionTask = null;
	protected static CreateMasterDarkTask flatMasterTask = null;
	protected static MasterFlatCreator flatCorrectionTask = null;
	protected static BadPixelMapTask hotPixelFrameTask = null;
	protected static BadPixelMapTask biasMasterTask = null;
	protected static MasterCalibrationFrameMatcher calibrationWatcherTask = null;
	protected static CalibrationFinishedChecker calibrationMonitorTask = null;
	
	protected static final double redMultiplier = 1.0;
	protected static final double greenMultiplier = 1.0;
	protected static final double blueMultiplier = 1.0;

	protected static final boolean cameraWhiteBalance = false;
	protected static final boolean cameraColorMatrix = false;
	protected static final String demosaicAlgorithm = DemosaicWorker.demosaicModes[0];
	/**
	 * Filled from the CFA pattern combo and the force-CFA checkbox each time a run starts.
	 */
	protected static String debayerPattern;
	protected static boolean debayerEnabled;
	protected static final Object[] emptyObjectArray = null;
	protected static final String normalizeMethod = AstroPixelProcessor.normalizationMethods[0];
	protected static final String scaleLightsMethod = AstroPixelProcessor.scaleEstimators[1];
	protected static boolean pixelCorrectionEnabled;

	/**
	 * Read from the flat blur combo and the flat normalization method combo on every start.
	 */
	protected static String flatProcessingMode;
	protected static String flatNormalizationMethod;

	/**
	 * Set to false when a run starts.
	 */
	public static boolean calibrationReady = true;
	
	/**
	 * Set false on every start and true by cancelAllTasks.
	 */
	public static boolean calibrationCancelled = false;
	/**
	 * Run flags reset on every start; biasSkipped and darkOnlySkipped are raised wherever the
	 * matching task is not submitted, and by cancelAllTasks.
	 */
	protected static boolean masterCreationDone = false;
	
	protected static boolean biasSkipped = false;
	protected static boolean darkOnlySkipped = false;
	protected static boolean cancelRequested = false;
	protected static boolean darkEnabled = true;
	protected static boolean flatEnabled = true;
	protected static boolean biasEnabled = true;
	protected static boolean hotPixelMode = false;

	protected static boolean normalizeEnabled = false;
	protected static boolean scaleEnabled = false;
	
	/**
	 * Replaced by a new empty list on every start.
	 */
	protected static ArrayList pendingFrames;
	/**
	 * hotPixelKappa comes straight from its combo, while coldPixelFraction is the selected
	 * percentage divided by 100, so 5 becomes 0.05.
	 */
	protected static double hotPixelKappa;
	protected static double coldPixelFraction;

	/**
	 * Holds the value returned by BusyStateSwitcher.setBusyState during the start command.
	 */
	boolean framesReady;

	protected static double lightWeight;
	
	/**
	 * Both counters are reset to zero when a run starts.
	 */
	protected static int processedCount = 0;
	protected static int failedCount = 0;
	
	/**
	 * Mirrors the create-master checkbox; with hotPixelMode it picks the mode key for the dark and
	 * flat master tasks, and false skips the master bias task.
	 */
	private boolean useDarkMasters = true;
	/**
	 * Incremented once per task submitted to the primary executor during a start, then copied to
	 * totalTaskCount when submission ends.
	 */
	private int pendingTaskCount;
	protected static int progressCounter;
	private int totalTaskCount;
	/**
	 * Share of the progress that each submitted task accounts for, computed as 1.0 divided by
	 * totalTaskCount.
	 */
	protected static double progressStep;
	
	/**
	 * False while a start is being set up; set true only after both monitor tasks are submitted.
	 */
	protected static boolean calibrationRunning = false;
	/**
	 * Second element of the chooseSaveDirectory result; the start command clears it before
	 * anything else.
	 */
	public static boolean saveDirectoryChosen = false;
	public static File calibrationSaveDirectory;

	@Override
	public void actionPerformed(ActionEvent e)
	{
	
		// The chooser returns an Object array with the File at index 0 and a Boolean at index 1;
		// both go into shared static fields, so later starts hand this directory to every task.
		if("setCalibrationMastersDirectory".equals(e.getActionCommand())){
			Object[] info = ImageSaverWorker.chooseSaveDirectory("createCalibrationMastersSource");
			calibrationSaveDirectory = (File)info[0];
			saveDirectoryChosen = (Boolean)info[1];
			
			// The tooltip is rewritten only when the returned flag is false and a directory came
			// back.
			if(!CalibrationPanel.saveDirectoryChosen && calibrationSaveDirectory!=null){
				AstroPixelProcessor.masterFramesDirectoryButton.setToolTipText("<html>\r\n<table cellpadding=\"20\">\r\n" + 
					"<tr> \r\n<td width=\"500\" bgcolor=\"#404040\">  \r\n<font color=\"ccffff\">\r\nCurrent Save Directory:<br><br><b>"+calibrationSaveDirectory
					+"</b><br><br>Click this button to choose where to save the calibration master frames.<br><br>\r\n</font>\r\n</td> \r\n</tr>\r\n</table>\r\n</html>");
			}
			
		} else if(("createCalibrationFrames".equals(e.getActionCommand())) | ("reAssignCalibrationFrames".equals(e.getActionCommand()))){

			// Cleared before the rest of the setup; both the directory prompt after the settings
			// and the cancel check at the end test this flag.
			saveDirectoryChosen = false;
			
			// Every step below indexes the frame table's rows, so without a loaded table the
			// command stops after the warning.
			if(MainWindow.frameTable == null){
				// No frames have been loaded yet
				new WarningDialog().showTextWarning("No frames available yet...", AstroPixelProcessor.noDataLoadedYet);
				return;
			}
			
			// Reset some flags
			processedCount = 0;
			failedCount = 0;
			calibrationRunning = false;
			pendingTaskCount = 0;
			progressCounter = 0;
					
				
			// A new progress dialog is created for every run and stored in IntegrationPanel's
			// shared field, replacing any earlier one; its layout is refreshed once the tasks are
			// submitted.
			IntegrationPanel.progressMonitor = new ProgressDialog(
				AstroPixelProcessor.mainFrame, "2) CALIBRATE",
				"2) CALIBRATE: starting data calibration", true, AstroPixelProcessor.progressIcon);
			calibrationReady = false;

			calibrationCancelled = false;
			
			// Clears the flags kept by the star analysis, registration and normalization panels,
			// so their values from an earlier run do not carry into this one.
			StarAnalysisPanel.skipRegistration = false;
			StarAnalysisPanel.analysisFailed = false;
			
			RegistrationPanel.registrationStarted = false;
			RegistrationPanel.registrationFailed = false;
			
			NormalizationPanel.overrideA = false;
			NormalizationPanel.overrideB = false;
			
			MainWindow.setStatus(new String("2) CALIBRATE"));

			MainWindow.resetViewer();
			framesReady = BusyStateSwitcher.setBusyState(false, false, false, true, true);

			// Run flags return to their starting values before any task can be submitted.
			darkEnabled = true;
			flatEnabled = true;
			biasEnabled = true;
			masterCreationDone = false;
			cancelRequested = false;
			biasSkipped = false;
			darkOnlySkipped = false;
			// Cached master data and file references in LightFrameCalibrator are dropped, so no
			// master from an earlier run is reused.
			LightFrameCalibrator.lastBiasFile = null;
			LightFrameCalibrator.masterBiasData = null;
			
			LightFrameCalibrator.lastDarkFile = null;
			LightFrameCalibrator.masterDarkData = null;
			
			LightFrameCalibrator.lastFlatFile = null;
			LightFrameCalibrator.masterFlatData = null;
			LightFrameCalibrator.lastBadPixelMapFile = null;
			LightFrameCalibrator.badPixelMapData = null;
			MainWindow.lightCalibrationDetails = null;
			
			// Bias table, star results and registration target from an earlier run are dropped as
			// well.
			MainWindow.biasTable = null;
			MainWindow.starResults = null;
			MainWindow.registrationTarget = null;
			// Reset the FOV:
			int fovWidth = 0;
			int fovHeight = 0;
			// Resets the FOV label to 0 by 0 using the shared integer format.
			AstroPixelProcessor.fovLabel.setText("FOV ["+AstroPixelProcessor.integerFormat.format(fovWidth)+","+AstroPixelProcessor.integerFormat.format(fovHeight)+"] pixels");

			// One row per frame-table row, calibrationDetailsLength columns wide; each row starts
			// with an empty File at column 0, false at column 9 and null elsewhere.
			MainWindow.lightCalibrationDetails = new Object[MainWindow.frameTable.length][CalibrationPanel.calibrationDetailsLength];
			for(int row=0; row<MainWindow.frameTable.length; row++){
				MainWindow.lightCalibrationDetails[row][0] = new File("");
				MainWindow.lightCalibrationDetails[row][1] = null;
				MainWindow.lightCalibrationDetails[row][2] = null;
				MainWindow.lightCalibrationDetails[row][3] = null;
				MainWindow.lightCalibrationDetails[row][4] = null;
				MainWindow.lightCalibrationDetails[row][5] = null;
				MainWindow.lightCalibrationDetails[row][6] = null;
				MainWindow.lightCalibrationDetails[row][7] = null;
				MainWindow.lightCalibrationDetails[row][8] = null;
				MainWindow.lightCalibrationDetails[row][9] = false;
				MainWindow.lightCalibrationDetails[row][10] = null;
			}
			
			
			// The selected bad-pixel option picks a branch by matching hotPixelModes: index 0
			// turns hotPixelMode off, index 1 collects coordinate pairs from checked frames, and
			// index 2 keeps only pairs absent from the checked frameTypes[6] rows. Any other item
			// leaves hotPixelMode as it was.
			String selectedMode = AstroPixelProcessor.createBpmCombo.getItemAt(AstroPixelProcessor.createBpmCombo.getSelectedIndex());

				// Each entry is an Object[2] of boxed x and y; duplicates are filtered by a linear
				// search, so n stored pairs cost up to n comparisons per frame.
				ArrayList hotPixels = new ArrayList();
				boolean reversedHotPixels = false;
				if(selectedMode.equals(AstroPixelProcessor.hotPixelModes[0])){
					hotPixelMode = false;
					reversedHotPixels = false;
					
				} else if(selectedMode.equals(AstroPixelProcessor.hotPixelModes[1])){
					hotPixelMode = true;

					// get one list with each pixel coordinate:
					reversedHotPixels = false;
					
					// Rows whose type starts with frameTypes 0, 1, 2, 7 or 8 qualify; the
					// non-short-circuit | evaluates every startsWith, and each cast requires
					// column 1 to hold a String.
					B:for(int row=0; row<MainWindow.frameTable.length; row++){
						if(((String)MainWindow.frameTable[row][1]).startsWith(AstroPixelProcessor.frameTypes[0]) | ((String)MainWindow.frameTable[row][1]).startsWith(AstroPixelProcessor.frameTypes[1])
								| ((String)MainWindow.frameTable[row][1]).startsWith(AstroPixelProcessor.frameTypes[2]) | ((String)MainWindow.frameTable[row][1]).startsWith(AstroPixelProcessor.frameTypes[7])
								| ((String)MainWindow.frameTable[row][1]).startsWith(AstroPixelProcessor.frameTypes[8])){
							if((Boolean)MainWindow.frameTable[row][0]){ // match only checked frames
								// Store the pixel coordinates:
								int[] matrixXY = (int[])MainWindow.frameTable[row][17];
								int[] coordinate = new int[2];
								if(matrixXY!=null){
									if(matrixXY.length == 2){
										coordinate[0] = matrixXY[0];
										coordinate[1] = matrixXY[1];
									} else if(matrixXY.length == 4){
										coordinate[0] = matrixXY[2];
										coordinate[1] = matrixXY[3];
									}
								}
								// check if this pixel is already in the list:
								Object[] pixelCoords = null;
								boolean matchFound = false;
								// Example: with (3000, 2000) already stored, another frame with
								// that pair sets matchFound and adds nothing, while (4000, 3000)
								// is appended.
								B1:for(int pixel=0; pixel<hotPixels.size(); pixel++){
									Object[] nextCoords = (Object[])hotPixels.get(pixel);
									if(((Integer)nextCoords[0]).intValue() == coordinate[0] && ((Integer)nextCoords[1]).intValue() == coordinate[1]){
										// same pixel coordinate
										matchFound = true;
										break B1;
									}
								}
								if(matchFound == false){
									// new to the list; add it now:
									pixelCoords = new Object[2];
									pixelCoords[0] = coordinate[0];
									pixelCoords[1] = coordinate[1];
									hotPixels.add(pixelCoords);
									pixelCoords = null;
								}
								pixelCoords = null;

							}
						}
					}
					
				} else if(selectedMode.equals(AstroPixelProcessor.hotPixelModes[2])){
					hotPixelMode = true;
					reversedHotPixels = true;
					
					// First pass: each checked frameTypes[6] row is recorded with its file and
					// columns 19 and 15, plus its coordinate pair at indices 3 and 4, which are
					// the only indices the second pass compares.
					B:{// first collect the checked frames of this type with their pixel coordinates:
						ArrayList flatCoords = new ArrayList();
						
						for(int row=0; row<MainWindow.frameTable.length; row++){
							if(((String)MainWindow.frameTable[row][1]).startsWith(AstroPixelProcessor.frameTypes[6])){
								if((Boolean)MainWindow.frameTable[row][0]){ // match only checked frames
									Object[] masterFlatInfo = new Object[5];
									masterFlatInfo[0] = (File)MainWindow.frameTable[row][2];
									masterFlatInfo[1] = (String)MainWindow.frameTable[row][19];
									masterFlatInfo[2] = (String)MainWindow.frameTable[row][15];
									int[] matrixXY = (int[])MainWindow.frameTable[row][17];
									// Defaults are boxed Integers, matching the Integer casts used
									// when the list is read.
									masterFlatInfo[3] = 0;
									masterFlatInfo[4] = 0;
									if(matrixXY!=null){
										if(matrixXY.length == 2){
											masterFlatInfo[3] = matrixXY[0];
											masterFlatInfo[4] = matrixXY[1];
										} else if(matrixXY.length == 4){
											masterFlatInfo[3] = matrixXY[2];
											masterFlatInfo[4] = matrixXY[3];
										}
									}
									flatCoords.add(masterFlatInfo);
									masterFlatInfo = null;
								}
							}
						}
						
						int size = flatCoords.size();
						
						// Second pass over the same row types as mode 1, but a pair is kept only
						// if no recorded frameTypes[6] row has those coordinates, and then only
						// once. Example: a flat at (4000, 3000) with lights at (4000, 3000) and
						// (3000, 2000) leaves just (3000, 2000).
						C:for(int row=0; row<MainWindow.frameTable.length; row++){
							if(((String)MainWindow.frameTable[row][1]).startsWith(AstroPixelProcessor.frameTypes[0]) | ((String)MainWindow.frameTable[row][1]).startsWith(AstroPixelProcessor.frameTypes[1])
									| ((String)MainWindow.frameTable[row][1]).startsWith(AstroPixelProcessor.frameTypes[2]) | ((String)MainWindow.frameTable[row][1]).startsWith(AstroPixelProcessor.frameTypes[7])
									| ((String)MainWindow.frameTable[row][1]).startsWith(AstroPixelProcessor.frameTypes[8])){
								if((Boolean)MainWindow.frameTable[row][0]){ // match only checked frames
									boolean foundMasterFlatMatch = false;
									// Store the pixel coordinates only if they aren't
									// already in the first list:
									int[] matrixXY = (int[])MainWindow.frameTable[row][17];
									int[] coordinate = new int[2];
									if(matrixXY!=null){
										if(matrixXY.length == 2){
											coordinate[0] = matrixXY[0];
											coordinate[1] = matrixXY[1];
										} else if(matrixXY.length == 4){
											coordinate[0] = matrixXY[2];
											coordinate[1] = matrixXY[3];
										}
									}
										
									// check if this same pixel is in the first list:
									Object[] pixelCoords = null;
									A:for(int flatMaster=0; flatMaster<size; flatMaster++){
										Object[] flatMasterCoords = (Object[])flatCoords.get(flatMaster);
										int flatX = (Integer)flatMasterCoords[3];
										int flatY = (Integer)flatMasterCoords[4];
										
										if(flatX == coordinate[0] && flatY == coordinate[1]){
											// also in the first list, so it is left out:
											foundMasterFlatMatch = true;
											break A;
										}
										flatMasterCoords = null;
									}
									
									if (foundMasterFlatMatch == false) {
										// check if this pixel is already in the list:
										pixelCoords = null;
										boolean matchFound = false;
										B2:for(int pixel=0; pixel<hotPixels.size(); pixel++){
											Object[] nextCoords = (Object[])hotPixels.get(pixel);
											if(((Integer)nextCoords[0]).intValue() == coordinate[0] && ((Integer)nextCoords[1]).intValue() == coordinate[1]){
												// same pixel coordinate
												matchFound = true;
												break B2;
											}
										}
										if(matchFound == false){
											// new to the list; add it now:
											pixelCoords = new Object[2];
											pixelCoords[0] = coordinate[0];
											pixelCoords[1] = coordinate[1];
											hotPixels.add(pixelCoords);
											pixelCoords = null;
										}
										pixelCoords = null;
									}
								}
							}
							
						}
						
						flatCoords = null;
					}
				}

			// Each checkbox is read once here into a field or local, and the tasks built below
			// receive these values.
			if(AstroPixelProcessor.createMasterBdfCheckBox.isSelected()){
				useDarkMasters = true;
			} else {
				useDarkMasters = false;
			}

			if(AstroPixelProcessor.pixelCorrectionCheckBox.isSelected()){
				pixelCorrectionEnabled = true;
			} else {
				pixelCorrectionEnabled = false;
			}
			
			debayerPattern = AstroPixelProcessor.cfaPatternComboBox.getItemAt(AstroPixelProcessor.cfaPatternComboBox.getSelectedIndex());
			if(AstroPixelProcessor.forceCfaBox.isSelected()){
				debayerEnabled = true;
			} else {
				debayerEnabled = false;
			}
			
			
			
			// Four groups of stacking settings are read the same way, as stack mode, low and high
			// kappa and rejection algorithm, for bias, dark-flat, dark and flat masters in turn.
			String biasStackMode = AstroPixelProcessor.biasIntegrationComboBox.getItemAt(AstroPixelProcessor.biasIntegrationComboBox.getSelectedIndex());
			float biasLow = (float)AstroPixelProcessor.biasKappaLowComboBox.getItemAt(AstroPixelProcessor.biasKappaLowComboBox.getSelectedIndex());
			float biasHigh = (float)AstroPixelProcessor.biasKappaHighComboBox.getItemAt(AstroPixelProcessor.biasKappaHighComboBox.getSelectedIndex());
			String biasAlgorithm = AstroPixelProcessor.biasRejectionComboBox.getItemAt(AstroPixelProcessor.biasRejectionComboBox.getSelectedIndex());
			normalizeEnabled = false;
			if(AstroPixelProcessor.normalizeCheckBox.isSelected()){
				normalizeEnabled = true;
			} else {
				normalizeEnabled = false;
			}
				
			String flatStackMode = AstroPixelProcessor.darkFlatIntegrationComboBox.getItemAt(AstroPixelProcessor.darkFlatIntegrationComboBox.getSelectedIndex());
			float flatLow = (float)AstroPixelProcessor.darkFlatKappaLowComboBox.getItemAt(AstroPixelProcessor.darkFlatKappaLowComboBox.getSelectedIndex());
			float flatHigh = (float)AstroPixelProcessor.darkFlatKappaHighComboBox.getItemAt(AstroPixelProcessor.darkFlatKappaHighComboBox.getSelectedIndex());
			String flatAlgorithm = AstroPixelProcessor.darkFlatRejectionComboBox.getItemAt(AstroPixelProcessor.darkFlatRejectionComboBox.getSelectedIndex());
			scaleEnabled = false;
			if(AstroPixelProcessor.scaleCheckBox.isSelected()){
				scaleEnabled = true;
			} else {
				scaleEnabled = false;
			}
				
			String darkStackMode = AstroPixelProcessor.darkIntegrationComboBox.getItemAt(AstroPixelProcessor.darkIntegrationComboBox.getSelectedIndex());
			float darkLow = (float)AstroPixelProcessor.darkKappaLowComboBox.getItemAt(AstroPixelProcessor.darkKappaLowComboBox.getSelectedIndex());
			float darkHigh = (float)AstroPixelProcessor.darkKappaHighComboBox.getItemAt(AstroPixelProcessor.darkKappaHighComboBox.getSelectedIndex());
			String darkAlgorithm = AstroPixelProcessor.darkRejectionComboBox.getItemAt(AstroPixelProcessor.darkRejectionComboBox.getSelectedIndex());

			String masterFlatStackMode = AstroPixelProcessor.flatIntegrationComboBox.getItemAt(AstroPixelProcessor.flatIntegrationComboBox.getSelectedIndex());
			float flatMasterLow = (float)AstroPixelProcessor.flatKappaLowComboBox.getItemAt(AstroPixelProcessor.flatKappaLowComboBox.getSelectedIndex());
			float flatMasterHigh = (float)AstroPixelProcessor.flatKappaHighComboBox.getItemAt(AstroPixelProcessor.flatKappaHighComboBox.getSelectedIndex());
			String masterFlatAlgorithm = AstroPixelProcessor.flatRejectionComboBox.getItemAt(AstroPixelProcessor.flatRejectionComboBox.getSelectedIndex());
			
			flatProcessingMode = AstroPixelProcessor.flatBlurComboBox.getItemAt(AstroPixelProcessor.flatBlurComboBox.getSelectedIndex());
			flatNormalizationMethod = AstroPixelProcessor.flatNormalizationMethodComboBox.getItemAt(AstroPixelProcessor.flatNormalizationMethodComboBox.getSelectedIndex());

			// Local to this run; these flags reach the tasks only through constructor arguments.
			boolean autoCrop = false;
			if(AstroPixelProcessor.autoCropCheckBox.isSelected()){
				autoCrop = true;
			}
			boolean coldFrameEnabled = false;
			if(AstroPixelProcessor.coldFrameCheckBox.isSelected()){
				coldFrameEnabled = true;
			}

			boolean enableMinMax;
			if(AstroPixelProcessor.minMaxCheckBox.isSelected()){
				enableMinMax = true;
			} else {
				enableMinMax = false;
			}

			boolean enableFlatNormalization;
			if(AstroPixelProcessor.flatNormalizationCheckBox.isSelected()){
				enableFlatNormalization = true;
			} else {
				enableFlatNormalization = false;
			}
			
			boolean calibrateLiveStacks;
			if(AstroPixelProcessor.calibrateLiveStacksCheckBox.isSelected()){
				calibrateLiveStacks = true;
			} else {
				calibrateLiveStacks = false;
			}
			
			hotPixelKappa = AstroPixelProcessor.hotPixelKappaComboBox.getItemAt(AstroPixelProcessor.hotPixelKappaComboBox.getSelectedIndex());
			// Dividing by 100.0f is float division, so a selected 5 gives 0.05 rather than the
			// integer 0.
			coldPixelFraction = AstroPixelProcessor.coldPixelPercentComboBox.getItemAt(AstroPixelProcessor.coldPixelPercentComboBox.getSelectedIndex()).intValue()/100.0f;
			
			pendingFrames = null;
			pendingFrames = new ArrayList();
			
			// Runs before the task dispatch below, which branches on MainWindow's selected frame
			// counts.
			MainWindow.countSelectedFrames();

			// The start prompts for a directory only when this flag is set, and applies the same
			// tooltip rule as the directory command.
			if(saveDirectoryChosen){
				Object[] info = ImageSaverWorker.chooseSaveDirectory("createCalibrationMastersSource");
				calibrationSaveDirectory = (File)info[0];
				saveDirectoryChosen = (Boolean)info[1];
				if(!CalibrationPanel.saveDirectoryChosen && calibrationSaveDirectory!=null){
					AstroPixelProcessor.masterFramesDirectoryButton.setToolTipText("<html>\r\n<table cellpadding=\"20\">\r\n" + 
						"<tr> \r\n<td width=\"500\" bgcolor=\"#404040\">  \r\n<font color=\"ccffff\">\r\nCurrent Save Directory:<br><br><b>"+calibrationSaveDirectory
						+"</b><br><br>Click this button to choose where to save the calibration master frames.<br><br>\r\n</font>\r\n</td> \r\n</tr>\r\n</table>\r\n</html>");
				}
			}
			
				
			// Only the create command submits tasks; the reassign command falls to the final else
			// and marks creation finished without building anything.
			if("createCalibrationFrames".equals(e.getActionCommand())){

				// The first bad-pixel-map task depends on the selected masters: master darks alone
				// set the first constructor flag, master flats alone the second, both set both,
				// and neither submits no task and marks bias as skipped.
				if(hotPixelMode){
					if(MainWindow.selectedMasterDarkCount!=0 && MainWindow.selectedMasterFlatCount==0){
						pendingTaskCount = pendingTaskCount + 1;
						// Each task is registered as its own property change listener before
						// submission, the same order used for every task below.
						hotPixelFrameTask = new BadPixelMapTask(true, false, false, hotPixels, reversedHotPixels, calibrationSaveDirectory);
						hotPixelFrameTask.addPropertyChangeListener(hotPixelFrameTask);
						AstroPixelProcessor.primaryExecutor.submit(hotPixelFrameTask);
					} else if(MainWindow.selectedMasterFlatCount!=0 && MainWindow.selectedMasterDarkCount==0){
						pendingTaskCount = pendingTaskCount + 1;
						hotPixelFrameTask = new BadPixelMapTask(false, true, false, hotPixels, reversedHotPixels, calibrationSaveDirectory);
						hotPixelFrameTask.addPropertyChangeListener(hotPixelFrameTask);
						AstroPixelProcessor.primaryExecutor.submit(hotPixelFrameTask);
					} else if(MainWindow.selectedMasterDarkCount!=0 && MainWindow.selectedMasterFlatCount!=0){
						pendingTaskCount = pendingTaskCount + 1;
						hotPixelFrameTask = new BadPixelMapTask(true, true, false, hotPixels, reversedHotPixels, calibrationSaveDirectory);
						hotPixelFrameTask.addPropertyChangeListener(hotPixelFrameTask);
						AstroPixelProcessor.primaryExecutor.submit(hotPixelFrameTask);
						
					} else {
						// no candidates for the pixel map:
						biasSkipped = true;
					}
				} else {
					// Without hotPixelMode, both skip flags are raised instead.
					biasSkipped = true;
					darkOnlySkipped = true;
				}
				
				// Set once the bad-pixel step is dispatched, before any master task below is
				// submitted.
				masterCreationDone = true;
				

				// Make master frames first...
				if(MainWindow.selectedBiasCount==0  && MainWindow.selectedDarkCount==0 && MainWindow.selectedDarkFlatCount==0 && MainWindow.selectedFlatCount==0){
					// Nothing to process...
					masterCreationDone = true;
					
				} else {
					// Process master bias frames:
					if(MainWindow.selectedBiasCount!=0 && useDarkMasters){
						pendingTaskCount = pendingTaskCount + 1;
						// A master bias task is built only when bias frames are selected and the
						// create-master checkbox is on.
						darkFrameTask = new MasterBiasCreator(biasStackMode, biasAlgorithm, biasLow, biasHigh, coldFrameEnabled, calibrationSaveDirectory);
						darkFrameTask.addPropertyChangeListener(darkFrameTask);
						AstroPixelProcessor.primaryExecutor.submit(darkFrameTask);
					}

				
					// Process master dark frames:
					if(MainWindow.selectedDarkCount!=0){
						// Dark mode key: both when masters and hotPixelMode are on, dark only with
						// masters alone, hot pixel only with hotPixelMode alone; with neither, no
						// dark task is submitted.
						if(useDarkMasters && hotPixelMode){
							pendingTaskCount = pendingTaskCount + 1;
							pixelCorrectionTask = new CreateMasterDarkTask(
								bothDarkModesKey, darkStackMode, darkAlgorithm, darkLow, darkHigh, enableFlatNormalization, autoCrop, hotPixels, reversedHotPixels, calibrationSaveDirectory);
							pixelCorrectionTask.addPropertyChangeListener(pixelCorrectionTask);
							AstroPixelProcessor.primaryExecutor.submit(pixelCorrectionTask);
						} else if(useDarkMasters && !hotPixelMode){
							pendingTaskCount = pendingTaskCount + 1;
							pixelCorrectionTask = new CreateMasterDarkTask(
									onlyDarkModeKey, darkStackMode, darkAlgorithm, darkLow, darkHigh, enableFlatNormalization, autoCrop, hotPixels, reversedHotPixels, calibrationSaveDirectory);
							pixelCorrectionTask.addPropertyChangeListener(pixelCorrectionTask);
							AstroPixelProcessor.primaryExecutor.submit(pixelCorrectionTask);
						} else if(!useDarkMasters && hotPixelMode){
							pendingTaskCount = pendingTaskCount + 1;
							pixelCorrectionTask = new CreateMasterDarkTask(
									onlyHotPixelModeKey, darkStackMode, darkAlgorithm, darkLow, darkHigh, enableFlatNormalization, autoCrop, hotPixels, reversedHotPixels, calibrationSaveDirectory);
							pixelCorrectionTask.addPropertyChangeListener(pixelCorrectionTask);
							AstroPixelProcessor.primaryExecutor.submit(pixelCorrectionTask);
						}
					}
	
					
					// Process flat frames:
					if(MainWindow.selectedDarkFlatCount!=0){
						pendingTaskCount = pendingTaskCount + 1;
						// Dark-flat masters are built whenever dark flats are selected, whatever
						// the create-master checkbox and hotPixelMode say.
						flatMasterTask = new CreateMasterDarkTask(
								darkFlatModeKey, flatStackMode, flatAlgorithm, flatLow, flatHigh, calibrateLiveStacks, autoCrop, hotPixels, reversedHotPixels, calibrationSaveDirectory);
						flatMasterTask.addPropertyChangeListener(flatMasterTask);
						AstroPixelProcessor.primaryExecutor.submit(flatMasterTask);
					}
					
					// Process master flat frames:
					if(MainWindow.selectedFlatCount!=0){
						// Flat mode keys follow the same three-way choice as darks, using
						// bothFlatModes, onlyFlatMode and onlyColdPixelMode.
						if(useDarkMasters && hotPixelMode){
							pendingTaskCount = pendingTaskCount + 1;
							flatCorrectionTask = new MasterFlatCreator(
									bothFlatModesKey, masterFlatStackMode, masterFlatAlgorithm, flatMasterLow, flatMasterHigh, enableMinMax, hotPixels, reversedHotPixels, calibrationSaveDirectory);
							flatCorrectionTask.addPropertyChangeListener(flatCorrectionTask);
							AstroPixelProcessor.primaryExecutor.submit(flatCorrectionTask);
						} else if(useDarkMasters && !hotPixelMode){
							pendingTaskCount = pendingTaskCount + 1;
							flatCorrectionTask = new MasterFlatCreator(
									onlyFlatModeKey, masterFlatStackMode, masterFlatAlgorithm, flatMasterLow, flatMasterHigh, enableMinMax, hotPixels, reversedHotPixels, calibrationSaveDirectory);
							flatCorrectionTask.addPropertyChangeListener(flatCorrectionTask);
							AstroPixelProcessor.primaryExecutor.submit(flatCorrectionTask);
						} else if(!useDarkMasters && hotPixelMode){
							pendingTaskCount = pendingTaskCount + 1;
							flatCorrectionTask = new MasterFlatCreator(
									onlyColdPixelModeKey, masterFlatStackMode, masterFlatAlgorithm, flatMasterLow, flatMasterHigh, enableMinMax, hotPixels, reversedHotPixels, calibrationSaveDirectory);
							flatCorrectionTask.addPropertyChangeListener(flatCorrectionTask);
							AstroPixelProcessor.primaryExecutor.submit(flatCorrectionTask);
						}
					}

				}
				
				
				// With hotPixelMode on, a second bad-pixel-map task, with only its third flag set,
				// is submitted after all master tasks and counts as one more progress step.
				if(hotPixelMode){
					pendingTaskCount = pendingTaskCount + 1;
					biasMasterTask = new BadPixelMapTask(false, false, true, hotPixels, reversedHotPixels, calibrationSaveDirectory);
					biasMasterTask.addPropertyChangeListener(biasMasterTask);
					AstroPixelProcessor.primaryExecutor.submit(biasMasterTask);

				} else {
					biasSkipped = true;
					darkOnlySkipped = true;
				}

			} else {// reassigning only; no master frames are created:
				// Reassigning submits no task, so every creation flag is raised at once and
				// pendingTaskCount stays 0.
				biasSkipped = true;
				darkOnlySkipped = true;
				masterCreationDone = true;
			}
			
			// Only the local reference is dropped; the tasks constructed above were given the same
			// list.
			hotPixels = null;
			
			
			// each submitted task is one step of the progress:
			totalTaskCount = pendingTaskCount;
			// Example: four submitted tasks give a step of 0.25. With no task, as on the reassign
			// path, double division by zero yields positive infinity rather than throwing.
			progressStep = 1.0/totalTaskCount;
			IntegrationPanel.progressMonitor.refreshLayout(false);

			calibrationWatcherTask = null;
			// Both monitors get this panel and run on the secondary executor, apart from the
			// creation tasks on the primary one; the previous handle is dropped first.
			calibrationWatcherTask = new MasterCalibrationFrameMatcher(this);
			AstroPixelProcessor.secondaryExecutor.submit(calibrationWatcherTask);
			
			calibrationMonitorTask = null;
			calibrationMonitorTask = new CalibrationFinishedChecker(this);
			AstroPixelProcessor.secondaryExecutor.submit(calibrationMonitorTask);

			// Set only after both monitors are submitted.
			calibrationRunning = true;
			
			// If the start's directory prompt left the flag set, every task just submitted is
			// cancelled at once.
			if(CalibrationPanel.saveDirectoryChosen){
				cancelAllTasks();
			}
		}
	}

	/**
	 * Calls cancel(true), which allows interruption, on each stored task that exists and has not
	 * finished, then raises the skip, done and cancel flags. calibrationMonitorTask is not
	 * cancelled here, and the handles used are whichever the latest start stored.
	 */
	protected static void cancelAllTasks() {
		if(hotPixelFrameTask!=null && !hotPixelFrameTask.isDone()){
			hotPixelFrameTask.cancel(true);
		}
		if(darkFrameTask!=null && !darkFrameTask.isDone()){
			darkFrameTask.cancel(true);
		}
		if(pixelCorrectionTask!=null && !pixelCorrectionTask.isDone()){
			pixelCorrectionTask.cancel(true);
		}
		if(flatMasterTask!=null && !flatMasterTask.isDone()){
			flatMasterTask.cancel(true);
		}
		if(flatCorrectionTask!=null && !flatCorrectionTask.isDone()){
			flatCorrectionTask.cancel(true);
		}
		if(biasMasterTask!=null && !biasMasterTask.isDone()){
			biasMasterTask.cancel(true);
		}
		if(calibrationWatcherTask!=null && !calibrationWatcherTask.isDone()){
			calibrationWatcherTask.cancel(true);
		}
		// Raised after the cancel calls, leaving the flags as the reassign path leaves them, with
		// calibrationCancelled and cancelRequested also set.
		biasSkipped = true;
		masterCreationDone = true;
		cancelRequested = true;
		darkOnlySkipped = true;
		calibrationCancelled = true;
	}

}
