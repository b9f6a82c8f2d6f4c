package com.dalrivio.exceptionHandlers;

import java.io.File;

import javax.swing.JTextArea;

import nom.tam.fits.FitsException;

/**
 * Static helpers that turn a FITS library exception into a warning dialog naming the file.
 */
public class FitsErrorHandler {


	// ******************************************************************************** FITS read error

	/**
	 * Alert the user for encountered FITS *READ* error.
	 *<p>
	 * Used to display a <em>warning</em> message to the End User when
	 * an {@code FitsException} is encountered while trying to <em>load</em> a FITS file.
	 *
	 * @param e the {@code FitsException} that triggers the alert.
	 * @param file The fits file to be read.
	 */
	public static void handleFitsReadError(FitsException e, File file){

		// **** clear warning message
		JTextArea exceptionMessage = new JTextArea();
		// The exception text is appended without a trailing line break, so it ends the message.
		exceptionMessage.append("This fits file seems to be incomplete and/or corrupt" + System.lineSeparator());
		exceptionMessage.append("Error message: " + e.getMessage());

		// **** display warning message
		WarningDialog warningDialog = new WarningDialog();
		// The file path block is added by WarningDialog above this text; file must not be null.
		warningDialog.showFileWarning(exceptionMessage, file);

		// **** empty memory
		exceptionMessage = null;
		warningDialog = null;

	}


	// ******************************************************************************* ** handle fits write error

	/**
	 * Alert the user for encountered FITS *WRITE* error.
	 *<p>
	 * Used to display a <em>warning</em> message to the End User when
	 * an {@code FitsException} is encountered while trying to save a FITS file.
	 *
	 * @param e the {@code FitsException} that triggers the alert.
	 * @param file The fits file to be saved.
	 */
	public static void handleFitsWriteError(FitsException e, File file){

		// **** clear warning message
		JTextArea exceptionMessage = new JTextArea();
		// Same layout as the read case; only the first line differs.
		exceptionMessage.append("Encountered a Fits Exception while saving..." + System.lineSeparator());
		exceptionMessage.append("Error message: " + e.getMessage());

		// **** display warning message
		WarningDialog warningDialog = new WarningDialog();
		warningDialog.showFileWarning(exceptionMessage, file);

		// **** empty memory
		exceptionMessage = null;
		warningDialog = null;

	}


}
