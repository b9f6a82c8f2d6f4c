/*
 * Appends a request for more area select boxes to AstroPixelProcessor.consoleArea when run, then
 * resets the panel's scroll position.
 */
package com.dalrivio.calibration;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.util.Objects;

class AddSelectBoxNoticeFifth
implements Runnable
{
	AddSelectBoxNoticeFifth ( final CalibrationTaskPanel parent )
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
		( "create more area select boxes please..." 
		  +
		  System.lineSeparator ( )
		);

		// so the message will be shown
		CalibrationTaskPanel.resetScrollPosition();
	}

}
