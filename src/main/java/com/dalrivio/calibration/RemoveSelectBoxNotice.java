package com.dalrivio.calibration;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.deepSky.MainWindow;

import java.util.Objects;

class RemoveSelectBoxNotice
implements Runnable
{
	RemoveSelectBoxNotice ( final CalibrationTaskPanel parent )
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
		// The number shown is the size of MainWindow.selectionBoxes at the moment run executes, not
		// when this notice was created.
		AstroPixelProcessor.consoleArea.append
		(
		 "removing last area select box #" 
		 +
		 MainWindow.selectionBoxes.size ( )
		 +
		 System.lineSeparator ( )
		);
		CalibrationTaskPanel.resetScrollPosition();
	}

}
