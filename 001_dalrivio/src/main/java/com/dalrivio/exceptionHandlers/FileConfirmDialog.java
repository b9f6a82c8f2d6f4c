/*
 * Shows a yes/no question dialog over the main frame that names a file above a caller-supplied
 * message, both styled light cyan on dark gray in the dialog font, and returns the user's choice.
 */
package com.dalrivio.exceptionHandlers;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.Color;
import java.io.File;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;

public class FileConfirmDialog {


	// ****************************************************************************  show file confirm dialog

	public int showFileConfirmDialog(String heading, JTextArea message, File binFile) {

		// ****  message head
		JTextArea messageHead;

		messageHead = new JTextArea();
		messageHead.append("     " + System.lineSeparator());
		messageHead.append(new String("file: " + System.lineSeparator()));
		// binFile must be non-null; getPath shows the path as it was given, so it may be relative.
		messageHead.append(binFile.getPath() + System.lineSeparator());
		messageHead.append("     ");
		messageHead.setFont(AstroPixelProcessor.dialogFont);
		messageHead.setForeground(new Color(204, 255, 255));
		messageHead.setBackground(Color.DARK_GRAY);
		messageHead.setEditable(false);

		// Restyles the caller's text area in place, so the passed object keeps these colours
		// afterwards.
		message.setFont(AstroPixelProcessor.dialogFont);
		message.setForeground(new Color(204, 255, 255));
		message.setBackground(Color.DARK_GRAY);
		
		JComponent[] messageList = new JComponent[] {messageHead, message};

		int confirmed = JOptionPane.showConfirmDialog(	AstroPixelProcessor.mainFrame, messageList, 
								heading, 
								JOptionPane.YES_NO_OPTION, 
								JOptionPane.QUESTION_MESSAGE, 
								AstroPixelProcessor.dialogIcon);

		// **** clean up
		messageHead = null;
		messageList = null;

		// JOptionPane.YES_OPTION or NO_OPTION, or CLOSED_OPTION when the dialog is closed without
		// choosing.
		return confirmed;

	}



}
