/*
 * When an action with the command resetLevels arrives, restores nine stretch sliders of the owner
 * panel to fixed values; other commands are ignored.
 */
package com.dalrivio.previewFilter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Objects;

class ResetLevelsListener2 implements ActionListener
	{
	final StretchControlPanel owner;

	ResetLevelsListener2(StretchControlPanel owner)
		{
		this.owner = Objects.requireNonNull(owner);
		}

	@Override
	public void actionPerformed(ActionEvent AE)
		{
		if ("resetLevels".equals(AE.getActionCommand()))
			{
			// Each setValue notifies the slider's change listeners only if the value changes, and
			// because it is not adjusting, it can start one preview per slider.
			owner.backgroundSlider.setValue(200);
			owner.signalWidthSlider.setValue(30);
			owner.highlightProtectionSlider.setValue(0);
			owner.contrastSlider.setValue(0);
			owner.colorPreservationSlider.setValue(250);
			owner.saturationSlider.setValue(0);
			owner.backgroundThresholdSlider.setValue(200);
			owner.detailScaleSlider.setValue(0);
			owner.starProtectionSlider.setValue(1000);
			}
		}
	}
