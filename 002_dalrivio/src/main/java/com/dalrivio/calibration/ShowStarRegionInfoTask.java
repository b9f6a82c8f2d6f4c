package com.dalrivio.calibration;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.Color;
import java.util.Objects;

/**
 * Rebuilds the results text with title and summary. Does nothing while resultsArea is null.
 */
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
        // All output is skipped when no results area exists yet.
        if (panel.resultsArea != null)
        {
            panel.resultsArea.setFont(AstroPixelProcessor.labelFont);
            panel.resultsArea.setBackground(Color.DARK_GRAY);
            // Unlike the other result views, this one uses highlightColor instead of textColor.
            panel.resultsArea.setForeground(CalibrationTaskPanel.highlightColor);
            panel.resultsArea.setText(System.lineSeparator());
            panel.resultsArea.append( panel.titleText );
            panel.resultsArea.append(System.lineSeparator() + System.lineSeparator());
            panel.resultsArea.append( panel.summaryText );
            panel.resultsArea.append(System.lineSeparator() + System.lineSeparator());
            panel.resultsArea.append( "" );
            panel.resultsArea.append(System.lineSeparator() + System.lineSeparator());
            panel.resultsArea.append( "" );
            panel.resultsArea.append(System.lineSeparator() + System.lineSeparator() + System.lineSeparator());
        }
    }
}
