/*
 * Rebuilds panel.infoArea as a dark-gray, light-red view of the panel's step description, its two
 * too-small lines and its created text, separated by blank lines. The strings are read from the
 * panel when run() executes, so the panel must set them first. The other Show tasks write to the
 * same infoArea, so whichever runs last decides what is shown.
 */
package com.dalrivio.calibration;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.Color;
import java.util.Objects;

/**
 * Rebuilds the results text as title, details, note and summary. Does nothing while resultsArea is
 * null.
 */
class ShowBackgroundDispersionTask implements Runnable
{
    final CalibrationTaskPanel panel;



    ShowBackgroundDispersionTask(CalibrationTaskPanel parent)
    {
        // A null parent fails here with a NullPointerException, not later inside run().
        Objects.requireNonNull(parent);
        this.panel = parent;
    }



    @Override
    public void run()
    {
        if (panel.infoArea != null)
        {
            panel.infoArea.setFont(AstroPixelProcessor.labelFont);
            panel.infoArea.setBackground(Color.DARK_GRAY);
            panel.infoArea.setForeground(CalibrationTaskPanel.lightRed);
            // setText clears earlier content before the sections are appended.
            panel.infoArea.setText(System.lineSeparator());
            panel.infoArea.append( panel.stepDescription );
            panel.infoArea.append(System.lineSeparator() + System.lineSeparator());
            // Only one line break separates the two too-small lines, so they read as one block.
            panel.infoArea.append( panel.tooSmallLine1 );
            panel.infoArea.append(System.lineSeparator());
            panel.infoArea.append( panel.tooSmallLine2 );
            panel.infoArea.append(System.lineSeparator() + System.lineSeparator());
            panel.infoArea.append( panel.createdText );
            panel.infoArea.append(System.lineSeparator() + System.lineSeparator());
            panel.infoArea.append( "" );
            panel.infoArea.append(System.lineSeparator() + System.lineSeparator());
        }
    }
}
