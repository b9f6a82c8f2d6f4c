/*
 * Asks the user for a directory, writes the exporter's CSV text there under a name prefixed with
 * the current time, and reports success or failure in a dialog. On success the chosen directory
 * becomes MainWindow.lastDirectory.
 */
package com.dalrivio.fileio;

import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.exceptionHandlers.WarningDialog;
import com.dalrivio.fileChoosers.FileChooserDialog;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Objects;

class TableSaveTask implements Runnable
{
	final TableCsvExporter exporter;

	TableSaveTask (TableCsvExporter parent)
	{
		super ();
		Objects.requireNonNull (parent);
		exporter = parent;
	}

	@Override
	public void run ()
	{

		FileChooserDialog fc = new FileChooserDialog (new String ("Astro Pixel Processor - Choose directory to save table output"),
				"DirectoryChooser", false, true, false, true, true, false);

		File [] chosenFile = fc.chooseFiles ();

		// Hours, minutes and seconds use two digits each, so at 09:05:07 the name is
		// "090507-TableData.csv"; a second save within the same second and directory replaces the
		// first file.
		Calendar calendar = Calendar.getInstance ();
		String hours = String.format ("%tH", calendar);
		String min = String.format ("%tM", calendar);
		String sec = String.format ("%tS", calendar);

		String timeStamp = hours + min + sec + "-";

		// When the chooser returns null, an empty array or a null first entry, nothing is written
		// and no dialog appears.
		if (chosenFile != null && chosenFile.length > 0 && chosenFile [0] != null)
		{
			try
			{
				CsvFileWriter output = new CsvFileWriter (exporter.csvBuilder.toString (),
						timeStamp + "TableData.csv", chosenFile [0]);
				output.writeFile ();
				// Reached only after writeFile succeeds, since an IOException jumps straight to
				// the catch.
				MainWindow.lastDirectory = chosenFile [0].getAbsoluteFile ();
				new WarningDialog ().showTextWarning ("Table output saved successfully",
						"\nThe table output was saved successfully.\n");
			}
			catch (IOException except)
			{
				// Every IOException, including the one CsvFileWriter throws for a missing
				// directory, shows this same warning.
				new WarningDialog ().showTextWarning ("Warning!",
						"Something went wrong while writing the table output\nto a csv file.\n\nPlease check if the folder still exists or is a directory\nthat requires special permissions, in which case choose a\ndifferent directory.");
			}
		}
	}

}
