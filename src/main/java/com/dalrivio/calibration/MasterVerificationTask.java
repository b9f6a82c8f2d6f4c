/*
 * Runs the master check on a SwingWorker background thread: doInBackground calls verifyMasters,
 * which compares each row of calibration details with the frame table and returns true, false, or
 * null when cancelled. propertyChange copies progress events into a ProgressDialog and links that
 * dialog's cancel button to the worker. done runs on the event dispatch thread, reports the
 * outcome, submits a FrameListUpdater to the primary executor and closes the dialog. The dialog is
 * created in the constructor and dropped in done, so it lives for exactly one run.
 */
package com.dalrivio.calibration;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Background check that every file named in MainWindow.lightCalibrationDetails is present in the frame
 * table. Light frames only need to be loaded. Master bias, dark and flat frames and bad pixel maps
 * must also have the right type and be marked verified.
 */
public class MasterVerificationTask extends SwingWorker implements PropertyChangeListener
{
    /**
     * Set in the constructor; closed and set to null in done.
     */
    private com.dalrivio.myProgressMonitor.ProgressDialog    monitor;
    /**
     * Static, so one flag serves all instances; each constructor call sets it back to false.
     */
    public static boolean                                               verifyActive;



    /**
     * Sets the status line and builds the progress dialog. The dialog is only shown once
     * verifyMasters calls monitor.refreshLayout(false).
     */
    public MasterVerificationTask()
    {
        verifyActive = false;
        com.dalrivio.deepSky.MainWindow.setStatus("2) CALIBRATE: VERIFY CALIBRATION MASTERS");
        monitor = new com.dalrivio.myProgressMonitor.ProgressDialog(
            com.dalrivio.astropixelprocessor.AstroPixelProcessor.mainFrame,
            "2) CALIBRATE: VERIFY CALIBRATION MASTERS",
            "2) CALIBRATE: VERIFY CALIBRATION MASTERS",
            false,
            com.dalrivio.astropixelprocessor.AstroPixelProcessor.progressIcon);
    }



    @Override
    public void propertyChange(PropertyChangeEvent event)
    {
        // Only progress events are handled here; SwingWorker state events are ignored.
        if ("progress" == event.getPropertyName())
        {
            // The value is the integer given to setProgress, which SwingWorker holds to the range
            // 0 to 100.
            int progress = (Integer) event.getNewValue();
            monitor.setProgress(progress);
            String message = String.format("Completed %d%% \n", progress);
            monitor.setStatus(message);
            message = null;
            // A cancel in the dialog cancels the worker and allows interruption; otherwise the
            // dialog is closed once the worker is done. The outer test only skips both checks on
            // ordinary updates.
            if (monitor.isCancelled() || isDone())
                if (monitor.isCancelled())
                    cancel(true);
                else if (isDone())
                    monitor.close();
        }
    }



    /**
     * Returns true when every non-null detail entry matches a table row. Returns false on a global
     * stop request, missing details, or the first entry without a match. Returns null once the
     * worker is cancelled. Each false result after the stop check writes one line to the console.
     */
    protected Boolean verifyMasters()
    {
        // A global stop request ends the check before any progress is set or the dialog is shown.
        if (com.dalrivio.astropixelprocessor.AstroPixelProcessor.stopRequested == true)
            return false;
        if (isCancelled()) { return null; }
        // Math.min(1, 100) evaluates to 1. Progress then stays at 1 until the final
        // setProgress(100), with no steps in between.
        setProgress(Math.min(1, 100));

        monitor.refreshLayout(false);

        // PRECONDITIONS
        Object[][] frames = com.dalrivio.algebra.MatrixUtils2.copyObjectArray2D(com.dalrivio.deepSky.MainWindow.frameTable);
        String m = null;
        // Without calibration details there is nothing to compare, so the result is false rather
        // than true.
        if (com.dalrivio.deepSky.MainWindow.lightCalibrationDetails == null)
        {
            m = "2) CALIBRATE: VERIFY CALIBRATION MASTERS: no calibration details yet...";
            com.dalrivio.astropixelprocessor.ConsolePanel.writeLine(m); m = null;
            return false;
        }
        // NORMAL PROCESSING
        Boolean found = null;
        File fm = null;
        String s = null;
        // Each row i is read at columns 0, 1, 3, 5 and 7 as File values for the light frame,
        // master bias, master dark, master flat and bad pixel map. A null column is skipped, so a
        // row of five nulls passes. With zero rows the loop is skipped and the method reports all
        // frames verified.
        int len = com.dalrivio.deepSky.MainWindow.lightCalibrationDetails.length;
        for (int i = 0; i < len; i++)
        {
            if (isCancelled()) { return null; }
            // check all light frames
            fm = null; found = null; s = null;
            if (isCancelled()) { return null; }
            // A light frame matches on its path string alone. The type column and the verified
            // flag are not checked for it.
            if (com.dalrivio.deepSky.MainWindow.lightCalibrationDetails[i][0] != null)
            {
                s = ((File)com.dalrivio.deepSky.MainWindow.lightCalibrationDetails[i][0]).toString();
                found = false;
                // From the casts, each table row holds a Boolean verified flag in column 0, a type
                // string in column 1 and a File in column 2. Paths are compared as toString
                // values, so two spellings of the same file do not match.
                for (int j = 0; j < frames.length; j++)
                    if (((File)frames[j][2]).toString().equals(s))
                    {
                        found = true;
                        break;
                    }
                // The first light frame missing from the table ends the whole check; later rows
                // are not examined.
                if (found == false)
                {
                    m = "2) CALIBRATE: VERIFY CALIBRATION MASTERS: not all light frames are currently loaded";
                    com.dalrivio.astropixelprocessor.ConsolePanel.writeLine(m); m = null;
                    return false;
                }
            }
            // check verified master bias frame
            if (isCancelled()) { return null; }
            if (com.dalrivio.deepSky.MainWindow.lightCalibrationDetails[i][1] != null)
            {
                s = ((File)com.dalrivio.deepSky.MainWindow.lightCalibrationDetails[i][1]).toString();
                found = false;
                // A bias match needs a type starting with frameTypes[9], a true verified flag and
                // the same path string. The first match ends the search.
                for (int j = 0; j < frames.length; j++)
                    if
                    (
                        ((String)frames[j][1]).startsWith(com.dalrivio.astropixelprocessor.AstroPixelProcessor.frameTypes[9])
                        &&
                        (Boolean)frames[j][0]
                        &&
                        ((File)frames[j][2]).toString().equals(s)
                    )
                    {
                        found = true;
                        break;
                    }
                if (found == false)
                {
                    m = "2) CALIBRATE: VERIFY CALIBRATION MASTERS: MasterBias frames are not verified";
                    com.dalrivio.astropixelprocessor.ConsolePanel.writeLine(m); m = null;
                    return false;
                }
            }
            // check verified master dark frame
            if (isCancelled()) { return null; }
            if (com.dalrivio.deepSky.MainWindow.lightCalibrationDetails[i][3] != null)
            {
                s = ((File)com.dalrivio.deepSky.MainWindow.lightCalibrationDetails[i][3]).toString();
                found = false;
                // A dark must start with frameTypes[8] and must not contain frameTypes[12]. A row
                // whose type starts with the first and contains the second is rejected even when
                // verified and at the right path.
                for (int j = 0; j < frames.length; j++)
                    if
                    (
                        ((String)frames[j][1]).startsWith(com.dalrivio.astropixelprocessor.AstroPixelProcessor.frameTypes[8])
                        &&
                        !((String)frames[j][1]).contains(com.dalrivio.astropixelprocessor.AstroPixelProcessor.frameTypes[12])
                        &&
                        (Boolean)frames[j][0]
                        &&
                        ((File)frames[j][2]).toString().equals(s)
                    )
                    {
                        found = true;
                        break;
                    }
                if (found == false)
                {
                    m = "2) CALIBRATE: VERIFY CALIBRATION MASTERS: MasterDark frames are not verified";
                    com.dalrivio.astropixelprocessor.ConsolePanel.writeLine(m); m = null;
                    return false;
                }
            }
            // check verified master flat frame
            if (isCancelled()) { return null; }
            if (com.dalrivio.deepSky.MainWindow.lightCalibrationDetails[i][5] != null)
            {
                s = ((File)com.dalrivio.deepSky.MainWindow.lightCalibrationDetails[i][5]).toString();
                found = false;
                // Same test as for bias, with the type prefix frameTypes[7].
                for (int j = 0; j < frames.length; j++)
                    if
                    (
                        ((String)frames[j][1]).startsWith(com.dalrivio.astropixelprocessor.AstroPixelProcessor.frameTypes[7])
                        &&
                        (Boolean)frames[j][0]
                        &&
                        ((File)frames[j][2]).toString().equals(s)
                    )
                    {
                        found = true;
                        break;
                    }
                if (found == false)
                {
                    m = "2) CALIBRATE: VERIFY CALIBRATION MASTERS: MasterFlat frames are not verified";
                    com.dalrivio.astropixelprocessor.ConsolePanel.writeLine(m); m = null;
                    return false;
                }
            }
            // check verified bad pixel map frame
            if (isCancelled()) { return null; }
            if (com.dalrivio.deepSky.MainWindow.lightCalibrationDetails[i][7] != null)
            {
                s = ((File)com.dalrivio.deepSky.MainWindow.lightCalibrationDetails[i][7]).toString();
                found = false;
                // Same test again, with the type prefix frameTypes[6].
                for (int j = 0; j < frames.length; j++)
                    if
                    (
                        ((String)frames[j][1]).startsWith(com.dalrivio.astropixelprocessor.AstroPixelProcessor.frameTypes[6])
                        &&
                        (Boolean)frames[j][0]
                        &&
                        ((File)frames[j][2]).toString().equals(s)
                    )
                    {
                        found = true;
                        break;
                    }
                if (found == false)
                {
                    m = "2) CALIBRATE: VERIFY CALIBRATION MASTERS: Bad Pixel Maps are not verified";
                    com.dalrivio.astropixelprocessor.ConsolePanel.writeLine(m); m = null;
                    return false;
                }
            }
            if (isCancelled()) { return null; }
            fm = null;
        }
        // POSTCONDITIONS








        if (isCancelled()) { return null; }
        // This is reached only when every non-null entry in every row found its match.
        m = "2) CALIBRATE: VERIFY CALIBRATION MASTERS: all frames are verified";
        com.dalrivio.astropixelprocessor.ConsolePanel.writeLine(m); m = null;
        fm = null; found = null; len = 0; frames = null; s = null;
        // Math.min(100, 100) is 100, so progress jumps straight from 1 to 100.
        setProgress(Math.min(100, 100));
        return true;
    }



    @Override
    // Executed on the event dispatch thread
    public void done()
    {
        // get() rethrows a failure inside verifyMasters as ExecutionException, and a cancelled
        // worker throws CancellationException. Both are written to the console, and the status
        // line then lacks "finished". A false or null result is not an exception, so it still
        // reports finished.
        try { get(); com.dalrivio.deepSky.MainWindow.setStatus(new String("2) CALIBRATE: VERIFY CALIBRATION MASTERS: finished")); }
        catch (final InterruptedException | ExecutionException | java.util.concurrent.CancellationException ex) { com.dalrivio.astropixelprocessor.ConsolePanel.writeLine("2) CALIBRATE: VERIFY CALIBRATION MASTERS: " + ex); com.dalrivio.deepSky.MainWindow.setStatus(new String("2) CALIBRATE: VERIFY CALIBRATION MASTERS:")); }
        // The frame list refresh is submitted in every case, whether the check passed, failed or
        // was cancelled. The updater is registered as a listener on itself.
        com.dalrivio.frameDetails.FrameListUpdater updater = new com.dalrivio.frameDetails.FrameListUpdater(false, null, null, false, false, false, true, null, null, false);
        updater.addPropertyChangeListener(updater);
        com.dalrivio.astropixelprocessor.AstroPixelProcessor.primaryExecutor.submit(updater);
        // The dialog is closed here whatever the outcome, because propertyChange closes it only
        // when a progress event arrives after the worker is done.
        monitor.close();
        monitor = null;
    }



    @Override
    protected Object doInBackground()
    {
        // The Boolean from verifyMasters, which may be null, becomes the value that get() returns
        // in done.
        return verifyMasters();
    }
}
