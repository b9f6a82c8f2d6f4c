/*
 * SwingWorker that shows the given warning text area through WarningDialog from doInBackground.
 * When it finishes, it reports any failure from that step through the module error dialog.
 */
package com.dalrivio.combineRGB;

import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.exceptionHandlers.WarningDialog;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.JTextArea;
import javax.swing.SwingWorker;

public class ChannelWarningWorker extends SwingWorker<Object[], Object[]> {

    JTextArea output;

    protected ChannelWarningWorker(final JTextArea output) {
        this.output = output;
    }

    /**
     * Shows the warning text area; runs on the worker thread.
     *
     * @return always null
     */
    protected Object[] runTask() {

        new WarningDialog().showWarningArea(output);

        return null;
    }

    @Override
    public void done() {

        try {
            get();

        } catch (final InterruptedException anInterruptedException) {

        } catch (final ExecutionException anExecutionException) {

            // An exception thrown inside runTask arrives here wrapped in ExecutionException and is
            // reported under the too-many-channels warning key.
            ModuleErrorDialog.showModuleError(anExecutionException, new String("CombineRGBTooManyChannelsWarning"));

        } catch (final CancellationException aCancellationException) {

        }
        // Drops the reference to the text area once the worker has finished, whichever branch ran.
        output = null;
    }

    @Override
    protected Object[] doInBackground() {

        return runTask();
    }
}
