/*
 * Trims the console text and forwards inserts to the continuous log. On any document change, if
 * the text area holds more than the console's maxLines lines, the first 1000 lines are queued for
 * removal through ConsolePanel.removeBlock instead of being deleted here. Inserts are also
 * appended to the log while the continuous log checkbox is ticked.
 */
package com.dalrivio.astropixelprocessor;

import java.util.Objects;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;

/**
 * A Console document listener.
 */
class ConsoleDocumentListener implements DocumentListener {
	
	/**
	 * Scratch values that are overwritten on every event.
	 */
	int lineCount;
	int startOffset;
	int endOffset;
	
	final ConsolePanel console;
	
	ConsoleDocumentListener(ConsolePanel console) {
		this.console = Objects.requireNonNull(console);
	}

	@Override
	public void insertUpdate(DocumentEvent e) {
		lineCount = this.console.textArea.getLineCount();
		if (lineCount > this.console.maxLines) {
			try {
				// remove the first 1000 lines as one block
				startOffset = this.console.textArea.getLineStartOffset(0);
				endOffset = this.console.textArea.getLineEndOffset(999);
				ConsolePanel.removeBlock(startOffset, endOffset);
				
			} catch (BadLocationException ex) { 
			}
		}
		
		if (this.console.continuousLogCheckBox.isSelected()) {
			// Only inserts are logged. Removals and attribute changes are not.
			this.console.logWriter.appendLog(this.console.textArea, e, 500);
		}

	}

	@Override
	public void removeUpdate(DocumentEvent e) {
		lineCount = this.console.textArea.getLineCount();
		if (lineCount > this.console.maxLines) {
			try {
				startOffset = this.console.textArea.getLineStartOffset(0);
				endOffset = this.console.textArea.getLineEndOffset(999);
				ConsolePanel.removeBlock(startOffset, endOffset);
				
			} catch (BadLocationException ex) { 
			}
		}
	}

	@Override
	public void changedUpdate(DocumentEvent e) {
		lineCount = this.console.textArea.getLineCount();
		if (lineCount > this.console.maxLines) {
			try {
				startOffset = this.console.textArea.getLineStartOffset(0);
				endOffset = this.console.textArea.getLineEndOffset(999);
				ConsolePanel.removeBlock(startOffset, endOffset);
				
			} catch (BadLocationException ex) { 
			}
		}
	}
}
