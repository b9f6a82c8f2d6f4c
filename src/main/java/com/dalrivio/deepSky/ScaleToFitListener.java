/*
 * Fits the image to the view when the scaleToFit command fires while the scaleToFit check box is
 * selected; unchecking the box does nothing here.
 */
package com.dalrivio.deepSky;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Objects;

public class ScaleToFitListener implements ActionListener
{
    public ScaleToFitListener(MainWindow window)
    {
        Objects.requireNonNull(window);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        if ("scaleToFit".equals(e.getActionCommand()) && AstroPixelProcessor.scaleToFitCheckBox.isSelected())
        {
            // With the OpenGL viewer the canvas in use goes back to zoom 1; otherwise the CPU
            // panel is scaled to fit.
            if (AstroPixelProcessor.openGlViewerActive)
            {
                // The detached viewer's canvas gets resetZoomOnLoad and the docked canvas gets
                // resetDisplayScale; each flag is set before updateView so that call can see it.
                if (AstroPixelProcessor.imageViewerDetached) {
                    MainWindow.resetZoomOnLoad = true;
                    MainWindow.imageViewerCanvas.updateView();
                } else {
                    MainWindow.resetDisplayScale = true;
                    MainWindow.imageCanvas.updateView();
                }
            }
            else MainWindow.imagePanel.scaleToFit();
        }
    }
}
