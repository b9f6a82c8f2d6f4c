package com.dalrivio.batchTools;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Objects;

/**
 * Relists the files of a confirmation dialog with their full paths or with bare names, as its
 * "show full file path" box says.
 */
class FilePathToggleListener implements ActionListener {

	private final FileConfirmPanel panel;
	private final File[] files;

	FilePathToggleListener(FileConfirmPanel panel, File[] files) {
		this.panel = Objects.requireNonNull(panel);
		this.files = files;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		boolean fullPath = panel.fullPathCheckBox.isSelected();
		StringBuilder text = new StringBuilder();
		text.append("    ").append(System.lineSeparator());
		text.append("     selected files:     ").append(System.lineSeparator());
		text.append("   ").append(System.lineSeparator());
		for (File file : files) {
			text.append("     ").append(fullPath ? file.getPath() : file.getName()).append("   ").append(System.lineSeparator());
		}
		text.append("    ").append(System.lineSeparator());
		text.append(panel.promptText).append(System.lineSeparator());
		text.append("    ").append(System.lineSeparator());
		panel.fileListArea.setText(text.toString());
	}
}
