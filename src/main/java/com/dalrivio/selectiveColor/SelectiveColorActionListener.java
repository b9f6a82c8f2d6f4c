/*
 * Asks in a confirmation dialog whether selective color runs on the image in the viewer or on a
 * file the user picks. It then makes sure a working directory is set before any work starts. Yes
 * copies the viewer's image data and starts the worker directly. No, or having no image loaded,
 * posts the file chooser task, and any other answer starts nothing. The choice is held in two
 * static flags that are set and read within the same call.
 */
package com.dalrivio.selectiveColor;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.deepSky.BusyStateSwitcher;
import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.previewFilter.PreviewFilter;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Starts the HSL selective color tool, either on the image shown in the
 * image viewer or on an RGB image file chosen by the user.
 */
public class SelectiveColorActionListener implements ActionListener {

    /**
     * Set by the worker while its panel is being built, and set back to null once that panel
     * reports ready.
     */
    public static SelectiveColorPanel currentPanel;

    private static boolean useCurrentImage;
    private static boolean chooseFile;
    private static final Logger logger = Logger.getLogger(SelectiveColorActionListener.class.getName());

    /**
     * Handed to the worker as its import data; the worker's done() sets it back to null.
     */
    Object[] currentImageData;

    @Override
    public void actionPerformed(ActionEvent ae) {

        if ("selectiveColor".equals(ae.getActionCommand())) {
            if (PreviewFilter.imageData != null) {
                JTextArea textArea;
                textArea = new JTextArea();
                textArea.setEditable(false);
                textArea.setFont(AstroPixelProcessor.consoleFont);
                textArea.setBackground(Color.DARK_GRAY);
                textArea.setForeground(new Color(204, 255, 255));
                textArea.append(System.lineSeparator() + System.lineSeparator());
                textArea.append("Do you want to apply " + "HSL selective color to the " + "current image in the " + "image viewer?");
                textArea.append(System.lineSeparator() + System.lineSeparator());
                int n = JOptionPane.showConfirmDialog(AstroPixelProcessor.mainFrame, textArea, "HSL selective color?", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, AstroPixelProcessor.dialogIcon);

                textArea = null;

                // The dialog returns 0 for Yes and 1 for No. Cancel, or closing the dialog (-1),
                // falls to the last branch and nothing starts.
                if (n == 0) {
                    useCurrentImage = true;
                    chooseFile = false;
                    // A copy of the array: the worker's viewer reset empties slot 1 of the viewer's own.
                    currentImageData = PreviewFilter.imageData.clone();
                } else if (n == 1) {
                    useCurrentImage = false;
                    chooseFile = true;
                } else {
                    useCurrentImage = false;
                    chooseFile = false;
                }
            } else {
                // With no image in the viewer there is nothing to confirm, so the user goes
                // straight to choosing a file.
                useCurrentImage = false;
                chooseFile = true;
            }

            if (useCurrentImage | chooseFile) {
                // The state is refreshed first so that workDirectorySet below reflects the current
                // setting.
                MainWindow.updateWorkDirectoryLabel();
                MainWindow.checkWorkingDirectory();
                if (!MainWindow.workDirectorySet) {
                    JTextArea warning = new JTextArea();
                    warning.setEditable(false);
                    warning.setFont(AstroPixelProcessor.consoleFont);
                    warning.setBackground(Color.DARK_GRAY);
                    warning.setForeground(new Color(204, 255, 255));
                    warning.append(System.lineSeparator());
                    warning.append("Please choose a working directory");
                    warning.append(System.lineSeparator() + System.lineSeparator());
                    warning.append("APP will save temporary files and results in this directory");
                    warning.append(System.lineSeparator() + System.lineSeparator());
                    JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame,
                            warning, "Choose a working directory",
                            JOptionPane.PLAIN_MESSAGE,
                            AstroPixelProcessor.dialogIcon);
                    warning = null;
                    // The button is enabled only for the programmatic click that opens the
                    // directory choice, and is disabled again afterwards.
                    AstroPixelProcessor.workingDirectoryButton.setEnabled(true);
                    AstroPixelProcessor.workingDirectoryButton.doClick();
                    AstroPixelProcessor.workingDirectoryButton.setEnabled(false);

                    // If the user still has not set a directory, nothing is started.
                    if (!MainWindow.workDirectorySet) {
                        return;
                    }
                }

                if (useCurrentImage) {
                    // The busy state is set here before the worker starts. On the file path it is
                    // first switched when the worker's constructor posts WorkerStartTask.
                    BusyStateSwitcher.setBusyState(false, false,
                            true, true, false);
                    SelectiveColorWorker selectiveColorWorker;
                    selectiveColorWorker = new SelectiveColorWorker(this, null, currentImageData);
                    selectiveColorWorker.execute();
                } else if (chooseFile) {
                    // Posted for later, so the chooser opens only after this event handler has
                    // returned.
                    SwingUtilities.invokeLater(new ImageFileChooserTask(this));
                }
            }
        }
    }
}
