package com.dalrivio.exceptionHandlers;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.Color;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;

/**
 *A helper class to show program confirm dialog messages.
 *
 *<p>
 *<em>Note:</em>
 *The dialog is shown as a warning message; the buttons are chosen by the caller.
 *<p>
 *<em>See also:</em>
 * <p>
 * {@link JOptionPane#showConfirmDialog}
 */
public class MessageConfirmDialog {


	// ***********************************************************************************  show confirm dialog

	/**
	 * Shows a confirmation dialog to the user.
	 *
	 * <p>
	 *This method presents a pop-up dialog box with the Astro Pixel Processor version.
	 *It includes a heading and confirm message to the end user.
	 *
	 * @param heading The heading to be displayed at the top of the dialog.
	 * @param confirmMessage  The question message displayed to the user.
	 * @param type The option type, i.e. the set of buttons shown in the dialog.
	 *
	 * @return the option chosen by the user.
	 *
	 * @see JOptionPane#showConfirmDialog
	 */
	public int showConfirmMessage(String heading, String confirmMessage, int type) {

		// **** message text
		JTextArea textArea = new JTextArea(confirmMessage);
		// Unlike FileConfirmDialog, the caller passes a plain string and the text area is created
		// here, so nothing the caller holds is restyled.
		textArea.setFont(AstroPixelProcessor.dialogFont);
		textArea.setForeground(new Color(204, 255, 255));
		textArea.setBackground(Color.DARK_GRAY);
		textArea.setEditable(false);
		// A 10-pixel margin on all sides, matching the title area and the WarningDialog layouts.
		textArea.setMargin(new Insets(10 ,10 ,10 ,10));
	
		// **** message title
		String title = "Astro Pixel Processor - 2.0.0-beta46" + System.lineSeparator() +
			AstroPixelProcessor.buildInfo + " - " + AstroPixelProcessor.buildDetail;
		// The title area carries the version and build text, while the heading parameter becomes
		// the window title bar.
		JTextArea messageTitle = new JTextArea();
		messageTitle.append(title);
		messageTitle.setFont(AstroPixelProcessor.dialogFont);
		messageTitle.setForeground(new Color(204, 255, 255));
		messageTitle.setBackground(Color.DARK_GRAY);
		messageTitle.setEditable(false);
		messageTitle.setMargin(new Insets(10 ,10 ,10 ,10));
		
		// **** dialog message
		JComponent[] messageBody = new JComponent[] {
				messageTitle,
				textArea
		};

		// **** status message
		int confirmed = JOptionPane.showConfirmDialog(
				AstroPixelProcessor.mainFrame,
				messageBody,
				heading,
				type,	// options
				JOptionPane.WARNING_MESSAGE,
				AstroPixelProcessor.dialogIcon);

		// Which values can come back depends on type. For YES_NO_OPTION it is YES_OPTION or
		// NO_OPTION, and CLOSED_OPTION if the window is closed without a choice.
		return(confirmed);

	}


}
