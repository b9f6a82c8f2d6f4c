/*
 * Writes a given string to a file of the given name inside a given directory, and throws an
 * IOException when that directory does not exist.
 */
package com.dalrivio.fileio;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class CsvFileWriter
{
	private final String content, fileName;

	private final File directory;

	public CsvFileWriter (String input, String name, File selectedDirectory)
	{
		super ();
		this.fileName = name;
		this.content = input;
		this.directory = selectedDirectory;
	}

	public void writeFile () throws IOException
	{

		String path = directory.getPath () + File.separatorChar + fileName;
		// Only the directory's existence is checked here; other write failures come from
		// FileWriter itself as IOExceptions.
		if (directory.exists ())
			try (FileWriter writer = new FileWriter (path))
			{

				writer.write (content);
				writer.flush ();
			}
		else
		{
			throw new IOException ();
		}

	}
}
