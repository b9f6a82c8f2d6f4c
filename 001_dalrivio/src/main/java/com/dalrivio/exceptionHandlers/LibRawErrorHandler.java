package com.dalrivio.exceptionHandlers;

import java.io.File;

import javax.swing.JTextArea;

/**
 *A helper class that creates error messages when libRaw encounters a read error.
 *
 */
public class LibRawErrorHandler {


	// *************************************************************************************  handle libRaw Error

	/**
	 * Alerts the user for an error encountered by libRaw.
	 * <p>
	 * This method analyzes the provided error code from libRaw and displays a corresponding warning message to the end user.
	 * <p>
	 * Messages are displayed in separate dialogs based on whether the error code indicates
	 * an internal error or a system call error.
	 * <p>
	 * A request to report the problem to support is always added to the end of the message.
	 *
	 * @param finalCheck The error code returned by LibRaw, indicating the read encountered an error.
	 * @param file THe file causing libRaw the exception.
	 */
	public static void handleLibRawError(int finalCheck, File file) {

		// Negative codes go to the internal-error dialog; zero and all positive codes go to the
		// system-call dialog.
		if (finalCheck < 0) {
			showLibRawInternalError(finalCheck, file);
		} else {
			showLibRawSystemError(finalCheck, file);
		}
		
	}


	// *************************************************************************  show libRaw internal error

	// Private helper method to show the LibRaw error message for an internal error code
	private static void showLibRawInternalError(int lrCheck, File file) {
		// **** internal libraw error. Display internal error warning
		JTextArea exceptionMessage = new JTextArea();
		exceptionMessage.append("Camera RAW / LibRaw Snapshot 202502 encountered a problem while reading this file." + System.lineSeparator());
		// The code is printed as given, so the user can quote it back when reporting.
		exceptionMessage.append("Libraw failed with internal error code " + lrCheck + "." + System.lineSeparator());
		exceptionMessage.append("This file file seems to be incomplete and/or corrupt." + System.lineSeparator());
		exceptionMessage.append(System.lineSeparator() + "Please report the problem to email address: support@vendor.example" + System.lineSeparator());
		// **** show message
		WarningDialog warningDialog = new WarningDialog();
		// Shown and not returned. Unlike createLibRawMessage, there is no way to get the text back
		// instead of a dialog.
		warningDialog.showWarningWithFile(exceptionMessage, file);

		// **** clean up
		exceptionMessage = null;
		warningDialog = null;
	}


	// **************************************************************************  show libRaw system error

	private static void showLibRawSystemError(int lrCheck, File file) {
		// ***** system call failed. Display system error warning
		JTextArea exceptionMessage = new JTextArea();
		exceptionMessage.append("Camera RAW / LibRaw Snapshot 202502 encountered a problem while reading this file." + System.lineSeparator());
		exceptionMessage.append("Libraw failed with System Call error code " + lrCheck + "." + System.lineSeparator());
		exceptionMessage.append("This file can't  be processed." + System.lineSeparator());
		exceptionMessage.append(System.lineSeparator() + "Please report the problem to email address: support@vendor.example" + System.lineSeparator());
		// **** show message
		WarningDialog warningDialog = new WarningDialog();
		warningDialog.showWarningWithFile(exceptionMessage, file);

		// **** clean up
		exceptionMessage = null;
		warningDialog = null;
	}


	// ***************************************************************************  create libRaw message

	// Builds the message for a file LibRaw can't open; returns it when noWarning is set, else shows it and returns null
	public static JTextArea createLibRawMessage(File file, int rawScanError, boolean noWarning) {
		// Codes other than 999, 99, 10 and 50 fall through to the generic incomplete/corrupt text.
		JTextArea exceptionMessage = new JTextArea();

		// **** check why we failed
		boolean usUtf32LE = (rawScanError == 999) | (rawScanError == 99);
		// Codes 999 and 99 share one message. The non-short-circuit | evaluates both comparisons
		// but gives the same result as || on these ints.
		if (usUtf32LE) {
			exceptionMessage.append("Camera RAW / LibRaw Snapshot 202502 can't open/read this file..." + System.lineSeparator());
			exceptionMessage.append("Can't convert the file string to UTF-32LE..." + System.lineSeparator());
		}
		else if (rawScanError == 10) {
			exceptionMessage.append("Camera RAW / LibRaw Snapshot 202502 can't open/read this file..." + System.lineSeparator());
			exceptionMessage.append("Can't read the file string using the system's locale character set..." + System.lineSeparator());
		}
		else if (rawScanError == 50) {
			exceptionMessage.append("Camera RAW / LibRaw Snapshot 202502 can't open/read this file..." + System.lineSeparator());
			exceptionMessage.append("We can't read the file's metadata..." + System.lineSeparator());
		}
		else {
			exceptionMessage.append("Camera RAW / LibRaw Snapshot 202502 can't open/read this file..." + System.lineSeparator());
			exceptionMessage.append("This file file seems to be incomplete and/or corrupt." + System.lineSeparator());
		}

		// The support request closes every variant of the message.
		exceptionMessage.append(System.lineSeparator() + "Please report the problem to email address: support@vendor.example" + System.lineSeparator());

		// With noWarning set, nothing is displayed and the caller gets the text area to show
		// itself. Otherwise the dialog is shown and null is returned, so callers must not use the
		// result in that case.
		if (noWarning) {
			return (exceptionMessage);
		}

		// **** show message
		WarningDialog warningDialog = new WarningDialog();
		warningDialog.showWarningWithFile(exceptionMessage, file);

		// **** clean up
		exceptionMessage = null;
		warningDialog = null;

		return (null);

	}


}
