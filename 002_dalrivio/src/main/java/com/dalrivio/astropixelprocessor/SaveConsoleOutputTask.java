/*
 * Saves the console text captured when the button was clicked. It asks for a directory and writes
 * the text there through a new LogFileWriter, using the panel's save count and the "-dump-" label.
 * It then remembers the directory and reports success or failure in a warning dialog.
 */
package com.dalrivio.astropixelprocessor;

import com.dalrivio.deepSky.BusyStateSwitcher;
import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.exceptionHandlers.WarningDialog;
import com.dalrivio.fileChoosers.FileChooserDialog;
import com.dalrivio.io.LogFileWriter;

import java.io.File;
import java.io.IOException;
import java.util.Objects;

class SaveConsoleOutputTask implements Runnable {

	final String text;
	final ConsolePanel console;

	SaveConsoleOutputTask(final ConsolePanel console, final String text) {
		this.text = text;
		this.console = Objects.requireNonNull(console, "console");
	}

	@Override
	public void run() {
		FileChooserDialog dialog = new FileChooserDialog("Astro Pixel Processor - please select the directory for the console output file", "DirectoryChooser", true, false, false, true, true, false);
		final File[] selection = dialog.chooseFiles();
		// A cancelled dialog or an empty selection writes nothing; only the first chosen entry is
		// used.
		if (selection != null && selection.length > 0 && selection[0] != null) {
			try {
				// Each save replaces the panel's writer with a fresh one.
				console.logFileWriter = new LogFileWriter();
				console.logFileWriter.write(text, selection[0].getAbsoluteFile(), console.saveCount, "-dump-");
				MainWindow.consoleOutputDirectory = selection[0].getAbsoluteFile();
				new WarningDialog().showTextWarning("Log saved successfully", "\nThe console output was saved successfully.\n");
				// Raised only after the write and the success dialog, so a failed attempt reuses
				// the same count.
				console.saveCount++;
			} catch (IOException e) {
				new WarningDialog().showTextWarning("Warning!", "Something went wrong while writing the console output\n"
						+ "to a text file.\n\n"
						+ "Please check if the folder still exists or is a directory\n"
						+ "that requires special permissions, in which case choose a\n"
						+ "different directory.");
			}
		}
		// Reached whether or not a file was written.
		BusyStateSwitcher.setBusyState(true, false, true, true, false);
	}
}
