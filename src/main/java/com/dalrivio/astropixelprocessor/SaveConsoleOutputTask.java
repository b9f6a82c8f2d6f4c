/*
 * Asks the user for a directory and writes the given console text there through a fresh
 * ConsoleLogWriter, then reports success or an IOException in a dialog. It is queued on the event
 * thread by the console's save button. It remembers the chosen directory in
 * MainWindow.consoleOutputDirectory and counts successful saves in the panel's saveCount.
 */
package com.dalrivio.astropixelprocessor;

import com.dalrivio.deepSky.BusyStateSwitcher;
import com.dalrivio.deepSky.MainWindow;

import com.dalrivio.exceptionHandlers.WarningDialog;
import com.dalrivio.fileChoosers.FileChooserDialog;
import com.dalrivio.fileio.ConsoleLogWriter;

import java.io.File;
import java.io.IOException;
import java.util.Objects;

/**
 * Saves the console output to disk.
 */
class SaveConsoleOutputTask implements Runnable {

	/**
	 * A snapshot taken when the button was pressed, so output written afterwards is not included.
	 */
	final String consoleText;
	final ConsolePanel console;
	
	 SaveConsoleOutputTask(ConsolePanel console, String consoleText) {
		this.consoleText = consoleText;
		this.console = Objects.requireNonNull(console);
	}
	
	@Override
	public void run() {
		File[] chosenFiles = null;
		FileChooserDialog fb = new FileChooserDialog("Astro Pixel Processor - please select the directory for the console output file", "DirectoryChooser", true, false, false, true, true, false);
		chosenFiles = fb.chooseFiles(); 
		// Cancelling, an empty selection or a null first entry skips the save. Only the first
		// chosen entry is used.
		if (chosenFiles != null)
			if (chosenFiles.length > 0)
				if (chosenFiles[0] != null) {
					try {
						
						// Replaces the panel's writer, so continuous logging afterwards also goes
						// through this new instance.
						console.logWriter = new ConsoleLogWriter();
						console.logWriter.saveLog(consoleText, chosenFiles[0].getAbsoluteFile(), console.saveCount, "-dump-");
						MainWindow.consoleOutputDirectory = chosenFiles[0].getAbsoluteFile();
						WarningDialog warningDialog = new WarningDialog();
						warningDialog.showTextWarning("Log saved successfully", "\nThe console output was saved successfully.\n");
						// Increased only after a successful save, so a failed attempt leaves the
						// count for the next try unchanged.
						console.saveCount++;

					} catch (IOException ex) {
						WarningDialog warningDialog = new WarningDialog();
			    		warningDialog.showTextWarning("Warning!", "Something went wrong while writing the console output\nto a text file.\n\nPlease check if the folder still exists or is a directory\nthat requires special permissions, in which case choose a\ndifferent directory.");
					}
				}
		
		// Runs whether the save succeeded, failed or was skipped.
		BusyStateSwitcher.setBusyState(true, false, true, true, false);
	}

}
