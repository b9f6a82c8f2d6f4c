/*
 * Shows a file or directory picker on the Swing event dispatch thread and returns the selection as
 * a File array. The constructor stores the title and mode on the instance, but it writes the
 * cleanup flags into static fields, so whichever instance was constructed last decides what any
 * later showDialog passes to AppCleanup.cleanUp. showDialog takes a prebuilt chooser from
 * ChooserPreloader and opens it at MainPanel.lastDirectory when that folder still exists. It then
 * configures the chooser for the mode and shows it over the main frame. After an approved choice,
 * the folder above the (first) selection becomes the next starting directory.
 */
package com.dalrivio.fileChoosers;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;
import com.dalrivio.deepSky.AppCleanup;
import com.dalrivio.deepSky.MainPanel;
import com.dalrivio.imageFilters.ImageFileFilters;
import com.formdev.flatlaf.util.SystemFileChooser;

import java.io.File;

import javax.swing.SwingUtilities;

public class FileChooser {

    /**
     * Prefix for every console line written here, so the picker's messages can be told apart from
     * the rest of the console output.
     */
    public static final String ConsolePanelOutputName = "FILE/DIRECTORY CHOOSER : ";
    /**
     * Mode values matched with equals in showDialog. A mode equal to none of the three shows no
     * dialog and returns whatever selectedFiles already holds, which is null on a first call.
     */
    public static final String DirectoryChooser = "DirectoryChooser";
    public static final String SingleFileChooser = "SingleFileChooser";
    public static final String MultipleFileChooser = "MultipleFileChooser";
    private String title;
    private String mode;
    private static boolean applySettings;
    private static boolean settingB;
    private static boolean settingC;
    private static boolean settingD;
    private static boolean settingE;
    private static boolean settingF;
    private File[] selectedFiles;

    public FileChooser(String title, String mode, boolean applySettings,
                       boolean settingB,
                       boolean settingC,
                       boolean settingD,
                       boolean settingE,
                       boolean settingF) {
        ConsolePanel.writeLine(ConsolePanelOutputName + "starting file/directory chooser");
        this.title = title;
        this.mode = mode;
        FileChooser.applySettings = applySettings;
        FileChooser.settingB = settingB;
        FileChooser.settingC = settingC;
        FileChooser.settingD = settingD;
        FileChooser.settingE = settingE;
        FileChooser.settingF = settingF;
    }

    public File[] showDialog() {

        // This check runs before the cleanup and before a preloaded chooser is taken, so a call
        // from another thread leaves both untouched. Like a cancel, it returns a one-element array
        // holding null.
        if (!SwingUtilities.isEventDispatchThread()) {
            ConsolePanel.writeLine(ConsolePanelOutputName + "ERROR - was not run from EDT thread ! please report the issue at support@vendor.example");
            selectedFiles = new File[1];
            selectedFiles[0] = null;
            return selectedFiles;
        }

        if (applySettings) {
            AppCleanup.cleanUp(settingB,
                    settingC,
                    settingD,
                    settingE,
                    settingF);
        }

        // Blocks, polling, until ChooserPreloader has built a chooser, and empties its slot. Each
        // dialog therefore gets a fresh instance while the preloader prepares the next one.
        SystemFileChooser chooser = ChooserPreloader.takeChooser(); //Take preloaded chooser

        chooser.setDialogTitle(title);

        // A null or since-deleted last directory leaves the chooser at its own default starting
        // folder.
        if (MainPanel.lastDirectory == null || !MainPanel.lastDirectory.exists()) {
            //no action
        } else {
            chooser.setCurrentDirectory(MainPanel.lastDirectory);
        }

        ConsolePanel.writeLine(ConsolePanelOutputName + "launching file/directory chooser");

        if (this.mode.equals(DirectoryChooser)) {

            chooser.setAcceptAllFileFilterUsed(false);
            chooser.setFileSelectionMode(SystemFileChooser.DIRECTORIES_ONLY);

            if (chooser.showOpenDialog(AstroPixelProcessor.mainFrame) == SystemFileChooser.APPROVE_OPTION) {
                selectedFiles = new File[1];
                selectedFiles[0] = chooser.getSelectedFile();
                rememberDirectory(selectedFiles[0]);
                ConsolePanel.writeLine(ConsolePanelOutputName + "received directory");
            } else {
                selectedFiles = new File[1];
                selectedFiles[0] = null;
                ConsolePanel.writeLine(ConsolePanelOutputName + " file/directory chooser was cancelled");
            }

        } else if (this.mode.equals(SingleFileChooser)) {

            // Only the two file modes add the image file filters; directory mode removes the
            // accept-all filter instead.
            ImageFileFilters.addFilters(chooser);
            chooser.setMultiSelectionEnabled(false);

            if (chooser.showOpenDialog(AstroPixelProcessor.mainFrame) == SystemFileChooser.APPROVE_OPTION) {
                selectedFiles = new File[1];
                selectedFiles[0] = chooser.getSelectedFile();
                rememberDirectory(selectedFiles[0]);
                ConsolePanel.writeLine(ConsolePanelOutputName + "received file(s)");
            } else {
                selectedFiles = new File[1];
                selectedFiles[0] = null;
                ConsolePanel.writeLine(ConsolePanelOutputName + " file/directory chooser was cancelled");
            }

        } else if (this.mode.equals(MultipleFileChooser)) {

            ImageFileFilters.addFilters(chooser);
            chooser.setMultiSelectionEnabled(true);

            if (chooser.showOpenDialog(AstroPixelProcessor.mainFrame) == SystemFileChooser.APPROVE_OPTION) {

                selectedFiles = chooser.getSelectedFiles();
                rememberDirectory(selectedFiles[0]); //remember first selected element directory
                ConsolePanel.writeLine(ConsolePanelOutputName + "received file(s)");
            } else {
                selectedFiles = new File[1];
                selectedFiles[0] = null;
                ConsolePanel.writeLine(ConsolePanelOutputName + " file/directory chooser was cancelled");
            }
        }

        return selectedFiles;
    }

    /**
     * Makes the parent folder of the given file the next starting directory. A null file, a path
     * that no longer exists or a root with no parent leaves MainPanel.lastDirectory unchanged. For
     * a directory selection this stores the folder above it, so choosing /data/lights remembers
     * /data.
     */
    private static void rememberDirectory(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        if (file.getParentFile() == null) {
            return;
        }
        // Rebuilding the File from toURI yields an absolute path even when the selection was
        // relative.
        MainPanel.lastDirectory = new File(file.getParentFile().toURI());
    }


}
