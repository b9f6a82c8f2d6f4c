package com.dalrivio.deepSky;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.batchTools.FileConfirmPanel;
import com.dalrivio.frameDetails.FrameListUpdater;

import java.io.File;

import javax.swing.SwingWorker;

/**
 * SwingWorker responsible for deleting selected files from disk and
 * removing them from the in-memory frame table.
 * <p>
 * This worker performs both of the following actions:
 * </p>
 *
 * <ul>
 *     <li>Deletes the selected file(s) on disk after operator confirmation.</li>
 *     <li>Removes the corresponding row(s) from
 *         {@link MainWindow#frameTable}.</li>
 * </ul>
 *
 * <p>
 * After a confirmed deletion {@link FrameListUpdater} is submitted.
 * </p>
 *
 * @see FileConfirmPanel
 * @see FrameListUpdater
 */
public class FileDeleteWorker extends SwingWorker {

    /**
     * Number of files to delete.
     */
    int count;
    /**
     * Row indices corresponding to files selected for deletion.
     */
    int[] indices;

    /**
     * This holds the rebuilt table only between its construction and its assignment to
     * MainWindow.frameTable. After that it is set back to null.
     */
    Object[][] remainingRows;

    /**
     * Constructs a FileDeleteWorker.
     *
     * @param count   number of selected files
     * @param indices array of row indices corresponding to those files
     */
    public FileDeleteWorker(int count, int[] indices) {
        // count must not exceed indices.length, and the indices must be distinct rows of the frame
        // table as it stands when the worker runs. The table is read in the background, not here.
        this.count = count;
        this.indices = indices;
    }

    /**
     * Deletes the selected files and removes their entries from the frame table.
     * <p>
     * Sequence of operations:
     * </p>
     *
     * <ol>
     *     <li>Create an array of File objects matching the selected indices.</li>
     *     <li>Run a confirmation through {@link FileConfirmPanel}.</li>
     *     <li>If confirmed, delete each file on disk.</li>
     *     <li>Rebuild the frame table excluding the deleted file rows.</li>
     *     <li>Submit {@link FrameListUpdater}.</li>
     * </ol>
     *
     * @return null
     */
    protected Void deleteSelectedFiles() {
        /*
         * Remove selected files
         */
        MainWindow.setStatus(new String("FRAME LIST PANEL: file deleter"));
        File[] files = new File[count];
        for (int i = 0; i < count; i++) {
            // Column 2 of each selected row holds its File.
            files[i] = (File) MainWindow.frameTable[indices[i]][2];
        }
        // If confirmation is refused, nothing is deleted, the table is left unchanged and no
        // updater is submitted.
        boolean deleteConfirmed = new FileConfirmPanel(files, FileConfirmPanel.deleteModeString).isConfirmed();
        if (deleteConfirmed) {
            /*
             * Delete the files on disk; a file left on disk because it cannot be deleted keeps its row in the table.
             */
            indices = indices.clone();
            int deleted = 0;
            for (int i = 0; i < count; i++) {
                if (files[i].delete() || !files[i].exists()) {
                    indices[deleted++] = indices[i];
                }
            }
            count = deleted;
            int totalRows = MainWindow.frameTable.length;
            // newSize assumes that count distinct indices are removed. For example, 10 rows with 3
            // selected indices gives 7 remaining rows.
            int newSize = MainWindow.frameTable.length - count;
            /*
             * If there are rows still remaining after removing the user-selected rows, build the new array and use it
             * to replace the old one.
             */
            if (newSize > 0) {
                /*
                 * Copy all rows which do not correspond to any of the selected ones.
                 */
                remainingRows = new Object[newSize][AstroPixelProcessor.frameListColumns.length];
                int index = 0;
                // Kept rows stay in their original order. Each row is checked against all selected
                // indices, which costs rows times count comparisons.
                for (int i = 0; i < totalRows; i++) {
                    /*
                     * Whether the current original row is one of the selected rows.
                     */
                    boolean isSelected = false;
                    /*
                     * Compare the current "i" to all the indices which were selected for deletion.
                     */
                    for (int j = 0; j < count; j++) {
                        if (i == indices[j]) {
                            /*
                             * It matches a deleted file, the row will be dropped.
                             */
                            isSelected = true;
                            break;
                        }
                    }
                    if (!isSelected) {
                        /*
                         * Put the data into the new table.
                         */
                        for (int j = 0; j < AstroPixelProcessor.frameListColumns.length; j++) {
                            remainingRows[index][j] = MainWindow.frameTable[i][j];
                        }
                        index++;
                    }
                }
                /*
                 * Set the indices of the clicked and viewed files to -1 if they have been removed, otherwise to their
                 * index in the new table.
                 */
                MainWindow.selectedRow = -1;
                // The clicked file is matched by File equality in column 2. The index stays -1
                // when that file was deleted or clickedFile is null.
                for (int i = 0; i < newSize; i++) {
                    if (((File) remainingRows[i][2]).equals(MainWindow.clickedFile)) {
                        MainWindow.selectedRow = i;
                        break;
                    }
                }
                MainWindow.selectedFrameIndex = -1;
                for (int i = 0; i < newSize; i++) {
                    if (((File) remainingRows[i][2]).equals(MainWindow.selectedFile)) {
                        MainWindow.selectedFrameIndex = i;
                        break;
                    }
                }
                // The clicked and viewed indexes were computed against remainingRows, which
                // becomes the active table here.
                MainWindow.frameTable = remainingRows;
                remainingRows = null;
                /*
                 * Reload the frames.
                 */
                FrameListUpdater updater = new FrameListUpdater(true, null, null, false, false, false, false, null, null, false);
                /*
                 * The updater listens to its own property changes.
                 */
                updater.addPropertyChangeListener(updater);
                AstroPixelProcessor.primaryExecutor.submit(updater);
            } else {
                /*
                 * There are no rows left, clear the table and the clicked and viewed state.
                 */
                MainWindow.selectedFrameIndex = -1;
                // This branch also covers count being equal to or larger than the row count. All
                // clicked and viewed state is cleared before the updater reloads the empty list.
                MainWindow.selectedRow = -1;
                MainWindow.clickedFile = null;
                MainWindow.selectedFile = null;
                MainWindow.frameTable = null;
                /*
                 * Reload the frames.
                 */
                FrameListUpdater updater = new FrameListUpdater(true, null, null, false, false, false, false, null, null, false);
                /*
                 * The updater listens to its own property changes.
                 */
                updater.addPropertyChangeListener(updater);
                AstroPixelProcessor.primaryExecutor.submit(updater);
            }
        }
        return null;
    }

    /**
     * Executes the deletion operation in a background thread.
     */
    @Override
    protected Object doInBackground() {
        return deleteSelectedFiles();
    }
}
