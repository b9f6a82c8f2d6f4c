/*
 * Runnable that tells the user, through AstroPixelProcessor.consoleArea, to press calculate to
 * build a model, then resets the scroll position.
 */
package com.dalrivio.calibration;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.util.Objects;

class CalculateHintNotice
implements Runnable
{
	CalculateHintNotice ( final CalibrationTaskPanel parent )
	{
		super ( );

		// The panel is only null-checked, so a null argument throws NullPointerException at
		// construction.
		Objects.requireNonNull ( parent );
	}

    /*
     * (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
	@Override
	public void run ( )
	{
		AstroPixelProcessor.consoleArea.append
		( "please click on calculate to create a model" 
		  +
		  System.lineSeparator ( )
		);

		// so the message will be shown
		CalibrationTaskPanel.resetScrollPosition();
	}

}
