/*
 * Sets the check box in column 0 of every frame table row of type frameTypes[9] to match
 * selectAllSecondToggle, labels that toggle all or none, and redraws the frame list through a new
 * FrameListPanel. Rows of other types keep their check state.
 */
package com.dalrivio.deepSky;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.frameDetails.FrameListPanel;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Objects;

public class SelectAllSecondItemListener implements ItemListener
{
    public SelectAllSecondItemListener(MainWindow window) {
        Objects.requireNonNull(window);
    }

    @Override
    public void itemStateChanged(ItemEvent e) {
        // SELECTED checks the matching rows; any other state change unchecks them.
        if (e.getStateChange() == ItemEvent.SELECTED) {

            AstroPixelProcessor.selectAllSecondToggle.setText
                    ("all");
            // Without a table only the label changes and nothing is redrawn.
            if (MainWindow.frameTable != null) {
                for (int i = 0; i < MainWindow.frameTable.length; i++)
                    if (MainWindow.frameTypeOf(
                            (((String) MainWindow.frameTable[i][1]).toString()))
                            .equals(AstroPixelProcessor.frameTypes[9]))
                        MainWindow.frameTable[i][0] = true;

                // fileNamesDeAbbr comes from sortOrderToggle, not from this listener's toggle; the
                // other display arguments are fixed.
                boolean fileNamesDeAbbr =
                        AstroPixelProcessor.sortOrderToggle.isSelected();
                // A new panel is created for each redraw and listens to its own property changes
                // before display runs.
                FrameListPanel APPP = new FrameListPanel();
                APPP.addPropertyChangeListener(APPP);
                APPP.display(false, false, null,
                        fileNamesDeAbbr,
                        false, false);
            }
        } else {
            AstroPixelProcessor.selectAllSecondToggle.setText
                    ("none");
            if (MainWindow.frameTable != null) {
                // Same scan as above, writing false; rows of other types are skipped.
                for (int i = 0; i < MainWindow.frameTable.length; i++)
                    if (MainWindow.frameTypeOf(
                            (((String) MainWindow.frameTable[i][1]).toString()))
                            .equals(AstroPixelProcessor.frameTypes[9]))
                        MainWindow.frameTable[i][0] = false;
                boolean fileNamesDeAbbr =
                        AstroPixelProcessor.sortOrderToggle.isSelected();
                FrameListPanel APPP = new FrameListPanel();
                APPP.addPropertyChangeListener(APPP);
                APPP.display(false, false, null,
                        fileNamesDeAbbr,
                        false, false);
            }
        }
        // Only the local parameter is cleared; the event object is unchanged.
        e = null;
    }
}
