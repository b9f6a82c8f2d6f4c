package com.dalrivio.calibration;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.util.Objects;

class NoSelectBoxToRemoveNotice
implements Runnable
{
	NoSelectBoxToRemoveNotice ( final CalibrationTaskPanel parent )
	{
		super ( );

		Objects.requireNonNull ( parent );
	}

    /*
     * (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
	@Override
	public void run ( )
	{
		// No line separator is appended here, so the next text written to the log continues on
		// this line.
		AstroPixelProcessor.consoleArea.append
		(
		 "no area select boxes left to remove" 
		);
		CalibrationTaskPanel.resetScrollPosition();
	}

}
