/*
 * Fills panel.infoArea with the step description, the two too-small lines, the boxes-needed text
 * and the still-needed text, read from the panel at run time. The area is shared with the other
 * Show tasks, so this output replaces theirs.
 */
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
        // Rejects a null parent at construction, so run() can dereference panel without a check.
        Objects.requireNonNull(parent);
        this.panel = parent;
    }



    @Override
    public void run()
    {
        // While infoArea is still null, run() returns without writing anything.
        if (panel.infoArea != null)
        {
            // Font and colours are set on every run because other views of this area change them;
            // ShowStarRegionInfoTask, for example, sets light green.
            panel.infoArea.setFont(AstroPixelProcessor.labelFont);
            panel.infoArea.setBackground(Color.DARK_GRAY);
            panel.infoArea.setForeground(CalibrationTaskPanel.lightRed);
            // Starting with setText clears whatever the previous task displayed.
            panel.infoArea.setText(System.lineSeparator());
            panel.infoArea.append( panel.stepDescription );
            panel.infoArea.append(System.lineSeparator() + System.lineSeparator());
            panel.infoArea.append( panel.tooSmallLine1 );
            panel.infoArea.append(System.lineSeparator());
            panel.infoArea.append( panel.tooSmallLine2 );
            panel.infoArea.append(System.lineSeparator() + System.lineSeparator());
            panel.infoArea.append( panel.boxesNeededText );
            panel.infoArea.append(System.lineSeparator() + System.lineSeparator());
            panel.infoArea.append( panel.stillNeededText );
            // Every section, the last one included, ends with two line breaks, which leaves a
            // trailing blank line.
            panel.infoArea.append(System.lineSeparator() + System.lineSeparator());
        }
    }
}
