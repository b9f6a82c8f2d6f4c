package com.dalrivio.batchTools;

import java.awt.event.ActionEvent;
import java.util.Objects;

import javax.swing.AbstractAction;
import javax.swing.JList;

/** Arrow key up released on the file list: ends the adjusting, which loads the selected frame. */
class ListUpReleasedAction extends AbstractAction {

	private static final long serialVersionUID = 1L;

	final FileSelectionDialog dialog;

	ListUpReleasedAction(FileSelectionDialog dialog) {
		this.dialog = Objects.requireNonNull(dialog);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		((JList) e.getSource()).setValueIsAdjusting(false);
	}
}
