package com.dalrivio.exceptionHandlers;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.Color;
import java.util.concurrent.ExecutionException;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;

/**
 *
 * A helper class that creates an ExecutionException Error message for display
 *
 */
public class ExecutionErrorReporter {

	// ***************************************************************************************  report Execution Error

	/**
	 * Creates an error dialog to display details about an ExecutionException occurrence.
	 *
	 * <p>This method generates an error report based on the details of an
	 * ExecutionException.
	 *
	 * In this report there are information for:
	 * <li>	The name of the Astro Pixel Processor module where the error occurred.
	 * <li>	The precise message of the exception as returned by
	 * 	{@code e.getMessage()}
	 * <li>	The Exception cause {@code e.getCause().getMessage()}
	 * <li>	The first entries of the cause's stack trace, if available.
	 * <li>	If the exception message contains the string "OutOfMemoryError", additional
	 * 		information is added about the memory we were able to use and the total memory of the system.
	 *
	 * The error dialog displays the generated error message using a {@link JOptionPane}.
	 * @param e the exception to report.
	 * @param moduleName the name of the module where the error occurred.
	 */
	public static void reportExecutionError(ExecutionException e, String moduleName) {

		// *** Declarations
		String mainCause;
		// Only the first four frames of the cause's stack trace are shown, one per line.
		StackTraceElement[] stackTrace;
		// Stays "no trace" when the trace has no frames, because index 0 then throws before
		// anything is appended.
		String fullExceptionName = "no trace";
		String moreMemoryMessage = null;

		// *** Init Stack Trace
		mainCause = e.getCause().getMessage();
		// This and the cause message above both read e.getCause(), so e must carry a cause.
		stackTrace = e.getCause().getStackTrace();
		// A trace shorter than four frames throws at the first missing index, and the frames
		// already appended are kept. For example, two frames give lines for [0] and [1], and index
		// 2 ends the block.
		try {	// just in case
			if (null != stackTrace) {
				if (null != stackTrace[0]) {
					fullExceptionName = stackTrace[0].toString();
				}
				if (null != stackTrace[1]) {
					fullExceptionName = fullExceptionName + System.lineSeparator() + stackTrace[1].toString();
				}
				if (null != stackTrace[2]) {
					fullExceptionName = fullExceptionName + System.lineSeparator() + stackTrace[2].toString();
				}
				if (null != stackTrace[3]) {
					fullExceptionName = fullExceptionName + System.lineSeparator() + stackTrace[3].toString();
				}
			}
		}
		catch(ArrayIndexOutOfBoundsException noArrayElement) {
			// if anyone fails can't do much about it
		}

		// *** check if exception is OutOfMemoory
		moreMemoryMessage = null;
		String exceptionName = e.getMessage();
		// Matched as text in the wrapper's message. An ExecutionException built from a cause takes
		// the cause's toString, e.g. "java.lang.OutOfMemoryError: Java heap space". e's message
		// must not be null.
		if (exceptionName.contains("OutOfMemoryError")) {
			// Megabytes are shown as whole gigabytes: 15872 MB / 1024 = 15.5, which rounds to 16.
			moreMemoryMessage = "Astro Pixel Processor has run out of available memory on your system." + System.lineSeparator() +
				System.lineSeparator() +
				"We were able to use " +
				(int)Math.round(AstroPixelProcessor.maxMemoryInMBytes / 1024.) + " GBs of RAM memory" +
				System.lineSeparator() +
				"while your system has a total of " +
				(int)Math.round(AstroPixelProcessor.TotalPhysMem / 1024.) + " GBs of RAM memory available." + System.lineSeparator() +
				System.lineSeparator(); 
		}

		// **** init error message
		String eMessage = 
		"Astro Pixel Processor - 2.0.0-beta46" + System.lineSeparator() +
		AstroPixelProcessor.buildInfo + " - " + AstroPixelProcessor.buildDetail + System.lineSeparator() +
		System.lineSeparator() +
		"Encountered error in module:                     " + System.lineSeparator() +
		moduleName + System.lineSeparator() +
		System.lineSeparator() +
		"Error message: " + System.lineSeparator() +
		e.getMessage() + System.lineSeparator() +
		System.lineSeparator() +
		"Cause: " + System.lineSeparator() +
		mainCause + System.lineSeparator() +
		fullExceptionName + System.lineSeparator();

		// **** if we have more memory message
		Object[] dialogMessage = null;
		// With the memory note, it gets its own area above the report; otherwise the report area
		// is shown alone.
		if (null != moreMemoryMessage) {
			JTextArea messageHead = new JTextArea();
			messageHead.setBackground(Color.DARK_GRAY);
			messageHead.setForeground(new Color(204, 255, 255));
			messageHead.setFont(AstroPixelProcessor.dialogFont);
			messageHead.append(moreMemoryMessage);
			JTextArea messageTail = new JTextArea();
			messageTail.setBackground(Color.DARK_GRAY);
			messageTail.setForeground(new Color(204, 255, 255));
			messageTail.setFont(AstroPixelProcessor.dialogFont);
			messageTail.append(eMessage);
			dialogMessage = new Object[] {messageHead, messageTail};
			messageHead = null;
			messageTail = null;
		}
		else {	
			// **** else no more memory message
			JTextArea messageTail = new JTextArea();
			messageTail.setBackground(Color.DARK_GRAY);
			messageTail.setForeground(new Color(204, 255, 255));
			messageTail.setFont(AstroPixelProcessor.dialogFont);
			messageTail.append(eMessage);
			dialogMessage = new Object[] {messageTail};
			messageTail = null;
		}
		String title = " Encountered error in module " + moduleName;
		// Modal over mainFrame; blocks until the user dismisses it.
		JOptionPane.showMessageDialog(
				AstroPixelProcessor.mainFrame,
				dialogMessage,
				title,
				JOptionPane.ERROR_MESSAGE,
				AstroPixelProcessor.dialogIcon);
		
		// **** clean up
		moreMemoryMessage = null;
		mainCause = null;
		stackTrace = null;
		fullExceptionName = null;
		eMessage = null;
		dialogMessage = null;
		e = null;

	}




}
