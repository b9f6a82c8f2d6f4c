/*
 * Hands every action of the flip Y control to the panel's startPreview; the panel is fixed at
 * construction.
 */
package com.dalrivio.batchTools;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Objects;

/** Changing flip Y previews the rotate/resize settings again. */
class FlipYListener implements ActionListener {

	final RotateResizeSettings panel;

	FlipYListener(RotateResizeSettings panel) {
		// requireNonNull makes a null panel fail here, not on the first click.
		this.panel = Objects.requireNonNull(panel);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		panel.startPreview();
	}
}
