package com.dalrivio.backgroundAnalysis;

import com.dalrivio.alignment.AlignmentTask;
import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;
import com.dalrivio.deepSky.BusyStateSwitcher;
import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.deepSky.RgbSliderPanel;
import com.dalrivio.imageSavers.ImageSaverWorker;
import com.dalrivio.myProgressMonitor.ProgressDialog;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;

/**
 * Panel handling the two save-normalized-frames actions; it copies the current GUI settings into
 * its own fields, then hands itself to a NormalizedFrameSaver.
 */
public class NormalizedFramesSavePanel extends javax.swing.JPanel implements ActionListener, PropertyChangeListener {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * variables for saving normalized lights to a local directory
	 */
	ProgressDialog progressMonitor;
	String normalizeMethod;
	String scaleMethod;
	boolean neutralizeBackground;
	String rejectionMethod;
	boolean saveResult;
	boolean lightsAvailable;
	boolean allLightsNormalized;
	
	double firstSliderValue = 1;
	double secondSliderValue = 1;
	double thirdSliderValue = 1;
	
	boolean firstOptionEnabled;
	boolean secondOptionEnabled;
	String firstComboChoice;
	String secondComboChoice;
	boolean thirdOptionEnabled;
	boolean fourthOptionEnabled;
	boolean fifthOptionEnabled;
	double firstNumericChoice;
	boolean sixthOptionEnabled;
	double secondNumericChoice;
	boolean seventhOptionEnabled;
	double thirdNumericChoice;
	
	boolean resetFlagOne = false;
	boolean resetFlagTwo = false;
	
	double scale;
	double weight = 1;
	
	String alignmentFile;
	
	String compositionMode;
	String interpolationMethod;
	
	boolean applyRegistration;
	
	private NormalizedFrameSaver saveTask;
	
	String projection;
	
	/**
	 * Static, so the save directory and its flag are shared by every instance of this panel.
	 */
	public static boolean hasSaveDirectory;
	public static File saveDirectory;
	
	/**
   * invoked when task's progress property changes
   */
	@Override
	public void propertyChange(final PropertyChangeEvent evt) {

		// set value on progress bar when progress property is triggered
		if ("progress" == evt.getPropertyName()) {

			// isolate the progress value
			int progress = (Integer) evt.getNewValue();
			progressMonitor.setProgress(progress);

			// create text to show in the text area of the progressMonitor
			// dialog
			String message = String.format("Completed %d%% \n", progress);
			// For a progress of 42 the note reads "Completed 42%".
			progressMonitor.setStatus(message);
			Object messages = null;

			// if progressMonitor is cancelled, cancel the task; if the task is done,
			// close the progressMonitor
			if (progressMonitor.isCancelled() || saveTask.isDone()) {

				// Cancellation is checked first, so a cancelled dialog cancels the task; the
				// dialog is closed only when it was not cancelled and the task is done.
				if (progressMonitor.isCancelled()) {
					saveTask.cancel(true);

				} else if (saveTask.isDone()) {
					progressMonitor.close();
				}
			}
		}
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		
		if ("setSaveNormalisedLightsDirectory".equals(e.getActionCommand())) {

			// user sets the save normalized lights directory
			Object[] returnedObjects = ImageSaverWorker.chooseSaveDirectory("saveNormalizedFramesSource");
			// The chooser returns two elements: index 0 the chosen File, index 1 a boolean kept in
			// hasSaveDirectory.
			saveDirectory = (File) returnedObjects[0];
			hasSaveDirectory = (boolean) returnedObjects[1];
			
			// The tooltip changes only when the returned flag is false and a directory came back.
			if (!hasSaveDirectory && saveDirectory != null) {
				
				// set the new current tooltip text
				AstroPixelProcessor.normalizedFramesDirectoryButton.setToolTipText("<html>\r\n"
						+"<table cellpadding=\"20\">\r\n<tr> \r\n<td width=\"500\" bgcolor=\"#404040\"> "
						+" \r\n<font color=\"ccffff\">\r\nCurrent Save Directory:<br><br>"
						+"<b>"+saveDirectory+"</b>"
						+"<br><br>Click this button to choose where to save the normalized frames."
						+"<br><br>\r\n</font>\r\n</td> \r\n</tr>\r\n</table>\r\n</html>");
			}
		}
		
		// call local class to save normalized lights to a local directory
		if ("saveNormalisedLights".equals(e.getActionCommand())) {
			
			MainWindow.setStatus(
					new String("5) NORMALIZE : save normalized frames"));

			// fade out imagery
			MainWindow.resetViewer();
			
			// disable every button or GUI component that could be manipulated by the user during saving normalized lights to file
			saveResult = BusyStateSwitcher.setBusyState(false, false, false, true, true);

			MainWindow.refreshInterface();

			// Casting before dividing keeps the fraction: a slider value of 1500 becomes 1.5.
			firstSliderValue = (double) RgbSliderPanel.redSlider.getValue() / 1000;
			secondSliderValue = (double) RgbSliderPanel.greenSlider.getValue() / 1000;
			thirdSliderValue = (double) RgbSliderPanel.blueSlider.getValue() / 1000;
			
			if (AstroPixelProcessor.cameraWhiteBalanceBox.isSelected()) {
				
				firstOptionEnabled = true;
				
			} else firstOptionEnabled = false;
			
			if (AstroPixelProcessor.secondOptionCheckBox.isSelected()) {
				
				secondOptionEnabled = true;
				
			} else secondOptionEnabled = false;
			
			firstComboChoice = AstroPixelProcessor.demosaicComboBox.getItemAt(AstroPixelProcessor.demosaicComboBox.getSelectedIndex());
			secondComboChoice = AstroPixelProcessor.cfaPatternComboBox.getItemAt(AstroPixelProcessor.cfaPatternComboBox.getSelectedIndex());
			
			fifthOptionEnabled = false;
			if (AstroPixelProcessor.fifthOptionCheckBox.isSelected()) {
				
				fifthOptionEnabled = true;
				
			}
			
			// The item is cast to Double, so this combo box must hold Double items or a
			// ClassCastException is thrown.
			firstNumericChoice = AstroPixelProcessor.coldColumnKappaComboBox.getItemAt(AstroPixelProcessor.coldColumnKappaComboBox.getSelectedIndex());
			
			sixthOptionEnabled = false;
			
			if (AstroPixelProcessor.sixthOptionCheckBox.isSelected()) {
				
				sixthOptionEnabled = true;
				
			}
			
			secondNumericChoice = AstroPixelProcessor.hotColumnKappaComboBox.getItemAt(AstroPixelProcessor.hotColumnKappaComboBox.getSelectedIndex());
			
			seventhOptionEnabled = false;
			
			if (AstroPixelProcessor.seventhOptionCheckBox.isSelected()) {
				
				seventhOptionEnabled = true;
				
			}
			
			thirdNumericChoice= AstroPixelProcessor.hotPixelCorrectionKappaComboBox.getItemAt(AstroPixelProcessor.hotPixelCorrectionKappaComboBox.getSelectedIndex());
			
			fourthOptionEnabled = false;
			
			if (AstroPixelProcessor.adaptivePedestalCheckBox.isSelected()) {
				
				fourthOptionEnabled = true;
				
			} else fourthOptionEnabled = false;
			
			if (AstroPixelProcessor.forceCfaBox.isSelected()) {
				
				thirdOptionEnabled = true;
				
			} else thirdOptionEnabled = false;
			
			// The composition mode is always the first entry, whatever else is selected.
			compositionMode = AstroPixelProcessor.compositionModes[0];
			String interpolationType = AstroPixelProcessor.normalizedInterpolationComboBox.getItemAt(AstroPixelProcessor.normalizedInterpolationComboBox.getSelectedIndex());
			
			String distorted = "";
			
			if (AstroPixelProcessor.interpolationSuffixCheckBox.isSelected()) {
				
				distorted = "-NUOS";
				
			}
			
			// The first two interpolation methods keep their plain names; any other gets "-NUOS"
			// appended when the suffix box is ticked, e.g. method M becomes "M-NUOS".
			if (interpolationType.equals(AstroPixelProcessor.resamplingFilterNames[0]) |
					interpolationType.equals(AstroPixelProcessor.resamplingFilterNames[1])) {
				
				interpolationMethod = interpolationType;
				
			} else interpolationMethod = interpolationType+distorted;

			// The cached composition is cleared at the start of every save run.
			AlignmentTask.cachedComposition = null;
			
			// The item is unboxed as a float and widened into the double field, so 2.0f becomes
			// 2.0.
			scale = (float) AstroPixelProcessor.normalizedScaleComboBox.getItemAt(AstroPixelProcessor.normalizedScaleComboBox.getSelectedIndex());
    
			// Reset flags and the alignment file are cleared on each run so values from a previous
			// run do not carry over.
			resetFlagTwo = false;
			resetFlagOne = false;
			alignmentFile = null;

			projection = AstroPixelProcessor.projectionComboBox.getItemAt(AstroPixelProcessor.projectionComboBox.getSelectedIndex());
			
			if (AstroPixelProcessor.applyRegistrationCheckBox.isSelected()) {

				applyRegistration = true;

			} else applyRegistration = false;
			
			normalizeMethod = AstroPixelProcessor.normalizationMethodComboBox.getItemAt(AstroPixelProcessor.normalizationMethodComboBox.getSelectedIndex());
			scaleMethod = AstroPixelProcessor.scaleMethodComboBox.getItemAt(AstroPixelProcessor.scaleMethodComboBox.getSelectedIndex());
			rejectionMethod = AstroPixelProcessor.rejectionMethodComboBox.getItemAt(AstroPixelProcessor.rejectionMethodComboBox.getSelectedIndex());
			
			if (AstroPixelProcessor.neutralizeBackgroundCheckBox.isSelected()) {
				
				neutralizeBackground = true;
				
			} else neutralizeBackground = false;
			
			// The dialog is created before the directory and lights checks, so it exists by the
			// time propertyChange reads it.
			progressMonitor = new ProgressDialog(AstroPixelProcessor.mainFrame,
					"5) NORMALIZE: Saving normalized lights...",
					"5) NORMALIZE: Saving normalized lights...", true,
					AstroPixelProcessor.progressIcon);
			
			// When a directory is already set, the chooser is shown again and both saveDirectory
			// and the flag are overwritten.
			if (hasSaveDirectory == true) {

				Object[] returnedObjects = ImageSaverWorker.chooseSaveDirectory("saveNormalizedFramesSource");
				saveDirectory = (File) returnedObjects[0];
				hasSaveDirectory = (boolean) returnedObjects[1];

				if (!hasSaveDirectory && saveDirectory != null) {

					// set the new current tooltip text
					AstroPixelProcessor.normalizedFramesDirectoryButton.setToolTipText("<html>\r\n"
							+"<table cellpadding=\"20\">\r\n<tr> \r\n<td width=\"500\" bgcolor=\"#404040\"> "
							+" \r\n<font color=\"ccffff\">\r\nCurrent Save Directory:<br><br>"
							+"<b>"+saveDirectory+"</b>"
							+"<br><br>Click this button to choose where to save the normalized frames."
							+"<br><br>\r\n</font>\r\n</td> \r\n</tr>\r\n</table>\r\n</html>");
				}
			}

			// A null frame table leaves lightsAvailable false without showing any warning.
			if (MainWindow.frameTable == null) {

				lightsAvailable = false;

			} else {

				// Array clone is shallow: the outer array is copied, but each row array is still
				// shared with frameTableData.
				Object[][] localLightsData = MainWindow.frameTable.clone();

				allLightsNormalized = true;
				lightsAvailable = false;

				// A row counts only if its type text in column 1 contains the first frame type and
				// its flag in column 0 is true; any such row lacking " NORM" clears
				// allLightsNormalized.
				for (int i = 0; i < localLightsData.length; i++) {

					if (((String) localLightsData[i][1]).contains(AstroPixelProcessor.frameTypes[0])) {

						if ((boolean) localLightsData[i][0] == true) {
							
							lightsAvailable = true;

							if (!((String) localLightsData[i][1]).contains(" NORM")) {

								allLightsNormalized = false;
							}
						}
					}
				}

				// With no counted lights, allLightsNormalized stays true, so only this warning
				// appears, never both.
				if (lightsAvailable == false) {

					JTextArea area = new JTextArea();
					area.setEditable(false);
					area.setFont(AstroPixelProcessor.textFont);
					area.setBackground(Color.DARK_GRAY);
					area.setForeground(new Color(204,255,255));

					area.append(System.lineSeparator() + System.lineSeparator());
					area.append("No light frames are available, so I can't save any normalized frames");
					area.append(System.lineSeparator() + System.lineSeparator());

					JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame, area, "No lights available",
							JOptionPane.WARNING_MESSAGE,
							AstroPixelProcessor.dialogIcon);

					area = null;
					localLightsData = null;
				}

				if (allLightsNormalized == false) {

					JTextArea area = new JTextArea();
					area.setEditable(false);
					area.setFont(AstroPixelProcessor.textFont);
					area.setBackground(Color.DARK_GRAY);
					area.setForeground(new Color(204,255,255));

					area.append(System.lineSeparator() + System.lineSeparator());
					area.append(
							"Please normalize all light frames before saving the normalized frames");
					area.append(System.lineSeparator() + System.lineSeparator());

					JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame, area, "Normalize all lights",
							JOptionPane.WARNING_MESSAGE,
							AstroPixelProcessor.dialogIcon);

					area = null;
					localLightsData = null;
				}
				localLightsData = null;
			}

			ConsolePanel.writeLine("5) NORMALIZE: saving normalized frames " + "with settings:"
					+ System.lineSeparator()

					+ "5) NORMALIZE: saving normalized frames: apply registration parameters: "
					+ applyRegistration + System.lineSeparator()

					+ "5) NORMALIZE: saving normalized frames: compostion mode: " + compositionMode
					+ System.lineSeparator()

					+ "5) NORMALIZE: saving normalized frames: interpolation method: "
					+ interpolationMethod + System.lineSeparator()

					+ "5) NORMALIZE: saving normalized frames: scale: " + scale + System.lineSeparator()
					
					+ "5) NORMALIZE: saving normalized frames: projection: " + projection + System.lineSeparator()
					
					+ "5) NORMALIZE: saving normalized frames: normalize method: "+normalizeMethod+System.lineSeparator()
					
					+ "5) NORMALIZE: saving normalized frames: scale method: "+scaleMethod+System.lineSeparator()
					
					+ "5) NORMALIZE: saving normalized frames: neutralize background: "+neutralizeBackground);

			// The task gets this panel, and the listener is registered before submission, so no
			// progress event can fire unheard.
			saveTask = new NormalizedFrameSaver(this);

			saveTask.addPropertyChangeListener(this);

			// execute the task to save normalized lights
			AstroPixelProcessor.primaryExecutor.submit((Runnable) saveTask);
		}
		
	}

}
