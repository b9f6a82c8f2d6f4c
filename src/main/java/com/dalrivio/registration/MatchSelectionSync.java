/*
 * Keeps the frame table selection and the mode combo box in step with the selected file, working
 * only through static fields on MainWindow and AstroPixelProcessor.
 */
package com.dalrivio.registration;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.deepSky.MainWindow;

import java.io.File;

public class MatchSelectionSync {

    public static void syncSelectedMatch() {
        // Without these tables no row can be matched, so only selectedOption is refreshed.
        if((MainWindow.frameTable == null) || (MainWindow.starResults == null) || (MainWindow.registrationTarget == null)) {
            MainWindow.selectedOption = AstroPixelProcessor.modeComboBox.getItemAt(AstroPixelProcessor.modeComboBox.getSelectedIndex());
            return;
        }

        if(MainWindow.frameTable.length > 0) {
            for(int i = 0; i < MainWindow.frameTable.length; i++) {
                File file = (File) MainWindow.frameTable[i][2];

                // A missing or deleted selected file resets the selection to row -1; this runs
                // again on every later pass of the loop.
                if(MainWindow.selectedFile != null) {
                    if (MainWindow.selectedFile.exists()) {
                        // The first row whose file matches ends the method, whether or not the
                        // checks below pass.
                        if (file.equals(MainWindow.selectedFile)) {
                            if ((((String) MainWindow.frameTable[i][1]).contains(AstroPixelProcessor.frameTypes[0])) &&
                                    ((Boolean) MainWindow.starResults[i][6]) &&
                                    (Boolean) MainWindow.registrationTarget[i][0][4]) {
                                AstroPixelProcessor.modeComboBox.setSelectedIndex(3);
                                MainWindow.selectedOption = AstroPixelProcessor.modeComboBox.getItemAt(AstroPixelProcessor.modeComboBox.getSelectedIndex());
                                MainWindow.hasSelection = true;
                                MainWindow.selectedRow = i;
                                MainWindow.frameList.clearSelection();
                                MainWindow.frameList.setRowSelectionInterval(MainWindow.selectedRow, MainWindow.selectedRow);
                            }
                            return;
                        }
                    } else {
                        MainWindow.selectedFile = null;
                        MainWindow.selectedRow = -1;
                        MainWindow.frameList.clearSelection();
                    }
                } else {
                    MainWindow.selectedFile = null;
                    MainWindow.selectedRow = -1;
                    MainWindow.frameList.clearSelection();
                }
            }
        } else {
            // An empty table keeps the current mode and only records its item.
            MainWindow.selectedOption = AstroPixelProcessor.modeComboBox.getItemAt(AstroPixelProcessor.modeComboBox.getSelectedIndex());
        }
    }
}
