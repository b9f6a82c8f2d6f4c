/*
 * Runs a license check on a SwingWorker thread and publishes the result through the static
 * licenseVerified and trialMode flags and, when a full license is found, through MainPanel's
 * license type and key. Each pass of checkLicense builds a LicenseValidator with one fixed string.
 * If that validator reports invalid, a second validator with another string is built, and that
 * second validator's valid flag decides the outcome. When no full license is found in interactive
 * mode, the user is asked whether to enter a code, and the application exits on refusal or after
 * two prompts. In non-interactive mode the worker falls back to a verified trial instead of
 * prompting.
 */
package com.dalrivio.deepSky;

import com.dalrivio.applicationStartup.AppLogger;
import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.tools.TextAreaFactory;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

public class LicenseCheckWorker extends SwingWorker {

    /**
     * Chooses between asking the user on failure and silently accepting trial mode.
     */
    private boolean interactive;
    /**
     * Static, so every reader sees the most recent worker's result; it is set true on each path
     * that leaves the loop without exiting the program.
     */
    public static boolean licenseVerified;
    /**
     * Cleared only when the second validator reports a valid license.
     */
    public static boolean trialMode;

    /**
     * Resets the shared static flags, so a new worker starts from an unverified trial state until
     * its check finishes.
     */
    public LicenseCheckWorker(boolean interactive) {
        licenseVerified = false;
        trialMode = true;
        this.interactive = interactive;
    }

    protected Void checkLicense() throws InterruptedException {

        // reset is passed to each validator and becomes true once the user agrees to enter a code;
        // cnt counts the prompts shown so far.
        boolean looping = true;
        boolean reset = false;
        int cnt = 1;

        while (looping) {
            LicenseValidator validator = new LicenseValidator(interactive,
                    "justy13fghkgergh4930jkglsdkfjsdngt", reset, -1, -1, false);
            validator.validate();
            // If the first validator is not marked invalid, the else branch below never reaches a
            // full license: it gives a trial when non-interactive and prompts when interactive.
            if (validator.invalid) {
                LicenseValidator validator2 = new LicenseValidator(interactive,
                        "justy43sdhfsd829sdfhkjfslek7402jgr", reset, -1, -1, false);
                validator2.validate();
                if (!validator2.valid) {
                    validator = null;
                    if (interactive) {
                        // cnt starts at 1, so at most two prompts are shown: after a prompt on
                        // pass 1 (cnt 1 to 2) and on pass 2 (cnt 2 to 3), a third failing pass
                        // exits without asking.
                        if (cnt < 3) {
                            JTextArea message = TextAreaFactory.createTextArea
                                    ("Do you want to enter a license code?" + System.lineSeparator()
                                            + System.lineSeparator() + "If you need to upgrade from a" + System.lineSeparator()
                                            + "TRIAL to a RENTER / OWNER license" + System.lineSeparator()
                                            + "choose YES and enter your new license details.");
                            int opt = JOptionPane.showConfirmDialog(AstroPixelProcessor.mainFrame, message,
                                    "Astro Pixel Processor License enter license code?",
                                    JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, AstroPixelProcessor.dialogIcon);
                            message = null;
                            if (opt == JOptionPane.YES_OPTION) {
                                // The next pass then builds both validators with reset set to
                                // true.
                                reset = true;
                                ++cnt;
                            } else {
                                looping = false;
                                AstroPixelProcessor.shutdown();
                                System.exit(0);
                            }
                        } else {
                            looping = false;
                            AstroPixelProcessor.shutdown();
                            System.exit(0);
                        }
                    } else {
                        looping = false;
                        licenseVerified = true;
                        trialMode = true;
                    }
                }
                else {
                    looping = false;
                    reset = false;
                    // The license details are published before the flags are set.
                    MainPanel.licenseType = validator2.type;
                    MainPanel.licenseKey = validator2.key;
                    validator = null;
                    if (!interactive) {
                        AstroPixelProcessor.logger.info("license verified");
                    }
                    licenseVerified = true;
                    trialMode = false;
                    if (interactive) {
                        // This code runs on the worker thread, so the UI refresh is queued onto
                        // the event dispatch thread.
                        SwingUtilities.invokeLater(() -> UiRefresher.cleanup(true, false, false, false, false));
                    }
                }
            } else {
                validator = null;
                if (!interactive) {
                    looping = false;
                    licenseVerified = true;
                    trialMode = true;
                } else {
                    if (cnt < 3) {
                        JTextArea message = TextAreaFactory.createTextArea
                                ("Do you want to enter a license code?" + System.lineSeparator()
                                        + System.lineSeparator() + "If you need to upgrade from a" + System.lineSeparator()
                                        + "TRIAL to a RENTER / OWNER license" + System.lineSeparator()
                                        + "choose YES and enter your new license details.");
                        int opt = JOptionPane.showConfirmDialog(AstroPixelProcessor.mainFrame, message,
                                "Astro Pixel Processor License enter license code?",
                                JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, AstroPixelProcessor.dialogIcon);
                        message = null;
                        if (opt == JOptionPane.YES_OPTION) {
                            reset = true;
                            ++cnt;
                        } else {
                            looping = false;
                            AstroPixelProcessor.shutdown();
                            System.exit(0);
                        }
                    } else {
                        looping = false;
                        AstroPixelProcessor.shutdown();
                        System.exit(0);
                    }
                }
            }
        }
        return null;
    }

    @Override
    public void done() {
        // get() rethrows any exception from doInBackground, so failures of the check surface here
        // on the event dispatch thread.
        try {
            get();
        } catch (Exception e) {
            AppLogger.logger.warning("Licence check failed with exception "
                    + e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    protected Object doInBackground() throws InterruptedException {
        return checkLicense();
    }

}
