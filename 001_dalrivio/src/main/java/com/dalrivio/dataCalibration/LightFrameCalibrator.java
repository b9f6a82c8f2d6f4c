/*
 * Calibrates one light frame against master bias, dark, flat and bad pixel map frames as a
 * background SwingWorker job, then optionally applies cosmetic column and hot-pixel correction.
 * The constructor captures the light's frame array and its settings, and doInBackground runs
 * calibrate. calibrate loads each needed master through an ImageFrame task, computes per-band
 * statistics for bias and dark and normalization values for the flat, checks sizes and bit depth,
 * converts all inputs to normalized floats when any is deeper than 16 bits, and picks a calibrator
 * from which of bias, dark and flat are present. Loaded masters live in static fields shared by
 * every instance, so later lights reuse them while the same File objects are passed. Every
 * calibrator except the flat-only one runs in a loop with AdaptivePedestalCalculator, and the
 * final pedestal is written into items 48 and 49 of the frame array.
 */
package com.dalrivio.dataCalibration;

import com.dalrivio.algebra.MatrixOps;
import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;
import com.dalrivio.calibration.FlatNormalizer;
import com.dalrivio.calibration.FrameStatisticsAnalyzer;
import com.dalrivio.deepSky.MainPanel;
import com.dalrivio.demosaic.DemosaicWorker;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.exceptionHandlers.WarningDialog;
import com.dalrivio.imageLoaders.ImageFrame;
import com.dalrivio.imageObjectConversionNew.ImageObjectConverter;
import com.dalrivio.statistics.Statistics;
import com.dalrivio.tools.ScientificFormatter;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.io.File;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingWorker;

/**
 * Background worker whose doInBackground runs calibrate off the event thread. Each sub-step
 * (loading, analysing, converting, calibrating, correcting) is submitted to the application's
 * primary executor and then awaited with get(), so one instance runs its sub-steps strictly one
 * after another. A failed sub-step calls cancel(true) on this worker, and the next isCancelled()
 * check in calibrate ends the run.
 */
public class LightFrameCalibrator extends SwingWorker {

	private boolean verbose = false;

    // white balance multipliers
    private static final double redMultiplier    = 1.0;
    private static final double greenMultiplier  = 1.0;
    private static final double blueMultiplier   = 1.0;
    private static final boolean cameraWhiteBalance = false;
    private static final boolean cameraColorMatrix  = false;

    private static final String demosaicAlgorithm   = DemosaicWorker.algorithms[0];
    private static final Object[] emptyArray        = null;
    private static final String normalizeMethod     = AstroPixelProcessor.normalizationMethods[0];
    
    /**
     * Static, so it is shared by all instances: once the modal 8-bit dialog has been shown, later
     * lights with 8-bit masters are only reported on the console.
     */
    public static boolean eightBitWarningShown = false;
    /**
     * Static flag passed into AdaptivePedestalCalculator.applyPedestal and replaced by its result
     * after every pass, so its state carries over from one light to the next.
     */
    public static boolean pedestalFlag = false;
    public static boolean warningShown = false;
    /**
     * These two counts and warningFileName below are read by showPedestalWarning when it builds
     * its text, so they must be set before that method is called.
     */
    public static long clipsWithoutPedestal;
    public static long clipsWithPedestal;
    public static String warningFileName = null;
    
    private String pedestalLabel;
    private Object[] frameData;
    private File biasFile;
    private String biasName;
    /**
     * Static cache of the loaded MasterBias frame array. It is reused while calibrate receives the
     * very same File object as masterBiasFile (the check uses !=, a reference comparison) and is
     * reloaded otherwise. Statistics written into its items 39 to 41 stay with it, so the analysis
     * runs only once per loaded master.
     */
    public static Object[] masterBias = null;
    public static File masterBiasFile = null;
    private File darkFile;
    private String darkName;
    /**
     * Static cache of the MasterDark frame array, kept and replaced under the same rule as
     * masterBias; its items 39 to 41 also carry the statistics once computed.
     */
    public static Object[] masterDark = null;
    public static File masterDarkFile = null;
    private File flatFile;
    private String flatName;
    /**
     * Static cache of the MasterFlat frame array; its item 5 holds the normalization values from
     * FlatNormalizer once computed, and they are reused for every later light.
     */
    public static Object[] masterFlat = null;
    public static File masterFlatFile = null;
    /**
     * Per-band flat normalization values taken from masterFlat item 5; used to check that the
     * flat's band count matches the light's, then cleared after the flat branches run.
     */
    private double[] flatNormalization;
    /**
     * Largest pixel value of the light, read before calibration, read again after a float
     * conversion, and read a third time in every branch that uses a flat; it is passed to each
     * calibrator.
     */
    private double maxPixelValue;
    private File badPixelMapFile;
    private String badPixelMapName;
    /**
     * Static cache of the bad pixel map frame array, keyed by badPixelMapFileCached with the same
     * reference comparison as the other masters.
     */
    public static Object[] badPixelMap = null;
    public static File badPixelMapFileCached = null;
    
    private int[]       scratchInts;
    private double[]    scratchDoubles1;
    private int pixelCount;
    private static final int HIGH_LEVEL = 255;
    private static final int BLACK_LEVEL = 0;
    private static final int MID_LEVEL = 127;
        
    private double[]    scratchDoubles2;
    
    /**
     * Overwritten by each master that is loaded, in the order bias, dark, flat, bad pixel map.
     * After the size checks pass they equal the light's dimensions.
     */
    private int frameWidth;
    private int frameHeight;
    private int lightWidth;
    private int lightHeight;
    private int lightBands;
    private int biasBands;
    private int darkBands;
    private int flatBands;
    private int badPixelBands;
    private boolean darkBiasEnabled;
    /**
     * When non-null, this per-band pedestal is used as is and PedestalCurveCalculator is skipped
     * in both bias+dark branches.
     */
    private double[] pedestalOverride;
    /**
     * Result exposed by getPedestalResult: either pedestalOverride or the curve computed in a
     * bias+dark branch; it stays null when no bias+dark branch runs.
     */
    private double[] pedestalResult;
    private double pedestalLow;
    private double pedestalHigh;

    private boolean correctColdColumns;
    private boolean correctHotColumns;
    private boolean correctHotPixels;
    private float coldColumnKappa;
    private float hotColumnKappa;
    private float hotPixelKappa;
    private static final int badColumnCorrectionIterations = 5;

    /**
     * May be forced false by the constructor when neither bias nor dark is given; the
     * loaded-master branches derive pedestalDisabled from it whenever a master is reloaded.
     */
    private boolean adaptivePedestal;
    /**
     * Current adaptive pedestal, carried from one calibrator pass to the next through
     * applyPedestal results, then copied to frame items 48 and 49 at the end.
     */
    private double pedestalValue;
    private int calibratedCount;
    private boolean pedestalDisabled;
    /**
     * Pass counter handed to and returned by applyPedestal, reset to 0 whenever a master is
     * reloaded and again at the end of calibrate.
     */
    private int pedestalIteration;
    /**
     * Clip counters carried between passes; they are only passed to and read back from
     * applyPedestal here.
     */
    private long clipCountA;
    private long clipCountB;
    
    protected static final float clippingRatioThreshold = 0.75f;
    
    /**
     * Four crop margins read from item 15 of the frame array; calibrate turns them into the
     * left/top offsets and the right/bottom bounds given to the calibrators.
     */
    private int[] cropMargins;
    private int marginLeft;
    private int marginTop;
    private int regionRight;
    private int regionBottom;

    // calibrated light is 32bit
    private boolean use32bit;
    /**
     * Scale applied to the pedestal written into item 48; a zero passed to the constructor is
     * replaced by 1.
     */
    private double normalizationFactor;

    /**
     * Returns null until a bias+dark or bias+dark+flat calibration has run; it is then either the
     * override passed to the constructor or the curve computed by PedestalCurveCalculator.
     */
    public double[] getPedestalResult() {
    	return pedestalResult;
    }
    
	/**
	 * Looks up the calibration row for a light in MainPanel.calibrationRows, matching column 0
	 * with File.equals (pathname equality), and returns a new 11-slot copy of columns 0 to 10 of
	 * the first matching row. It also logs which masters the row names. It returns null both when
	 * no table exists and when no row matches, so a caller cannot tell those two cases apart.
	 */
	public static Object[] findCalibrationDetails(File lightFile){
		if(MainPanel.calibrationRows == null){
			return null;
		}
		ConsolePanel.writeLine("2) CALIBRATE: trying to find calibration details of light frame: " + lightFile);
		int rowTotal = MainPanel.calibrationRows.length;
		Object[] lightsCalibrationData = null;
		for (int i = 0; i < rowTotal; i++) {
			// Skips rows for other lights; the break at the end of the body means only the first
			// matching row is used, even if duplicates exist.
			if(!lightFile.equals((File) MainPanel.calibrationRows[i][0])) continue;
			// Slots 0 to 10 are a one-to-one copy of the row's columns; the array is new, but the
			// objects it holds are the row's own.
			lightsCalibrationData = new Object[11];
			lightsCalibrationData[0] = MainPanel.calibrationRows[i][0];
			lightsCalibrationData[1] = MainPanel.calibrationRows[i][1];
			lightsCalibrationData[2] = MainPanel.calibrationRows[i][2];
			lightsCalibrationData[3] = MainPanel.calibrationRows[i][3];
			lightsCalibrationData[4] = MainPanel.calibrationRows[i][4];
			lightsCalibrationData[5] = MainPanel.calibrationRows[i][5];
			lightsCalibrationData[6] = MainPanel.calibrationRows[i][6];
			lightsCalibrationData[7] = MainPanel.calibrationRows[i][7];
			lightsCalibrationData[8] = MainPanel.calibrationRows[i][8];
			// item [9] flags dark frame scaling
			lightsCalibrationData[9] = MainPanel.calibrationRows[i][9];
			// item [10] holds the dark scale factors
			lightsCalibrationData[10] = MainPanel.calibrationRows[i][10];
			boolean calibrationFramesTest = false;
			String biasFrameMessage = "";
			// Columns 1, 3, 5 and 7 hold the bias, dark, flat and bad pixel map files; any one
			// being non-null counts as having found calibration masters.
			if(MainPanel.calibrationRows[i][1] != null){
				calibrationFramesTest = true;
				biasFrameMessage = biasFrameMessage + "2) CALIBRATE: Master Bias : " + (((File) MainPanel.calibrationRows[i][1]).toString()) + System.lineSeparator();
			}
			if(MainPanel.calibrationRows[i][3] != null){
				calibrationFramesTest = true;
				// Column 9 is unboxed as a boolean and is only consulted when a dark (column 3) is
				// present; when true, the dark-scaling details are added to the log text.
				if((boolean) MainPanel.calibrationRows[i][9]){
					biasFrameMessage = biasFrameMessage + "2) CALIBRATE: Master Dark : " + (((File) MainPanel.calibrationRows[i][3]).toString()) + " applying dark frame scaling..." + System.lineSeparator();
					// A null column 10 means the scale factors have not been computed yet, so only
					// a notice is logged; otherwise the first two stored factors and the derived
					// third are printed.
					if(MainPanel.calibrationRows[i][10] == null){
						// dark scale factors are not found yet
						biasFrameMessage = biasFrameMessage + "2) CALIBRATE: calculating dark scale factor... " + System.lineSeparator();
					} else {
						double[] darkScaleFactors = (double[]) MainPanel.calibrationRows[i][10];
						// The third factor is derived from the stored four and is only logged. For
						// example, {1.0, 0.01, 10, 20} gives 1.0 + 2 * 0.01 * (20 - 10) = 1.2.
						double darkScaleFactor3 = darkScaleFactors[0] + 2d * darkScaleFactors[1] * (darkScaleFactors[3] - darkScaleFactors[2]);
						biasFrameMessage = biasFrameMessage + "2) CALIBRATE: using previously found dark scale factors: " + System.lineSeparator();
						biasFrameMessage = biasFrameMessage + "2) CALIBRATE: scale_1 : " + (ScientificFormatter.formatScientific(darkScaleFactors[0],10)) + System.lineSeparator();
						biasFrameMessage = biasFrameMessage + "2) CALIBRATE: scale_2 : " + (ScientificFormatter.formatScientific(darkScaleFactors[1],10)) + System.lineSeparator();
						biasFrameMessage = biasFrameMessage + "2) CALIBRATE: scale_3 : " + (ScientificFormatter.formatScientific(darkScaleFactor3,10)) + System.lineSeparator();
						darkScaleFactors = null;
					}
				} else {
					biasFrameMessage = biasFrameMessage + "2) CALIBRATE: Master Dark : " + (((File) MainPanel.calibrationRows[i][3]).toString()) + System.lineSeparator();
				}
			}
			if(MainPanel.calibrationRows[i][5] != null){
				calibrationFramesTest = true;
				biasFrameMessage = biasFrameMessage + "2) CALIBRATE: Master Flat : " + (((File) MainPanel.calibrationRows[i][5]).toString()) + System.lineSeparator();
			}
			if(MainPanel.calibrationRows[i][7] != null){
				calibrationFramesTest = true;
				biasFrameMessage = biasFrameMessage + "2) CALIBRATE: Bad Pixel Map : " + (((File) MainPanel.calibrationRows[i][7]).toString()) + System.lineSeparator();
			}
			// The collected lines are printed as one console entry after the header, or a single
			// not-found line when the row names no masters at all.
			if(calibrationFramesTest){
				ConsolePanel.writeLine("2) CALIBRATE: found calibration masters for light frame: " + lightFile + System.lineSeparator() + biasFrameMessage);
			} else {
				ConsolePanel.writeLine("2) CALIBRATE: DID NOT FIND calibration masters for light frame: " + lightFile);
			}
			biasFrameMessage = null;
			calibrationFramesTest = false;
			break;
		}
		return lightsCalibrationData;
	}

	/**
	 * Shows a modal warning dialog, with the application's console font and light text on dark
	 * gray, telling the user that 8-bit data cannot be calibrated. calibrate calls it only when
	 * eightBitWarningShown is still false and sets that flag right after, so the dialog appears
	 * once while that static flag stays set.
	 */
	private static void showEightBitWarning(){
		String infoMessage = "To be able to perform accurate data calibration," + System.lineSeparator()
							+"you will need to provide 16bits or 32bits data to APP." + System.lineSeparator()
							+ System.lineSeparator()
							+"8bits data will not work, it will lead to very bad and strange results." + System.lineSeparator()
							+ System.lineSeparator()
							+"Please make sure that your capture software or camera stores the captured data in 16 or 32 bits format." + System.lineSeparator()
							+ System.lineSeparator()
							+"APP will now abort data calibration...";
		String infoTitle = "CRITICAL WARNING: data is only 8bits, APP will NOT perform data calibration...";
		String message = infoTitle + System.lineSeparator() + System.lineSeparator() + infoMessage;
		JTextArea text = new JTextArea();
		text.setFont(AstroPixelProcessor.consoleFont);
		text.setBackground(Color.DARK_GRAY);
		text.setForeground(new Color(204, 255, 255));
		text.setText(message);
		JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame,text,infoTitle,JOptionPane.WARNING_MESSAGE,AstroPixelProcessor.warningIcon);
		infoMessage = null;
		infoTitle = null;
		message = null;
		text = null;
	}
	
	/**
	 * Shows the modal adaptive-pedestal warning. Its text takes warningFileName, clipsWithPedestal
	 * and clipsWithoutPedestal from the static fields at the moment of the call, so whoever
	 * triggers it must store the file name and both clip counts first. The dialog is styled like
	 * the 8-bit warning.
	 */
	public static void showPedestalWarning(){
		String infoMessage = "This is only a warning that you might have a serious data problem." + System.lineSeparator()
							+"You can safely continue processing your data and this warning is only shown once." + System.lineSeparator()
							+ System.lineSeparator()
							+ "Warning is triggered on file: " + System.lineSeparator() + warningFileName + System.lineSeparator()
							+ System.lineSeparator()
							+ "Despite having enabled an adaptive pedestal on your data," + System.lineSeparator()
							+ "to prevent the clipping of pixels to a value of 0," + System.lineSeparator()
							+ clipsWithPedestal + " pixels are still clipping to 0 while using the adaptive pedestal." + System.lineSeparator()
							+ "Without the pedestal, " + clipsWithoutPedestal + " pixels were clipping to 0." + System.lineSeparator()
							+ System.lineSeparator()
							+"This might be a serious data issue which you want to solve," + System.lineSeparator()
							+"because it could lead to a problem with your integrated data." + System.lineSeparator()
							+ System.lineSeparator()
							+"It is caused by either:" + System.lineSeparator()
							+ System.lineSeparator()
							+"1) your data is underexposed. If your setup allows it, try to expose longer." + System.lineSeparator()
							+ System.lineSeparator()
							+"2) your bias/MasterBias/dark/MasterDark frame(s) are not compatible" + System.lineSeparator()
							+"   with your lights due to having a different sensor offset/pedestal." +System.lineSeparator()
							+ System.lineSeparator()
							+"3) you have a light leakage in your optical train so your bias/dark frames are not good.";
		String infoTitle = "WARNING: you might have a serious data issue!";
		String message = infoTitle + System.lineSeparator() + System.lineSeparator() + infoMessage;
		JTextArea text = new JTextArea();
		text.setFont(AstroPixelProcessor.consoleFont);
		text.setBackground(Color.DARK_GRAY);
		text.setForeground(new Color(204, 255, 255));
		text.setText(message);
		JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame,text,infoTitle,JOptionPane.WARNING_MESSAGE,AstroPixelProcessor.warningIcon);
		infoMessage = null;
		infoTitle = null;
		message = null;
		text = null;
	}

    /**
     * Captures everything one calibration run needs. The frame array must have at least 50 slots,
     * because items 48 and 49 are reset here, and item 15 must be an int array of four crop
     * margins; item 1 is later read as the light's BufferedImage. Each of the three cosmetic flags
     * pairs with the kappa that follows it: cold columns, hot columns, hot pixels. No loading or
     * checking happens here; calibrate does all of that.
     */
    public LightFrameCalibrator(final Object[] dataCalibrationWorkerData, final File biasFile, final String biasName,
                                                    final File darkFile, final String darkName,
                                                    final File flatFile, final String flatName,
                                                    final File badPixelMapFile, final String badPixelMapName,
                                                    final boolean darkBiasEnabled, final double[] pedestalOverride, final String pedestalLabel, final double pedestalLow, final double pedestalHigh,
                                                    final boolean adaptivePedestal,
                                                    final boolean cosmeticCorrectionEnabled1,
                                                    final double coldColumnKappa,
                                                    final boolean cosmeticCorrectionEnabled2,
                                                    final double hotColumnKappa,
                                                    final boolean cosmeticCorrectionEnabled3,
                                                    final double hotPixelKappa,
                                                    final double normalizationFactor){
    	
        // verbose is only forwarded to applyPedestal.
        if(AstroPixelProcessor.verboseCheckBox.isSelected() == true){
            verbose = true;
        }
        
        use32bit = false;
        
        frameData = dataCalibrationWorkerData;
        
        // Item 48 is the adaptive pedestal value multiplied by the normalization factor
        // Item 49 is the adaptive pedestal value
        dataCalibrationWorkerData[48] = 0.0d;
        // These zeros remain in place when calibrate returns early, for example on a size mismatch
        // or 8-bit data, so a caller sees no pedestal for an uncalibrated frame.
        dataCalibrationWorkerData[49] = 0.0d;
        
        this.biasFile = biasFile;
        this.biasName = biasName;
        this.darkFile = darkFile;
        this.darkName = darkName;
        this.flatFile = flatFile;
        this.flatName = flatName;
        this.badPixelMapFile = badPixelMapFile;
        this.badPixelMapName = badPixelMapName;
        this.darkBiasEnabled = darkBiasEnabled;
        this.pedestalOverride = pedestalOverride;
        this.pedestalLabel = pedestalLabel;
        this.pedestalLow = pedestalLow;
        this.pedestalHigh = pedestalHigh;
        this.adaptivePedestal = adaptivePedestal;
        
        // no MasterBias and no MasterDark, adaptive pedestal does not make sense, because
        // we have no calibration frames...
        if((this.adaptivePedestal == true) && (this.darkFile == null) && (this.biasFile == null)){
        	this.adaptivePedestal = false;
        	ConsolePanel.writeLine("2) CALIBRATE: Adaptive Data Pedestal: is disabled, no MasterBias or MasterDark present");
        	
        }
        // Start state of the adaptive pedestal; calibrate resets the same three values again
        // whenever it has to reload a master.
        pedestalValue = 0.0d;
        pedestalIteration = 0;
        pedestalDisabled = false;
        
        String message = "2) CALIBRATE: Adaptive Data Pedestal: ";
        // pedestalDisabled is the inverse of the possibly adjusted adaptivePedestal, so a request
        // without bias or dark ends up disabled here.
        if(this.adaptivePedestal == false){
        	message = message + "disabled";
        	pedestalDisabled = true;
        } else {
        	message = message + "enabled";
        }
        ConsolePanel.writeLine(message);
        message = null;
        
        this.normalizationFactor = normalizationFactor;
        // Replacing 0 with 1 makes item 48 equal the raw pedestal instead of always 0; any other
        // value, negative included, is kept.
        if(this.normalizationFactor == 0d){
        	this.normalizationFactor = 1.0d;
        }
        
        // Only the reference is stored; calibrate reads the four margins each time it runs.
        cropMargins = (int[]) this.frameData[15];
        
        this.correctColdColumns = cosmeticCorrectionEnabled1;
        // The kappas are narrowed to float because the cosmetic correctors are given float values.
        this.coldColumnKappa = (float) coldColumnKappa;
        this.correctHotColumns = cosmeticCorrectionEnabled2;
        this.hotColumnKappa = (float) hotColumnKappa;
        this.correctHotPixels = cosmeticCorrectionEnabled3;
        this.hotPixelKappa = (float) hotPixelKappa;
       
    }
    
    
    /**
     * Runs the whole calibration for one light. It loads and validates bias, dark, flat and bad
     * pixel map in that order, with progress 1, 5, 10, 20, 25 and 30. It then checks bit depth,
     * optionally converts to floats, runs one calibrator branch chosen by the bias/dark/flat
     * combination, applies the bad pixel map and cosmetic correction, and stores the pedestal. It
     * always returns null: results leave through frameData and the static caches, and an early
     * return leaves the light uncalibrated.
     */
    protected Void calibrate(){
        
        if(this.isCancelled() == true) return null;
        setProgress(1);
        // A snapshot of the main frame table, used below to find each master's normalization flag
        // or CFA pattern in column 18.
        Object[][] fileTable = MatrixOps.copyTable(MainPanel.frameTable);

        // Light dimensions come from the raster of item 1; every master must match them exactly.
        lightWidth = ((BufferedImage) frameData[1]).getRaster().getWidth();
        lightHeight = ((BufferedImage) frameData[1]).getRaster().getHeight();
        lightBands = ((BufferedImage) frameData[1]).getRaster().getNumBands();
        
        // calculate the crop area
        marginLeft = cropMargins[0];
        marginTop = cropMargins[2];
        // cropMargins is read as left, right, top, bottom. Example: width 4000 and margins {10,
        // 20, 5, 15} give marginRight 4000 - 10 - 20 = 3970 and regionRight 10 + 3970 = 3980,
        // which is the width minus the right margin; regionBottom is the height minus margin 3 in
        // the same way.
        int marginRight = lightWidth - marginLeft - cropMargins[1];
        int marginBottom = lightHeight - marginTop - cropMargins[3];
        regionRight = marginLeft + marginRight;
        regionBottom = marginTop + marginBottom;

        // Identity 3x3 matrix, passed to every ImageFrame load as both color-matrix arguments.
        double[][] FALSE_COLOR_MULTIPLIERS = new double[3][3];
        FALSE_COLOR_MULTIPLIERS[0][0] = 1.0d;
        FALSE_COLOR_MULTIPLIERS[1][1] = 1.0d;
        FALSE_COLOR_MULTIPLIERS[2][2] = 1.0d;  
        
        // Initial light maximum, passed to the bias-only, dark-only and bias+dark calibrators
        // unless a float conversion below measures it again.
        maxPixelValue = Statistics.maxImageValue(frameData);
        
        // Bias section: reuse or load the master, compute its per-band statistics when missing,
        // record it as the cached file, and reject it if its size differs from the light's.
        if(biasFile != null){
            // check for already open calibration file
            if((biasFile != masterBiasFile) || (masterBias == null)){
                // different master bias or no master bias in cache
                masterBias = null;
                // A newly loaded master restarts the pedestal search from zero, re-enabled only
                // when adaptive pedestal is on; a reused master keeps the current pedestal state.
                pedestalValue = 0.0d;
                if(adaptivePedestal == true){
                	ConsolePanel.writeLine("2) CALIBRATE: Adaptive Data Pedestal re-initialized at: 0");
                	pedestalDisabled = false;
                } else {
                	pedestalDisabled = true;
                }
                pedestalIteration = 0;
                // The demosaic CFA choice and the force-Bayer box are read from the live UI on
                // each load, so a change between lights affects masters loaded later.
                String demosaicCFA = (String)AstroPixelProcessor.demosaicCombo.getItemAt(AstroPixelProcessor.demosaicCombo.getSelectedIndex());
                boolean forceBayer = false;
                if(AstroPixelProcessor.forceBayerCheckBox.isSelected() == true){
                     // we need to know if a mono calibration frame contains CFA data
                     forceBayer = true;
                }
                // Loads the bias file as raw linear data under its calibration key; nearly all
                // processing options are off or neutral, and the unit multipliers and identity
                // matrices leave values unscaled. The result is a frame array whose item 1 is the
                // image.
                ImageFrame masterBiasWorker = new ImageFrame(biasName, "rawLinearImage", true, biasFile,
                                                                                            1.0d, 1.0d, 1.0d, false,
                                                                                            demosaicAlgorithm, demosaicCFA, forceBayer,
                                                                                            false, false, null, null, false, null, null, false,
                                                                                            null, null, false, null, null, false, null,
                                                                                            0, emptyArray, normalizeMethod, null,
                                                                                            false, false, false, 1.0d, 1.0d, null, false,
                                                                                            MainPanel.noBlurString, null, null, null,
                                                                                            "getComposition", false, 0.0d,
                                                                                            AstroPixelProcessor.cfaKeys[9], false, null, false,
                                                                                            FALSE_COLOR_MULTIPLIERS, FALSE_COLOR_MULTIPLIERS,
                                                                                            false, 1.0d, false, 1.0d, false, 1.0d, false);
                // The worker is submitted and then awaited through its own get(), which blocks
                // this background thread until the file is loaded or fails.
                AstroPixelProcessor.primaryExecutor.submit(masterBiasWorker);
                try {
                    masterBias = (Object[]) masterBiasWorker.get();
                }
                catch (InterruptedException interruptedExceptionToWorker) {this.cancel(true);}
                catch (ExecutionException executionExceptionToWorker) {this.cancel(true);}
                catch (CancellationException cancellationExceptionToWorker) {this.cancel(true);}
                masterBiasWorker = null;

                // Any load failure has called cancel(true) above, so this return stops before a
                // null masterBias is used.
                if(this.isCancelled() == true) return null;
            }

            // check for previously analysed MasterBias

            if(((masterBias[39] == null) | (masterBias[40] == null) | (masterBias[41] == null)) == true){
                // Runs when any of items 39 to 41 is missing, so a cached master is analysed only
                // once; a freshly loaded one always is.
                String demosaicCFA = (String)AstroPixelProcessor.demosaicCombo.getItemAt(AstroPixelProcessor.demosaicCombo.getSelectedIndex());
                boolean forceBayer = false;
                if(AstroPixelProcessor.forceBayerCheckBox.isSelected() == true){
                     // we need to know if a mono calibration frame contains CFA data
                     forceBayer = true;
                }
                ConsolePanel.writeLine("2) CALIBRATE: analysing MasterBias...");
                            
                String normalize = "no";
                String CFA = "RGGB";
                String searchFile = biasFile.toString();
                // Finds the table row whose type column maps to the bias calibration key and whose
                // file path equals this master's; its column 18 is either "yes", "no" or a CFA
                // pattern string. If no row matches, the defaults "no" and "RGGB" stay.
                for(int i=0;i<fileTable.length;i++){
                    if(MainPanel.toCalibrationKey(((String)fileTable[i][1]).toString()).equals(AstroPixelProcessor.cfaKeys[9]) == true){
                        String compareWith = ((File) fileTable[i][2]).toString();
                        if(searchFile.equals(compareWith) == true){
                            normalize = (String) fileTable[i][18];
                            compareWith = null;
                            break;
                        }
                        compareWith = null;
                    }
                }
                searchFile = null;

                // A value that is neither flag is a CFA pattern, which implies per-channel
                // analysis. For example "GBRG" yields CFA "GBRG" and normalize "yes".
                if((normalize.equals("no") == false) && (normalize.equals("yes") == false)){
                    // we have a normalized flag and a CFA pattern, split them
                    CFA = normalize;
                    normalize = "yes";
                }
                
                // Force Bayer overrides the table: the CFA comes from the demosaic combo, and its
                // first entry (index 0) is replaced by "RGGB".
                if(forceBayer == true){
                    // for forcing a CFA on mono camera data, we'll need to find 1) the full CFA and 2) the normalization flag
                    normalize = "yes";
                    CFA = demosaicCFA;
                    if(CFA.equals(DemosaicWorker.cfaPatterns[0])){
                        CFA = "RGGB";
                    }
                }

                if(this.isCancelled() == true) return null;
                // The analyser returns one row per band. Columns 1, 2 and 3 of each row are copied
                // into the median, standard deviation and variance arrays below.
                FrameStatisticsAnalyzer biasAnalyser = new FrameStatisticsAnalyzer(masterBias, normalize, CFA);
                AstroPixelProcessor.primaryExecutor.submit(biasAnalyser);
                Object[][] biasStats = null;
                try {
                    biasStats = (Object[][]) biasAnalyser.get();
                }
                catch (InterruptedException interruptedExceptionToWorker) {this.cancel(true);}
                catch (ExecutionException executionExceptionToWorker) {
                    // Unlike a load failure, an analysis failure also shows the module error
                    // dialog before cancelling.
                    ModuleErrorDialog.showModuleError(executionExceptionToWorker, new String("FrameStatisticsAnalyzer"));
                    this.cancel(true);
                }
                catch (CancellationException CancellationExceptionToWorker) {this.cancel(true);}
                biasAnalyser = null;
                if(this.isCancelled() == true) return null;
                double[] medianVector = null;
                double[] stdDevVector = null;
                double[] varianceVector = null;
                // All three arrays have one slot per analysed band, so a CFA analysis can return a
                // different count than the image's raster bands.
                medianVector = new double[biasStats.length];
                stdDevVector = new double[biasStats.length];
                varianceVector = new double[biasStats.length];
                for(int band=0;band<biasStats.length;band++){
                    medianVector[band] = (double) biasStats[band][1];
                    stdDevVector[band] = (double) biasStats[band][2];
                    varianceVector[band] = (double) biasStats[band][3];
                }
                biasStats = null;
                // Items 39, 40 and 41 hold the per-channel statistics of the MasterBias
                masterBias[39] = (double[]) medianVector;
                masterBias[40] = (double[]) stdDevVector;
                masterBias[41] = (double[]) varianceVector;
                medianVector = null;
                stdDevVector = null;
                varianceVector = null;
                ConsolePanel.writeLine("2) CALIBRATE: MasterBias analysed");
                normalize = null;
                CFA = null;
            }

            if(this.isCancelled() == true) return null;

            // The cache key is updated only after loading and analysis succeed, so the next light
            // with the same File object skips both steps.
            masterBiasFile = biasFile;

            // check for image dimensions
            frameWidth = ((BufferedImage) masterBias[1]).getWidth();
            frameHeight = ((BufferedImage) masterBias[1]).getHeight();
            biasBands = ((BufferedImage) masterBias[1]).getRaster().getNumBands();
            // pixelCount is recomputed from each master in turn; the last master loaded decides
            // its final value.
            pixelCount = frameWidth * frameHeight;
            // check image dimensions
            boolean wrongMasterBiasSize = ((frameWidth != lightWidth) | (frameHeight != lightHeight));
            // Returning here without cancelling lets done() finish normally; the light has not
            // been touched yet and items 48 and 49 stay at the constructor's zeros.
            if(wrongMasterBiasSize == true){
                JTextArea message = new JTextArea();
                message.append(" Bias calibration is not possible due to different frame dimensions" + System.lineSeparator());
                message.append(" the light to be calibrated has a dimension of: " + lightWidth + " x " + lightHeight + System.lineSeparator());
                message.append(" the calibration frame has a dimension of: " + frameWidth + " x " + frameHeight + System.lineSeparator());
                new WarningDialog().showWarningArea(message);
                message = null;
                return null;
            }
        }

        if(this.isCancelled() == true) return null;
        setProgress(5);

        // dark frame
        if(darkFile != null){
            // check for already open calibration file
            if((darkFile != masterDarkFile) || (masterDark == null)){
                // Dark section: same cache rule as the bias, including restarting the pedestal
                // when a new master is loaded.
                masterDark = null;
                pedestalValue = 0.0d;
                if(adaptivePedestal == true){
                	ConsolePanel.writeLine("2) CALIBRATE: Adaptive Data Pedestal re-initialized at: 0");
                	pedestalDisabled = false;
                } else {
                	pedestalDisabled = true;
                }
                pedestalIteration = 0;
                String demosaicCFA = (String)AstroPixelProcessor.demosaicCombo.getItemAt(AstroPixelProcessor.demosaicCombo.getSelectedIndex());
                boolean forceBayer = false;
                if(AstroPixelProcessor.forceBayerCheckBox.isSelected() == true){
                     // we need to know if a mono calibration frame contains CFA data
                     forceBayer = true;
                }
                // Identical to the bias load except for the file, the name and the dark
                // calibration key.
                ImageFrame masterDarkWorker = new ImageFrame(darkName, "rawLinearImage", true, darkFile,
                                                                                            1.0d, 1.0d, 1.0d, false,
                                                                                            demosaicAlgorithm, demosaicCFA, forceBayer,
                                                                                            false, false, null, null, false, null, null, false,
                                                                                            null, null, false, null, null, false, null,
                                                                                            0, emptyArray, normalizeMethod, null,
                                                                                            false, false, false, 1.0d, 1.0d, null, false,
                                                                                            MainPanel.noBlurString, null, null, null,
                                                                                            "getComposition", false, 0.0d,
                                                                                            AstroPixelProcessor.cfaKeys[8], false, null, false,
                                                                                            FALSE_COLOR_MULTIPLIERS, FALSE_COLOR_MULTIPLIERS,
                                                                                            false, 1.0d, false, 1.0d, false, 1.0d, false);
                AstroPixelProcessor.primaryExecutor.submit(masterDarkWorker);
                try {
                    masterDark = (Object[]) masterDarkWorker.get();
                }
                catch (InterruptedException interruptedExceptionToWorker) {this.cancel(true);}
                catch (ExecutionException executionExceptionToWorker) {this.cancel(true);}
                catch (CancellationException cancellationExceptionToWorker) {this.cancel(true);}
                masterDarkWorker = null;
                
                if(this.isCancelled() == true) return null;
            }

            // check for previously analysed MasterDark

            if(((masterDark[39] == null) | (masterDark[40] == null) | (masterDark[41] == null)) == true){
                // Missing dark statistics are computed here once, with the same flag and CFA
                // lookup as for the bias but keyed on the dark calibration key.
                String demosaicCFA = (String)AstroPixelProcessor.demosaicCombo.getItemAt(AstroPixelProcessor.demosaicCombo.getSelectedIndex());
                boolean forceBayer = false;
                if(AstroPixelProcessor.forceBayerCheckBox.isSelected() == true){
                     // we need to know if a mono calibration frame contains CFA data
                     forceBayer = true;
                }
                ConsolePanel.writeLine("2) CALIBRATE: analysing MasterDark...");
                
                String normalize = "no";
                String CFA = "RGGB";
                String searchFile = darkFile.toString();
                
                if(this.isCancelled() == true) return null;
                
                // The cancellation check inside the loop lets a long table scan stop promptly.
                for(int i=0;i<fileTable.length;i++){
                    
                    if(this.isCancelled() == true) return null;
                    
                    if(MainPanel.toCalibrationKey(((String)fileTable[i][1]).toString()).equals(AstroPixelProcessor.cfaKeys[8]) == true){
                        String compareWith = ((File) fileTable[i][2]).toString();
                        if(searchFile.equals(compareWith) == true){
                            normalize = (String) fileTable[i][18];
                            compareWith = null;
                            break;
                        }
                        compareWith = null;
                    }
                }
                searchFile = null;
                
                if((normalize.equals("no") == false) && (normalize.equals("yes") == false)){
                    // we have a normalized flag and a CFA pattern, split them
                    CFA = normalize;
                    normalize = "yes";
                }
                
                if(forceBayer == true){
                    // for forcing a CFA on mono camera data, we'll need to find 1) the full CFA and 2) the normalization flag
                    normalize = "yes";
                    CFA = demosaicCFA;
                    if(CFA.equals(DemosaicWorker.cfaPatterns[0])){
                        CFA = "RGGB";
                    }
                }

                if(this.isCancelled() == true) return null;
                // The analyser's per-band columns 1 to 3 become the dark's items 39 to 41, as for
                // the bias.
                FrameStatisticsAnalyzer darkAnalyser = new FrameStatisticsAnalyzer(masterDark, normalize, CFA);
                AstroPixelProcessor.primaryExecutor.submit(darkAnalyser);
                Object[][] darkStats = null;
                try {
                    darkStats = (Object[][]) darkAnalyser.get();
                }
                catch (InterruptedException interruptedExceptionToWorker) {this.cancel(true);}
                catch (ExecutionException executionExceptionToWorker) {this.cancel(true);}
                catch (CancellationException cancellationExceptionToWorker) {this.cancel(true);}
                darkAnalyser = null;
                double[] medianVector = null;
                double[] stdDevVector = null;
                double[] varianceVector = null;
                medianVector = new double[darkStats.length];
                stdDevVector = new double[darkStats.length];
                varianceVector = new double[darkStats.length];
                for(int band=0;band<darkStats.length;band++){
                    medianVector[band] = (double) darkStats[band][1];
                    stdDevVector[band] = (double) darkStats[band][2];
                    varianceVector[band] = (double) darkStats[band][3];
                }
                darkStats = null;
                // Items 39, 40 and 41 hold the per-channel statistics of the MasterDark
                masterDark[39] = (double[]) medianVector;
                masterDark[40] = (double[]) stdDevVector;
                masterDark[41] = (double[]) varianceVector;
                medianVector = null;
                stdDevVector = null;
                varianceVector = null;
                normalize = null;
                CFA = null;
                ConsolePanel.writeLine("2) CALIBRATE: MasterDark analysed");
            }
            
            if(this.isCancelled() == true) return null;

            // with a bias and a dark frame, compare their per-channel medians to detect a sensor offset issue
            if((darkFile != null) && (biasFile != null)){
                // Only the medians (item 39) are compared, band by band, and this check only logs;
                // calibration continues.
                double[] masterBiasBandMedians = (double[]) masterBias[39];
                double[] masterDarkBandMedians = (double[]) masterDark[39];
                // Compares only as many bands as both masters have; for example a 3-band bias and
                // a 1-band dark compare band 0 only.
                int bandCount = masterBiasBandMedians.length;
                if((masterDarkBandMedians.length) < bandCount) bandCount = masterDarkBandMedians.length;
                for(int band=0;band<bandCount;band++){
                    // Warns when the bias median is at least 2% above the dark median: a bias of
                    // 500 against a dark of 490 warns (500 >= 499.8), against 491 it does not (500
                    // < 500.82).
                    if(masterBiasBandMedians[band] >= (1.02d * masterDarkBandMedians[band])){
                        ConsolePanel.writeLine("2) CALIBRATE: WARNING !!! we have detected a possible sensor offset issue between the MasterBias and the Masterdark !" + System.lineSeparator()
                                                            + "2) CALIBRATE: WARNING !!! the MasterBias has a median value of: " + (ScientificFormatter.formatScientific(masterBiasBandMedians[band],10)) + " for channel " + (band+1) + System.lineSeparator()
                                                            + "2) CALIBRATE: WARNING !!! the MasterDark has a median value of: " + (ScientificFormatter.formatScientific(masterDarkBandMedians[band],10)) + " for channel " + (band+1) + System.lineSeparator()
                                                            + "2) CALIBRATE: WARNING !!! normally, the median value of the MasterDark should be the same or larger than the median value of the MasterBias" + System.lineSeparator()
                                                            + "2) CALIBRATE: WARNING !!! because a dark should always contain the entire bias signal plus the dark current and possible amp glow signals" + System.lineSeparator()
                                                            + "2) CALIBRATE: WARNING !!! some CMOS sensors however exhibit this behaviour due to CMOS technology.");
                    }
                }
                masterBiasBandMedians = null;
                masterDarkBandMedians = null; 
            }
            // Recorded after the offset check and before the size check, so a wrongly sized dark
            // stays cached for the next light.
            masterDarkFile = darkFile;

            // check for image dimensions
            frameWidth = ((BufferedImage) masterDark[1]).getWidth();
            frameHeight = ((BufferedImage) masterDark[1]).getHeight();
            darkBands = ((BufferedImage) masterDark[1]).getRaster().getNumBands();
            pixelCount = frameWidth * frameHeight;
            // check image dimensions
            boolean wrongMasterDarkSize = ((frameWidth != lightWidth) | (frameHeight != lightHeight));
            // Same early return as for the bias, with the dark's wording.
            if(wrongMasterDarkSize == true){
                JTextArea message = new JTextArea();
                message.append(" Dark calibration is not possible due to different frame dimensions" + System.lineSeparator());
                message.append(" the light to be calibrated has a dimension of: " + lightWidth + " x " + lightHeight + System.lineSeparator());
                message.append(" the calibration frame has a dimension of: " + frameWidth + " x " + frameHeight + System.lineSeparator());
                new WarningDialog().showWarningArea(message);
                message = null;
                return null;
            }
        }
        
        if(this.isCancelled() == true) return null;
        setProgress(10);
        
        // flat frame
        if(flatFile != null){
            // check for already open calibration file
            if((flatFile != masterFlatFile) || (masterFlat == null)){
                // Flat section: reuse or load, compute normalization values when missing, then
                // check both size and band count.
                masterFlat = null;
                pedestalValue = 0.0d;
                if(adaptivePedestal == true){
                	ConsolePanel.writeLine("2) CALIBRATE: Adaptive Data Pedestal re-initialized at: 0");
                	pedestalDisabled = false;
                } else {
                	pedestalDisabled = true;
                }
                pedestalIteration = 0;
                String demosaicCFA = (String)AstroPixelProcessor.demosaicCombo.getItemAt(AstroPixelProcessor.demosaicCombo.getSelectedIndex());
                boolean forceBayer = false;
                if(AstroPixelProcessor.forceBayerCheckBox.isSelected() == true){
                     // we need to know if a mono calibration frame contains CFA data
                     forceBayer = true;
                }
                // Identical load parameters, keyed with the flat calibration key.
                ImageFrame masterFlatWorker = new ImageFrame(flatName, "rawLinearImage", true, flatFile,
                                                                                            1.0d, 1.0d, 1.0d, false,
                                                                                            demosaicAlgorithm, demosaicCFA, forceBayer,
                                                                                            false, false, null, null, false, null, null, false,
                                                                                            null, null, false, null, null, false, null,
                                                                                            0, emptyArray, normalizeMethod, null,
                                                                                            false, false, false, 1.0d, 1.0d, null, false,
                                                                                            MainPanel.noBlurString, null, null, null,
                                                                                            "getComposition", false, 0.0d,
                                                                                            AstroPixelProcessor.cfaKeys[7], false, null, false,
                                                                                            FALSE_COLOR_MULTIPLIERS, FALSE_COLOR_MULTIPLIERS,
                                                                                            false, 1.0d, false, 1.0d, false, 1.0d, false);
                AstroPixelProcessor.primaryExecutor.submit(masterFlatWorker);
                try {
                    masterFlat = (Object[]) masterFlatWorker.get();
                }
                catch (InterruptedException interruptedExceptionToWorker) {this.cancel(true);}
                catch (ExecutionException executionExceptionToWorker) {this.cancel(true);}
                catch (CancellationException cancellationExceptionToWorker) {this.cancel(true);}
                masterFlatWorker = null;

                if(this.isCancelled() == true) return null;
            }

            // find the normalization factors of the MasterFlat if not yet present
            
            if(masterFlat[5] == null){
                // masterFlat item 5 acts as the marker here: a null means normalization values
                // were never computed for this cached flat.
                String demosaicCFA = (String)AstroPixelProcessor.demosaicCombo.getItemAt(AstroPixelProcessor.demosaicCombo.getSelectedIndex());
                boolean forceBayer = false;
                if(AstroPixelProcessor.forceBayerCheckBox.isSelected() == true){
                     // we need to know if a mono calibration frame contains CFA data
                     forceBayer = true;
                }
                ConsolePanel.writeLine("2) CALIBRATE: analysing MasterFlat for normalization of flat-field correction...");

                if(this.isCancelled() == true) return null;

                String normalize = "no";
                String CFA = "RGGB";
                String searchFile = flatFile.toString();
                for(int i=0;i<fileTable.length;i++){
                    
                    if(this.isCancelled() == true) return null;
                    // Same table lookup, restricted to rows with the flat calibration key.
                    if(MainPanel.toCalibrationKey(((String)fileTable[i][1]).toString()).equals(AstroPixelProcessor.cfaKeys[7]) == true){
                        String compareWith = ((File) fileTable[i][2]).toString();
                        if(searchFile.equals(compareWith) == true){
                            normalize = (String) fileTable[i][18];
                            compareWith = null;
                            break;
                        }
                        compareWith = null;
                    }
                }
                searchFile = null;
                
                if((normalize.equals("no") == false) && (normalize.equals("yes") == false)){
                    // we have a normalized flag and a CFA pattern, split them
                    CFA = normalize;
                    normalize = "yes";
                }
                
                if(forceBayer == true){
                    // for forcing a CFA on mono camera data, we'll need to find 1) the full CFA and 2) the normalization flag
                    normalize = "yes";
                    CFA = demosaicCFA;
                    if(CFA.equals(DemosaicWorker.cfaPatterns[0])){
                        CFA = "RGGB";
                    }
                }

                if(this.isCancelled() == true) return null;

                double[] normalizeValues = null;
	            // After the split above, normalize is "yes" or "no"; "yes" normalizes per CFA
	            // channel with the pattern, and "no" uses the single-argument form.
	            if(normalize.equals("yes") == true){
	                normalizeValues = FlatNormalizer.normalize((BufferedImage) masterFlat[1], CFA);
	            } else if (normalize.equals("no") == true){
	                normalizeValues = FlatNormalizer.normalize((BufferedImage) masterFlat[1]);
	            }
	            masterFlat[5] = normalizeValues;
	            normalizeValues = null;
	            normalize = null;
	            CFA = null;
            }
            
            // Taken from the cache whether it was just computed or stored by an earlier light.
            flatNormalization = (double[]) masterFlat[5];
            if(this.isCancelled() == true) return null;
            // As with the dark, the cache key is updated before the size and band checks.
            masterFlatFile = flatFile;

            // check for image dimensions
            frameWidth = ((BufferedImage) masterFlat[1]).getWidth();
            frameHeight = ((BufferedImage) masterFlat[1]).getHeight();
            flatBands = ((BufferedImage) masterFlat[1]).getRaster().getNumBands();
            pixelCount = frameWidth * frameHeight;
            // check image dimensions
            boolean wrongMasterFlatSize = ((frameWidth != lightWidth) | (frameHeight != lightHeight));
            if(wrongMasterFlatSize == true){
                JTextArea message = new JTextArea();
                message.append(" Flat field calibration is not possible due to different frame dimensions" + System.lineSeparator());
                message.append(" the light to be calibrated has a dimension of: " + lightWidth + " x " + lightHeight + System.lineSeparator());
                message.append(" the calibration frame has a dimension of: " + frameWidth + " x " + frameHeight + System.lineSeparator());
                new WarningDialog().showWarningArea(message);
                message = null;
                return null;
            }
            // flat and normalization amount of bands should match
            boolean wrongFlatBands = (flatNormalization.length != lightBands);
            // Rejects a flat whose normalization band count differs from the light's: for example
            // one value from a mono flat against a 3-band light stops here, and the message points
            // to force Bayer.
            if(wrongFlatBands == true){
                JTextArea message = new JTextArea();
                message.append(" Flat field calibration is not possible" + System.lineSeparator());
                message.append(" The masterflat and the light frame aren't compatible" + System.lineSeparator());
                message.append(" The masterflat has " + (flatNormalization.length) + " channels and " + System.lineSeparator());
                message.append(" the light frame has " + lightBands + " channels." + System.lineSeparator() + System.lineSeparator());
                message.append(" Perhaps you forgot to enable FORCE BAYER CFA in" + System.lineSeparator());
                message.append(" 0) RAW/FITS to tell APP that this is color data?" + System.lineSeparator());
                new WarningDialog().showWarningArea(message);
                message = null;
                return null;
            }
        }
        
        if(this.isCancelled() == true) return null;
        setProgress(20);

        // bad pixel map
        if(badPixelMapFile != null){
            // check for already open calibration file
            if((badPixelMapFile != badPixelMapFileCached) || (badPixelMap == null)){
                // Bad pixel map section: same reference-based cache, but no statistics are
                // computed and the bit-depth checks below ignore it.
                badPixelMap = null;
                String demosaicCFA = (String)AstroPixelProcessor.demosaicCombo.getItemAt(AstroPixelProcessor.demosaicCombo.getSelectedIndex());
                boolean forceBayer = false;
                if(AstroPixelProcessor.forceBayerCheckBox.isSelected() == true){
                     // we need to know if a mono calibration frame contains CFA data
                     forceBayer = true;
                }
                // Loaded like the other masters, under the bad pixel map calibration key.
                ImageFrame badPixelMapWorker = new ImageFrame(badPixelMapName, "rawLinearImage", true, badPixelMapFile,
                                                                                            1.0d, 1.0d, 1.0d, false,
                                                                                            demosaicAlgorithm, demosaicCFA, forceBayer,
                                                                                            false, false, null, null, false, null, null, false,
                                                                                            null, null, false, null, null, false, null,
                                                                                            0, emptyArray, normalizeMethod, null,
                                                                                            false, false, false, 1.0d, 1.0d, null, false,
                                                                                            MainPanel.noBlurString, null, null, null,
                                                                                            "getComposition", false, 0.0d,
                                                                                            AstroPixelProcessor.cfaKeys[6], false, null, false,
                                                                                            FALSE_COLOR_MULTIPLIERS, FALSE_COLOR_MULTIPLIERS,
                                                                                            false, 1.0d, false, 1.0d, false, 1.0d, false);
                AstroPixelProcessor.primaryExecutor.submit(badPixelMapWorker);
                try {
                    badPixelMap = (Object[]) badPixelMapWorker.get();
                }
                catch (InterruptedException interruptedExceptionToWorker) {this.cancel(true);}
                catch (ExecutionException executionExceptionToWorker) {this.cancel(true);}
                catch (CancellationException cancellationExceptionToWorker) {this.cancel(true);}
                badPixelMapWorker = null;
                
                if(this.isCancelled() == true) return null;
            }
            
            // The cache key is updated before the size check, as for dark and flat.
            badPixelMapFileCached = badPixelMapFile;

            // check for image dimensions
            frameWidth = ((BufferedImage) badPixelMap[1]).getWidth();
            frameHeight = ((BufferedImage) badPixelMap[1]).getHeight();
            pixelCount = frameWidth * frameHeight;
            // badPixelBands is recorded here, but only the width and height decide whether the map
            // is rejected.
            badPixelBands = ((BufferedImage) badPixelMap[1]).getRaster().getNumBands();

            // check image dimensions
            boolean wrongBadPixelMapSize = ((frameWidth != lightWidth) | (frameHeight != lightHeight));
            // Same early return with the BPM wording.
            if(wrongBadPixelMapSize == true){
                JTextArea message = new JTextArea();
                message.append(" BPM calibration is not possible due to different frame dimensions" + System.lineSeparator());
                message.append(" the light to be calibrated has a dimension of: " + lightWidth + " x " + lightHeight + System.lineSeparator());
                message.append(" the calibration frame has a dimension of: " + frameWidth + " x " + frameHeight + System.lineSeparator());
                new WarningDialog().showWarningArea(message);
                message = null;
                return null;
            }
        }
        
        if(this.isCancelled() == true) return null;
        setProgress(25);
        
        // if we have 8bits data, don't calibrate and inform the user
        boolean eightBitsData = false;
        // Only the bias, dark and flat are checked, and only when both the file and its cache are
        // set; any one with a byte raster aborts calibration.
        if((biasFile != null) && (masterBias != null)){
            boolean tooSmallBitDepth = ((BufferedImage) masterBias[1]).getRaster().getDataBuffer().getDataType() == DataBuffer.TYPE_BYTE;
            if(tooSmallBitDepth == true){
                eightBitsData = true;
                ConsolePanel.writeLine("2) CALIBRATE: ABORTING DATA CALIBRATION, the MasterBias only has 8bits data...");
            }
        }
        if((darkFile != null) && (masterDark != null)){
            boolean tooSmallBitDepth = ((BufferedImage) masterDark[1]).getRaster().getDataBuffer().getDataType() == DataBuffer.TYPE_BYTE;
            if(tooSmallBitDepth == true){
                eightBitsData = true;
                ConsolePanel.writeLine("2) CALIBRATE: ABORTING DATA CALIBRATION, the MasterDark only has 8bits data...");
            }
        }
        if((flatFile != null) && (masterFlat != null)){
            boolean tooSmallBitDepth = ((BufferedImage) masterFlat[1]).getRaster().getDataBuffer().getDataType() == DataBuffer.TYPE_BYTE;
            if(tooSmallBitDepth == true){
                eightBitsData = true;
                ConsolePanel.writeLine("2) CALIBRATE: ABORTING DATA CALIBRATION, the MasterFlat only has 8bits data...");
            }
        }
        // The first 8-bit abort shows the modal dialog and sets the static flag; every later one
        // only logs. Both paths return before the light is modified.
        if((eightBitsData == true) && (eightBitWarningShown == false)){
            // if 8bits data, show warning and abort
            // for all files this flag is set automatically due to the static class scope.
            showEightBitWarning();
            ConsolePanel.writeLine("2) CALIBRATE: ABORTING DATA CALIBRATION, 8BITS data detected...");
            // we have shown the warning
            eightBitWarningShown = true;
            return null;
        } else if(eightBitsData == true){
            // we have 8bits data and a warning is already shown, show this in console window and abort
            ConsolePanel.writeLine("2) CALIBRATE: ABORTING DATA CALIBRATION, 8BITS data detected...");
            return null;
        }

        // check for bit depth above 16bits in the object
        if(((BufferedImage) frameData[1]).getRaster().getDataBuffer().getDataType() >= DataBuffer.TYPE_INT) use32bit = true;
        // The DataBuffer type constants are ordered byte, ushort, short, int, float, double, so >=
        // TYPE_INT picks int, float and double rasters; 16-bit data alone keeps integer
        // calibration. One such input, here the light or a master, switches everything to floats.
        if((biasFile != null) && (masterBias != null)){
            if(((BufferedImage) masterBias[1]).getRaster().getDataBuffer().getDataType() >= DataBuffer.TYPE_INT) use32bit = true;
        }
        if((darkFile != null) && (masterDark != null)){
            if(((BufferedImage) masterDark[1]).getRaster().getDataBuffer().getDataType() >= DataBuffer.TYPE_INT) use32bit = true;
        }
        if((flatFile != null) && (masterFlat != null)){
            if(((BufferedImage) masterFlat[1]).getRaster().getDataBuffer().getDataType() >= DataBuffer.TYPE_INT) use32bit = true;
        }
        
        // In 32-bit mode the light and each loaded bias, dark and flat are converted to float
        // rasters normalized to a maximum of 1.0 when they are not float already or their maximum
        // is not exactly 1.0.
        if(use32bit == true){
            ConsolePanel.writeLine("2) CALIBRATE: performing calibration in 32bits normalized floats...");
            // convert light and master frames to 32bits normalized floats

            boolean isNotFloat = (((BufferedImage) frameData[1]).getRaster().getDataBuffer().getDataType() != DataBuffer.TYPE_FLOAT);
            // A float image with a maximum of 0.8 still counts as unnormalized and is converted;
            // only float data peaking at exactly 1.0 is left as it is.
            boolean unNormalized = (Statistics.maxImageValue(frameData) != 1.0d);
			if((isNotFloat | unNormalized) == true){
                ConsolePanel.writeLine("2) CALIBRATE: converting data to 32bits normalized floats...");
				// The Future's value is not read: get() only waits for the conversion and brings
				// out any failure.
				Future imageObjectConverterHandle = AstroPixelProcessor.primaryExecutor.submit(
						new ImageObjectConverter(frameData, DataBuffer.TYPE_FLOAT, 1.0d, true, false));
                try {
                	imageObjectConverterHandle.get();
                }
                catch (InterruptedException | CancellationException deNull) {this.cancel(true);}
	            catch (ExecutionException deNull) {
	                ModuleErrorDialog.showModuleError(deNull, "imageObjectConverterWorkerNew");
	                this.cancel(true);
	            }
                imageObjectConverterHandle = null;
                // The light's maximum changes with conversion, so it is read again for the
                // calibrators.
                maxPixelValue = Statistics.maxImageValue(frameData);
			}
            
            // Each master conversion repeats the same test; a master converted here is the cached
            // static master, so later lights see its converted state and skip the conversion.
            if((biasFile != null) && (masterBias != null)){
				isNotFloat = (((BufferedImage) masterBias[1]).getRaster().getDataBuffer().getDataType() != DataBuffer.TYPE_FLOAT);
				unNormalized = (Statistics.maxImageValue(masterBias) != 1.0d);
				if((isNotFloat | unNormalized) == true){
	                ConsolePanel.writeLine("2) CALIBRATE: converting MasterBias to 32bits normalized floats...");
					Future imageObjectConverterHandle = AstroPixelProcessor.primaryExecutor.submit(
							new ImageObjectConverter(masterBias, DataBuffer.TYPE_FLOAT, 1.0d, true, false));
	                try {
	                	imageObjectConverterHandle.get();
	                }
	                catch (InterruptedException | CancellationException deNull) {this.cancel(true);}
		            catch (ExecutionException deNull) {
		                ModuleErrorDialog.showModuleError(deNull, "imageObjectConverterWorkerNew");
		                this.cancel(true);
		            }
	                imageObjectConverterHandle = null;
				}
            }
            
            if((darkFile != null) && (masterDark != null)){
				isNotFloat = (((BufferedImage) masterDark[1]).getRaster().getDataBuffer().getDataType() != DataBuffer.TYPE_FLOAT);
				unNormalized = (Statistics.maxImageValue(masterDark) != 1.0d);
				if((isNotFloat | unNormalized) == true){
	                ConsolePanel.writeLine("2) CALIBRATE: converting MasterDark to 32bits normalized floats...");
					Future imageObjectConverterHandle = AstroPixelProcessor.primaryExecutor.submit(
							new ImageObjectConverter(masterDark, DataBuffer.TYPE_FLOAT, 1.0d, true, false));
	                try {
	                	imageObjectConverterHandle.get();
	                }
	                catch (InterruptedException | CancellationException deNull) {this.cancel(true);}
		            catch (ExecutionException deNull) {
		                ModuleErrorDialog.showModuleError(deNull, "imageObjectConverterWorkerNew");
		                this.cancel(true);
		            }
	                imageObjectConverterHandle = null;
	            }
            }
            if((flatFile != null) && (masterFlat != null)){
				isNotFloat = (((BufferedImage) masterFlat[1]).getRaster().getDataBuffer().getDataType() != DataBuffer.TYPE_FLOAT);
				unNormalized = (Statistics.maxImageValue(masterFlat) != 1.0d);
				if((isNotFloat | unNormalized) == true){
	                ConsolePanel.writeLine("2) CALIBRATE: converting MasterFlat to 32bits normalized floats...");
					Future imageObjectConverterHandle = AstroPixelProcessor.primaryExecutor.submit(
							new ImageObjectConverter(masterFlat, DataBuffer.TYPE_FLOAT, 1.0d, true, false));
	                try {
	                	imageObjectConverterHandle.get();
	                }
	                catch (InterruptedException | CancellationException deNull) {this.cancel(true);}
		            catch (ExecutionException deNull) {
		                ModuleErrorDialog.showModuleError(deNull, "imageObjectConverterWorkerNew");
		                this.cancel(true);
		            }
	                imageObjectConverterHandle = null;
				}
            }
        }

        // divide the image into stripes
        int stripeCount = AstroPixelProcessor.stripCount;
        int dataPointsCountPerStripe = (frameHeight / stripeCount) + 1;
        int[][] stripeBounds = new int[stripeCount][2];
        for(int stripe=0;stripe<stripeCount;stripe++){
            stripeBounds[stripe][0] = stripe * dataPointsCountPerStripe;
            stripeBounds[stripe][1] = (stripe * dataPointsCountPerStripe) + dataPointsCountPerStripe;
            if(stripeBounds[stripe][1] > frameHeight){
                stripeBounds[stripe][1] = frameHeight;
            }
        }

        // The branches below cover the seven non-empty combinations of bias, dark and flat; with
        // none of them, calibration is skipped and only the bad pixel map and cosmetic steps can
        // run.
        if(this.isCancelled() == true) return null;
        setProgress(30);

        // for each calibration mode, call its own calibration worker

        if((biasFile != null) && (darkFile == null) && (flatFile == null)){
            ////////////////////////////////   bias only  ////////////////////////////////
	        boolean preformCalibration = true;
	        // Adaptive pedestal loop: each pass runs the calibrator with the current pedestal
	        // state, and applyPedestal decides from the pass's count whether another pass is
	        // needed. The loop ends when slot 0 of its result is false.
	        while(preformCalibration == true){
		        // Reset before each pass so that a failed pass reports zero instead of the
		        // previous pass's count.
		        calibratedCount = 0;
	            // The calibrator receives the pedestal state, the light maximum and the crop
	            // bounds computed earlier.
	            BiasCalibrator biasCalibratorWorker = new BiasCalibrator(frameData, masterBias, adaptivePedestal, pedestalDisabled, pedestalValue, maxPixelValue,
                                                                            marginLeft, regionRight, marginTop, regionBottom);
	            AstroPixelProcessor.primaryExecutor.submit(biasCalibratorWorker);
	            try {
	                // frameData is replaced by the calibrator's result, and the next pass and all
	                // later steps use that array.
	                frameData = (Object[]) biasCalibratorWorker.get();
	                calibratedCount = biasCalibratorWorker.getCount();
	            }
	            catch (InterruptedException interruptedExceptionToWorker) {this.cancel(true);}
	            catch (ExecutionException executionExceptionToWorker) {
	                ModuleErrorDialog.showModuleError(executionExceptionToWorker, new String("BiasCalibrator"));
	                this.cancel(true);
	            }
	            catch (CancellationException cancellationExceptionToWorker) {this.cancel(true);}
	            biasCalibratorWorker = null;
	            // The bias-only branch measures the pedestal against the MasterBias. The result's
	            // seven slots are: continue flag, pedestal value, disabled flag, the two clip
	            // counts, the static pedestalFlag and the iteration count, read back in that order
	            // below.
	            Object[] adaptivePedestalResults = AdaptivePedestalCalculator.applyPedestal(frameData, masterBias, preformCalibration,
                                                                            adaptivePedestal,
                                                                            pedestalIteration, calibratedCount,
                                                                            pedestalValue, pedestalDisabled, verbose,
                                                                            pedestalFlag, clipCountA, clipCountB);
	            preformCalibration = (boolean) adaptivePedestalResults[0];
	            pedestalValue = (double) adaptivePedestalResults[1];
	            pedestalDisabled = (boolean) adaptivePedestalResults[2];
                clipCountA = (long) adaptivePedestalResults[3];
                clipCountB = (long) adaptivePedestalResults[4];
                pedestalFlag = (boolean) adaptivePedestalResults[5];
                pedestalIteration = (int) adaptivePedestalResults[6];
                adaptivePedestalResults = null;
	        }
        } else if((biasFile == null) && (darkFile != null) && (flatFile == null)){
            ////////////////////////////////   dark only  ////////////////////////////////
	        boolean preformCalibration = true;
	        while(preformCalibration == true){
		        calibratedCount = 0;
	            // Same loop with the dark calibrator and the MasterDark.
	            DarkCalibrator darkCalibratorWorker = new DarkCalibrator(frameData, masterDark, adaptivePedestal, pedestalDisabled, pedestalValue, maxPixelValue,
                                                                            marginLeft, regionRight, marginTop, regionBottom);
	            AstroPixelProcessor.primaryExecutor.submit(darkCalibratorWorker);
	            try {
	                frameData = (Object[]) darkCalibratorWorker.get();
	                calibratedCount = darkCalibratorWorker.getCount();
	            }
	            catch (InterruptedException interruptedExceptionToWorker) {this.cancel(true);}
	            catch (ExecutionException executionExceptionToWorker) {
	                ModuleErrorDialog.showModuleError(executionExceptionToWorker, new String("DarkCalibrator"));
	                this.cancel(true);
	            }
	            catch (CancellationException cancellationExceptionToWorker) {this.cancel(true);}
	            darkCalibratorWorker = null;
	            // The pedestal is measured against the MasterDark in this branch.
	            Object[] adaptivePedestalResults = AdaptivePedestalCalculator.applyPedestal(frameData, masterDark, preformCalibration,
                                                                            adaptivePedestal,
                                                                            pedestalIteration, calibratedCount,
                                                                            pedestalValue, pedestalDisabled, verbose,
                                                                            pedestalFlag, clipCountA, clipCountB);
	            preformCalibration = (boolean) adaptivePedestalResults[0];
	            pedestalValue = (double) adaptivePedestalResults[1];
	            pedestalDisabled = (boolean) adaptivePedestalResults[2];
                clipCountA = (long) adaptivePedestalResults[3];
                clipCountB = (long) adaptivePedestalResults[4];
                pedestalFlag = (boolean) adaptivePedestalResults[5];
                pedestalIteration = (int) adaptivePedestalResults[6];
                adaptivePedestalResults = null;
	        }
        } else if((biasFile != null) && (darkFile != null) && (flatFile == null)){
            ////////////////////////////////   bias + dark  ////////////////////////////////
            double[] _pedestalResult = pedestalOverride;
            // The default pedestal result is the override, which may be null.
            this.pedestalResult = pedestalOverride;
            // The curve is computed only when dark-bias handling is on and no override was given.
            // It uses the bias and dark medians (item 39), the dark's item 41, the dark's items 17
            // and 18, and the low/high limits and label from the constructor.
            if((darkBiasEnabled == true) && (pedestalOverride == null)){
                double[] chan_mBias = (double []) masterBias[39];
                double[] chan_mDark = (double []) masterDark[39];
                double[] chan_maxDark = (double []) masterDark[41];
                double mDark = (double) masterDark[17];
                double maxDark = (double) masterDark[18];
                PedestalCurveCalculator pedestalClaculatorWorker = new PedestalCurveCalculator(masterBias, masterDark, frameData, chan_mBias, chan_mDark, chan_maxDark, maxDark, pedestalLow, mDark, pedestalHigh, pedestalLabel);
                AstroPixelProcessor.primaryExecutor.submit(pedestalClaculatorWorker);
                try {
                    _pedestalResult = (double[]) pedestalClaculatorWorker.get();
                }
                catch (InterruptedException interruptedExceptionToWorker) {this.cancel(true);}
                catch (ExecutionException executionExceptionToWorker) {
                    ModuleErrorDialog.showModuleError(executionExceptionToWorker, new String("PedestalCurveCalculator"));
                    this.cancel(true);
                    // A failed curve calculation ends calibrate at once, after the error dialog.
                    return null;
                }
                catch (CancellationException cancellationExceptionToWorker) {this.cancel(true);}
                pedestalClaculatorWorker = null;
                this.pedestalResult = _pedestalResult;
            }
            boolean preformCalibration = true;
            // The bias+dark calibrator gets the pedestal curve, which may be null when dark-bias
            // handling is off, on every pass of the adaptive loop.
            while(preformCalibration == true){
		        calibratedCount = 0;
                BiasDarkCalibrator biasDarkCalibratorWorker = new BiasDarkCalibrator(frameData, masterBias, masterDark, darkBiasEnabled, _pedestalResult, adaptivePedestal, pedestalDisabled, pedestalValue, maxPixelValue,
                                                                                        marginLeft, regionRight, marginTop, regionBottom);
	            AstroPixelProcessor.primaryExecutor.submit(biasDarkCalibratorWorker);
	            try {
	                frameData = (Object[]) biasDarkCalibratorWorker.get();
                    // In this branch the count given to applyPedestal comes from getClampedTotal.
                    calibratedCount = biasDarkCalibratorWorker.getClampedTotal();
	            }
	            catch (InterruptedException interruptedExceptionToWorker) {this.cancel(true);}
	            catch (ExecutionException executionExceptionToWorker) {
	                ModuleErrorDialog.showModuleError(executionExceptionToWorker, new String("DarkCalibrator"));
	                this.cancel(true);
	            }
	            catch (CancellationException cancellationExceptionToWorker) {this.cancel(true);}
	            biasDarkCalibratorWorker = null;
	            // The adaptive pedestal is measured against the MasterDark here.
	            Object[] adaptivePedestalResults = AdaptivePedestalCalculator.applyPedestal(frameData, masterDark, preformCalibration,
                                                                            adaptivePedestal,
                                                                            pedestalIteration, calibratedCount,
                                                                            pedestalValue, pedestalDisabled, verbose,
                                                                            pedestalFlag, clipCountA, clipCountB);
	            preformCalibration = (boolean) adaptivePedestalResults[0];
	            pedestalValue = (double) adaptivePedestalResults[1];
	            pedestalDisabled = (boolean) adaptivePedestalResults[2];
                clipCountA = (long) adaptivePedestalResults[3];
                clipCountB = (long) adaptivePedestalResults[4];
                pedestalFlag = (boolean) adaptivePedestalResults[5];
                pedestalIteration = (int) adaptivePedestalResults[6];
                adaptivePedestalResults = null;
	        }
        } else if((biasFile == null) && (darkFile == null) && (flatFile != null)){
            ////////////////////////////////   flat only  ////////////////////////////////
            // always re-find maxPixelValue
            frameData[23] = maxPixelValue = Statistics.maxImageValue(frameData);
            // Flat-only calibration runs once without the pedestal loop. The constructor has
            // already disabled the adaptive pedestal because there is no bias or dark, so items 48
            // and 49 end at 0. Item 23 of the frame array receives the freshly measured maximum
            // just before.
            FlatCalibrator flatCalibratorWorker = new FlatCalibrator(frameData, masterFlat, maxPixelValue);
            AstroPixelProcessor.primaryExecutor.submit(flatCalibratorWorker);
            try {
                frameData = (Object[]) flatCalibratorWorker.get();
            }
            catch (InterruptedException interruptedExceptionToWorker) {this.cancel(true);}
            catch (ExecutionException executionExceptionToWorker) {
                ModuleErrorDialog.showModuleError(executionExceptionToWorker, new String("FlatCalibrator"));
                this.cancel(true);
            }
            catch (CancellationException cancellationExceptionToWorker) {this.cancel(true);}
            flatCalibratorWorker = null;
            
            // reset flatNormalization
            
            flatNormalization = null;
        
        } else if((biasFile != null) && (darkFile == null) && (flatFile != null)){
            ////////////////////////////////   bias + flat  ////////////////////////////////
            // always re-find maxPixelValue
            frameData[23] = maxPixelValue = Statistics.maxImageValue(frameData);
	        boolean preformCalibration = true;
	        // Bias+flat loop. Item 23 and maxPixelValue were just refreshed, the count comes from
	        // getClippedCount, and the pedestal is measured against the MasterBias.
	        while(preformCalibration == true){
		        calibratedCount = 0;
                BiasFlatCalibrator biasFlatCalibratorWorker = new BiasFlatCalibrator(frameData, masterBias, masterFlat, adaptivePedestal, pedestalDisabled, pedestalValue, maxPixelValue,
                                                                                        marginLeft, regionRight, marginTop, regionBottom);
	            AstroPixelProcessor.primaryExecutor.submit(biasFlatCalibratorWorker);
	            try {
	                frameData = (Object[]) biasFlatCalibratorWorker.get();
	                calibratedCount = biasFlatCalibratorWorker.getClippedCount();
	            }
	            catch (InterruptedException interruptedExceptionToWorker) {this.cancel(true);}
	            catch (ExecutionException executionExceptionToWorker) {
	                ModuleErrorDialog.showModuleError(executionExceptionToWorker, new String("BiasFlatCalibrator"));
	                this.cancel(true);
	            }
	            catch (CancellationException cancellationExceptionToWorker) {this.cancel(true);}
	            biasFlatCalibratorWorker = null;
	            Object[] adaptivePedestalResults = AdaptivePedestalCalculator.applyPedestal(frameData, masterBias, preformCalibration,
                                                                            adaptivePedestal,
                                                                            pedestalIteration, calibratedCount,
                                                                            pedestalValue, pedestalDisabled, verbose,
                                                                            pedestalFlag, clipCountA, clipCountB);
	            preformCalibration = (boolean) adaptivePedestalResults[0];
	            pedestalValue = (double) adaptivePedestalResults[1];
	            pedestalDisabled = (boolean) adaptivePedestalResults[2];
                clipCountA = (long) adaptivePedestalResults[3];
                clipCountB = (long) adaptivePedestalResults[4];
                pedestalFlag = (boolean) adaptivePedestalResults[5];
                pedestalIteration = (int) adaptivePedestalResults[6];
                adaptivePedestalResults = null;
	        }
            
            // reset flatNormalization
            
            flatNormalization = null;
            
        } else if((biasFile == null) && (darkFile != null) && (flatFile != null)){
            ////////////////////////////////   dark + flat  ////////////////////////////////
	        // always re-find maxPixelValue
            frameData[23] = maxPixelValue = Statistics.maxImageValue(frameData);
            boolean preformCalibration = true;
	        while(preformCalibration == true){
		        calibratedCount = 0;
                // Dark+flat calibrator, given the refreshed maximum and the same pedestal state
                // and crop bounds as the other loops.
                DarkFlatCalibrator darkFlatCalibratorWorker = new DarkFlatCalibrator(frameData, masterDark, masterFlat,
                                                                                        adaptivePedestal, pedestalDisabled,
                                                                                        pedestalValue, maxPixelValue,
                                                                                        marginLeft, regionRight, marginTop, regionBottom);
	            AstroPixelProcessor.primaryExecutor.submit(darkFlatCalibratorWorker);
	            try {
	                frameData = (Object[]) darkFlatCalibratorWorker.get();
                    // The count for applyPedestal comes from getProcessedRows in this branch.
                    calibratedCount = darkFlatCalibratorWorker.getProcessedRows();
	            }
	            catch (InterruptedException interruptedExceptionToWorker) {this.cancel(true);}
	            catch (ExecutionException executionExceptionToWorker) {
	                ModuleErrorDialog.showModuleError(executionExceptionToWorker, new String("DarkFlatCalibrator"));
	                this.cancel(true);
	            }
	            catch (CancellationException cancellationExceptionToWorker) {this.cancel(true);}
	            darkFlatCalibratorWorker = null;
	            // The pedestal is measured against the MasterDark here.
	            Object[] adaptivePedestalResults = AdaptivePedestalCalculator.applyPedestal(frameData, masterDark, preformCalibration,
                                                                            adaptivePedestal,
                                                                            pedestalIteration, calibratedCount,
                                                                            pedestalValue, pedestalDisabled, verbose,
                                                                            pedestalFlag, clipCountA, clipCountB);
	            preformCalibration = (boolean) adaptivePedestalResults[0];
	            pedestalValue = (double) adaptivePedestalResults[1];
	            pedestalDisabled = (boolean) adaptivePedestalResults[2];
                clipCountA = (long) adaptivePedestalResults[3];
                clipCountB = (long) adaptivePedestalResults[4];
                pedestalFlag = (boolean) adaptivePedestalResults[5];
                pedestalIteration = (int) adaptivePedestalResults[6];
                adaptivePedestalResults = null;
            }
        
            // reset flatNormalization
            
            flatNormalization = null;
            
        } else if((biasFile != null) && (darkFile != null) && (flatFile != null)){
            ////////////////////////////////   bias + dark + flat  ////////////////////////////////
            // always re-find maxPixelValue
            frameData[23] = maxPixelValue = Statistics.maxImageValue(frameData);
            // Full calibration: the same override-or-curve choice as the bias+dark branch,
            // followed by the adaptive loop.
            double[] _pedestalResult = pedestalOverride;
            this.pedestalResult = pedestalOverride;
            if((darkBiasEnabled == true) && (pedestalOverride == null)){
                double[] chan_mBias = (double []) masterBias[39];
                double[] chan_mDark = (double []) masterDark[39];
                double[] chan_maxDark = (double []) masterDark[41];
                double mDark = (double) masterDark[17];
                double maxDark = (double) masterDark[18];
                PedestalCurveCalculator pedestalClaculatorWorker = new PedestalCurveCalculator(masterBias, masterDark, frameData, chan_mBias, chan_mDark, chan_maxDark, maxDark, pedestalLow, mDark, pedestalHigh, pedestalLabel);
                AstroPixelProcessor.primaryExecutor.submit(pedestalClaculatorWorker);
                try {
                    _pedestalResult = (double[]) pedestalClaculatorWorker.get();
                }
                catch (InterruptedException interruptedExceptionToWorker) {this.cancel(true);}
                catch (ExecutionException executionExceptionToWorker) {
                    this.cancel(true);
                }
                catch (CancellationException cancellationExceptionToWorker) {this.cancel(true);}
                pedestalClaculatorWorker = null;
                this.pedestalResult = _pedestalResult;
            }
            boolean preformCalibration = true;
	        while(preformCalibration == true){
		        calibratedCount = 0;
                // All three masters, the pedestal curve and the current pedestal state go into
                // each pass.
                BiasDarkFlatCalibrator biasDarkFlatCalibratorWorker = new BiasDarkFlatCalibrator(frameData, masterBias, masterDark, masterFlat, darkBiasEnabled, _pedestalResult, adaptivePedestal, pedestalDisabled, pedestalValue, maxPixelValue,
                                                                                                    marginLeft, regionRight, marginTop, regionBottom);
	            AstroPixelProcessor.primaryExecutor.submit(biasDarkFlatCalibratorWorker);
	            try {
	                frameData = (Object[]) biasDarkFlatCalibratorWorker.get();
	                // The count for applyPedestal comes from getProcessedCount here.
	                calibratedCount = biasDarkFlatCalibratorWorker.getProcessedCount();
	            }
	            catch (InterruptedException interruptedExceptionToWorker) {this.cancel(true);}
	            catch (ExecutionException executionExceptionToWorker) {
	                ModuleErrorDialog.showModuleError(executionExceptionToWorker, new String("BiasDarkFlatCalibrator"));
	                this.cancel(true);
	            }
	            catch (CancellationException cancellationExceptionToWorker) {this.cancel(true);}
	            biasDarkFlatCalibratorWorker = null;
	            // Measured against the MasterDark, as in the other branches that have a dark.
	            Object[] adaptivePedestalResults = AdaptivePedestalCalculator.applyPedestal(frameData, masterDark, preformCalibration,
                                                                            adaptivePedestal,
                                                                            pedestalIteration, calibratedCount,
                                                                            pedestalValue, pedestalDisabled, verbose,
                                                                            pedestalFlag, clipCountA, clipCountB);
	            preformCalibration = (boolean) adaptivePedestalResults[0];
	            pedestalValue = (double) adaptivePedestalResults[1];
	            pedestalDisabled = (boolean) adaptivePedestalResults[2];
                clipCountA = (long) adaptivePedestalResults[3];
                clipCountB = (long) adaptivePedestalResults[4];
                pedestalFlag = (boolean) adaptivePedestalResults[5];
                pedestalIteration = (int) adaptivePedestalResults[6];
                adaptivePedestalResults = null;
            }
        
            // reset flatNormalization
            
            flatNormalization = null;
            
        }

        // The bad pixel map is applied after bias/dark/flat calibration, using the cached static
        // map, and runs even when no other master was given.
        if(badPixelMapFile != null){
            BadPixelMapCorrector badPixelMapCorrectorWorker = new BadPixelMapCorrector(frameData, badPixelMap, null);
            AstroPixelProcessor.primaryExecutor.submit(badPixelMapCorrectorWorker);
            try {
                frameData = (Object[]) badPixelMapCorrectorWorker.get();
            }
            catch (InterruptedException interruptedExceptionToWorker) {this.cancel(true);}
            catch (ExecutionException executionExceptionToWorker) {
                ModuleErrorDialog.showModuleError(executionExceptionToWorker, new String("BadPixelMapCorrector"));
                this.cancel(true);
            }
            catch (CancellationException cancellationExceptionToWorker) {this.cancel(true);}
            badPixelMapCorrectorWorker = null;
        }

        // cosmetic correction if enabled: bad columns first, then single hot pixels

        if((correctColdColumns | correctHotColumns | correctHotPixels) == true){
            
            // One console entry lists the state of all three cosmetic options, with their kappas,
            // before any correction starts.
            String messageA = "2) CALIBRATE: Cosmetic Correction: hot pixel correction disabled";
            if(correctHotPixels == true){
                messageA = "2) CALIBRATE: Cosmetic Correction: hot pixel correction enabled with kappa " + hotPixelKappa;
            }
            String messageB = "2) CALIBRATE: Cosmetic Correction: cold column correction disabled";
            if(correctColdColumns == true){
                messageB = "2) CALIBRATE: Cosmetic Correction: cold column correction enabled with kappa " + coldColumnKappa;
            }
            String messageC = "2) CALIBRATE: Cosmetic Correction: hot column correction disabled";
            if(correctHotColumns == true){
                messageC = "2) CALIBRATE: Cosmetic Correction: hot column correction enabled with kappa " + hotColumnKappa;
            }
            ConsolePanel.writeLine("2) CALIBRATE: starting Cosmetic Correction..." + System.lineSeparator()
                                + messageA + System.lineSeparator()
                                + messageB + System.lineSeparator()
                                + messageC);
            
            messageA = null;
            messageB = null;
            messageC = null;
            
            // three scenarios for the bad column correction
            // scenario 1: hot and cold, with hot using kappaHot and cold using kappaCold
            // scenario 2: hot only correction using kappaHot while making it impossible to find cold columns (kappa of 9999)
            // scenario 3: cold only correction using kappaCold while making it impossible to find hot columns (kappa of 9999)
            // hot pixels are corrected separately
            float calibrationKappaHot, calibrationKappaCold;
            
            // These defaults are overwritten by whichever branch below matches; when only hot
            // pixels are enabled, no branch matches and the column corrector is skipped.
            calibrationKappaHot = hotColumnKappa;
            calibrationKappaCold = coldColumnKappa;
            
            // For example hot columns at kappa 3 with cold columns off gives hot 3 and cold 9999.
            if((correctHotColumns == true) & (correctColdColumns == false)){
                // only hot columns
                calibrationKappaHot = hotColumnKappa;
                calibrationKappaCold = 9999f;
            } else if((correctHotColumns == false) & (correctColdColumns == true)){
                // only cold columns
                calibrationKappaHot = 9999f;
                calibrationKappaCold = coldColumnKappa;
            } else if((correctHotColumns == true) & (correctColdColumns == true)){
                // both hot and cold columns
                calibrationKappaHot = hotColumnKappa;
                calibrationKappaCold = coldColumnKappa;
            }
            
            // The column corrector runs when either column kind is enabled and replaces frameData
            // with its result.
            if((correctHotColumns | correctColdColumns) == true){
                CalibrationSession cosmeticCorrectionBadColumnCorrectorWorker = new CalibrationSession(frameData, calibrationKappaHot, calibrationKappaCold);
                AstroPixelProcessor.primaryExecutor.submit(cosmeticCorrectionBadColumnCorrectorWorker);
                try {
                    frameData = (Object[]) cosmeticCorrectionBadColumnCorrectorWorker.get();
                }
                catch (InterruptedException interruptedExceptionToWorker) {this.cancel(true);}
                catch (ExecutionException executionExceptionToWorker) {
                    ModuleErrorDialog.showModuleError(executionExceptionToWorker, new String("CosmeticCorrectionBadColumnCorrector"));
                    this.cancel(true);
                }
                catch (CancellationException cancellationExceptionToWorker) {this.cancel(true);}
                cosmeticCorrectionBadColumnCorrectorWorker = null;
            }
            
            // Hot pixels are handled after columns, so they are detected on column-corrected data.
            if(correctHotPixels == true){
                // now correct hot pixels
                Future cosmeticCorrectionHotPixelCorrectorHandle = AstroPixelProcessor.primaryExecutor.submit(new HotPixelCorrector(frameData, hotPixelKappa));
                // The result of the submitted Future becomes the new frameData.
                try {
                    frameData = (Object[]) cosmeticCorrectionHotPixelCorrectorHandle.get();
                }
                catch (InterruptedException | CancellationException cancellationException) {this.cancel(true);}
                catch (ExecutionException executionExceptionToWorker) {
                    ModuleErrorDialog.showModuleError(executionExceptionToWorker, new String("BadPixelMapCorrector"));
                    this.cancel(true);
                }
                cosmeticCorrectionHotPixelCorrectorHandle = null;
            }
            
            ConsolePanel.writeLine("2) CALIBRATE: Cosmetic Correction: finished...");
        }

        // Item 48 is the adaptive pedestal value multiplied by the normalization factor
        frameData[48] = pedestalValue * normalizationFactor;
        
        // Item 49 is the adaptive pedestal value
        frameData[49] = pedestalValue;
        
        // reset adaptive pedestal back to 0
        pedestalIteration = 0;
        // Item 48 was written above as pedestal times normalization factor, for example 0.002 ×
        // 65535 = 131.07, and item 49 as 0.002. The instance values are then zeroed.
        pedestalValue = 0.0d;
        
        // Always null: the calibrated data and the pedestal leave through frameData, and the
        // masters stay in the static caches.
        return null;
    }
    
    @Override
    public void done(){
        // get() rethrows any exception from doInBackground. Only an ExecutionException shows the
        // error dialog, while interruption and cancellation are ignored because calibrate has
        // already handled them.
        try {
            get();
        }
        catch (InterruptedException unusedException) {}
        catch (ExecutionException unusedException){
            ModuleErrorDialog.showModuleError(unusedException, new String("FrameDataCalibration"));
        }
        catch (CancellationException unusedException) {}
        
        // NULL out PASSED parameters
        frameData = null;
        // Only this instance's references are dropped; the static master caches and their file
        // keys are kept for the next light.
        biasFile = null;
        biasName = null;
        darkFile = null;
        darkName = null;
        flatFile = null;
        flatName = null;
        badPixelMapFile = null;
        badPixelMapName = null;
        
        // release the scratch buffers
        scratchInts = null;
        scratchDoubles1 = null;
        scratchDoubles2 = null;
    }
    
    /**
     * SwingWorker entry point; all the work is in calibrate.
     */
    @Override
    protected Object doInBackground() {return calibrate();}
            
}
