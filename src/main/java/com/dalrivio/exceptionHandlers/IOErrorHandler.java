package com.dalrivio.exceptionHandlers;

import java.io.File;
import java.io.IOException;

import javax.swing.JTextArea;

/**
 * Static helpers that each show a fixed message for a file. The file path is shown above the
 * message by WarningDialog.
 */
public class IOErrorHandler {


	// ******************************************************************************** handle read error

	/**
	 * Alert the user for encountered IO *READ* error.
	 *<p>
	 * Used to display a <em>warning</em> message to the End User when
	 * an {@code IOException} is encountered while trying to <em>load</em> a FITS file.
	 *
	 * @param e the {@code IOException} that triggers the alert.
	 * @param file The FITS file to be read.
	 */
	public static void handleIOReadError(IOException e, File file){

		// **** clear warning message
		JTextArea exceptionMessage = new JTextArea();
		// Only this fixed line is shown below the path block.
		exceptionMessage.append("IO error encountered while loading fits file" + System.lineSeparator());

		// **** display warning
		WarningDialog warningDialog = new WarningDialog();
		warningDialog.showFileWarning(exceptionMessage, file);

		// **** empty memory
		exceptionMessage = null;
		warningDialog = null;

	}


	// ************************************************************************************ handle write error

	/**
	 * Alert the user for encountered IO *WRITE* error.
	 *<p>
	 * Used to display a <em>warning</em> message to the End User when
	 * an {@code IOException} is encountered while trying to <em>save</em> a FITS file.
	 *
	 * @param e the {@code IOException} that triggers the alert.
	 * @param file the FITS file to be saved.
	 */
	public static void handleIOWriteError(IOException e, File file){

		// **** clear warning message
		JTextArea expectionMessage = new JTextArea();
		// Same as the read case; only the wording of the operation differs.
		expectionMessage.append("IO error encountered while saving fits file" + System.lineSeparator());
	
		// **** display warning
		WarningDialog warningDialog = new WarningDialog();
		warningDialog.showFileWarning(expectionMessage, file);

		// **** empty memory
		expectionMessage = null;
		warningDialog = null;

	}


	// ********************************************************************************** handle access error

	/**
	 * Alert the user for encountered IO *ACCESS* error.
	 *<p>
	 * Used to display a <em>warning</em> message to the End User when an {@code IOException} is encountered
	 * while trying to access a file.
	 * The message suggests that the filesystem may be *READ_ONLY*.
	 *
	 * @param e the {@code IOException} that triggers the alert.
	 * @param file the file we can't access.
	 */
	public static void handleIOAccessError(IOException e, File file){

		// **** clear warning message
		JTextArea exceptionMessage = new JTextArea();
		// The blank lines around the Read-Only hint set it apart from the first line and from the
		// end of the dialog.
		exceptionMessage.append("IO error encountered while accessing file" + System.lineSeparator());
		exceptionMessage.append(System.lineSeparator());
		exceptionMessage.append("Maybe the file system is set to Read-Only?" + System.lineSeparator());
		exceptionMessage.append(System.lineSeparator());

		// **** display warning
		WarningDialog warningDialog = new WarningDialog();
		// file must not be null, because showFileWarning calls getAbsolutePath on it.
		warningDialog.showFileWarning(exceptionMessage, file);

		// **** empty memory
		exceptionMessage = null;
		warningDialog = null;

	}


	
}
