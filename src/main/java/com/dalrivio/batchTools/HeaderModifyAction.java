/*
 * Handles the modify-header command. It decides whether to edit the image already loaded in the
 * preview or frames chosen from disk, makes sure a working directory is set, and then starts a
 * BatchModifyTask, either directly or through HeaderFileSelectTask. The worker reports back
 * through propertyChange, which mirrors its progress in the progress dialog and cancels or closes
 * as needed. The user's choice lives in two static flags, and the worker and targets in fields
 * that HeaderFileSelectTask also writes.
 */
package com.dalrivio.batchTools;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.deepSky.BusyStateSwitcher;
import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.previewFilter.PreviewFilter;
import com.dalrivio.myProgressMonitor.ProgressDialog;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

public class HeaderModifyAction implements ActionListener, PropertyChangeListener {

    private static final String manipulateHeaderModeString = "manipulateHeaderModeString";

    /**
     * Static, so the last choice is shared by every instance; each modifyHeader action overwrites
     * both flags before reading them.
     */
    private static boolean applyHeader;
    private static boolean useDefaultHeader;
    
    /**
     * Assigned only on the Yes path, to the preview's image data, and passed to BatchModifyTask in
     * place of a file array.
     */
    Object[] headerTargets;
    
    static boolean pending;
    
    File currentFile;
    
    BatchModifyTask worker;
    
    ProgressDialog progressMonitor;

    private static final Logger logger = Logger.getLogger(HeaderModifyAction.class.getName());

    @Override
    public void propertyChange(PropertyChangeEvent evt) {

        // Only progress events are handled; the value is a percentage, so 42 becomes the status
        // text "Completed 42%" followed by a newline.
        if ("progress" == evt.getPropertyName()) {

            int progress = (Integer) evt.getNewValue();

            progressMonitor.setProgress(progress);

            String message = String.format("Completed %d%% \n", progress);

            progressMonitor.setStatus(message);

            Object taskOutput = null;

            // Cancelling in the dialog takes precedence over completion: the worker gets
            // cancel(true), and only a finished, uncancelled worker closes the dialog.
            if (progressMonitor.isCancelled() || worker.isDone()) {
                if (progressMonitor.isCancelled()) {
                    worker.cancel(true);
                } else if (worker.isDone()) {
                    progressMonitor.close();

                }
            }
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        
        if ("modifyHeader".equals(e.getActionCommand())) {

            // With an image loaded, Yes edits that image, No falls back to choosing files, and
            // Cancel or closing the prompt sets both flags false so nothing further happens.
            if (PreviewFilter.imageData != null) {
                JTextArea message = new JTextArea();

                message.setEditable(false);

                message.setFont(AstroPixelProcessor.textFont);

                message.setBackground(Color.DARK_GRAY);
                message.setForeground(new Color(204, 255, 255));

                message.append(System.lineSeparator() + System.lineSeparator());
                message.append("Do you want to modify the header/metadata/CFA of the current image in the image viewer?");
                message.append(System.lineSeparator() + System.lineSeparator());

                int modifyChoice = JOptionPane.showConfirmDialog(AstroPixelProcessor.mainFrame,
                        message, "Modify header/metadata/CFA of the current image?",
                        JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE,
                        AstroPixelProcessor.dialogIcon);

                message = null;

                if (modifyChoice == JOptionPane.YES_OPTION) {
                    applyHeader = true;

                    useDefaultHeader = false;

                    headerTargets = PreviewFilter.imageData;

                } else if (modifyChoice == JOptionPane.NO_OPTION) {
                    applyHeader = false;
                    useDefaultHeader = true;
                } else if (modifyChoice == JOptionPane.CANCEL_OPTION || modifyChoice == JOptionPane.CLOSED_OPTION) {
                    applyHeader = false;
                    useDefaultHeader = false;
                }
            } else {
                // Without a loaded image, choosing files is the only path.
                applyHeader = false;
                useDefaultHeader = true;
            }

            // Either flag starts the work; both false means the prompt was cancelled or closed.
            if (applyHeader | useDefaultHeader) {

                // Clear previous images
                MainWindow.resetImages();

                // Working directory check and choice
                MainWindow.checkWorkingDirectory();

                // Without a working directory the user is told, then the working-directory button
                // is enabled just long enough to click it programmatically; if the directory is
                // still unset afterwards, the action stops here.
                if (!MainWindow.workDirectorySet) {
                    JTextArea message = new JTextArea();

                    message.setEditable(false);

                    message.setFont(AstroPixelProcessor.textFont);

                    message.setBackground(Color.DARK_GRAY);
                    message.setForeground(new Color(204, 255, 255));

                    message.append(System.lineSeparator());
                    message.append("Please choose a working directory");
                    message.append(System.lineSeparator() + System.lineSeparator());
                    message.append("APP will save temporary files and results in this directory");
                    message.append(System.lineSeparator() + System.lineSeparator());

                    JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame,
                            message, "Choose a working directory", JOptionPane.PLAIN_MESSAGE,
                            AstroPixelProcessor.dialogIcon);

                    message = null;

                    AstroPixelProcessor.workingDirectoryButton.setEnabled(true);
                    AstroPixelProcessor.workingDirectoryButton.doClick();
                    AstroPixelProcessor.workingDirectoryButton.setEnabled(false);

                    if (!MainWindow.workDirectorySet) {
                        return;
                    }
                }

                if (applyHeader) {

                    // Modify the header of the current image only
                    BusyStateSwitcher.setBusyState(false, true, true, true, true);
                
                    // Passes no file array, only the preview's image data as targets.
                    worker = new BatchModifyTask(this, null, headerTargets);

                    worker.addPropertyChangeListener(this);

                    worker.execute();

                } else if (useDefaultHeader) {

                    // Queued on the event thread so the file chooser opens after this handler
                    // returns.
                    SwingUtilities.invokeLater(new HeaderFileSelectTask(this));
                }
            }
        }
    }
}
