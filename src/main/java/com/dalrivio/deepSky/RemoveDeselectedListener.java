package com.dalrivio.deepSky;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.frameDetails.FrameListUpdater;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Objects;

/**
 * ActionListener for removing deselected light frames from the table.
 * <p>
 * This listener reacts to the "removeDeselectedLights" action command and
 * performs a batch removal of light frames that are currently unselected
 * (i.e., selection checkbox is {@code false}). Non-light frames are never
 * affected by this operation.
 * </p>
 *
 * <p>
 * The behavior is as follows:
 * </p>
 * <ul>
 * <li>Scans {@link MainWindow#frameTable} to count deselected light frames.</li>
 * <li>If all frames would be removed, clears all table-related state fields.</li>
 * <li>If some frames remain, creates a filtered copy of the table excluding
 *     only the deselected light frames.</li>
 * <li>Recalculates {@link MainWindow#clickedIndex} and {@link MainWindow#viewedIndex}
 *     based on the updated table contents.</li>
 * <li>Submits a {@link FrameListUpdater}.</li>
 * </ul>
 */
public class RemoveDeselectedListener implements ActionListener {

    /**
     * Creates a new RemoveDeselectedListener.
     *
     * @param mw the main window instance; must not be {@code null}
     */
    public RemoveDeselectedListener(MainWindow mw) {
        // The instance is only checked for null and is not kept. All state this listener reads and
        // writes is static on MainWindow.
        Objects.requireNonNull(mw);
    }

    /**
     * Handles the remove-deselected action.
     *
     * <p>
     * Steps performed when the command is {@code "removeDeselectedLights"}:
     * </p>
     * <ol>
     * <li>Scan the table and count deselected light frames.</li>
     * <li>If all frames would be removed, clear all tracking indexes and
     *     table-derived state.</li>
     * <li>If some frames remain, rebuild a new {@code frameTable} containing
     *     only selected light frames and all non-light frames.</li>
     * <li>Update {@code clickedIndex} and {@code viewedIndex} to reflect
     *     the new table contents.</li>
     * <li>Submit a {@link FrameListUpdater}.</li>
     * </ol>
     *
     * @param e the action event
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        /*
         * Handle the "remove deselected lights" command.
         *
         * Behavior:
         *   - Counts how many light frames are currently deselected.
         *   - Builds a new frameTable that includes:
         *       * all non-light frames
         *       * all light frames that are currently selected
         *   - Updates clickedIndex and viewedIndex to track the same frames
         *     (by File) in the new table when possible.
         *   - Submits a FrameListUpdater.
         */
        if ("removeDeselectedLights".equals(e.getActionCommand())) {
            int totalLightsToUnselect = 0;
            if (MainWindow.frameTable != null && MainWindow.summaryRows != null) {
                int totalRows = MainWindow.frameTable.length;
                for (int i = 0; i < MainWindow.frameTable.length; i++) {
                    // Only rows whose resolved type equals frameTypes[0] count as lights. Any
                    // other row is never counted here and so is always kept below.
                    if (MainWindow.frameTypeOf(((String) MainWindow.frameTable[i][1]).toString()).equals(AstroPixelProcessor.frameTypes[0])) {
                        // Column 0 holds the selection checkbox as a Boolean. A light row counts
                        // as deselected when it is false.
                        if (!(boolean) MainWindow.frameTable[i][0]) {
                            totalLightsToUnselect++;
                        }
                    }
                }
                // totalFrames is lowered by the number of lights being dropped. For example, 10
                // rows with 3 deselected lights lowers it by 3.
                MainWindow.lightCount -= totalLightsToUnselect;
                // This branch is taken only when every row is a deselected light. A single
                // non-light or selected light row sends the code to the rebuild branch.
                if (totalLightsToUnselect == totalRows) {
                    /*
                     * Every row is a deselected light frame, so the table will be removed. Set indexes to -1
                     * (no selection).
                     */
                    MainWindow.selectedFrameIndex = -1;
                    MainWindow.selectedRow = -1;
                    /*
                     * There is no clicked or viewed file, so set to null.
                     */
                    MainWindow.clickedFile = null;
                    MainWindow.selectedFile = null;
                    /*
                     * All frames are to be removed, so remove all references to the old table. Set them to null.
                     */
                    MainWindow.frameTable = null;
                    MainWindow.lightsTableCopy = null;
                    MainWindow.lightsStats = null;
                    MainWindow.lightsHeaders = null;
                    MainWindow.summaryRows = null;
                    MainWindow.frameRowCache = null;
                    MainWindow.frameTypeCache = null;
                    MainWindow.frameDates = null;
                    MainWindow.frameExposures = null;
                    MainWindow.frameTemperatures = null;
                    MainWindow.frameFilters = null;
                    MainWindow.frameRoots = null;
                    MainWindow.frameMetadata = null;
                    MainWindow.frameNotes = null;
                    MainWindow.frameOffsets = null;
                    MainWindow.frameGains = null;
                    /*
                     * At least one frame will be kept, so build a new table of frames to keep.
                     */
                } else {
                    // The rebuild loop uses the same light test as the counting loop, so it fills
                    // exactly framesToKeep rows. For example, 10 rows with 3 deselected lights
                    // gives a 7-row table and index ends at 7.
                    int framesToKeep = totalRows - totalLightsToUnselect;
                    Object[][] newTable = new Object[framesToKeep][AstroPixelProcessor.frameListColumns.length];
                    int index = 0;
                    for (int i = 0; i < MainWindow.frameTable.length; i++) {
                        /*
                         * If the frame is light and currently selected, keep it.
                         */
                        if (MainWindow.frameTypeOf(((String) MainWindow.frameTable[i][1]).toString()).equals(AstroPixelProcessor.frameTypes[0])) {
                            // A deselected light is skipped without advancing index, which closes
                            // the gap in the new table.
                            if ((boolean) MainWindow.frameTable[i][0]) {
                                /*
                                 * Put the data into the new table.
                                 */
                                for (int j = 0; j < AstroPixelProcessor.frameListColumns.length; j++) {
                                    // Only cell references are copied. The new table shares the
                                    // cell objects of the old one.
                                    newTable[index][j] = MainWindow.frameTable[i][j];
                                }
                                index++;
                            }
                            /*
                             * Keep all non-light frames
                             */
                        } else {
                            for (int j = 0; j < AstroPixelProcessor.frameListColumns.length; j++) {
                                newTable[index][j] = MainWindow.frameTable[i][j];
                            }
                            index++;
                        }
                    }
                    MainWindow.frameTable = newTable;
                    newTable = null;
                    /*
                     * clickedIndex refers to the index of the clicked file - the file that was last clicked. In the new
                     * array, the index may have changed. Get the index for the clicked file.
                     */
                    MainWindow.selectedRow = -1;
                    // The clicked file is matched by File equality in column 2. The index stays -1
                    // if that file was removed or clickedFile is null.
                    for (int i = 0; i < MainWindow.frameTable.length; i++) {
                        if (((File) MainWindow.frameTable[i][2]).equals(MainWindow.clickedFile)) {
                            MainWindow.selectedRow = i;
                            break;
                        }
                    }
                    /*
                     * viewedIndex refers to the index of the viewed file. In the new array, the index may have changed.
                     * Get the new index for the viewed file.
                     */
                    MainWindow.selectedFrameIndex = -1;
                    // The viewed file is matched the same way, so viewedIndex stays -1 when the
                    // viewed frame was one of the removed lights.
                    for (int i = 0; i < MainWindow.frameTable.length; i++) {
                        if (((File) MainWindow.frameTable[i][2]).equals(MainWindow.selectedFile)) {
                            MainWindow.selectedFrameIndex = i;
                            break;
                        }
                    }
                }
            }
            /*
             * Reload the frames.
             */
            FrameListUpdater updater = new FrameListUpdater(true, null, null, false, false, false, false, null, null, false);
            /*
             * The updater listens to its own property changes.
             */
            updater.addPropertyChangeListener(updater);
            // The updater is submitted on every run of this command, including when the table was
            // already null and nothing was removed.
            AstroPixelProcessor.primaryExecutor.submit(updater);
        }
    }
}
