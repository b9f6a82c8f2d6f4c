/*
 * Asks the user, through modal Swing dialogs, whether a setting may change when that change forces
 * processing to restart at the star-analysis or normalize stage. It also resets the shared
 * deep-sky results that such a restart makes stale. The confirm methods only return the
 * JOptionPane choice, so the caller decides whether to apply the change. The reset methods clear
 * fields in MainPanel, write "-" into frame table cells and then submit a FrameDetailsTask to the
 * primary executor. Two query methods scan column 18 of the frame table for the value "no".
 */
package com.dalrivio.astropixelprocessor;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;

import com.dalrivio.deepSky.MainPanel;
import com.dalrivio.frameDetails.FrameDetailsTask;
import com.dalrivio.tools.TextAreaFactory;

public class RestartDialogs {

    /**
     * Setting names meant to be passed as alteredSetting, where they fill the sentences "If you
     * change the ..." and "Are you sure that you want to change the ...?".
     */
    public static String demosaicPatternName = "demosaic pattern";
    public static String demosaicAlgorithmName = "demosaic algorithm";
    public static String cfaSettingName = "force Bayer/X-Trans CFA setting";
    public static String whiteBalanceSettingName = "camera white balance setting";
    public static String colorMatrixSettingName = "camera color matrix setting";
    public static String rgbMultiplierName = "RGB multiplier values";

    /**
     * Builds the message from the title plus fixed lines that name the setting twice, and mentions
     * a switch to or from Super Pixel. Returns the showConfirmDialog result: YES_OPTION,
     * NO_OPTION, or CLOSED_OPTION when the dialog is closed without an answer.
     */
    public static int confirmRestartForStarsChange(String alteredSetting) {

        String title = "Do you want to restart processing at 3) ANALYSE STARS?";
        JTextArea instructions = TextAreaFactory.createTextArea(title
                + System.lineSeparator()
                + System.lineSeparator()
                + "If you change the " + alteredSetting + ","
                + System.lineSeparator()
                + "to or from Super Pixel," + System.lineSeparator()
                + "you will need to restart at 3) ANALYSE STARS, because"
                + System.lineSeparator()
                + "the star positions, registration parameters,"
                + System.lineSeparator()
                + "sky background, dispersion, noise and SNR values will be different."
                + System.lineSeparator()
                + System.lineSeparator()
                + "Are you sure that you want to change the " + alteredSetting + "?"
        );
        // The call blocks until the user answers, and the dialog is centred on mainFrame.
        int choice = JOptionPane.showConfirmDialog(AstroPixelProcessor.mainFrame,
                instructions,
                title,
                JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE,
                AstroPixelProcessor.dialogIcon);
        return choice;

    }

    /**
     * Same dialog as confirmRestartForStarsChange but without the Super Pixel clause, and it
     * speaks of sub-pixel star positions; it also returns the raw JOptionPane choice.
     */
    public static int confirmRestartForSubPixelChange(String alteredSetting) {

        String title = "Do you want to restart processing at 3) ANALYSE STARS?";
        JTextArea instructions = TextAreaFactory.createTextArea(title
                + System.lineSeparator()
                + System.lineSeparator()
                + "If you change the " + alteredSetting + ","
                + System.lineSeparator()
                + "you will need to restart at 3) ANALYSE STARS, because"
                + System.lineSeparator()
                + "the sub-pixel star positions, registration parameters,"
                + System.lineSeparator()
                + "sky background, dispersion, noise and SNR values will be different."
                + System.lineSeparator()
                + System.lineSeparator()
                + "Are you sure that you want to change the " + alteredSetting + "?"
        );
        int choice = JOptionPane.showConfirmDialog(AstroPixelProcessor.mainFrame,
                instructions,
                title,
                JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE,
                AstroPixelProcessor.dialogIcon);
        return choice;

    }

    /**
     * Restart point is 5) NORMALIZE, so the text lists only the background, dispersion, noise and
     * SNR values and not star positions or registration.
     */
    public static int confirmRestartForNormalizeChange(String alteredSetting) {

        String title = "Do you want to restart processing at 5) NORMALIZE?";
        JTextArea instructions = TextAreaFactory.createTextArea(title
                + System.lineSeparator()
                + System.lineSeparator()
                + "If you change the " + alteredSetting + ","
                + System.lineSeparator()
                + "you will need to restart at 5) NORMALIZE, because"
                + System.lineSeparator()
                + "the sky background, dispersion, noise and SNR values will be different."
                + System.lineSeparator()
                + System.lineSeparator()
                + "Are you sure that you want to change the " + alteredSetting + "?"
        );
        int choice = JOptionPane.showConfirmDialog(AstroPixelProcessor.mainFrame,
                instructions,
                title,
                JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE,
                AstroPixelProcessor.dialogIcon);
        return choice;

    }

    /**
     * Information only, for a change that has already been applied: it has one button and returns
     * nothing, so the user cannot refuse.
     */
    public static void showRestartRequired(String alteredSetting) {

        String title = "You must restart processing at 5) NORMALIZE";
        JTextArea instructions = TextAreaFactory.createTextArea(title
                + System.lineSeparator()
                + System.lineSeparator()
                + "You have changed the " + alteredSetting + ","
                + System.lineSeparator()
                + "so you will need to restart at 5) NORMALIZE, because"
                + System.lineSeparator()
                + "the sky background, dispersion, noise and SNR values will be different."
        );
        JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame,
                instructions,
                title,
                JOptionPane.INFORMATION_MESSAGE,
                AstroPixelProcessor.dialogIcon);

    }

    /**
     * Full reset used before a restart at star analysis. It drops star analysis, registration and
     * normalization data, sets the FOV label back to 0 by 0 pixels, and blanks the frame table
     * columns 6 to 14. The refresh task is submitted only after all these shared fields have been
     * cleared.
     */
    public static void resetDeepSkyData() {

        MainPanel.starAnalysisData = null;
        MainPanel.registrationData = null;
        AstroPixelProcessor.fovLabel.setText("FOV [" + AstroPixelProcessor.pixelCountFormat.format(0L) + "," + AstroPixelProcessor.pixelCountFormat.format(0L) + "] pixels");
        MainPanel.normalizationData = null;
        // With no frame table, the cell reset is skipped, but the data fields are still nulled and
        // the task is still submitted.
        if (MainPanel.frameTable != null) {
            // Also reset frame parameters
            for (int i = 0; i < MainPanel.frameTable.length; i++) {
                // Columns 6 and 11 to 14 are blanked here on top of the 7 to 10 that
                // resetDeepSkyFrameValues also clears; "-" is the placeholder written into every
                // reset cell.
                MainPanel.frameTable[i][6] = "-";
                MainPanel.frameTable[i][11] = "-";
                MainPanel.frameTable[i][12] = "-";
                MainPanel.frameTable[i][13] = "-";
                MainPanel.frameTable[i][7] = "-";
                MainPanel.frameTable[i][8] = "-";
                MainPanel.frameTable[i][9] = "-";
                MainPanel.frameTable[i][10] = "-";
                MainPanel.frameTable[i][14] = "-";
            }
        }
        // Same argument list as in resetDeepSkyFrameValues, so both resets refresh the frame
        // details in the same way.
        final FrameDetailsTask task = new FrameDetailsTask(true, null, null, false, false, true, false, null, null, false);
        // The task is registered as a listener on its own property changes before it is handed to
        // the executor.
        task.addPropertyChangeListener(task);
        AstroPixelProcessor.primaryExecutor.submit(task);

    }

    /**
     * Narrower reset used before a restart at normalize. Star analysis, registration and the FOV
     * label are kept; only normalization data and frame table columns 7 to 10 are cleared.
     */
    public static void resetDeepSkyFrameValues() {

        MainPanel.normalizationData = null;
        if (MainPanel.frameTable != null) {
            // Also reset frame parameters
            for (int i = 0; i < MainPanel.frameTable.length; i++) {
                MainPanel.frameTable[i][7] = "-";
                MainPanel.frameTable[i][8] = "-";
                MainPanel.frameTable[i][9] = "-";
                MainPanel.frameTable[i][10] = "-";
            }
        }
        final FrameDetailsTask task = new FrameDetailsTask(true, null, null, false, false, true, false, null, null, false);
        task.addPropertyChangeListener(task);
        AstroPixelProcessor.primaryExecutor.submit(task);

    }

    /**
     * Returns true right away when the global toggle is selected, without looking at any frame.
     * Otherwise it returns true for the first row whose column 18 is non-null and not exactly
     * "no"; the match is case-sensitive, so "No" counts as enabled. Example: column 18 values
     * {"no", null, "yes"} give true at the third row. A null table, or only "no" and null values,
     * gives false.
     */
    public static boolean isAnyDeepSkyEnabled() {

        boolean anyEnabled = false;

        if (AstroPixelProcessor.globalOptionToggle.isSelected()) {
            anyEnabled = true;
        } else {
            // Otherwise, look for a frame not marked "no"
            if (MainPanel.frameTable != null) {
                for (int i = 0; i < MainPanel.frameTable.length; i++) {
                    if (MainPanel.frameTable[i][18] != null) {
                        // Column 18 is cast to String, so a non-String value there throws
                        // ClassCastException.
                        if ((((String) MainPanel.frameTable[i][18]).equals("no")) == false) {
                            anyEnabled = true;
                            break;
                        }

                    }
                }
            }
        }

        return anyEnabled;

    }

    /**
     * Ignores the global toggle and is true as soon as one row's column 18 equals "no". Rows with
     * null are skipped. This method and isAnyDeepSkyEnabled can both be true at once.
     */
    public static boolean isAnyDeepSkyDisabled() {

        boolean anyDisabled = false;

        if (MainPanel.frameTable != null) {
            for (int i = 0; i < MainPanel.frameTable.length; i++) {
                if (MainPanel.frameTable[i][18] != null) {
                    if ((((String) MainPanel.frameTable[i][18]).equals("no")) == true) {
                        anyDisabled = true;
                        break;
                    }
                }
            }
        }

        return anyDisabled;

    }

}
