/*
 * Listens to the owner panel's background threshold slider, copying its value into a text field on
 * every change and asking for a new preview only when the user releases the slider.
 */
package com.dalrivio.previewFilter;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.util.Objects;

import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class BackgroundThresholdSliderListener implements ChangeListener
    {
    final JTextField valueField;
    final StretchControlPanel owner;
	
	BackgroundThresholdSliderListener(StretchControlPanel owner, JTextField valueField1)
	    {
	    this.valueField = valueField1;
	    this.owner = Objects.requireNonNull(owner);
	    }
    
	@Override
    public void stateChanged(ChangeEvent CE)
	    {
		// Slider units are tenths, so 205 becomes 20.5 before formatting.
		valueField.setText(AstroPixelProcessor.decimalFormat.format(owner.backgroundThresholdSlider.getValue() / 10D));
	
		//Trigger a repaint
		owner.backgroundThresholdSlider.repaint();

		// Skipping this while dragging avoids one preview per slider step.
		if (!((JSlider)CE.getSource()).getValueIsAdjusting())
		    {
		    StretchControlPanel.startPreviewTask();
		    }
	    
	    }

    }
