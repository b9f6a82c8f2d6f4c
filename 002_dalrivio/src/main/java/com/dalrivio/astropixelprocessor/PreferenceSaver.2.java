package com.dalrivio.astropixelprocessor;

import com.dalrivio.frameList.ResultsGraphDialog;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

/**
 * <p>
 * Preference Saver saves the application and program settings in the users Java preferences, allowing settings to be
 * preserved between application runs.</p>
 *
 *
 */
public class PreferenceSaver {

    // The rest of loadSavedDefaults stands in PreferenceSaver.java; this line joins it once
    // ResultsGraphDialog is in the build.
    public static void loadSavedDefaults() {
        // The chart type default is always the first entry of ResultsGraphDialog.CHART_TYPES.
        analyticalChartTypeValue = ResultsGraphDialog.CHART_TYPES[0];
    }

}
