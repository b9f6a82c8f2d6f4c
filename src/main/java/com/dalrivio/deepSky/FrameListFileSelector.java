/*
 * Runs as a SwingWorker. Its background step writes each selection flag into frameTable and then
 * has a new FrameListPanel redisplay, passing the sort-order toggle's state. done() then runs on
 * the event thread, shows an error dialog only when the background step threw, and resets the
 * status text. The map must be supplied to the constructor, because doInBackground reads it.
 */
package com.dalrivio.deepSky;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Copies per-frame selection flags into column 0 of MainWindow.frameTable, then reloads frame
 * details off the event thread.
 */
public class FrameListFileSelector extends SwingWorker<Void, Void> {

    /**
     * Maps a row index to a flag; it is read only during loadFrameList on the worker thread.
     */
    Map<Integer, Boolean> selection;

    public FrameListFileSelector(Map<Integer, Boolean> selection) {
        this.selection = selection;
    }

    /**
     * Each key must be a valid row index of frameTable, or the copy throws. A null map throws
     * as well.
     */
    protected Void loadFrameList() {

        MainWindow.setStatus(new String("FRAME LIST PANEL: file selector"));

        selection.forEach((integer, aBoolean)
                -> MainWindow.frameTable[integer][0] = aBoolean);

        // Read once here and passed as the fourth argument to display.
        final boolean boxSelected = AstroPixelProcessor.sortOrderToggle.isSelected();
        
        com.dalrivio.frameDetails.FrameListPanel frameDetailsLoader = new com.dalrivio.frameDetails.FrameListPanel();
        // The panel is registered as its own listener before display is called.
        frameDetailsLoader.addPropertyChangeListener(frameDetailsLoader);
        
        frameDetailsLoader.display(false, false, null, boxSelected, false, false);

        return (Void) null;
    }

    @Override
    public void done() {
        try {
            // get rethrows a background failure wrapped in ExecutionException, or
            // CancellationException if the worker was cancelled; only the ExecutionException case
            // opens the error dialog.
            this.get();
        } catch (InterruptedException ex) {
            MainWindow.setStatus(new String("FRAME LIST PANEL: file selector"));
        } catch (ExecutionException ex) {
            com.dalrivio.exceptionHandlers.ModuleErrorDialog.showModuleError(ex, new String("FileSelecter"));
            MainWindow.setStatus(new String("FRAME LIST PANEL: file selector"));
        } catch (CancellationException ex) {
            MainWindow.setStatus(new String("FRAME LIST PANEL: file selector"));
        }

        // Runs after every outcome, including success, so each path ends with the same status
        // text.
        MainWindow.setStatus(new String("FRAME LIST PANEL: file selector"));
    }

    @Override
    protected Void doInBackground() {
        return loadFrameList();
    }
}
