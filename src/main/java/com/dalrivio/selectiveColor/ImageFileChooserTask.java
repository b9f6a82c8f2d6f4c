/*
 * Shows a single-file chooser and, when a file is picked, starts the selective color worker on it.
 * The listener posts it with invokeLater, so it runs on the event thread. When nothing is chosen,
 * it resets the busy state itself, because no worker will do that.
 */
package com.dalrivio.selectiveColor;

import com.dalrivio.deepSky.BusyStateSwitcher;
import com.dalrivio.fileChoosers.FileChooserDialog;

import java.io.File;
import java.util.Objects;

class ImageFileChooserTask implements Runnable {

    /**
     * Passed on to the worker, whose done() clears the listener's currentImageData through it.
     */
    final SelectiveColorActionListener owner;

    ImageFileChooserTask(SelectiveColorActionListener owner) {
        Objects.requireNonNull(owner);
        this.owner = owner;
    }

    @Override
    public void run() {
        FileChooserDialog fileChooserDialog1;
        fileChooserDialog1 = new FileChooserDialog("Astro Pixel Processor"
                    + " - please choose a RGB image file for the "
                    + "selective color tool", "SingleFileChooser",
                    true, false, false, true, true, false);

        File[] imageFile;
        imageFile = fileChooserDialog1.chooseFiles();

        // Only the first chosen file is used. A null array, an empty array or a null first entry
        // all count as a cancelled choice.
        if (imageFile == null || imageFile.length <= 0
                || imageFile[0] == null) {
            BusyStateSwitcher
                    .setBusyState(true, false, true, true, false);
        } else {
            SelectiveColorWorker selectiveColorWorker;
            selectiveColorWorker = new SelectiveColorWorker(owner, imageFile[0], null);
            selectiveColorWorker.execute();
        }
    }
}
