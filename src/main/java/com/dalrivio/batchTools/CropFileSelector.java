package com.dalrivio.batchTools;

import com.dalrivio.deepSky.BusyStateSwitcher;
import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.fileChoosers.FileChooserDialog;

import java.io.File;
import java.util.Objects;

/**
 * Runs the files selection dialog to let the user select the files for crop
 *
 */
class CropFileSelector implements Runnable {

    /**
     * Handler whose cropWorker field receives the new worker.
     */
    final CropActionHandler owner;

    CropFileSelector(CropActionHandler owner) {
        this.owner = Objects.requireNonNull(owner);
    }

    /**
     * Run the background worker to crop the selected image files
     */
    @Override
    public void run() {
        File[] files = (new FileChooserDialog(
                "Astro Pixel Processor - please select the frames for crop",
                "MultipleFileChooser", true, false, true, true, true, true)).chooseFiles();

        // A null result, an empty array or a null first entry all count as no selection.
        if (files != null && files.length > 0 && files[0] != null) {
            owner.cropWorker = new BatchCropWorker(owner, files, null);
            // Progress goes to the shared DeepSkyContext listener, not to the handler's
            // propertyChange.
            owner.cropWorker.addPropertyChangeListener(owner);
            owner.cropWorker.execute();
        } else {
            // With no files, only the busy state changes and no worker starts.
            BusyStateSwitcher.setBusyState(true, true, true, true, false);
        }
    }

}
