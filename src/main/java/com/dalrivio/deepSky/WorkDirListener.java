package com.dalrivio.deepSky;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Objects;

/**
 * The working directory button's listener: opens the directory chooser, which keeps the chosen
 * directory through save.
 */
public class WorkDirListener implements ActionListener {

    public WorkDirListener(MainWindow owner) {
        Objects.requireNonNull(owner);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        new WorkingDirectoryChooser(this).run();
    }

    /** Makes directory the working directory; applyWorkDirectory then applies and saves it. */
    static void save(File directory) {
        MainWindow.workDirectory = directory;
    }
}
