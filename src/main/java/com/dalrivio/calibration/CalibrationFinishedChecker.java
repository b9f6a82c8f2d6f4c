/*
 * Background watcher that polls shared static flags in CalibrationPanel, the primary executor's
 * queue and the frame list until the calibration run has settled, then tidies up in done() on the
 * event thread. done() clears per-frame result columns on success, cancels all tasks on failure,
 * detaches and nulls every stage task, and queues a frame-list refresh. It sets the status text
 * last and marks CalibrationPanel.calibrationReady so another run can start. All coordination goes
 * through static fields, so the flags must be set by other tasks while this worker waits.
 */
package com.dalrivio.calibration;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.frameDetails.FrameListPanel;
import com.dalrivio.frameDetails.FrameListUpdater;
import com.dalrivio.integration.IntegrationPanel;

import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class CalibrationFinishedChecker extends SwingWorker<Void, Void> {
    
    /**
     * Supplies framesReady for the frame-list refresh that done() submits.
     */
    final CalibrationPanel controller;

    CalibrationFinishedChecker(CalibrationPanel controller) {
        super();
        this.controller = Objects.requireNonNull(controller);
    }

    // waits until every calibration stage has reported, the frame queue is empty and the frame list is idle
    protected Void waitForPrerequisites() {
        // An interrupt ends any wait below with a normal null return, so get() in done() succeeds;
        // only cancel() makes get() throw CancellationException.
        if (isCancelled()) return null;
        
        // Flags are polled every 100 ms in this fixed order; each only has to be true at the
        // moment it is checked, and a flag is not rechecked once its loop has passed.
        while (!CalibrationPanel.calibrationRunning) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return null;
            }
        }
        
        while (!CalibrationPanel.biasSkipped) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return null;
            }
        }
        
        while (!CalibrationPanel.masterCreationDone) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return null;
            }
        }
        
        while (!CalibrationPanel.darkOnlySkipped) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return null;
            }
        }
        
        while (!CalibrationPanel.cancelRequested) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return null;
            }
        }
        
        // Only tasks still waiting in the queue are counted; tasks already taken by a worker
        // thread do not keep this loop going.
        while (AstroPixelProcessor.primaryExecutor.getQueue().size() > 0) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                return null;
            }
        }
        
        // Extra 500 ms pause after the queue empties and before the frame list is examined.
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            return null;
        }
        
        // Waits until no frame-list update is running, the panel is enabled and it reports a count
        // of zero, polling every 500 ms.
        while (FrameListUpdater.isRunning || !FrameListPanel.enabled || (FrameListPanel.getCount() != 0)) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                return null;
            }
        }

        return null;
    }
    
    @Override
    protected Void doInBackground() {
        return waitForPrerequisites();
    }

    @Override
    public void done() {
        // Records whether get() failed, so the "finished" status is shown only on a clean run.
        boolean aborted = false;
        try {
            get();
            // On success, columns 6 to 14 of every frame row are reset to "-"; a failure leaves
            // them as they were.
            for (int i = 0; i < MainWindow.frameTable.length; i++) {
                MainWindow.frameTable[i][6] = "-";
                MainWindow.frameTable[i][7] = "-";
                MainWindow.frameTable[i][8] = "-";
                MainWindow.frameTable[i][9] = "-";
                MainWindow.frameTable[i][10] = "-";
                MainWindow.frameTable[i][11] = "-";
                MainWindow.frameTable[i][12] = "-";
                MainWindow.frameTable[i][13] = "-";
                MainWindow.frameTable[i][14] = "-";
            }
        } catch (InterruptedException e) {
            // Each failure path cancels all calibration tasks and resets the status; only an
            // ExecutionException also shows the error dialog.
            aborted = true;
            CalibrationPanel.cancelAllTasks();
            MainWindow.setStatus(new String("2) CALIBRATE"));
        } catch (ExecutionException e) {
            aborted = true;
            CalibrationPanel.cancelAllTasks();
            ModuleErrorDialog.showModuleError(e, new String("CalibrationFinishedChecker"));
            MainWindow.setStatus(new String("2) CALIBRATE"));
        } catch (CancellationException e) {
            aborted = true;
            CalibrationPanel.cancelAllTasks();
            MainWindow.setStatus(new String("2) CALIBRATE"));
        }

        // Each stage task was registered as its own property-change listener; detaching it and
        // nulling the shared field runs on every outcome, so a later run creates fresh tasks.
        if (CalibrationPanel.darkFrameTask != null) {
            CalibrationPanel.darkFrameTask.removePropertyChangeListener(CalibrationPanel.darkFrameTask);
            CalibrationPanel.darkFrameTask = null;
        }
        if (CalibrationPanel.pixelCorrectionTask != null) {
            CalibrationPanel.pixelCorrectionTask.removePropertyChangeListener(CalibrationPanel.pixelCorrectionTask);
            CalibrationPanel.pixelCorrectionTask = null;
        }
        if (CalibrationPanel.flatMasterTask != null) {
            CalibrationPanel.flatMasterTask.removePropertyChangeListener(CalibrationPanel.flatMasterTask);
            CalibrationPanel.flatMasterTask = null;
        }
        if (CalibrationPanel.flatCorrectionTask != null) {
            CalibrationPanel.flatCorrectionTask.removePropertyChangeListener(CalibrationPanel.flatCorrectionTask);
            CalibrationPanel.flatCorrectionTask = null;
        }
        if (CalibrationPanel.hotPixelFrameTask != null) {
            CalibrationPanel.hotPixelFrameTask.removePropertyChangeListener(CalibrationPanel.hotPixelFrameTask);
            CalibrationPanel.hotPixelFrameTask = null;
        }
        if (CalibrationPanel.biasMasterTask != null) {
            CalibrationPanel.biasMasterTask.removePropertyChangeListener(CalibrationPanel.biasMasterTask);
            CalibrationPanel.biasMasterTask = null;
        }
        CalibrationPanel.calibrationWatcherTask = null;
        CalibrationPanel.pendingFrames = null;

        // A run flagged as cancelled resets the status even when get() returned normally.
        if (CalibrationPanel.calibrationCancelled) {
            MainWindow.setStatus(new String("2) CALIBRATE"));
        }

        // Refreshes the frame list on the primary executor using the controller's framesReady; the
        // updater listens to its own property changes.
        FrameListUpdater updater = new FrameListUpdater(false, null, null, this.controller.framesReady, false, false, true, null, null, false);
        updater.addPropertyChangeListener(updater);
        AstroPixelProcessor.primaryExecutor.submit(updater);

        // "finished" appears only when get() succeeded and no cancellation flag was set.
        if (!aborted && !CalibrationPanel.calibrationCancelled) {
            MainWindow.setStatus(new String("2) CALIBRATE: finished"));
        }
        // Closes the integration progress monitor if one is open, on every outcome.
        if (IntegrationPanel.progressMonitor != null) {
            IntegrationPanel.progressMonitor.close();
            IntegrationPanel.progressMonitor = null;
        }

        // Set on every outcome, success or failure, after all cleanup above.
        CalibrationPanel.calibrationReady = true;
        System.gc();
    }
}
