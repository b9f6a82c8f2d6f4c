package com.dalrivio.deepSky;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.fileChoosers.FileChooserDialog;
import com.dalrivio.io.FileValidator;

import java.io.File;
import java.util.Objects;

import javax.swing.SwingUtilities;

/**
 * Launches a directory chooser dialog to allow the user to select the working directory.
 * <p>If a valid directory is chosen it is stored and the main window is refreshed. The busy state is switched
 * afterwards in every case.</p>
 */
class WorkingDirectoryChooser implements Runnable {

    /**
     * The store is only checked for null and is not kept. Saving goes through the static
     * WorkDirListener.save.
     */
    WorkingDirectoryChooser(WorkDirListener store) {
        Objects.requireNonNull(store);
    }

    @Override
    public void run() {
        /*
         * Instantiate the FileChooserDialog to prompt user to select a directory.
         */
        FileChooserDialog directorySelector = new FileChooserDialog(
                "Astro Pixel Processor - please select the working directory",
                "DirectoryChooser", true, false, false, true, true, false);
        /*
         * chooseFiles() launches the dialog and returns the chosen files, or null.
         */
        File[] files = directorySelector.chooseFiles();
        /*
         * Only the first chosen entry is used.
         */
        if (files != null && files.length > 0 && files[0] != null) {
            File workingDirectory = files[0];
            boolean writable = FileValidator.isValidDirectory(workingDirectory, true);
            // The directory is saved and the window refreshed only when it exists and passes the
            // validator check. Otherwise the previous working directory stays in place.
            if (workingDirectory != null && workingDirectory.exists() && writable) {
                WorkDirListener.save(workingDirectory);
                MainWindow.applyWorkDirectory();
            }
        }
        // The busy state is switched whether the dialog was cancelled, the choice was rejected or
        // the directory was saved.
        BusyStateSwitcher.setBusyState(true, false, true, true, false);
        // A caller that pressed the button disables it once the press returns; the button then takes
        // the busy state's value again, so a cancelled choice leaves it usable while nothing runs.
        SwingUtilities.invokeLater(() -> AstroPixelProcessor.workingDirectoryButton.setEnabled(MainWindow.notBusy));
    }
}
