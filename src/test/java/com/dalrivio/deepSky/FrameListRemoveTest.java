/*
 * Builds a three-row frame table in the shared static MainWindow state and removes row 1 through
 * FileRemoveWorker. It then checks that the two remaining rows keep their order and that the
 * selected row follows the clicked file to its new index.
 */
package com.dalrivio.deepSky;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.io.File;

import org.junit.jupiter.api.Test;

/** Removing frames from the frame list: the chosen rows go, the others keep their order. */
class FrameListRemoveTest {

    private static Object[] row(String label, File file) {
        // The row has the full column count, but only the first three cells (the flag, the label
        // and the file) are filled; the rest stay null.
        Object[] row = new Object[AstroPixelProcessor.frameListColumns.length];
        row[0] = true;
        row[1] = label;
        row[2] = file;
        return row;
    }

    @Test
    void removesTheChosenRowsAndFindsTheClickedFileAgain() throws Exception {
        File a = new File("a.fits"), b = new File("b.fits"), c = new File("c.fits");
        MainWindow.frameTable = new Object[][] {row("Light 1", a), row("Light 2", b), row("Dark 1", c)};
        // File c sits at index 2 before the removal; once row 1 goes it moves to index 1, which is
        // the selectedRow the last assertion expects.
        MainWindow.clickedFile = c;
        MainWindow.selectionState = null;
        new FileRemoveWorker(1, new int[] {1}).removeSelectedRows();
        assertEquals(2, MainWindow.frameTable.length);
        assertArrayEquals(new Object[] {a, c}, new Object[] {MainWindow.frameTable[0][2], MainWindow.frameTable[1][2]});
        assertEquals(1, MainWindow.selectedRow, "the clicked file's new row");
    }
}
