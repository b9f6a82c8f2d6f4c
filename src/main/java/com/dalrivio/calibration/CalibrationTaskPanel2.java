/*
 * Shows a small dark progress window for the interactive calibration tools and decides, from a
 * button's action command, which calibration worker to start and on what input. actionPerformed
 * checks the command, asks whether to use the image in the viewer or a chosen file, makes sure a
 * working directory is set, and then either builds a CalibrationWorker with this panel as its
 * owner or hands off to a launcher action on the event thread. buildProgressPanel and
 * openTaskFrame fill this panel with a progress bar, a message area and a cancel button and show
 * it in its own frame. propertyChange copies the worker's "progress" value into the bar, and the
 * cancel command stops the running worker. The choice flags are static, so every instance of the
 * panel shares them.
 */
package com.dalrivio.calibration;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Progress panel for the interactive calibration tools.
 * Listens for changes of the worker's progress property.
 */
public class CalibrationTaskPanel2 extends JPanel implements ActionListener,
        PropertyChangeListener {

    private static final long serialVersionUID = 1L;

    /**
     * Window that holds this panel; openTaskFrame replaces it with a new frame on each call.
     */
    JFrame frame;

    /**
     * Read-only message area under the progress bar; buildProgressPanel fills it with the fixed
     * wait message.
     */
    private JTextArea textArea;
    /**
     * Ranges from 0 to 100 and is driven only by propertyChange.
     */
    private JProgressBar progressBar;
    private static final String message = "loading image " + System.lineSeparator() + "Please wait...";

    /**
     * Its "cancel" command is routed back into actionPerformed, which stops the running worker.
     */
    private JButton cancelButton;
    /**
     * Worker most recently started from this panel; the cancel branch needs this reference to stop
     * it, and the other commands replace it.
     */
    public CalibrationWorker task;

    /**
     * Position of the tool combo box's selected name in AstroPixelProcessor.toolNames; it is
     * passed to every worker this panel creates.
     */
    int selectedIndex;
    /**
     * True when the user chose to work on the viewer's image. Because the field is static, a
     * second panel would see and overwrite this choice.
     */
    private static boolean useViewerImage = false;
    /**
     * True when work goes on with a file the user picks, either because the user said no or
     * because the viewer held no image. If both flags are false, the dialog was cancelled and
     * nothing starts.
     */
    private static boolean declined = false;
    /**
     * Viewer image handed to the next worker; it holds a value only between the user's yes answer
     * and the worker's construction.
     */
    Object[] imageData;

    private static final Logger logger = Logger.getLogger(CalibrationTaskPanel2.class.getName());

    // a panel for the progress bar and filtering "wait" message

    final void buildProgressPanel(final String taskName) {
        // Clears any earlier content, so that calling this again does not stack a second bar, area
        // and button in the layout.
        this.removeAll();

        this.textArea = new JTextArea(6, 10);
        this.textArea.setMargin(new Insets(5, 5, 5, 5));
        this.textArea.setEditable(false);
        this.textArea.setFont(AstroPixelProcessor.mainFont);
        this.textArea.setText(message);
        this.textArea.setBackground(Color.DARK_GRAY);
        this.textArea.setForeground(new Color(102, 255, 255));
        // Setting preferred, minimum and maximum to the same 160 x 240 keeps GridBagLayout from
        // resizing the text area.
        Dimension textAreaDimension = new Dimension (160, 240);
        this.textArea.setPreferredSize(textAreaDimension);
        this.textArea.setMaximumSize(textAreaDimension);
        this.textArea.setMinimumSize(textAreaDimension);

        GridBagConstraints gridBagConstraints6 = null;
        // Determinate bar from 0 to 100 with its percentage painted, matching the progress values
        // a SwingWorker reports.
        this.progressBar = new JProgressBar(0, 100);
        this.progressBar.setValue(0);
        this.progressBar.setStringPainted(true);
        this.progressBar.setIndeterminate(false);
        this.progressBar.setFont(AstroPixelProcessor.mainFont);

        // The button uses this panel as its listener, so a click reaches actionPerformed with the
        // "cancel" command.
        this.cancelButton = new JButton("cancel");
        this.cancelButton.setActionCommand("cancel");
        this.cancelButton.addActionListener(this);
        this.cancelButton.setFont(AstroPixelProcessor.mainFont);

        //Layout the components
        this.setLayout(new GridBagLayout());
        this.setBackground(Color.DARK_GRAY);

        // Three rows in one column: the bar at gridy 0, the text area at gridy 1 and the button at
        // gridy 2; the first two fill their cells in both directions.
        GridBagConstraints gridBagConstraints7 = new GridBagConstraints();
        gridBagConstraints7.gridx = 0;
        gridBagConstraints7.gridy = 0;
        gridBagConstraints7.gridwidth = 1;
        gridBagConstraints7.fill = GridBagConstraints.BOTH;
        this.add(this.progressBar, gridBagConstraints7);
        GridBagConstraints gridBagConstraints8 = new GridBagConstraints();
        gridBagConstraints8.gridx = 0;
        gridBagConstraints8.gridy = 1;
        gridBagConstraints8.gridwidth = 1;
        gridBagConstraints8.fill = GridBagConstraints.BOTH;
        this.add(this.textArea, gridBagConstraints8);
        GridBagConstraints gridBagConstraints9 = new GridBagConstraints();
        gridBagConstraints9.gridx = 0;
        gridBagConstraints9.gridy = 2;
        // Internal padding makes the cancel button 140 pixels wider and 10 pixels taller than its
        // preferred size.
        gridBagConstraints9.ipadx = 140;
        gridBagConstraints9.ipady = 10;
        this.add(this.cancelButton, gridBagConstraints9);

        return;
    }

    /**
     * Picks the frame title from the task name and shows this panel as the frame's content. The
     * name must be one of the five strings below; for any other name this.frame keeps its earlier
     * value, which is null before the first call.
     */
    final void openTaskFrame(final String taskName) {
        if (taskName.equals("Remove Light Pollution/ Gradients Task") == true) {
            this.frame = new JFrame("starting interactive light pollution modelling...");
        } else if (taskName.equals("Calibrate Background Task") == true) {
            this.frame = new JFrame("starting interactive background calibration...");
        } else if (taskName.equals("Star Color Calibration Task") == true) {
            this.frame = new JFrame("starting interactive star color calibration...");
        } else if (taskName.equals("Sample Background Task") == true) {
            this.frame = new JFrame("starting interactive background sampler...");
        } else if (taskName.equals("Remove Vignetting Task") == true) {
            this.frame = new JFrame("starting interactive vignetting correction...");
        }
        // The window's close button does nothing, so the cancel button is the way to leave while a
        // task runs.
        this.frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        this.frame.setIconImage(AstroPixelProcessor.appIconImage);
        
        this.setOpaque(true); //content panes must be opaque
        // This panel becomes the frame's content; it needs to be built first, because pack sizes
        // the frame from the panel's current children.
        this.frame.setContentPane(this);
        this.frame.pack();
        // The frame is placed after pack, because centring uses the packed size.
        this.frame.setLocationRelativeTo(AstroPixelProcessor.mainFrame); // centred on the main window
        this.frame.setVisible(true);
        
        return;
    }

    /**
     * Invoked when task's progress property changes.
     */
    @Override
    public void propertyChange(final PropertyChangeEvent evt) {
        // Only the "progress" property is handled; other property changes from the worker are
        // ignored. The new value is an Integer, which the bar takes in its 0 to 100 range.
        if ("progress" == evt.getPropertyName()) {
            int progress = (Integer) evt.getNewValue();
            this.progressBar.setValue(progress);
        }
        return;
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
        // Any command other than cancel drops the reference to the previous worker, so it will not
        // be cancelled from here any more. Cancel keeps the reference so that it can stop that
        // worker.
        if ("cancel".equals(e.getActionCommand()) == false) {
            this.task = null;
        }
        // A stale image from an earlier click must not reach a worker when the user picks a file
        // this time.
        this.imageData = null; // start empty in case the current image data from the viewer is required
        // Finds the selected tool's index by name; if a name occurs twice, the last match wins,
        // and if none matches, selectedIndex keeps its previous value.
        final String selectedTool = AstroPixelProcessor.toolComboBox.getItemAt(AstroPixelProcessor.toolComboBox.getSelectedIndex());
        for (int i = 0; i < AstroPixelProcessor.toolNames.length; i++) {
            if (selectedTool.equals(AstroPixelProcessor.toolNames[i]) == true) {
                this.selectedIndex = i;
            }
        }

        // do all user confirmation actions *before* anything else
        if ("cancel".equals(e.getActionCommand()) == true) {
            // Stops the worker only while it is still running, and removes this panel as its
            // listener so that late progress events no longer reach the bar; then the deep sky
            // menu is shown again on the event thread.
            if (this.task != null && !this.task.isDone()) {
                this.task.cancel(true);
                this.task.removePropertyChangeListener(this);
                this.task = null;
            }
            SwingUtilities.invokeLater(new ShowDeepSkyMenuAction(this));
        }
        // Every tool except the background sampler follows the same steps: ask about the viewer
        // image, require a working directory, then start a worker on the viewer's data or hand
        // file selection to a launcher action.
        if ("removeLP".equals(e.getActionCommand()) == true) {
            // With no image in the viewer there is nothing to ask, so the flow goes straight to
            // picking a file.
            if (com.dalrivio.previewFilter.PreviewFilter.imageData != null) { // an image is loaded in the viewer
                final JTextArea customText = new JTextArea();
                customText.setEditable(false);
                customText.setFont(AstroPixelProcessor.mainFont);
                customText.setBackground(Color.DARK_GRAY);
                customText.setForeground(new Color(204, 255, 255));
                customText.append(System.lineSeparator() + System.lineSeparator());
                customText.append("Do you want to remove light pollution and/or gradients in the current image in the image viewer?");
                customText.append(System.lineSeparator() + System.lineSeparator());

                final Object[] customOptions = null; // for custom button text
                // showConfirmDialog returns an int, boxed here as an Integer: 0 for yes, 1 for no,
                // 2 for cancel and -1 when the dialog is closed. The equals checks below rely on
                // these values.
                final Object removeLP_Yes = JOptionPane.showConfirmDialog(AstroPixelProcessor.mainFrame, customText, "Remove light pollution?", JOptionPane.YES_NO_CANCEL_OPTION,
                        JOptionPane.QUESTION_MESSAGE, AstroPixelProcessor.dialogIcon);

                if (removeLP_Yes.equals(0) == true) { // yes was clicked
                    useViewerImage = true;
                    declined = false;
                    // The worker is given the viewer's own array; no copy is made here.
                    this.imageData = com.dalrivio.previewFilter.PreviewFilter.imageData; // and the image data
                } else if (removeLP_Yes.equals(1) == true) { // no was clicked, the user selects a file instead

                    useViewerImage = false;
                    declined = true; // continue in this routine

                } else { // cancel was clicked or the dialog was closed
                    useViewerImage = false;
                    declined = false; // back to the main GUI
                }

            } else { // no image in the viewer

                useViewerImage = false;
                declined = true; // continue in this routine

            }

            // True after either yes or the file route; a cancelled dialog leaves both flags false,
            // and the handler then does nothing more for this command.
            if ((useViewerImage | declined) == true) {

                com.dalrivio.deepSky.MainWindow.updateWorkDirectoryLabel();
                // The label is refreshed first and then workDirectorySet is recomputed; the check
                // below relies on that recomputed value.
                com.dalrivio.deepSky.MainWindow.checkWorkingDirectory();
                if (com.dalrivio.deepSky.MainWindow.workDirectorySet == false) {
                    final JTextArea customText = new JTextArea();
                    customText.setEditable(false);
                    customText.setFont(AstroPixelProcessor.mainFont);
                    customText.setBackground(Color.DARK_GRAY);
                    customText.setForeground(new Color(204, 255, 255));
                    customText.append(System.lineSeparator());
                    customText.append("Please choose a working directory");
                    customText.append(System.lineSeparator() + System.lineSeparator());
                    customText.append("APP will save temporary files and results in this directory");
                    customText.append(System.lineSeparator() + System.lineSeparator());

                    final Object[] customOptions = null; // for custom button text
                    JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame, customText, "Choose a working directory", JOptionPane.PLAIN_MESSAGE, AstroPixelProcessor.dialogIcon);

                    // open working directory dialog
                    AstroPixelProcessor.workingDirectoryButton.setEnabled(true);
                    // The working directory button is enabled only for a programmatic click, which
                    // runs its listeners (and so its directory dialog) at once, and it is then
                    // disabled again.
                    AstroPixelProcessor.workingDirectoryButton.doClick();
                    AstroPixelProcessor.workingDirectoryButton.setEnabled(false); // then disable again
                    // The flag is read again after the dialog; if the user made no choice, the
                    // tool stops without a worker and without touching the busy state.
                    if (com.dalrivio.deepSky.MainWindow.workDirectorySet == false) { // then the user cancelled the working directory selecting prompt
                        return; // and quit
                    }
                }  // else the working directory is already set

                if (useViewerImage == true) {
                    // The busy state is switched before the worker starts, so that the main window
                    // reflects the running task.
                    com.dalrivio.deepSky.BusyStateSwitcher.setBusyState(false, false, true, true, false);

                    // Viewer mode: the file argument is null and the image array carries the
                    // input; the task name selects the operation in the worker.
                    this.task = new CalibrationWorker(this, null, this.imageData, "Remove Light Pollution/ Gradients Task", this.selectedIndex);
                    // The worker now holds the array, so the panel drops its own reference.
                    this.imageData = null; // whether it was passed on not, we're done with it
                    this.task.execute();
                } else if (declined == true) { // user wants to select a file

                    // File mode: the launcher runs later on the event thread, after this handler
                    // returns.
                    SwingUtilities.invokeLater(new RemoveLightPollutionAction(this));
                }
            }
        }

        // Same flow as light pollution removal, with a background calibration worker or launcher.
        if ("backgroundCalibration".equals(e.getActionCommand()) == true) {
            if (com.dalrivio.previewFilter.PreviewFilter.imageData != null) { // an image is loaded in the viewer
                final JTextArea customText = new JTextArea();
                customText.setEditable(false);
                customText.setFont(AstroPixelProcessor.mainFont);
                customText.setBackground(Color.DARK_GRAY);
                customText.setForeground(new Color(204, 255, 255));
                customText.append(System.lineSeparator() + System.lineSeparator());
                customText.append("Do you want to calibrate the background of the current image in the image viewer?");
                customText.append(System.lineSeparator() + System.lineSeparator());

                final Object[] customOptions = null; // for custom button text
                final Object backgroundCalibration_Yes = JOptionPane.showConfirmDialog(AstroPixelProcessor.mainFrame, customText, "Calibrate the background?", JOptionPane.YES_NO_CANCEL_OPTION,
                        JOptionPane.QUESTION_MESSAGE, AstroPixelProcessor.dialogIcon);

                if (backgroundCalibration_Yes.equals(0) == true) { // yes was clicked
                    useViewerImage = true;
                    declined = false;
                    this.imageData = com.dalrivio.previewFilter.PreviewFilter.imageData; // and the image data
                } else if (backgroundCalibration_Yes.equals(1) == true) { // no was clicked, the user selects a file instead

                    useViewerImage = false;
                    declined = true; // continue in this routine

                } else { // cancel was clicked or the dialog was closed
                    useViewerImage = false;
                    declined = false; // back to the main GUI
                }

            } else { // no image in the viewer

                useViewerImage = false;
                declined = true; // continue in this routine

            }

            // Goes on only after yes, or on the file route.
            if ((useViewerImage | declined) == true) {

                com.dalrivio.deepSky.MainWindow.updateWorkDirectoryLabel();
                com.dalrivio.deepSky.MainWindow.checkWorkingDirectory();
                if (com.dalrivio.deepSky.MainWindow.workDirectorySet == false) {
                    final JTextArea customText = new JTextArea();
                    customText.setEditable(false);
                    customText.setFont(AstroPixelProcessor.mainFont);
                    customText.setBackground(Color.DARK_GRAY);
                    customText.setForeground(new Color(204, 255, 255));
                    customText.append(System.lineSeparator());
                    customText.append("Please choose a working directory");
                    customText.append(System.lineSeparator() + System.lineSeparator());
                    customText.append("APP will save temporary files and results in this directory");
                    customText.append(System.lineSeparator() + System.lineSeparator());

                    final Object[] customOptions = null; // for custom button text
                    JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame, customText, "Choose a working directory", JOptionPane.PLAIN_MESSAGE, AstroPixelProcessor.dialogIcon);

                    // open working directory dialog
                    AstroPixelProcessor.workingDirectoryButton.setEnabled(true);
                    // Same synchronous programmatic click on the directory button as in the other
                    // tools.
                    AstroPixelProcessor.workingDirectoryButton.doClick();
                    AstroPixelProcessor.workingDirectoryButton.setEnabled(false); // then disable again
                    if (com.dalrivio.deepSky.MainWindow.workDirectorySet == false) { // then the user cancelled the working directory selecting prompt
                        return; // and quit
                    }
                } // else the working directory is already set

                if (useViewerImage == true) {
                    com.dalrivio.deepSky.BusyStateSwitcher.setBusyState(false, false, true, true, false);

                    // Viewer mode with null as the file argument.
                    this.task = new CalibrationWorker(this, null, this.imageData, "Calibrate Background Task", this.selectedIndex);
                    this.imageData = null; // whether it was passed on not, we're done with it
                    this.task.execute();
                } else if (declined == true) { // user wants to select a file

                    // Scheduled with invokeLater, so it runs after this click has been fully
                    // handled.
                    SwingUtilities.invokeLater(new CalibrateBackgroundAction(this));
                }
            }
        }

        // The action command must equal this string exactly.
        if ("starColorCalibration".equals(e.getActionCommand()) == true) {
            // Star color calibration adds a further step: in viewer mode it first checks whether
            // the image has already been background calibrated.
            if (com.dalrivio.previewFilter.PreviewFilter.imageData != null) { // an image is loaded in the viewer
                final JTextArea customText = new JTextArea();
                customText.setEditable(false);
                customText.setFont(AstroPixelProcessor.mainFont);
                customText.setBackground(Color.DARK_GRAY);
                customText.setForeground(new Color(204, 255, 255));
                customText.append(System.lineSeparator() + System.lineSeparator());
                customText.append("Do you want to calibrate the star colors in the current image in the image viewer?");
                customText.append(System.lineSeparator() + System.lineSeparator());

                final Object[] customOptions = null; // for custom button text
                final Object starColorCalibration_Yes = JOptionPane.showConfirmDialog(AstroPixelProcessor.mainFrame, customText, "Calibrate the star colors?", JOptionPane.YES_NO_CANCEL_OPTION,
                        JOptionPane.QUESTION_MESSAGE, AstroPixelProcessor.dialogIcon);

                if (starColorCalibration_Yes.equals(0) == true) { // yes was clicked
                    useViewerImage = true;
                    declined = false;
                    this.imageData = com.dalrivio.previewFilter.PreviewFilter.imageData; // and the image data
                } else if (starColorCalibration_Yes.equals(1) == true) { // no was clicked, the user selects a file instead

                    useViewerImage = false;
                    declined = true; // continue in this routine

                } else { // cancel was clicked or the dialog was closed
                    useViewerImage = false;
                    declined = false; // back to the main GUI
                }

            } else { // no image in the viewer

                useViewerImage = false;
                declined = true; // continue in this routine

            }

            // Cancelling the yes/no/cancel dialog ends handling here.
            if ((useViewerImage | declined) == true) {

                com.dalrivio.deepSky.MainWindow.updateWorkDirectoryLabel();
                com.dalrivio.deepSky.MainWindow.checkWorkingDirectory();
                if (com.dalrivio.deepSky.MainWindow.workDirectorySet == false) {
                    final JTextArea customText = new JTextArea();
                    customText.setEditable(false);
                    customText.setFont(AstroPixelProcessor.mainFont);
                    customText.setBackground(Color.DARK_GRAY);
                    customText.setForeground(new Color(204, 255, 255));
                    customText.append(System.lineSeparator());
                    customText.append("Please choose a working directory");
                    customText.append(System.lineSeparator() + System.lineSeparator());
                    customText.append("APP will save temporary files and results in this directory");
                    customText.append(System.lineSeparator() + System.lineSeparator());

                    final Object[] customOptions = null; // for custom button text
                    JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame, customText, "Choose a working directory", JOptionPane.PLAIN_MESSAGE, AstroPixelProcessor.dialogIcon);

                    // open working directory dialog
                    AstroPixelProcessor.workingDirectoryButton.setEnabled(true);
                    AstroPixelProcessor.workingDirectoryButton.doClick();
                    AstroPixelProcessor.workingDirectoryButton.setEnabled(false); // then disable again
                    if (com.dalrivio.deepSky.MainWindow.workDirectorySet == false) { // then the user cancelled the working directory selecting prompt
                        return; // and quit
                    }
                } // else the working directory is already set

                if (useViewerImage == true) {

                    // The busy state is set before the prerequisite check, so the choice dialog
                    // below can still cancel after the window has already been marked busy.
                    com.dalrivio.deepSky.BusyStateSwitcher.setBusyState(false, false, true, true, false);

                    // Slot 30 of the viewer's image array decides the route: null leads to the
                    // combined tasks offered below, and any value leads to star color calibration
                    // alone.
                    if (this.imageData[30] == null) { // not yet background calibrated

                        final JTextArea customText = new JTextArea();
                        customText.setEditable(false);
                        customText.setFont(AstroPixelProcessor.mainFont);
                        customText.setBackground(Color.DARK_GRAY);
                        customText.setForeground(new Color(204, 255, 255));
                        customText.append(System.lineSeparator());
                        customText.append("The image data is not yet background calibrated..." + System.lineSeparator());
                        customText.append("and probably also not corrected for light pollution and gradients.");
                        customText.append(System.lineSeparator() + System.lineSeparator());
                        customText.append("Background calibration is essential to be able to perform Star Color Calibration correctly,"
                                + System.lineSeparator());
                        customText.append("and it is also important to have corrected the image for Light pollution and/or gradients"
                                + System.lineSeparator());
                        customText.append("before performing Star Color Calibration.");
                        customText.append(System.lineSeparator() + System.lineSeparator());
                        customText.append("So you will first need to perform either the" + System.lineSeparator());
                        customText.append(
                                " - remove light pollution tool, which will perform both light pollution/gradient correction" + System.lineSeparator());
                        customText.append("   and background calibration, or you will need to run the" + System.lineSeparator());
                        customText.append(" - calibrate background tool, which will only perform background calibration.");
                        customText.append(System.lineSeparator() + System.lineSeparator());
                        customText.append("Which tool do you want to perform first?");

                        final Object[] customOptions = null; // for custom button text
                        final String[] choice = {"remove light pollution/gradients", "calibrate background"};
                        // showInputDialog returns the chosen string from the choice array, or null
                        // when the user cancels or closes the dialog; remove light pollution is
                        // preselected.
                        Object result = JOptionPane.showInputDialog(AstroPixelProcessor.mainFrame, customText, "The image data is not yet Background Calibrated...",
                                JOptionPane.WARNING_MESSAGE, AstroPixelProcessor.dialogIcon, choice, choice[0]); // default to removal of light pollution
                        // Cancelling here returns to the deep sky menu and starts no worker.
                        if (result == null) { // no choice was made, abandon ship
                            SwingUtilities.invokeLater(new ShowDeepSkyMenuAction(this));
                            return;
                        }
                        // Each choice starts one worker whose combined task name runs its
                        // prerequisite first and star color calibration afterwards.
                        if (result.equals(choice[0]) == true) { // then remove light pollution first

                            this.task = new CalibrationWorker(this, null, this.imageData,
                                    "Remove Light Pollution and Star Color Calibration Task", this.selectedIndex);
                            this.imageData = null; // we're done with this
                            this.task.execute();
                        } else if (result.equals(choice[1]) == true) { // then calibrate the background first

                            this.task = new CalibrationWorker(this, null, this.imageData, "Calibrate Background and Star Color Calibration Task",
                                    this.selectedIndex);
                            this.imageData = null; // we're done with this
                            this.task.execute();
                        } else {
                            SwingUtilities.invokeLater(new ShowDeepSkyMenuAltAction(this));
                            return;
                        }
                        result = null;

                    } else { // already background calibrated

                        // The image already has its background calibration, so only the star color
                        // task runs.
                        this.task = new CalibrationWorker(this, null, this.imageData, "Star Color Calibration Task", this.selectedIndex);
                        this.imageData = null; // whether it was passed on not, we're done with it
                        this.task.execute();
                    }
                } else if (declined == true) { // user wants to select a file

                    // In file mode the check on slot 30 is skipped here; choosing the file is
                    // handed to the launcher.
                    SwingUtilities.invokeLater(new StarColorCalibrationLauncher(this));
                }
            }
        }

        // The background sampler works on the image in the viewer; with none there, on the file the user chooses.
        // Like the other tools, it first asks for a working directory and stops while none is set.
        if ("sampleBackground".equals(e.getActionCommand())) {
            // The directory check here is a separate block from the start logic below; returning
            // stops the handler before either input path is used.
            com.dalrivio.deepSky.MainWindow.updateWorkDirectoryLabel();
            com.dalrivio.deepSky.MainWindow.checkWorkingDirectory();
            if (com.dalrivio.deepSky.MainWindow.workDirectorySet == false) {
                final JTextArea customText = new JTextArea(System.lineSeparator() + "Please choose a working directory" + System.lineSeparator() + System.lineSeparator()
                        + "APP will save temporary files and results in this directory" + System.lineSeparator() + System.lineSeparator());
                customText.setEditable(false);
                customText.setFont(AstroPixelProcessor.mainFont);
                customText.setBackground(Color.DARK_GRAY);
                customText.setForeground(new Color(204, 255, 255));
                JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame, customText, "Choose a working directory", JOptionPane.PLAIN_MESSAGE, AstroPixelProcessor.dialogIcon);
                AstroPixelProcessor.workingDirectoryButton.setEnabled(true);
                AstroPixelProcessor.workingDirectoryButton.doClick();
                AstroPixelProcessor.workingDirectoryButton.setEnabled(false); // then disable again
                if (com.dalrivio.deepSky.MainWindow.workDirectorySet == false) { // the user cancelled the working directory selecting prompt
                    return;
                }
            }
        }
        // Unlike the other tools, no confirmation is asked: an image in the viewer is always used,
        // and its array is passed straight from PreviewFilter without going through
        // this.imageData.
        if ("sampleBackground".equals(e.getActionCommand()) && com.dalrivio.previewFilter.PreviewFilter.imageData != null) {
            com.dalrivio.deepSky.BusyStateSwitcher.setBusyState(false, false, true, true, false);
            this.task = new CalibrationWorker(this, null, com.dalrivio.previewFilter.PreviewFilter.imageData, CalibrationTaskPanel.sampleBackgroundTask, this.selectedIndex);
            this.task.execute();
        } else if ("sampleBackground".equals(e.getActionCommand())) {
            // With an empty viewer a single-file chooser opens at once; the file route needs no
            // busy switch before the dialog.
            final java.io.File[] files = new com.dalrivio.fileChoosers.FileChooserDialog("Astro Pixel Processor - please select the light/integration for background sampling",
                    "SingleFileChooser", true, false, false, true, true, false).chooseFiles();
            // Guards against a cancelled chooser (null), an empty result and a null first entry;
            // only files[0] is used.
            if ((files != null) && (files.length > 0) && (files[0] != null)) {
                // File mode: the file is given and the image array is null.
                this.task = new CalibrationWorker(this, files[0], null, CalibrationTaskPanel.sampleBackgroundTask, this.selectedIndex);
                this.task.execute();
            } else {
                // When no file is chosen, setBusyState is called with the first flag true, unlike
                // the false it gets when a worker starts.
                com.dalrivio.deepSky.BusyStateSwitcher.setBusyState(true, false, true, true, false);
            }
        }

        // Vignetting correction uses the same flow as background calibration, with its own task
        // name and launcher.
        if ("correctVignetting".equals(e.getActionCommand()) == true) {
            if (com.dalrivio.previewFilter.PreviewFilter.imageData != null) { // an image is loaded in the viewer
                final JTextArea customText = new JTextArea();
                customText.setEditable(false);
                customText.setFont(AstroPixelProcessor.mainFont);
                customText.setBackground(Color.DARK_GRAY);
                customText.setForeground(new Color(204, 255, 255));
                customText.append(System.lineSeparator() + System.lineSeparator());
                customText.append("Do you want to correct the vignetting in the current image in the image viewer?");
                customText.append(System.lineSeparator() + System.lineSeparator());

                final Object[] customOptions = null; // for custom button text
                final Object correctVignetting_Yes = JOptionPane.showConfirmDialog(AstroPixelProcessor.mainFrame, customText, "Correct the vignetting?", JOptionPane.YES_NO_CANCEL_OPTION,
                        JOptionPane.QUESTION_MESSAGE, AstroPixelProcessor.dialogIcon);

                if (correctVignetting_Yes.equals(0) == true) { // yes was clicked
                    useViewerImage = true;
                    declined = false;
                    this.imageData = com.dalrivio.previewFilter.PreviewFilter.imageData; // and the image data
                } else if (correctVignetting_Yes.equals(1) == true) { // no was clicked, the user selects a file instead

                    useViewerImage = false;
                    declined = true; // continue in this routine

                } else { // cancel was clicked or the dialog was closed
                    useViewerImage = false;
                    declined = false; // back to the main GUI
                }

            } else { // no image in the viewer

                useViewerImage = false;
                declined = true; // continue in this routine

            }

            // Both flags false means the user cancelled the question, so nothing more happens.
            if ((useViewerImage | declined) == true) {

                com.dalrivio.deepSky.MainWindow.updateWorkDirectoryLabel();
                com.dalrivio.deepSky.MainWindow.checkWorkingDirectory();
                if (com.dalrivio.deepSky.MainWindow.workDirectorySet == false) {
                    final JTextArea customText = new JTextArea();
                    customText.setEditable(false);
                    customText.setFont(AstroPixelProcessor.mainFont);
                    customText.setBackground(Color.DARK_GRAY);
                    customText.setForeground(new Color(204, 255, 255));
                    customText.append(System.lineSeparator());
                    customText.append("Please choose a working directory");
                    customText.append(System.lineSeparator() + System.lineSeparator());
                    customText.append("APP will save temporary files and results in this directory");
                    customText.append(System.lineSeparator() + System.lineSeparator());

                    final Object[] customOptions = null; // for custom button text
                    JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame, customText, "Choose a working directory", JOptionPane.PLAIN_MESSAGE, AstroPixelProcessor.dialogIcon);

                    // open working directory dialog
                    AstroPixelProcessor.workingDirectoryButton.setEnabled(true);
                    AstroPixelProcessor.workingDirectoryButton.doClick();
                    AstroPixelProcessor.workingDirectoryButton.setEnabled(false); // then disable again
                    if (com.dalrivio.deepSky.MainWindow.workDirectorySet == false) { // then the user cancelled the working directory selecting prompt
                        return; // and quit
                    }
                }  // else the working directory is already set

                if (useViewerImage == true) {
                    com.dalrivio.deepSky.BusyStateSwitcher.setBusyState(false, false, true, true, false);

                    // The task name has to match the string openTaskFrame checks for vignetting,
                    // or no frame title is chosen there.
                    this.task = new CalibrationWorker(this, null, this.imageData, "Remove Vignetting Task", this.selectedIndex);
                    this.imageData = null; // whether it was passed on not, we're done with it
                    this.task.execute();
                } else if (declined == true) { // user wants to select a file

                    // Choosing the file and starting the worker happen later in the launcher, on
                    // the event thread.
                    SwingUtilities.invokeLater(new VignettingCorrectionLauncher(this));
                }
            }
        }


    }

    /**
     * Builds a larger image with a border of new pixels, copies the source pixels into it divided
     * by scaleDown, and scales the per-channel medians the same way. padding is {left, right, top,
     * bottom}; for example, a 100 x 80 image with {2, 3, 4, 5} becomes 105 x 89.
     */
    private static Object[] padImage(final Object[] inputData, final int[] padding, final double scaleDown) {

        // Slot 1 holds the pixel data as a BufferedImage; the original size is read from it before
        // cloning.
        final int origSetWidth = ((BufferedImage) inputData[1]).getWidth();
        final int origSetHeight = ((BufferedImage) inputData[1]).getHeight();
        final int left = padding[0];
        final int right = padding[1];
        final int top = padding[2];
        final int bottom = padding[3];
        // The clone is created at the padded size; any border pixels not written by the loop below
        // keep whatever the cloner puts there.
        final Object[] localImageData = com.dalrivio.tools.ImageDataCloner.cloneWithConversion(inputData, origSetWidth + left + right, origSetHeight + top + bottom);

        // This is the input's own array, so the divisions below change inputData[5] as well as the
        // result's medians.
        double[] channelMedians = (double[]) inputData[5];

        // scale image values down and copy them to the new padded image
        // scale the per-channel values also
        for (int band = 0; band < ((BufferedImage) localImageData[1]).getRaster().getNumBands(); band++) {
            // Source pixel (col, row) moves to (col + left, row + top); with left 2 and top 4,
            // pixel (0, 0) lands at (2, 4).
            for (int row = 0; row < origSetHeight; row++) {
                final int rowPlusTop = row + top;
                for (int col = 0; col < origSetWidth; col++) {
                    final int colPlusLeft = col + left;
                    // Each sample is divided by scaleDown; with scaleDown 2, a value of 0.8 is
                    // written as 0.4. A scaleDown of zero would give infinite or NaN samples.
                    final double valueToSet = (((BufferedImage) inputData[1]).getRaster().getSampleDouble(col, row, band) / scaleDown);
                    ((BufferedImage) localImageData[1]).getRaster().setSample(colPlusLeft, rowPlusTop, band, valueToSet);
                }
            }
            // The loop runs over the bands of the padded image, so channelMedians needs at least
            // that many entries or an ArrayIndexOutOfBoundsException follows.
            channelMedians[band] = channelMedians[band] / scaleDown;
        }
        localImageData[5] = channelMedians;
        channelMedians = null;

        // Slot 4 receives a new array of three scale factors; only the first is set to scaleDown,
        // and the other two stay 0.0.
        final double[] newRawScaleFactors = new double[3];
        newRawScaleFactors[0] = scaleDown;
        localImageData[4] = newRawScaleFactors;
        return localImageData;
    }

    /**
     * @param  inputData   Object[] cloneImageData
     * @param  operation String; a consice and informative short description of the imageData operation
     * @param  verbose   whether to show an explanatory dialog if not eligible
     * @return boolean true if eligble
     */

    private static boolean checkRgb(final Object[] inputData, final String operation, final boolean verbose) {

        // three bands means RGB data
        if (((BufferedImage) inputData[1]).getRaster().getNumBands() == 3) {
            // Exactly three bands pass; one band, or any count other than three, goes on to the
            // refusal below.
            return true;
        }

        // With verbose false the check fails silently, and the caller only receives false.
        if (verbose == true) {
            final JTextArea customText = new JTextArea();
            customText.append(System.lineSeparator());
            customText.append("The " + operation + " can't be executed on this monochrome image." + System.lineSeparator() + System.lineSeparator());
            customText.append("The " + operation + " needs 3-channel RGB data to be able to perform it's task. " + System.lineSeparator()
                    + System.lineSeparator());
            customText.append("Please provide RGB data." + System.lineSeparator() + System.lineSeparator());
            // The warning shows the operation name that the caller passed in both sentences of the
            // message.
            final com.dalrivio.exceptionHandlers.WarningDialog warningDialog = new com.dalrivio.exceptionHandlers.WarningDialog();
            warningDialog.showWarningArea(customText);

        }
        return false;
    }
}
