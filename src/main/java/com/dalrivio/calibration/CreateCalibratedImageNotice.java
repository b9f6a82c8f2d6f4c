/*
 * Runnable that CalibrateBackgroundWorker posts with SwingUtilities.invokeLater just before it
 * submits the BackgroundNeutralizer, so the step is logged on the event dispatch thread.
 */
package com.dalrivio.calibration;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

class CreateCalibratedImageNotice
implements Runnable
{
	CreateCalibratedImageNotice ( 
			final CalibrateBackgroundWorker parent )
	{
		super ( );
		if ( parent == null ) throw new NullPointerException ( );
	}

    /*
     * (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
	@Override
	public void run ( )
	{
		// statusText is a static field that the other worker notices also overwrite, so it keeps
		// only the latest stage message.
		CalibrationTaskPanel.statusText =
		"creating calibrated image using current area select boxes..."
		+
		System.lineSeparator ( );
		AstroPixelProcessor.consoleArea.append
		( CalibrationTaskPanel.statusText );
		CalibrationTaskPanel.resetScrollPosition();
	}

}
