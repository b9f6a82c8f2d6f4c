/*
 * Loads one frame for the image viewer on a background thread, with calibration, registration and
 * normalization settings taken from the main window's static controls and tables. The run() method
 * first turns control values into local settings and picks the drizzle or interpolation mode from
 * frameOptions and referenceTable. It then makes sure calibration masters are matched or verified
 * by starting a task and polling shared flags, and looks up this frame's master files. Finally it
 * builds a FrameLoader, runs it on AstroPixelProcessor.secondaryExecutor, and writes any returned
 * row color calibration into MainWindow.lightFrameTable. It posts a success, cancelled or failed
 * status task to the Swing event thread; an interrupt during a polling step returns without
 * posting one.
 */
package com.dalrivio.imageLoaders;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;
import com.dalrivio.calibration.MatchCalibrationMasters;
import com.dalrivio.calibration.MasterVerificationTask;
import com.dalrivio.dataCalibration.LightFrameCalibrator;
import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.demosaic.DemosaicWorker;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.frameDetails.FrameListPanel;
import com.dalrivio.frameDetails.FrameListUpdater;
import com.dalrivio.registration.FrameRegistrar;

import java.awt.Color;
import java.io.File;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.Objects;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 *
 * Loads one frame as a linear calibrated registered normalized image
 *
 */

public class LinearImageLoader implements Runnable {

    /**
     * Passed unchanged to FrameLoader as its first argument.
     */
    private final String title;
    /**
     * Package-private so the status tasks can read this frame's path.
     */
    final File frameFile;
    /**
     * Rows are selected by frameIndex: column 1 holds the frame name string and column 2 a File
     * matched against column 3 of referenceTable rows.
     */
    private final Object[][] frameTable;
    private final Object[][] frameOptions;
    private final Object[][][] referenceTable;
    private final Object[] overrideSettings;
    private final int frameIndex;


    /**
     * frameOptions, referenceTable and overrideSettings may be null; each null turns off the
     * calibration or override branch in run() that reads it.
     */
    public LinearImageLoader(String title, File frameFile, Object frameTable[][], Object[][] frameOptions, Object referenceTable[][][], Object overrideSettings[], int frameIndex) {
    	this.title = title;
    	this.frameFile = frameFile;
    	this.frameTable = frameTable;
        if (frameOptions != null) {
            this.frameOptions = frameOptions;
        } else {
            this.frameOptions = null;
        }
        if (referenceTable != null) {
            this.referenceTable = referenceTable;
        } else {
            this.referenceTable = null;
        }
        if (overrideSettings != null) {
            this.overrideSettings = overrideSettings;
        } else {
            this.overrideSettings = null;
        }
        this.frameIndex = frameIndex;

        // The global flag is raised here at construction, before run() begins its delay.
        AstroPixelProcessor.imageLoadingStarted =true;
    }
    
    @Override
    public void run() {

    	try {
			// An interrupt during this 500 ms wait ends run() before any setting is read and
			// without posting a status task.
			Thread.sleep(500L);
		} catch (InterruptedException e3) {
			return;
		}

    	ConsolePanel.writeLine("IMAGE VIEWER: loading into Linear Calibrated Registered Normalized Image Loader: " + frameFile.toString());

    	// exportTitle is derived from the frame name in column 1 of this frame's row.
    	String exportTitle = MainWindow.frameTypeOf((String) frameTable[frameIndex][1]);
		String bayerPattern = AstroPixelProcessor.projectionComboBox.getItemAt(AstroPixelProcessor.projectionComboBox.getSelectedIndex());
		
		// Slider values are in thousandths; for example a red slider at 1250 gives a red scaling
		// factor of 1.25.
		double redScalingFactor = (double) MainWindow.rgbSliderPanel.redSlider.getValue()/1000D;
		double greenScalingFactor = (double) MainWindow.rgbSliderPanel.greenSlider.getValue()/1000D;
		double blueScalingFactor = (double) MainWindow.rgbSliderPanel.blueSlider.getValue()/1000D;

		boolean isRgbColor = false;
		if (AstroPixelProcessor.cameraWhiteBalanceBox.isSelected()) {
			isRgbColor = true;
		}

		boolean saveAs16Bit = false;
		if (AstroPixelProcessor.saveAs16BitCheckBox.isSelected())
			saveAs16Bit = true;
		

		boolean saveAsFloat = false;
		if (AstroPixelProcessor.forceCfaBox.isSelected())
			saveAsFloat = true;

		String bayerDemosaicMethod = AstroPixelProcessor.demosaicComboBox.getItemAt(AstroPixelProcessor.demosaicComboBox.getSelectedIndex());
		// demosaic modes 17 to 22 fall back to mode 10
		if (bayerDemosaicMethod.equals(DemosaicWorker.demosaicModes[17]) || bayerDemosaicMethod.equals(DemosaicWorker.demosaicModes[18]) ||
				bayerDemosaicMethod.equals(DemosaicWorker.demosaicModes[19]) || bayerDemosaicMethod.equals(DemosaicWorker.demosaicModes[20]) ||
				bayerDemosaicMethod.equals(DemosaicWorker.demosaicModes[21]) || bayerDemosaicMethod.equals(DemosaicWorker.demosaicModes[22])) {

			bayerDemosaicMethod = DemosaicWorker.demosaicModes[10];
		}
		
		String stackingMethod = AstroPixelProcessor.cfaPatternComboBox.getItemAt(AstroPixelProcessor.cfaPatternComboBox.getSelectedIndex());
		boolean enableSigmaClipping = false;
		if (AstroPixelProcessor.sigmaClippingCheckBox.isSelected()) {
			enableSigmaClipping = true;
		}
		double sigmaLowThreshold = (double) AstroPixelProcessor.coldColumnKappaComboBox.getItemAt(AstroPixelProcessor.coldColumnKappaComboBox.getSelectedIndex());

		boolean enableSigmaKappa = false;
		if (AstroPixelProcessor.sigmaKappaCheckBox.isSelected()) {
			enableSigmaKappa = true;
		}
		double sigmaHighThreshold = (double) AstroPixelProcessor.hotColumnKappaComboBox.getItemAt(AstroPixelProcessor.hotColumnKappaComboBox.getSelectedIndex());

		boolean enableSigmaIterations = false;
		if (AstroPixelProcessor.sigmaIterationsCheckBox.isSelected())
			enableSigmaIterations = true;
		
		double sigmaMedianThreshold = (double) AstroPixelProcessor.hotPixelCorrectionKappaComboBox.getItemAt(AstroPixelProcessor.hotPixelCorrectionKappaComboBox.getSelectedIndex());

		int numberOfIterations = 0;


		boolean failOnMismatchedParameters = false;
		if (AstroPixelProcessor.adaptivePedestalCheckBox.isSelected())
			failOnMismatchedParameters = true;


		String cropOption =  AstroPixelProcessor.drizzleKernelComboBox.getItemAt(AstroPixelProcessor.drizzleKernelComboBox.getSelectedIndex());
		String blackRedAdjustment;
		String blackGreenAdjustment;
		boolean autoAdjustBlackBalance;
		
		// The normalization and scale method boxes apply only when overrideSettings has a non-null first entry
		// and the frame name contains " NORM". Every other case uses normalizationMethods[0],
		// with no green adjustment and auto balance off.
		if (overrideSettings != null) {
			if (overrideSettings[0] != null) {
				if (((String) frameTable[frameIndex][1]).contains(" NORM")) {

					blackRedAdjustment = AstroPixelProcessor.normalizationMethodComboBox.getItemAt(AstroPixelProcessor.normalizationMethodComboBox.getSelectedIndex());
					blackGreenAdjustment = AstroPixelProcessor.scaleMethodComboBox.getItemAt(AstroPixelProcessor.scaleMethodComboBox.getSelectedIndex());
					// The ternary just yields isSelected(), so the box state is passed through as
					// is.
					autoAdjustBlackBalance = AstroPixelProcessor.autoBlackBalanceCheckBox.isSelected() ? true : false;

				} else {
					blackRedAdjustment = AstroPixelProcessor.normalizationMethods[0];
					blackGreenAdjustment = null;
					autoAdjustBlackBalance = false;
				}
			} else {
				blackRedAdjustment = AstroPixelProcessor.normalizationMethods[0];
				blackGreenAdjustment = null;
				autoAdjustBlackBalance = false;
			}
		} else {
			blackRedAdjustment = AstroPixelProcessor.normalizationMethods[0];
			blackGreenAdjustment = null;
			autoAdjustBlackBalance = false;
		}

		boolean enableCalibration = false;
		if (frameOptions != null) {
			if (referenceTable != null) {
				// Calibration is enabled only when both frameOptions[frameIndex][6] and
				// referenceTable[frameIndex][0][4] are true; both are unboxed to boolean, so a
				// null in either slot throws NullPointerException.
				enableCalibration = (boolean) frameOptions[frameIndex][6] == true ? (boolean) referenceTable[frameIndex][0][4] == true ? true : false : false;
			}
		}

		int referenceIndex = 0;
		boolean isRegistered = false;

		String blurOption =  AstroPixelProcessor.compositionComboBox.getItemAt(AstroPixelProcessor.compositionComboBox.getSelectedIndex());
		// Quick preview replaces the selected composition with compositionModes[0].
		if (AstroPixelProcessor.quickPreviewMode)
			blurOption =  AstroPixelProcessor.compositionModes[0];

		File outputDirectory = null;
		// Quick preview forces resamplingFilterNames[1], and the suffix step below skips indices 0
		// and 1, so quick preview never gets "-NUOS".
		String integrationDirectory = AstroPixelProcessor.registrationInterpolationComboBox.getItemAt(AstroPixelProcessor.registrationInterpolationComboBox.getSelectedIndex());
		if (AstroPixelProcessor.quickPreviewMode)
			integrationDirectory = AstroPixelProcessor.resamplingFilterNames[1];

		String useNuos = "";
		if (AstroPixelProcessor.nuosCheckBox.isSelected()) {
			useNuos = "-NUOS";
		}

		// Only names other than resamplingFilterNames[0] and [1] get the suffix; with the NUOS box
		// ticked, a name X becomes "X-NUOS".
		if (!(integrationDirectory.equals(AstroPixelProcessor.resamplingFilterNames[0])) & !(integrationDirectory.equals(AstroPixelProcessor.resamplingFilterNames[1])))
			integrationDirectory += useNuos;

		String stackingMode =  AstroPixelProcessor.integrationModeComboBox.getItemAt(AstroPixelProcessor.integrationModeComboBox.getSelectedIndex());
		if (AstroPixelProcessor.quickPreviewMode)
			stackingMode = AstroPixelProcessor.integrationModes[0];

		boolean enableProjectiveDrizzle = false;
		boolean enableEnlarge;
		boolean cfaDataLoaded = false;
		// CFA data counts as loaded when forceCfaBox is ticked, or else when column 18 of
		// MainWindow.frameTable (not this loader's own table) is anything but "no".
		if (AstroPixelProcessor.forceCfaBox.isSelected()) {
			cfaDataLoaded = true;
		} else {
			if (!((String) MainWindow.frameTable[frameIndex][18]).equals("no"))
				cfaDataLoaded = true;
		}

		if (cfaDataLoaded) {
			// Bayer Drizzle cannot be used when the CFA data is not interpolated
			if (bayerDemosaicMethod.equals(DemosaicWorker.demosaicModes[0])) {
				// When CFA data is loaded with demosaicModes[0] and integrationModes[2], a dialog
				// explains why and run() returns without posting a status task, so the progress
				// bar is left as it was.
				if (stackingMode.equals(AstroPixelProcessor.integrationModes[2])) {
					JTextArea ta = new JTextArea();
					ta.setFont(AstroPixelProcessor.textFont);
					ta.setForeground(new Color(204, 255, 255));
					ta.setBackground(Color.DARK_GRAY);
					ta.setEditable(false);

					ta.append("You have set the integration mode to Bayer Drizzle" + System.lineSeparator() + 
							"and color/CFA data is loaded," + System.lineSeparator() + 
							"but the demosaic algorithm in menu 0) RAW/FITS" + System.lineSeparator() + 
							"has been set to \"no interpolation\"."
							+ System.lineSeparator() + System.lineSeparator() + "No interpolation means that data will not be demosaiced" + System.lineSeparator() + 
							"and the raw monochrome CFA sensor data will be loaded." + System.lineSeparator() + System.lineSeparator() + 
							"The no interpolation algorithm is needed for users with OSC camera's" + System.lineSeparator() + 
							"that no longer have the CFA filters on the sensor." + System.lineSeparator() + System.lineSeparator()
							+ "We will abort the image loading now. You can either:" + System.lineSeparator() + " - change the demosaic algorithm in 0) RAW/FITS to another algorithm or" + System.lineSeparator()
							+ " - change the integration mode to interpolation or drizzle" + System.lineSeparator() + "to be able to load this image with registration parameters");
					
					JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame, ta, "Bayer Drizzle is not possible when the demosaic algorithm is set to no interpolation.",
							JOptionPane.INFORMATION_MESSAGE, AstroPixelProcessor.dialogIcon);
					return;
				}
			}
		}
		
		enableEnlarge = false;
		
		// The scale item is cast to float and widened to double; quick preview uses the fixed
		// quickPreviewEnlargeFactor instead.
		double enlargeScale = (float) AstroPixelProcessor.integrationScaleComboBox.getItemAt(AstroPixelProcessor.integrationScaleComboBox.getSelectedIndex());
		if (AstroPixelProcessor.quickPreviewMode)
			enlargeScale = QuickProjectionPreviewImageLoader.quickPreviewEnlargeFactor;

		// drizzleScale stays 1.0 unless calibration is enabled and the mode is drizzle or Bayer
		// Drizzle.
		double drizzleScale = 1.0D;
		if (enableCalibration) {
			
			// The loop does not break, so if several reference rows match, the last one wins; with
			// no match referenceIndex stays 0 and isRegistered stays false. Objects.equals treats
			// two null Files as equal.
			for (int i = 0; i < referenceTable.length; ++i) {
				if (Objects.equals((File) referenceTable[i][0][3], (File) frameTable[frameIndex][2])) {
					referenceIndex = i;
					isRegistered = true;
				}
			}
			
			// Interpolation keeps both flags false; drizzle enlarges and reads the drop size;
			// Bayer Drizzle also turns on projective drizzle and swaps the demosaic label through
			// DrizzleHelper. Any other mode string, or calibration being off, leaves both flags
			// false.
			if (stackingMode.equals(AstroPixelProcessor.integrationModes[0])) {// interpolation
				enableProjectiveDrizzle = false;
				enableEnlarge = false;
			} else if (stackingMode.equals(AstroPixelProcessor.integrationModes[1])) { // drizzle
				enableProjectiveDrizzle = false;
				enableEnlarge = true;
				drizzleScale = (double) AstroPixelProcessor.dropSizeComboBox.getItemAt(AstroPixelProcessor.dropSizeComboBox.getSelectedIndex());
			} else if (stackingMode.equals(AstroPixelProcessor.integrationModes[2])) { // Bayer Drizzle
				enableProjectiveDrizzle = true;
				enableEnlarge = true;
				drizzleScale = (double) AstroPixelProcessor.dropSizeComboBox.getItemAt(AstroPixelProcessor.dropSizeComboBox.getSelectedIndex());
				bayerDemosaicMethod = DrizzleHelper.drizzleModeLabel(bayerDemosaicMethod);
			}
		}

        // Both matrices start as the same default matrix and are replaced only when registration
        // parameters were found.
        double[][] forwardRotation = AstroPixelProcessor.defaultProjectionMatrix;
        double[][] reverseRotation = AstroPixelProcessor.defaultProjectionMatrix;

		if (isRegistered) {
			ConsolePanel.writeLine("IMAGE VIEWER: registration parameters were found for: " + frameFile.toString());
			double[][][] rotationMatrices;
			// computeProjectionMatrices is given the same enlarge factor chosen above; element 0
			// is used as the forward matrix and element 1 as the reverse.
			if (AstroPixelProcessor.quickPreviewMode)
				rotationMatrices = FrameRegistrar.computeProjectionMatrices(QuickProjectionPreviewImageLoader.quickPreviewEnlargeFactor);
			else
				rotationMatrices = FrameRegistrar.computeProjectionMatrices((float) AstroPixelProcessor.integrationScaleComboBox.getItemAt(AstroPixelProcessor.integrationScaleComboBox.getSelectedIndex()));
            forwardRotation = rotationMatrices[0];
            reverseRotation = rotationMatrices[1];
            rotationMatrices = null;
		} else {
			ConsolePanel.writeLine("IMAGE VIEWER: NOT FOUND registration parameters for: " + frameFile.toString());
		}

		boolean useFlatMasterDark = false;
		File flatDarkFile = null;
		String flatDarkName = null;

		boolean useDarkMaster = false;
		boolean isNuosDark = false;
		double[] colorCalibrationArr = null;
		File masterDarkFile = null;
		String masterDarkName = null;

		boolean useBiasMaster = false;
		File masterBiasFile = null;
		String masterBiasName = null;
		
		boolean usePedestalMaster = false;
		File masterPedestalFile = null;
		String masterPedestalName = null;
		
		// With no light frame table the masters are matched directly; otherwise they are verified
		// first and matched only when verification returns false.
		if (MainWindow.lightFrameTable == null) {
			MatchCalibrationMasters matchCalibrationMasters = new MatchCalibrationMasters();
			matchCalibrationMasters.addPropertyChangeListener(matchCalibrationMasters);
			matchCalibrationMasters.execute();
			// Polls every 1 ms until the updater has stopped, matching is in progress, the frame
			// list panel is enabled and its count is zero; all four must hold at once.
			while(FrameListUpdater.isRunning || !MatchCalibrationMasters.matchInProgress || !FrameListPanel.enabled || FrameListPanel.getCount() != 0) {
				try {
					Thread.sleep(1L);
				} catch (InterruptedException e1) {
					// sleep clears the interrupt status when it throws, so it is set again for the
					// check just below.
					Thread.currentThread().interrupt();
				}
				if (Thread.currentThread().isInterrupted()) {
					matchCalibrationMasters.removePropertyChangeListener(matchCalibrationMasters);
					// On interrupt the listener is removed and the task cancelled before
					// returning, so the task does not go on running.
					matchCalibrationMasters.cancel(true);
					matchCalibrationMasters = null;
					return;
				}
			}

			try {
				// The result is not used; get() is called only to surface failures. An execution
				// failure shows an error and sets the interrupt flag, which stops the load at the
				// check below.
				matchCalibrationMasters.get();
			} catch (InterruptedException | CancellationException e2) {
				Thread.currentThread().interrupt();
			} catch (ExecutionException e3) {
				ModuleErrorDialog.showModuleError(e3, "ReMatchCalibrationMasters");
				Thread.currentThread().interrupt();
			}
			matchCalibrationMasters.removePropertyChangeListener(matchCalibrationMasters);
			matchCalibrationMasters.cancel(true);
			matchCalibrationMasters = null;
				
			// interrupted: stop loading
			if (Thread.currentThread().isInterrupted()) {
				return;
			}
		
		} else {
			MasterVerificationTask masterVerificationTask = new MasterVerificationTask();
			masterVerificationTask.addPropertyChangeListener(masterVerificationTask);
			masterVerificationTask.execute();
			// Same four-part wait as the match step, but keyed on the verification task's
			// verifyActive flag.
			while(FrameListUpdater.isRunning || !MasterVerificationTask.verifyActive || !FrameListPanel.enabled || FrameListPanel.getCount() != 0) {
				try {
					Thread.sleep(1L);
				} catch (InterruptedException e1) {
					Thread.currentThread().interrupt();
				}
				if (Thread.currentThread().isInterrupted()) {
					masterVerificationTask.removePropertyChangeListener(masterVerificationTask);
					masterVerificationTask.cancel(true);
					masterVerificationTask = null;
					return;
				}
			}
			
			boolean masterFilesExist = false;
			try {
				// The verification result is unboxed to boolean; if get() throws, masterFilesExist
				// stays false, but the interrupt set in the catch returns before matching.
				masterFilesExist = (boolean) masterVerificationTask.get();
			} catch (InterruptedException | CancellationException e2) {
				Thread.currentThread().interrupt();
			} catch (ExecutionException e3) {
				ModuleErrorDialog.showModuleError(e3, "VerifyCalibrationMasters");
				Thread.currentThread().interrupt();
			}
			masterVerificationTask.removePropertyChangeListener(masterVerificationTask);
			masterVerificationTask = null;
			
			// interrupted: stop loading
			if (Thread.currentThread().isInterrupted()) {
				return;
			}
			
			if (!masterFilesExist) {
				MatchCalibrationMasters matchCalibrationMasters = new MatchCalibrationMasters();
				matchCalibrationMasters.addPropertyChangeListener(matchCalibrationMasters);
				matchCalibrationMasters.execute();
				while(FrameListUpdater.isRunning || !MatchCalibrationMasters.matchInProgress || !FrameListPanel.enabled || FrameListPanel.getCount() != 0) {
					try {
						Thread.sleep(1L);
					} catch (InterruptedException e1) {
						Thread.currentThread().interrupt();
					}
					if (Thread.currentThread().isInterrupted()) {
						matchCalibrationMasters.removePropertyChangeListener(matchCalibrationMasters);
						matchCalibrationMasters.cancel(true);
						matchCalibrationMasters = null;
						return;
					}
				}

				try {
					matchCalibrationMasters.get();
				} catch (InterruptedException | CancellationException e2) {
					Thread.currentThread().interrupt();
				} catch (ExecutionException e3) {
					ModuleErrorDialog.showModuleError(e3, "ReMatchCalibrationMasters");
					Thread.currentThread().interrupt();
				}
				matchCalibrationMasters.removePropertyChangeListener(matchCalibrationMasters);
				matchCalibrationMasters = null;
				
				// interrupted: stop loading
				if (Thread.currentThread().isInterrupted()) {
					return;
				}
			}
		}
		
		// Slot layout read below: 1/2 flat dark file and name, 3/4 dark file and name with 9 the
		// NUOS flag and 10 an optional color calibration array, 5/6 bias, 7/8 pedestal. Each
		// master is used only when its File slot is non-null; a null array leaves all masters off.
		Object[] masterFiles = LightFrameCalibrator.findCalibrationDetails(frameFile);
	    if (masterFiles != null) {
	    	if (masterFiles[1] != null) {
		    	flatDarkFile = (File) masterFiles[1];
		    	flatDarkName = (String) masterFiles[2];
		    	useFlatMasterDark = true;
	    	}
	    	if (masterFiles[3] != null) {
		    	masterDarkFile = (File) masterFiles[3];
		    	masterDarkName = (String) masterFiles[4];
		    	isNuosDark =  (boolean) masterFiles[9];
		    	if (masterFiles[10] != null)
		    		colorCalibrationArr = (double[]) masterFiles[10];
		    	useDarkMaster = true;
	    	}
	    	if (masterFiles[5] != null) {
		    	masterBiasFile = (File) masterFiles[5];
		    	masterBiasName = (String) masterFiles[6];
		    	useBiasMaster = true;
	    	}
	    	if (masterFiles[7] != null) {
	    		masterPedestalFile = (File) masterFiles[7];
	    		masterPedestalName = (String) masterFiles[8];
	    		usePedestalMaster = true;
	    	}
	    }
		
		masterFiles = null;

		// All settings are passed positionally, so their order must match the FrameLoader
		// constructor exactly; reordering two values of the same type would compile but mix
		// settings.
		FrameLoader frameLoader = new FrameLoader(title, "linearImage", false, frameFile, redScalingFactor, greenScalingFactor,
				blueScalingFactor, isRgbColor, bayerDemosaicMethod, stackingMethod, saveAsFloat, true,
				useDarkMaster, masterDarkFile, masterDarkName, usePedestalMaster, masterPedestalFile, masterPedestalName, useFlatMasterDark, flatDarkFile, flatDarkName, useBiasMaster,
				masterBiasFile, masterBiasName, isRegistered, referenceTable, referenceIndex, overrideSettings,
				blackRedAdjustment, blackGreenAdjustment,
				autoAdjustBlackBalance, enableEnlarge, enableProjectiveDrizzle, enlargeScale, drizzleScale, cropOption, false,
				MainWindow.noBlurString, blurOption, integrationDirectory, bayerPattern, "getComposition", false,
				0.0, exportTitle, isNuosDark, colorCalibrationArr, failOnMismatchedParameters, forwardRotation, reverseRotation,
				enableSigmaClipping, sigmaLowThreshold, enableSigmaKappa, sigmaHighThreshold, enableSigmaIterations, sigmaMedianThreshold, saveAs16Bit);

		// Polls the submitted loader every 1 ms. On interrupt the future is cancelled; a cancelled
		// future reports isDone, so the loop then ends and the check below returns.
		Future<?> future = AstroPixelProcessor.secondaryExecutor.submit(frameLoader);
		while (!future.isDone()) {
			try {
				Thread.sleep(1L);
			} catch (InterruptedException e1) {
				Thread.currentThread().interrupt();
			}
			if (Thread.currentThread().isInterrupted()) {
				future.cancel(true);
				frameLoader = null;
			}
		}
		
		// interrupted: stop loading
		if (Thread.currentThread().isInterrupted()) {
			return;
		}
		
		try {
			// The first get() raises any loader failure before the result is read. When the frame
			// was calibrated, slot 42 of the returned array holds the row color calibration, which
			// may be null.
			future.get();
			if (frameLoader.isCalibrated()) {
				Object[] output = (Object[]) future.get();
				double[] rowColorCalibration = null;
				if (output[42] != null)
					rowColorCalibration = (double[]) output[42];
				output = null;
				File loadedFile = frameLoader.getImageFile();
				// Rows are matched by comparing path strings with column 0 of each light frame
				// row; only the first matching row's column 10 is set, and with no match nothing
				// is stored.
				for (int i = 0, max = MainWindow.lightFrameTable.length; i < max; ++i) {
					File assignedFile = (File) MainWindow.lightFrameTable[i][0];
					if (loadedFile.toString().equals(assignedFile.toString())) {
						MainWindow.lightFrameTable[i][10] = rowColorCalibration;
						assignedFile = null;
						rowColorCalibration = null;
						break;
					}
				}
				loadedFile = null;
			}
			// Success is posted on the event thread whether or not the frame was calibrated.
			SwingUtilities.invokeLater(new LoadSuccessTask(this));

		} catch(InterruptedException | CancellationException e1) {
			// Cancellation restores the interrupt flag and posts the cancelled status; an
			// execution failure below shows the module error and posts the failed status.
			Thread.currentThread().interrupt();
			SwingUtilities.invokeLater(new LoadCancelledTask(this));
		} catch (ExecutionException e2) {
			ModuleErrorDialog.showModuleError(e2, "GeneralImageLoader");
			Thread.currentThread().interrupt();
			SwingUtilities.invokeLater(new LoadFailedTask(this));
		}
		
		frameLoader = null;
		future = null;

	}
}
