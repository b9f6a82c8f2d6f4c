/*
 * Shows the owner panel's saturation slider value in a text field, scaled from tenths, and starts
 * a preview once the user stops adjusting.
 */
package com.dalrivio.previewFilter;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.util.Objects;

import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class SaturationSliderListener implements ChangeListener
    {
    final JTextField valueField;
    final StretchControlPanel owner;
	
	SaturationSliderListener(StretchControlPanel owner, JTextField valueField1)
	    {
	    this.valueField = valueField1;
	    this.owner = Objects.requireNonNull(owner);
	    }
    
	@Override
    public void stateChanged(ChangeEvent CE)
	    {
		// A slider value of 0, the reset value, displays as 0.0, and 35 as 3.5.
		valueField.setText(AstroPixelProcessor.decimalFormat.format(owner.saturationSlider.getValue() / 10D));
	
		//Trigger a repaint
		owner.saturationSlider.repaint();

		// Calls to setValue from code are not adjusting, so they start a preview too.
		if (!((JSlider)CE.getSource()).getValueIsAdjusting())
		    {
		    StretchControlPanel.startPreviewTask();
		    }
	    
	    }

    }
