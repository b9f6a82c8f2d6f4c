/*
 * Tests whether a directory is writable by opening a probe file in it with RandomAccessFile in
 * read-write mode and deleting it afterwards, optionally showing a warning dialog on failure. The
 * result is true only when opening the probe file succeeded.
 */
package com.dalrivio.io;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.exceptionHandlers.WarningDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

import javax.swing.JTextArea;

public class FileValidator
{
	public static boolean isValidDirectory (File directory, boolean sign)
	{
		RandomAccessFile workFile = null;

		// The probe file name is fixed, so a leftover from an earlier check is deleted before the
		// test.
		File tempFile = new File (directory
				+ AstroPixelProcessor.fileSeparator + "testWrAc.dat");
		int deletionAttempt = 0;
		// Each pass deletes, sleeps 100 ms and counts; the loop stops after the eleventh attempt,
		// so it waits at most about 1.1 seconds, and interrupts during the sleep are ignored.
		while (tempFile.exists ())
		{
			tempFile.delete ();
			try
			{
				Thread.sleep (100); // wait to hopefully prevent failed deletion
				// to happen
			}
			catch (final InterruptedException except)
			{
			}
			if (++deletionAttempt > 10)
			{
				break;
			}
		}

		boolean workingDirWritable = false;

		// Opening in "rw" mode creates the file if it is absent; FileNotFoundException means it
		// could not be created there, and SecurityException means a security manager refused.
		try
		{
			// if no exception --> all right
			workFile = new RandomAccessFile (tempFile, "rw");
			workingDirWritable = true;
			if (workFile != null)
			{
				try
				{
					// A failing close is ignored because the file was already opened, which is all
					// the check needs.
					workFile.close ();
				}
				catch (final IOException exception2)
				{
				}
				workFile = null;
			}
		}
		catch (final FileNotFoundException exception)
		{
			workingDirWritable = false;
		}
		catch (final SecurityException except)
		{
			workingDirWritable = false;
			if (workFile != null)
			{
				workFile = null;
			}
		}

		if (tempFile != null)
		{
			deletionAttempt = 0;
			// The same bounded deletion removes the probe afterwards, so it only stays behind if
			// all eleven deletions fail.
			while (tempFile.exists ())
			{
				tempFile.delete ();
				try
				{
					Thread.sleep (100); // wait to hopefully prevent failed
					// deletion to happen
				}
				catch (final InterruptedException except)
				{
				}
				if (++deletionAttempt > 10)
				{
					break;
				}
			}
			tempFile = null;
		}

		// sign only decides whether the warning is shown; the returned value is the same either
		// way.
		if (workingDirWritable == false && sign)
		{
			new WarningDialog ().showWarningWithArea (new String ("Can not write to "
							+ directory.getAbsolutePath () + "!"), new JTextArea (
							new String (
									"Astro Pixel Processor can not write"
											+ System.lineSeparator ()
											+ "to the chosen Working Directory:"
											+ System.lineSeparator ()
											+ System.lineSeparator ()
											+ directory
											+ System.lineSeparator ()
											+ System.lineSeparator ()
											+ "Please fix this issue by "
											+ System.lineSeparator ()
											+ System.lineSeparator ()
											+ "- adjusting the Working Directory to a location"
											+ System.lineSeparator ()
											+ "  where APP is allowed to write temporary files."
											+ System.lineSeparator ()
											+ System.lineSeparator ()
											+ "The button to set the Working Directory is the big button"
											+ System.lineSeparator ()
											+ "above the menus 0)-6) on the left side.")));
		}

		return workingDirWritable;
	}
}
