/*
 * Runs the license check on a background thread and reports the outcome through two static flags
 * that the rest of the application shares. Each pass creates a license manager that checks whether
 * a license is present. If that passes, a second manager performs verification. In interactive
 * mode a failure asks whether to enter a code and then retries, and declining exits the process.
 * In non-interactive mode a failure ends the check with the license marked rejected. On success,
 * label and table data from the manager are handed to the main window.
 */
package com.dalrivio.deepSky;

import com.dalrivio.applicationStartup.ApplicationStartupWorker;
import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.tools.TextAreaFactory;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

public class LicenseWorker extends SwingWorker<Void, Void>
{
    /**
     * Set true only when the loop ends without exiting the process. Interactive failures never set
     * it, because they either retry or call System.exit.
     */
    public static boolean checkFinished;
    /**
     * Starts true and becomes false only after both stages pass, so anything reading it sees
     * rejection until success.
     */
    public static boolean licenseRejected;

    private boolean interactive;

    /**
     * Constructing a worker resets both static flags, so it must happen before anything polls them
     * for this run.
     */
    public LicenseWorker(boolean interactive_flag)
    {
        super();
        checkFinished = false;
        licenseRejected = true;
        interactive = interactive_flag;
    }

    @Override
    protected Void doInBackground() throws InterruptedException
    {
        // Delegates to runLicenseCheck, so the same check can also be called directly.
        return runLicenseCheck();
    }

    protected Void runLicenseCheck() throws InterruptedException
    {
        boolean doingCheck = true;
        // Passed to every manager and set once the user answers YES, so the next managers are told
        // that a code entry was just requested.
        boolean justAskedYesNo = false;
        LicenseManager lm;
        // Starts at 1 and rises on each YES. The test at the top of each failure branch exits at
        // 3, so two YES answers allow at most three checks.
        int executionCount = 1;
        // Two-stage check; in interactive mode the user may re-enter a code, the application exits after the third attempt.
        while (doingCheck)
        {
            lm = new LicenseManager(interactive, "justy13fghkgergh4930jkglsdkfjsdngt",
                    justAskedYesNo, -1, -1, false);
            lm.checkLicense();
            // The first stage tests the licensed flag, and the second stage below tests the
            // verified flag of a fresh manager.
            if (!lm.licensed)
            {
                lm = null;
                if (!interactive)
                {
                    doingCheck = false;
                    checkFinished = true;
                    licenseRejected = true;
                }
                else
                {
                    // Tested before the dialog is shown, so the third failure exits without asking
                    // again.
                    if (executionCount >= 3)
                    {
                        doingCheck = false;
                        AstroPixelProcessor.prepareForExit();
                        System.exit(0);
                    }
                    JTextArea jp = TextAreaFactory.createTextArea("Do you want to enter a license code?" + System.lineSeparator() + System.lineSeparator() + "If you need to upgrade from a" + System.lineSeparator() + "TRIAL to a RENTER / OWNER license" + System.lineSeparator() + "choose YES and enter your new license details.");
                    int result = JOptionPane.showConfirmDialog(AstroPixelProcessor.mainFrame, jp, "Astro Pixel Processor License enter license code?",
                            JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, AstroPixelProcessor.dialogIcon);
                    jp = null;
                    if (result == JOptionPane.YES_OPTION)
                    {
                        // The loop then restarts from the first stage with a new manager.
                        executionCount = executionCount + 1;
                        justAskedYesNo = true;
                    }
                    else
                    {
                        // Any answer other than YES, including closing the dialog, ends the
                        // application.
                        doingCheck = false;
                        AstroPixelProcessor.prepareForExit();
                        System.exit(0);
                    }
                }
            }
            else
            {
                // Built with the same arguments as the first stage except the key string, so both
                // stages share the YES state.
                lm = new LicenseManager(interactive, "justy43sdhfsd829sdfhkjfslek7402jgr", justAskedYesNo, -1, -1, false);
                lm.checkLicense();
                if (!lm.verified)
                {
                    lm = null;
                    if (!interactive)
                    {
                        doingCheck = false;
                        checkFinished = true;
                        licenseRejected = true;
                    }
                    else
                    {
                        if (executionCount >= 3)
                        {
                            doingCheck = false;
                            AstroPixelProcessor.prepareForExit();
                            System.exit(0);
                        }
                        JTextArea jp = TextAreaFactory.createTextArea("Do you want to enter a license code?" + System.lineSeparator() + System.lineSeparator() + "If you need to upgrade from a" + System.lineSeparator() + "TRIAL to a RENTER / OWNER license" + System.lineSeparator() + "choose YES and enter your new license details.");
                        int result = JOptionPane.showConfirmDialog(AstroPixelProcessor.mainFrame, jp, "Astro Pixel Processor License enter license code?",
                                JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, AstroPixelProcessor.dialogIcon);
                        jp = null;
                        if (result == JOptionPane.YES_OPTION)
                        {
                            executionCount = executionCount + 1;
                            justAskedYesNo = true;
                        }
                        else
                        {
                            doingCheck = false;
                            AstroPixelProcessor.prepareForExit();
                            System.exit(0);
                        }
                    }
                }
                else
                {
                    doingCheck = false;
                    justAskedYesNo = false;
                    // Copied before the manager reference is dropped, because this is where these
                    // values come from.
                    MainWindow.labels = lm.labels;
                    MainWindow.table = lm.table;
                    lm = null;
                    if (!interactive)
                    {
                        AstroPixelProcessor.startupLog.appendLog("license verified");
                    }
                    checkFinished = true;
                    licenseRejected = false;
                    if (interactive)
                    {
                        // Queued onto the Swing event thread because this method runs on the
                        // worker thread.
                        SwingUtilities.invokeLater(() -> BusyStateSwitcher.setBusyState(true, false, false, false, false));
                    }
                }
            }
        }
        // The result is always null; the outcome is reported only through the static flags.
        return null;
    }

    @Override
    public void done()
    {
        // get rethrows anything thrown in the background, so those failures are logged here
        // instead of being lost.
        try
        {
            get();
        }
        catch (Exception e)
        {
            ApplicationStartupWorker.logger.warning("Licence check failed with exception " + e.getMessage());
            e.printStackTrace();
        }
    }
}
