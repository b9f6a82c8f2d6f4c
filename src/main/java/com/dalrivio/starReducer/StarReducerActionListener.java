/*
 * Handles the "starReduce" action: decides whether to reuse the image currently held by the
 * preview filter or to pick a file, makes sure a working directory is set, then starts a
 * StarReducerTask. The import path passes the preview frames and no file; the other path posts
 * FrameChooserTask to the event queue, which passes a file and no frames. Other action commands
 * are ignored.
 */
package com.dalrivio.starReducer;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.deepSky.BusyStateSwitcher;
import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.previewFilter.PreviewFilter;
import com.dalrivio.starAnalysis.StarFieldAnalyzer;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

public class StarReducerActionListener implements ActionListener {
	
	private static final String lowerNoiseThresholdString = "lower noise threshold!!!";
	
	/**
	 * Static, so the choice is shared by every instance; each starReduce action sets it in every
	 * branch before it is read.
	 */
	private static boolean importCurrent;
	/**
	 * Holds the preview's imageData array itself, not a copy, when the user chooses to import.
	 */
	Object[] importedFrames;
	StarReducerImageLoader workingFrame;
	Object[] fallbackFrames;
	Object[] frames;
	StarFieldAnalyzer analysis;
	
	
	boolean analysisComplete;
	boolean analysisPending;
	
	JToggleButton toggleButton;
	JLabel statusLabel;
	JButton startButton, stopButton, browseButton;
	JProgressBar progressBar;
	JButton resetButton;
	
	JSlider strengthSlider, radiusSlider, thresholdSlider, iterationSlider, smoothingSlider;
	JCheckBox linearCheckBox;
	
	File selectedFile;
	
	private static final Logger logger = Logger.getLogger(StarReducerActionListener.class.getName());
		
	@Override
	public void actionPerformed(ActionEvent action) {
		String actionString = action.getActionCommand();
		if("starReduce".equals(actionString)) {
			
			// The import question is asked only when the preview holds an image; Cancel or closing
			// the dialog ends the action with nothing started.
			if(PreviewFilter.imageData != null) {
				JTextArea infoLabel = new JTextArea();
				infoLabel.setEditable(false);
				infoLabel.setFont(AstroPixelProcessor.dialogFont);
				infoLabel.setBackground(Color.DARK_GRAY);
				infoLabel.setForeground(new Color(204, 255, 255));
				infoLabel.append(System.lineSeparator() + System.lineSeparator());
				infoLabel.append("Do you want to import the current image into the star reducer tool?");
				infoLabel.append(System.lineSeparator() + System.lineSeparator());
				int answer = JOptionPane.showConfirmDialog(AstroPixelProcessor.mainFrame, infoLabel, "Import current image into the star reducer tool?", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, AstroPixelProcessor.dialogIcon);
				infoLabel = null;
				if(answer == JOptionPane.YES_OPTION) {
					importCurrent = true;
					importedFrames = PreviewFilter.imageData;
				} else if(answer == JOptionPane.NO_OPTION) {
					importCurrent = false;
				} else if(answer == JOptionPane.CANCEL_OPTION || answer == JOptionPane.CLOSED_OPTION) {
					importCurrent = false;
					return;
				}
			}
			else importCurrent = false;
			
			MainWindow.updateWorkDirectoryLabel();
			MainWindow.checkWorkingDirectory();
			if(!MainWindow.workDirectorySet){
				JTextArea infoLabel = new JTextArea();
				infoLabel.setEditable(false);
				infoLabel.setFont(AstroPixelProcessor.dialogFont);
				infoLabel.setBackground(Color.DARK_GRAY);
				infoLabel.setForeground(new Color(204, 255, 255));
				infoLabel.append(System.lineSeparator());
				infoLabel.append("Please choose a working directory");
				infoLabel.append(System.lineSeparator());
				infoLabel.append(System.lineSeparator());
				infoLabel.append("APP will save temporary files and results in this directory");
				infoLabel.append(System.lineSeparator());
				infoLabel.append(System.lineSeparator());
				JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame, infoLabel, "Choose a working directory", JOptionPane.PLAIN_MESSAGE, AstroPixelProcessor.dialogIcon);
				infoLabel = null;

				// The button is enabled just for doClick, since a disabled button's model ignores
				// the press and no listeners would fire; doClick runs them before returning, so
				// the flag is read again afterwards and the action stops if it is still unset.
				AstroPixelProcessor.workingDirectoryButton.setEnabled(true);
				AstroPixelProcessor.workingDirectoryButton.doClick();
				AstroPixelProcessor.workingDirectoryButton.setEnabled(false);

				if(!MainWindow.workDirectorySet) return;
			}
	        
			// The import path switches the busy state at once and runs the task with the preview
			// frames; the file path posts the chooser to run later on the event thread, so this
			// handler returns first.
			if(importCurrent) {
				BusyStateSwitcher.setBusyState(false,  true,  true,  true,  false);
				final StarReducerTask task;
				task = new StarReducerTask(this, null, importedFrames);
				task.execute();
			} else {
				SwingUtilities.invokeLater(new FrameChooserTask(this));
			}
		}
	}
}
