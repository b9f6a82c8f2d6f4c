/*
 * Removes the unchecked rows of one frame type, frameTypes[12], from the static frame table in
 * MainWindow when the removeDeselectedMasterDarkFlat command fires. A first pass counts those rows
 * and lowers masterDarkFlatCount. A second pass copies each other row, plus the checked rows of
 * that type, into a right-sized array that replaces the table. The selected and reference indices
 * are then found again by the File in column 2, or, if no row survives, all frame state is
 * cleared. Whenever the command matches, a FrameListUpdater is handed to primaryExecutor so the
 * frame list is rebuilt from the new state.
 */
package com.dalrivio.deepSky;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.frameDetails.FrameListUpdater;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Objects;

public class RemoveDeselectedMasterDarkFlatListener implements ActionListener
{
    /**
     * Throws NullPointerException when window is null; all later work goes through static fields
     * of MainWindow and AstroPixelProcessor.
     */
    public RemoveDeselectedMasterDarkFlatListener(MainWindow window) {
        Objects.requireNonNull(window);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Events with any other action command are ignored, so they cause no change and no
        // refresh.
        if ("removeDeselectedMasterDarkFlat".equals(e.getActionCommand())) {
            int numberDeselected;
            int i;

            numberDeselected = 0;
            // With no table or no master dark flat list nothing is rebuilt, but the refresh below
            // still runs.
            if (MainWindow.frameTable!=null && MainWindow.masterDarkFlatFiles!=null) {
                int iterator, columnCount = 0,numberOfFrames =
                        MainWindow.frameTable.length;;
                // Counts only rows whose column 1 maps through frameTypeOf to frameTypes[12] and
                // whose column 0 Boolean is false; rows of other types are never counted, whatever
                // their check state.
                for (iterator=0;iterator<MainWindow.frameTable.length;iterator++) {
                    if (MainWindow.frameTypeOf(
                            ((String)MainWindow.frameTable[iterator][1])
                                    .toString())
                            .equals(AstroPixelProcessor.frameTypes[12])
                            && !((Boolean)MainWindow.frameTable[iterator][0]))
                        numberDeselected++;
                }
                // Lowered before the table is rebuilt, and it stays lowered in the clear-all
                // branch too.
                MainWindow.masterDarkFlatCount-=numberDeselected;

                // numberDeselected counts only rows of this type, so it equals numberOfFrames only
                // when every row is of this type and unchecked: 4 rows, all master dark flats, all
                // unchecked, gives 4 == 4 and the clear-all branch.
                if (numberDeselected != numberOfFrames) {
                    // Rebuild the table, keeping only the selected master dark flats
                    columnCount = AstroPixelProcessor.frameListColumns.length;
                    // Sized from the first pass: 10 rows, 3 of this type, 1 of them unchecked,
                    // gives numberDeselected 1 and 9 new rows. Both passes must use the same type
                    // and check test, or the copy overruns this array or leaves null rows at its
                    // end.
                    Object[][] newRows = new Object
                            [numberOfFrames-numberDeselected][columnCount];

                    i = 0;
                    // i is the next free row in newRows and moves only when a row is copied, so
                    // the kept rows stay in their old order.
                    for (iterator=0;iterator<MainWindow.frameTable.length;iterator++){
                        if (MainWindow.frameTypeOf
                                (((String)MainWindow.frameTable[iterator][1])
                                        .toString())
                            .equals(AstroPixelProcessor.frameTypes[12])) {
                            if (((Boolean) MainWindow.frameTable[iterator][0])
                                    .booleanValue()) {
                                // Cells are copied as references, so the new rows share their cell
                                // objects with the old table.
                                for (int column = 0; column < columnCount;
                                    column++)
                                    newRows[i][column] =
                                            MainWindow.frameTable[iterator][column];
                                i++;
                            }
                        } else {
                            // Rows of any other type are kept whether they are checked or not.
                            for (int column = 0; column < columnCount; column++)
                                newRows[i][column] =
                                        MainWindow.frameTable[iterator][column];
                            i++;
                        }
                    }
                    // Any index into the old array is stale from here until the searches below set
                    // it again.
                    MainWindow.frameTable = newRows;

                    // Find the tracked frames again in the new table
                    MainWindow.selectedFrameIndex = -1;
                    // File.equals(null) is false, so a null selectedFile leaves the index at -1;
                    // the first matching row wins.
                    for (i = 0; i < MainWindow.frameTable.length; i++)
                        if (((File) MainWindow.frameTable[i][2])
                                .equals(MainWindow.selectedFile)) {
                            MainWindow.selectedFrameIndex = i;
                            break;
                        }

                    // Stays -1 when the reference file was among the removed rows or is null.
                    MainWindow.referenceFrameIndex = -1;
                    for (i=0; i<MainWindow.frameTable.length; i++) {
                        if (((File)MainWindow.frameTable[i][2])
                                .equals(MainWindow.referenceFile)) {
                            MainWindow.referenceFrameIndex = i;
                            break;
                        }
                    }
                } else {
                    // Every frame was removed, so clear all frame state
                    MainWindow.referenceFrameIndex = -1;
                    MainWindow.selectedFrameIndex = -1;
                    MainWindow.selectedFile = null;
                    MainWindow.referenceFile = null;
                    MainWindow.frameTable = null;
                    MainWindow.frameFiles = null;
                    MainWindow.frameHeaders = null;
                    MainWindow.frameStatistics = null;
                    MainWindow.frameThumbnails = null;
                    MainWindow.frameMetadata = null;
                    // Every per-type file list is cleared here, not only the master dark flat
                    // list.
                    MainWindow.lightFiles = null;
                    MainWindow.darkFiles = null;
                    MainWindow.flatFiles = null;
                    MainWindow.darkFlatFiles = null;
                    MainWindow.biasFiles = null;
                    MainWindow.masterDarkFlatFiles = null;
                    MainWindow.masterFlatFiles = null;
                    MainWindow.masterBiasFiles = null;
                    MainWindow.dataFiles = null;
                    MainWindow.masterDarkFiles = null;
                }
                i=0;
            }
            FrameListUpdater APPP = new FrameListUpdater(true,
                    null, null, false, false, false,
                    false, null, null, false);
            // Registered before submit, so property changes fired as soon as the task starts reach
            // it.
            APPP.addPropertyChangeListener(APPP);
            AstroPixelProcessor.primaryExecutor.submit(APPP);
        }
    }
}
