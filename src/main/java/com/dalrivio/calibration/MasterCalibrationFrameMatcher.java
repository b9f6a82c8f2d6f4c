/*
 * Pairs each light frame in the main frame table with master bias, dark, flat and pixel-correction
 * frames, as a SwingWorker step that runs after earlier calibration stages. doInBackground calls
 * assignMasterFrames, which first polls static flags of CalibrationPanel, the primary executor's
 * queue and the frame list until they show those stages have settled, then reads
 * MainWindow.frameTable and MainWindow.secondaryRows. For each light it gathers enabled candidate
 * frames of each kind, filtering bias, dark and flat candidates by channel and session overrides,
 * and hands them with the light's exposure, temperature, filter and offsets to a
 * CalibrationFrameWorker, then waits for its eight results. done() publishes the finished
 * 11-column table as MainWindow.lightCalibrationDetails, while propertyChange mirrors progress
 * into IntegrationPanel.progressMonitor and turns a cancel there into cancellation of this worker.
 */
package com.dalrivio.calibration;

import com.dalrivio.algebra.MatrixUtils2;
import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;
import com.dalrivio.demosaic.DemosaicWorker;
import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.frameDetails.FrameListPanel;
import com.dalrivio.frameDetails.FrameListUpdater;
import com.dalrivio.integration.IntegrationPanel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Holds no fields of its own: all input, coordination and output go through static fields of
 * CalibrationPanel, MainWindow, IntegrationPanel, FrameListPanel and FrameListUpdater. Each
 * instance makes one pass over the whole frame table. As a SwingWorker it runs only once, so a new
 * run needs a new matcher.
 */
class MasterCalibrationFrameMatcher extends SwingWorker 
						implements PropertyChangeListener {
	/**
	 * The outerInstance argument is not stored. Construction only clears
	 * CalibrationPanel.cancelRequested, which done() sets back to true at the end of the run.
	 */
	MasterCalibrationFrameMatcher(CalibrationPanel outerInstance){
		super();
		CalibrationPanel.cancelRequested = false;
	}
	
	/**
	 * Handles the "progress" events fired by setProgress. It copies the percentage into the shared
	 * progress monitor, both as a value and as a status line; for example 92 becomes "Completed
	 * 92% " followed by a newline. If the monitor reports that the user cancelled, this worker is
	 * cancelled with interruption.
	 */
	@Override
    public void propertyChange(PropertyChangeEvent evt){
        if ("progress" == evt.getPropertyName()){
            int progress = (Integer) evt.getNewValue();
            IntegrationPanel.progressMonitor.setProgress(progress);
			String message = String.format("Completed %d%% \n", progress);
			IntegrationPanel.progressMonitor.setStatus(message);
			message = null;
			
			if (IntegrationPanel.progressMonitor.isCancelled() 
					|| isDone()){
				if (IntegrationPanel.progressMonitor.isCancelled()) {
					// Passing true interrupts the background thread, so a Thread.sleep poll in
					// assignMasterFrames throws and the method returns null. Any isCancelled check
					// it reaches afterwards also returns null.
					this.cancel(true);
				}else {
					if (isDone()){
						
					}
				}
			}
        }
    }
	
///////////////////////////////////////////////////
/////// Main Thread
///////////////////////////////////////////////////
	protected Object[][] assignMasterFrames() {
		// Returns one 11-element row per frame-table row, or null if it is interrupted or
		// cancelled at any checkpoint. It first sleeps in 10 ms steps until
		// CalibrationPanel.calibrationRunning is true. An interrupt ends the method instead of
		// continuing to wait.
		while(!CalibrationPanel.calibrationRunning) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return null;
			}
		}
		
		IntegrationPanel.progressMonitor.setStatus("2) CALIBRATE: assigning masters to light frames...");
		ConsolePanel.writeLine("2) CALIBRATE: assigning masters to light frames...");
		if (isCancelled()){return null;}
		// Math.min(90,100) evaluates to 90. The later checkpoints use 92, 93, 95, 96, 97 and 98
		// for each light and 99 at the end, so with several lights the bar returns to 92 for each
		// one.
		setProgress(Math.min(90,100));
		
		// Three CalibrationPanel flags are then awaited in a fixed order: biasSkipped,
		// masterCreationDone and darkOnlySkipped, the last polled every 500 ms. The next flag is
		// checked only once the previous one is true. A flag that never becomes true keeps this
		// worker sleeping until it is interrupted.
		while(!CalibrationPanel.biasSkipped) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return null;
			}
		}
		
		while(!CalibrationPanel.masterCreationDone) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return null;
			}
		}
		
		while(!CalibrationPanel.darkOnlySkipped) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				return null;
			}
		}
		
		// Polls every 500 ms until the primary executor's queue is empty, then pauses a further
		// 500 ms before looking at the frame list.
		while(AstroPixelProcessor.primaryExecutor.getQueue().size()>0) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				return null;
			}
		}
		
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			return null;
		}
		
		// Waits until all three conditions hold at the same poll: no FrameListUpdater run in
		// progress, FrameListPanel enabled, and FrameListPanel.getCount() equal to 0. Only then
		// are the tables below read.
		while(FrameListUpdater.isRunning || 
				!FrameListPanel.enabled || 
				FrameListPanel.getCount()!=0) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				return null;
			}
		}
		
		IntegrationPanel.progressMonitor.refreshLayout(false);
		
		// Columns of the frame table used below are 0 enabled flag, 1 type string, 2 File, 3
		// exposure, 4 temperature, 15 filter, 17 offset array and 19 CFA string. Override rows
		// hold the File at 0, a channel-filter String[] at 1 and a session-filter String[] at 2.
		Object[][] tempCalibrationDetails = 
				MatrixUtils2.copyObjectArray2D(MainWindow.frameTable);
		Object[][] lightOverrideSettings = 
				MatrixUtils2.copyObjectArray2D(MainWindow.secondaryRows);
		// Called once per pass, before any per-light CalibrationFrameWorker is created.
		CalibrationFrameWorker.resetState();
		
		// Result layout: column 0 is the frame's File and columns 1 to 8 are the worker's eight
		// results. The console code shows that 1 is the master bias, 3 the master dark, 5 the
		// master flat and 7 the bad pixel map. Column 9 is the dark scaling flag, and column 10 is
		// set to null in every branch.
		Object[][] tempCalibrationDetailsAppended = new Object[tempCalibrationDetails.length][11];
		if (isCancelled()){return null;}
		// The four candidate lists are rebuilt from scratch for each light and set back to null
		// once that light's worker has returned.
		ArrayList<Object[]> biasAtCfaTypeAtExp = null;
		ArrayList<Object[]> darksAtCfaTypeAtExp = null;
		ArrayList<Object[]> flatsAtFilterAtExp = null;
		ArrayList<Object[]> snapshotsForPixelCorrection = null;
		
		// Every row gets its File in column 0. Only rows whose type starts with frameTypes[0] are
		// matched; all other rows get nulls in columns 1 to 10.
		for (int i = 0;i< tempCalibrationDetails.length;i++) {
			tempCalibrationDetailsAppended[i][0] = (File) tempCalibrationDetails[i][2];
			if (((String)tempCalibrationDetails[i][1]).startsWith(AstroPixelProcessor.frameTypes[0])) {

				// Null here means the light has no override row, or a null entry of that kind. A
				// null selects the unfiltered case below. Candidates instead default to empty
				// arrays, so for them a missing entry fails every test.
				String[] overloadChannelFilters = null;
				String[] overloadSessionFilters = null;
				
				// Finds the light's override row by comparing File.toString() paths. The first
				// matching row wins, and later rows with the same path are ignored.
				if(lightOverrideSettings!=null) {
					String lightFileAsString = ((File) tempCalibrationDetails[i][2]).toString();
					for(int j=0;j<lightOverrideSettings.length;j++) {
						if (lightFileAsString
								.equals(((File) lightOverrideSettings[j][0]).toString())) {
							if(lightOverrideSettings[j][1]!=null) {
								overloadChannelFilters = (String[]) lightOverrideSettings[j][1];
							}
							if(lightOverrideSettings[j][2]!=null) {
								overloadSessionFilters = (String[]) lightOverrideSettings[j][2];
							}
							lightFileAsString = null;
							break;
						}
					}
					lightFileAsString = null;
				}				
				
				// These are provisional values; columns 9 and 10 are set again once the worker has
				// returned.
				tempCalibrationDetailsAppended[i][9] = CalibrationPanel.scaleEnabled;
				tempCalibrationDetailsAppended[i][10] = null;
				// The light's exposure, temperature and filter are passed to the
				// CalibrationFrameWorker along with the candidate lists.
				double exposureTimeLight = (Double) tempCalibrationDetails[i][3];
				double ccdTempLight = (Double) tempCalibrationDetails[i][4];
				String filterSpecificationLight = (String) tempCalibrationDetails[i][15];
				String pixelCorrectionForThisLightFrame = (String) tempCalibrationDetails[i][18];
				String debayerSpecificationForThisLightFrame = "";
				String bayerPatternForThisLightFrame ="";
				if(!pixelCorrectionForThisLightFrame.equals("no") &&
						!pixelCorrectionForThisLightFrame.equals("yes")) {
					pixelCorrectionForThisLightFrame = pixelCorrectionForThisLightFrame;
					pixelCorrectionForThisLightFrame = "yes";
				}
				if (CalibrationPanel.debayerEnabled) {					
					debayerSpecificationForThisLightFrame = "yes";
					if(CalibrationPanel.debayerPattern.equals(DemosaicWorker.cfaPatternsWithSupported[0])) {
						bayerPatternForThisLightFrame = "RGGB";
					}
				}
				// Offsets come from column 17. A 2-element array gives x and y at indices 0 and 1,
				// a 4-element array uses indices 2 and 3, and null or any other length leaves both
				// at 0. For example {5, 7, 12, 14} yields x 12 and y 14.
				int[] lightOffSets = (int[]) tempCalibrationDetails[i][17];
				int xOffsetLight = 0;
				int yOffsetLight = 0;
				if(lightOffSets!=null) {
					if(lightOffSets.length==2) {
						xOffsetLight = lightOffSets[0];
						yOffsetLight = lightOffSets[1];
					}
					if(lightOffSets.length==4) {
						xOffsetLight = lightOffSets[2];
						yOffsetLight = lightOffSets[3];
					}
				}
				lightOffSets = null;
//////////////////////////////////////Resample over bias frames
				biasAtCfaTypeAtExp = new ArrayList<>();
				for(int j = 0;j<tempCalibrationDetails.length;j++) {				
					if (((String)tempCalibrationDetails[j][1]).startsWith(AstroPixelProcessor.frameTypes[9])) {
						if((Boolean)tempCalibrationDetails[j][0]) {
							// These empty defaults mean that a bias with no row in
							// lightOverrideSettings, or with a null entry there, can never pass a
							// channel or session test. Such a bias is dropped whenever the light
							// has filters of that kind.
							String[] overloadChannelFiltersQuery = new String[]{};
							String[] overloadSessionFiltersQuery = new String[]{};				
							if(lightOverrideSettings!=null) {
								// Despite its name, this holds the path of candidate row j, so the
								// query arrays are the candidate's own overrides, found by the
								// same first-match path lookup.
								String lightFileAsString = ((File) tempCalibrationDetails[j][2]).toString();
								for(int k=0;k<lightOverrideSettings.length;k++) {
									if (lightFileAsString
											.equals(((File) lightOverrideSettings[k][0]).toString())) {
										if(lightOverrideSettings[k][1]!=null) {
											overloadChannelFiltersQuery = (String[]) lightOverrideSettings[k][1];
										}
										if(lightOverrideSettings[k][2]!=null) {
											overloadSessionFiltersQuery = (String[]) lightOverrideSettings[k][2];
										}
										lightFileAsString = null;
										break;
									}
								}
								lightFileAsString = null;
							}
							// The light's overrides select one of four cases. With neither channel
							// nor session filters every enabled bias is a candidate. With filters,
							// a bias is kept only if its own override row passes each test the
							// light defines. The same four cases repeat below for dark and flat
							// frames.
							if(overloadChannelFilters==null && overloadSessionFilters==null) {
								// A bias entry has five slots. Slots 3 and 4 are then set from the
								// candidate's own column 17, using the same 2-or-4 length rule as
								// the light's offsets.
								biasAtCfaTypeAtExp.add(new Object[] {
										(File)tempCalibrationDetails[j][2],
										(String)tempCalibrationDetails[j][19],
										((Double)tempCalibrationDetails[j][3])
											.doubleValue(),
										0,
										0
								});
								//0=biasframe,1=biasframeCFA,2=biasframeExp,3=LightframeXOffset,4=LightFrameYOffset
								int[] lightFrameOffsets = (int[]) tempCalibrationDetails[j][17];
								int lightXOffset = 0;
								int lightYOffset = 0;
								if(lightFrameOffsets!=null) {
									if(lightFrameOffsets.length==2) {
										lightXOffset = lightFrameOffsets[0];
										lightYOffset = lightFrameOffsets[1];
									}
									if(lightFrameOffsets.length==4) {
										lightXOffset = lightFrameOffsets[2];
										lightYOffset = lightFrameOffsets[3];
									}
								}
								biasAtCfaTypeAtExp
								.get(biasAtCfaTypeAtExp.size()-1)[3] = 
										lightXOffset;
								biasAtCfaTypeAtExp
								.get(biasAtCfaTypeAtExp.size()-1)[4] = lightYOffset;
								lightFrameOffsets = null;
							}else if(overloadChannelFilters!=null && overloadSessionFilters==null) {
								// The test passes when any light channel equals any of the bias's
								// channels, or when the bias lists "all channels". The wildcard
								// counts only on the bias's side: light {"all channels"} against
								// bias {"R"} fails, while light {"R"} against bias {"G","all
								// channels"} passes.
								boolean phraseFound = false;
								for(int k=0;k<overloadChannelFilters.length;k++) {
									for(int l=0;l<overloadChannelFiltersQuery.length;l++) {
										// The single | evaluates both equals calls every time, but
										// gives the same true or false result as ||.
										if(overloadChannelFilters[k]
												.equals(overloadChannelFiltersQuery[l])
												|	
												overloadChannelFiltersQuery[l]
												.equals("all channels")) {	
											phraseFound = true;
											break;
										}
									}
									// Leaving both loops at the first match makes this an any-of
									// test. At most the light's filter count times the candidate's
									// filter count comparisons are made.
									if(phraseFound) {break;}
								}
								if(phraseFound) {
									biasAtCfaTypeAtExp.add(new Object[] {
											(File)tempCalibrationDetails[j][2],
											(String)tempCalibrationDetails[j][19],
											((Double)tempCalibrationDetails[j][3])
												.doubleValue(),
											0,
											0
									});
									//0=biasframe,1=biasframeCFA,2=biasframeExp,3=LightframeXOffset,4=LightFrameYOffset
									int[] lightFrameOffsets = (int[]) tempCalibrationDetails[j][17];
									int lightXOffset = 0;
									int lightYOffset = 0;
									if(lightFrameOffsets!=null) {
										if(lightFrameOffsets.length==2) {
											lightXOffset = lightFrameOffsets[0];
											lightYOffset = lightFrameOffsets[1];
										}
										if(lightFrameOffsets.length==4) {
											lightXOffset = lightFrameOffsets[2];
											lightYOffset = lightFrameOffsets[3];
										}
									}
									biasAtCfaTypeAtExp
									.get(biasAtCfaTypeAtExp.size()-1)[3] = 
											lightXOffset;
									biasAtCfaTypeAtExp
									.get(biasAtCfaTypeAtExp.size()-1)[4] = lightYOffset;
									lightFrameOffsets = null;
									phraseFound = false;
								}	
							}else if(overloadChannelFilters==null && overloadSessionFilters!=null) {
								// This is the same test on sessions, with "all sessions" as the
								// wildcard, again counted only on the bias's side.
								boolean phraseFound = false;
								for(int k=0;k<overloadSessionFilters.length;k++) {
									for(int l=0;l<overloadSessionFiltersQuery.length;l++) {
										if(overloadSessionFilters[k]
												.equals(overloadSessionFiltersQuery[l])
												|	
												overloadSessionFiltersQuery[l]
												.equals("all sessions")) {	
											phraseFound = true;
											break;
										}
									}
									if(phraseFound) {break;}
								}
								if(phraseFound) {
									biasAtCfaTypeAtExp.add(new Object[] {
											(File)tempCalibrationDetails[j][2],
											(String)tempCalibrationDetails[j][19],
											((Double)tempCalibrationDetails[j][3])
												.doubleValue(),
											0,
											0
									});
									//0=biasframe,1=biasframeCFA,2=biasframeExp,3=LightframeXOffset,4=LightFrameYOffset
									int[] lightFrameOffsets = (int[]) tempCalibrationDetails[j][17];
									int lightXOffset = 0;
									int lightYOffset = 0;
									if(lightFrameOffsets!=null) {
										if(lightFrameOffsets.length==2) {
											lightXOffset = lightFrameOffsets[0];
											lightYOffset = lightFrameOffsets[1];
										}
										if(lightFrameOffsets.length==4) {
											lightXOffset = lightFrameOffsets[2];
											lightYOffset = lightFrameOffsets[3];
										}
									}
									biasAtCfaTypeAtExp
									.get(biasAtCfaTypeAtExp.size()-1)[3] = 
											lightXOffset;
									biasAtCfaTypeAtExp
									.get(biasAtCfaTypeAtExp.size()-1)[4] = lightYOffset;
									lightFrameOffsets = null;
									phraseFound = false;
								}	
							}else if(overloadChannelFilters!=null && overloadSessionFilters!=null) {
								// When the light has both kinds of filters, both tests must pass.
								// For example, light channels {"Ha"} and sessions {"S1"} need a
								// bias that lists "Ha" or "all channels" and also lists "S1" or
								// "all sessions".
								boolean channelTestPassed = false;
								// The channel scan and the session scan each run on their own, and
								// a candidate is kept only if both flags end up true.
								for(int k=0;k<overloadChannelFilters.length;k++) {
									for(int l=0;l<overloadChannelFiltersQuery.length;l++) {
										if(overloadChannelFilters[k]
												.equals(overloadChannelFiltersQuery[l])
												|	
												overloadChannelFiltersQuery[l]
												.equals("all channels")) {	
											channelTestPassed = true;
											break;
										}
									}
									if(channelTestPassed) {break;}
								}
								boolean sessionTestPassed = false;
								for(int k=0;k<overloadSessionFilters.length;k++) {
									for(int l=0;l<overloadSessionFiltersQuery.length;l++) {
										if(overloadSessionFilters[k]
												.equals(overloadSessionFiltersQuery[l])
												|	
												overloadSessionFiltersQuery[l]
												.equals("all sessions")) {	
											sessionTestPassed = true;
											break;
										}
									}
									if(sessionTestPassed) {break;}
								}
								if(sessionTestPassed && channelTestPassed){
									biasAtCfaTypeAtExp.add(new Object[] {
											(File)tempCalibrationDetails[j][2],
											(String)tempCalibrationDetails[j][19],
											((Double)tempCalibrationDetails[j][3])
												.doubleValue(),
											0,
											0
									});
									//0=biasframe,1=biasframeCFA,2=biasframeExp,3=LightframeXOffset,4=LightFrameYOffset
									int[] lightFrameOffsets = (int[]) tempCalibrationDetails[j][17];
									int lightXOffset = 0;
									int lightYOffset = 0;
									if(lightFrameOffsets!=null) {
										if(lightFrameOffsets.length==2) {
											lightXOffset = lightFrameOffsets[0];
											lightYOffset = lightFrameOffsets[1];
										}
										if(lightFrameOffsets.length==4) {
											lightXOffset = lightFrameOffsets[2];
											lightYOffset = lightFrameOffsets[3];
										}
									}
									biasAtCfaTypeAtExp
									.get(biasAtCfaTypeAtExp.size()-1)[3] = 
											lightXOffset;
									biasAtCfaTypeAtExp
									.get(biasAtCfaTypeAtExp.size()-1)[4] = lightYOffset;
									lightFrameOffsets = null;
									channelTestPassed = false;
									sessionTestPassed = false;
								}										
							}
						}
					}
				}
				
				// Each stage ends with a cancel check, so a cancel between stages returns null
				// before any CalibrationFrameWorker is built for this light.
				if(isCancelled()) {return null;}
				setProgress(Math.min(92,100));
				
//////////////////////////////////////Resample over Dark frames
				darksAtCfaTypeAtExp = new ArrayList<>();
				// Collects dark candidates from enabled rows whose type starts with frameTypes[8],
				// using the same path lookup and the same four filter cases as for bias.
				for(int j = 0;j<tempCalibrationDetails.length;j++) {				
					if (((String)tempCalibrationDetails[j][1]).startsWith(AstroPixelProcessor.frameTypes[8])) {
						// Dark candidates whose type also contains frameTypes[12] are
						// excluded, even when enabled.
						if(!((String)tempCalibrationDetails[j][1]).contains(AstroPixelProcessor.frameTypes[12])) {
							if((Boolean)tempCalibrationDetails[j][0]) {
								String[] overloadChannelFiltersQuery = new String[]{};
								String[] overloadSessionFiltersQuery = new String[]{};	
								if(lightOverrideSettings!=null) {
									String lightFileAsString = ((File) tempCalibrationDetails[j][2]).toString();
									for(int k=0;k<lightOverrideSettings.length;k++) {
										if (lightFileAsString
												.equals(((File) lightOverrideSettings[k][0]).toString())) {
											if(lightOverrideSettings[k][1]!=null) {
												overloadChannelFiltersQuery = (String[]) lightOverrideSettings[k][1];
											}
											if(lightOverrideSettings[k][2]!=null) {
												overloadSessionFiltersQuery = (String[]) lightOverrideSettings[k][2];
											}
											lightFileAsString = null;
											break;
										}
									}
									lightFileAsString = null;
								}	
								if(overloadChannelFilters==null && overloadSessionFilters==null) {
									// Dark rows carry the frame temperature at index 3, so their
									// offsets move to indices 4 and 5, unlike bias and flat rows.
									darksAtCfaTypeAtExp.add(new Object[] {
											(File)tempCalibrationDetails[j][2],
											(String)tempCalibrationDetails[j][19],
											((Double)tempCalibrationDetails[j][3])
												.doubleValue(),
											((Double)tempCalibrationDetails[j][4])
											.doubleValue(),
											0,
											0
									});
									//0=darkframe,1=darkframeCFA,2=darkframeExp,3=darkFrameTemp,4=LightframeXOffset,5=LightFrameYOffset
									int[] lightFrameOffsets = (int[]) tempCalibrationDetails[j][17];
									int lightXOffset = 0;
									int lightYOffset = 0;
									if(lightFrameOffsets!=null) {
										if(lightFrameOffsets.length==2) {
											lightXOffset = lightFrameOffsets[0];
											lightYOffset = lightFrameOffsets[1];
										}
										if(lightFrameOffsets.length==4) {
											lightXOffset = lightFrameOffsets[2];
											lightYOffset = lightFrameOffsets[3];
										}
									}
									// Writing the offsets to indices 3 and 4 here would overwrite
									// the dark's temperature.
									darksAtCfaTypeAtExp
									.get(darksAtCfaTypeAtExp.size()-1)[4] = lightXOffset;
									darksAtCfaTypeAtExp
									.get(darksAtCfaTypeAtExp.size()-1)[5] = 
											lightYOffset;
									lightFrameOffsets = null;
								}else if(overloadChannelFilters!=null && overloadSessionFilters==null) {
									boolean phraseFound = false;
									for(int k=0;k<overloadChannelFilters.length;k++) {
										for(int l=0;l<overloadChannelFiltersQuery.length;l++) {
											if(overloadChannelFilters[k]
													.equals(overloadChannelFiltersQuery[l])
													|	
													overloadChannelFiltersQuery[l]
													.equals("all channels")) {	
												phraseFound = true;
												break;
											}
										}
										if(phraseFound) {break;}
									}
									if(phraseFound) {
										darksAtCfaTypeAtExp.add(new Object[] {
												(File)tempCalibrationDetails[j][2],
												(String)tempCalibrationDetails[j][19],
												((Double)tempCalibrationDetails[j][3])
													.doubleValue(),
												((Double)tempCalibrationDetails[j][4])
												.doubleValue(),
												0,
												0
										});
										//0=darkframe,1=darkframeCFA,2=darkframeExp,3=darkFrameTemp,4=LightframeXOffset,5=LightFrameYOffset
										int[] lightFrameOffsets = (int[]) tempCalibrationDetails[j][17];
										int lightXOffset = 0;
										int lightYOffset = 0;
										if(lightFrameOffsets!=null) {
											if(lightFrameOffsets.length==2) {
												lightXOffset = lightFrameOffsets[0];
												lightYOffset = lightFrameOffsets[1];
											}
											if(lightFrameOffsets.length==4) {
												lightXOffset = lightFrameOffsets[2];
												lightYOffset = lightFrameOffsets[3];
											}
										}
										darksAtCfaTypeAtExp
										.get(darksAtCfaTypeAtExp.size()-1)[4] = lightXOffset;
										darksAtCfaTypeAtExp
										.get(darksAtCfaTypeAtExp.size()-1)[5] = 
												lightYOffset;
										lightFrameOffsets = null;
										phraseFound = false;
									}	
								}else if(overloadChannelFilters==null && overloadSessionFilters!=null) {
									boolean phraseFound = false;
									for(int k=0;k<overloadSessionFilters.length;k++) {
										for(int l=0;l<overloadSessionFiltersQuery.length;l++) {
											if(overloadSessionFilters[k]
													.equals(overloadSessionFiltersQuery[l])
													|	
													overloadSessionFiltersQuery[l]
													.equals("all sessions")) {	
												phraseFound = true;
												break;
											}
										}
										if(phraseFound) {break;}
									}
									if(phraseFound) {
										darksAtCfaTypeAtExp.add(new Object[] {
												(File)tempCalibrationDetails[j][2],
												(String)tempCalibrationDetails[j][19],
												((Double)tempCalibrationDetails[j][3])
													.doubleValue(),
												((Double)tempCalibrationDetails[j][4])
												.doubleValue(),
												0,
												0
										});
										//0=darkframe,1=darkframeCFA,2=darkframeExp,3=darkFrameTemp,4=LightframeXOffset,5=LightFrameYOffset
										int[] lightFrameOffsets = (int[]) tempCalibrationDetails[j][17];
										int lightXOffset = 0;
										int lightYOffset = 0;
										if(lightFrameOffsets!=null) {
											if(lightFrameOffsets.length==2) {
												lightXOffset = lightFrameOffsets[0];
												lightYOffset = lightFrameOffsets[1];
											}
											if(lightFrameOffsets.length==4) {
												lightXOffset = lightFrameOffsets[2];
												lightYOffset = lightFrameOffsets[3];
											}
										}
										darksAtCfaTypeAtExp
										.get(darksAtCfaTypeAtExp.size()-1)[4] = lightXOffset;
										darksAtCfaTypeAtExp
										.get(darksAtCfaTypeAtExp.size()-1)[5] = 
												lightYOffset;
										lightFrameOffsets = null;
										phraseFound = false;
									}	
								}else if(overloadChannelFilters!=null && overloadSessionFilters!=null) {
									boolean channelTestPassed = false;
									for(int k=0;k<overloadChannelFilters.length;k++) {
										for(int l=0;l<overloadChannelFiltersQuery.length;l++) {
											if(overloadChannelFilters[k]
													.equals(overloadChannelFiltersQuery[l])
													|	
													overloadChannelFiltersQuery[l]
													.equals("all channels")) {	
												channelTestPassed = true;
												break;
											}
										}
										if(channelTestPassed) {break;}
									}
									boolean sessionTestPassed = false;
									for(int k=0;k<overloadSessionFilters.length;k++) {
										for(int l=0;l<overloadSessionFiltersQuery.length;l++) {
											if(overloadSessionFilters[k]
													.equals(overloadSessionFiltersQuery[l])
													|	
													overloadSessionFiltersQuery[l]
													.equals("all sessions")) {	
												sessionTestPassed = true;
												break;
											}
										}
										if(sessionTestPassed) {break;}
									}
									if(sessionTestPassed && channelTestPassed) {
										darksAtCfaTypeAtExp.add(new Object[] {
												(File)tempCalibrationDetails[j][2],
												(String)tempCalibrationDetails[j][19],
												((Double)tempCalibrationDetails[j][3])
													.doubleValue(),
												((Double)tempCalibrationDetails[j][4])
												.doubleValue(),
												0,
												0
										});
										//0=darkframe,1=darkframeCFA,2=darkframeExp,3=darkFrameTemp,4=LightframeXOffset,5=LightFrameYOffset
										int[] lightFrameOffsets = (int[]) tempCalibrationDetails[j][17];
										int lightXOffset = 0;
										int lightYOffset = 0;
										if(lightFrameOffsets!=null) {
											if(lightFrameOffsets.length==2) {
												lightXOffset = lightFrameOffsets[0];
												lightYOffset = lightFrameOffsets[1];
											}
											if(lightFrameOffsets.length==4) {
												lightXOffset = lightFrameOffsets[2];
												lightYOffset = lightFrameOffsets[3];
											}
										}
										darksAtCfaTypeAtExp
										.get(darksAtCfaTypeAtExp.size()-1)[4] = lightXOffset;
										darksAtCfaTypeAtExp
										.get(darksAtCfaTypeAtExp.size()-1)[5] = 
												lightYOffset;
										lightFrameOffsets = null;
										channelTestPassed = false;
										sessionTestPassed = false;
									}										
								}
							}
						}
					}
				}
				
				if(isCancelled()) {return null;}
				setProgress(Math.min(93,100));
				
//////////////////////////////////////Resample over flat frames
				
				flatsAtFilterAtExp = new ArrayList<>();					
				// Collects flat candidates from enabled rows whose type starts with frameTypes[7].
				// A flat entry has the same five-slot layout as a bias entry, with the exposure at
				// index 2 and the offsets at 3 and 4.
				for(int j = 0;j<tempCalibrationDetails.length;j++) {	
					if (((String)tempCalibrationDetails[j][1]).startsWith(AstroPixelProcessor.frameTypes[7])) {	
						if((Boolean)tempCalibrationDetails[j][0]) {
							String[] overloadChannelFiltersQuery = new String[]{};
							String[] overloadSessionFiltersQuery = new String[]{};	
							if(lightOverrideSettings!=null) {
								String lightFileAsString = ((File) tempCalibrationDetails[j][2]).toString();
								for(int k=0;k<lightOverrideSettings.length;k++) {
									if (lightFileAsString
											.equals(((File) lightOverrideSettings[k][0]).toString())) {
										if(lightOverrideSettings[k][1]!=null) {
											overloadChannelFiltersQuery = (String[]) lightOverrideSettings[k][1];
										}
										if(lightOverrideSettings[k][2]!=null) {
											overloadSessionFiltersQuery = (String[]) lightOverrideSettings[k][2];
										}
										lightFileAsString = null;
										break;
									}
								}
								lightFileAsString = null;
							}	
							if(overloadChannelFilters==null && overloadSessionFilters==null) {
								flatsAtFilterAtExp.add(new Object[] {
										(File)tempCalibrationDetails[j][2],
										(String)tempCalibrationDetails[j][19],
										((Double)tempCalibrationDetails[j][3])
											.doubleValue(),
										0,
										0
								});
								//0=flatframe,1=flatframeCFA,2=flatframeExp,3=LightframeXOffset,4=LightFrameYOffset
								int[] lightFrameOffsets = (int[]) tempCalibrationDetails[j][17];
								int lightXOffset = 0;
								int lightYOffset = 0;
								if(lightFrameOffsets!=null) {
									if(lightFrameOffsets.length==2) {
										lightXOffset = lightFrameOffsets[0];
										lightYOffset = lightFrameOffsets[1];
									}
									if(lightFrameOffsets.length==4) {
										lightXOffset = lightFrameOffsets[2];
										lightYOffset = lightFrameOffsets[3];
									}
								}
								flatsAtFilterAtExp
								.get(flatsAtFilterAtExp.size()-1)[3] = 
										lightXOffset;
								flatsAtFilterAtExp
								.get(flatsAtFilterAtExp.size()-1)[4] = lightYOffset;
								lightFrameOffsets = null;
							}else if(overloadChannelFilters!=null && overloadSessionFilters==null) {
								boolean phraseFound = false;
								for(int k=0;k<overloadChannelFilters.length;k++) {
									for(int l=0;l<overloadChannelFiltersQuery.length;l++) {
										if(overloadChannelFilters[k]
												.equals(overloadChannelFiltersQuery[l])
												|	
												overloadChannelFiltersQuery[l]
												.equals("all channels")) {	
											phraseFound = true;
											break;
										}
									}
									if(phraseFound) {break;}
								}
								if(phraseFound) {
									flatsAtFilterAtExp.add(new Object[] {
											(File)tempCalibrationDetails[j][2],
											(String)tempCalibrationDetails[j][19],
											((Double)tempCalibrationDetails[j][3])
												.doubleValue(),
											0,
											0
									});
									//0=flatframe,1=flatframeCFA,2=flatframeExp,3=LightframeXOffset,4=LightFrameYOffset
									int[] lightFrameOffsets = (int[]) tempCalibrationDetails[j][17];
									int lightXOffset = 0;
									int lightYOffset = 0;
									if(lightFrameOffsets!=null) {
										if(lightFrameOffsets.length==2) {
											lightXOffset = lightFrameOffsets[0];
											lightYOffset = lightFrameOffsets[1];
										}
										if(lightFrameOffsets.length==4) {
											lightXOffset = lightFrameOffsets[2];
											lightYOffset = lightFrameOffsets[3];
										}
									}
									flatsAtFilterAtExp
									.get(flatsAtFilterAtExp.size()-1)[3] = 
											lightXOffset;
									flatsAtFilterAtExp
									.get(flatsAtFilterAtExp.size()-1)[4] = lightYOffset;
									lightFrameOffsets = null;
									phraseFound = false;
								}	
							}else if(overloadChannelFilters==null && overloadSessionFilters!=null) {
								boolean phraseFound = false;
								for(int k=0;k<overloadSessionFilters.length;k++) {
									for(int l=0;l<overloadSessionFiltersQuery.length;l++) {
										if(overloadSessionFilters[k]
												.equals(overloadSessionFiltersQuery[l])
												|	
												overloadSessionFiltersQuery[l]
												.equals("all sessions")) {	
											phraseFound = true;
											break;
										}
									}
									if(phraseFound) {break;}
								}
								if(phraseFound) {
									flatsAtFilterAtExp.add(new Object[] {
											(File)tempCalibrationDetails[j][2],
											(String)tempCalibrationDetails[j][19],
											((Double)tempCalibrationDetails[j][3])
												.doubleValue(),
											0,
											0
									});
									//0=flatframe,1=flatframeCFA,2=flatframeExp,3=LightframeXOffset,4=LightFrameYOffset
									int[] lightFrameOffsets = (int[]) tempCalibrationDetails[j][17];
									int lightXOffset = 0;
									int lightYOffset = 0;
									if(lightFrameOffsets!=null) {
										if(lightFrameOffsets.length==2) {
											lightXOffset = lightFrameOffsets[0];
											lightYOffset = lightFrameOffsets[1];
										}
										if(lightFrameOffsets.length==4) {
											lightXOffset = lightFrameOffsets[2];
											lightYOffset = lightFrameOffsets[3];
										}
									}
									flatsAtFilterAtExp
									.get(flatsAtFilterAtExp.size()-1)[3] = 
											lightXOffset;
									flatsAtFilterAtExp
									.get(flatsAtFilterAtExp.size()-1)[4] = lightYOffset;
									lightFrameOffsets = null;
									phraseFound = false;
								}	
							}else if(overloadChannelFilters!=null && overloadSessionFilters!=null) {
								boolean channelTestPassed = false;
								for(int k=0;k<overloadChannelFilters.length;k++) {
									for(int l=0;l<overloadChannelFiltersQuery.length;l++) {
										if(overloadChannelFilters[k]
												.equals(overloadChannelFiltersQuery[l])
												|	
												overloadChannelFiltersQuery[l]
												.equals("all channels")) {	
											channelTestPassed = true;
											break;
										}
									}
									if(channelTestPassed) {break;}
								}
								boolean sessionTestPassed = false;
								for(int k=0;k<overloadSessionFilters.length;k++) {
									for(int l=0;l<overloadSessionFiltersQuery.length;l++) {
										if(overloadSessionFilters[k]
												.equals(overloadSessionFiltersQuery[l])
												|	
												overloadSessionFiltersQuery[l]
												.equals("all sessions")) {	
											sessionTestPassed = true;
											break;
										}
									}
									if(sessionTestPassed) {break;}
								}
								if(sessionTestPassed && channelTestPassed) {
									flatsAtFilterAtExp.add(new Object[] {
											(File)tempCalibrationDetails[j][2],
											(String)tempCalibrationDetails[j][19],
											((Double)tempCalibrationDetails[j][3])
												.doubleValue(),
											0,
											0
									});
									//0=flatframe,1=flatframeCFA,2=flatframeExp,3=LightframeXOffset,4=LightFrameYOffset
									int[] lightFrameOffsets = (int[]) tempCalibrationDetails[j][17];
									int lightXOffset = 0;
									int lightYOffset = 0;
									if(lightFrameOffsets!=null) {
										if(lightFrameOffsets.length==2) {
											lightXOffset = lightFrameOffsets[0];
											lightYOffset = lightFrameOffsets[1];
										}
										if(lightFrameOffsets.length==4) {
											lightXOffset = lightFrameOffsets[2];
											lightYOffset = lightFrameOffsets[3];
										}
									}
									flatsAtFilterAtExp
									.get(flatsAtFilterAtExp.size()-1)[3] = 
											lightXOffset;
									flatsAtFilterAtExp
									.get(flatsAtFilterAtExp.size()-1)[4] = lightYOffset;
									lightFrameOffsets = null;
									channelTestPassed = false;
									sessionTestPassed = false;
								}										
							}
						}
					}
				}

				if(isCancelled()) {return null;}
				setProgress(Math.min(95,100));
				
//////////////////////////////////////Resample over pixel correction frames

				snapshotsForPixelCorrection = new ArrayList<>();
				// Pixel-correction candidates are rows whose type starts with frameTypes[6].
				// Unlike the other three kinds, they get no channel or session filtering, so every
				// enabled such row is offered to each light. Slot 2 holds the filter string from
				// column 15 instead of an exposure.
				for(int j = 0;j<tempCalibrationDetails.length;j++) {				
					if (((String)tempCalibrationDetails[j][1]).startsWith(AstroPixelProcessor.frameTypes[6])) {
						if((Boolean)tempCalibrationDetails[j][0]) {
								snapshotsForPixelCorrection.add(new Object[] {
										(File)tempCalibrationDetails[j][2],
										(String)tempCalibrationDetails[j][19],
										(String)tempCalibrationDetails[j][15],
										0,
										0
								});
								//0=frame,1=frameCFA,2=frameFilter,3=LightframeXOffset,4=LightFrameYOffset
								int[] lightFrameOffsets = (int[]) tempCalibrationDetails[j][17];
								int lightXOffset = 0;
								int lightYOffset = 0;
								if(lightFrameOffsets!=null) {
									if(lightFrameOffsets.length==2) {
										lightXOffset = lightFrameOffsets[0];
										lightYOffset = lightFrameOffsets[1];
									}
									if(lightFrameOffsets.length==4) {
										lightXOffset = lightFrameOffsets[2];
										lightYOffset = lightFrameOffsets[3];
									}
								}
								snapshotsForPixelCorrection
								.get(snapshotsForPixelCorrection.size()-1)[3] = 
										lightXOffset;
								snapshotsForPixelCorrection
								.get(snapshotsForPixelCorrection.size()-1)[4] = lightYOffset;
								lightFrameOffsets = null;
						}
					}
				}
				
				if(isCancelled()) {return null;}
				setProgress(Math.min(96,100));
				
				// One worker per light receives the four candidate lists, the light's exposure,
				// temperature, filter, offsets and File, the light type string and the current
				// scale setting.
				CalibrationFrameWorker frameWorker = new CalibrationFrameWorker(
						biasAtCfaTypeAtExp,
						darksAtCfaTypeAtExp,
						flatsAtFilterAtExp,
						snapshotsForPixelCorrection,
						exposureTimeLight,
						ccdTempLight,
						filterSpecificationLight,
						xOffsetLight,
						yOffsetLight,
						(File)tempCalibrationDetailsAppended[i][0],
						AstroPixelProcessor.frameTypes[0],
						CalibrationPanel.scaleEnabled);
				
				// The worker runs on its own while this background thread polls every millisecond.
				// An interrupt, or a cancel on the progress monitor, cancels this matcher. Once
				// this matcher is cancelled, the inner worker is cancelled too and the method
				// returns null, so no partial row is stored.
				frameWorker.execute();
		        while (!frameWorker.isDone()) {
		            try {
		                Thread.sleep(1);
		            } catch (InterruptedException e) {
		            	this.cancel(true);
		            }
		        	if(IntegrationPanel.progressMonitor.isCancelled()) {
						this.cancel(true);
					}
		        	if(isCancelled()) {
		        		frameWorker.cancel(true);
		        		frameWorker=null;
		        		return null;
		        	}
		        }
		        
				Object[] localTempCalibrationDetailsAppended = null;
				try {
					// get() returns at once because the worker is already done. An interrupt, a
					// worker failure or a worker cancellation cancels this matcher, and an
					// ExecutionException is also shown in a module error dialog. The cancel check
					// that follows then returns null before the result is read.
					localTempCalibrationDetailsAppended = frameWorker.get();
				} catch (InterruptedException e) {
						this.cancel(true);
				} catch(ExecutionException e) {
					ModuleErrorDialog.showModuleError(e,
							new String("MasterCalibrationFrameMatcher"));
					this.cancel(true);
				} catch (CancellationException e) {
					this.cancel(true);
				}
				
				if(isCancelled()) {return null;}
				setProgress(Math.min(97,100));
				
				frameWorker = null;

				// Copies the worker's eight results into columns 1 to 8 in order. Only the odd
				// columns are later read back here as Files.
				tempCalibrationDetailsAppended[i][1] = localTempCalibrationDetailsAppended[0];
				tempCalibrationDetailsAppended[i][2] = localTempCalibrationDetailsAppended[1];
				tempCalibrationDetailsAppended[i][3] = localTempCalibrationDetailsAppended[2];
				tempCalibrationDetailsAppended[i][4] = localTempCalibrationDetailsAppended[3];
				tempCalibrationDetailsAppended[i][5] = localTempCalibrationDetailsAppended[4];
				tempCalibrationDetailsAppended[i][6] = localTempCalibrationDetailsAppended[5];
				tempCalibrationDetailsAppended[i][7] = localTempCalibrationDetailsAppended[6];
				tempCalibrationDetailsAppended[i][8] = localTempCalibrationDetailsAppended[7];
				biasAtCfaTypeAtExp = null;
				darksAtCfaTypeAtExp = null;
				flatsAtFilterAtExp = null;
				snapshotsForPixelCorrection = null;
				localTempCalibrationDetailsAppended = null;
										
				// Dark scaling stays on only when both a master bias and a master dark were found;
				// it then takes CalibrationPanel.scaleEnabled. For example, a light with a dark
				// but no bias gets false, and its dark line is printed without the scaling note.
				if(tempCalibrationDetailsAppended[i][1]==null || 
						tempCalibrationDetailsAppended[i][3]==null) {
					tempCalibrationDetailsAppended[i][9] = false;
					tempCalibrationDetailsAppended[i][10] = null;
				}else {
					tempCalibrationDetailsAppended[i][9] = CalibrationPanel.scaleEnabled;
					tempCalibrationDetailsAppended[i][10] = null;
				}

				if(isCancelled()) {return null;}
				setProgress(Math.min(98,100));

				// For console feed back display

				String printBiasFile = "";
				// A console line is built only for a master that was found; any kind that is
				// missing adds an empty string.
				if(tempCalibrationDetailsAppended[i][1]!=null) { 
					printBiasFile = "2) CALIBRATE: frame: " + ((File) tempCalibrationDetailsAppended[i][0]).getName() +
											" MasterBias :" + 
											((File) tempCalibrationDetailsAppended[i][1]).getName() + 
											System.lineSeparator();
				}
				
				String printFlatFile = "";
				if(tempCalibrationDetailsAppended[i][5]!=null) { 
					printFlatFile = "2) CALIBRATE: frame: " + ((File) tempCalibrationDetailsAppended[i][0]).getName() +
											" MasterFlat :" + 
											((File) tempCalibrationDetailsAppended[i][5]).getName() + 
											System.lineSeparator();
				}
				
				String printPixelMapFile = "";
				if(tempCalibrationDetailsAppended[i][7]!=null) { 
					printPixelMapFile = "2) CALIBRATE: frame: " + ((File) tempCalibrationDetailsAppended[i][0]).getName() +
											" Bad Pixel Map :" + 
											((File) tempCalibrationDetailsAppended[i][7]).getName();
				}

				String printDarkFrame = "";
				// The scaling note is added only when column 9 is true, which by the rule above
				// needs both a bias and a dark.
				if(tempCalibrationDetailsAppended[i][3]!=null) { 
					if((Boolean)tempCalibrationDetailsAppended[i][9]){
						printDarkFrame = "2) CALIBRATE: frame: " + ((File) tempCalibrationDetailsAppended[i][0]).getName() +
												" MasterDark :" + 
												((File) tempCalibrationDetailsAppended[i][3]).getName() + 
												" applying dark frame scaling..." +
												System.lineSeparator();
					}else {
						printDarkFrame = "2) CALIBRATE: frame: " + ((File) tempCalibrationDetailsAppended[i][0]).getName() +
												" MasterDark :" + 
												((File) tempCalibrationDetailsAppended[i][3]).getName() +
												System.lineSeparator();
					}									
	        	}
            	// The summary starts with a header line naming the light, then lists bias, dark,
            	// flat and bad pixel map in that order, skipping any kind that was not found.
            	String concat = "2) CALIBRATE: found master calibration frames for frame: " 
						+ ((File) tempCalibrationDetailsAppended[i][0]).getName() + 
						System.lineSeparator() + 
						printBiasFile + 
						printDarkFrame + 
						printFlatFile + 
						printPixelMapFile;
				printBiasFile = null;
            	printDarkFrame = null;
				printFlatFile = null;
				printPixelMapFile = null;

				// The same text goes to the console panel and to the progress monitor's console.
				ConsolePanel.writeLine(concat);
				IntegrationPanel.progressMonitor.updateConsole("writeLineToConsoleString", 0, 0, concat, null, 0, 0);
				concat = null;
			}else {
				// Rows that are not lights keep only their File in column 0.
				tempCalibrationDetailsAppended[i][1] = null;
				tempCalibrationDetailsAppended[i][2] = null;
				tempCalibrationDetailsAppended[i][3] = null;
				tempCalibrationDetailsAppended[i][4] = null;
				tempCalibrationDetailsAppended[i][5] = null;
				tempCalibrationDetailsAppended[i][6] = null;
				tempCalibrationDetailsAppended[i][7] = null;
				tempCalibrationDetailsAppended[i][8] = null;
				tempCalibrationDetailsAppended[i][9] = null;
				tempCalibrationDetailsAppended[i][10] = null;
			}
		}
		// Checks for a cancel one last time, then returns the full table at 99% progress.
		if(isCancelled()) {return null;}
		setProgress(Math.min(99,100));
		return tempCalibrationDetailsAppended;
	}
	
	/**
	 * Runs on the event dispatch thread after doInBackground ends. On success it stores the table
	 * in MainWindow.lightCalibrationDetails and clears calibrationDetailsPending. A null returned
	 * after an interrupted wait without a cancel is stored the same way. On interruption, failure
	 * or cancellation it sets the cancel flag, calls CalibrationPanel.cancelAllTasks() and resets
	 * the main window status, and a failure also opens a module error dialog. Every handled path
	 * ends with cancelRequested set to true.
	 */
	@Override
	public void done() {
		try {
			MainWindow.lightCalibrationDetails = (Object[][]) get();
			MainWindow.calibrationDetailsPending = false;
		} catch (InterruptedException e) {
			CalibrationPanel.cancelRequested = true;
			CalibrationPanel.cancelAllTasks();
			MainWindow.setStatus(new String("2) CALIBRATE"));
		} catch (ExecutionException e) {
			CalibrationPanel.cancelRequested = true;
			CalibrationPanel.cancelAllTasks();
				ModuleErrorDialog.showModuleError(e,
						new String("CreateCalibrationDetails"));
			MainWindow.setStatus(new String("2) CALIBRATE"));
		} catch (CancellationException e) {
			CalibrationPanel.cancelRequested = true;
			CalibrationPanel.cancelAllTasks();
			MainWindow.setStatus(new String("2) CALIBRATE"));
		}
		CalibrationPanel.cancelRequested = true;
	}
	/**
	 * Runs the whole pass on the worker thread. Its return value is what get() yields in done().
	 */
	@Override
	protected Object doInBackground() {
		return assignMasterFrames();
	}
}
