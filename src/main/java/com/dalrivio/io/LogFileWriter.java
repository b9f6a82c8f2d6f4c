package com.dalrivio.io;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Writes the console text to a text file in a chosen directory.
 */
public class LogFileWriter {

	/**
	 * Writes text to HHmmss + tag + count + ".txt" in directory, e.g. 221530-dump-0.txt.
	 */
	public void write(String text, File directory, int count, String tag) throws IOException {
		String name = new SimpleDateFormat("HHmmss").format(new Date()) + tag + count + ".txt";
		Files.write(new File(directory, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}
}
