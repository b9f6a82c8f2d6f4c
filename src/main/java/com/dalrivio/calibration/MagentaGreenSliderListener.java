/*
 * Keeps a CalibrationTaskPanel's magenta-green label in step with its slider, showing the slider
 * value as a percentage.
 */
package com.dalrivio.calibration;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class MagentaGreenSliderListener
implements ChangeListener
{
	final CalibrationTaskPanel calibrationFrame;

	MagentaGreenSliderListener ( final CalibrationTaskPanel parent )
	{
		super ( );
        
		if ( parent == null ) throw new NullPointerException ( );

		this.calibrationFrame = parent;
	}


	@Override
	public void stateChanged
	( final ChangeEvent evt )
	{
		// The cast expects the listener to be registered on a JSlider; any other event source
		// throws ClassCastException.
		JSlider source =
		( JSlider ) evt.getSource ( );

		if ( !source.getValueIsAdjusting ( )
             |
             source.getValueIsAdjusting ( )
		   )
		{
			// The label is rewritten on every change event, both while the slider is dragged and
			// on release; a value of 25 becomes 0.25 before percentFormat formats it.
			calibrationFrame.magentaGreenLabel.
			setText
			( 
			 "MAGENTA - GREEN: CONSTANT: "
			 +
			 AstroPixelProcessor.percentFormat.format
			 ( 
			  calibrationFrame.magentaGreenSlider.
			  getValue ( ) / 100.0
			 ) 
			);
		}
	}


}
