/*
 * Starts a star-analysis run and shows its results. On the "startStarAnalysis" action,
 * actionPerformed resets run flags held in other panels, copies the analysis settings from shared
 * controls into this panel's fields, checks the frame table for selected lights, and submits a
 * StarAnalysisTask3 built with this panel to the primary executor. propertyChange follows that
 * task's "progress" events to drive a ProgressDialog. The static applyStarResults then copies
 * MainWindow.starResults into the display columns of MainWindow.frameTable, and showFailureMessage
 * warns when selected lights failed.
 */
package com.dalrivio.starAnalysis;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;
import com.dalrivio.astropixelprocessor.LicenseSettingsDialog;
import com.dalrivio.calibration.CalibrationPanel;
import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.deepSky.RgbSliderPanel;
import com.dalrivio.deepSky.BusyStateSwitcher;
import com.dalrivio.demosaic.DemosaicWorker;
import com.dalrivio.myProgressMonitor.ProgressDialog;
import com.dalrivio.exceptionHandlers.WarningDialog;
import com.dalrivio.registration.RegistrationPanel;
import com.dalrivio.backgroundAnalysis.NormalizationPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * The settings fields below are rewritten by each start action before the task is created, so
 * their values reflect the controls at the moment of the last start.
 */
public class StarAnalysisPanel extends JPanel implements ActionListener, PropertyChangeListener{
	private static final long serialVersionUID = 1L;
	ProgressDialog progressMonitor;
	private StarAnalysisTask3 analysisTask;									//Reference to background task

	/**
	 * Both static flags are set to false at each start; applyStarResults sets analysisFailed to
	 * true only when a selected light failed and quiet mode is off.
	 */
	public static boolean skipRegistration = false, analysisFailed = false;
	
	boolean analysisSucceeded, lightsSelected, saveResults, dualChannel;
	
	boolean alignFrames;
	/**
	 * These defaults stay in place only until a start overwrites them from the sliders.
	 */
	double starThresholdLow = 1.0, starThresholdMid = 1.0, starThresholdHigh = 1.0;
	boolean detectNoise, detectTrailed;
	String detectionMode, referenceMode;
	boolean useSubframes, autoCalibrate, ignoreOutliers;
	double pixelScale;
	boolean useSecondPass;
	double focalLength;
	boolean useSkyMask;					
	double apertureSize;
	Object[] frameData;
	String filterName, referenceName;;
	boolean limitStars;
	int maxStars;
	boolean fastMode;
	int minimumStarArea;

	//*******************************************************************************************
	//****PROPERTY CHANGE
	//*******************************************************************************************
	public void propertyChange(PropertyChangeEvent evt) {
		// Only "progress" events are handled, and their new value must be an Integer or the cast
		// throws.
		if ("progress" == evt.getPropertyName()) {
			int progress = (Integer) evt.getNewValue();
			
			progressMonitor.setProgress(progress);
		    
			String message = String.format("Completed %d%% \n", progress);
		    progressMonitor.setStatus(message);
		    
		    message = null;
			
			// Cancellation is checked first, so a cancelled dialog interrupts the task through
			// cancel(true) and is not closed in this branch; otherwise a finished task closes the
			// dialog. Both checks run only when a progress event arrives.
			if (progressMonitor.isCancelled() || analysisTask.isDone()) {
            	if (progressMonitor.isCancelled()) {
                	analysisTask.cancel(true);
                }
                else if (analysisTask.isDone()) {
					progressMonitor.close();
                }
            }		
		}
	}

	//*******************************************************************************************
	//****ACTION PERFORMED
	//*******************************************************************************************
	public void actionPerformed(ActionEvent evt) {
		if ("startStarAnalysis".equals(evt.getActionCommand())) {
			// These shared flags in the calibration, registration and normalization panels are put
			// back to their fresh-run values before any new work starts.
			CalibrationPanel.calibrationReady = true;
			CalibrationPanel.calibrationCancelled = false;
			
			skipRegistration = false;
			analysisFailed = false;
			RegistrationPanel.registrationStarted = false;
			RegistrationPanel.registrationFailed = false;
			
			NormalizationPanel.overrideA = false;
			NormalizationPanel.overrideB = false;
			
			MainWindow.setProcessStep(new String("3) ANALYSE STARS"));
			
			MainWindow.resetDisplay();
			
			analysisSucceeded = BusyStateSwitcher.setBusyState(false, false, false, true, true);
			
			// While starResults is null, applyStarResults does nothing, so the earlier run's
			// results can't be reapplied to the table.
			MainWindow.starResults = null;
			MainWindow.registrationTarget = null;
			
			AstroPixelProcessor.fovLabel.setText("FOV ["+AstroPixelProcessor.integerFormat.format(0L) +"," +AstroPixelProcessor.integerFormat.format(0L) +"] pixels");
			MainWindow.integrationData = null;
			
			// Slider values are scaled down by 1000, so a slider at 750 gives a threshold of 0.75.
			starThresholdLow = MainWindow.rgbSliderPanel.redSlider.getValue() / 1000.0;
			starThresholdMid = MainWindow.rgbSliderPanel.greenSlider.getValue() / 1000.0;
			starThresholdHigh = MainWindow.rgbSliderPanel.blueSlider.getValue() / 1000.0;
			
			if(AstroPixelProcessor.cameraWhiteBalanceBox.isSelected() == true)
				detectNoise = true;
			else
				detectNoise = false;			

			if(AstroPixelProcessor.detectTrailedCheckBox.isSelected() == true)
				detectTrailed = true;
			else
				detectTrailed = false;			
							
			
			// Any mode equal to entries 17 through 22 of DemosaicWorker.demosaicModes is replaced
			// by entry 10; every other mode is kept as selected.
			detectionMode = AstroPixelProcessor.demosaicComboBox.getItemAt(AstroPixelProcessor.demosaicComboBox.getSelectedIndex());
			if(detectionMode.equals(DemosaicWorker.demosaicModes[17]) || detectionMode.equals(DemosaicWorker.demosaicModes[18]) ||
					detectionMode.equals(DemosaicWorker.demosaicModes[19]) || detectionMode.equals(DemosaicWorker.demosaicModes[20]) ||
					detectionMode.equals(DemosaicWorker.demosaicModes[21]) || detectionMode.equals(DemosaicWorker.demosaicModes[22])) {
				detectionMode = DemosaicWorker.demosaicModes[10];				
			}
			
			referenceMode = AstroPixelProcessor.cfaPatternComboBox.getItemAt(AstroPixelProcessor.cfaPatternComboBox.getSelectedIndex());
						
			ignoreOutliers = false;
			if(AstroPixelProcessor.ignoreOutliersCheckBox.isSelected() == true)
				ignoreOutliers = true;			

			// The combo box items must box a Double, or this cast throws ClassCastException. The
			// same holds for the focal length and aperture boxes, and Integer for the maximum star
			// and lower area limit boxes.
			pixelScale = (double) AstroPixelProcessor.coldColumnKappaComboBox.getItemAt(AstroPixelProcessor.coldColumnKappaComboBox.getSelectedIndex());
			
			useSecondPass = false;
			if(AstroPixelProcessor.secondPassCheckBox.isSelected() == true)
				useSecondPass = true;			
			
			focalLength = (double) AstroPixelProcessor.hotColumnKappaComboBox.getItemAt(AstroPixelProcessor.hotColumnKappaComboBox.getSelectedIndex());
			
			useSkyMask = false;
			if(AstroPixelProcessor.skyMaskCheckBox.isSelected() == true) {
				useSkyMask = true;			
			}

			apertureSize = (double) AstroPixelProcessor.hotPixelCorrectionKappaComboBox.getItemAt(AstroPixelProcessor.hotPixelCorrectionKappaComboBox.getSelectedIndex());
			autoCalibrate = false;
			if(AstroPixelProcessor.adaptivePedestalCheckBox.isSelected() == true)
				autoCalibrate = true;			
			else
				autoCalibrate = false;			
			if(AstroPixelProcessor.forceCfaBox.isSelected() == true)
				useSubframes = true;
			else
				useSubframes = false;			
			
			
			frameData = null;
			
			// The filter name, reference name, dual-channel and align flags are fixed here on
			// every start and are not read from any control.
			filterName = MainWindow.filterNames[0];
			referenceName = null;
			
			dualChannel = false;
			alignFrames = false;
			
			if(AstroPixelProcessor.automaticStarsTargetCheckBox.isSelected() == true) {
				limitStars = true;			
			}
			else {
				limitStars = false;			
			}
			
			maxStars = (int) AstroPixelProcessor.maximumStarTargetComboBox.getItemAt(AstroPixelProcessor.maximumStarTargetComboBox.getSelectedIndex());
			
			// The fast mode and minimum area come from the controls only while the checkbox is
			// enabled; otherwise they fall back to false and an area of 4.
			if(AstroPixelProcessor.cosmicRayReducerCheckBox.isEnabled() == true) {
				fastMode = AstroPixelProcessor.cosmicRayReducerCheckBox.isSelected();

				minimumStarArea = (int) AstroPixelProcessor.lowerLimitAreaSizeComboBox.getItemAt(AstroPixelProcessor.lowerLimitAreaSizeComboBox.getSelectedIndex());
			}
			else {
				fastMode = false;
				minimumStarArea = 4;
			}
			
			if(AstroPixelProcessor.saveResultsCheckBox.isSelected() == true) {
				saveResults = true;			
			}
			else {
				saveResults = false;			
			}
			// A new dialog is made per run, and it must exist before the task is submitted because
			// propertyChange uses it on every progress event.
			progressMonitor = new ProgressDialog(AstroPixelProcessor.mainFrame, "3) ANALYSE STARS", "3) ANALYSE STARS: loading and analysing frames", true, AstroPixelProcessor.progressIcon);
			
			lightsSelected = false;			//initialise
								
			// The loop treats a row as a selected light when column 1 contains frameTypes[0] and
			// column 0 is Boolean true. Any such row whose type lacks " CA" clears this flag; for
			// example, one selected light marked " CA" and one without it leave lightsSelected
			// true and this flag false, which triggers the calibration click below. A null table
			// leaves lightsSelected false.
			boolean allLightsAreCalibratedFrames = true;// initialise
			
				if(MainWindow.frameTable != null) {
					for(int i=0; i<MainWindow.frameTable.length; ++i)
						if((((String)MainWindow.frameTable[i][1]).contains(AstroPixelProcessor.frameTypes[0])) &&
								((Boolean)MainWindow.frameTable[i][0] == true)) {
							lightsSelected = true;
							
							// one more check...
							if(!((String)MainWindow.frameTable[i][1]).contains(" CA"))
								allLightsAreCalibratedFrames = false;
						}
				}
				
				if(!lightsSelected) {
					new WarningDialog().showTextWarning("No lights available yet...", AstroPixelProcessor.noLightsLoadedYet);
				}
				
				if(lightsSelected && !allLightsAreCalibratedFrames) {// perform quick calibration                   
					// enable the button so that the click is processed
					AstroPixelProcessor.calibrateButton.setEnabled(true);
					// doClick runs the calibrate button's action listeners on this thread, so they
					// run before the button is disabled again and before the analysis task is
					// created.
					AstroPixelProcessor.calibrateButton.doClick();
					// re-lock now
					AstroPixelProcessor.calibrateButton.setEnabled(false);
				}
				
				if(analysisTask != null)
					analysisTask = null;
				
			analysisTask = new StarAnalysisTask3(this);
			// The listener is added before submission so no progress event from the task can
			// arrive unheard.
			analysisTask.addPropertyChangeListener(this);

			// Submission returns at once; the task runs on the executor while this handler ends.
			AstroPixelProcessor.primaryExecutor.submit(analysisTask);
		}
	}
//*******************************************************************************************	
//**** APPLY RESULTS
//*******************************************************************************************
	public static void applyStarResults() {
		// Rows of starResults line up by index with rows of frameTable. In each starResults row,
		// column 6 holds a Boolean success flag, column 8 a Boolean that selects the disabled
		// labels, column 0 the star count shown in column 6, column 2 a float array of at least
		// two fluxes, and column 1 a Float.
		if(MainWindow.starResults != null) {
			
			// Every entry starts at 0, so the += below stores just that row's column 1 value, and
			// column 13 shows that single value.
			float[] currentFluxes = new float[MainWindow.frameTable.length];
			
			int badFrameCount = 0;			//initialise
	
			for(int i=0; i<MainWindow.frameTable.length; ++i) {
				if(((String)MainWindow.frameTable[i][1]).contains(AstroPixelProcessor.frameTypes[0])) {
					// These Boolean unboxings throw NullPointerException if the entry is null.
					if((Boolean)MainWindow.starResults[i][6] == true) {
						if((Boolean)MainWindow.starResults[i][8] == true)
						{
							MainWindow.frameTable[i][6] = "star analysis disabled";
							
							MainWindow.frameTable[i][11] = "star analysis disabled";
							MainWindow.frameTable[i][12] = "star analysis disabled";
							
							MainWindow.frameTable[i][13] = AstroPixelProcessor.valueFormat.format(MainWindow.starResults[i][1]);
						}
						else {
							MainWindow.frameTable[i][6] = AstroPixelProcessor.numberFormat.format(MainWindow.starResults[i][0]);
							
							float[] starFlux = (float[]) MainWindow.starResults[i][2];
							// Only the first two flux values are shown in column 11; column 12
							// shows the ratio that PairStats.normalizedRatio derives from the
							// array.
							float polarisation = PairStats.normalizedRatio(starFlux);
							
							MainWindow.frameTable[i][11] = AstroPixelProcessor.valueFormat.format(starFlux[0]) +" " +AstroPixelProcessor.valueFormat.format(starFlux[1]); 
							MainWindow.frameTable[i][12] = AstroPixelProcessor.valueFormat.format(polarisation); 

							starFlux = null;
							
							currentFluxes[i] += (float) MainWindow.starResults[i][1];
							MainWindow.frameTable[i][13] = AstroPixelProcessor.valueFormat.format(currentFluxes[i]);
						}	
					}
					else {
						// A failed light counts toward the warning only if its row is selected;
						// unselected lights are labelled "not selected" instead.
						currentFluxes[i] = 0.0f;
						
						if((Boolean)MainWindow.frameTable[i][0] == true) {
							MainWindow.frameTable[i][6] = "star analysis failed";

							MainWindow.frameTable[i][11] = "star analysis failed";
							MainWindow.frameTable[i][12] = "star analysis failed";
							
							MainWindow.frameTable[i][13] = "star analysis failed";

							badFrameCount++;
						}
						else {
							MainWindow.frameTable[i][6] = "not selected"; 
							
							MainWindow.frameTable[i][11] = "not selected"; 
							MainWindow.frameTable[i][12] = "not selected"; 

							MainWindow.frameTable[i][13] = "not selected"; 					
						}
					}
				}
				else {
					// Rows whose type does not contain frameTypes[0] get "-" in every result
					// column.
					MainWindow.frameTable[i][6] = "-"; 					

					MainWindow.frameTable[i][11] = "-"; 
					MainWindow.frameTable[i][12] = "-";
					
					MainWindow.frameTable[i][13] = "-";
				}	
			
				// Columns 7 to 10 and 14 are cleared to "-" on every row, whatever its type or
				// result.
				MainWindow.frameTable[i][7] = "-";		
				
				MainWindow.frameTable[i][8] = "-";
				MainWindow.frameTable[i][9] = "-";
				MainWindow.frameTable[i][10] = "-";
				
				MainWindow.frameTable[i][14] = "-";
			}

			// With three selected lights and one failure, the count is 1, so analysisFailed is set
			// and the warning shows; in quiet mode neither happens, even with failures.
			if(badFrameCount > 0 & !AstroPixelProcessor.quietMode) {
				analysisFailed = true;
				
				showFailureMessage();

				badFrameCount = 0;
			}
			
			currentFluxes = null;
			
			// This line is written whenever starResults is non-null, including runs with failed
			// frames.
			ConsolePanel.writeLine("3) ANALYSE STARS: received all results");
		}
	}
//*******************************************************************************************
//**** SHOW FAILURE MESSAGE
//*******************************************************************************************
	public static void showFailureMessage() {
		JTextArea textArea;
		textArea = new JTextArea();
		textArea.append("Star analysis failed on some of the frames !" + System.lineSeparator() + System.lineSeparator());
		
		textArea.append("Please check the problematic frames for any artefacts." + System.lineSeparator() + System.lineSeparator());
		
		textArea.append("If the frames don't have clear artefacts or capture issues " + System.lineSeparator() +
				"and if the frames do contain stars," + System.lineSeparator());
		
		textArea.append("please report this problem to support at " + System.lineSeparator() + System.lineSeparator());

		textArea.append("support@imaging-suite.example" + System.lineSeparator() + System.lineSeparator());
		
		// The text area returned by appendContinueOnErrorsHint replaces the local one, so the
		// dialog shows whatever that call returns.
		textArea = LicenseSettingsDialog.appendContinueOnErrorsHint(textArea);

		new WarningDialog().showWarningArea(textArea);	
		
		textArea = null;
	}

}
