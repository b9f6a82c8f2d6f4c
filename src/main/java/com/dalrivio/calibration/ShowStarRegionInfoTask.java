/*
 * Runnable that fills the panel's info area with the step description and the created text. The
 * parts are separated by blank lines and drawn in label font on dark gray.
 */
package com.dalrivio.calibration;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.Color;
import java.util.Objects;

class ShowStarRegionInfoTask implements Runnable
{
    final CalibrationTaskPanel panel;



    ShowStarRegionInfoTask(CalibrationTaskPanel parent)
    {
        Objects.requireNonNull(parent);
        this.panel = parent;
    }



    @Override
    public void run()
    {
        // Nothing happens while the info area is null.
        if (panel.infoArea != null)
        {
            panel.infoArea.setFont(AstroPixelProcessor.labelFont);
            panel.infoArea.setBackground(Color.DARK_GRAY);
            // Unlike the other result views, this one uses lightGreen instead of lightRed.
            panel.infoArea.setForeground(CalibrationTaskPanel.lightGreen);
            // setText replaces any earlier content, so a repeated run rebuilds the text instead of
            // doubling it.
            panel.infoArea.setText(System.lineSeparator());
            panel.infoArea.append( panel.stepDescription );
            panel.infoArea.append(System.lineSeparator() + System.lineSeparator());
            panel.infoArea.append( panel.createdText );
            panel.infoArea.append(System.lineSeparator() + System.lineSeparator());
            // The two empty literals add no text; only the line breaks after them reach the area.
            panel.infoArea.append( "" );
            panel.infoArea.append(System.lineSeparator() + System.lineSeparator());
            panel.infoArea.append( "" );
            panel.infoArea.append(System.lineSeparator() + System.lineSeparator() + System.lineSeparator());
        }
    }
}
