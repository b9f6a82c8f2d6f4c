package com.dalrivio.batchTools;

import java.awt.event.ActionEvent;
import java.util.Objects;

import javax.swing.AbstractAction;
import javax.swing.JList;

/**
 * Arrow key down held on the file list: moves the selection one file while the list is marked as
 * adjusting, so the frame is loaded once, when the key is released.
 */
class ListDownAction extends AbstractAction {

	private static final long serialVersionUID = 1L;

	final FileSelectionDialog dialog;

	ListDownAction(FileSelectionDialog dialog) {
		this.dialog = Objects.requireNonNull(dialog);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		JList list = (JList) e.getSource();
		int index = Math.max(0, Math.min(list.getModel().getSize() - 1, list.getSelectedIndex() + (1)));
		list.setValueIsAdjusting(true);
		list.setSelectedIndex(index);
		list.ensureIndexIsVisible(index);
	}
}
