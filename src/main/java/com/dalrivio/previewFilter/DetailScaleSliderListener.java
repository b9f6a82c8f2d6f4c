/*
 * Shows the owner panel's detail scale slider in a text field as a tenths value, and starts a
 * preview when the slider value settles.
 */
package com.dalrivio.previewFilter;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.util.Objects;

import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class DetailScaleSliderListener implements ChangeListener
    {
    final JTextField valueField;
    final StretchControlPanel owner;

	DetailScaleSliderListener(StretchControlPanel owner, JTextField valueField1)
	    {
	    this.valueField = valueField1;
	    this.owner = Objects.requireNonNull(owner);
	    }

	@Override
    public void stateChanged(ChangeEvent CE)
	    {
		// A value of 0, the reset default, shows as 0.0, and 15 shows as 1.5.
		valueField.setText(AstroPixelProcessor.decimalFormat.format(owner.detailScaleSlider.getValue() / 10D));

		//Trigger a repaint
		owner.detailScaleSlider.repaint();

		// This flag is true only while dragging, so a drag starts one preview, at release.
		if (!((JSlider)CE.getSource()).getValueIsAdjusting())
		    {
		    StretchControlPanel.startPreviewTask();
		    }

	    }

    }
