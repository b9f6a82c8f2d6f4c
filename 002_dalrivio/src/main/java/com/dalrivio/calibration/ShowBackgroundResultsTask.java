package com.dalrivio.calibration;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.Color;
import java.util.Objects;

/**
 * Rebuilds the results text with title, result and footer, each followed by a blank line. Does
 * nothing while resultsArea is null.
 */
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
        if (panel.resultsArea != null)
        {
            panel.resultsArea.setFont(AstroPixelProcessor.labelFont);
            panel.resultsArea.setBackground(Color.DARK_GRAY);
            panel.resultsArea.setForeground(CalibrationTaskPanel.textColor);
            // setText replaces earlier content, so repeated runs do not accumulate text.
            panel.resultsArea.setText(System.lineSeparator());
            panel.resultsArea.append( panel.titleText );
            panel.resultsArea.append(System.lineSeparator() + System.lineSeparator());
            panel.resultsArea.append( panel.resultText );
            panel.resultsArea.append(System.lineSeparator() + System.lineSeparator());
            panel.resultsArea.append( panel.footerText );
            panel.resultsArea.append(System.lineSeparator() + System.lineSeparator());
            panel.resultsArea.append( "" );
            panel.resultsArea.append(System.lineSeparator() + System.lineSeparator() + System.lineSeparator());
        }
    }
}
