/*
 * Runnable that CalibrateBackgroundWorker posts with SwingUtilities.invokeLater after
 * neutralization ends and before the image goes to ImageLoadTask2 for display.
 */
package com.dalrivio.calibration;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

class SendImageToViewerNotice
implements Runnable
{
	SendImageToViewerNotice ( final CalibrateBackgroundWorker parent )
	{
		super ( );

		if ( parent == null )
			 throw
			 new NullPointerException ( );
	}

    /*
     * (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
	@Override
	public void run ( )
	{
		// The message goes into the shared static statusText, replacing the previous stage's text,
		// and is then appended to the console.
		CalibrationTaskPanel.statusText = 
		"sending calibrated image to image viewer..."
		+
		System.lineSeparator ( );
		AstroPixelProcessor.consoleArea.append
		( CalibrationTaskPanel.statusText );
		CalibrationTaskPanel.resetScrollPosition();
	}
}
