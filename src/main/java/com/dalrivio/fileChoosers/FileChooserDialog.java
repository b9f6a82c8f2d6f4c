/*
 * Shows a file chooser on the Swing event thread to pick one directory, one file or several files,
 * and returns the choice as a File array. The constructor stores the title and chooser type on the
 * instance, but the six busy-state flags go into static fields, so chooseFiles uses whatever the
 * most recently constructed dialog set. chooseFiles optionally switches the busy state, opens the
 * chooser in MainWindow.lastDirectory when that still exists, sets mode and filters for the type,
 * and shows it over AstroPixelProcessor.mainFrame. An approved choice updates
 * MainWindow.lastDirectory through rememberDirectory; a cancel gives a one-element array holding
 * null.
 */
package com.dalrivio.fileChoosers;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;
import com.dalrivio.deepSky.BusyStateSwitcher;
import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.imageFilters.SupportedFileFilters;
import com.formdev.flatlaf.util.SystemFileChooser;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

public class FileChooserDialog {

    /**
     * Prefix put in front of every console line this class writes, so chooser messages can be
     * picked out in the console output.
     */
    public static final String ConsolePanelOutputName = "FILE/DIRECTORY CHOOSER : ";
    /**
     * chooseFiles compares chooserType against string literals equal to these three values, so
     * renaming a value here without changing those literals breaks that branch.
     */
    public static final String DirectoryChooser = "DirectoryChooser";
    public static final String SingleFileChooser = "SingleFileChooser";
    public static final String MultipleFileChooser = "MultipleFileChooser";

    private String dialogTitle;
    private String chooserType;
    /**
     * Static, so every instance shares one copy; building a second dialog before the first calls
     * chooseFiles replaces the first one's flags.
     */
    private static boolean runPreparation;
    private static boolean notBusy;
    private static boolean disableMouseListener;
    private static boolean keepImagePreviewVisible;
    private static boolean setFrameTableBusyStateAlso;
    private static boolean isLongTask;

    /**
     * Holds the result of the last chooseFiles call on this instance and is returned directly, not
     * copied.
     */
    private File[] selectedFiles;

    /*
     the supported choosers are specified above by DirectoryChooser , SingleFileChooser  and MultipleFileChooser
     */

    public FileChooserDialog(String dialogTitle, String chooserType, boolean runPreparation, boolean notBusy, boolean disableMouseListener, boolean keepImagePreviewVisible, boolean setFrameTableBusyStateAlso, boolean isLongTask) {

        ConsolePanel.writeLine(FileChooserDialog.ConsolePanelOutputName +
                "starting file/directory chooser");

        this.dialogTitle = dialogTitle;
        this.chooserType = chooserType;

        // These assignments overwrite the shared static flags, not per-instance state.
        FileChooserDialog.runPreparation = runPreparation;
        FileChooserDialog.notBusy = notBusy;
        FileChooserDialog.disableMouseListener = disableMouseListener;
        FileChooserDialog.keepImagePreviewVisible = keepImagePreviewVisible;
        FileChooserDialog.setFrameTableBusyStateAlso = setFrameTableBusyStateAlso;
        FileChooserDialog.isLongTask = isLongTask;

    }

    public File[] chooseFiles() {

        // Off the event thread no dialog is shown and the caller gets the same one-element null
        // array as on cancel; only the console line tells the two apart.
        if (!SwingUtilities.isEventDispatchThread()) {

            ConsolePanel.writeLine(FileChooserDialog.ConsolePanelOutputName +
                    "ERROR - was not run from EDT thread ! please report the issue at support@vendor.example");
            selectedFiles = new File[1];
            selectedFiles[0] = null;
            return selectedFiles;

        }

        //if runPreparation is true
            //perform busy-state transition
        if (runPreparation == true) {

            // The busy state is set before the dialog opens and nothing in this class undoes it,
            // so the caller owns switching back.
            BusyStateSwitcher.setBusyState(notBusy, disableMouseListener, keepImagePreviewVisible, setFrameTableBusyStateAlso, isLongTask);

        }

        SystemFileChooser chooser = ChooserPreloader.takeChooser();
        chooser.setDialogTitle(dialogTitle);

        
        // A null or deleted directory is skipped, leaving the chooser at whatever start directory
        // it already had.
        if (MainWindow.lastDirectory != null) {

            if (MainWindow.lastDirectory.exists()) {

                chooser.setCurrentDirectory(MainWindow.lastDirectory);

            }

        }

        //3) sets the correct filters for the chooserType
        //4) implements the correct modes ( directory only ,  or AcceptAllFileFilterUsed set false , for instance )
        //5) selects the files and stores them in the selectedFiles that will be returned
        ConsolePanel.writeLine(FileChooserDialog.ConsolePanelOutputName +
                "launching file/directory chooser");
        
        // An unrecognized chooserType matches none of the three branches, so selectedFiles is
        // returned unchanged: null for a fresh instance, or the previous result on a reused one.
        if (chooserType.equals("DirectoryChooser")) {

            // Turning off the accept-all filter together with directories-only mode keeps the
            // dialog from offering plain files.
            chooser.setAcceptAllFileFilterUsed(false);
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

            // Any return value other than APPROVE_OPTION, including an error result, is handled as
            // a cancel.
            int returnVal = chooser.showOpenDialog(AstroPixelProcessor.mainFrame);

            if (returnVal == JFileChooser.APPROVE_OPTION) {

                selectedFiles = new File[1];
                selectedFiles[0] = chooser.getSelectedFile();

                // For a directory this stores its parent, so the next dialog opens one level above
                // the chosen directory.
                rememberDirectory(selectedFiles[0]);

                
                ConsolePanel.writeLine(FileChooserDialog.ConsolePanelOutputName +
                        "received directory");

            } else {
               
                selectedFiles = new File[1];
                selectedFiles[0] = null;

                
                ConsolePanel.writeLine(FileChooserDialog.ConsolePanelOutputName +
                        " file/directory chooser was cancelled");

            }
        } else {

            if (chooserType.equals("SingleFileChooser")) {

                SupportedFileFilters.addSupportedFileFilters(chooser);
                chooser.setMultiSelectionEnabled(false);

                int returnVal = chooser.showOpenDialog(AstroPixelProcessor.mainFrame);

                if (returnVal == JFileChooser.APPROVE_OPTION) {

                    selectedFiles = new File[1];
                    selectedFiles[0] = chooser.getSelectedFile();
                    
                    rememberDirectory(selectedFiles[0]);

                    
                    ConsolePanel.writeLine(FileChooserDialog.ConsolePanelOutputName +
                            "received file(s)");

                } else {

                    selectedFiles = new File[1];
                    selectedFiles[0] = null;

                    ConsolePanel.writeLine(FileChooserDialog.ConsolePanelOutputName +
                            " file/directory chooser was cancelled");

                }

            } else {

                if (chooserType.equals("MultipleFileChooser")) {

                    SupportedFileFilters.addSupportedFileFilters(chooser);
                    chooser.setMultiSelectionEnabled(true);

                    int returnVal = chooser.showOpenDialog(AstroPixelProcessor.mainFrame);

                    if (returnVal == JFileChooser.APPROVE_OPTION) {

                        // The array comes straight from the chooser, and only its first element
                        // decides the remembered directory.
                        selectedFiles = chooser.getSelectedFiles();
                        
                        rememberDirectory(selectedFiles[0]);

                        
                        ConsolePanel.writeLine(FileChooserDialog.ConsolePanelOutputName +
                                "received file(s)");

                    } else {

                        selectedFiles = new File[1];
                        selectedFiles[0] = null;

                        ConsolePanel.writeLine(FileChooserDialog.ConsolePanelOutputName +
                                " file/directory chooser was cancelled");

                    }
                }
            }
        }

        return selectedFiles;

    }

    
    /**
     * Stores the parent folder of the chosen item as the next start directory; null, missing files
     * and items with no parent, such as a filesystem root, leave it unchanged. Example: picking
     * /data/lights/a.fits sets lastDirectory to /data/lights.
     */
    private static void rememberDirectory(File file){
        
        if(file != null){
            
            if(file.exists()){
                
                if(file.getParentFile() != null){
                    
                    // Going through toURI gives an absolute File, since a file URI always holds an
                    // absolute path.
                    MainWindow.lastDirectory = new File(file.getParentFile().toURI());
                    
                }
            }
        }
    }

}
