/*
 * Starts a crop when the UI sends the "crop" command. If the viewer holds an image, it asks
 * whether to crop that image or chosen files. It makes sure a working directory exists, then runs
 * BatchCropWorker either on a copy of the viewer's image data or through CropFileSelector, which
 * lets the user pick files. The handler listens to the worker's property changes and forwards
 * progress to the ProgressDialog. It cancels the worker when the dialog is cancelled and closes
 * the dialog when the worker is done. The mode flags are static and shared by every instance.
 */
package com.dalrivio.batchTools;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.deepSky.BusyStateSwitcher;
import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.myProgressMonitor.ProgressDialog;
import com.dalrivio.previewFilter.PreviewFilter;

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

/**
 * Handle the crop action from the gui and set up a background worker to perform the crop, either on the current
 * image or on selected files.
 */
public class CropActionHandler implements ActionListener, PropertyChangeListener {

    private final static String cropModeString = "cropModeString";

    /**
     * Exactly one of these two flags is true when a crop goes ahead; both are false when the user
     * cancels the question.
     */
    private static boolean useCurrentImage;
    private static boolean useSelectedFiles;

    /**
     * A copy of the viewer's image data, passed to the worker only when cropping the current
     * image.
     */
    Object[] cropFrames;

    /**
     * The minimum width and height of a selection, in image cell coordinates, that AdjustPanel
     * accepts.
     */
    int minCropSize = 4;

    static boolean cropEnabled = false;

    /**
     * Cleared when a crop starts; the worker cancels when it finds it set.
     */
    static boolean cancelRequested;

    File frameFile;

    /**
     * Set here for the current image and by CropFileSelector for chosen files. propertyChange
     * always acts on whichever worker was stored last.
     */
    BatchCropWorker cropWorker;
    ProgressDialog progressMonitor;

    private final static Logger logger = Logger.getLogger(CropActionHandler.class.getName());

    /**
     * Property change listener for background worker tasks
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        String completed;
        if ("progress" == evt.getPropertyName()) {
            // Each progress value from the worker becomes both the bar value and the status text;
            // for example 42 gives "Completed 42% ".
            int progress = (Integer) evt.getNewValue();
            progressMonitor.setProgress(progress);
            completed = String.format("Completed %d%% \n", progress);
            progressMonitor.setStatus(completed);

            String information = null;
            // These checks run only when a progress event arrives. cancel(true) lets SwingWorker
            // interrupt the worker thread.
            if (progressMonitor.isCancelled() || cropWorker.isDone()) {
                if (progressMonitor.isCancelled()) {
                    cropWorker.cancel(true);
                } else if (cropWorker.isDone()) {
                    progressMonitor.close();
                }

            }
        }

    }

    /*
     * If an image is shown in the image viewer, ask whether to crop it or to crop selected files. Makes sure a
     * working directory is chosen, then either starts the crop worker on the current image or shows the file chooser
     * on the Swing UI thread.
     */
    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        if ("crop".equals(actionEvent.getActionCommand())) {
            // Non-null image data means an image is shown in the viewer, so the user is asked
            // which source to crop.
            if (PreviewFilter.imageData != null) {

                int retval;
                JTextArea textArea;

                textArea = new JTextArea();
                textArea.setEditable(false);
                textArea.setFont(AstroPixelProcessor.uiFont);
                textArea.setBackground(Color.DARK_GRAY);
                textArea.setForeground(new Color(204, 255, 255));
                textArea.append(System.lineSeparator() + System.lineSeparator());
                textArea.append("Do you want to crop the current image in the image viewer?");
                textArea.append(System.lineSeparator() + System.lineSeparator());
                retval = JOptionPane.showConfirmDialog(AstroPixelProcessor.mainFrame,
                        textArea,
                        "Crop current image?",
                        JOptionPane.YES_NO_CANCEL_OPTION,
                        JOptionPane.QUESTION_MESSAGE, AstroPixelProcessor.dialogIcon);

                textArea = null;

                // Closing the dialog returns CLOSED_OPTION, which falls into the last branch like
                // cancel, so nothing is started.
                if (retval == JOptionPane.YES_OPTION) {
                    useCurrentImage = true;
                    useSelectedFiles = false;
                    // A copy of the array: prepareTask below empties slot 1 of the viewer's own.
                    cropFrames = PreviewFilter.imageData.clone();
                } else if (retval == JOptionPane.NO_OPTION) {
                    useCurrentImage = false;
                    useSelectedFiles = true;
                } else {
                    useCurrentImage = false;
                    useSelectedFiles = false;
                }
            } else {
                // With no image in the viewer, the handler goes straight to file selection.
                useCurrentImage = false;
                useSelectedFiles = true;
            }

            if (useCurrentImage | useSelectedFiles) {

                MainWindow.prepareTask();
                // workDirectorySet is read right after this check to decide whether to ask for a
                // directory.
                MainWindow.checkWorkingDirectory();

                if (MainWindow.workDirectorySet == false) {

                    JTextArea textArea;
                    textArea = new JTextArea();
                    textArea.setEditable(false);
                    textArea.setFont(AstroPixelProcessor.uiFont);
                    textArea.setBackground(Color.DARK_GRAY);
                    textArea.setForeground(new Color(204, 255, 255));
                    textArea.append(System.lineSeparator());
                    textArea.append("Please choose a working directory");
                    textArea.append(System.lineSeparator() + System.lineSeparator());
                    textArea.append("APP will save temporary files and results in this directory");
                    textArea.append(System.lineSeparator() + System.lineSeparator());

                    JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame,
                            textArea,
                            "Choose a working directory",
                            JOptionPane.PLAIN_MESSAGE, AstroPixelProcessor.dialogIcon);
                    textArea = null;
                    // doClick fires no action on a disabled button, so the button is enabled only
                    // around the programmatic click that opens the directory chooser.
                    AstroPixelProcessor.workingDirectoryButton.setEnabled(true);
                    AstroPixelProcessor.workingDirectoryButton.doClick();
                    AstroPixelProcessor.workingDirectoryButton.setEnabled(false);
                    // If the user still chose no directory, the crop is abandoned without starting
                    // a worker.
                    if (MainWindow.workDirectorySet == false) {
                        return;
                    }
                }

                if (useCurrentImage) {
                    BusyStateSwitcher.setBusyState(false, true, true, true, true);

                    // The worker gets null files and the copied frames here, while
                    // CropFileSelector passes files and null frames.
                    cropWorker = new BatchCropWorker(this, null, cropFrames);
                    cropWorker.addPropertyChangeListener(this);
                    cropWorker.execute();
                } else if (useSelectedFiles) {
                    // invokeLater opens the file chooser after this handler returns.
                    // CropFileSelector then starts the worker, or resets the busy state if no
                    // files were chosen.
                    SwingUtilities.invokeLater(new CropFileSelector(this));
                }
            }
        }
    }
}
