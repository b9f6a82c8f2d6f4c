package com.dalrivio.batchTools;

import java.util.Objects;

import javax.swing.LayoutFocusTraversalPolicy;

/** Focus order of the file selection dialog: its components in layout order. */
class FileSelectionFocusPolicy extends LayoutFocusTraversalPolicy {

	private static final long serialVersionUID = 1L;

	FileSelectionFocusPolicy(FileSelectionDialog dialog) {
		Objects.requireNonNull(dialog);
	}
}
