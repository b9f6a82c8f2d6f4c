/*
 * Handles toggling the direction button by storing the direction on the shared
 * RotateResizeSettings panel. It then relabels the button and the angle label with the current
 * angle and starts a preview.
 */
package com.dalrivio.batchTools;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Objects;

/** The rotation direction toggle: clockwise when selected, counter clockwise otherwise. */
class AngleDirectionListener implements ItemListener {

	final RotateResizeSettings panel;

	AngleDirectionListener(RotateResizeSettings panel) {
		this.panel = Objects.requireNonNull(panel);
	}

	@Override
	public void itemStateChanged(ItemEvent e) {
		// The same string serves as the button caption and as the suffix of the angle label.
		panel.direction = panel.directionButton.isSelected() ? "clockwise" : "counter clockwise";
		panel.directionButton.setText(panel.direction);
		panel.angleLabel.setText("   angle: " + panel.angle + " " + panel.direction);
		panel.startPreview();
	}
}
