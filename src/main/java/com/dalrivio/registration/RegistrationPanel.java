/*
 * Drives the registration step of a frame-processing pipeline from a Swing panel. A start command
 * copies checkbox, combo and slider settings into fields, resets shared static flags, may ask the
 * user about distortion correction, and checks the frame table for selected lights. It then hands
 * a new RegistrationTask2, built with this panel, to the shared executor. Progress events from
 * that worker update a progress dialog, and pressing cancel there cancels the worker.
 * updateResultLabels later writes per-frame result text into the shared frame table from the
 * star-analysis and registration arrays, and raises a failure dialog when frames fail. Static
 * helpers show fixed warning or confirm dialogs, manage the comet search radius and crop range,
 * and smooth a 2D array with the Gaussian kernel.
 */
package com.dalrivio.registration;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;
import com.dalrivio.astropixelprocessor.LicenseSettingsDialog;
import com.dalrivio.backgroundAnalysis.NormalizationPanel;
import com.dalrivio.calibration.CalibrationPanel;
import com.dalrivio.deepSky.BusyStateSwitcher;
import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.deepSky.RgbSliderPanel;
import com.dalrivio.demosaic.DemosaicWorker;
import com.dalrivio.exceptionHandlers.MessageConfirmDialog;
import com.dalrivio.exceptionHandlers.WarningDialog;
import com.dalrivio.kernels.GaussianKernels;
import com.dalrivio.myProgressMonitor.ProgressDialog;
import com.dalrivio.starAnalysis.PairStats;
import com.dalrivio.starAnalysis.StarAnalysisPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Listens both for the start command and for its own worker's progress. The instance fields are
 * filled from the controls before the worker is built with a reference to this panel, so they hold
 * the settings as they stood when the run began. The static fields are shared with other panels
 * and with the static helpers below, and they keep the last start's values until the next start.
 */
public class RegistrationPanel extends JPanel implements ActionListener, PropertyChangeListener {

	private static final long serialVersionUID = 1L;

	static double[][] starPositionsX, starPositionsY;
	
	public static boolean alignmentActive = false;

	public static double[][] kernel;	//Gaussian kernel, created on the first alignment start
	public static int kernelSize;	//width of the kernel

	public static final int cometDetectionMessageLength = 70;
    public static String cometStatusText;

	public static final String questionCometString = "Please click on the COMET nucleus";
	public static final String cometDetectionMessageOne = "... detecting comet size and position...";
	public static final String cometDetectionMessageTwo = "... detecting comet position and movement...";
	public static final String referenceFrameString = "referenceFrameString";
	public static final String refRMSString = "ref";
	public static final String noRegistrationModeRMSString = "N/A";

	public static final String registerFrameString = "registerFrameString";
	public static final String notRegisteredString = "notRegisteredString";

	public static final String rmsSplitString = " - ";

	public static final int transformationObjectLength = 16;

	protected static boolean registrationInProgress;

	public static ProgressDialog progressMonitor;

    /**
     * Replaced at every start. propertyChange tests and cancels whatever worker this field holds
     * when an event arrives, not the event's source.
     */
    public RegistrationTask2 registrationWorker;

    /**
     * Both flags are cleared at each start. updateResultLabels sets registrationFailed when a
     * selected light ends without a result, and it never clears the flag again.
     */
    public static boolean registrationStarted;
    public static boolean registrationFailed;

	boolean dynamicDistortionEnabled;
	/**
	 * True when at least one frame whose type column contains the first frame type is ticked in
	 * column 0. When it stays false, the start shows the no-lights warning.
	 */
	boolean lightsAvailable;

    /**
     * The mode name taken from the mode combo at start. It is replaced by mode name 3 when
     * registration is disabled, and later steps compare it with the mode names using equals.
     */
    String registrationModel;
	/**
	 * The item of the model combo. Cancelling nothing and pressing OK on the second prompt
	 * switches that combo to index 0, and this field is read again afterwards.
	 */
	String distortionProfile;
	boolean distortionCorrectionOn;
	/**
	 * Set when the user cancels either prompt. It stops the second prompt from appearing, blocks
	 * the button click at the end of the start, and restores the earlier registration target.
	 */
	boolean distortionPromptDeclined;
	String projectionName;

	Object[][][] starResults;
	Object[][][] pairResults;
	Object[][][] cometResults;

	/**
	 * Each channel weight is its slider value divided by 1000; for example, a slider at 1000 gives
	 * 1.0 and a slider at 250 gives 0.25.
	 */
	double redWeight;
	double greenWeight;
	double blueWeight;

	boolean showCropBox;
	boolean showStarOverlay;

	String demosaicMode;

	String weightingMode;

	boolean useBinning;
	boolean referenceSet;

	/**
	 * Maps 0 and 1 of the projection matrices computed at start for the selected registered scale.
	 */
	double[][] distortionX;
    double[][] distortionY;

	boolean useFlatField;
	boolean useDarkFrame;
	
	double pixelScale;
	boolean useDrizzle;
	double fieldOfView;
	boolean useSigmaClip;
	
	double cropRatio;

	/**
	 * Center of the comet search. expandSearchRadius places the viewer's crop range around it, and
	 * both values start at -1.
	 */
	static int centerXPixel = -1;
	static int centerYPixel = -1;

	public static double cropMinX = -1;
	public static double cropMinY = -1;

	double cometX = -1;
	double cometY = -1;
	String cometLabel;

	String selectedRegistrationMode;

	/**
	 * Copies the transformed-FOV checkbox at each start.
	 */
	public static boolean useTransformedFov = true;

	/**
	 * Half-width of the crop range. Wherever it is set here it equals 8 times cometSearchRadius,
	 * so the range spans twice this value; for example, radius 9 gives 72 and a range 144 pixels
	 * wide.
	 */
	public static int cropBoxSize;

	public static final int ratioToCropBoxFactor = 8;

	double sumRms = 0;

	public static final int cometProfileFilterRadius = 2;
	public static final int searcRadiusLimit = 45;
	/**
	 * Starts at 9. resetSearchRadius sets it to 1 and expandSearchRadius grows it, and both
	 * recompute cropBoxSize from it.
	 */
	public static int cometSearchRadius = 9;
	
	int cropIndex;

	public static boolean mosaicPromptShown;
	public static boolean cometAnalysisOn;

	/**
	 * Evaluated once at class initialisation from the starting radius, giving 8 * 9 = 72. Later
	 * changes to cometSearchRadius do not change it.
	 */
	public static final int FWHMLimit = ratioToCropBoxFactor * cometSearchRadius;
	
	public static boolean starAnalysisDisabled;
    public static boolean mosaicAllowed;
	
	/**
	 * Copied from its checkbox at each start. Because it is static, updateResultLabels reads the
	 * value from the most recent start.
	 */
	public static boolean registrationDisabled;

	/**
	 * final fixes only the array reference; all eight entries stay writable.
	 */
	public static final double[] transformationParams = new double[8];

	//grows the comet search radius in size dependent steps and recenters the crop range around the search center
	public static void expandSearchRadius() {

		// The growth step depends on the current radius: below 5 it is 1, from 5 to 14 it is 2,
		// and from 15 up it is 3. For example, 4 becomes 5, 5 becomes 7, and 15 becomes 18.
		int step = 0;

		if (cometSearchRadius < 5) {
			step = 1;
		} else if (cometSearchRadius >= 5 & cometSearchRadius < 15) {
			step = 2;
		} else {
			step = 3;
		}

		cometSearchRadius = cometSearchRadius + step;

		// The crop size follows the new radius; for example, radius 7 gives 56.
		cropBoxSize = ratioToCropBoxFactor * cometSearchRadius;

		// The viewer range is centered on the search center at plus or minus cropBoxSize. With
		// center (500,300) and size 56, x runs from 444 to 556 and y from 244 to 356.
		MainWindow.rangeMinX = centerXPixel - cropBoxSize;
		MainWindow.rangeMaxX = centerXPixel + cropBoxSize;
		MainWindow.rangeMinY = centerYPixel - cropBoxSize;
		MainWindow.rangeMaxY = centerYPixel + cropBoxSize;

		// ResetSearchTask is queued on the Swing event thread rather than run here, so it runs
		// after the range fields above are already set.
		SwingUtilities.invokeLater(new ResetSearchTask());
	}

	/**
	 * Shrinks the search to radius 1 and a crop size of 8, but only while the crop box is
	 * unlocked. It leaves the viewer range fields as they are.
	 */
	public static void resetSearchRadius() {
		
		if (!MainWindow.cropBoxLocked) {
			
			cometSearchRadius = 1;
			
			cropBoxSize = ratioToCropBoxFactor * cometSearchRadius;
			
		}
		
	}

    /**
     * Handles only the startAlignment command; any other command is ignored. The settings are read
     * and the prompts are shown on the calling thread, and the work itself goes to the executor at
     * the end.
     */
    @Override
	public void actionPerformed(ActionEvent event) {

		if ("startAlignment".equals(event.getActionCommand())) {

			// The kernel is built with sigma 2.0 on the first start only. Later starts reuse the
			// same static array.
			if (kernel == null) {
				double sigma = 2.0;
				kernel = GaussianKernels.createGaussianKernel2D(sigma);
				// Stores the kernel's row count. convolve uses this one size for both axes, so it
				// reads the kernel as square.
				kernelSize = kernel.length;
			}
			
			// Cleared before the prompts, so a cancel during one start does not carry over to the
			// next.
			distortionPromptDeclined = false;

			// Resets the shared run flags in this class and in the calibration, star-analysis and
			// normalization panels before a new run begins.
			registrationInProgress = false;
			CalibrationPanel.calibrationReady = true;
			CalibrationPanel.calibrationCancelled = false;
			StarAnalysisPanel.skipRegistration = true;
			StarAnalysisPanel.analysisFailed = false;
			registrationStarted = false;
			registrationFailed = false;
			NormalizationPanel.overrideA = false;
			NormalizationPanel.overrideB = false;

			MainWindow.setStepText(new String("4) REGISTER"));

			MainWindow.resetViewer();

			dynamicDistortionEnabled = BusyStateSwitcher.setBusyState(false, false, false, true, true);
			
			MainWindow.clearViewer();

			// The previous target is kept before it is cleared, so a cancelled prompt further down
			// can put it back.
			Object[][][] earlierRegistration = MainWindow.registrationTarget;
			MainWindow.registrationTarget = null;
			// Resets the FOV label to 0 by 0 pixels until the new registration reports a size.
			AstroPixelProcessor.fovLabel.setText("FOV [" + AstroPixelProcessor.pixelFormat.format(0) + "," + AstroPixelProcessor.pixelFormat.format(0) + "] pixels");
			MainWindow.selectedFrameData = null;
			
			if (AstroPixelProcessor.transformedFovBox.isSelected()) {
				useTransformedFov = true;
			}else {
				useTransformedFov = false;
			}
			
			// A new modal progress dialog is made for every start. It is static so that
			// propertyChange and other classes reach the current one.
			progressMonitor = new ProgressDialog(AstroPixelProcessor.mainFrame,
                    "4) REGISTER",
					"4) REGISTER: performing registration based on star analysis results",
                    true,
                    AstroPixelProcessor.progressIcon);

			if (AstroPixelProcessor.registrationDisabledBox.isSelected()) {
                registrationDisabled = true;
			}else {
				registrationDisabled = false;
			}

			if (AstroPixelProcessor.distortionCorrectionBox.isSelected()) {
				distortionCorrectionOn = true;
			}else {
				distortionCorrectionOn = false;
			}

			redWeight = RgbSliderPanel.redSlider.getValue()/1000.0;
			greenWeight = RgbSliderPanel.greenSlider.getValue()/1000.0;
			blueWeight = RgbSliderPanel.blueSlider.getValue()/1000.0;

			if (AstroPixelProcessor.cropBoxBox.isSelected()) {
				showCropBox = true;
			}else {
				showCropBox = false;
			}

			if (AstroPixelProcessor.starOverlayBox.isSelected()) {
				showStarOverlay = true;
			}else {
				showStarOverlay = false;
			}

			demosaicMode = AstroPixelProcessor.demosaicComboBox.getItemAt(AstroPixelProcessor.demosaicComboBox.getSelectedIndex());

			//entries 17 to 22 fall back to entry 10
			if (		demosaicMode.equals(DemosaicWorker.demosaicModes[17])
					|| demosaicMode.equals(DemosaicWorker.demosaicModes[18])
					|| demosaicMode.equals(DemosaicWorker.demosaicModes[19])
					||
					demosaicMode.equals(DemosaicWorker.demosaicModes[20])
					||
					demosaicMode.equals(DemosaicWorker.demosaicModes[21])
					||
					demosaicMode.equals(DemosaicWorker.demosaicModes[22])) {
				
				demosaicMode = DemosaicWorker.demosaicModes[10];
				
			}


			weightingMode = AstroPixelProcessor.projectionTypeCombo.getItemAt(AstroPixelProcessor.projectionTypeCombo.getSelectedIndex());

			if (AstroPixelProcessor.binningBox.isSelected()) {
				useBinning = true;
			}else {
				useBinning = false;
			}

			referenceSet = true;

			// The combos read below must hold
			// Double items, or these casts throw. Map 0 holds X distortion and map 1 holds Y
			// distortion.
			double[][][] distortionMaps = FrameRegistrar.computeProjectionMatrices((AstroPixelProcessor.registeredScaleComboBox.getItemAt(AstroPixelProcessor.registeredScaleComboBox.getSelectedIndex())).floatValue());
			distortionX = distortionMaps[0];
			distortionY = distortionMaps[1];

			useFlatField = false;

			if (AstroPixelProcessor.flatFieldBox.isSelected()) {
				useFlatField = true;
			}else {
				useFlatField = false;
			}
			
			useDarkFrame = false;
			if (AstroPixelProcessor.darkFrameBox.isSelected()) {
				useDarkFrame = true;
			}

			pixelScale = (Double)AstroPixelProcessor.pixelScaleCombo.getItemAt(AstroPixelProcessor.pixelScaleCombo.getSelectedIndex());

			useDrizzle = false;

			if (AstroPixelProcessor.drizzleBox.isSelected()) {
				useDrizzle = true;
			}

			fieldOfView = (Double)AstroPixelProcessor.fieldOfViewCombo.getItemAt(AstroPixelProcessor.fieldOfViewCombo.getSelectedIndex()); 

			useSigmaClip = false;
			if (AstroPixelProcessor.sigmaClipBox.isSelected()) {
				useSigmaClip = true;
			}

			cropRatio = (Double)AstroPixelProcessor.cropRatioCombo.getItemAt(AstroPixelProcessor.cropRatioCombo.getSelectedIndex());
			
			// The lock is released first, so the resetSearchRadius call below always shrinks the
			// radius to 1 at a start.
			MainWindow.cropBoxLocked = false;
			resetSearchRadius();
			
			mosaicAllowed = true;
			
			registrationModel = AstroPixelProcessor.registrationModeComboBox.getItemAt(AstroPixelProcessor.registrationModeComboBox.getSelectedIndex());

			// Disabling registration overrides the chosen mode with mode name 3, so the checks
			// below see that mode.
			if (registrationDisabled) {
				registrationModel = AstroPixelProcessor.registrationModeNames[3];
			}
			
			// Under mode name 3, whether chosen or forced, the model combo goes back to index 0
			// before it is read into distortionProfile.
			if (registrationModel.equals(AstroPixelProcessor.registrationModeNames[3])) {

				AstroPixelProcessor.registrationModelComboBox.setSelectedIndex(0);

			}
			
			mosaicPromptShown = false;

			// Only mode name 1 gets this prompt; its text concerns mosaic registration without
			// dynamic distortion correction.
			if (registrationModel.equals(AstroPixelProcessor.registrationModeNames[1])) {
				
				// Becomes true as soon as one light frame has both entry 6 and entry 8 of its star
				// result set. Any such frame suppresses the prompt.
				boolean foundDarkAny = false;

				// If either table is null the loop is skipped, the flag stays false, and the
				// prompt can still appear.
				if (MainWindow.frameTable != null && MainWindow.starResults != null) {
					
					for (int frameIndex = 0; frameIndex < MainWindow.frameTable.length; frameIndex++) {
						
						if (((String)MainWindow.frameTable[frameIndex][1]).contains(AstroPixelProcessor.frameTypes[0])
								&& ((boolean)MainWindow.starResults[frameIndex][6]) && ((boolean)MainWindow.starResults[frameIndex][8])) {
							foundDarkAny = true;
							break;
						}
					}
				}
				
				// distortionPromptDeclined was cleared at the top of this start, so at this point
				// only the other two tests decide.
				if( !foundDarkAny && !distortionCorrectionOn && !distortionPromptDeclined) {
					
					String message1 = "You are starting the mosaic registration mode, " + System.lineSeparator();
					String message2 = "without \"dynamic distortion correction\"." + System.lineSeparator() + System.lineSeparator();
					String message3 = "For almost all mosaics, you need this to be enabled" + System.lineSeparator() + "to get accurate registration." + System.lineSeparator() + System.lineSeparator();
					String message4 = "For the calibrated projective registration model," + System.lineSeparator() + "dynamic distortion correction is even required." + System.lineSeparator() + System.lineSeparator();
					String message5 = "Do you want to enable \"dynamic distortion correction\" ?";
					
					String outputText = message1 + message2 + message3 + message4 + message5;
					
					MessageConfirmDialog alert = new MessageConfirmDialog();
					int choice = alert.showTextConfirm("enable \"dynamic distortion correction\"?", outputText, JOptionPane.YES_NO_CANCEL_OPTION);

					// Yes ticks the checkbox and turns correction on for this run. No leaves it
					// off without blocking the run. Cancel marks the prompt as declined, which
					// blocks the button click below and restores the earlier target.
					if (choice == JOptionPane.YES_OPTION) {

						AstroPixelProcessor.distortionCorrectionBox.setSelected(true);
						distortionCorrectionOn = true;

					} else if (choice == JOptionPane.NO_OPTION) {

					} else if (choice == JOptionPane.CANCEL_OPTION) {
						
						distortionPromptDeclined = true;
						
					}
					
				}
				
			}
			

			// Read after the possible reset to index 0 above, so mode 3 always sees the first
			// model here.
			distortionProfile = AstroPixelProcessor.registrationModelComboBox.getItemAt(AstroPixelProcessor.registrationModelComboBox.getSelectedIndex());
			projectionName = AstroPixelProcessor.projectionComboBox.getItemAt(AstroPixelProcessor.projectionComboBox.getSelectedIndex());
			
			// For mode names 0 and 1, choosing model 1 with correction off triggers a second
			// prompt. Its text names this model as calibrated projective and says it needs dynamic
			// distortion correction.
			if (( registrationModel.equals(AstroPixelProcessor.registrationModeNames[0]) ||
					registrationModel.equals(AstroPixelProcessor.registrationModeNames[1]) ) &&
			distortionProfile.equals(AstroPixelProcessor.registrationModels[1]) &&
			!distortionCorrectionOn && !distortionPromptDeclined) {

				String message1 = "Calibrated projective registration model is not possible!" + System.lineSeparator() + System.lineSeparator();
				String message2 = "The calibrated projective registration model is only possible" + System.lineSeparator() + "if dynamic distortion correction is enabled" + System.lineSeparator() + "or if an optical distortion profile is selected." + System.lineSeparator() + System.lineSeparator();
				String message3 = "The projective registration model will be set and used if you click on OK." + System.lineSeparator() + "Click on Cancel to adjust the registration parameters.";
				String outputText = message1 + message2 + message3;

				MessageConfirmDialog alert = new MessageConfirmDialog();
				int choice = alert.showTextConfirm("Calibrated projective registration model is not possible without dynamic distortion correction.",
						outputText, JOptionPane.OK_CANCEL_OPTION);

				// OK falls back to the model at index 0 and reads it again, so the run continues
				// with that model.
				if (choice == JOptionPane.OK_OPTION) {

					AstroPixelProcessor.registrationModelComboBox.setSelectedIndex(0);
					distortionProfile = AstroPixelProcessor.registrationModelComboBox.getItemAt(AstroPixelProcessor.registrationModelComboBox.getSelectedIndex());
					distortionPromptDeclined = false;

				} else {

					// Any answer other than OK, including Cancel, counts as declined.
					distortionPromptDeclined = true;

				}
				
			}
			
			// Cancel on a prompt keeps the earlier registration, which the frame list still shows
			if (distortionPromptDeclined) {
				MainWindow.registrationTarget = earlierRegistration;
			}
			
			// Starts true and becomes false when any ticked light lacks " STAR" in its type text
			// or shows "not selected" in column 13.
			boolean noStarsNeeded = true;
			lightsAvailable = false;
			if (MainWindow.frameTable != null) {
				
				int loadedCount = 0;
				for (int frameIndex = 0; frameIndex < MainWindow.frameTable.length; frameIndex++) {
					
					if (((String)MainWindow.frameTable[frameIndex][1]).contains(AstroPixelProcessor.frameTypes[0])) {

						if (((boolean)MainWindow.frameTable[frameIndex][0])) {
							loadedCount++;
							
							lightsAvailable = true;
							
							//a selected light without star analysis results
							if (!((String)MainWindow.frameTable[frameIndex][1]).contains(" STAR")
									|| ( ((String)MainWindow.frameTable[frameIndex][13]).contains("not selected") )) {
								
								noStarsNeeded = false;
							}
						}
					}
				}
			}
				
			// Only warns; the worker is still created and submitted below.
			if (!lightsAvailable) {
				
				new WarningDialog().showTextWarning("No lights available yet...", AstroPixelProcessor.noLightsLoadedYet);
				
			}
				
			// The button is enabled first because doClick on a disabled button fires no action.
			// doClick runs the button's listeners at once on this thread, and the button is
			// disabled again afterwards.
			if (lightsAvailable && !noStarsNeeded && !distortionPromptDeclined) {
				
				AstroPixelProcessor.startAlignmentButton.setEnabled(true);
				AstroPixelProcessor.startAlignmentButton.doClick();
				AstroPixelProcessor.startAlignmentButton.setEnabled(false);
				
			}
			
			// Reached on every start, including after the no-lights warning or a cancelled prompt.
			registrationWorker = new RegistrationTask2(this);

			// The listener is added before the worker is submitted, so no progress event can fire
			// before it is attached.
			registrationWorker.addPropertyChangeListener(this);

			// Runs the worker on the shared executor, off the calling thread.
			AstroPixelProcessor.primaryExecutor.submit(registrationWorker);
			
		}
		
	}

    /**
     * Reacts only to progress events. It mirrors the percentage in the dialog, and when the dialog
     * reports a cancel it requests cancellation of the current worker with interruption.
     */
    @Override
	public void propertyChange(PropertyChangeEvent event) {

		if ("progress" == event.getPropertyName() ) {

			int progress = (Integer)event.getNewValue();

			progressMonitor.setProgress(progress);
			// %% prints a literal percent sign; for example, 42 becomes "Completed 42% " followed
			// by a newline.
			String message = String.format("Completed %d%% \n", progress);
			progressMonitor.setStatus(message);
			message = null;

			// Cancellation is checked only when a progress event arrives, so a press on cancel
			// takes effect at the next update.
			if (progressMonitor.isCancelled() || registrationWorker.isDone()) {
				
				if (progressMonitor.isCancelled()) {
                    registrationWorker.cancel(true);
                }else if(registrationWorker.isDone()) {

                }
			}
			
		}
		
	}
	
	/**
	 * Does nothing unless both the registration target and the star results exist. It walks every
	 * row of the frame table, using the same index into starResults and registrationTarget, and
	 * rewrites columns 6 to 14 of that row as text.
	 */
	public static void updateResultLabels() {

		if (MainWindow.registrationTarget != null && MainWindow.starResults != null) {

			boolean frameFailed = false;
            boolean emptyFailures = false;

			String regMode = AstroPixelProcessor.registrationModeComboBox.getItemAt(AstroPixelProcessor.registrationModeComboBox.getSelectedIndex());

			//a registration mode stored with the comet data takes precedence
			for (int frameIndex = 0; frameIndex < MainWindow.registrationTarget.length; frameIndex++) {

				// Entry 4 of a frame's first target row decides between result labels and failure
				// text. When several frames carry a mode in comet entry 14, the last one in frame
				// order wins.
				if (((boolean)MainWindow.starResults[frameIndex][6]) && ((boolean)MainWindow.registrationTarget[frameIndex][0][4])) {

                    Object[] cometData = (Object[]) MainWindow.registrationTarget[frameIndex][0][8];

                    if (cometData != null) {

                        if (cometData[14] != null) {

                            regMode = (String) cometData[14];

                        }

                        cometData = null;

                    }

                }

			}

			// The largest included comet shift component, read only while processing frame 0. It
			// picks the digit pattern used for every later frame.
			double cometSpanPixels = 0;
			
			// Kept as "0.00" unless frame 0 reaches the comet branch and replaces it.
			NumberFormat shiftFormat = new DecimalFormat("0.00");

			for (int frameIndex = 0; frameIndex < MainWindow.frameTable.length; frameIndex++) {

				if (((String)MainWindow.frameTable[frameIndex][1]).contains(AstroPixelProcessor.frameTypes[0])) {

					if (((boolean)MainWindow.starResults[frameIndex][6])) {

						if ((boolean)MainWindow.registrationTarget[frameIndex][0][4]) {

							if (regMode.equals(AstroPixelProcessor.registrationModeNames[2])) {

                                if (MainWindow.registrationTarget[frameIndex][0][8] != null) {

                                    Object[] cometData = (Object[]) MainWindow.registrationTarget[frameIndex][0][8];

                                    if (cometData[15] != null) {

                                        Object[][] cometPairs = (Object[][]) cometData[15];

                                        //the first frame sets the number format from the largest comet shift
                                        if (frameIndex == 0) {

                                            // Only pairs whose entry 2 is true count. The raw,
                                            // un-negated components raise the span; for example,
                                            // the pair (-150, 20) raises it only to 20.
                                            for (int pairIndex = 0; pairIndex < cometPairs.length; pairIndex++) {

                                                if ((boolean) cometPairs[pairIndex][2]) {

                                                    if ((double) cometPairs[pairIndex][0] > cometSpanPixels) {
                                                        cometSpanPixels = (double) cometPairs[pairIndex][0];
                                                    }

                                                    if ((double) cometPairs[pairIndex][1] > cometSpanPixels) {
                                                        cometSpanPixels = (double) cometPairs[pairIndex][1];
                                                    }

                                                }

                                            }

                                            // With a span of 37.2 the pattern is "00.0", so a
                                            // shift of 5.3 prints as "05.3". A span of 10000 or
                                            // more falls back to "0.0".
                                            if (cometSpanPixels < 10) {

                                                shiftFormat = new DecimalFormat("0.0");

                                            } else if (cometSpanPixels >= 10 && cometSpanPixels < 100) {

                                                shiftFormat = new DecimalFormat("00.0");

                                            } else if (cometSpanPixels >= 100 && cometSpanPixels < 1000) {

                                                shiftFormat = new DecimalFormat("000.0");

                                            } else if (cometSpanPixels >= 1000 && cometSpanPixels < 10000) {

                                                shiftFormat = new DecimalFormat("0000.0");

                                            } else {

                                                shiftFormat = new DecimalFormat("0.0");

                                            }

                                        }

                                        // The same comet labels are written with or without a
                                        // trailing RMS. Entry frameIndex of the pair array holds
                                        // this frame's shift, and the label shows it negated.
                                        if (starAnalysisDisabled) {

                                            if ((boolean) cometPairs[frameIndex][2]) {

                                                // A zero shift on both axes prints with two spaces
                                                // in place of the sign, keeping the columns aligned
                                                // with signed values.
                                                if (-(double) cometPairs[frameIndex][0] == 0 && -(double) cometPairs[frameIndex][1] == 0) {

                                                    MainWindow.frameTable[frameIndex][14] = "Comet dX:  " + shiftFormat.format(0) + " dY:  " + shiftFormat.format(0);

                                                } else {

                                                    // A plus sign is added to each component that is not
                                                    // negative, and DecimalFormat supplies the minus
                                                    // sign. For example, a pair (3.4, -1.5) shows as
                                                    // "dX: -3.4 dY: +1.5". A negated (0, -2) reaches the
                                                    // final branch and prints "dX: 0.0 dY: -2.0" without
                                                    // a plus sign.
                                                    if (-(double) cometPairs[frameIndex][0] >= 0 && -(double) cometPairs[frameIndex][1] >= 0) {
                                                        MainWindow.frameTable[frameIndex][14] = "Comet dX: +" + shiftFormat.format(-(double) cometPairs[frameIndex][0]) + " dY: +" + shiftFormat.format(-(double) cometPairs[frameIndex][1]);
                                                    } else if (-(double) cometPairs[frameIndex][0] < 0 && -(double) cometPairs[frameIndex][1] > 0) {
                                                        MainWindow.frameTable[frameIndex][14] = "Comet dX: " + shiftFormat.format(-(double) cometPairs[frameIndex][0]) + " dY: +" + shiftFormat.format(-(double) cometPairs[frameIndex][1]);
                                                    } else if (-(double) cometPairs[frameIndex][0] > 0 && -(double) cometPairs[frameIndex][1] < 0) {
                                                        MainWindow.frameTable[frameIndex][14] = "Comet dX: +" + shiftFormat.format(-(double) cometPairs[frameIndex][0]) + " dY: " + shiftFormat.format(-(double) cometPairs[frameIndex][1]);
                                                    } else if (-(double) cometPairs[frameIndex][0] < 0 && -(double) cometPairs[frameIndex][1] < 0) {
                                                        MainWindow.frameTable[frameIndex][14] = "Comet dX: " + shiftFormat.format(-(double) cometPairs[frameIndex][0]) + " dY: " + shiftFormat.format(-(double) cometPairs[frameIndex][1]);
                                                    } else {
                                                        MainWindow.frameTable[frameIndex][14] = "Comet dX: " + shiftFormat.format(-(double) cometPairs[frameIndex][0]) + " dY: " + shiftFormat.format(-(double) cometPairs[frameIndex][1]);
                                                    }

                                                }

                                            }

                                        } else {

                                            if ((boolean) cometPairs[frameIndex][2]) {

                                                if (-(double) cometPairs[frameIndex][0] == 0 && -(double) cometPairs[frameIndex][1] == 0) {

                                                    // The star-analysis variant appends the frame's RMS
                                                    // text from target entry 5.
                                                    MainWindow.frameTable[frameIndex][14] = "Comet dX:  " + shiftFormat.format(0) + " dY:  " + shiftFormat.format(0) + "  -  RMS: " + (String) MainWindow.registrationTarget[frameIndex][0][5];

                                                } else {

                                                    if (-(double) cometPairs[frameIndex][0] >= 0 && -(double) cometPairs[frameIndex][1] >= 0) {
                                                        MainWindow.frameTable[frameIndex][14] = "Comet dX: +" + shiftFormat.format(-(double) cometPairs[frameIndex][0]) + " dY: +" + shiftFormat.format(-(double) cometPairs[frameIndex][1]) + "  -  RMS: " + (String) MainWindow.registrationTarget[frameIndex][0][5];
                                                    } else if (-(double) cometPairs[frameIndex][0] < 0 && -(double) cometPairs[frameIndex][1] > 0) {
                                                        MainWindow.frameTable[frameIndex][14] = "Comet dX: " + shiftFormat.format(-(double) cometPairs[frameIndex][0]) + " dY: +" + shiftFormat.format(-(double) cometPairs[frameIndex][1]) + "  -  RMS: " + (String) MainWindow.registrationTarget[frameIndex][0][5];
                                                    } else if (-(double) cometPairs[frameIndex][0] > 0 && -(double) cometPairs[frameIndex][1] < 0) {
                                                        MainWindow.frameTable[frameIndex][14] = "Comet dX: +" + shiftFormat.format(-(double) cometPairs[frameIndex][0]) + " dY: " + shiftFormat.format(-(double) cometPairs[frameIndex][1]) + "  -  RMS: " + (String) MainWindow.registrationTarget[frameIndex][0][5];
                                                    } else if (-(double) cometPairs[frameIndex][0] < 0 && -(double) cometPairs[frameIndex][1] < 0) {
                                                        MainWindow.frameTable[frameIndex][14] = "Comet dX: " + shiftFormat.format(-(double) cometPairs[frameIndex][0]) + " dY: " + shiftFormat.format(-(double) cometPairs[frameIndex][1]) + "  -  RMS: " + (String) MainWindow.registrationTarget[frameIndex][0][5];
                                                    } else {
                                                        MainWindow.frameTable[frameIndex][14] = "Comet dX: " + shiftFormat.format(-(double) cometPairs[frameIndex][0]) + " dY: " + shiftFormat.format(-(double) cometPairs[frameIndex][1]) + "  -  RMS: " + (String) MainWindow.registrationTarget[frameIndex][0][5];
                                                    }

                                                }

                                            }

                                        }

                                        cometPairs = null;

                                    }

                                    cometData = null;

                                }

							} else if (registrationDisabled || regMode.equals(AstroPixelProcessor.registrationModeNames[3])) {

								MainWindow.frameTable[frameIndex][14] = "registration disabled";
								
							} else {
								
								// Other modes show the RMS text from target entry 5 as it is.
								MainWindow.frameTable[frameIndex][14] = (String)MainWindow.registrationTarget[frameIndex][0][5];

							}

                            // Without star analysis, columns 6, 11 and 12 get fixed text, and
                            // column 13 shows star result entry 1 in place of the registration
                            // score.
                            if (starAnalysisDisabled) {
								
								MainWindow.frameTable[frameIndex][6] = "star analysis disabled";
								MainWindow.frameTable[frameIndex][11] = "star analysis disabled";
								MainWindow.frameTable[frameIndex][12] = "star analysis disabled";

								MainWindow.frameTable[frameIndex][13] = AstroPixelProcessor.decimalFormat.format(MainWindow.starResults[frameIndex][1]);
								
							}else {

								// Column 13 shows the score in target entry 12. Columns 11 and 12
								// start with the two star values and their normalized ratio.
								double finalScore = (double)MainWindow.registrationTarget[frameIndex][0][12];
								MainWindow.frameTable[frameIndex][13] = AstroPixelProcessor.decimalFormat.format(finalScore);

								float[] avgMinMax = (float[])MainWindow.starResults[frameIndex][2];
								float starIs = PairStats.normalizedRatio(avgMinMax);

								MainWindow.frameTable[frameIndex][11] = AstroPixelProcessor.decimalFormat.format(avgMinMax[0]) + " " + AstroPixelProcessor.decimalFormat.format(avgMinMax[1]);
								MainWindow.frameTable[frameIndex][12] = AstroPixelProcessor.decimalFormat.format(starIs);

								avgMinMax = null;
								
                                // When registration ran, the shift pair from target entry 13 and
                                // its ratio are appended to columns 11 and 12 after " -- ".
                                if (!registrationDisabled) {
									
									double[] showShiftXY = (double[]) MainWindow.registrationTarget[frameIndex][0][13];
									
									float shiftIs = PairStats.normalizedRatio(showShiftXY);
									
									MainWindow.frameTable[frameIndex][11] = MainWindow.frameTable[frameIndex][11] + " -- " + AstroPixelProcessor.decimalFormat.format(showShiftXY[0]) + " " + AstroPixelProcessor.decimalFormat.format(showShiftXY[1]);
									MainWindow.frameTable[frameIndex][12] = MainWindow.frameTable[frameIndex][12] + " -- " + AstroPixelProcessor.decimalFormat.format(shiftIs);
									
									showShiftXY = null;
									
                                    // Column 6 pairs the star count from star result entry 0 with
                                    // target entry 14.
                                    MainWindow.frameTable[frameIndex][6] = AstroPixelProcessor.integerFormat.format(MainWindow.starResults[frameIndex][0]) + " " + AstroPixelProcessor.integerFormat.format(MainWindow.registrationTarget[frameIndex][0][14]);

								}else {
									
									MainWindow.frameTable[frameIndex][6] = AstroPixelProcessor.integerFormat.format(MainWindow.starResults[frameIndex][0]);
									
								}
                                
							}

						}else if ((boolean) MainWindow.frameTable[frameIndex][0]) {

							// A ticked light with star results but no successful registration
							// counts as a frame failure.
							MainWindow.frameTable[frameIndex][14] = "registration failed";
							
                            frameFailed = true;

						}else {

							MainWindow.frameTable[frameIndex][14] = "not selected";
							
						}
						
					}else if ((boolean) MainWindow.frameTable[frameIndex][0]) {

						// A ticked light without a star result sets the separate flag for the
						// star-analysis failure message.
						MainWindow.frameTable[frameIndex][14] = "registration failed";

						emptyFailures = true;

					}else {

						MainWindow.frameTable[frameIndex][14] = "not selected";

					}
					
				}else {
					
					// Frames that are not lights get a dash in every result column.
					MainWindow.frameTable[frameIndex][6] = "-";
					MainWindow.frameTable[frameIndex][11] = "-";
					MainWindow.frameTable[frameIndex][12] = "-";
					MainWindow.frameTable[frameIndex][13] = "-";
					MainWindow.frameTable[frameIndex][14] = "-";
					
				}
				
				// Columns 7 to 10 are reset to a dash for every frame, lights included.
				MainWindow.frameTable[frameIndex][7] = "-";
				MainWindow.frameTable[frameIndex][8] = "-";
				MainWindow.frameTable[frameIndex][9] = "-";
				MainWindow.frameTable[frameIndex][10] = "-";
				
			}

			// A frame failure takes precedence: the star-analysis message appears only when no
			// frame failed. Both messages are skipped once a stop has been requested.
			if (frameFailed & !AstroPixelProcessor.stopRequested) {
				
				registrationFailed = true;
				showRegistrationFailedWarning();

			}else if (emptyFailures & !frameFailed & !AstroPixelProcessor.stopRequested) {
				
				registrationFailed = true;
				StarAnalysisPanel.showFailureMessage();

			}

            regMode = null;
			
			shiftFormat = null;
			
	        // Written whenever both arrays exist, even when some frames failed.
	        ConsolePanel.writeLine("4) REGISTER: received all results");
			
		}

	}

	/**
	 * Builds the long explanation, wraps it with the continue-on-errors hint and asks a yes/no
	 * question. It returns the dialog's answer code unchanged, so the caller compares it with the
	 * JOptionPane constants.
	 */
	public static int confirmProjectiveSwitch() {
		
		String message1 = "The calibrated projective registration model should be used possibly." + System.lineSeparator() + System.lineSeparator();
		String message2 = "The projective model uses the Gnomonic/Rectilinear  projection of your optics and therefor" + System.lineSeparator()
		+ "it has the limitation that it can only project field of views smaller than " + System.lineSeparator()
		+ "100 degrees practically, without having the fully integrated image blow up" + System.lineSeparator()
		+ "to infinite size." + System.lineSeparator() + System.lineSeparator();
		
		String message3 = "It has been detected after registration, that this dataset's fiels of view" + System.lineSeparator()
		+ "might be too large to use Gnomonic/Rectilinear projection." + System.lineSeparator() + System.lineSeparator();
		
		String message4 = "If you want, we can switch the registration model now to the calibrated projecive model" + System.lineSeparator() + "and the projection to " + AstroPixelProcessor.rectilinearNotOkayDefaultProjection + " after which we will run the mosaic calculation again."
		+ System.lineSeparator() + System.lineSeparator();

		String message5 = "You can try any projection once registration has been finished." + System.lineSeparator() + System.lineSeparator();
		
		String message6 = "And please note, that if you do choose Gnomonic/Rectilinear" + System.lineSeparator() + "the field of view will be limited to 120 degrees automatically in both" + System.lineSeparator() + "longitude and latitude of the sky sphere." + System.lineSeparator() + System.lineSeparator();
		
		String message10 = "Do you want to use the calibrated projective model and " + AstroPixelProcessor.rectilinearNotOkayDefaultProjection + " projection for the mosaic calculation?";
		
		// The hint wrapper is applied to the joined text before the dialog is built.
		String outputText = LicenseSettingsDialog.withContinueOnErrorsHint(message1 + message2 + message3 + message4 + message5 + message6 + message10);
		MessageConfirmDialog alert = new MessageConfirmDialog();

		int scaleChoice = alert.showTextConfirm("The calibrated projective registration model should be used possibly.", outputText, JOptionPane.YES_NO_OPTION);
		alert = null;

		message1 = null;
		message2 = null;
		message3 = null;
		message4 = null;
		message5 = null;
		message6 = null;
		message10 = null;

		outputText = null;

		return scaleChoice;
		
	}

	/**
	 * Only shows the warning. The projection change that the text announces is not made in this
	 * method.
	 */
	public static void showGnomonicFovWarning() {
		
		String message1 = "The field of view of the fully integrated data might be too large for Gnomonic/Rectilinear  projection!" + System.lineSeparator() + System.lineSeparator();
		String message2 = "The Gnomonic/Rectilinear projection has the limitation that it can only project" + System.lineSeparator()
		+ "field of views smaller than 100 degrees practically, without having the" + System.lineSeparator()
		+ "fully integrated image blow up to infinite size." + System.lineSeparator() + System.lineSeparator();
		
		String message3 = "It has been detected after registration, that this dataset's fiels of view" + System.lineSeparator()
		+ "might be too large to use Gnomonic/Rectilinear projection." + System.lineSeparator() + System.lineSeparator();
		
		String message6 = "We will now set the projection to " + AstroPixelProcessor.rectilinearNotOkayDefaultProjection + "." + System.lineSeparator() + System.lineSeparator();
		
		String message5 = "You can try any projection once registration has been finished." + System.lineSeparator() + System.lineSeparator();
		
		String message4 = "And please note, that if you do choose Gnomonic/Rectilinear" + System.lineSeparator() + "the field of view will be limited to 120 degrees automatically in both" + System.lineSeparator() + "longitude and latitude of the sky sphere.";
		
		String outputText = LicenseSettingsDialog.withContinueOnErrorsHint(message1 + message2 + message3 + message6 + message5 + message4);
		new WarningDialog().showTextWarning("The field of view might be too large for Gnomonic/Rectilinear projection!", outputText);

		message1 = null;
		message2 = null;
		message3 = null;
		message4 = null;
		message5 = null;
		message6 = null;

		outputText = null;
		
	}

	/**
	 * Returns the yes/no answer code. Unlike the other dialogs here, its text is not passed
	 * through the continue-on-errors hint.
	 */
	public static int confirmLongFocalLength() {
		
		String message1 = "The focal length is possibly too long for the calibrated projective model!" + System.lineSeparator() + System.lineSeparator();
		String message2 = "The calibrated projective model should only be used with widefield data" + System.lineSeparator()
		+ "with focal lengths shorter than 200mm." + System.lineSeparator() + System.lineSeparator();
		
		String message3 = "If the focal length is close to 200mm or longer, it will likely be better to" + System.lineSeparator() + "use the projective registration model." + System.lineSeparator() + System.lineSeparator();
		
		String message10 = "Do you want to use the projective registration model for the mosaic calculation?";
		
		String outputText = message1 + message2 + message3 + message10;
		
		MessageConfirmDialog alert = new MessageConfirmDialog();

		int scaleChoice = alert.showTextConfirm("The focal length is possibly too long for the calibrated projective model!", outputText, JOptionPane.YES_NO_OPTION);
		alert = null;

		message1 = null;
		message2 = null;
		message3 = null;
		message10 = null;

		outputText = null;
		
		return scaleChoice;
		
	}
	
	/**
	 * Shows a warning whose text says the field of view will be limited to 120 degrees. The limit
	 * itself is not applied in this method.
	 */
	public static void showFovLimitWarning() {
		
		String message1 = "The field of view of the fully integrated data is too large for Gnomonic/Rectilinear projection!" + System.lineSeparator() + System.lineSeparator();
		String message2 = "The Gnomonic/Rectilinear projection has the limitation that it can only project" + System.lineSeparator()
		+ "field of views smaller than 100 degrees practically, without having the" + System.lineSeparator()
		+ "fully integrated image blow up to infinite size." + System.lineSeparator() + System.lineSeparator();
		
		String message3 = "It has been detected after registration, that this dataset's fiels of view" + System.lineSeparator()
		+ "is too large to use Gnomonic/Rectilinear projection." + System.lineSeparator() + System.lineSeparator();
		
		String message4 = "The field of view will now be limited automatically to 120 degrees in both" + System.lineSeparator() + "longitude and latitude of the sky sphere, unless you choose any other projection" + System.lineSeparator() + "than the Gnomonic/Rectilinear projection.";
		
		String outputText = LicenseSettingsDialog.withContinueOnErrorsHint(message1 + message2 + message3 + message4);
		new WarningDialog().showTextWarning("The field of view is too large for Gnomonic/Rectilinear projection!", outputText);

		message1 = null;
		message2 = null;
		message3 = null;
		message4 = null;

		outputText = null;
		
	}

	/**
	 * Shows the warning that too few star pairs were found for distortion correction. Switching
	 * the model is not done in this method.
	 */
	public static void showProjectiveFallbackWarning() {
		
		String message1 = "The calibrated projective registration model is not possible!" + System.lineSeparator() + System.lineSeparator();
		String message2 = "There are too little star pairs found between the frames" + System.lineSeparator()
		+ "to enable dynamic distortion correction." + System.lineSeparator() + System.lineSeparator();
		
		String message3 = "Therefor, only the projective registration model is possible."
		+ System.lineSeparator() + System.lineSeparator();
		
		String message4 = "We will turn on the projective model now and will continue with registration.";
		
		String outputText = LicenseSettingsDialog.withContinueOnErrorsHint(message1 + message2 + message3 + message4);
		new WarningDialog().showTextWarning("The calibrated projective registration model is not possible!", outputText);

		message1 = null;
		message2 = null;
		message3 = null;
		message4 = null;

		outputText = null;
		
	}
	
	/**
	 * Called by updateResultLabels when at least one ticked light has star results but no
	 * registration.
	 */
	public static void showRegistrationFailedWarning() {
		
		String message1 = "Registration failed on some of the frames!" + System.lineSeparator() + System.lineSeparator();
		String message2 = "Possible solutions for a successful registration are:" + System.lineSeparator() + System.lineSeparator();
		
		String message3 = "- 3) ANALYSE STARS increase/decrease the automatic #stars target" + System.lineSeparator() + System.lineSeparator();
		String message4 = "- 4) REGISTER set pattern recognition descriptors to automatic" + System.lineSeparator() + System.lineSeparator();
		String message5 = "- 4) REGISTER enable/disable dynamic distortion correction" + System.lineSeparator() + System.lineSeparator();

        String message6 = "- 4) REGISTER Use mosaic registration mode, if some of your" + System.lineSeparator() + "     frames do not overlap with the reference frame" + System.lineSeparator() + System.lineSeparator();
        String message7 = "- 4) REGISTER When using mosaic mode, try the calibrated projective" + System.lineSeparator() + "     model instead of the projective model" + System.lineSeparator() + System.lineSeparator();

		String message22 = "If none of the above solutions work," + System.lineSeparator() + "then please report this problem to support at " + System.lineSeparator() + System.lineSeparator() + "support@mail.example";

        String outputText = LicenseSettingsDialog.withContinueOnErrorsHint(message1 + message2 + message3 + message4 + message5 + message6 + message7 + message22);

		new WarningDialog().showTextWarning("Registration failed on some of the frames!", outputText);

		message1 = null;
		message2 = null;
		message3 = null;
		message4 = null;
		message5 = null;
		message6 = null;

        message7 = null;
        message22 = null;
		outputText = null;
		
	}
	
	//convolves the data with the kernel; near the border only pixels inside the data are used and the sum is normalized by their kernel weight
	static void convolve(double[][] convolvedData, int width, int height, double[][] Gkernel, int kernelSize, int kernelRadius, double[][] data2DtemporaryIdentical) {

		// Rows follow y over height and columns follow x over width, so both arrays are indexed
		// [y][x]. Each output pixel costs kernelSize squared multiplications.
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				double sum = 0;
				double sumKernel = 0;
				double pre_val;
				
				// Interior pixels are those where the whole kernel fits inside the data, so no
				// bounds checks are needed.
				if (x >= kernelRadius && x < width - kernelRadius && y >= kernelRadius && y < height - kernelRadius) {

					for (int ky = 0; ky < kernelSize; ky++) {
						for (int kx = 0; kx < kernelSize; kx++) {

							double pixel_val = data2DtemporaryIdentical[y + (ky - kernelRadius)][x + (kx - kernelRadius)];

							sum = sum + (Gkernel[ky][kx] * pixel_val);
							
						}
					}

					// Interior sums are not divided by the kernel's total, so the two branches
					// agree only when the kernel weights sum to one.
					pre_val = sum;

				}else {
					
					// Near an edge, taps that fall outside the data are skipped, and only the
					// remaining weights are summed.
					for (int ky = 0; ky < kernelSize; ky++) {
						for (int kx = 0; kx < kernelSize; kx++) {

							int pixelX = x + (kx - kernelRadius);
							int pixelY = y + (ky - kernelRadius);
							
							// Skip pixels outside the data array bounds
							if(pixelX < 0 || pixelX >= width || pixelY < 0 || pixelY >= height)
								continue;

							// These indices equal pixelY and pixelX, already checked to lie inside
							// the data.
							double pixel_val = data2DtemporaryIdentical[y + (ky - kernelRadius)][x + (kx - kernelRadius)];
							
							sum += (Gkernel[ky][kx] * pixel_val);
							sumKernel += Gkernel[ky][kx];

						}
					}

					// With kernelSize 5 and radius 2, the corner pixel (0,0) keeps only the 3 by 3
					// taps where kx and ky run from 2 to 4. That is 9 of 25 taps, and their sum is
					// divided by those 9 weights.
					pre_val = sum / sumKernel;

				}

				// The output goes to its own array while the input is only read, so results
				// written here never feed later pixels. The two arguments must therefore be
				// different arrays.
				convolvedData[y][x] = pre_val;
				
			}
		}
		
	}
}
