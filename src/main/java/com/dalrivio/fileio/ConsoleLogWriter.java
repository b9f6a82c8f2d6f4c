package com.dalrivio.fileio;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.JTextArea;
import javax.swing.event.DocumentEvent;
import javax.swing.text.BadLocationException;

import com.dalrivio.deepSky.MainWindow;

/**
 * Writes the console output to text files: a dump of the whole console on request, and the
 * continuous log, which collects the inserted console text and appends it to a file in the work
 * directory.
 */
public class ConsoleLogWriter
{
	private final StringBuilder pending = new StringBuilder();
	private int pendingLines;
	private final long started = System.currentTimeMillis();

	/**
	 * Saves text to a new file in directory, named after the tag and the save count.
	 */
	public void saveLog(String text, File directory, int count, String tag) throws IOException
	{
		if (!directory.isDirectory())
			throw new IOException("not a directory: " + directory);
		try (FileWriter writer = new FileWriter(new File(directory, "console-output" + tag + started + "-" + count + ".txt")))
		{
			writer.write(text);
		}
	}

	/**
	 * Collects the text that event inserted into area; once lineBlock lines are collected, they are
	 * appended to the continuous log file in the work directory.
	 */
	public synchronized void appendLog(JTextArea area, DocumentEvent event, int lineBlock)
	{
		try
		{
			String inserted = area.getDocument().getText(event.getOffset(), event.getLength());
			pending.append(inserted);
			pendingLines += inserted.split("\n", -1).length - 1;
		}
		catch (BadLocationException e)
		{
			return;
		}
		if (pendingLines < lineBlock || MainWindow.workDirectory == null)
			return;
		try (FileWriter writer = new FileWriter(new File(MainWindow.workDirectory, "console-log" + started + ".txt"), true))
		{
			writer.write(pending.toString());
			pending.setLength(0);
			pendingLines = 0;
		}
		catch (IOException e)
		{
			// the text stays pending and is written with the next block
		}
	}
}
