/*
 * Builds semicolon-separated text from the frame list table: first a header line of column names,
 * then one line per model row, with columns in the order the table displays them. The text is kept
 * in csvBuilder, which TableSaveTask reads after buildCsvFromTable schedules it on the Swing event
 * thread, so the builder is always filled before the save task runs.
 */
package com.dalrivio.fileio;

import com.dalrivio.deepSky.MainWindow;

import java.util.logging.Logger;

import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;

/**
 * Turns the frame list table (MainWindow.frameList) into semicolon-separated text, then hands it to TableSaveTask for
 * saving.
 */
public class TableCsvExporter
{
	StringBuilder csvBuilder;

	private final static String EXCEPTION_TEXT = "Something went wrong while writing the table output"+
		"\nto a csv file.\n\nPlease check if the folder still exists or is a directory"+
		"\nthat requires special permissions, in which case choose a"+
		"\ndifferent directory.";

	private final static String SUCCESS_TEXT = "\nThe table output was saved successfully.\n";

	private static final Logger logger = Logger.getLogger (TableCsvExporter.class.getName ());

	public void buildCsvFromTable ()
	{
		//get data from table
		TableModel model = MainWindow.frameList.getModel ();
		csvBuilder = new StringBuilder ();
		String temp;

		//get column names
		//column count
		for (int j = 0; j < model.getColumnCount (); j++)
		{
			//get column names
			temp = model.getColumnName (MainWindow.frameList.convertColumnIndexToModel (j));
			temp = stripCommas (temp);
			csvBuilder.append (temp).append (";");
		}

		// Every line, the header included, ends with a trailing semicolon before the platform line
		// separator.
		csvBuilder.append (System.lineSeparator ());

		//get data
		//row count
		for (int i = 0; i < model.getRowCount (); i++)
		{

			//column count
			for (int j = 0; j < model.getColumnCount (); j++)
			{
				// convertColumnIndexToModel maps displayed column j to its model column, so
				// reordered columns are exported as shown; a null cell makes toString throw.
				temp = model.getValueAt (i, MainWindow.frameList.convertColumnIndexToModel (j)).toString ();
				// Semicolons inside a cell become colons, so "a;b" is written as "a:b" and cannot
				// split into two columns.
				temp = replaceSemicolons (temp);
				csvBuilder.append (temp).append (";");
			}
			csvBuilder.append (System.lineSeparator ());
		}

		showSaveDialog ();
	}

	private static String stripCommas (String input)
	{
		return input.replace (",", "");
	}

	private static String replaceSemicolons (String input)
	{
		return input.replace (";", ":");
	}

	private void showSaveDialog ()
	{
		// invokeLater runs the save dialog on the event dispatch thread after this method has
		// returned.
		SwingUtilities.invokeLater (new TableSaveTask (this));

	}
}
