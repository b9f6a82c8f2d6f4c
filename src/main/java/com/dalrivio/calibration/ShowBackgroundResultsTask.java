/*
 * Runnable that fills the panel's info area with the step description, the boxes-needed text and
 * the still-needed text. The parts are separated by blank lines and drawn in label font, light red
 * on dark gray.
 */
package com.dalrivio.calibration;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.Color;
import java.util.Objects;

class ShowBackgroundResultsTask implements Runnable
{
    final CalibrationTaskPanel panel;



    ShowBackgroundResultsTask(CalibrationTaskPanel parent)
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
            panel.infoArea.setForeground(CalibrationTaskPanel.lightRed);
            // setText replaces any earlier content, so running the task again rebuilds the text
            // instead of adding to it. The block starts with one line break.
            panel.infoArea.setText(System.lineSeparator());
            panel.infoArea.append( panel.stepDescription );
            panel.infoArea.append(System.lineSeparator() + System.lineSeparator());
            panel.infoArea.append( panel.boxesNeededText );
            panel.infoArea.append(System.lineSeparator() + System.lineSeparator());
            panel.infoArea.append( panel.stillNeededText );
            panel.infoArea.append(System.lineSeparator() + System.lineSeparator());
            // The empty literal adds no text; only the three line breaks after it end the block.
            panel.infoArea.append( "" );
            panel.infoArea.append(System.lineSeparator() + System.lineSeparator() + System.lineSeparator());
        }
    }
}
