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
        Objects.requireNonNull(parent);
        this.panel = parent;
    }



    @Override
    public void run()
    {
        if (panel.resultsArea != null)
        {
            panel.resultsArea.setFont(AstroPixelProcessor.labelFont);
            panel.resultsArea.setBackground(Color.DARK_GRAY);
            panel.resultsArea.setForeground(CalibrationTaskPanel.textColor);
            // setText clears earlier content before the sections are appended.
            panel.resultsArea.setText(System.lineSeparator());
            panel.resultsArea.append( panel.titleText );
            panel.resultsArea.append(System.lineSeparator() + System.lineSeparator());
            panel.resultsArea.append( panel.detailsText );
            panel.resultsArea.append(System.lineSeparator());
            panel.resultsArea.append( panel.noteText );
            panel.resultsArea.append(System.lineSeparator() + System.lineSeparator());
            panel.resultsArea.append( panel.summaryText );
            panel.resultsArea.append(System.lineSeparator() + System.lineSeparator());
            panel.resultsArea.append( "" );
            panel.resultsArea.append(System.lineSeparator() + System.lineSeparator());
        }
    }
}
