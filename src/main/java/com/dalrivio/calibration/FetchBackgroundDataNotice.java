/*
 * Runnable that CalibrateBackgroundWorker posts with SwingUtilities.invokeLater right after it
 * builds the select box bounds and before the normalization calculation is submitted.
 */
package com.dalrivio.calibration;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

class FetchBackgroundDataNotice
implements Runnable
{

	FetchBackgroundDataNotice ( final CalibrateBackgroundWorker parent )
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
		
		// The message goes into the shared static statusText first, and the same text is then
		// appended to the console.
		CalibrationTaskPanel.statusText = 
		"getting local background data from current area select boxes..." 
		+
		System.lineSeparator ( );
		AstroPixelProcessor.consoleArea.append
		( CalibrationTaskPanel.statusText );
		CalibrationTaskPanel.resetScrollPosition();
	}
}
