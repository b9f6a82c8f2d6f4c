/*
 * Opens the multiple-file chooser and, if it returns at least one file, starts a
 * CombineRGBImageLoader on those files and the controller's rows. Otherwise it resets the main
 * progress bar to zero.
 */
package com.dalrivio.combineRGB;

import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.fileChoosers.FileChooserDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

class FileChooserRunnable implements Runnable {

    final ChannelController owner;

    FileChooserRunnable(ChannelController owner) {

        Objects.requireNonNull(owner);
        this.owner = owner;
    }

    @Override
    public void run() {

        File[] selectedFiles;

        final String TOP_LEFT_HEADER = "Astro Pixel Processor - " + " - please choose the data to add to the composite image";

        selectedFiles = new FileChooserDialog(
                TOP_LEFT_HEADER,
                "MultipleFileChooser",
                false,
                false,
                false,
                false,
                false,
                false).chooseFiles();

        if (selectedFiles != null && selectedFiles.length > 0 && selectedFiles[0] != null) {

            // The array is copied into a mutable ArrayList; List.of throws NullPointerException if
            // any element is null.
            final ArrayList<File> files = new ArrayList<>(List.of(selectedFiles));

            new CombineRGBImageLoader(files, owner.rows).execute();

        } else {

            MainWindow.progressBar.setValue(0);
        }
    }
}
