package com.dalrivio.deepSky;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.frameDetails.FrameListUpdater;

import java.io.File;
import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 * SwingWorker responsible for removing selected files from the in-memory frame
 * list only.
 *
 * <p>
 * This worker performs the following steps:
 * </p>
 *
 * <ul>
 *   <li>Constructs a new {@code Object[][] remainingRows} array containing all rows
 *       that were <em>not</em> selected for removal.</li>
 *   <li>Updates {@link MainWindow#clickedIndex} and
 *       {@link MainWindow#viewedIndex} to follow the clicked and viewed files.</li>
 *   <li>Replaces the main frame table.</li>
 *   <li>Submits a {@link FrameListUpdater}.</li>
 * </ul>
 *
 * <p>
 * No file-system deletions are performed here. Actual disk deletion is handled
 * by {@link FileDeleteWorker}.
 * </p>
 *
 */
public class FileRemoveWorker extends SwingWorker {

    /** Number of files to remove */
    int count;
    /** Row indices of the files selected for removal */
    int[] indices;

    /** The new array of rows that will replace {@link MainWindow#frameTable} */
    Object[][] remainingRows;

    /**
     * Constructs a FileRemoveWorker.
     *
     * @param count   number of files marked for removal
     * @param indices the corresponding row indices in the frame table
     */
    public FileRemoveWorker(int count, int[] indices) {
        // count must not exceed indices.length, and the indices must be distinct rows of the frame
        // table as it stands when the worker runs.
        this.count = count;
        this.indices = indices;
    }

    /**
     * Removes the selected rows from {@link MainWindow#frameTable}.
     * <p>
     * Removal logic:
     * </p>
     *
     * <ol>
     *   <li>Compute {@code newSize = frameTable.length - count}.</li>
     *   <li>Copy all rows whose index does <strong>not</strong>
     *       appear in {@link #indices} into {@code remainingRows}.</li>
     *   <li>Update clicked/viewed indices.</li>
     *   <li>Assign {@code frameTable = remainingRows}.</li>
     *   <li>Submit {@link FrameListUpdater} and clear the selection flags.</li>
     * </ol>
     *
     * <p>
     * If all rows were removed, the table and the clicked and viewed state are cleared.
     * </p>
     *
     * @return null
     */
    protected Void removeSelectedRows() {

        MainWindow.setStatus(new String("FRAME LIST PANEL: file remover"));

        // The table is read when the worker runs and must be non-null at that time.
        int totalRows = MainWindow.frameTable.length;
        // For example, 12 rows with 4 selected indices gives 8 remaining rows.
        int newSize = MainWindow.frameTable.length - count;

        /* Only copy rows that are not being removed */
        if (newSize > 0) {

            remainingRows = new Object[newSize][AstroPixelProcessor.frameListColumns.length];
            int index = 0;

            // Kept rows stay in their original order. Each row is checked against every selected
            // index.
            for (int i = 0; i < totalRows; i++) {
                boolean isSelected = false;

                /* Exclude rows matching user-selected removal indices */
                for (int j = 0; j < count; j++) {
                    if (i == indices[j]) {
                        isSelected = true;
                        break;
                    }
                }

                /* Copy unselected rows into the new table */
                if (!isSelected) {
                    for (int j = 0; j < AstroPixelProcessor.frameListColumns.length; j++) {
                        remainingRows[index][j] = MainWindow.frameTable[i][j];
                    }
                    index++;
                }
            }

            /*
             * Update clicked file index if it still exists in the new table.
             */
            MainWindow.selectedRow = -1;
            for (int i = 0; i < newSize; i++) {
                // The clicked file is matched by File equality in column 2. The index stays -1 if
                // it was removed or clickedFile is null.
                if (((File) remainingRows[i][2]).equals(MainWindow.clickedFile)) {
                    MainWindow.selectedRow = i;
                    break;
                }
            }

            /*
             * Update viewed file index if it still exists in the new table.
             */
            MainWindow.selectedFrameIndex = -1;
            for (int i = 0; i < newSize; i++) {
                if (((File) remainingRows[i][2]).equals(MainWindow.selectedFile)) {
                    MainWindow.selectedFrameIndex = i;
                    break;
                }
            }

            /* Replace the active frame table */
            MainWindow.frameTable = remainingRows;
            // Only the worker's own reference is dropped. MainWindow.frameTable keeps the array.
            remainingRows = null;

            /*
             * Reload the frames.
             */
            FrameListUpdater updater = new FrameListUpdater(true, null, null, false, false, false, false, null, null, false);
            updater.addPropertyChangeListener(updater);
            // The updater is submitted before the selection flags below are cleared.
            AstroPixelProcessor.primaryExecutor.submit(updater);

            /* Clear any remaining selection states */
            if (MainWindow.selectionState != null) {
                // Only the flags in column 1 are cleared. selectionState keeps its length, which
                // may differ from the new row count.
                for (Object[] row : MainWindow.selectionState) {
                    row[1] = false;
                }
            }

        } else {
            /*
             * All rows were removed.
             */
            MainWindow.selectedFrameIndex = -1;
            // This branch also covers count being equal to or larger than the row count. Here
            // selectionState is left untouched.
            MainWindow.selectedRow = -1;
            MainWindow.clickedFile = null;
            MainWindow.selectedFile = null;
            MainWindow.frameTable = null;

            FrameListUpdater updater = new FrameListUpdater(true, null, null, false, false, false, false, null, null, false);
            updater.addPropertyChangeListener(updater);
            AstroPixelProcessor.primaryExecutor.submit(updater);
        }

        return null;
    }

    /**
     * Executes the remove operation on the event dispatch thread and waits for it.
     *
     * @return null
     */
    @Override
    protected Object doInBackground() {
        try {
            SwingUtilities.invokeAndWait(this::removeSelectedRows);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new RuntimeException(cause);
        }
        return null;
    }
}
