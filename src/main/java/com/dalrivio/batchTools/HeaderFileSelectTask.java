/*
 * Asks for the frames whose header, metadata or CFA should change. When at least one file comes
 * back, it starts a BatchModifyTask on them with the owner listening for progress; otherwise it
 * only calls BusyStateSwitcher.setBusyState.
 */
package com.dalrivio.batchTools;

import com.dalrivio.deepSky.BusyStateSwitcher;
import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.fileChoosers.FileChooserDialog;

import java.io.File;
import java.util.Objects;

class HeaderFileSelectTask implements Runnable {

    final HeaderModifyAction owner;

    HeaderFileSelectTask(HeaderModifyAction owner) {
        this.owner = Objects.requireNonNull(owner);
    }

    @Override
    public void run() {

        FileChooserDialog chooseTarget = new FileChooserDialog(
                "Astro Pixel Processor - please select the frames of which the header/metadata/CFA needs to be modified",
                "MultipleFileChooser", true, false, true, true, true, true);

        File[] selectedFiles = chooseTarget.chooseFiles();

        if (selectedFiles != null && (selectedFiles.length > 0) && (selectedFiles[0] != null)) {
            // Stored on the owner so that its propertyChange handler can check and cancel this
            // worker.
            owner.worker = new BatchModifyTask(owner, selectedFiles, null);

            owner.worker.addPropertyChangeListener(owner);

            owner.worker.execute();
        } else {
            BusyStateSwitcher.setBusyState(true, true, true, true, false);
        }
    }
}
