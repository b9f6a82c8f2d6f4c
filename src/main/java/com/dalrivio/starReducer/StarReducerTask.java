/*
 * Runs a star reduction on a SwingWorker thread, saves the reduced image and then refreshes the
 * frame list. The constructor runs on the calling thread: it copies the split width and height
 * from the layout spinners, detaches the frame selection listener, clears the selected row and
 * hides the preview. doInBackground passes control to runReduction, which builds a
 * StarReducerPanel, calls reduceStars, saves owner.frames through an ImageSaverWorker on
 * primaryExecutor and waits for it. done re-attaches the listener, clears the owner's frame data
 * and submits FrameListUpdater jobs for the returned file, keyword and value triplets.
 */
package com.dalrivio.starReducer;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;
import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.frameDetails.FrameListUpdater;
import com.dalrivio.frameDetails.ImageFileUtils;
import com.dalrivio.imageSavers.ImageSaverWorker;
import com.dalrivio.previewFilter.PreviewFilter;

import java.io.File;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import nom.tam.fits.Header;

class StarReducerTask extends SwingWorker<Object[], Integer> {

    final StarReducerActionListener owner;
    private File file;
    private Object[] params;

    StarReducerTask(StarReducerActionListener s, File file, Object[] params) {
        super();
        Objects.requireNonNull(s);
        this.owner = s;
        this.file = file;
        this.params = params;
        // The alternate spinners are read only when rememberLayout, layoutSaved and useAltLayout
        // are all true; every other combination reads the primary spinners.
        if (AstroPixelProcessor.rememberLayout) {
            if (AstroPixelProcessor.layoutSaved) {
                if (AstroPixelProcessor.useAltLayout) {
                    AstroPixelProcessor.splitWidthValue = AstroPixelProcessor.widthSpinnerAlt.getValue();
                    AstroPixelProcessor.splitHeightValue = AstroPixelProcessor.heightSpinnerAlt.getValue();
                } else {
                    AstroPixelProcessor.splitWidthValue = AstroPixelProcessor.widthSpinner.getValue();
                    AstroPixelProcessor.splitHeightValue = AstroPixelProcessor.heightSpinner.getValue();
                }
            } else {
                AstroPixelProcessor.splitWidthValue = AstroPixelProcessor.widthSpinner.getValue();
                AstroPixelProcessor.splitHeightValue = AstroPixelProcessor.heightSpinner.getValue();
            }
        } else {
            AstroPixelProcessor.splitWidthValue = AstroPixelProcessor.widthSpinner.getValue();
            AstroPixelProcessor.splitHeightValue = AstroPixelProcessor.heightSpinner.getValue();
        }
        // The listener is removed here and added back in done, so selection changes made while the
        // task runs do not reach it. getSelectedRow returns -1 when no row is selected, and the
        // clear step is skipped in that case.
        MainWindow.frameSelectionModel.removeListSelectionListener(MainWindow.frameSelectionListener);
        int i = MainWindow.frameList.getSelectedRow();
        if (i != -1) {
            MainWindow.frameList.removeRowSelectionInterval(i, i);
        }
        PreviewFilter.setPreviewVisible(false);
    }

    /**
     * Returns null when reduceStars fails, when owner.frames is null after the reduction, or when
     * cancellation is seen. Otherwise it returns the saved file, uKeywords and uValues as a
     * three-element array.
     */
    protected Object[] runReduction() {
        Object[] o = null;
        int val = Math.min(1, 100);
        setProgress(val);
        StarReducerPanel reducer = null;
        // A non-null file always wins, and params are passed only when file is null.
        if (file != null)
            reducer = new StarReducerPanel(owner, file, null);
        else
            reducer = new StarReducerPanel(owner, null, params);
        // After this call, the result is read from owner.frames.
        boolean success = reducer.reduceStars();
        reducer = null;
        if (success) {
            if (owner.frames != null) {
                MainWindow.updateControls(false, true);
                owner.selectedFile = MainWindow.workDirectory;
                if (isCancelled())
                    return null;
                o = new Object[3];
                if (isCancelled())
                    return null;
                String outputFileName = ImageFileUtils.stripExtension(((File) owner.frames[16]).getName()) + "-sr";
                double gain = (double) owner.frames[17];
                String observationDate = (String) owner.frames[20];
                String instrument = (String) owner.frames[19];
                double exposureTime = (double) owner.frames[18];
                String[] uKeywords = (String[]) owner.frames[43];
                String[] uValues = (String[]) owner.frames[44];
                Header header = null;
                // The header at frames[51] is optional. When present, its three CBG keys are
                // deleted from that same Header object in place before it reaches the saver.
                if (owner.frames[51] != null) {
                    header = (Header) owner.frames[51];
                    if (header.containsKey("CBG-1"))
                        header.deleteKey("CBG-1");
                    if (header.containsKey("CBG-2"))
                        header.deleteKey("CBG-2");
                    if (header.containsKey("CBG-3"))
                        header.deleteKey("CBG-3");
                }
                // The output goes to the work directory, which owner.selectedFile was set to
                // above, in FITS format with "32 bits floats".
                ImageSaverWorker saver = new ImageSaverWorker(false, true, true,
                        owner.selectedFile, true, outputFileName, true,
                        "FITS", true, "32 bits floats", true,
                        100, true, null, true,
                        72, true, owner.frames, AstroPixelProcessor.frameTypes[4],
                        "no", "", observationDate, gain,
                        instrument, exposureTime, null,
                        null, null, null, null,
                        null, null, null, null,
                        null, null, null, uKeywords, uValues,
                        null, false, true, header);
                saver.addPropertyChangeListener(saver);
                AstroPixelProcessor.primaryExecutor.submit(saver);
                ConsolePanel.writeLine("STAR REDUCER TOOL: saving results...");
                // Checks the saver about once per millisecond. An InterruptedException from sleep
                // is ignored, so the loop keeps waiting. If this task is cancelled meanwhile, the
                // saver is cancelled with interruption and null is returned.
                while (!saver.isDone()) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                    }
                    if (isCancelled()) {
                        saver.cancel(true);
                        saver = null;
                        saver = null;
                        return null;
                    }
                }
                // A failed get cancels this task, so the isCancelled check below returns null. An
                // ExecutionException also shows the module error dialog.
                try {
                    o[0] = saver.get();
                    o[1] = uKeywords;
                    o[2] = uValues;
                } catch (InterruptedException e) {
                    cancel(true);
                } catch (ExecutionException e) {
                    ModuleErrorDialog.showModuleError(e, new String("GeneralImageSaver"));
                    this.cancel(true);
                } catch (CancellationException e) {
                    cancel(true);
                }
                // The owner's frame data is dropped once the save has ended, whatever its outcome.
                owner.frames = null;
                if (isCancelled()) {
                    saver = null;
                    return null;
                }
                int uImage1 = 0;
                int uImage2 = 0;
                int uImage3 = 0;
                int date_time_key = 0;
                int exposure_start_time_key = 0;
                int ra_key = 0;
                int dec_key = 0;
                // The saved file and name are read from the saver before clearResults and before
                // the listener is removed.
                owner.selectedFile = saver.getSavedFile();
                String fileName = saver.getFileName();
                saver.clearResults();
                saver.removePropertyChangeListener(saver);
                saver = null;
                if (isCancelled()) {
                    o = null;
                    return null;
                }
                saver = null;
                saver = null;
                ConsolePanel.writeLine("STAR REDUCER TOOL: processed - " + fileName);
                val = Math.min(95, 100);
                setProgress(val);
                saver = null;
            } else
                return o;
        } else
            return o;

        return o;
    }

    /**
     * Swing calls this on the event dispatch thread after doInBackground ends or the task is
     * cancelled. On cancellation get throws CancellationException, o stays null and the else
     * branch below runs.
     */
    @Override
    public void done() {
        Object[] o = null;
        try {
            o = get();
        } catch (InterruptedException e) {
        } catch (ExecutionException e) {
            ModuleErrorDialog.showModuleError(e, new String("StarReducerTask"));
        } catch (CancellationException e) {
        }
        file = null;
        params = null;
        owner.importedFrames = null;
        owner.frames = null;
        // This runs on every path, pairing with the removal in the constructor.
        MainWindow.frameSelectionModel.addListSelectionListener(MainWindow.frameSelectionListener);
        if (o != null) {
            // o is read as consecutive triplets of file, keyword array and value array, and total
            // is o.length / 3. runReduction gives three elements, so total is 1. With total 1, i =
            // 0 equals total - 1, so that single updater gets affectedFrames true. Only the last
            // triplet ever gets true.
            int i = 0, total = o.length / 3;
            while (i < total) {
                File[] f = new File[1];
                if (o[i * 3] != null)
                    f[0] = (File) o[i * 3];
                String[] a = null;
                if (o[i * 3 + 1] != null) {
                    a = (String[]) o[i * 3 + 1];
                }

                String[] b = null;
                if (o[i * 3 + 2] != null) {
                    b = (String[]) o[i * 3 + 2];
                }
                boolean affectedFrames = false;
                if (i == total - 1)
                    affectedFrames = true;
                FrameListUpdater addF = new FrameListUpdater(false, f, AstroPixelProcessor.frameTypes[4], true, true,
                        false, affectedFrames, a, b, false);
                addF.addPropertyChangeListener(addF);
                AstroPixelProcessor.primaryExecutor.submit(addF);
                addF = null;
                f = null;
                a = b = null;
                i++;
            }
            o = null;
        } else {
            // With no result, one updater is still submitted, with a null file, null type and
            // affectedFrames true.
            FrameListUpdater addF = new FrameListUpdater(false, null, null, true, true,
                    false, true, null, null, false);
            addF.addPropertyChangeListener(addF);
            AstroPixelProcessor.primaryExecutor.submit(addF);
            addF = null;
        }
    }

    @Override
    protected Object[] doInBackground() {
        return runReduction();
    }
}
