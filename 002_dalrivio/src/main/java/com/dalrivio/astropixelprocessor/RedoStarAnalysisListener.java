package com.dalrivio.astropixelprocessor;

import static com.dalrivio.astropixelprocessor.AstroPixelProcessor.dependentControl;
import static com.dalrivio.astropixelprocessor.AstroPixelProcessor.dialogFont;
import static com.dalrivio.astropixelprocessor.AstroPixelProcessor.dialogIcon;
import static com.dalrivio.astropixelprocessor.AstroPixelProcessor.primaryExecutor;
import static com.dalrivio.astropixelprocessor.AstroPixelProcessor.fovLabel;
import static com.dalrivio.astropixelprocessor.AstroPixelProcessor.mainFrame;
import static com.dalrivio.astropixelprocessor.AstroPixelProcessor.pixelFormat;
import static com.dalrivio.astropixelprocessor.AstroPixelProcessor.starAnalysisBox;
import static com.dalrivio.astropixelprocessor.AstroPixelProcessor.starControls;
import static com.dalrivio.astropixelprocessor.AstroPixelProcessor.starSettingA;
import static com.dalrivio.astropixelprocessor.AstroPixelProcessor.starSettingB;

import java.awt.Color;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Objects;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;

import com.dalrivio.deepSky.DeepSkyState;
import com.dalrivio.frameDetails.FrameProcessingWorker;

/**
* handles a click on the star analysis checkbox
* 
*/
class RedoStarAnalysisListener implements ActionListener {

	@SuppressWarnings("unused")
	RedoStarAnalysisListener(AstroPixelProcessor astroPixelProcessor) {
		Objects.requireNonNull(astroPixelProcessor);
	}


	/**
	 * Without star analysis results the change applies at once and only the dependent controls are
	 * toggled. With results the user has to confirm. Yes drops the results and restarts
	 * processing, and No flips the box back. Closing the dialog (-1) keeps both the new box state
	 * and the old results.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {

		if( (DeepSkyState.analysisTable == null) ) {

			// A selected box disables the two star settings and starControls; clearing the box
			// enables them.
			if(starAnalysisBox.isSelected()) {
				/* toggle the dependent star settings */
				starSettingA.setEnabled(false);
				starSettingB.setEnabled(false);

				starControls.setEnabled(false);

			} else {

				starSettingA.setEnabled(true);
				starSettingB.setEnabled(true);

				starControls.setEnabled(true);
			}

			// dependentControl is enabled only when starControls is both enabled and selected.
			if( starControls.isEnabled() ) {
				dependentControl.setEnabled(starControls.isSelected());
			} else {
				dependentControl.setEnabled(false);
			}

		} else {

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

			if(reprocessConfirmation == 0) {

				/* if here, then restart processing at star analysis */
				DeepSkyState.analysisTable = null;
				DeepSkyState.selectedPath = null;
				fovLabel.setText("FOV ["+pixelFormat.format(0L)+","+pixelFormat.format(0L)+"] pixels");
				DeepSkyState.stackPath = null;

				if(starAnalysisBox.isSelected()) {
					/* toggle the dependent star settings */
					starSettingA.setEnabled(false);
					starSettingB.setEnabled(false);

					starControls.setEnabled(false);

				} else {

					starSettingA.setEnabled(true);
					starSettingB.setEnabled(true);

					starControls.setEnabled(true);

				}

				if( starControls.isEnabled() ) {
					dependentControl.setEnabled(starControls.isSelected());
				} else {
					dependentControl.setEnabled(false);
				}

				if(DeepSkyState.frameTable != null) {
					for(int i=0; i<DeepSkyState.frameTable.length; i++) {
					 	/* reset the per-frame processing data */
						DeepSkyState.frameTable[i][6]="-";
						DeepSkyState.frameTable[i][7]="-";
						DeepSkyState.frameTable[i][8]="-";
						DeepSkyState.frameTable[i][9]="-";
						DeepSkyState.frameTable[i][10]="-";
						DeepSkyState.frameTable[i][11]="-";
						DeepSkyState.frameTable[i][12]="-";
						DeepSkyState.frameTable[i][13]="-";
						DeepSkyState.frameTable[i][14]="-";
					}
				}


				/* build parameters for the processing worker */
				boolean  reenable=false;
				String   listFile = null;
				String   selectedPath=null;
				boolean stopProcess=false;
				boolean normalize=false;
				boolean analyseStars=false;
				boolean lowDisk = false;
				String  statusFile = null;
				boolean resumeProcessing=false;
				

				/* start the processing worker */
				FrameProcessingWorker thread = new FrameProcessingWorker(reenable, listFile, selectedPath, stopProcess, 
					normalize, analyseStars, lowDisk, statusFile, null, resumeProcessing);
				// The worker listens to its own property changes and runs on the shared executor.
				thread.addPropertyChangeListener(thread);
				executor.submit(thread);

			} else if (reprocessConfirmation == 1) {

				/* undo the checkbox change and return */
				if(starAnalysisBox.isSelected()) { 
					starAnalysisBox.setSelected(false);
				} else {
					starAnalysisBox.setSelected(true);
				}
			}
		} 
	}
}
