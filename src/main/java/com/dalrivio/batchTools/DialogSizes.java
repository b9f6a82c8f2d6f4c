package com.dalrivio.batchTools;

import java.awt.Dimension;

/** The size the batch tools' file dialogs open with. */
final class DialogSizes {

	private DialogSizes() {
	}

	static Dimension defaultSize() {
		return new Dimension(600, 500);
	}
}
