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


}
