/*
 * Reacts to the skip-star-analysis checkbox. Before any star results exist, a click only enables
 * or disables the dependent star settings. Once results exist, it asks whether to redo star
 * analysis. Yes drops star, registration and normalization results, blanks the per-frame result
 * columns and submits a FrameListUpdater to primaryExecutor, while No flips the checkbox back.
 * Both paths that change the settings apply the same enable rules for the dependent controls.
 */
package com.dalrivio.astropixelprocessor;

import static com.dalrivio.astropixelprocessor.AstroPixelProcessor.maximumStarTargetComboBox;
import static com.dalrivio.astropixelprocessor.AstroPixelProcessor.dialogFont;
import static com.dalrivio.astropixelprocessor.AstroPixelProcessor.dialogIcon;
import static com.dalrivio.astropixelprocessor.AstroPixelProcessor.primaryExecutor;
import static com.dalrivio.astropixelprocessor.AstroPixelProcessor.fovLabel;
import static com.dalrivio.astropixelprocessor.AstroPixelProcessor.mainFrame;
import static com.dalrivio.astropixelprocessor.AstroPixelProcessor.pixelFormat;
import static com.dalrivio.astropixelprocessor.AstroPixelProcessor.skipStarAnalysisCheckBox;
import static com.dalrivio.astropixelprocessor.AstroPixelProcessor.automaticStarsTargetCheckBox;
import static com.dalrivio.astropixelprocessor.AstroPixelProcessor.cosmicRayReducerCheckBox;
import static com.dalrivio.astropixelprocessor.AstroPixelProcessor.lowerLimitAreaSizeComboBox;

import java.awt.Color;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Objects;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;

import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.frameDetails.FrameListUpdater;

/**
* handles a click on the star analysis checkbox
* 
*/
class RedoStarAnalysisListener implements ActionListener {

	/**
	 * Only a null check on the argument; nothing is kept.
	 */
	@SuppressWarnings("unused")
	RedoStarAnalysisListener(AstroPixelProcessor astroPixelProcessor) {
		Objects.requireNonNull(astroPixelProcessor);
	}


	@Override
	public void actionPerformed(ActionEvent e) {

		// Null starResults means there are no star results to lose, so no prompt is shown.
		if( (MainWindow.starResults == null) ) {

			// A selected box disables the two star settings and automaticStarsTargetCheckBox; clearing the box
			// enables them.
			if(skipStarAnalysisCheckBox.isSelected()) {
				/* toggle the dependent star settings */
				cosmicRayReducerCheckBox.setEnabled(false);
				lowerLimitAreaSizeComboBox.setEnabled(false);

				automaticStarsTargetCheckBox.setEnabled(false);

			} else {

				cosmicRayReducerCheckBox.setEnabled(true);
				lowerLimitAreaSizeComboBox.setEnabled(true);

				automaticStarsTargetCheckBox.setEnabled(true);
			}

			// maximumStarTargetComboBox is enabled only when automaticStarsTargetCheckBox is both enabled and selected.
			if( automaticStarsTargetCheckBox.isEnabled() ) {
				// For example, with skip unchecked and automatic target checked, the maximum
				// target combo is enabled; unchecking automatic target, or checking skip, disables
				// it.
				maximumStarTargetComboBox.setEnabled(automaticStarsTargetCheckBox.isSelected());
			} else {
				maximumStarTargetComboBox.setEnabled(false);
			}

		} else {

			// The question doubles as the dialog title.
			String prompt = "Do you want to redo 3) ANALYSE STARS?";

			JTextArea analysisRerunPrompt = new JTextArea();
			analysisRerunPrompt.setMargin(new Insets(5, 5, 5, 5));
			analysisRerunPrompt.setEditable(false);
			analysisRerunPrompt.setFont(dialogFont);
			analysisRerunPrompt.setBackground(Color.DARK_GRAY);
			analysisRerunPrompt.setForeground(new Color(204, 255, 255));

			analysisRerunPrompt.append("Do you want to redo 3) ANALYSE STARS?"+System.lineSeparator()+System.lineSeparator());
			analysisRerunPrompt.append("By enabling/disabling star analysis, you will need to " +
						   "restart processing at step 3)."+System.lineSeparator());
			analysisRerunPrompt.append("So all results from 3) ANALYSE STARS, 4) REGISTER and 5) NORMALIZE will be lost if " +
						   "you confirm with Yes."+System.lineSeparator()+System.lineSeparator());
			analysisRerunPrompt.append("If you don't want to redo 3) ANALYSE STARS, please click on No.");

			int reprocessConfirmation=JOptionPane.showConfirmDialog(mainFrame, analysisRerunPrompt , prompt , JOptionPane.YES_NO_OPTION,  JOptionPane.QUESTION_MESSAGE, dialogIcon);

			analysisRerunPrompt=null;

			// Closing the dialog returns CLOSED_OPTION, which matches neither branch below, so the
			// checkbox keeps its new state and no result is dropped.
			if(reprocessConfirmation == JOptionPane.YES_OPTION) {

				/* if here, then restart processing at star analysis */
				MainWindow.starResults = null;
				// Registration and normalization results go with the star results, and the FOV
				// label returns to zero by zero.
				MainWindow.registrationTarget = null;
				fovLabel.setText("FOV ["+pixelFormat.format(0L)+","+pixelFormat.format(0L)+"] pixels");
				MainWindow.normalizationResults = null;

				// These are the same enable rules as in the no-results branch, applied after the
				// results are dropped.
				if(skipStarAnalysisCheckBox.isSelected()) {
					/* toggle the dependent star settings */
					cosmicRayReducerCheckBox.setEnabled(false);
					lowerLimitAreaSizeComboBox.setEnabled(false);

					automaticStarsTargetCheckBox.setEnabled(false);

				} else {

					cosmicRayReducerCheckBox.setEnabled(true);
					lowerLimitAreaSizeComboBox.setEnabled(true);

					automaticStarsTargetCheckBox.setEnabled(true);

				}

				if( automaticStarsTargetCheckBox.isEnabled() ) {
					maximumStarTargetComboBox.setEnabled(automaticStarsTargetCheckBox.isSelected());
				} else {
					maximumStarTargetComboBox.setEnabled(false);
				}

				if(MainWindow.frameTable != null) {
					// Columns 6 through 14, nine per row, are set to "-", a wider range than the 7
					// to 10 that the normalization redo blanks.
					for(int i=0; i<MainWindow.frameTable.length; i++) {
					 	/* reset the per-frame processing data */
						MainWindow.frameTable[i][6]="-";
						MainWindow.frameTable[i][7]="-";
						MainWindow.frameTable[i][8]="-";
						MainWindow.frameTable[i][9]="-";
						MainWindow.frameTable[i][10]="-";
						MainWindow.frameTable[i][11]="-";
						MainWindow.frameTable[i][12]="-";
						MainWindow.frameTable[i][13]="-";
						MainWindow.frameTable[i][14]="-";
					}
				}


				/* build parameters for the processing worker */
				boolean  reenable=false;
				// These values are passed by position to FrameListUpdater; unlike the
				// normalization redo, reenable and analyseStars are both false here.
				File[]   listFile = null;
				String   selectedPath=null;
				boolean stopProcess=false;
				boolean normalize=false;
				boolean analyseStars=false;
				boolean lowDisk = false;
				String[] statusFile = null;
				boolean resumeProcessing=false;
				

				/* start the processing worker */
				FrameListUpdater thread = new FrameListUpdater(reenable, listFile, selectedPath, stopProcess, 
					normalize, analyseStars, lowDisk, statusFile, null, resumeProcessing);
				// The worker is registered as its own listener before it is submitted, so the
				// listener is attached before the executor can start it.
				thread.addPropertyChangeListener(thread);
				primaryExecutor.submit(thread);

			} else if (reprocessConfirmation == JOptionPane.NO_OPTION) {

				/* undo the checkbox change and return */
				if(skipStarAnalysisCheckBox.isSelected()) { 
					// The click already flipped the box, so setting the opposite of its current
					// state restores it: a box that was clear and became checked is cleared again.
					skipStarAnalysisCheckBox.setSelected(false);
				} else {
					skipStarAnalysisCheckBox.setSelected(true);
				}
			}
		} 
	}
}
