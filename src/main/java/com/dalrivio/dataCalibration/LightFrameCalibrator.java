/*
 * Calibrates one light frame in place against an optional MasterBias, MasterDark, MasterFlat and
 * bad pixel map, then applies optional cold column, hot column and hot pixel correction. run loads
 * each master through a FrameLoader on the secondary executor and keeps it in static fields, with
 * its channel statistics, so later lights that pass the same File object skip the reload. It stops
 * if a master's size or channel count differs from the light's. It also aborts on 8-bit masters
 * and moves all data to normalized floats when any buffer is 32-bit integer or wider. It then
 * picks one calibrator from which of bias, dark and flat are present, repeating pedestal-capable
 * calibrators under AdaptivePedestalCalibrator until it stops asking for another pass, and writes
 * the final offset back into the light's data array.
 */
package com.dalrivio.dataCalibration;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;
import com.dalrivio.calibration.ChannelStatisticsWorker;
import com.dalrivio.calibration.MasterFlatCreator;
import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.demosaic.DemosaicWorker;
import com.dalrivio.algebra.MatrixUtils2;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.exceptionHandlers.WarningDialog;
import com.dalrivio.imageLoaders.FrameLoader;
import com.dalrivio.imageObjectConversionNew.ImageObjectConverter;
import com.dalrivio.statistics.Statistics;
import com.dalrivio.tools.NumberFormatter;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.WritableRaster;
import java.io.File;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;

public class  LightFrameCalibrator implements Runnable{

	/**
	 * Fixed load settings passed to every FrameLoader call, so masters load as raw linear images
	 * with unit channel multipliers, no camera white balance, no camera color matrix, and the
	 * first entries of the demosaic mode and normalization method lists.
	 */
	private static final double redMultiplier = 1.0;
	private static final double greenMultiplier = 1.0;
	private static final double blueMultiplier = 1.0;
	private static final boolean cameraWhiteBalance = false;
	private static final boolean cameraColorMatrix = false;
	private static final String demosaicAlgorithm = DemosaicWorker.demosaicModes[0];
	private static final Object[] noExtras = null;
	private static final String normalizeMethod = AstroPixelProcessor.normalizationMethods[0];
	
	//the bayer pattern and force CFA option as selected on the UI
	private final String demosaicPattern = AstroPixelProcessor.cfaPatternComboBox.getItemAt(AstroPixelProcessor.cfaPatternComboBox.getSelectedIndex());
	/**
	 * These two field initializers read the CFA pattern combo box and the force CFA checkbox when
	 * the instance is created. A calibrator already built keeps those choices even if the user
	 * changes the UI before run starts.
	 */
	private final boolean forceCFA = AstroPixelProcessor.forceCfaBox.isSelected();
	
	/**
	 * Static, so each one-time warning stays suppressed across every calibrator instance.
	 * pedestalWarned is also passed into each adjustPedestal call and replaced by the value it
	 * returns.
	 */
	public static boolean eightBitWarned = false;
	public static boolean pedestalWarned = false;
	
	//for logging the calibration process
	private boolean verboseLogging = false;
	
	public static boolean skipCalibration = false;
	
	//stats for clipping warning
	public static long clippedWithoutPedestal;
	public static long clippedWithPedestal;
	/**
	 * Shown in the clipping dialog as the file that triggered it, next to the two clipped counts
	 * above.
	 */
	public static String warningFileName;
	
	private final String calibrationTag;
	
	//the light frame data is calibrated in place
	private Object[] lightData;

	private final WritableRaster lightRaster;
	
	private final File biasFile;
	private final String biasName;
	
	/**
	 * Static caches shared by all instances. A master is reloaded only when its File reference
	 * differs from the matching last* field or the cache is null. After analysis, slots 39 to 41
	 * of the bias and dark arrays hold per-channel medians, means and noise levels, and slot 5 of
	 * the flat array holds its per-channel normalization values.
	 */
	public static Object[] masterBiasData;
	public static File lastBiasFile;
	
	private final File darkFile;
	private final String darkName;
	
	public static Object[] masterDarkData;
	public static File lastDarkFile;
	
	private final File flatFile;
	private final String flatName;
	
	public static Object[] masterFlatData;
	public static File lastFlatFile;
	/**
	 * Per-channel levels read from masterFlatData slot 5. Their count must equal lightBands, or
	 * run stops with a dialog before any calibration.
	 */
	private double[] flatNormalization;
	/**
	 * Largest pixel value of the light. It is read at the start of run, read again after a float
	 * conversion, and read once more before each branch that uses a flat.
	 */
	private double dataScale;
	
	private final File badPixelMapFile;
	private final String badPixelMapName;
	
	public static Object[] badPixelMapData;
	public static File lastBadPixelMapFile;

	private final int lightWidth;
	private final int lightHeight;
	private final int lightBands;
	private final boolean computePedestal;
	/**
	 * Scale factors supplied by the caller. When this is null and computePedestal is set, the
	 * bias-and-dark branches ask DarkScaleWorker for a table instead.
	 */
	private final double[] pedestalTable;
	/**
	 * Stays null unless a bias-and-dark branch runs. That branch sets it to pedestalTable, or to
	 * the computed table when one is produced.
	 */
	private double[] scaleFactors;
	private final double pedestalSigmaLow;
	private final double pedestalSigmaHigh;
	
	//cosmetic correction options, applied on the calibrated data
	private final boolean coldColumnCorrection;
	private final boolean hotColumnCorrection;
	private final boolean hotPixelCorrection;
	
	private final float coldColumnKappa;
	private final float hotColumnKappa;
	private final float hotPixelKappa;	
	
	private final boolean adaptivePedestal;
	/**
	 * Current pedestal. It is zero after construction and after any master reload, is replaced by
	 * every adjustPedestal pass, and is finally stored in lightData slots 48 and 49.
	 */
	private double pedestalOffset;
	private int calibratorResult;

	private boolean pedestalDisabled;
	private int iterationCount;
	/**
	 * Values carried from one adjustPedestal pass to the next, together with iterationCount. This
	 * class only stores them and forwards them.
	 */
	private long pedestalStampA, pedestalStampB;
	
	protected static final float clippingRatioThreshold = 0.75f;
	
	//crop bounds of the light frame
	private final int cropX;
	private final int cropY;
	private final int cropRight;
	private final int cropBottom;
	
	private boolean floatProcessing;
	
	//used to scale the pedestal that is stored with the light frame
	private final double exposureRatio;
	
	/**
	 * Read by the caller after run to learn which dark scale table was used. It stays null for
	 * branches without both bias and dark.
	 */
	public double[] getScaleFactors() {
		return scaleFactors;
	}
	
	//looks up the calibration masters assigned to this light frame and reports them to the console
	public static Object[] findCalibrationDetails(File lightFile) {

		// Scans the rows of MainWindow.lightCalibrationDetails. The first row whose column 0
		// equals lightFile is copied, columns 0 to 10, into a new array that is returned. Columns
		// 1, 3, 5 and 7 hold the bias, dark, flat and bad pixel map files, column 9 the
		// dark-scaling flag and column 10 any stored scale factors. With no match the method logs
		// only the search line and returns null.
		boolean calibrationFound = false;
		String calibrationText = "";
		Object[] calibrationDetails = null;
		
		//without saved calibration details there is nothing to look up
		if (MainWindow.lightCalibrationDetails == null) return null;
		
		ConsolePanel.writeLine("2) CALIBRATE: trying to find calibration details of light frame: " + lightFile);
		
		int length = MainWindow.lightCalibrationDetails.length;
		
		for (int i = 0;i < length;i++) {
			
			// File.equals compares abstract pathnames. A relative path and an absolute path to the
			// same file therefore do not match.
			if (lightFile.equals((File)MainWindow.lightCalibrationDetails[i][0])) {
			
				calibrationDetails = new Object[] {
			
						MainWindow.lightCalibrationDetails[i][0],
						MainWindow.lightCalibrationDetails[i][1],
						MainWindow.lightCalibrationDetails[i][2], 
						MainWindow.lightCalibrationDetails[i][3], 
						MainWindow.lightCalibrationDetails[i][4], 
						MainWindow.lightCalibrationDetails[i][5], 
						MainWindow.lightCalibrationDetails[i][6], 
						MainWindow.lightCalibrationDetails[i][7], 
						MainWindow.lightCalibrationDetails[i][8], 
						MainWindow.lightCalibrationDetails[i][9], 
						MainWindow.lightCalibrationDetails[i][10]
				};
				
				//BIAS
				if (MainWindow.lightCalibrationDetails[i][1] != null) {
					
					calibrationFound = true;
					calibrationText = calibrationText + "2) CALIBRATE: Master Bias : " + ((File)MainWindow.lightCalibrationDetails[i][1]).toString() + System.lineSeparator();
				}
				
				//DARK
				if (MainWindow.lightCalibrationDetails[i][3] != null) {
					
					calibrationFound = true;
					
					// Column 9 is unboxed directly, so a row with a dark file is expected to hold
					// a non-null Boolean there.
					boolean subtractMasterDarkChecked = (Boolean)MainWindow.lightCalibrationDetails[i][9];
					if (subtractMasterDarkChecked) {
						
						calibrationText = calibrationText + "2) CALIBRATE: Master Dark : " + ((File)MainWindow.lightCalibrationDetails[i][3]).toString() + " applying dark frame scaling..." + System.lineSeparator();
						
						if (MainWindow.lightCalibrationDetails[i][10] == null) {
							
							//the scale factors are not yet known
							calibrationText = calibrationText + "2) CALIBRATE: calculating dark scale factor... " + System.lineSeparator();
						}
						else {
							
							double[] masterDarkScaleFactors = (double[])MainWindow.lightCalibrationDetails[i][10];
							// Derived third factor for the log only. Example: factors {1.0, 0.5,
							// 0.2, 0.4} give 1.0 + 2.0 * 0.5 * (0.4 - 0.2) = 1.2.
							double scale3 = masterDarkScaleFactors[0] + 2.0 * masterDarkScaleFactors[1] * (masterDarkScaleFactors[3] - masterDarkScaleFactors[2]);
							calibrationText = calibrationText + "2) CALIBRATE: using previously found dark scale factors: " + System.lineSeparator()
									+ "2) CALIBRATE: scale_1 : " + NumberFormatter.format(masterDarkScaleFactors[0], 10) + System.lineSeparator()
									+ "2) CALIBRATE: scale_2 : " + NumberFormatter.format(masterDarkScaleFactors[1], 10) + System.lineSeparator()
									+ "2) CALIBRATE: scale_3 : " + NumberFormatter.format(scale3, 10) + System.lineSeparator();
						}
					}
					else {
						
						calibrationText = calibrationText + "2) CALIBRATE: Master Dark : " + ((File)MainWindow.lightCalibrationDetails[i][3]).toString() + System.lineSeparator();
					}
				}
				
				//FLAT
				if (MainWindow.lightCalibrationDetails[i][5] != null) {
					
					calibrationFound = true;
					calibrationText = calibrationText + "2) CALIBRATE: Master Flat : " + ((File)MainWindow.lightCalibrationDetails[i][5]).toString() + System.lineSeparator();
				}
				
				//BPM
				if (MainWindow.lightCalibrationDetails[i][7] != null) {
					
					calibrationFound = true;
					calibrationText = calibrationText + "2) CALIBRATE: Bad Pixel Map : " + ((File)MainWindow.lightCalibrationDetails[i][7]).toString() + System.lineSeparator();
				}
			
				//report the finding
				if (calibrationFound) {
					
					// The header is prepended only after all four master columns are examined, so
					// it appears above the per-master lines in one console write.
					calibrationText = "2) CALIBRATE: found calibration masters for light frame: " + lightFile + System.lineSeparator() + calibrationText; 
				}
				else {
					
					// When none of the bias, dark, flat or map columns is set, the accumulated
					// text is discarded for a single not-found line. The copied row is still
					// returned.
					calibrationText = "2) CALIBRATE: DID NOT FIND calibration masters for light frame: " + lightFile; 
				}
				
				ConsolePanel.writeLine(calibrationText);
				
				calibrationText = null;
				
				// Stops at the first matching row, so any later row for the same light is ignored.
				break;
			}
		}
		
		//null if the light frame has no saved calibration details
		return calibrationDetails;
	}
	
	/**
	 * Modal dialog on the main frame that blocks the calling thread until it is dismissed. run
	 * calls it at most once across all instances, guarded by eightBitWarned.
	 */
	private static void showEightBitWarning() {
		
		String warningMessage = "To be able to perform accurate data calibration," + System.lineSeparator() + 
				"you will need to provide 16bits or 32bits data to APP." + System.lineSeparator() + System.lineSeparator() +
				"8bits data will not work, it will lead to very bad and strange results." + System.lineSeparator() + System.lineSeparator() +
				"Please make sure that your capture software or camera stores the captured data in 16 or 32 bits format." + System.lineSeparator() + System.lineSeparator() +
				"APP will now abort data calibration...";
		
		String dialogTitle = "CRITICAL WARNING: data is only 8bits, APP will NOT perform data calibration...";		
		
		warningMessage = dialogTitle + System.lineSeparator() + System.lineSeparator() + warningMessage;

    	JTextArea message = new JTextArea();
    	
		message.setFont(AstroPixelProcessor.dialogFont);
		message.setBackground(Color.DARK_GRAY);
		message.setForeground(new Color(204, 255, 255));
		message.setText(warningMessage);
		
		JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame, message, dialogTitle, JOptionPane.WARNING_MESSAGE, AstroPixelProcessor.dialogIcon);
		
		message = null;
		warningMessage = null;
		dialogTitle = null;
	}

	//show the clipping warning to the user
	public static void showClippingWarning() {
		
		// Builds the message from warningFileName, clippedWithPedestal and clippedWithoutPedestal,
		// so those static fields must be set before the call. The dialog blocks until it is
		// dismissed.
		String warningMessage = "This is only a warning that you might have a serious data problem." + System.lineSeparator() + "You can safely continue processing your data and this warning is only shown once." + System.lineSeparator() + System.lineSeparator();
		warningMessage = warningMessage + "Warning is triggered on file: " + System.lineSeparator() + warningFileName;
		warningMessage = warningMessage + System.lineSeparator() + System.lineSeparator() + "Despite having enabled an adaptive pedestal on your data," + System.lineSeparator() + "to prevent the clipping of pixels to a value of 0," + System.lineSeparator();
		warningMessage = warningMessage + clippedWithPedestal + " pixels are still clipping to 0 while using the adaptive pedestal." + System.lineSeparator();
		warningMessage = warningMessage + "Without the pedestal, " + clippedWithoutPedestal + " pixels were clipping to 0." + System.lineSeparator() + System.lineSeparator();
		warningMessage = warningMessage + "This might be a serious data issue which you want to solve," + System.lineSeparator() + "because it could lead to a problem with your integrated data." + System.lineSeparator() + System.lineSeparator();
		warningMessage = warningMessage + "It is caused by either:" + System.lineSeparator() + System.lineSeparator();
		warningMessage = warningMessage + "1) your data is underexposed. If your setup allows it, try to expose longer." + System.lineSeparator() + System.lineSeparator();
		warningMessage = warningMessage + "2) your bias/MasterBias/dark/MasterDark frame(s) are not compatible" + System.lineSeparator() + "   with your lights due to having a different sensor offset/pedestal." + System.lineSeparator() + System.lineSeparator();
		warningMessage = warningMessage + "3) you have a light leakage in your optical train so your bias/dark frames are not good.";
		
		String dialogTitle = "WARNING: you might have a serious data issue!";		
		
		warningMessage = dialogTitle + System.lineSeparator() + System.lineSeparator() + warningMessage;

    	JTextArea message = new JTextArea();
    	
		message.setFont(AstroPixelProcessor.dialogFont);
		message.setBackground(Color.DARK_GRAY);
		message.setForeground(new Color(204, 255, 255));
		message.setText(warningMessage);
		
		JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame, message, dialogTitle, JOptionPane.WARNING_MESSAGE, AstroPixelProcessor.dialogIcon);
		
		message = null;
		warningMessage = null;
		dialogTitle = null;
	}
	
	/**
	 * Set when a worker's wait is interrupted, cancelled or fails. run checks it after each job
	 * and returns early, skipping every later step. That includes the final pedestal store, so
	 * slots 48 and 49 keep the zeros written by the constructor.
	 */
	private boolean aborted = false;
	
	public boolean isAborted() {
		return aborted;
	}

	/**
	 * run reads this flag only between steps, so setting it from outside stops run at its next
	 * isAborted check. Workers get no reference to the flag.
	 */
	public void setAborted(boolean aborted) {
		this.aborted = aborted;
	}

	//constructor with all the parameters that we need to perform the calibration
	public LightFrameCalibrator(Object[] lightData, File biasFile, String biasName, File darkFile, String darkName, File flatFile, String flatName, File badPixelMapFile, String badPixelMapName,
			
			boolean computePedestal, double[] pedestalTable, String calibrationTag, double pedestalSigmaLow, double pedestalSigmaHigh, boolean adaptivePedestal,
			boolean coldColumnCorrection, double coldColumnKappa, boolean hotColumnCorrection, double hotColumnKappa, boolean hotPixelCorrection, double hotPixelKappa, double exposureRatio) {
		
		//enable verbose logging when it is selected
		if (AstroPixelProcessor.verboseLoggingCheckBox.isSelected()) verboseLogging = true;

		//we assume we have integer data sets until some other data is added
		floatProcessing = false;
			
		// Cleared first so the light carries a zero pedestal unless run reaches its end. There
		// slot 48 gets the offset times exposureRatio and slot 49 the raw offset.
		lightData[48] = 0.0; //pedestalOffset * exposureRatio
		lightData[49] = 0.0; //pedestalOffset
		
		this.lightData = lightData;
		
		// lightData slot 1 must hold the light's BufferedImage. Its raster supplies the dimensions
		// and band count used by every master check in run.
		this.lightRaster = ((BufferedImage) lightData[1]).getRaster();
		
		this.lightWidth = lightRaster.getWidth();
		this.lightHeight = lightRaster.getHeight();
		this.lightBands = lightRaster.getNumBands();
		
		// Slot 15 holds crop margins in the order left, right, top, bottom. Right and bottom
		// margins are turned into end coordinates. Example: width 100 with left 10 and right 5
		// gives cropWidth 85 and cropRight 95.
		int[] cropArea = (int[])lightData[15];
		
		cropX = cropArea[0];
		
		int cropWidth = lightWidth - cropX - cropArea[1];
		
		cropY = cropArea[2];
		
		int cropHeight = lightHeight - cropY - cropArea[3];

		cropRight = cropX + cropWidth;
		cropBottom = cropY + cropHeight;
		
		this.biasFile = biasFile;
		this.biasName = biasName;

		this.darkFile = darkFile;
		this.darkName = darkName;

		this.flatFile = flatFile;
		this.flatName = flatName;

		this.badPixelMapFile = badPixelMapFile;
		this.badPixelMapName = badPixelMapName;
		
		//pedestal computation parameters
		this.computePedestal = computePedestal;
		this.pedestalTable = pedestalTable;
		this.calibrationTag = calibrationTag;
		this.pedestalSigmaLow = pedestalSigmaLow;
		this.pedestalSigmaHigh = pedestalSigmaHigh;
		
		//the adaptive pedestal needs a MasterBias or MasterDark
		if (adaptivePedestal && darkFile == null && biasFile == null) {
		
			// Forced off when neither a bias nor a dark is given. The flat-only branch runs
			// without a pedestal loop anyway.
			this.adaptivePedestal = false;
			ConsolePanel.writeLine("2) CALIBRATE: Adaptive Data Pedestal: is disabled, no MasterBias or MasterDark present");
		}
		else {
			
			this.adaptivePedestal = adaptivePedestal;
		}
		pedestalOffset = 0.0;
		iterationCount = 0;
		// pedestalDisabled starts as the opposite of the effective adaptivePedestal setting. run
		// re-derives it the same way whenever a bias, dark or flat is reloaded.
		pedestalDisabled = false;
		String pedestalDisabledStatus = "enabled";
		if (!this.adaptivePedestal) {
			
			pedestalDisabledStatus = "disabled";
			pedestalDisabled = true;
		}
		
		ConsolePanel.writeLine("2) CALIBRATE: Adaptive Data Pedestal: " + pedestalDisabledStatus);
		
		pedestalDisabledStatus = null;
		
		//an exposure ratio of 0.0 falls back to 1.0
		if (exposureRatio == 0.0) this.exposureRatio = 1.0;
		else this.exposureRatio = exposureRatio;
		
		//set correction parameters
		this.coldColumnCorrection = coldColumnCorrection;
		// Kappas are narrowed to float here and passed on as floats to the cosmetic correctors in
		// run.
		this.coldColumnKappa = (float) coldColumnKappa;
		
		this.hotColumnCorrection = hotColumnCorrection;
		this.hotColumnKappa = (float) hotColumnKappa;
		
		this.hotPixelCorrection = hotPixelCorrection;
		this.hotPixelKappa = (float) hotPixelKappa;
	}

	//run calibration with the available BIAS, DARK, FLAT and BPM masters
	@Override
	public void run() {
		
		// The frame table is copied once. The CFA lookups below then scan a fixed snapshot rather
		// than the live table.
		Object[][] frames = MatrixUtils2.copyObjectArray2D(MainWindow.frameTable);
		
		//get the max image data value from the full image
		dataScale = Statistics.maxImageValue(lightData);
		
		//identity matrices so that the color matrices have no impact on the loaded calibration frames
		double[][] identityMatrix = new double[3][3];
		// The same identity matrix is passed as both color matrix arguments of every FrameLoader
		// call below.
		identityMatrix[0][0] = 1;
		identityMatrix[1][1] = 1;
		identityMatrix[2][2] = 1;
		
		//load the bias frame and analyse it if not yet done
		if (biasFile != null) {
		
			//first time, not yet loaded or a different calibration frame was loaded since then
			if (biasFile != lastBiasFile || masterBiasData == null) {
				
				//destroy the old one
				masterBiasData = null;
				
				//reset the pedestal
				pedestalOffset = 0.0;
				// The reload test compares File references, not paths, so a different File object
				// for the same path also triggers a reload. A reload restarts the pedestal search:
				// offset and iteration count go back to zero, and pedestalDisabled is re-derived
				// from adaptivePedestal.
				if (adaptivePedestal) {
				
					ConsolePanel.writeLine("2) CALIBRATE: Adaptive Data Pedestal re-initialized at: 0");
					
					pedestalDisabled = false;	
				}
				else {
					
					pedestalDisabled = true;
				}
				
				//reset the pedestal iteration counter
				iterationCount = 0;
				
				//setup the worker job
				FrameLoader biasLoader = new FrameLoader(biasName, "rawLinearImage", true, biasFile, redMultiplier, greenMultiplier, blueMultiplier, cameraWhiteBalance, demosaicAlgorithm, demosaicPattern, forceCFA, false, false, null, null, false, null, null, false, null, null, false, null, null, false, null, 0, noExtras, normalizeMethod, null, false, false, cameraColorMatrix, 1.0, 1.0, null, false, MainWindow.noBlurString, null, null, null, "getComposition", false, 0.0, AstroPixelProcessor.frameTypes[9], false, null, false, identityMatrix, identityMatrix, false, 1.0, false, 1.0, false, 1.0, false);
				
				//start this job
				Future future = AstroPixelProcessor.secondaryExecutor.submit(biasLoader);
				
				try {
					
					// Blocks until the loader finishes. On interruption, cancellation or loader
					// failure the run is aborted and masterBiasData stays null, so the next light
					// retries the load.
					masterBiasData = (Object[]) future.get();
				}
				catch(InterruptedException | CancellationException | ExecutionException ex) {
	   		   		
					setAborted(true);
				}
				
				//empty the job
				future = null;
				biasLoader = null;
				
				//return if job was cancelled/aborted
				if (isAborted()) return;
			}
			
			//the stats are cached in the master data
			if (masterBiasData[39] == null | masterBiasData[40] == null | masterBiasData[41] == null) { 
				
				// Statistics are computed only while any of slots 39 to 41 is empty. A bias kept
				// in the cache for later lights skips this work.
				ConsolePanel.writeLine("2) CALIBRATE: analysing MasterBias...");
				
				String cfaStatus = "no";
				String cfaPattern = "RGGB";
				
				//look up the CFA status of the bias in the frame list
				String biasFileString = biasFile.toString();
				
				// Finds the bias in the snapshot by frame type and path string, and takes its CFA
				// status from column 18. Without a match the defaults no and RGGB stay.
				for (int i = 0; i < frames.length; i++) {
					
					String selectedTab = MainWindow.frameTypeOf(((String)frames[i][1]).toString());
					
					if (selectedTab.equals(AstroPixelProcessor.frameTypes[9])) {
						
						String compareMe = ((File)frames[i][2]).toString();
						
						if (biasFileString.equals(compareMe)) {
							
							cfaStatus = (String)frames[i][18];
							compareMe = null;
							break;
						}
						compareMe = null;
					}
				}
				
				biasFileString = null;
				
				// A status other than no or yes is taken as the pattern itself. For example, GBRG
				// becomes pattern GBRG with status yes.
				if (cfaStatus.equals("no") || cfaStatus.equals("yes")) {
					
					//cfaStatus ok, keep the default pattern
				}
				else { //otherwise the status holds the CFA pattern
					
					cfaPattern = cfaStatus;
					cfaStatus = "yes";
				}
				
				//force CFA uses the pattern selected by the user
				if (forceCFA) {
					
					// Forcing CFA overrides the frame list. When the UI choice equals the first
					// entry of cfaPatternsWithSupported, RGGB is used instead.
					cfaStatus = "yes";
					cfaPattern = demosaicPattern;
					if (cfaPattern.equals(DemosaicWorker.cfaPatternsWithSupported[0])) cfaPattern = "RGGB";
				}
				
				ChannelStatisticsWorker stats = new ChannelStatisticsWorker(masterBiasData, cfaStatus, cfaPattern);
				
				//start this job
				AstroPixelProcessor.secondaryExecutor.submit(stats);
				
				Object[][] calculatedStats = null;
				
				try {
					
					// The worker is submitted and then waited on directly, so it serves as its own
					// future. Each result row supplies median, mean and noise in columns 1, 2 and
					// 3, one row per channel.
					calculatedStats = (Object[][]) stats.get();
				}
				catch(InterruptedException | CancellationException | ExecutionException ex) {
					
					setAborted(true);
				}
				stats = null;
				
				//return if job was cancelled/aborted
				if (isAborted()) return;
				
				double[] channelMedians = new double[calculatedStats.length];
				double[] channelMeans = new double[calculatedStats.length];
				double[] channelNoises = new double[calculatedStats.length];
				
				for (int i = 0; i < calculatedStats.length; i++) {
					
					channelMedians[i] = (double)calculatedStats[i][1];
					channelMeans[i] = (double)calculatedStats[i][2];
					channelNoises[i] = (double)calculatedStats[i][3];
				}
				
				masterBiasData[39] = channelMedians;
				masterBiasData[40] = channelMeans;
				masterBiasData[41] = channelNoises;
				
				calculatedStats = null;
				channelMeans = null;
				channelMedians = null;
				channelNoises = null;
				
				ConsolePanel.writeLine("2) CALIBRATE: MasterBias analysed");
			}
			
			//for checking later
			lastBiasFile = biasFile;
			
			// lastBiasFile is updated before this size check. A mismatched bias therefore stays
			// cached and is checked again, not reloaded, by the next light that uses the same
			// file.
			int width = ((BufferedImage)masterBiasData[1]).getWidth();
			int height = ((BufferedImage)masterBiasData[1]).getHeight();
			
			//the dimensions must be the same as for the light frame, if not => abort calibration
			if (width != lightWidth | height != lightHeight) {
				
				// A size mismatch ends run without setting aborted. The light is left uncalibrated
				// and its stored pedestal stays zero, so callers cannot tell this case apart from
				// success through isAborted.
				JTextArea message = new JTextArea();
				
				message.append(" Bias calibration is not possible due to different frame dimensions" + System.lineSeparator());
				message.append(" the light to be calibrated has a dimension of: " + lightWidth + " x " + lightHeight + System.lineSeparator());
				message.append(" the calibration frame has a dimension of: " + width + " x " + height + System.lineSeparator());

				WarningDialog warningDialog = new WarningDialog();
				warningDialog.showWarningArea(message);

				warningDialog = null;
				message = null;
				
				return;
			}
		}

		if (darkFile != null) {

			//first time, not yet loaded or a different calibration frame was loaded since then
			if (darkFile != lastDarkFile || masterDarkData == null) {
				
				//destroy the old one
				masterDarkData = null;
				
				//reset the pedestal
				pedestalOffset = 0.0;
				// Loading a new dark also restarts the pedestal search, even if the bias was just
				// reloaded in this same run.
				if (adaptivePedestal) {
				
					ConsolePanel.writeLine("2) CALIBRATE: Adaptive Data Pedestal re-initialized at: 0");
					
					pedestalDisabled = false;	
				}
				else {
					
					pedestalDisabled = true;
				}
				
				//reset the pedestal iteration counter
				iterationCount = 0;
				
				//setup the worker job
				FrameLoader darkLoader = new FrameLoader(darkName, "rawLinearImage", true, darkFile, redMultiplier, greenMultiplier, blueMultiplier, cameraWhiteBalance, demosaicAlgorithm, demosaicPattern, forceCFA, false, false, null, null, false, null, null, false, null, null, false, null, null, false, null, 0, noExtras, normalizeMethod, null, false, false, cameraColorMatrix, 1.0, 1.0, null, false, MainWindow.noBlurString, null, null, null, "getComposition", false, 0.0, AstroPixelProcessor.frameTypes[8], false, null, false, identityMatrix, identityMatrix, false, 1.0, false, 1.0, false, 1.0, false);
				
				//start this job
				Future future = AstroPixelProcessor.secondaryExecutor.submit(darkLoader);
				
				try {
					
					// On failure masterDarkData stays null and lastDarkFile is not updated, so the
					// next light loads the dark again.
					masterDarkData = (Object[]) future.get();
				}
				catch(InterruptedException | CancellationException | ExecutionException ex) {
	   		   		
					setAborted(true);
				}
				
				//empty the job
				future = null;
				darkLoader = null;

				//return if job was cancelled/aborted
				if (isAborted()) return;
			}
			
			//the stats are cached in the master data
			if (masterDarkData[39] == null | masterDarkData[40] == null | masterDarkData[41] == null) {
				
				ConsolePanel.writeLine("2) CALIBRATE: analysing MasterDark...");
				
				String cfaStatus = "no";
				String cfaPattern = "RGGB";
				
				//look up the CFA status of the dark in the frame list
				String darkFileString = darkFile.toString();
				
				for (int i = 0; i < frames.length; i++) {
					
					// Checks the abort flag on each row, so an outside setAborted call stops the
					// scan.
					if (isAborted()) return;
					
					String selectedTab = MainWindow.frameTypeOf(((String)frames[i][1]).toString());
					
					if (selectedTab.equals(AstroPixelProcessor.frameTypes[8])) {
						
						String compareMe = ((File)frames[i][2]).toString();
						
						if (darkFileString.equals(compareMe)) {
							
							cfaStatus = (String)frames[i][18];
							compareMe = null;
							break;
						}
						compareMe = null;
					}
				}
				
				darkFileString = null;
				
				if (cfaStatus.equals("no") || cfaStatus.equals("yes")) {
					
					//cfaStatus ok, keep the default pattern
				}
				else { //otherwise the status holds the CFA pattern
					
					cfaPattern = cfaStatus;
					cfaStatus = "yes";
				}

				//force CFA uses the pattern selected by the user
				if (forceCFA) {
					
					cfaStatus = "yes";
					cfaPattern = demosaicPattern;
					if (cfaPattern.equals(DemosaicWorker.cfaPatternsWithSupported[0])) cfaPattern = "RGGB";
				}
	
				ChannelStatisticsWorker stats = new ChannelStatisticsWorker(masterDarkData, cfaStatus, cfaPattern);
				
				//start this job
				AstroPixelProcessor.secondaryExecutor.submit(stats);
				
				Object[][] calculatedStats = null;
				
				try {
					
					calculatedStats = (Object[][]) stats.get();
				}
				catch(InterruptedException | CancellationException | ExecutionException ex) {
					
					setAborted(true);
				}
				
				stats = null;
				
				//return if job was cancelled/aborted
				if (isAborted()) return;
				
				double[] channelMedians = new double[calculatedStats.length];
				double[] channelMeans = new double[calculatedStats.length];
				double[] channelNoises = new double[calculatedStats.length];
				
				for (int i = 0; i < calculatedStats.length; i++) {
					
					channelMedians[i] = (double)calculatedStats[i][1];
					channelMeans[i] = (double)calculatedStats[i][2];
					channelNoises[i] = (double)calculatedStats[i][3];
				}
				
				masterDarkData[39] = channelMedians;
				masterDarkData[40] = channelMeans;
				masterDarkData[41] = channelNoises;
					
				calculatedStats = null;
				channelMeans = null;
				channelMedians = null;
				channelNoises = null;
				
				ConsolePanel.writeLine("2) CALIBRATE: MasterDark analysed");
			}		
			
			//warn if the MasterBias median is clearly above the MasterDark median
			if (darkFile != null && biasFile != null) {
				
				//median values for each channel
				double[] masterBiasStats = (double[]) masterBiasData[39];
				// The bias block has already finished by this point, so both masters have their
				// medians in slot 39.
				double[] masterDarkStats = (double[]) masterDarkData[39];
				
				//get the smallest number of both
				int loopMax_1 = masterBiasStats.length;
				// Only channels present in both masters are compared. A 1-channel bias against a
				// 3-channel dark compares channel 1 alone.
				if (masterDarkStats.length < loopMax_1) loopMax_1 = masterDarkStats.length;
				
				//compare channel by channel, warn at 2% or more
				for (int channel = 0; channel < loopMax_1; channel++) {
			
					// Warns without stopping. Example: bias median 1020 and dark median 1000 give
					// 1020 >= 1.02 * 1000, so the warning prints; a bias median of 1019 would not.
					if (masterBiasStats[channel] >= (1.02 * masterDarkStats[channel])) {
						
						ConsolePanel.writeLine("2) CALIBRATE: WARNING !!! we have detected a possible sensor offset issue between the MasterBias and the Masterdark !" + System.lineSeparator() + "2) CALIBRATE: WARNING !!! the MasterBias has a median value of: " + NumberFormatter.format(masterBiasStats[channel], 10) + " for channel " + (channel + 1) + System.lineSeparator() + "2) CALIBRATE: WARNING !!! the MasterDark has a median value of: " + NumberFormatter.format(masterDarkStats[channel], 10) + " for channel " + (channel + 1) + System.lineSeparator() + "2) CALIBRATE: WARNING !!! normally, the median value of the MasterDark should be the same or larger than the median value of the MasterBias" + System.lineSeparator() + "2) CALIBRATE: WARNING !!! because a dark should always contain the entire bias signal plus the dark current and possible amp glow signals" + System.lineSeparator() + "2) CALIBRATE: WARNING !!! some CMOS sensors however exhibit this behaviour due to CMOS technology.");
					}
				}
				
				//free the pointers
				masterBiasStats = null;
				masterDarkStats = null;
			}
		
			//for checking later
			lastDarkFile = darkFile;
			
			int width = ((BufferedImage)masterDarkData[1]).getWidth();
			int height = ((BufferedImage)masterDarkData[1]).getHeight();
			
			//the dimensions must be the same as for the light frame, if not => abort calibration
			if (width != lightWidth | height != lightHeight) {
				
				JTextArea message = new JTextArea();
				
				message.append(" Dark calibration is not possible due to different frame dimensions" + System.lineSeparator());
				message.append(" the light to be calibrated has a dimension of: " + lightWidth + " x " + lightHeight + System.lineSeparator());
				message.append(" the calibration frame has a dimension of: " + width + " x " + height + System.lineSeparator());

				
				WarningDialog warningDialog = new WarningDialog();
				warningDialog.showWarningArea(message);

				warningDialog = null;
				message = null;
				
				return;
			}
		}
		if (flatFile != null) {
			
			//first time, not yet loaded or a different calibration frame was loaded since then
			if (flatFile != lastFlatFile || masterFlatData == null) {
				
				//destroy the old one
				masterFlatData = null;
				
				//reset the pedestal
				pedestalOffset = 0.0;
				// A new flat restarts the pedestal search as well, although the flat-only branch
				// never uses it.
				if (adaptivePedestal) {
				
					ConsolePanel.writeLine("2) CALIBRATE: Adaptive Data Pedestal re-initialized at: 0");
					
					pedestalDisabled = false;	
				}
				else {
					
					pedestalDisabled = true;
				}
				
				//reset the pedestal iteration counter
				iterationCount = 0;
				
				//setup the worker job
				FrameLoader flatLoader = new FrameLoader(flatName, "rawLinearImage", true, flatFile, redMultiplier, greenMultiplier, blueMultiplier, cameraWhiteBalance, demosaicAlgorithm, demosaicPattern, forceCFA, false, false, null, null, false, null, null, false, null, null, false, null, null, false, null, 0, noExtras, normalizeMethod, null, false, false, cameraColorMatrix, 1.0, 1.0, null, false, MainWindow.noBlurString, null, null, null, "getComposition", false, 0.0, AstroPixelProcessor.frameTypes[7], false, null, false, identityMatrix, identityMatrix, false, 1.0, false, 1.0, false, 1.0, false);
				
				//start this job
				Future future = AstroPixelProcessor.secondaryExecutor.submit(flatLoader);
				
				try {
					
					masterFlatData = (Object[]) future.get();
				}
				catch(InterruptedException | CancellationException | ExecutionException ex) {
	   		   		
					setAborted(true);
				}
				
				//empty the job
				future = null;
				flatLoader = null;
				
				//return if job was cancelled/aborted
				if (isAborted()) return;
			}
			
			//the flat normalization is cached in the masterFlatData object at [5]
			if (masterFlatData[5] == null) { 
				
				// Runs only while slot 5 of the cached flat is empty, so each flat is analysed
				// once for as long as it stays cached.
				ConsolePanel.writeLine("2) CALIBRATE: analysing MasterFlat for normalization of flat-field correction...");
				
				String cfaStatus = "no";
				String cfaPattern = "RGGB";
				
				//look up the CFA status of the flat in the frame list
				String flatFileString = flatFile.toString();
				
				for (int i = 0; i < frames.length; i++) {
					
					if (isAborted()) return;
					
					String selectedTab = MainWindow.frameTypeOf(((String)frames[i][1]).toString());
					
					if (selectedTab.equals(AstroPixelProcessor.frameTypes[7])) {
						
						String compareMe = ((File)frames[i][2]).toString();
						
						if (flatFileString.equals(compareMe)) {
							
							cfaStatus = (String)frames[i][18];
							compareMe = null;
							break;
						}
						compareMe = null;
					}
				}
				
				flatFileString = null;
				
				if (cfaStatus.equals("no") || cfaStatus.equals("yes")) {
					
					//cfaStatus ok, keep the default pattern
				}
				else { //otherwise the status holds the CFA pattern
					
					cfaPattern = cfaStatus;
					cfaStatus = "yes";
				}

				//force CFA uses the pattern selected by the user
				if (forceCFA) {
					
					cfaStatus = "yes";
					cfaPattern = demosaicPattern;
					if (cfaPattern.equals(DemosaicWorker.cfaPatternsWithSupported[0])) cfaPattern = "RGGB";
				}
				
				// cfaStatus is always yes or no at this point. One of the two MasterFlatCreator
				// helpers therefore supplies the levels: the CFA one, given the pattern, for yes,
				// and the plain one for no.
				double[] channelMedians = null;
				
				//compute the background per channel
				if (cfaStatus.equals("yes")) {
					
					channelMedians = MasterFlatCreator.getCfaChannelLocations((BufferedImage)masterFlatData[1], cfaPattern);
				}
				else if (cfaStatus.equals("no")){
					
					channelMedians = MasterFlatCreator.getChannelLocations((BufferedImage)masterFlatData[1]);
				}
				
				masterFlatData[5] = channelMedians;
				
				//cleanup
				cfaStatus = null;
				cfaPattern = null;
				channelMedians = null;
			}
			
			// Read after the cache check, so it is set both for a freshly analysed flat and for
			// one reused from an earlier light.
			flatNormalization = (double[])masterFlatData[5];
		
			//for checking later
			lastFlatFile = flatFile;
			
			// lastFlatFile is set before the checks below. A flat that fails them stays cached
			// together with its normalization.
			int width = ((BufferedImage)masterFlatData[1]).getWidth();
			int height = ((BufferedImage)masterFlatData[1]).getHeight();
			
			//the dimensions must be the same as for the light frame, if not => abort calibration
			if (width != lightWidth | height != lightHeight) {
				
				JTextArea message = new JTextArea();
				
				message.append(" Flat field calibration is not possible due to different frame dimensions" + System.lineSeparator());
				message.append(" the light to be calibrated has a dimension of: " + lightWidth + " x " + lightHeight + System.lineSeparator());
				message.append(" the calibration frame has a dimension of: " + width + " x " + height + System.lineSeparator());

				
				WarningDialog warningDialog = new WarningDialog();
				warningDialog.showWarningArea(message);

				warningDialog = null;
				message = null;
				
				return;
			}
			
			// Example: three normalization values against a one-band light stop run here with a
			// dialog. As with the size checks, aborted is not set.
			if (flatNormalization.length != lightBands) {
				
				JTextArea message = new JTextArea();
				
				message.append(" Flat field calibration is not possible" + System.lineSeparator());
				message.append(" The masterflat and the light frame aren't compatible" + System.lineSeparator());
				message.append(" The masterflat has " + flatNormalization.length + " channels and " + System.lineSeparator());
				message.append(" the light frame has " + lightBands + " channels." + System.lineSeparator() + System.lineSeparator());
				message.append(" Perhaps you forgot to enable FORCE BAYER CFA in" + System.lineSeparator());
				message.append(" 0) RAW/FITS to tell APP that this is color data?" + System.lineSeparator());

				
				WarningDialog warningDialog = new WarningDialog();
				warningDialog.showWarningArea(message);

				warningDialog = null;
				message = null;
				
				return;
			}
		}
		// The bad pixel map gets no statistics and no normalization. Reloading it does not reset
		// the pedestal, unlike the bias, dark and flat.
		if (badPixelMapFile != null) {

			//first time, not yet loaded or a different calibration frame was loaded since then
			if (badPixelMapFile != lastBadPixelMapFile || badPixelMapData == null) {
				
				//destroy the old one
				badPixelMapData = null;
				
				//setup the worker job
				FrameLoader badPixelMapLoader = new FrameLoader(badPixelMapName, "rawLinearImage", true, badPixelMapFile, redMultiplier, greenMultiplier, blueMultiplier, cameraWhiteBalance, demosaicAlgorithm, demosaicPattern, forceCFA, false, false, null, null, false, null, null, false, null, null, false, null, null, false, null, 0, noExtras, normalizeMethod, null, false, false, cameraColorMatrix, 1.0, 1.0, null, false, MainWindow.noBlurString, null, null, null, "getComposition", false, 0.0, AstroPixelProcessor.frameTypes[6], false, null, false, identityMatrix, identityMatrix, false, 1.0, false, 1.0, false, 1.0, false);
				
				//start this job
				Future future = AstroPixelProcessor.secondaryExecutor.submit(badPixelMapLoader);
				
				try {
					
					// On failure badPixelMapData stays null and lastBadPixelMapFile is left
					// unchanged.
					badPixelMapData = (Object[]) future.get();
				}
				catch(InterruptedException | CancellationException | ExecutionException ex) {
	   		   		
					setAborted(true);
				}
				
				//empty the job
				future = null;
				badPixelMapLoader = null;
				
				//return if job was cancelled/aborted
				if (isAborted()) return;
			}
		
			//for checking later
			lastBadPixelMapFile = badPixelMapFile;
			
			int width = ((BufferedImage)badPixelMapData[1]).getWidth();
			int height = ((BufferedImage)badPixelMapData[1]).getHeight();
			
			//the dimensions must be the same as for the light frame, if not => abort calibration
			if (width != lightWidth | height != lightHeight) { 
				
				JTextArea message = new JTextArea();
				
				message.append(" BPM calibration is not possible due to different frame dimensions" + System.lineSeparator());
				message.append(" the light to be calibrated has a dimension of: " + lightWidth + " x " + lightHeight + System.lineSeparator());
				message.append(" the calibration frame has a dimension of: " + width + " x " + height + System.lineSeparator());

				
				WarningDialog warningDialog = new WarningDialog();
				warningDialog.showWarningArea(message);

				warningDialog = null;
				message = null;
				
				return;
			}
		}

		//calibration is aborted when a master only has 8bits data
		boolean eightBitDataFound = false;
		// Only the bias, dark and flat are tested here. An 8-bit light or bad pixel map does not
		// stop calibration at this step.
		if (biasFile != null) {
			
			if (masterBiasData != null) {
			
				// Slot 1 of each master holds its image. A TYPE_BYTE data buffer marks 8-bit data.
				if (((BufferedImage)masterBiasData[1]).getRaster().getDataBuffer().getDataType() == DataBuffer.TYPE_BYTE) {
					
					eightBitDataFound = true;
					ConsolePanel.writeLine("2) CALIBRATE: ABORTING DATA CALIBRATION, the MasterBias only has 8bits data...");
				}
			}
		}

		if (darkFile != null) {
		
			if (masterDarkData != null) {
			
				if (((BufferedImage)masterDarkData[1]).getRaster().getDataBuffer().getDataType() == DataBuffer.TYPE_BYTE) {
					
					eightBitDataFound = true;
					ConsolePanel.writeLine("2) CALIBRATE: ABORTING DATA CALIBRATION, the MasterDark only has 8bits data...");
				}
			}
		}
		
		if (flatFile != null) {
			
			if (masterFlatData != null) {
			
				if (((BufferedImage)masterFlatData[1]).getRaster().getDataBuffer().getDataType() == DataBuffer.TYPE_BYTE) {
					
					eightBitDataFound = true;
					ConsolePanel.writeLine("2) CALIBRATE: ABORTING DATA CALIBRATION, the MasterFlat only has 8bits data...");
				}
			}
		}
			
		// The dialog appears only for the first 8-bit case across all instances, through the
		// static flag. Later lights only log the abort. In both cases run returns without setting
		// aborted.
		if (eightBitDataFound & !eightBitWarned) {
			
			//the dialog is only shown once
			showEightBitWarning();
			ConsolePanel.writeLine("2) CALIBRATE: ABORTING DATA CALIBRATION, 8BITS data detected...");
			eightBitWarned = true;
			return;
		}
		else if (eightBitDataFound) {
			
			ConsolePanel.writeLine("2) CALIBRATE: ABORTING DATA CALIBRATION, 8BITS data detected...");
			return;
		}
		
		//32bits integer or floating point data switches the calibration to normalized floats
		if (lightRaster.getDataBuffer().getDataType() >= DataBuffer.TYPE_INT) floatProcessing = true;
		
		// DataBuffer type codes rise from byte through ushort and short to int, float and double.
		// So any 32-bit integer, float or double buffer among the light, bias, dark and flat
		// switches the whole set to normalized floats, while sets that are all 16-bit keep their
		// integer types.
		if (biasFile != null) {
			
			if (masterBiasData != null) {
			
				if (((BufferedImage)masterBiasData[1]).getRaster().getDataBuffer().getDataType() >= DataBuffer.TYPE_INT) floatProcessing = true;
			}
		}

		if (darkFile != null) {
		
			if (masterDarkData != null) {
		
				if (((BufferedImage)masterDarkData[1]).getRaster().getDataBuffer().getDataType() >= DataBuffer.TYPE_INT) floatProcessing = true;
			}
		}
		
		if (flatFile != null) {
			
			if (masterFlatData != null) {
			
				if (((BufferedImage)masterFlatData[1]).getRaster().getDataBuffer().getDataType() >= DataBuffer.TYPE_INT) floatProcessing = true;
			}
		}
		
		// Last abort check before conversion, which catches a flag set from outside while the
		// masters were loading.
		if (isAborted()) return;

		//CONVERT THE LIGHT AND CALIBRATION FRAMES
		if (floatProcessing) {
			
			ConsolePanel.writeLine("2) CALIBRATE: performing calibration in 32bits normalized floats...");
			
			// A buffer is converted when it is not float or its maximum is not exactly 1.00. A
			// float light peaking at 0.8 is still sent through the converter. dataScale is read
			// again afterwards because the conversion changes the maximum.
			if (((BufferedImage)lightData[1]).getRaster().getDataBuffer().getDataType() != DataBuffer.TYPE_FLOAT | Statistics.maxImageValue(lightData) != 1.00) {
				
				ConsolePanel.writeLine("2) CALIBRATE: converting data to 32bits normalized floats...");
				
				//setup the worker job
				ImageObjectConverter dataTypeAndScaleConversionWorker = new ImageObjectConverter(lightData, DataBuffer.TYPE_FLOAT, 1.00, true, false);
				
				//start this job
				Future future = AstroPixelProcessor.secondaryExecutor.submit(dataTypeAndScaleConversionWorker);
				
				// Interruption or cancellation only aborts. A converter failure also shows a
				// module error dialog before aborting.
				try {
					
					future.get();
				}
				catch(InterruptedException | CancellationException ex) {
	   		   		
					setAborted(true);
				}
				catch(ExecutionException ex) {
					
					ModuleErrorDialog.showModuleError(ex, "imageObjectConverterWorkerNew");
					setAborted(true);
				}
				
				//empty the job 
				future = null;
				dataTypeAndScaleConversionWorker = null;
				
				//return if job was cancelled/aborted
				if (isAborted()) return;
				
				dataScale = Statistics.maxImageValue(lightData);
			}
			
			if (biasFile != null) {
				
				if (masterBiasData != null) {
				
					// Same test as for the light, applied to the cached master. The converter's
					// return value is not used.
					if (((BufferedImage)masterBiasData[1]).getRaster().getDataBuffer().getDataType() != DataBuffer.TYPE_FLOAT 
							| Statistics.maxImageValue(masterBiasData) != 1.00) {
					
						ConsolePanel.writeLine("2) CALIBRATE: converting MasterBias to 32bits normalized floats...");
						ImageObjectConverter dataTypeAndScaleConversionWorker = new ImageObjectConverter(masterBiasData, DataBuffer.TYPE_FLOAT, 1.00, true, false);
						Future future = AstroPixelProcessor.secondaryExecutor.submit(dataTypeAndScaleConversionWorker);
						try {
							
							future.get();
						}
						catch(InterruptedException | CancellationException ex) {
			   		   		
							setAborted(true);
						}
						catch(ExecutionException ex) {
							
							ModuleErrorDialog.showModuleError(ex, "imageObjectConverterWorkerNew");
							setAborted(true);
						}
						
						//empty the job 
						future = null;
						dataTypeAndScaleConversionWorker = null;
						
						//return if job was cancelled/aborted
						if (isAborted()) return;
					}
				}
			}
			
			if (darkFile != null) {
				
				if (masterDarkData != null) {
					
					if (((BufferedImage)masterDarkData[1]).getRaster().getDataBuffer().getDataType() != DataBuffer.TYPE_FLOAT
							| Statistics.maxImageValue(masterDarkData) != 1.00) {
						
						ConsolePanel.writeLine("2) CALIBRATE: converting MasterDark to 32bits normalized floats...");
						ImageObjectConverter dataTypeAndScaleConversionWorker = new ImageObjectConverter(masterDarkData, DataBuffer.TYPE_FLOAT, 1.00, true, false);
						Future future = AstroPixelProcessor.secondaryExecutor.submit(dataTypeAndScaleConversionWorker);
						try {
							
							future.get();
						}
						catch(InterruptedException | CancellationException ex) {
			   		   		
							setAborted(true);
						}
						catch(ExecutionException ex) {

							ModuleErrorDialog.showModuleError(ex, "imageObjectConverterWorkerNew");
							setAborted(true);
						}
						
						//empty the job 
						future = null;
						dataTypeAndScaleConversionWorker = null;
						
						//return if job was cancelled/aborted
						if (isAborted()) return;
					}
				}
			}
			
			if (flatFile != null) {
				
				if (masterFlatData != null) {
					
					if (((BufferedImage)masterFlatData[1]).getRaster().getDataBuffer().getDataType() != DataBuffer.TYPE_FLOAT
							| Statistics.maxImageValue(masterFlatData) != 1.00) {
						
						ConsolePanel.writeLine("2) CALIBRATE: converting MasterFlat to 32bits normalized floats...");
						ImageObjectConverter dataTypeAndScaleConversionWorker = new ImageObjectConverter(masterFlatData, DataBuffer.TYPE_FLOAT, 1.00, true, false);
						Future future = AstroPixelProcessor.secondaryExecutor.submit(dataTypeAndScaleConversionWorker);
						try {
							
							future.get();
						}
						catch(InterruptedException | CancellationException ex) {
			   		   		
							setAborted(true);
						}
						catch(ExecutionException ex) {

							ModuleErrorDialog.showModuleError(ex, "imageObjectConverterWorkerNew");
							setAborted(true);
						}
						
						//empty the job 
						future = null;
						dataTypeAndScaleConversionWorker = null;
						
						//return if job was cancelled/aborted
						if (isAborted()) return;
					}
				}
			}
		}
		
		//CALIBRATION
		//BIAS ONLY
		if (biasFile != null && darkFile == null && flatFile == null) {
			
			//repeat while the adaptive pedestal asks for another run
			boolean adaptivePedestalProcessingNeeded = true;
			// Each pass builds a new BiasCalibrator with the current pedestal state and reads its
			// clipped count. adjustPedestal then returns seven slots: continue flag, offset,
			// disabled flag, the two stamps, warned flag and iteration count. The loop ends when
			// slot 0 comes back false.
			while (adaptivePedestalProcessingNeeded) {
				
				calibratorResult = 0;
				BiasCalibrator biasCalibrator = new BiasCalibrator(lightData, masterBiasData, adaptivePedestal, pedestalDisabled, pedestalOffset, dataScale, cropX, cropRight, cropY, cropBottom);
				
				//start this job
				Future future = AstroPixelProcessor.secondaryExecutor.submit(biasCalibrator);
				
				try {
					
					future.get();
					// The count is read only after get returns normally. adjustPedestal uses it to
					// decide whether another pass is needed.
					calibratorResult = biasCalibrator.getClippedCount();
				}
				catch(InterruptedException | CancellationException ex) {
		   		   		
					setAborted(true);
				}
				catch(ExecutionException ex) {
				
					ModuleErrorDialog.showModuleError(ex, "BiasOrDarkCalibrator");
					setAborted(true);
				}
				
				//empty the job 
				future = null;
				biasCalibrator = null;
				
				//return if job was cancelled/aborted
				if (isAborted()) return;
				
				//adjust the adaptive pedestal
				Object[] adaptivePedestalTransition = null;
				// In this branch adjustPedestal receives the MasterBias.
				adaptivePedestalTransition = AdaptivePedestalCalibrator.adjustPedestal(lightData, masterBiasData, adaptivePedestalProcessingNeeded, adaptivePedestal, iterationCount, calibratorResult, pedestalOffset, pedestalDisabled, verboseLogging, pedestalWarned, pedestalStampA, pedestalStampB);
				adaptivePedestalProcessingNeeded = (boolean)adaptivePedestalTransition[0];
				pedestalOffset = (double)adaptivePedestalTransition[1];
				pedestalDisabled = (boolean)adaptivePedestalTransition[2];
				pedestalStampA = (long)adaptivePedestalTransition[3];
				pedestalStampB = (long)adaptivePedestalTransition[4];
				pedestalWarned = (boolean)adaptivePedestalTransition[5];
				iterationCount = (int)adaptivePedestalTransition[6];
				adaptivePedestalTransition = null;
				
			}
		}
		//DARK ONLY
		else if (biasFile == null && darkFile != null && flatFile == null) {

			boolean adaptivePedestalProcessingNeeded = true;
			while (adaptivePedestalProcessingNeeded) {
				
				calibratorResult = 0;
				// The same BiasCalibrator class is given masterDarkData in place of a bias, and
				// adjustPedestal below receives the dark.
				BiasCalibrator biasCalibrator = new BiasCalibrator(lightData, masterDarkData, adaptivePedestal, pedestalDisabled, pedestalOffset, dataScale, cropX, cropRight, cropY, cropBottom);
				
				//start this job
				Future future = AstroPixelProcessor.secondaryExecutor.submit(biasCalibrator);
				
				try {
					
					future.get();
					calibratorResult = biasCalibrator.getClippedCount();
		
				}
				catch(InterruptedException | CancellationException ex) {
		   		   		
					setAborted(true);
				}
				catch(ExecutionException ex) {
				
					ModuleErrorDialog.showModuleError(ex, "BiasOrDarkCalibrator");
					setAborted(true);
				}
				
				//empty the job 
				future = null;
				biasCalibrator = null;
				
				//return if job was cancelled/aborted
				if (isAborted()) return;
				
				//adjust the adaptive pedestal
				Object[] adaptivePedestalTransition = null;
				adaptivePedestalTransition = AdaptivePedestalCalibrator.adjustPedestal(lightData, masterDarkData, adaptivePedestalProcessingNeeded, adaptivePedestal, iterationCount, calibratorResult, pedestalOffset, pedestalDisabled, verboseLogging, pedestalWarned, pedestalStampA, pedestalStampB);
				adaptivePedestalProcessingNeeded = (boolean)adaptivePedestalTransition[0];
				pedestalOffset = (double)adaptivePedestalTransition[1];
				pedestalDisabled = (boolean)adaptivePedestalTransition[2];
				pedestalStampA = (long)adaptivePedestalTransition[3];
				pedestalStampB = (long)adaptivePedestalTransition[4];
				pedestalWarned = (boolean)adaptivePedestalTransition[5];
				iterationCount = (int)adaptivePedestalTransition[6];
				adaptivePedestalTransition = null;
			}
		}
		//BIAS AND DARK
		else if (biasFile != null && darkFile != null && flatFile == null) {
			
			//use the given scale table, or compute one if requested and none is given
			double[] activeScaleTable = pedestalTable;
			// scaleFactors starts as the caller's table. It changes only when that table is null,
			// computePedestal is set and DarkScaleWorker returns a new table.
			scaleFactors = pedestalTable;
			
			if (computePedestal) {
				
				if (pedestalTable == null) {
					
					// DarkScaleWorker gets the bias and dark medians, the dark noise and the
					// pedestal sigma limits. It also gets slots 17 and 18 of the dark, read as iso
					// and exposure time; both are unboxed, so they must hold Double values.
					double[] channelMedians = (double[]) masterBiasData[39];
					double[] darkMedians = (double[]) masterDarkData[39];
					double[] noise = (double[]) masterDarkData[41];
					
					double iso = (double)masterDarkData[17];
					double exposureTime = (double)masterDarkData[18];
					
					DarkScaleWorker darkScaleWorker = new DarkScaleWorker(masterBiasData, masterDarkData, lightData, channelMedians, darkMedians, noise, exposureTime, this.pedestalSigmaLow, iso, this.pedestalSigmaHigh, this.calibrationTag);
					
					AstroPixelProcessor.secondaryExecutor.submit(darkScaleWorker);
					
					try {
		
						// The worker is submitted and then waited on as its own future. On failure
						// run returns before scaleFactors is updated.
						activeScaleTable = (double[]) darkScaleWorker.get();
					}
					catch (InterruptedException | CancellationException e) {
						
						setAborted(true);
					}
					catch (ExecutionException e) {
						
						ModuleErrorDialog.showModuleError(e, "DarkScaleWorker");
						setAborted(true);
					}
					
					//return if job was cancelled/aborted
					if (isAborted()) return;
					
					scaleFactors = activeScaleTable;
				}
			}
			
			boolean adaptivePedestalProcessingNeeded = true;
			while (adaptivePedestalProcessingNeeded) {
				
				calibratorResult = 0;
				// With computePedestal false, activeScaleTable is simply pedestalTable, possibly
				// null, and both values go to BiasDarkCalibrator unchanged.
				BiasDarkCalibrator darkCalibrator = new BiasDarkCalibrator(lightData, masterBiasData, masterDarkData, computePedestal, activeScaleTable, adaptivePedestal, pedestalDisabled, pedestalOffset, dataScale, cropX, cropRight, cropY, cropBottom);
				
				//start this job
				Future future = AstroPixelProcessor.secondaryExecutor.submit(darkCalibrator);
				
				try {
					
					future.get();
					calibratorResult = darkCalibrator.getClippedCount();
				}
				catch(InterruptedException | CancellationException ex) {
		   		   		
					setAborted(true);
				}
				catch(ExecutionException ex) {
					
					ModuleErrorDialog.showModuleError(ex, "DarkCalibrator");
					setAborted(true);
				}
				
				//empty the job 
				future = null;
				darkCalibrator = null;
				
				//return if job was cancelled/aborted
				if (isAborted()) return;
				
				//adjust the adaptive pedestal
				Object[] adaptivePedestalTransition = null;
				// Here the MasterDark, not the bias, is handed to adjustPedestal.
				adaptivePedestalTransition = AdaptivePedestalCalibrator.adjustPedestal(lightData, masterDarkData, adaptivePedestalProcessingNeeded, adaptivePedestal, iterationCount, calibratorResult, pedestalOffset, pedestalDisabled, verboseLogging, pedestalWarned, pedestalStampA, pedestalStampB);
				adaptivePedestalProcessingNeeded = (boolean)adaptivePedestalTransition[0];
				pedestalOffset = (double)adaptivePedestalTransition[1];
				pedestalDisabled = (boolean)adaptivePedestalTransition[2];
				pedestalStampA = (long)adaptivePedestalTransition[3];
				pedestalStampB = (long)adaptivePedestalTransition[4];
				pedestalWarned = (boolean)adaptivePedestalTransition[5];
				iterationCount = (int)adaptivePedestalTransition[6];
				adaptivePedestalTransition = null;
			}
		}
		//FLAT ONLY
		else if (biasFile == null && darkFile == null && flatFile != null) {

			//store the dataScaling value to use for the calibration
			dataScale = Statistics.maxImageValue(lightData);
			// Flat-only calibration runs once, with no pedestal loop. dataScale is read again and
			// stored in lightData slot 23.
			lightData[23] = dataScale;
			
			// The pedestal fields are not touched in this branch. The offset stored at the end of
			// run is therefore zero, as set by the constructor or a reload.
			FlatCalibrator flatCalibrator = new FlatCalibrator(lightData, masterFlatData, dataScale);
			
			//start this job
			Future future = AstroPixelProcessor.secondaryExecutor.submit(flatCalibrator);
			
			try {
				
				future.get();
			}
			catch(InterruptedException | CancellationException ex) {
	   		   		
				setAborted(true);
			}
			catch(ExecutionException ex) {
				
				ModuleErrorDialog.showModuleError(ex, "FlatCalibrator");
				setAborted(true);
			}
			
			//empty the job 
			future = null;
			flatCalibrator = null;
			
			//return if job was cancelled/aborted
			if (isAborted()) return;
		}
		
		//BIAS with FLAT
		else if (biasFile != null && darkFile == null && flatFile != null) {

			//store the dataScaling value to use for the calibration
			dataScale = Statistics.maxImageValue(lightData);
			lightData[23] = dataScale;
			
			boolean adaptivePedestalProcessingNeeded = true;
			while (adaptivePedestalProcessingNeeded) {
				
				calibratorResult = 0;
				// BufferedImageCalibrator takes the bias and flat together. Its negative count,
				// rather than a clipped count, drives the pedestal loop.
				BufferedImageCalibrator bufferedImageCalibrator = new BufferedImageCalibrator(lightData, masterBiasData, masterFlatData, adaptivePedestal, pedestalDisabled, pedestalOffset, dataScale, cropX, cropRight, cropY, cropBottom);
		
				//start this job
				Future future = AstroPixelProcessor.secondaryExecutor.submit(bufferedImageCalibrator);
				
				try {
					
					future.get();
					calibratorResult = bufferedImageCalibrator.getNegativeCount();
				}
				catch(InterruptedException | CancellationException ex) {
		   		   		
					setAborted(true);
				}
				catch(ExecutionException ex) {
					
					ModuleErrorDialog.showModuleError(ex, "BiasOrDarkAndFlatCalibrator");
					setAborted(true);
				}
				
				//empty the job 
				future = null;
				bufferedImageCalibrator = null;
				
				//return if job was cancelled/aborted
				if (isAborted()) return;
					
				//adjust the adaptive pedestal
				Object[] adaptivePedestalTransition = null;
				adaptivePedestalTransition = AdaptivePedestalCalibrator.adjustPedestal(lightData, masterBiasData, adaptivePedestalProcessingNeeded, adaptivePedestal, iterationCount, calibratorResult, pedestalOffset, pedestalDisabled, verboseLogging, pedestalWarned, pedestalStampA, pedestalStampB);
				adaptivePedestalProcessingNeeded = (boolean)adaptivePedestalTransition[0];
				pedestalOffset = (double)adaptivePedestalTransition[1];
				pedestalDisabled = (boolean)adaptivePedestalTransition[2];
				pedestalStampA = (long)adaptivePedestalTransition[3];
				pedestalStampB = (long)adaptivePedestalTransition[4];
				pedestalWarned = (boolean)adaptivePedestalTransition[5];
				iterationCount = (int)adaptivePedestalTransition[6];
				adaptivePedestalTransition = null;
			}
		}
		
		//DARK with FLAT
		else if (biasFile == null && darkFile != null && flatFile != null) {

			//store the dataScaling value to use for the calibration
			dataScale = Statistics.maxImageValue(lightData);
			lightData[23] = dataScale;
			
			boolean adaptivePedestalProcessingNeeded = true;
			while (adaptivePedestalProcessingNeeded) {
	
				calibratorResult = 0;
				// The same class as the bias-with-flat branch, given masterDarkData.
				// adjustPedestal receives the dark master.
				BufferedImageCalibrator bufferedImageCalibrator = new BufferedImageCalibrator(lightData, masterDarkData, masterFlatData, adaptivePedestal, pedestalDisabled, pedestalOffset, dataScale, cropX, cropRight, cropY, cropBottom);
		
				//start this job
				Future future = AstroPixelProcessor.secondaryExecutor.submit(bufferedImageCalibrator);
				
				try {
					
					future.get();
					calibratorResult = bufferedImageCalibrator.getNegativeCount();
				}
				catch(InterruptedException | CancellationException ex) {
		   		   		
					setAborted(true);
				}
				catch(ExecutionException ex) {
					
					ModuleErrorDialog.showModuleError(ex, "BiasOrDarkAndFlatCalibrator");
					setAborted(true);
				}
				
				//empty the job 
				future = null;
				bufferedImageCalibrator = null;
				
				//return if job was cancelled/aborted
				if (isAborted()) return;

				//adjust the adaptive pedestal
				Object[] adaptivePedestalTransition = null;
				adaptivePedestalTransition = AdaptivePedestalCalibrator.adjustPedestal(lightData, masterDarkData, adaptivePedestalProcessingNeeded, adaptivePedestal, iterationCount, calibratorResult, pedestalOffset, pedestalDisabled, verboseLogging, pedestalWarned, pedestalStampA, pedestalStampB);
				adaptivePedestalProcessingNeeded = (boolean)adaptivePedestalTransition[0];
				pedestalOffset = (double)adaptivePedestalTransition[1];
				pedestalDisabled = (boolean)adaptivePedestalTransition[2];
				pedestalStampA = (long)adaptivePedestalTransition[3];
				pedestalStampB = (long)adaptivePedestalTransition[4];
				pedestalWarned = (boolean)adaptivePedestalTransition[5];
				iterationCount = (int)adaptivePedestalTransition[6];
				adaptivePedestalTransition = null;
			}
			
		}
		
		//BIAS, DARK and FLAT
		else if (biasFile != null && darkFile != null && flatFile != null) {
	
			//store the dataScaling value to use for the calibration
			dataScale = Statistics.maxImageValue(lightData);
			// Slot 23 receives the freshly read maximum before the scale table is chosen.
			lightData[23] = dataScale;
			
			//use the given scale table, or compute one if requested and none is given
			double[] activeScaleTable = pedestalTable;
			// Same table rule as the bias-and-dark branch: the caller's table unless it is null
			// and computePedestal asks for a computed one.
			scaleFactors = activeScaleTable;
			
			if (computePedestal) {
				
				if (pedestalTable == null) {
					
					double[] channelMedians = (double[]) masterBiasData[39];
					double[] darkMedians = (double[]) masterDarkData[39];
					double[] noise = (double[]) masterDarkData[41];
					
					double iso = (double)masterDarkData[17];
					double exposureTime = (double)masterDarkData[18];
					
					DarkScaleWorker darkScaleWorker = new DarkScaleWorker(masterBiasData, masterDarkData, lightData, channelMedians, darkMedians, noise, exposureTime, this.pedestalSigmaLow, iso, this.pedestalSigmaHigh, this.calibrationTag);
					
					AstroPixelProcessor.secondaryExecutor.submit(darkScaleWorker);
					
					try {
		
						activeScaleTable = (double[]) darkScaleWorker.get();
					}
					catch (InterruptedException | CancellationException e) {
						
						setAborted(true);
					}
					catch (ExecutionException e) {
						
						ModuleErrorDialog.showModuleError(e, "DarkScaleWorker");
						setAborted(true);
					}
					
					//return if job was cancelled/aborted
					if (isAborted()) return;
					
					scaleFactors = activeScaleTable;
				}
			}
			
			boolean adaptivePedestalProcessingNeeded = true;
			while (adaptivePedestalProcessingNeeded) {
				
				calibratorResult = 0;
				// CalibrationRunner combines all three masters. The value it reports through
				// getProgress is what adjustPedestal receives as the calibrator result.
				CalibrationRunner calibrationJob = new CalibrationRunner(lightData, masterBiasData, masterDarkData, masterFlatData, computePedestal, activeScaleTable, adaptivePedestal, pedestalDisabled, pedestalOffset, dataScale, cropX, cropRight, cropY, cropBottom);
	
				//start this job
				Future future = AstroPixelProcessor.secondaryExecutor.submit(calibrationJob);
				
				try {
					
					future.get();
					calibratorResult = calibrationJob.getProgress();
				}
				catch(InterruptedException | CancellationException ex) {
		   		   		
					setAborted(true);
				}
				catch(ExecutionException ex) {
				
					ModuleErrorDialog.showModuleError(ex, "BiasDarkFlatCalibrator");
					setAborted(true);
				}
				
				//empty the job
				future = null;
				calibrationJob = null;
	
				//return if job was cancelled/aborted
				if (isAborted()) return;
				
				//adjust the adaptive pedestal
				Object[] adaptivePedestalTransition = null;
				adaptivePedestalTransition = AdaptivePedestalCalibrator.adjustPedestal(lightData, masterDarkData, adaptivePedestalProcessingNeeded, adaptivePedestal, iterationCount, calibratorResult, pedestalOffset, pedestalDisabled, verboseLogging, pedestalWarned, pedestalStampA, pedestalStampB);
				adaptivePedestalProcessingNeeded = (boolean)adaptivePedestalTransition[0];
				pedestalOffset = (double)adaptivePedestalTransition[1];
				pedestalDisabled = (boolean)adaptivePedestalTransition[2];
				pedestalStampA = (long)adaptivePedestalTransition[3];
				pedestalStampB = (long)adaptivePedestalTransition[4];
				pedestalWarned = (boolean)adaptivePedestalTransition[5];
				iterationCount = (int)adaptivePedestalTransition[6];
				adaptivePedestalTransition = null;
			}
		}

		
		//BAD PIXEL MAP CORRECTION
		if (badPixelMapFile != null) {
				// Runs after whichever calibration branch ran, or alone when no bias, dark or flat
				// is given. The map goes to FlatFieldCalibrator with a null third argument.
				Future future = AstroPixelProcessor.secondaryExecutor.submit(new FlatFieldCalibrator(lightData, badPixelMapData, null));
				
				try {
					
					future.get();
				}
				catch(InterruptedException | CancellationException ex) {
		   		   		
					setAborted(true);
				}
				catch(ExecutionException ex) {
					
					ModuleErrorDialog.showModuleError(ex, "BadPixelMapCorrector");
					setAborted(true);
				}
				
				//return if job was cancelled/aborted
				if (isAborted()) return;
		}
		
		
		//COSMETIC CORRECTION on the calibrated data
		if (coldColumnCorrection | hotColumnCorrection | hotPixelCorrection) {
			
			// Only logs the settings. The correctors run further down under their own flags.
			String hotPixelDisabled = "2) CALIBRATE: Cosmetic Correction: hot pixel correction disabled";
			if (hotPixelCorrection) hotPixelDisabled = "2) CALIBRATE: Cosmetic Correction: hot pixel correction enabled with kappa " + hotPixelKappa;
			
			String coldColumnDisabled = "2) CALIBRATE: Cosmetic Correction: cold column correction disabled";
			if (coldColumnCorrection) coldColumnDisabled = "2) CALIBRATE: Cosmetic Correction: cold column correction enabled with kappa " + coldColumnKappa;
			
			String hotColumnDisabled = "2) CALIBRATE: Cosmetic Correction: hot column correction disabled";
			if (hotColumnCorrection) hotColumnDisabled = "2) CALIBRATE: Cosmetic Correction: hot column correction enabled with kappa " + hotColumnKappa;
	
			ConsolePanel.writeLine("2) CALIBRATE: starting Cosmetic Correction..." + System.lineSeparator() + hotPixelDisabled + System.lineSeparator() + coldColumnDisabled + System.lineSeparator() + hotColumnDisabled);
			
			hotPixelDisabled = null;
			coldColumnDisabled = null;
			hotColumnDisabled = null;
		}
		
		//a kappa of 9999 effectively disables the hot or cold column correction
		float tempHotColumnKappa = this.hotColumnKappa;
		float tempColdColumnKappa = this.coldColumnKappa;
		
		// Example: hot only with kappa 3.0 gives hot 3.0 and cold 9999. When neither column flag
		// is set, no branch matches and the corrector below is skipped, so the temporary kappas go
		// unused.
		if (hotColumnCorrection && !coldColumnCorrection) { //only hot enabled
			
			tempHotColumnKappa = this.hotColumnKappa;
			tempColdColumnKappa = 9999;
		}
		else if (!hotColumnCorrection && coldColumnCorrection) { //only cold enabled
			
			tempHotColumnKappa = 9999;
			tempColdColumnKappa = this.coldColumnKappa;
		}
		else if (hotColumnCorrection && coldColumnCorrection) { //everything enabled
			
			tempHotColumnKappa = this.hotColumnKappa;
			tempColdColumnKappa = this.coldColumnKappa;
		}
		
		if (hotColumnCorrection || coldColumnCorrection) {
	
			//setup the worker job
			CosmeticColumnCorrector badColumnCorrector = new CosmeticColumnCorrector(lightData, tempHotColumnKappa, tempColdColumnKappa);
			
			//start this job
			AstroPixelProcessor.secondaryExecutor.submit(badColumnCorrector);
			
			try {
				
				// The corrector's returned array replaces lightData. The hot pixel step and the
				// final pedestal store then work on that array.
				lightData = (Object[]) badColumnCorrector.get();
			} 
			catch(InterruptedException ex) {
				
				setAborted(true);
					
			} catch(ExecutionException ex) {
				
				ModuleErrorDialog.showModuleError(ex, new String("CosmeticCorrectionBadColumnCorrector"));
				setAborted(true);
				
			} catch(CancellationException ex) {
				
				setAborted(true);
			}
			
			badColumnCorrector = null;
			
			//return if job was cancelled/aborted
			if (isAborted()) return;
		}
		
		//remove hot pixels based on the selected kappa
		if (hotPixelCorrection) {
			
			Future future = AstroPixelProcessor.secondaryExecutor.submit(new HotPixelCorrector(lightData, hotPixelKappa));
			
			try {
				
				// The hot pixel corrector's result also replaces lightData before the pedestal is
				// stored.
				lightData = (Object[]) future.get();
			}
			catch(InterruptedException | CancellationException ex) {
	   		   		
				setAborted(true);
			}
			catch(ExecutionException ex) {
				
				ModuleErrorDialog.showModuleError(ex, "BadPixelMapCorrector");
				setAborted(true);
			}
			future = null;
			
			//return if job was cancelled/aborted
			if (isAborted()) return;
		}
		
		//display message on console terminal
		if (coldColumnCorrection | hotColumnCorrection | hotPixelCorrection) ConsolePanel.writeLine("2) CALIBRATE: Cosmetic Correction: finished...");
		
		//store the pedestal offset with the light frame
		lightData[48] = pedestalOffset * exposureRatio;
		// Slot 49 keeps the raw offset, and slot 48 just above holds it scaled by exposureRatio.
		// Example: offset 0.002 with ratio 2.0 stores 0.004 in slot 48.
		lightData[49] = pedestalOffset;

		//reset for the next light
		iterationCount = 0;
		// Clearing these after the store means a second run on this instance starts its pedestal
		// search from zero, as after construction.
		pedestalOffset = 0.0;
	}
}
