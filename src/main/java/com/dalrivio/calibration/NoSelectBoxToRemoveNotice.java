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
		// A line separator is appended here, so the next text written to the log starts on
		// a new line.
		AstroPixelProcessor.consoleArea.append
		(
		 "no area select boxes left to remove" 
		 +
		 System.lineSeparator ( )
		);
		CalibrationTaskPanel.resetScrollPosition();
	}

}
