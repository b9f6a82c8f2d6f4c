package com.dalrivio.deepSky;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.frameList.MultiFrameContextMenu;
import com.dalrivio.frameList.ResultsGraphDialog;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.SwingUtilities;

/**
 * MouseListener that manages selection logic, frame viewing,
 * multi-selection via ctrl/shift keys, and right-click context menu behavior
 * for the frame list table.
 * <p>
 * This handler provides the following selection features:
 * </p>
 *
 * <ul>
 *   <li>Normal left-click selects a single row.</li>
 *   <li>Ctrl+left-click toggles selection of the clicked row.</li>
 *   <li>Shift+left-click performs contiguous ranged selection.</li>
 *   <li>Right-click brings up a {@link MultiFrameContextMenu},
 *       populated with all selected frames.</li>
 * </ul>
 *
 * <p>
 * A second click on the same row while a {@link ClickDelayWorker} is active
 * is treated as a double-click and shows that frame.
 * </p>
 */
public class FrameListMouseHandler implements MouseListener {

    private ClickDelayWorker delayWorker;
    /**
     * This field is package-private so that ClickDelayWorker can set and clear it. It is true only
     * while a worker's sleep is running.
     */
    boolean delayActive;
    private MultiFrameContextMenu popupMenu;
    /**
     * This holds the clickedIndex left by the previous left press. The double-click test compares
     * the current clickedIndex against it.
     */
    private int lastSelectedRow;
    private int rightClickRow;
    
    /**
     * Creates a new FrameListMouseHandler.
     */
    public FrameListMouseHandler() {
        // A value of -1 means no row has been selected by a right-click.
        rightClickRow = -1;
    }
    /**
     * Unused.
     */
    @Override
    public void mouseClicked(MouseEvent e) {
    }

    /**
     * Handles pressing a mouse button inside the frame list.
     * <p>
     * For the left mouse button three selection modes are supported:
     * </p>
     *
     * <ul>
     *   <li>Ctrl + click - toggles selection of the clicked row while preserving
     *       all previously selected rows.</li>
     *   <li>Shift + click - selects the contiguous range between the
     *       anchor row and the newly clicked row.</li>
     *   <li>Plain click - clears previous selections and selects only the clicked row,
     *       updating {@code selectionState}, {@code selectionSnapshot}, and anchor state.</li>
     * </ul>
     *
     * <p>
     * After applying the selection logic:
     * </p>
     *
     * <ol>
     *   <li>{@code multiSelect} is updated based on how many rows are selected.</li>
     *   <li>If the same row was clicked again while the click delay is active,
     *       the frame is shown according to the current stack mode.</li>
     *   <li>Otherwise a new {@link ClickDelayWorker} is started.</li>
     * </ol>
     *
     * <p>
     * The right mouse button opens the context menu.
     * </p>
     */
    @Override
    public void mousePressed(MouseEvent e) {
        // The left and right buttons are tested independently, so each press runs at most one of
        // the two blocks.
        if (SwingUtilities.isLeftMouseButton(e)) {
            /*
             * CTRL + left click, supports adding to the previously selected files.
             */
            if (e.isControlDown()) {
                /*
                 * Get the row that has been clicked.
                 */
                int lead = MainWindow.frameList.getSelectionModel().getLeadSelectionIndex();
                /*
                 * Only attempt to do anything if lead is a valid row
                 */
                if (lead >= 0 && MainWindow.selectionState != null) {
                    /*
                     * If the new row is already selected then deselect it.
                     */
                    if ((boolean) MainWindow.selectionState[lead][1]) {
                        // Column 1 of selectionState is the selection flag. Column 0 is carried
                        // along unchanged in snapshots.
                        MainWindow.selectionState[lead][1] = false;
                        /*
                         * Otherwise select it without deselecting any others.
                         */
                    } else {
                        MainWindow.selectionState[lead][1] = true;
                    }
                    /*
                     * lead marks the anchor point for ranged selection of rows using shift+click.
                     */
                    MainWindow.anchorIndex = lead;
                    /*
                     * Take a snapshot of current selection state.
                     */
                    MainWindow.selectionSnapshot = new Object[MainWindow.selectionState.length][2];
                    // The snapshot is a fresh array holding the current cell values. It is the
                    // base that a following shift-click restores before adding its range.
                    for (int i = 0; i < MainWindow.selectionState.length; i++) {
                        MainWindow.selectionSnapshot[i][0] = MainWindow.selectionState[i][0];
                        MainWindow.selectionSnapshot[i][1] = MainWindow.selectionState[i][1];
                    }
                } else {
                    /*
                     * Invalid anchor since the click was not on a valid row.
                     */
                    MainWindow.anchorIndex = -1;
                }
                // A ctrl-click never leaves a clicked row. Because the double-click test requires
                // clickedIndex >= 0, a ctrl-click cannot trigger showing a frame.
                MainWindow.selectedRow = -1;
                MainWindow.clickedFile = null;
                /*
                 * SHIFT + left click - extend selection from the anchor to the current row.
                 */
            } else if (e.isShiftDown()) {
                /*
                 * Get the current lead index (row that was just clicked).
                 */
                int lead = MainWindow.frameList.getSelectionModel().getLeadSelectionIndex();
                /*
                 * Only perform ranged selection if both anchor and lead are valid.
                 */
                if (MainWindow.anchorIndex >= 0 && lead >= 0 && MainWindow.selectionState != null) {
                    // With no snapshot, for example after a plain click, the range replaces every
                    // earlier selection.
                    if (MainWindow.selectionSnapshot == null) {
                        /* No snapshot - clear all selections */
                        for (int i = 0; i < MainWindow.selectionState.length; i++) {
                            MainWindow.selectionState[i][1] = false;
                        }
                    } else {
                        /* Restore the selection state from the snapshot */
                        for (int i = 0; i < MainWindow.selectionState.length; i++) {
                            MainWindow.selectionState[i][0] = MainWindow.selectionSnapshot[i][0];
                            MainWindow.selectionState[i][1] = MainWindow.selectionSnapshot[i][1];
                        }
                    }
                    /*
                     * Select all rows between anchor and lead (inclusive).
                     */
                    if (lead >= MainWindow.anchorIndex) {
                        // Both ends of the range are included. For example, anchor 2 with lead 5
                        // selects rows 2 to 5, and anchor 5 with lead 2 selects the same rows. The
                        // anchor is not moved, so repeated shift-clicks extend from the same row.
                        for (int i = MainWindow.anchorIndex; i <= lead; i++) {
                            MainWindow.selectionState[i][1] = true;
                        }
                    } else {
                        for (int i = lead; i <= MainWindow.anchorIndex; i++) {
                            MainWindow.selectionState[i][1] = true;
                        }
                    }
                    /*
                     * Take a snapshot of the new selection state.
                     */
                    MainWindow.selectionSnapshot = new Object[MainWindow.selectionState.length][2];
                    // Taking the snapshot again means a later shift-click keeps this range as
                    // well.
                    for (int i = 0; i < MainWindow.selectionState.length; i++) {
                        MainWindow.selectionSnapshot[i][0] = MainWindow.selectionState[i][0];
                        MainWindow.selectionSnapshot[i][1] = MainWindow.selectionState[i][1];
                    }
                }
                /*
                 * Shift-click does not set a clicked frame since it performs a selection operation only.
                 */
                MainWindow.selectedRow = -1;
                // Like ctrl-click, a shift-click sets clickedIndex to -1 and so never counts as a
                // double-click.
                MainWindow.clickedFile = null;
                /*
                 * Plain LEFT click - single-row selection with no modifiers.
                 */
            } else {
                /*
                 * Drop the snapshot, since it is not a multi-click or ranged click.
                 */
                MainWindow.selectionSnapshot = null;
                /*
                 * Determine the range of currently selected rows from the JTable selection model.
                 */
                int min = MainWindow.frameList.getSelectionModel().getMinSelectionIndex();
                int max = MainWindow.frameList.getSelectionModel().getMaxSelectionIndex();
                if (min >= 0 && max >= 0) {
                    // When min differs from max, more than one row lies in the selection model's
                    // range. In that case there is no single clicked row to view.
                    if (min != max) {
                        /*
                         * There are multiple rows selected in the table, so there is no clicked row and no anchor.
                         */
                        MainWindow.selectedRow = -1;
                        MainWindow.clickedFile = null;
                        MainWindow.anchorIndex = -1;
                    } else {
                        // a single row: it becomes the clicked row and the anchor
                        MainWindow.selectedRow = MainWindow.frameList.getSelectionModel().getLeadSelectionIndex();
                        if (MainWindow.selectedRow >= 0 && MainWindow.selectionState != null) {
                            /*
                             * Store the clicked file.
                             */
                            MainWindow.clickedFile = (File) MainWindow.frameTable[MainWindow.selectedRow][2];
                            /*
                             * Clear all selection flags except the clicked row.
                             */
                            for (int i = 0; i < MainWindow.selectionState.length; i++) {
                                MainWindow.selectionState[i][1] = false;
                            }
                            // After a plain click, exactly one row carries the selection flag, and
                            // that row becomes the anchor.
                            MainWindow.selectionState[MainWindow.selectedRow][1] = true;
                            MainWindow.anchorIndex = MainWindow.selectedRow;
                        }
                    }
                } else {
                    /*
                     * No valid selection - ensure the anchor and clicked row states are cleared.
                     */
                    MainWindow.anchorIndex = -1;
                    MainWindow.selectedRow = -1;
                    MainWindow.clickedFile = null;
                }
            }
            /*
             * Count how many rows are currently selected.
             */
            if (MainWindow.selectionState != null) {
                int selectedCount = 0;
                for (int i = 0; i < MainWindow.selectionState.length; i++) {
                    if ((boolean) MainWindow.selectionState[i][1]) {
                        selectedCount++;
                    }
                }
                /*
                 * If more than one row is selected, enable the multi-selection flag.
                 */
                if (selectedCount > 1) {
                    // multiSelect is true only when two or more rows are flagged.
                    MainWindow.multipleRowsSelected = true;
                } else {
                    MainWindow.multipleRowsSelected = false;
                }
            } else {
                MainWindow.multipleRowsSelected = false;
            }
            /*
             * Show the frame if the click qualifies as a double-click: same row clicked again within
             * delay interval and it is a valid row.
             */
            if (delayActive && lastSelectedRow == MainWindow.selectedRow
                    && MainWindow.selectedRow >= 0 && MainWindow.selectedRow < MainWindow.frameTable.length) {
                // This is reached only while the previous press's ClickDelayWorker is still
                // sleeping, and only when the same in-range row was clicked twice.
                MainWindow.resetViewer();
                MainWindow.selectedFile = (File) MainWindow.frameTable[MainWindow.selectedRow][2];
                MainWindow.selectedFrameIndex = MainWindow.selectedRow;
                /*
                 * Save the current black and white slider values.
                 */
                if (AstroPixelProcessor.rotateEnabled && AstroPixelProcessor.flipEnabled) {
                    if (AstroPixelProcessor.flipped) {
                        // The flipped sliders are saved only when rotate and flip are both enabled
                        // and the image is flipped. Every other case saves the normal sliders.
                        AstroPixelProcessor.savedBlack = AstroPixelProcessor.flippedBlackSlider.getValue();
                        AstroPixelProcessor.savedWhite = AstroPixelProcessor.flippedWhiteSlider.getValue();
                    } else {
                        AstroPixelProcessor.savedBlack = AstroPixelProcessor.blackSlider.getValue();
                        AstroPixelProcessor.savedWhite = AstroPixelProcessor.whiteSlider.getValue();
                    }
                } else {
                    AstroPixelProcessor.savedBlack = AstroPixelProcessor.blackSlider.getValue();
                    AstroPixelProcessor.savedWhite = AstroPixelProcessor.whiteSlider.getValue();
                }
                /*
                 * Set flag that preview needs to be redrawn, unless flipping and rotating are both enabled.
                 */
                if (!(AstroPixelProcessor.flipEnabled && AstroPixelProcessor.rotateEnabled)) {
                    // When flip and rotate are both enabled, previewDirty is left unchanged.
                    MainWindow.previewDirty = true;
                }
                String frameType = MainWindow.frameTypeOf(MainWindow.frameTable[MainWindow.selectedFrameIndex][1].toString());
                // selectedFilter is compared with filterOptions[0] to [4]. If it matches none of them, no
                // frame is shown, although viewedFile and viewedIndex have already been updated.
                if (MainWindow.selectedFilter.equals(AstroPixelProcessor.filterOptions[0])) {
                    // Column 2 supplies the File, column 19 is passed as a string, and column 1
                    // supplies the frame type.
                    MainWindow.submitImageLoad((File) MainWindow.frameTable[MainWindow.selectedFrameIndex][2], MainWindow.frameTable[MainWindow.selectedFrameIndex][19].toString());
                } else if (MainWindow.selectedFilter.equals(AstroPixelProcessor.filterOptions[1])) {
                    MainWindow.submitLoadForType((File) MainWindow.frameTable[MainWindow.selectedFrameIndex][2], MainWindow.frameTable[MainWindow.selectedFrameIndex][19].toString(), frameType);
                } else if (MainWindow.selectedFilter.equals(AstroPixelProcessor.filterOptions[2])) {
                    MainWindow.submitLoadForFrame((File) MainWindow.frameTable[MainWindow.selectedFrameIndex][2], MainWindow.frameTable[MainWindow.selectedFrameIndex][19].toString(), frameType, MainWindow.selectedFrameIndex);
                } else if (MainWindow.selectedFilter.equals(AstroPixelProcessor.filterOptions[3])) {
                    MainWindow.submitFrameLoadWithFlags((File) MainWindow.frameTable[MainWindow.selectedFrameIndex][2], MainWindow.frameTable[MainWindow.selectedFrameIndex][19].toString(), frameType, MainWindow.selectedFrameIndex);
                } else if (MainWindow.selectedFilter.equals(AstroPixelProcessor.filterOptions[4])) {
                    MainWindow.submitSessionLoad((File) MainWindow.frameTable[MainWindow.selectedFrameIndex][2], MainWindow.frameTable[MainWindow.selectedFrameIndex][19].toString(), frameType);
                }
                /*
                 * Refresh the ResultsGraphDialog series.
                 */
                ResultsGraphDialog graphDialog = new ResultsGraphDialog(AstroPixelProcessor.analyticalChartType, false);
                // A new dialog instance is created on every double-click before its series are
                // refreshed.
                graphDialog.refreshSeries(true);
                /*
                 * Cut the first " VIEW" marker and everything after it from column 13.
                 */
                for (int i = 0; i < MainWindow.frameTable.length; i++) {
                    // Only the first row carrying " VIEW" is stripped, because of the break. This
                    // keeps at most one marked row only while at most one row carries the marker.
                    // For example, "abc VIEW" becomes "abc".
                    if (((String) MainWindow.frameTable[i][13]).contains(" VIEW")) {
                        int start = ((String) MainWindow.frameTable[i][13]).indexOf(" VIEW");
                        String stripped = ((String) MainWindow.frameTable[i][13]).substring(0, start);
                        MainWindow.frameTable[i][13] = stripped;
                        break;
                    }
                }
                /*
                 * Set " VIEW" in the cell of the viewed file.
                 */
                for (int i = 0; i < MainWindow.frameTable.length; i++) {
                    // This compares references, not File equality. viewedFile was taken from this
                    // table above, so the row holding that same object receives the marker.
                    if (MainWindow.selectedFile == (File) MainWindow.frameTable[i][2]) {
                        MainWindow.frameTable[i][13] = MainWindow.frameTable[i][13] + " VIEW";
                    }
                }
                /*
                 * Refresh the layout.
                 */
                MainWindow.frameList.refreshTable();
                /*
                 * Otherwise start the click delay, so a second click can be detected as a double-click.
                 */
            } else {
                // Cancelling with interrupt ends the old worker's sleep early, so only the newest
                // worker's interval counts.
                if (delayWorker != null) {
                    if (!delayWorker.isDone()) {
                        delayWorker.cancel(true);
                    }
                    delayWorker = null;
                }
                delayWorker = new ClickDelayWorker(this);
                delayWorker.execute();
            }
            // This is recorded after both branches. A press on the same row while the first worker
            // is still sleeping shows the frame again.
            lastSelectedRow = MainWindow.selectedRow;
            /*
             * Refresh the frame list, to show selection changes.
             */
            MainWindow.frameList.repaint();
        }
        if (SwingUtilities.isRightMouseButton(e)) {
            /*
             * Keep track of whether at least one row is selected.
             */
            // With no rows loaded there is no selection state and nothing to select.
            boolean selectionDetected = MainWindow.selectionState == null;
            if (!selectionDetected) for (Object[] state : MainWindow.selectionState) {
                if ((boolean) state[1]) {
                    selectionDetected = true;
                    break;
                }
            }
            /*
             * If no row is selected, select the right-clicked row.
             */
            if (!selectionDetected) {
                // The row under the pointer is selected and made the clicked row only when no row
                // is flagged. In that case clickedFile is not changed.
                int row = MainWindow.frameList.rowAtPoint(e.getPoint());
                if (row >= 0) {
                    MainWindow.selectionState[row][1] = true;
                }
                MainWindow.selectedRow = row;
                rightClickRow = row;
                MainWindow.frameList.repaint();
            }
            /*
             * Check whether any light frame has " STAR" in its frame type cell.
             */
            boolean stackedFrameExists = false;
            // Only light rows are checked. The type is resolved for the comparison, but " STAR" is
            // searched in the raw column 1 text.
            for (int i = 0; MainWindow.frameTable != null && i < MainWindow.frameTable.length; i++) {
                if (MainWindow.frameTypeOf(((String) MainWindow.frameTable[i][1]).toString()).equals(AstroPixelProcessor.frameTypes[0])) {
                    if (((String) MainWindow.frameTable[i][1]).contains(" STAR")) {
                        stackedFrameExists = true;
                        break;
                    }
                }
            }
            // LinkedHashMap keeps the rows in table order. Each key is a row index and each value
            // is that row's checkbox from column 0.
            Map<Integer, Boolean> clickedFiles = new LinkedHashMap<>();
            if (MainWindow.selectionState != null) {
                int index = 0;
                for (Object[] state : MainWindow.selectionState) {
                    if ((boolean) state[1]) {
                        /*
                         * Map each selected row to its checked state in frameTable.
                         */
                        clickedFiles.put(index, (boolean) MainWindow.frameTable[index][0]);
                    }
                    index++;
                }
                /*
                 * Display the popup menu for the selected rows.
                 */
                popupMenu = new MultiFrameContextMenu(true, stackedFrameExists, (clickedFiles.size() == 1));
                // The menu is created with true as its third argument only when exactly one row is
                // flagged.
                popupMenu.setFrames(clickedFiles);
                // The menu opens 10 pixels to the right of the pointer.
                popupMenu.show(e.getComponent(), e.getX() + 10, e.getY());
            } else {
                /*
                 * Display the popup menu without frames.
                 */
                popupMenu = new MultiFrameContextMenu(false, stackedFrameExists, false);
                popupMenu.setFrames(null);
                popupMenu.show(e.getComponent(), e.getX() + 10, e.getY());
            }
        }
    }

    /**
     * Unused.
     */
    @Override
    public void mouseReleased(MouseEvent e) {
    }

    /**
     * Unused.
     */
    @Override
    public void mouseEntered(MouseEvent e) {
    }

    /**
     * Unused.
     */
    @Override
    public void mouseExited(MouseEvent e) {
    }
}
