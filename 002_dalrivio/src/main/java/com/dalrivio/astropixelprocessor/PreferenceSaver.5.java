package com.dalrivio.astropixelprocessor;

import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.deepSky.RgbSliderPanel;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * This class persists UI settings through java.util.prefs under the user root node
 * "astropixelprocessor". Single values sit on that node, and the tab settings sit in its "Tab0"
 * and "Tab1" children. Every save reports success or failure to the console and never throws a
 * checked exception to the caller.
 */
public class PreferenceSaver {

    // The rest of saveFrameListColumnOrder stands in PreferenceSaver.java; these lines join it
    // once the frame list table is in the build.
    public static void saveFrameListColumnOrder() {
        // The table's column order is committed into AstroPixelProcessor.frameListColumnOrder
        // first. Without that step, this would store whatever order was last committed rather than
        // the one on screen.
        MainWindow.frameListPanel.commitColumnOrder();
    }

}
