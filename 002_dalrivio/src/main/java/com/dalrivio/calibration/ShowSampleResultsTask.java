package com.dalrivio.calibration;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.Color;
import java.util.Objects;

/**
 * Rebuilds the results text as title, details, note, result and footer. Note follows details after
 * a single line break.
 */
class ShowSampleResultsTask implements Runnable
{
    final CalibrationTaskPanel panel;



    ShowSampleResultsTask(CalibrationTaskPanel parent)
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
            // Starting with setText clears whatever the previous task displayed.
            panel.resultsArea.setText(System.lineSeparator());
            panel.resultsArea.append( panel.titleText );
            panel.resultsArea.append(System.lineSeparator() + System.lineSeparator());
            panel.resultsArea.append( panel.detailsText );
            panel.resultsArea.append(System.lineSeparator());
            panel.resultsArea.append( panel.noteText );
            panel.resultsArea.append(System.lineSeparator() + System.lineSeparator());
            panel.resultsArea.append( panel.resultText );
            panel.resultsArea.append(System.lineSeparator() + System.lineSeparator());
            panel.resultsArea.append( panel.footerText );
            panel.resultsArea.append(System.lineSeparator() + System.lineSeparator());
        }
    }
}
