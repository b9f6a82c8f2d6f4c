/*
 * Matches the shared selected file against the rows of the static frame table. For a matching row
 * that passes three checks, it switches the mode combo box to index 3, records that row and
 * selects it in the table. Otherwise it clears the selection or only refreshes the stored mode.
 */
package com.dalrivio.registration;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.deepSky.MainPanel;

import java.io.File;

public class SelectionSync {

    public static void syncSelectedFrame() {
        // If any of the three table arrays is missing, only the stored mode is refreshed from the
        // combo box.
        if (MainPanel.frameRows == null || MainPanel.frameFlags == null || MainPanel.frameDetails == null) {
            MainPanel.selectedMode = (String) AstroPixelProcessor.modeComboBox.getItemAt(AstroPixelProcessor.modeComboBox.getSelectedIndex());
            return;
        }
        if (MainPanel.frameRows.length > 0) {
            for (int i = 0; i < MainPanel.frameRows.length; i++) {
                File frameFile = (File) MainPanel.frameRows[i][2];
                if (MainPanel.selectedFile == null) {
                    MainPanel.selectedFile = null;
                    MainPanel.selectedRow = -1;
                    MainPanel.frameTable.clearSelection();
                    continue;
                }
                if (MainPanel.selectedFile.exists()) {
                    if (frameFile.equals(MainPanel.selectedFile)) {
                        // Requires column 1's text to contain the first match token and two
                        // boolean flags to be true; the casts throw if those cells are null.
                        if (((String) MainPanel.frameRows[i][1]).contains(AstroPixelProcessor.matchTokens[0]) && (boolean) MainPanel.frameFlags[i][6] && (boolean) MainPanel.frameDetails[i][0][4]) {
                            AstroPixelProcessor.modeComboBox.setSelectedIndex(3);
                            MainPanel.selectedMode = (String) AstroPixelProcessor.modeComboBox.getItemAt(AstroPixelProcessor.modeComboBox.getSelectedIndex());
                            MainPanel.rowSelected = true;
                            MainPanel.selectedRow = i;
                            MainPanel.frameTable.clearSelection();
                            MainPanel.frameTable.setRowSelectionInterval(MainPanel.selectedRow, MainPanel.selectedRow);
                        }
                        // The loop stops at the first row whose file equals the selection, whether
                        // or not the checks passed.
                        break;
                    }
                } else {
                    // A selected file that no longer exists is cleared, so later rows take the
                    // null branch.
                    MainPanel.selectedFile = null;
                    MainPanel.selectedRow = -1;
                    MainPanel.frameTable.clearSelection();
                }
            }
        } else {
            MainPanel.selectedMode = (String) AstroPixelProcessor.modeComboBox.getItemAt(AstroPixelProcessor.modeComboBox.getSelectedIndex());
        }
    }
}
