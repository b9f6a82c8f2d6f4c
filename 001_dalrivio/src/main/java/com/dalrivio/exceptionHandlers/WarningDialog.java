package com.dalrivio.exceptionHandlers;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.Color;
import java.awt.Insets;
import java.io.File;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;

/**
 *
 * A helper class to show warning messages.
 *
 */
public class WarningDialog {
	/**
	 * The window title for showWarningWithFile and showWarningArea; the other two methods take
	 * their heading from the caller.
	 */
	private static final String title = "Warning!";


	// ****************************************************************************************** showWarningWithFile

	/**
	 * Prints a warning message dialog with a file of detail file information.
	 * <p>
	 * The warning message attaches the file details and displays what software version we have.
	 *
	 * @param exceptionMessage (textArea) The warning message to be displayed to the End User.
	 * @param file The File to display details for in the warning message.
	 */
	public void showWarningWithFile(JTextArea exceptionMessage, File file) {

		// **** create file text
		String fileString = file.getAbsolutePath();
		// Uses the absolute path, unlike FileConfirmDialog's getPath, so a relative file still
		// shows its full location. The first appended line is blank padding above the "file:"
		// label.
		JTextArea fileText = new JTextArea();
		fileText.append("     " + System.lineSeparator());
		fileText.append(new String("file: " + System.lineSeparator()));
		fileText.append(fileString + System.lineSeparator());
		fileText.setFont(AstroPixelProcessor.dialogFont);
		fileText.setForeground(new Color(204, 255, 255));
		fileText.setBackground(Color.DARK_GRAY);
		fileText.setEditable(false);
		fileText.setMargin(new Insets(10 ,10 ,10 ,10));

		// **** init exception message
		exceptionMessage.setFont(AstroPixelProcessor.dialogFont);
		// The caller's area is restyled in place, so after return it stays non-editable, with
		// these colours and margin.
		exceptionMessage.setForeground(new Color(204, 255, 255));
		exceptionMessage.setBackground(Color.DARK_GRAY);
		exceptionMessage.setEditable(false);
		exceptionMessage.setMargin(new Insets(10 ,10 ,10 ,10));
	
		// **** program version
		String warningTitle = "Astro Pixel Processor - 2.0.0-beta46" + System.lineSeparator() +
			AstroPixelProcessor.buildInfo + " - " + AstroPixelProcessor.buildDetail;
		// The version block (version text plus buildInfo and buildDetail) is rebuilt the same way
		// in every method of this class.
		JTextArea titleMessage = new JTextArea();
		titleMessage.append(warningTitle);
		titleMessage.setFont(AstroPixelProcessor.dialogFont);
		titleMessage.setForeground(new Color(204, 255, 255));
		titleMessage.setBackground(Color.DARK_GRAY);
		titleMessage.setEditable(false);
		titleMessage.setMargin(new Insets(10 ,10 ,10 ,10));

		// **** display error message
		Object[] listMessage = new JComponent[] {
			titleMessage,
			fileText,
			exceptionMessage
		};
		// The array order sets the top-to-bottom order: title, file block, then message. The
		// custom dialogIcon replaces the default information icon. The call is modal and blocks
		// until dismissed.
		JOptionPane.showMessageDialog(
				AstroPixelProcessor.mainFrame,
				listMessage,
				title,
				JOptionPane.INFORMATION_MESSAGE,
				AstroPixelProcessor.dialogIcon);

		// **** clear memory
		fileString = null;
		fileText = null;
		titleMessage = null;
		listMessage = null;
		// This only clears the parameter; the caller's own reference to the text area is
		// unaffected.
		exceptionMessage = null;
	}


	// ******************************************************************************************** showWarningArea

	/**
	 * Prints a warning message dialog with a JTextArea.
	 * <p>
	 * The warning message attaches the Astro Pixel Processor version.
	 *
	 * @param exceptionMessage (textArea) The warning message to be displayed to the End User.
	 */
	public void showWarningArea(JTextArea exceptionMessage) {

		// **** init exception message
		exceptionMessage.setFont(AstroPixelProcessor.dialogFont);
		// Same styling as in showWarningWithFile, but with no file block, so only the version and
		// the message are shown.
		exceptionMessage.setForeground(new Color(204, 255, 255));
		exceptionMessage.setBackground(Color.DARK_GRAY);
		exceptionMessage.setEditable(false);
		exceptionMessage.setMargin(new Insets(10 ,10 ,10 ,10));
	
		// **** program version
		String warningTitle = "Astro Pixel Processor - 2.0.0-beta46" + System.lineSeparator() +
			AstroPixelProcessor.buildInfo + " - " + AstroPixelProcessor.buildDetail;
		JTextArea titleMessage = new JTextArea();
		titleMessage.append(warningTitle);
		titleMessage.setFont(AstroPixelProcessor.dialogFont);
		titleMessage.setForeground(new Color(204, 255, 255));
		titleMessage.setBackground(Color.DARK_GRAY);
		titleMessage.setEditable(false);
		titleMessage.setMargin(new Insets(10 ,10 ,10 ,10));

		// **** display error message
		Object[] listMessage = new JComponent[] {
			titleMessage,
			exceptionMessage
		};
		JOptionPane.showMessageDialog(
				AstroPixelProcessor.mainFrame,
				listMessage,
				title,
				JOptionPane.INFORMATION_MESSAGE,
				AstroPixelProcessor.dialogIcon);

		// **** clear memory
		titleMessage = null;
		listMessage = null;
		// As above, only the local parameter is cleared.
		exceptionMessage = null;
	}


	// ****************************************************************************************** showWarningMessage

	/**
	 * Prints a warning message dialog with a String.
	 * <p>
	 * The warning message attaches the Astro Pixel Processor version.
	 *
	 * @param heading The warning heading to be displayed to the Warning message.
	 * @param warningString A string to be displayed to the End User as warning message.
	 */
	public void showWarningMessage(String heading, String warningString) {

		// **** warning message
		JTextArea exceptionMessage = new JTextArea(warningString);
		// Only this variant builds its own text area, from a plain string, so nothing the caller
		// holds is restyled.
		exceptionMessage.setFont(AstroPixelProcessor.dialogFont);
		exceptionMessage.setForeground(new Color(204, 255, 255));
		exceptionMessage.setBackground(Color.DARK_GRAY);
		exceptionMessage.setEditable(false);
		exceptionMessage.setMargin(new Insets(10 ,10 ,10 ,10));
	
		// **** program version
		String warningTitle = "Astro Pixel Processor - 2.0.0-beta46" + System.lineSeparator() +
			AstroPixelProcessor.buildInfo + " - " + AstroPixelProcessor.buildDetail;
		JTextArea titleMessage = new JTextArea();
		titleMessage.append(warningTitle);
		titleMessage.setFont(AstroPixelProcessor.dialogFont);
		titleMessage.setForeground(new Color(204, 255, 255));
		titleMessage.setBackground(Color.DARK_GRAY);
		titleMessage.setEditable(false);
		titleMessage.setMargin(new Insets(10 ,10 ,10 ,10));

		// **** display error message
		Object[] listMessage = new JComponent[] {
			titleMessage,
			exceptionMessage
		};
		// Unlike the first two methods, the caller's heading replaces the fixed "Warning!" window
		// title.
		JOptionPane.showMessageDialog(
				AstroPixelProcessor.mainFrame,
				listMessage,
				heading,
				JOptionPane.INFORMATION_MESSAGE,
				AstroPixelProcessor.dialogIcon);
	}


	// ******************************************************************************************** showWarningWithArea

	/**
	 * Prints a warning message dialog with a JTextArea message and a String heading.
	 * <p>
	 * The warning message attaches the Astro Pixel Processor version.
	 *
	 * @param heading The warning heading to be displayed to the Warning message.
	 * @param exceptionMessage (textArea) The warning message to be displayed to the End User.
	 */
	public void showWarningWithArea(String heading, JTextArea exceptionMessage) {

		// **** init exception message
		exceptionMessage.setFont(AstroPixelProcessor.dialogFont);
		// The caller's area is restyled in place, as in showWarningArea. The only difference is
		// that the window title comes from heading.
		exceptionMessage.setForeground(new Color(204, 255, 255));
		exceptionMessage.setBackground(Color.DARK_GRAY);
		exceptionMessage.setEditable(false);
		exceptionMessage.setMargin(new Insets(10 ,10 ,10 ,10));
	
		// **** program version
		String warningTitle = "Astro Pixel Processor - 2.0.0-beta46" + System.lineSeparator() +
			AstroPixelProcessor.buildInfo + " - " + AstroPixelProcessor.buildDetail;
		JTextArea titleMessage = new JTextArea();
		titleMessage.append(warningTitle);
		titleMessage.setFont(AstroPixelProcessor.dialogFont);
		titleMessage.setForeground(new Color(204, 255, 255));
		titleMessage.setBackground(Color.DARK_GRAY);
		titleMessage.setEditable(false);
		titleMessage.setMargin(new Insets(10 ,10 ,10 ,10));

		// **** display error message
		Object[] listMessage = new JComponent[] {
			titleMessage,
			exceptionMessage
		};
		// Modal over mainFrame; returns only after the user dismisses the dialog.
		JOptionPane.showMessageDialog(
				AstroPixelProcessor.mainFrame,
				listMessage,
				heading,
				JOptionPane.INFORMATION_MESSAGE,
				AstroPixelProcessor.dialogIcon);
	}


}
