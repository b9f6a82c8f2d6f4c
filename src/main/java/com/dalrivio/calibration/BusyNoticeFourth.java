/*
 * Runnable that appends a please-wait line to AstroPixelProcessor.consoleArea and resets the
 * panel's scroll position.
 */
package com.dalrivio.calibration;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.util.Objects;

class BusyNoticeFourth
implements Runnable
{
	BusyNoticeFourth ( final CalibrationTaskPanel parent )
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
		( "already calculating... please wait..." 
		  +
		  System.lineSeparator ( )
		);

		// so the message will be shown
		CalibrationTaskPanel.resetScrollPosition();
	}

}
