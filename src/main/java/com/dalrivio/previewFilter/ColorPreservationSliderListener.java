/*
 * Keeps a text field in step with the owner panel's colour preservation slider, and starts a
 * preview only once a change is final, not during a drag.
 */
package com.dalrivio.previewFilter;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.util.Objects;

import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class ColorPreservationSliderListener implements ChangeListener
    {
    final JTextField valueField;
    final StretchControlPanel owner;
	
	ColorPreservationSliderListener(StretchControlPanel owner, JTextField valueField1)
	    {
	    this.valueField = valueField1;
	    this.owner = Objects.requireNonNull(owner);
	    }
    
	@Override
    public void stateChanged(ChangeEvent CE)
	    {
		// Reads the owner's slider rather than the event source and divides by ten, so 250 shows
		// as 25.0.
		valueField.setText(AstroPixelProcessor.decimalFormat.format(owner.colorPreservationSlider.getValue() / 10D));
	
		//Trigger a repaint
		owner.colorPreservationSlider.repaint();

		// The cast throws if the event source is not a JSlider.
		if (!((JSlider)CE.getSource()).getValueIsAdjusting())
		    {
		    StretchControlPanel.startPreviewTask();
		    }
	    
	    }

    }
