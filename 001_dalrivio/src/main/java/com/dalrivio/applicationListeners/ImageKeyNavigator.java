package com.dalrivio.applicationListeners;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.deepSky.MainPanel;
import com.dalrivio.deepSky.FrameListFileSelector;
import com.dalrivio.imageViewer.OpenGlViewerControl;
import com.dalrivio.registration.RegistrationContext;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Drives frame-list navigation from the keyboard. All navigation state lives in static MainPanel
 * fields, and every change to it runs inside an invokeLater runnable on the EDT.
 */
public class ImageKeyNavigator {

    /**
     * In this class only toggleSelection reads this flag. UP and DOWN navigation does not check
     * it.
     */
    public static boolean navigationLocked = false;
    /**
     * Set by prepareNavigation and cleared at the end of the same EDT runnable, so it blocks a new
     * step only while one is running. If a step throws before its final line, the flag stays true
     * and later UP and DOWN presses are ignored.
     */
    private Boolean transitioning = false;


    /**
     * Installs a global keyboard dispatcher for image navigation and selection using arrow keys and space key.
     * <p>
     * Navigation shortcuts:
     * <ul>
     *     <li><b>UP arrow</b>: move to previous image in the list</li>
     *     <li><b>DOWN arrow</b>: move to next image in the list</li>
     *     <li><b>SPACE key</b>: toggle the selection of the currently selected frames</li>
     * </ul>
     * <p>
     * Navigation is disabled if:
     * <ul>
     *     <li>Keyboard focus is within a {@link JTextField}, {@link JTabbedPane}, {@link javax.swing.JSlider}, {@link JList}, or {@link JComboBox}
     *     <li>Registration is active ({@code RegistrationContext.active == true}), SPACE and ENTER then press the action button
     * </ul>
     * <p>
     * This supports keyboard-based navigation and selection management for long lists of images.
     */
    public void installKeyDispatcher() {

        // The dispatcher sees every key event in the application before the focused component
        // does. Returning true consumes the event; returning false lets it continue to its normal
        // target.
        KeyboardFocusManager kfm = KeyboardFocusManager.getCurrentKeyboardFocusManager();
        kfm.addKeyEventDispatcher((KeyEvent e) -> {
            Component focused = kfm.getFocusOwner();

            // While registration is active, only SPACE and ENTER presses are handled, and they
            // click the action button. Every other key is passed through untouched, so arrow
            // navigation is off. Released and typed events for SPACE and ENTER fall through and
            // end up returned as false below.
            if (RegistrationContext.active) {
                if (e.getKeyCode() == KeyEvent.VK_SPACE || e.getKeyCode() == KeyEvent.VK_ENTER) {
                    if (e.getID() == KeyEvent.KEY_PRESSED) {
                        AstroPixelProcessor.actionButton.doClick();
                        return true;
                    }
                } else {
                    return false;
                }
            }

            // Navigation Shortcuts
            if (focused instanceof JTextField ||
                    focused instanceof JTabbedPane ||
                    focused instanceof JSlider ||
                    focused instanceof JList ||
                    focused instanceof JComboBox) {
                // These components keep their own arrow and space handling (editing, tab
                // switching, sliding, list and combo navigation).
                return false;
            }

            /**
             * MOVE on previous image
             */
            if (e.getKeyCode() == KeyEvent.VK_UP) {
                // Only KEY_PRESSED acts, so each auto-repeat press moves one image. Release events
                // are not consumed.
                if (e.getID() == KeyEvent.KEY_PRESSED) {
                    previousImage();
                    return true;
                }
            }

            /**
             * MOVE on next image
             */
            if (e.getKeyCode() == KeyEvent.VK_DOWN) {
                if (e.getID() == KeyEvent.KEY_PRESSED) {
                    nextImage();
                    return true;
                }
            }

            /**
             * SELECT image by invert selection state
             */
            if (e.getKeyCode() == KeyEvent.VK_SPACE) {
                if (e.getID() == KeyEvent.KEY_PRESSED) {
                    toggleSelection();
                    return true;
                }
            }

            return false;
        });
    }



// ########################################################################################################################

    /**
     * Toggle the selection state of the currently selected rows in the file list.
     * <p>
     * This function implements an "invert selection" behavior:
     * <ul>
     *     <li>Collects the frame selection values of all rows marked in {@code MainPanel.selectionRows}</li>
     *     <li>Sets all of them to the opposite of the first collected value (i.e., if the first was true, all will become false, and vice versa)</li>
     *     <li>Submits the new selection model to be applied to the file table</li>
     * </ul>
     * <p>
     * The method runs on the Event Dispatch Thread (EDT) to ensure thread-safe UI updates.
     * Updates are skipped if:
     * <ul>
     *     <li>Frame navigation is locked ({@code navigationLocked = true})</li>
     *     <li>Image registration is currently active ({@code RegistrationContext.active = true})</li>
     * </ul>
     */
    private void toggleSelection() {

        // Registration and the lock are checked inside the runnable, so their state at run time
        // decides, not their state at key press.
        if (MainPanel.frameRows != null && MainPanel.frameRows.length > 0) {
            SwingUtilities.invokeLater(() -> {
                if (!RegistrationContext.active && !navigationLocked) {
                    // Insertion order keeps rows ascending, so the first entry is the lowest
                    // marked row.
                    Map<Integer, Boolean> selection = new LinkedHashMap<>();
                    if (MainPanel.selectionRows != null) {
                        int index = 0;
                        // selectionRows and frameRows are indexed in parallel: [1] is the row's
                        // mark and [0] is the frame's selected value. selectionRows must not be
                        // longer than frameRows, and a null mark fails on unboxing.
                        for (Object selectionRow[] : MainPanel.selectionRows) {
                            Boolean currentSelect = (Boolean) selectionRow[1];
                            if (currentSelect) {
                                selection.put(index, (Boolean)MainPanel.frameRows[index][0]);
                            }
                            index++;
                        }
                        // With no marked rows, nothing is submitted.
                        if (selection.entrySet().iterator().hasNext()) {
                            Map.Entry<Integer, Boolean> firstEntry = selection.entrySet().iterator().next();
                            // All marked rows take the opposite of the first row's value. Example:
                            // marked rows 2, 5, 7 holding true, false, true all become false, so a
                            // mixed selection is unified rather than inverted row by row.
                            if (Boolean.TRUE.equals(firstEntry.getValue())) { // Set All on False
                                selection.forEach((indexSL, valueSL) -> {
                                    // Replacing the value of an existing key is not a structural
                                    // change in an insertion-ordered LinkedHashMap, so changing it
                                    // during forEach does not throw.
                                    selection.replace(indexSL, false);
                                });
                            } else { // Set All on True
                                selection.forEach((indexSL, valueSL) -> {
                                    selection.replace(indexSL, true);
                                });
                            }
                            // The new selection is applied off the EDT by the task executor.
                            FrameListFileSelector siller = new FrameListFileSelector(selection);
                            AstroPixelProcessor.primaryExecutor.submit(siller);
                        }
                    }
                }
            });
        }
    }

    /**
     * Navigates to the previous image in the frame list and updates the UI and selection state accordingly.
     * <p>
     * UI-related updates are executed on the Event Dispatch Thread (EDT).
     * <p>
     * State updates include:
     * <ul>
     *     <li>Resetting selection state</li>
     *     <li>Updating {@code currentIndex}, {@code selectedIndex}, {@code currentFile}</li>
     *     <li>Synchronizing table selection and scrollbar</li>
     *     <li>Refreshing view highlighting in the frame table</li>
     * </ul>
     * <p>
     * This method is a no-op if only one frame is present or navigation is not allowed.
     */
    private void previousImage() {
        // At least two frames are needed to move at all.
        if (MainPanel.frameRows != null && MainPanel.frameRows.length > 1) {
            SwingUtilities.invokeLater(() -> {
                // selectedIndex must be above 0 so that a previous row exists.
                if (MainPanel.selectedIndex > 0 && MainPanel.selectedIndex < MainPanel.frameRows.length &&
                        Boolean.FALSE.equals(transitioning)) {

                    // prepareNavigation copies selectedIndex into currentIndex, so the step is
                    // relative to the selected row. Example: selectedIndex 4 gives currentIndex 4,
                    // then 3.
                    prepareNavigation();

                    // Select / Prepare the previous image
                    // ------------------------------------------
                    --MainPanel.currentIndex;
                    MainPanel.selectedIndex = MainPanel.currentIndex;
                    // Column 2 of a frame row holds its File.
                    MainPanel.currentFile = (File) MainPanel.frameRows[MainPanel.currentIndex][2];
                    MainPanel.selectedFile = (File) MainPanel.frameRows[MainPanel.currentIndex][2];

                    // Request a image reload
                    // ------------------------------------------
                    MainPanel.reloadRequested = true;

                    // FrameTable set row selection with this correct range
                    // ------------------------------------------
                    MainPanel.frameTable.clearSelection();

                    // Set the current status as this state
                    // ------------------------------------------
                    if (MainPanel.selectionRows != null) {
                        // All marks are cleared, then only the new row is marked, so exactly one
                        // row is marked afterwards.
                        for (Object[] row : MainPanel.selectionRows) {
                            if ((boolean) row[1]) {
                                row[1] = false;
                            }
                        }
                        MainPanel.selectionRows[MainPanel.selectedIndex][1] = true;
                    }

                    MainPanel.frameTable.setRowSelectionInterval(MainPanel.selectedIndex, MainPanel.selectedIndex);

                    // Reset previous VIEW state of a frame row
                    // ------------------------------------------
                    for (int i = 0; i < MainPanel.frameRows.length; i++) {
                        // Column 13 holds the status text, and a " VIEW" suffix marks the
                        // displayed row, for example "OK VIEW" becomes "OK". The break strips only
                        // the first row found, so at most one row is expected to carry it.
                        if (((String)MainPanel.frameRows[i][13]).contains(" VIEW")) {
                            int VIEW = ((String)MainPanel.frameRows[i][13]).indexOf(" VIEW");
                            String state = ((String)MainPanel.frameRows[i][13]).substring(0, VIEW);
                            MainPanel.frameRows[i][13] = state;
                            break;
                        }
                    }

                    // Add VIEW state to this frame row which is the current view image
                    // ------------------------------------------
                    for (int i = 0; i < MainPanel.frameRows.length; i++) {
                        // This is a reference comparison. Only rows holding this same File
                        // instance get the suffix, not rows with an equal path.
                        if (MainPanel.currentFile == (File) MainPanel.frameRows[i][2]) {
                            MainPanel.frameRows[i][13] = MainPanel.frameRows[i][13] + " VIEW";
                        }
                    }

                    MainPanel.frameTable.refreshRows();

                    // Scroll the frame table to the position of the current row
                    // ----------------------------------------------------------------------------------
                    int length = MainPanel.frameRows.length;
                    // Example with 10 rows, currentIndex 4 and a scroll range of 900: fraction is
                    // 4.4, and 900 × 4.4 / 10 gives 396. Because the index is at most rows − 1,
                    // the result never exceeds the range; for the last row 9 it gives 891.
                    float fraction = MainPanel.currentIndex + (float)MainPanel.currentIndex / (float)length;
                    // The model maximum minus the extent is the highest value the scrollbar
                    // accepts.
                    int maximum =
                            AstroPixelProcessor.frameScroll.getVerticalScrollBar().getModel().getMaximum() -
                                    AstroPixelProcessor.frameScroll.getVerticalScrollBar().getModel().getExtent();
                    int hundredth = Math.round(maximum * fraction / length);
                    AstroPixelProcessor.frameScroll.getVerticalScrollBar().setValue(hundredth);

                    // Clearing the flag here lets the next arrow press start a new step.
                    transitioning = false;
                }
            });
        }
    }

    /**
     * Navigates to the next image in the frame list and updates the UI and selection state accordingly.
     * <p>
     * UI-related updates are executed on the Event Dispatch Thread (EDT).
     * <p>
     * State updates include:
     * <ul>
     *     <li>Resetting selection state</li>
     *     <li>Updating {@code currentIndex}, {@code selectedIndex}, {@code currentFile}</li>
     *     <li>Synchronizing table selection and scrollbar</li>
     *     <li>Refreshing view highlighting in the frame table</li>
     * </ul>
     * <p>
     * This method is a no-op if only one frame is present or navigation is not allowed.
     */
    private void nextImage() {
        if (MainPanel.frameRows != null && MainPanel.frameRows.length > 1) {
            SwingUtilities.invokeLater(() -> {
                // selectedIndex must be at most length − 2 so that a next row exists.
                if (MainPanel.selectedIndex >= 0 && MainPanel.selectedIndex < MainPanel.frameRows.length - 1 &&
                        transitioning == false) {

                    // Same sequence as previousImage, stepping up from the selected row. Example:
                    // selectedIndex 4 gives currentIndex 5.
                    prepareNavigation();

                    // Select / Prepare the next select image
                    // ------------------------------------------
                    ++MainPanel.currentIndex;
                    MainPanel.selectedIndex = MainPanel.currentIndex;
                    MainPanel.currentFile = (File) MainPanel.frameRows[MainPanel.currentIndex][2];
                    MainPanel.selectedFile = (File) MainPanel.frameRows[MainPanel.currentIndex][2];

                    // Request a image reload
                    // ------------------------------------------
                    MainPanel.reloadRequested = true;

                    // Set the current status as this state
                    // ------------------------------------------
                    if (MainPanel.selectionRows != null) {
                        for (Object[] row : MainPanel.selectionRows) {
                            if ((boolean) row[1]) {
                                row[1] = false;
                            }
                        }
                        MainPanel.selectionRows[MainPanel.selectedIndex][1] = true;
                    }

                    // FrameTable set row selection with this correct range
                    // ------------------------------------------
                    MainPanel.frameTable.clearSelection();
                    MainPanel.frameTable.setRowSelectionInterval(MainPanel.selectedIndex, MainPanel.selectedIndex);

                    // Reset previous VIEW state of a frame row
                    // ------------------------------------------
                    for (int i = 0; i < MainPanel.frameRows.length; i++) {
                        if (((String)MainPanel.frameRows[i][13]).contains(" VIEW")) {
                            int VIEW = ((String)MainPanel.frameRows[i][13]).indexOf(" VIEW");
                            String state = ((String)MainPanel.frameRows[i][13]).substring(0, VIEW);
                            MainPanel.frameRows[i][13] = state;
                            break;
                        }
                    }

                    // Add VIEW state at this frame row which is the current view image
                    // ------------------------------------------
                    for (int i = 0; i < MainPanel.frameRows.length; i++) {
                        // Reference comparison on the File instance, as in previousImage.
                        if (MainPanel.currentFile == (File) MainPanel.frameRows[i][2]) {
                            MainPanel.frameRows[i][13] = MainPanel.frameRows[i][13] + " VIEW";
                        }
                    }

                    MainPanel.frameTable.refreshRows();

                    // Scroll the frame table to the position of the current row
                    // ----------------------------------------------------------------------------------
                    int length = MainPanel.frameRows.length;
                    // Same scroll formula as previousImage. With 10 rows, currentIndex 5 and a
                    // range of 900, the value is 495.
                    float fraction = MainPanel.currentIndex + (float) MainPanel.currentIndex / (float) length;
                    int maximum =
                            AstroPixelProcessor.frameScroll.getVerticalScrollBar().getModel().getMaximum() -
                                    AstroPixelProcessor.frameScroll.getVerticalScrollBar().getModel().getExtent();
                    int hundredth = Math.round(maximum * fraction / length);
                    AstroPixelProcessor.frameScroll.getVerticalScrollBar().setValue(hundredth);

                    transitioning = false;
                }
            });
        }
    }
// ########################################################################################################################

    /**
     * Prepare the next image navigation.
     * <p>
     * Marks a transition as running, clears the selection state, releases the viewer and
     * resets the current index to the selected index.
     */
    private void prepareNavigation() {
        // Must run first, so that a concurrent step check sees the transition before any state
        // changes.
        transitioning = true;
        MainPanel.clearSelectionState();

        // The viewer is released before the current file changes, so the next load starts from a
        // released viewer.
        OpenGlViewerControl.release();

        // Set current index on last selection to be safe
        // ------------------------------------------
        MainPanel.currentIndex = MainPanel.selectedIndex;
    }

}
