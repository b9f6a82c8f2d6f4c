package com.dalrivio.astropixelprocessor;

import static com.dalrivio.astropixelprocessor.AstroPixelProcessor.adaptivePedestalCheckBox;
import static com.dalrivio.astropixelprocessor.AstroPixelProcessor.dialogFont;
import static com.dalrivio.astropixelprocessor.AstroPixelProcessor.dialogIcon;
import static com.dalrivio.astropixelprocessor.AstroPixelProcessor.primaryExecutor;
import static com.dalrivio.astropixelprocessor.AstroPixelProcessor.mainFrame;
import static com.dalrivio.astropixelprocessor.AstroPixelProcessor.frameTypes;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Objects;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;

import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.frameDetails.FrameListUpdater;

/**
* handles a click on the adaptive pedestal checkbox
*       if frames have been normalized already, we prompt for confirmation that the user wants to redo normalization,
*       otherwise the checkbox change is undone
* 
*/
class RedoNormalizeListener implements ActionListener { 

	@SuppressWarnings("unused")
	RedoNormalizeListener(AstroPixelProcessor astroPixelProcessor) {
		Objects.requireNonNull(astroPixelProcessor);
	}


	/**
	 * Acts only when a frame table exists and holds both a normalized frame and a frame whose
	 * column 1 contains frameTypes[8] or frameTypes[9]. In every other case the checkbox change stays
	 * as clicked and no prompt appears.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {

		if(MainWindow.frameTable != null) {

			boolean checked=false;
			boolean checkedB=false;

			/* look for a normalized frame */
			for(int i=0; i<MainWindow.frameTable.length; i++) {
				// Column 1 is cast to String, so every row must hold a String there. A frame
				// counts as normalized when that text contains both frameTypes[0] and " NORM".
				if( (((String)MainWindow.frameTable[i][1]).contains(frameTypes[0])) && 
					(((String)MainWindow.frameTable[i][1]).contains(" NORM")) ) {
					checked=true;
					break;
				}
			}

			for(int i=0; i<MainWindow.frameTable.length; i++) {
				if( ((String)MainWindow.frameTable[i][1]).contains(frameTypes[8]) || ((String)MainWindow.frameTable[i][1]).contains(frameTypes[9]) ) {
					checkedB=true;
					break;
				}
			}

			if(checked && checkedB) {

				/* show prompt */
				JTextArea promptArea= new JTextArea();

				promptArea.setEditable(false);
				promptArea.setFont(dialogFont);
				promptArea.setBackground(Color.DARK_GRAY);
				promptArea.setForeground(new Color(204, 255, 255));

				promptArea.append(System.lineSeparator());
				promptArea.append("Redo 5)NORMALIZE?"+System.lineSeparator()+System.lineSeparator());
				promptArea.append("If you enable/disable the adaptive pedestal when "+System.lineSeparator());
				promptArea.append("5)NORMALIZE has been done, you will need to "+System.lineSeparator());
				promptArea.append("redo normalization of all frames as well.");
				promptArea.append(System.lineSeparator()+System.lineSeparator());

				if(adaptivePedestalCheckBox.isSelected()) {
					promptArea.append("Are you sure that you wan to enable the adaptive pedestal?"+System.lineSeparator());
				} else {
					promptArea.append("Are you sure that you want to disable the adaptive pedestal?"+System.lineSeparator());
				}

				// Only Yes (0) resets and restarts. No (1) and closing the dialog (-1) both undo
				// the checkbox change.
				int enableNorm = JOptionPane.showConfirmDialog(mainFrame, promptArea , "Redo 5)NORMALIZE?", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, dialogIcon);

				if( enableNorm == 0 ) {
					/* reset the normalization results */
					MainWindow.normalizationResults=null;

					if(MainWindow.frameTable != null) {
						for(int i=0; i<MainWindow.frameTable.length; i++) {
							// Columns 7 to 10 of every row are blanked with "-" before the worker
							// starts.
							MainWindow.frameTable[i][7]="-";
							MainWindow.frameTable[i][8]="-";
							MainWindow.frameTable[i][9]="-";
							MainWindow.frameTable[i][10]="-";
						}
					}

					/* build parameters for the processing worker */
					boolean  reenable=true;
					File[]   listFile = null;
					String   selectedPath=null;
					boolean stopProcess=false;
					boolean normalize=false;
					boolean analyseStars=true;
					boolean lowDisk = false;
					String[] statusFile = null;
					boolean resumeProcessing=false;
					

					/* start the processing worker */
					FrameListUpdater thread = new FrameListUpdater(reenable, listFile, selectedPath, stopProcess, 
						normalize, analyseStars, lowDisk, statusFile, null, resumeProcessing);
					// The worker listens to its own property changes and runs on the shared
					// executor, not on the event thread.
					thread.addPropertyChangeListener(thread);
					primaryExecutor.submit(thread);

				} else {
					/* undo the checkbox change and return */
					if(adaptivePedestalCheckBox.isSelected()) { 
						adaptivePedestalCheckBox.setSelected(false);
					} else {
						adaptivePedestalCheckBox.setSelected(true);
					}
				}
			}
		}
	}
}
