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
        // This only acts while the scale-to-fit box is ticked.
        if ("scaleToFit".equals(e.getActionCommand()) && AstroPixelProcessor.scaleToFitCheckBox.isSelected())
        {
            // In comparison view only the selected panel is fitted. Otherwise the single image
            // panel is scaled.
            if (AstroPixelProcessor.openGlViewerActive)
            {
                if (AstroPixelProcessor.imageViewerDetached)
                    MainWindow.firstComparisonPanel.fitToView();
                else
                    MainWindow.secondComparisonPanel.fitToView();
            }
            else MainWindow.imagePanel.scaleToFit();
        }
    }
}
