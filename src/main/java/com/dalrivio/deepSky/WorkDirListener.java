package com.dalrivio.deepSky;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Objects;

import javax.swing.SwingUtilities;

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
        // a press on the event thread waits for the choice (its callers read it at once); the
        // resource monitor presses from its timer thread, and the chooser must open on the event thread
        if (SwingUtilities.isEventDispatchThread())
            new WorkingDirectoryChooser(this).run();
        else
            SwingUtilities.invokeLater(new WorkingDirectoryChooser(this));
    }

    /** Makes directory the working directory; applyWorkDirectory then applies and saves it. */
    static void save(File directory) {
        MainWindow.workDirectory = directory;
    }
}
