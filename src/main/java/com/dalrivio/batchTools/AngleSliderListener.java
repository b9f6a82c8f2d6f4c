package com.dalrivio.batchTools;

import java.util.Objects;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/** The rotation angle slider: shows the angle, and previews once the slider is released. */
class AngleSliderListener implements ChangeListener {

	final RotateResizeSettings panel;

	AngleSliderListener(RotateResizeSettings panel) {
		this.panel = Objects.requireNonNull(panel);
	}

	@Override
	public void stateChanged(ChangeEvent e) {
		JSlider slider = (JSlider) e.getSource();
		panel.angle = slider.getValue();
		panel.angleLabel.setText("   angle: " + panel.angle + " " + panel.direction);
		if (!slider.getValueIsAdjusting()) panel.startPreview();
	}
}
