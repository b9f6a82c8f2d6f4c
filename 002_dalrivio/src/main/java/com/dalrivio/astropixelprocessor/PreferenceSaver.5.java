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
    public static String logPrefix = "USER PREFERENCES : ";
    /**
     * Renaming these node paths or any key below makes values saved by earlier sessions
     * unreachable, because lookups go by the exact path and key.
     */
    private static final Preferences appPrefs = Preferences.userRoot().node("astropixelprocessor");
    private static final Preferences tab0Node = appPrefs.node("Tab0");
    private static final Preferences tab1Prefs = appPrefs.node("Tab1");

    private static int defaultFrameListY;
    private static boolean soundOnCompletionMode;
    private static String soundOnCompletionTune;
    private static boolean defaultDetachFrameList;
    private static boolean detachFrameList;
    private static int topBottomDividerLocation;
    private static double imageViewerSplitPaneDividerRatio;
    private static boolean defaultDetachImageViewer;
    private static boolean detachImageViewer;
    private static int cpuThreadCount;
    private static byte[] frameListColumnOrder;
    private static String analyticalChartType;
    private static Boolean useRejectMedianMap;
    private static Boolean autoDetectMastersIsActiveValue;
    private static Boolean autoDetectMasters;
    private static Boolean defaultSortFrames;
    private static Boolean pendingRejectionMap;
    private static Boolean rejectionMapActive;
    private static Boolean defaultMasterDarkFlatRejectionMap;

    /**
     * The logger is used only when a whole tab node fails to flush. All other outcomes go to
     * ConsolePanel.
     */
    private static final Logger logger = Logger.getLogger(PreferenceSaver.class.getName());

    /**
     * The current mode is copied into the static field first, so the failure message reports the
     * same value that was attempted.
     */
    public static void saveDetachFrameListMode() {
        detachFrameList = AstroPixelProcessor.detachFrameListPanelMode;
        try {
            appPrefs.putBoolean("detach.framelist.mode", detachFrameList);
            // The flush writes to the backing store immediately. A BackingStoreException from it
            // is reported the same way as a failed put, even though the put itself may already
            // have succeeded.
            appPrefs.flush();
            ConsolePanel.writeLine(logPrefix + " the detach frame list panel mode: " + detachFrameList +
                    " is saved for a next Astro Pixel Processor session.");
        } catch (IllegalStateException | IllegalArgumentException | BackingStoreException e) {
            //If it is an IllegalArgumentException, the value is bogus and something is wrong in the program
            //If it is an IllegalStateException, the node has been removed. This should not happen unless tampered with
            ConsolePanel.writeLine(logPrefix + " we could NOT save the detach frame list panel mode: " +
                    detachFrameList + " for a next Astro Pixel Processor session.");
        }
    }

    public static void saveTopBottomSplitLocation() {
        topBottomDividerLocation = AstroPixelProcessor.topBottomSplitLocation;
        try {
            appPrefs.putInt("topBottomSplitPane.divider.location", topBottomDividerLocation);
            appPrefs.flush();
            ConsolePanel.writeLine(logPrefix + " the top/bottom splitpane divider location: " + topBottomDividerLocation +
                    " is saved for a next Astro Pixel Processor session.");
        } catch (IllegalStateException | IllegalArgumentException | BackingStoreException e) {
            //If it is an IllegalArgumentException, the value is bogus and something is wrong in the program
            //If it is an IllegalStateException, the node has been removed. This should not happen unless tampered with
            ConsolePanel.writeLine(logPrefix + " we could NOT save the top/bottom splitpane divider location: " +
                    topBottomDividerLocation + " for a next Astro Pixel Processor session.");
        }
    }

    public static void saveImageViewerSplitRatio() {
        // A ratio above 0.95 is reset to 0.5 in the live AstroPixelProcessor field as well as in
        // what is stored, so this save also changes the in-memory setting. For example, 0.97
        // becomes 0.5 in both places, while exactly 0.95 is kept.
        if (AstroPixelProcessor.imageViewerSplitRatio > 0.95) {
            AstroPixelProcessor.imageViewerSplitRatio = 0.5;
        }
        imageViewerSplitPaneDividerRatio = AstroPixelProcessor.imageViewerSplitRatio;
        try {
            appPrefs.putDouble("imageViewerSplitPane.divider.ratioLocation", imageViewerSplitPaneDividerRatio);
            appPrefs.flush();
            ConsolePanel.writeLine(logPrefix + " the image viewer splitpane divider ratio location: " +
                    imageViewerSplitPaneDividerRatio +
                    " is saved for a next Astro Pixel Processor session.");
        } catch (IllegalStateException | IllegalArgumentException | BackingStoreException e) {
            //If it is an IllegalArgumentException, the value is bogus and something is wrong in the program
            //If it is an IllegalStateException, the node has been removed. This should not happen unless tampered with
            ConsolePanel.writeLine(logPrefix + " we could NOT save the image viewer splitpane divider ratio location: " +
                    imageViewerSplitPaneDividerRatio + " for a next Astro Pixel Processor session.");
        }
    }

    public static void saveDetachImageViewerMode() {
        detachImageViewer = AstroPixelProcessor.detachImageViewer;
        try {
            appPrefs.putBoolean("detach.imageviewer.mode", detachImageViewer);
            appPrefs.flush();
            ConsolePanel.writeLine(logPrefix + " the detach image viewer mode: " + detachImageViewer +
                    " is saved for a next Astro Pixel Processor session.");
        } catch (IllegalStateException | IllegalArgumentException | BackingStoreException e) {
            //If it is an IllegalArgumentException, the value is bogus and something is wrong in the program
            //If it is an IllegalStateException, the node has been removed. This should not happen unless tampered with
            ConsolePanel.writeLine(logPrefix + " we could NOT save the detach image viewer mode: " +
                    detachImageViewer + " for a next Astro Pixel Processor session.");
        }
    }

    public static void saveSoundOnCompletionMode() {
        soundOnCompletionMode = AstroPixelProcessor.soundOnCompletionMode;
        try {
            appPrefs.putBoolean("sound.on.process.completion.mode", soundOnCompletionMode);
            appPrefs.flush();
            ConsolePanel.writeLine(logPrefix + " the Sound On Process Completion mode: " + soundOnCompletionMode +
                    " is saved for a next Astro Pixel Processor session.");
        } catch (IllegalStateException | IllegalArgumentException | BackingStoreException e) {
            //If it is an IllegalArgumentException, the value is bogus and something is wrong in the program
            //If it is an IllegalStateException, the node has been removed. This should not happen unless tampered with
            ConsolePanel.writeLine(logPrefix + " we could NOT save the Sound On Process Completion mode: " +
                    soundOnCompletionMode + " for a next Astro Pixel Processor session.");
        }
    }

    public static void saveSoundOnCompletionTune() {
        soundOnCompletionTune = AstroPixelProcessor.soundTune;
        try {
            // The tune must not be null. Preferences.put throws NullPointerException for a null
            // value, and that exception is not in the catch list, so it leaves this method. A
            // value longer than Preferences.MAX_VALUE_LENGTH ends in the catch instead.
            appPrefs.put("sound.on.process.completion.tune", soundOnCompletionTune);
            appPrefs.flush();
            ConsolePanel.writeLine(logPrefix + " the Sound On Process Completion Tune: " + soundOnCompletionTune +
                    " is saved for a next Astro Pixel Processor session.");
        } catch (IllegalStateException | IllegalArgumentException | BackingStoreException e) {
            ConsolePanel.writeLine(logPrefix + " we could NOT save the Sound On Process Completion Tune: " +
                    soundOnCompletionTune + " for a next Astro Pixel Processor session.");
        }
    }

    public static void saveImageViewerWindowMode() {
        // The layout state is loaded before viewerType is read, so the stored mode is whatever
        // that load leaves in the field. Only the value 1 is logged as "CPU"; every other value is
        // logged as "OpenGL" but is still stored as the raw int.
        WindowLayout.loadLayoutState();
        String modeName = "OpenGL";
        if (WindowLayout.viewerType == 1) {
            modeName = "CPU";
        }

        try {
            appPrefs.putInt("image.viewer.frame.mode", WindowLayout.viewerType);
            appPrefs.flush();
            ConsolePanel.writeLine(logPrefix + " the current APP image viewer window mode: " +
                    modeName + " is saved for a next Astro Pixel Processor session.");
        } catch (IllegalStateException | IllegalArgumentException | BackingStoreException e) {
            ConsolePanel.writeLine(logPrefix + " we could NOT save the current APP image viewer window mode: " +
                    modeName + " for a next Astro Pixel Processor session.");
        }
    }
    public static void saveCpuThreadCount() {
        // The thread count is stored without any range check. Whatever
        // AstroPixelProcessor.cpuThreads holds, including zero or a negative number, is written.
        cpuThreadCount = AstroPixelProcessor.cpuThreads;
        try {
            appPrefs.putInt("number.cpu.threads", cpuThreadCount);
            appPrefs.flush();
            ConsolePanel.writeLine(logPrefix + " the number of CPU Threads to use: " + cpuThreadCount +
                    " is saved for a next Astro Pixel Processor session.");
        } catch (IllegalStateException | IllegalArgumentException | BackingStoreException e) {
            ConsolePanel.writeLine(logPrefix + " we could NOT save the number of CPU Threads to use: " +
                    cpuThreadCount + " for a next Astro Pixel Processor session.");
        }
    }

    public static void saveFrameListColumnOrder() {
        // The table's column order is committed into AstroPixelProcessor.frameListColumnOrder
        // first. Without that step, this would store whatever order was last committed rather than
        // the one on screen.
        MainWindow.frameListPanel.commitColumnOrder();
        frameListColumnOrder = AstroPixelProcessor.frameListColumnOrder;
        try {
            // putByteArray stores the array Base64 encoded. An array too long for the encoded form
            // to fit the preferences value limit throws IllegalArgumentException, which the catch
            // below reports instead of saving.
            appPrefs.putByteArray("framelist.column.order", frameListColumnOrder);
            appPrefs.flush();
            ConsolePanel.writeLine(logPrefix + " the frame list column order is saved for a next Astro Pixel Processor session.");
        } catch (IllegalStateException | IllegalArgumentException | BackingStoreException e) {
            ConsolePanel.writeLine(logPrefix + " we could NOT save the frame list column order for a next Astro Pixel Processor session.");
        }
    }

    public static void saveAnalyticalChartType() {
        analyticalChartType = AstroPixelProcessor.analyticalChartType;
        try {
            // The same rule holds here: a null chart type throws NullPointerException out of this
            // method, while an over-long one is caught and reported.
            appPrefs.put("analytical.chart.type", analyticalChartType);
            appPrefs.flush();
            ConsolePanel.writeLine(logPrefix + " the analytical chart type: " + analyticalChartType +
                    " is saved for a next Astro Pixel Processor session.");
        } catch (IllegalStateException | IllegalArgumentException | BackingStoreException e) {
            ConsolePanel.writeLine(logPrefix + " we could NOT save the analytical chart type: " +
                    analyticalChartType + " for a next Astro Pixel Processor session.");
        }
    }

    /**
     * Unlike the single-value saves, the Tab 0 puts are not flushed one by one. Each put has its
     * own try, so one failure does not skip the rest. A single flush at the end writes the whole
     * node, and a failure there goes to the logger, not the console.
     */
    public static void saveTabZeroPreferences() {
        //Tab 0 persistent content
        Object selectedPattern = AstroPixelProcessor.bayerPatternBox.getSelectedItem();
        Object selectedAlgorithm = AstroPixelProcessor.demosaicBox.getSelectedItem();

        //Bayer pattern
        if (selectedPattern instanceof String) {
            try {
                tab0Node.put("cfa.pattern", (String) selectedPattern);
                ConsolePanel.writeLine(logPrefix + " the bayer pattern: " + (String) selectedPattern + " is " +
                        "saved for a next Astro Pixel Processor session.");
            } catch (IllegalStateException | IllegalArgumentException e) {
                ConsolePanel.writeLine(logPrefix + " we could NOT save the bayer pattern: " + (String) selectedPattern +
                        " for a next Astro Pixel Processor session.");
            }
        }

        //Demosaic algorithm
        if (selectedAlgorithm instanceof String) {
            try {
                tab0Node.put("demosaic.algorithm", (String) selectedAlgorithm);
                ConsolePanel.writeLine(logPrefix + " the demosaic algorithm: " + (String) selectedAlgorithm + " is " +
                        "saved for a next Astro Pixel Processor session.");
            } catch (IllegalStateException | IllegalArgumentException e) {
                ConsolePanel.writeLine(logPrefix + " we could NOT save the demosaic algorithm: " + (String) selectedAlgorithm +
                        " for a next Astro Pixel Processor session.");
            }
        }

        //Check Boxes
        try {
            // The keys must stay spelled exactly as they are, including the "active" suffix with
            // no separator. Values stored by earlier sessions are found only by this exact string.
            tab0Node.putBoolean("force.cfa.patternactive", AstroPixelProcessor.forceCfaBox.isSelected());
            ConsolePanel.writeLine(logPrefix + " the force CFA selection: " + AstroPixelProcessor.forceCfaBox.isSelected() +
                    " is saved for a next Astro Pixel Processor session.");
        } catch (IllegalStateException | IllegalArgumentException e) {
            ConsolePanel.writeLine(logPrefix + " we could NOT save the force CFA selection: " +
                    AstroPixelProcessor.forceCfaBox.isSelected() + " for a next Astro Pixel Processor session.");
        }

        try {
            tab0Node.putBoolean("use.camera.white.balanceactive", AstroPixelProcessor.cameraWhiteBalanceBox.isSelected());
            ConsolePanel.writeLine(logPrefix + " the camera white balance selection: " + AstroPixelProcessor.cameraWhiteBalanceBox.isSelected() +
                    " is saved for a next Astro Pixel Processor session.");
        } catch (IllegalStateException | IllegalArgumentException e) {
            ConsolePanel.writeLine(logPrefix + " we could NOT save the camera white balance selection: " +
                    AstroPixelProcessor.cameraWhiteBalanceBox.isSelected() + " for a next Astro Pixel Processor session.");
        }

        try {
            tab0Node.putBoolean("use.camera.color.matrixactive", AstroPixelProcessor.cameraColorMatrixBox.isSelected());
            ConsolePanel.writeLine(logPrefix + " the camera color matrix selection: " + AstroPixelProcessor.cameraColorMatrixBox.isSelected() +
                    " is saved for a next Astro Pixel Processor session.");
        } catch (IllegalStateException | IllegalArgumentException e) {
            ConsolePanel.writeLine(logPrefix + " we could NOT save the camera color matrix selection: " +
                    AstroPixelProcessor.cameraColorMatrixBox.isSelected() + " for a next Astro Pixel Processor session.");
        }

        //Multiplier values
        try {
            // The slider's current int value is stored. Each read repeats getValue, so the logged
            // value can differ from the stored one if the slider moves in between.
            tab0Node.putInt("rgb.multipliers.red", RgbSliderPanel.getRedSlider().getValue());
            ConsolePanel.writeLine(logPrefix + " the red multiplier value: " + RgbSliderPanel.getRedSlider().getValue() +
                    " is saved for a next Astro Pixel Processor session.");
        } catch (IllegalStateException | IllegalArgumentException e) {
            ConsolePanel.writeLine(logPrefix + " we could NOT save the red multiplier value: " +
                    RgbSliderPanel.getRedSlider().getValue() + " for a next Astro Pixel Processor session.");
        }

        try {
            tab0Node.putInt("rgb.multipliers.green", RgbSliderPanel.getGreenSlider().getValue());
            ConsolePanel.writeLine(logPrefix + " the green multiplier value: " + RgbSliderPanel.getGreenSlider().getValue() +
                    " is saved for a next Astro Pixel Processor session.");
        } catch (IllegalStateException | IllegalArgumentException e) {
            ConsolePanel.writeLine(logPrefix + " we could NOT save the green multiplier value: " +
                   RgbSliderPanel.getGreenSlider().getValue() + " for a next Astro Pixel Processor session.");
        }

        try {
            tab0Node.putInt("rgb.multipliers.blue", RgbSliderPanel.getBlueSlider().getValue());
            ConsolePanel.writeLine(logPrefix + " the blue multiplier value: " + RgbSliderPanel.getBlueSlider().getValue() +
                    " is saved for a next Astro Pixel Processor session.");
        } catch (IllegalStateException | IllegalArgumentException e) {
            ConsolePanel.writeLine(logPrefix + " we could NOT save the blue multiplier value: " +
                    RgbSliderPanel.getBlueSlider().getValue() + " for a next Astro Pixel Processor session.");
        }

        //Flush the tab0Node values
        try {
            // Only this flush pushes the Tab 0 puts to the backing store. If it fails, the new
            // values may live only in the in-memory node for this session.
            tab0Node.flush();
        } catch (BackingStoreException e) {
            logger.warning("There was an issue with saving the preferences to disk, flush() method for TabZero" + e);
        }
    }
    /**
     * The same pattern as Tab 0 applies: each put has its own try, and one flush at the end covers
     * the whole Tab1 node.
     */
    public static void saveTabOnePreferences() {
        //Check Boxes
        try {
            tab1Prefs.putBoolean("multi.channel.processingactive", AstroPixelProcessor.multiChannelBox.isSelected());
            ConsolePanel.writeLine(logPrefix + " the multi channel selection: " + AstroPixelProcessor.multiChannelBox.isSelected() +
                    " is saved for a next Astro Pixel Processor session.");
        } catch (IllegalStateException | IllegalArgumentException e) {
            ConsolePanel.writeLine(logPrefix + " we could NOT save the multi channel selection: " +
                    AstroPixelProcessor.multiChannelBox.isSelected() + " for a next Astro Pixel Processor session.");
        }

        try {
            tab1Prefs.putBoolean("multi.session.processingactive", AstroPixelProcessor.multiSessionBox.isSelected());
            ConsolePanel.writeLine(logPrefix + " the multi session selection: " + AstroPixelProcessor.multiSessionBox.isSelected() +
                    " is saved for a next Astro Pixel Processor session.");
        } catch (IllegalStateException | IllegalArgumentException e) {
            ConsolePanel.writeLine(logPrefix + " we could NOT save the multi session selection: " +
                    AstroPixelProcessor.multiSessionBox.isSelected() + " for a next Astro Pixel Processor session.");
        }

        try {
            tab1Prefs.putBoolean("auto.detect.mastersactive", AstroPixelProcessor.autoDetectMastersBox.isSelected());
            ConsolePanel.writeLine(logPrefix + " the autodetect masters selection: " + AstroPixelProcessor.autoDetectMastersBox.isSelected() +
                    " is saved for a next Astro Pixel Processor session.");
        } catch (IllegalStateException | IllegalArgumentException e) {
            ConsolePanel.writeLine(logPrefix + " we could NOT save the autodetect masters selection: " +
                    AstroPixelProcessor.autoDetectMastersBox.isSelected() + " for a next Astro Pixel Processor session.");
        }

        //Sort section buttons
        try {
            tab1Prefs.putBoolean("sort.frames.buttonactive", AstroPixelProcessor.sortFramesButton.isSelected());
            ConsolePanel.writeLine(logPrefix + " the sorting frames selection: " + AstroPixelProcessor.sortFramesButton.isSelected() +
                    " is saved for a next Astro Pixel Processor session.");
        } catch (IllegalStateException | IllegalArgumentException e) {
            ConsolePanel.writeLine(logPrefix + " we could NOT save the sorting frames selection: " +
                    AstroPixelProcessor.sortFramesButton.isSelected() + " for a next Astro Pixel Processor session.");
        }

        try {
            // JComboBox.getSelectedIndex returns -1 when nothing is selected, and that -1 is
            // stored as is.
            tab1Prefs.putInt("sort.combobox.index", AstroPixelProcessor.sortComboBox.getSelectedIndex());
            ConsolePanel.writeLine(logPrefix + " the sort combobox index: " + AstroPixelProcessor.sortComboBox.getSelectedIndex() +
                    " is saved for a next Astro Pixel Processor session.");
        } catch (IllegalStateException | IllegalArgumentException e) {
            ConsolePanel.writeLine(logPrefix + " we could NOT save the sort combobox index: " +
                    AstroPixelProcessor.sortComboBox.getSelectedIndex() + " for a next Astro Pixel Processor session.");
        }

        //Flush the tab1Prefs values
        try {
            // This is the only place the Tab 1 puts reach the backing store. A failure is logged
            // as a warning and never shown in the console.
            tab1Prefs.flush();
        } catch (BackingStoreException e) {
            logger.warning("There was an issue with saving the preferences to disk, flush() method for TabOne" + e);
        }
    }

}
