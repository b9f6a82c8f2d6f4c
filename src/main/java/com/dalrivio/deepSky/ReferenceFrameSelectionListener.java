/*
 * Lets the user choose the reference frame for registration from the frame table. actionPerformed
 * handles only the "setReferenceFrame" command. With AstroPixelProcessor.referenceDialogPending
 * set, it confirms the frame at referenceIndex. Otherwise, once some row of MainWindow.frameTable
 * contains " STAR", it offers a manual pick, and on Yes it puts itself on
 * MainWindow.frameSelectionModel so valueChanged receives the next settled selection. Both routes
 * accept a frame only when its column 1 text contains " STAR", MainWindow.starResults is non-null
 * and that row's column 6 Boolean is true. Status text is posted through small Runnable tasks with
 * SwingUtilities.invokeLater.
 */
package com.dalrivio.deepSky;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.backgroundAnalysis.NormalizationPanel;
import com.dalrivio.calibration.CalibrationPanel;
import com.dalrivio.fitsConvertors.FitsHelper;
import com.dalrivio.frameDetails.FrameListPanel;
import com.dalrivio.frameDetails.FrameListUpdater;
import com.dalrivio.previewFilter.PreviewFilter;
import com.dalrivio.registration.RegistrationPanel;
import com.dalrivio.starAnalysis.StarAnalysisPanel;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Objects;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Handles the "setReferenceFrame" action and, while a manual pick is pending, selections in the
 * frame table. During a manual pick it takes the place of MainWindow.frameSelectionListener on
 * the shared selection model for one selection, then swaps back.
 */
public class ReferenceFrameSelectionListener implements ActionListener, ListSelectionListener
{
    /**
     * A null MainWindow throws NullPointerException. Both handlers reach their data only through
     * static fields of MainWindow, AstroPixelProcessor and the panel classes, so every instance
     * acts on the same shared state.
     */
    public ReferenceFrameSelectionListener(MainWindow mainWindow)
    {
        Objects.requireNonNull(mainWindow);
    }

    /**
     * There are two entry paths. If referenceDialogPending is set, the frame at referenceIndex
     * is confirmed and applied here. Otherwise the user is asked to pick a frame, and that pick is
     * handled later in valueChanged.
     */
    @Override
    public void actionPerformed(ActionEvent e)
    {
        String actionCopy;
        JTextArea setprefitsmsg;
        String prefFITS;
        int option, selectedRow, j, iMax;
        FrameListUpdater setframelistrunnable0;
        FrameListPanel setframelistrunnable1;

        actionCopy = e.getActionCommand();
        // Any other action command is ignored, with no change to selection, viewer, busy state or
        // status.
        if ("setReferenceFrame".equals(actionCopy))
        {
            // These four steps run on both routes before any dialog appears. setBusyState is
            // called here with its first argument false. The cancel and rejection branches below
            // call it again with first argument true and make the preview visible again.
            MainWindow.clearFrameSelection();
            MainWindow.resetViewer();
            BusyStateSwitcher.setBusyState(false, false, true, false, false);
            PreviewFilter.setPreviewVisible(false);

            // The status task is queued rather than run now. The modal dialogs below keep
            // dispatching events while open, so this text can appear while the first dialog is
            // still showing. Any status task queued later in this handler runs after this one.
            SwingUtilities.invokeLater(new SettingReferenceStatusTask(this));

            if (AstroPixelProcessor.referenceDialogPending)
            {
                // Each dialog's message is a read-only JTextArea so it can carry the app's label
                // font and colours; the local reference is dropped once the dialog returns.
                setprefitsmsg = new JTextArea();
                setprefitsmsg.setEditable(false);
                setprefitsmsg.setFont(AstroPixelProcessor.labelFont);
                setprefitsmsg.setBackground(Color.DARK_GRAY);
                setprefitsmsg.setForeground(new Color(204, 255, 255));
                setprefitsmsg.append(
                           System.lineSeparator());
                // referenceIndex is zero-based and the message shows it one-based, so index 0
                // reads "frame 1".
                setprefitsmsg.append(
                           "Do you want to select frame " +
                           (AstroPixelProcessor.referenceIndex + 1 ) + System.lineSeparator() +
                           "as the reference frame for registration of all frames?");
                setprefitsmsg.append(
                           System.lineSeparator() + System.lineSeparator());
                setprefitsmsg.append(
                           "Current registration and normalization parameters, if any, " +
                           System.lineSeparator() +
                           "will be deleted when you select a new reference frame.");
                setprefitsmsg.append(
                           System.lineSeparator() + System.lineSeparator());

                // showConfirmDialog returns YES_OPTION, NO_OPTION or CLOSED_OPTION. Only
                // YES_OPTION enters the branch below, so closing the dialog with the window button
                // takes the same path as No.
                option = JOptionPane.showConfirmDialog(
                             AstroPixelProcessor.mainFrame, setprefitsmsg,
                             "Select reference frame",
                             JOptionPane.YES_NO_OPTION,
                             JOptionPane.QUESTION_MESSAGE, AstroPixelProcessor.dialogIcon);

                setprefitsmsg = null;
                prefFITS = null;

                if (option == JOptionPane.YES_OPTION)
                {
                    // flatTable is raised for the whole Yes branch. Both inner outcomes, a set
                    // index or -1, lower it again before the branch ends.
                    MainWindow.frameList.flatTable = true;
                    
                    // With no selected frame (-1), a Yes only restores the preview, busy state and
                    // selectionUpdating; referenceDialogPending is reset below.
                    if (AstroPixelProcessor.referenceIndex != -1)
                    {
                        // The leading space in " STAR" matters: column 1 text ending in " STAR"
                        // passes, while text that is exactly "STAR" fails. The && short-circuits,
                        // so starResults is checked only after the text test. Both arrays are
                        // indexed with the same referenceIndex, so their rows must line up frame
                        // for frame. A null column 1 throws NullPointerException, and a non-String
                        // throws ClassCastException.
                        if (((String) MainWindow.frameTable[AstroPixelProcessor.referenceIndex][1])
                              .contains(" STAR") && MainWindow.starResults != null)
                        {
                            // Column 6 of the star results row is unboxed here. True accepts the
                            // frame, false goes to the warning below, and a null cell throws
                            // NullPointerException.
                            if ((Boolean)MainWindow.starResults[
                                   AstroPixelProcessor.referenceIndex][6])
                            {
                                // The new reference is the File in column 2 of the chosen row;
                                // FitsHelper.applyObjectName runs only after it is assigned.
                                MainWindow.referenceFile =
                                    (File)MainWindow.frameTable[
                                       AstroPixelProcessor.referenceIndex][2];
                                FitsHelper.applyObjectName();

                                setprefitsmsg = new JTextArea();
                                setprefitsmsg.setEditable(false);
                                setprefitsmsg.setFont(AstroPixelProcessor.labelFont);
                                setprefitsmsg.setBackground(Color.DARK_GRAY);
                                setprefitsmsg.setForeground(new Color(204, 255, 255));
                                setprefitsmsg.append(
                                           System.lineSeparator() +
                                           System.lineSeparator());
                                setprefitsmsg.append(
                                           "Reference frame is adjusted");
                                setprefitsmsg.append(
                                           System.lineSeparator() +
                                           System.lineSeparator());

                                JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame,
                                                      setprefitsmsg,
                                                      "Reference frame adjusted",
                                                      JOptionPane.INFORMATION_MESSAGE,
                                                      AstroPixelProcessor.dialogIcon);

                                setprefitsmsg = null;

                                // This loop and the resets after it carry out what the
                                // confirmation text warned of. Columns 7, 8, 9, 10 and 14 of every
                                // row are set to "-" in place, so a table of 3 rows gets 15 cells
                                // overwritten. An empty table skips the loop.
                                j = 0; iMax =
                                     MainWindow.frameTable.length;

                                while (j < iMax)
                                {
                                    MainWindow.frameTable[j][7]  = "-";
                                    MainWindow.frameTable[j][8]  = "-";
                                    MainWindow.frameTable[j][9]  = "-";
                                    MainWindow.frameTable[j][10] = "-";
                                    MainWindow.frameTable[j][14] = "-";

                                    j++;
                                }

                                // Only the MainWindow fields are nulled here and below. A snapshot
                                // held in FrameDataStore keeps its own references until it is
                                // stored again or cleared.
                                MainWindow.registrationTarget = null;

                                // The FOV label shows zero for both dimensions, each formatted
                                // through numberFormat, after the registration target has been
                                // dropped.
                                AstroPixelProcessor.fovLabel.setText("FOV [" +
                                                 AstroPixelProcessor.numberFormat.format(0) + "," +
                                                 AstroPixelProcessor.numberFormat.format(0) + "] pixels");

                                MainWindow.normalizationResults = null;
                                // These static panel flags are set to one fixed combination on
                                // every acceptance, and valueChanged sets the identical
                                // combination when it accepts a pick.
                                CalibrationPanel.calibrationReady =
                                    true;

                                CalibrationPanel.calibrationCancelled =
                                    false;

                                StarAnalysisPanel.skipRegistration =
                                    true;

                                StarAnalysisPanel.analysisFailed = false;
                                RegistrationPanel.registrationStarted =
                                        false;

                                RegistrationPanel.registrationFailed =
                                            false;

                                NormalizationPanel.overrideA = false;
                                NormalizationPanel.overrideB = false;

                                // The updater is registered as its own property change listener
                                // and submitted to AstroPixelProcessor.primaryExecutor rather than
                                // run inline.
                                setframelistrunnable0 =
                                    new FrameListUpdater(
                                            false, null,
                                            null,
                                            true, false,
                                            true, true,
                                            null,
                                            null,
                                            false);

                                setframelistrunnable0.addPropertyChangeListener(
                                setframelistrunnable0);

                                // submit returns at once, so this handler continues to the preview
                                // and listener steps below while the update runs on the executor.
                                AstroPixelProcessor.primaryExecutor.submit(
                                   setframelistrunnable0);

                                setframelistrunnable0 = null;
                            }
                            else
                            {
                                // Reached when the row passes the text check but its column 6 is
                                // false. No table cell or flag is changed, and
                                // MainWindow.referenceFile keeps the previous reference.
                                setprefitsmsg = new JTextArea();
                                setprefitsmsg.setEditable(false);
                                setprefitsmsg.setFont(AstroPixelProcessor.labelFont);
                                setprefitsmsg.setBackground(Color.DARK_GRAY);
                                setprefitsmsg.setForeground(new Color(204, 255, 255));
                                setprefitsmsg.append(
                                        System.lineSeparator() +
                                        System.lineSeparator());
                                setprefitsmsg.append(
                                           "This frame can't be selected as the reference");
                                setprefitsmsg.append(
                                        System.lineSeparator() +
                                        System.lineSeparator());
                                setprefitsmsg.append("Please star analyse this frame first");
                                setprefitsmsg.append(
                                        System.lineSeparator() +
                                        System.lineSeparator());

                                JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame,
                                                      setprefitsmsg,
                                                      "Reference frame not adjusted",
                                                      JOptionPane.WARNING_MESSAGE,
                                                      AstroPixelProcessor.dialogIcon);

                                setprefitsmsg = null;

                                // A rejection restores the busy state and redisplays the list
                                // through a FrameListPanel registered as its own listener. The
                                // auto-select checkbox is read at this moment. Every display call
                                // in this class passes it with the same fixed other arguments.
                                BusyStateSwitcher.setBusyState(true, false, true, false, false);
                                boolean selection = AstroPixelProcessor.autoSelectBox.isSelected();

                                setframelistrunnable1 =
                                     new FrameListPanel();
                                setframelistrunnable1.addPropertyChangeListener(
                                setframelistrunnable1);
                                setframelistrunnable1.display(
                                       false, false, null, selection,
                                       false, false);
                            }
                        }
                        else
                        {
                            // Reached when column 1 lacks " STAR" or MainWindow.starResults is
                            // null; the handling matches the rejection above.
                            setprefitsmsg = new JTextArea();
                            setprefitsmsg.setEditable(false);
                            setprefitsmsg.setFont(AstroPixelProcessor.labelFont);
                            setprefitsmsg.setBackground(Color.DARK_GRAY);
                            setprefitsmsg.setForeground(new Color(204, 255, 255));
                            setprefitsmsg.append(
                                    System.lineSeparator() +
                                    System.lineSeparator());
                            setprefitsmsg.append(
                                           "This frame can't be selected as the reference");
                            setprefitsmsg.append(
                                    System.lineSeparator() +
                                    System.lineSeparator());
                            setprefitsmsg.append("Please star analyse this frame first");
                            setprefitsmsg.append(
                                    System.lineSeparator() +
                                    System.lineSeparator());

                            JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame,
                                                      setprefitsmsg,
                                                      "Reference frame not adjusted",
                                                      JOptionPane.WARNING_MESSAGE,
                                                      AstroPixelProcessor.dialogIcon);

                            setprefitsmsg = null;

                            BusyStateSwitcher.setBusyState(true, false, true, false, false);
                            boolean selection = AstroPixelProcessor.autoSelectBox.isSelected();

                            setframelistrunnable1 =
                                    new FrameListPanel();
                            setframelistrunnable1.addPropertyChangeListener(
                            setframelistrunnable1);
                            setframelistrunnable1.display(
                                       false, false, null, selection,
                                       false, false);
                        }

                        // This runs for accepted and rejected frames alike. selectionUpdating is
                        // cleared, so a rejected frame also ends the selection. The default listener
                        // is not added here: leaving the busy state (the updater's or the one above)
                        // puts it back.
                        PreviewFilter.setPreviewVisible(true);
                        MainWindow.frameSelectionModel.removeListSelectionListener(this);
                        MainWindow.frameList.flatTable = false;

                        SwingUtilities.invokeLater(new ReferenceSetStatusTask(this));
                    }
                    else
                    {
                        BusyStateSwitcher.setBusyState(true, false, true, false, false);
                        PreviewFilter.setPreviewVisible(true);
                        MainWindow.frameList.flatTable = false;
                    }
                }
                else
                {
                    // On No or a closed dialog, the reference, table and flags stay untouched and
                    // the list is redisplayed. ReferenceNotSetStatusTask is queued behind the
                    // earlier status task.
                    BusyStateSwitcher.setBusyState(true, false, true, false, false);
                    PreviewFilter.setPreviewVisible(true);
                    boolean selection = AstroPixelProcessor.autoSelectBox.isSelected();

                    setframelistrunnable1 =
                            new FrameListPanel();
                    setframelistrunnable1.addPropertyChangeListener(
                    setframelistrunnable1);
                    setframelistrunnable1.display(
                               false, false, null, selection,
                               false, false);

                    SwingUtilities.invokeLater(new ReferenceNotSetStatusTask(this));
                }

                // Cleared after every outcome of the confirmation, so the next setReferenceFrame
                // action takes the manual-pick route below unless the flag is set again first.
                AstroPixelProcessor.referenceDialogPending = false;
            }
            else if (MainWindow.frameTable != null)
            {
                 // A pre-increment scan finds the first row whose column 1 contains " STAR". j
                 // stops at the matching row or runs to iMax: with 4 rows and a match at row 2 it
                 // ends at 2, and with no match it ends at 4. An empty table gives iMax 0, so the
                 // body never runs and j == iMax leads to the message below. Only the text is
                 // tested here; column 6 is checked when a row is picked.
                 j = -1;
                 iMax =
                          MainWindow.frameTable.length;

                 while (++j < iMax)
                 {
                      if (((String) MainWindow.frameTable[j][1])
                                .contains(" STAR"))
                      {
                          break;
                      }
                 }

                 if (j == iMax)
                 {
                     // No row contains " STAR", so no pick is offered, the list is redisplayed and
                     // NoReferenceStatusTask is queued.
                     setprefitsmsg = new JTextArea();
                     setprefitsmsg.setEditable(false);
                     setprefitsmsg.setFont(AstroPixelProcessor.labelFont);
                     setprefitsmsg.setBackground(Color.DARK_GRAY);
                     setprefitsmsg.setForeground(new Color(204, 255, 255));
                     setprefitsmsg.append(
                                           System.lineSeparator());
                     setprefitsmsg.append(
                                           "Before selecting a reference frame,");
                     setprefitsmsg.append(
                                           System.lineSeparator() +
                                           System.lineSeparator());
                     setprefitsmsg.append(
                                           "please analyse the stars in the lights first.");
                     setprefitsmsg.append(
                                           System.lineSeparator() +
                                           System.lineSeparator());

                     JOptionPane.showMessageDialog(   AstroPixelProcessor.mainFrame,
                                                      setprefitsmsg,
                                                      "Analyse stars first",
                                                      JOptionPane.INFORMATION_MESSAGE,
                                                      AstroPixelProcessor.dialogIcon);

                     setprefitsmsg = null;

                     BusyStateSwitcher.setBusyState(true, false, true, false, false);
                     PreviewFilter.setPreviewVisible(true);
                     boolean selection = AstroPixelProcessor.autoSelectBox.isSelected();

                     setframelistrunnable1 = new FrameListPanel();

                     setframelistrunnable1.addPropertyChangeListener(
                     setframelistrunnable1);

                     setframelistrunnable1.display(
                                                   false, false, null,
                                                   selection, false, false);

                     SwingUtilities.invokeLater(new NoReferenceStatusTask(this));
                 }
                 else
                 {
                     setprefitsmsg = new JTextArea();
                     setprefitsmsg.setEditable(false);
                     setprefitsmsg.setFont(AstroPixelProcessor.labelFont);
                     setprefitsmsg.setBackground(Color.DARK_GRAY);
                     setprefitsmsg.setForeground(new Color(204, 255, 255));
                     setprefitsmsg.append(
                                           System.lineSeparator());
                     setprefitsmsg.append(
                        "Do you want to manually select the reference frame " +
                        "for registration of all frames?");
                     setprefitsmsg.append(
                                           System.lineSeparator() +
                                           System.lineSeparator());
                     setprefitsmsg.append(
                                           "Click on yes and select the frame in the file list.");
                     setprefitsmsg.append(
                                           System.lineSeparator() +
                                           System.lineSeparator());
                     setprefitsmsg.append(
     "Please notice, you can only select a frame which has been star analysed.");
                     setprefitsmsg.append(
                                           System.lineSeparator() +
                                           System.lineSeparator());

                     setprefitsmsg.append(
      "Current registration and normalization parameters, if any, " +
      System.lineSeparator() +
      "will be deleted when you select a new reference frame.");

                     setprefitsmsg.append(
                                           System.lineSeparator() +
                                           System.lineSeparator());

                     option = JOptionPane.showConfirmDialog(
                                      AstroPixelProcessor.mainFrame, setprefitsmsg,
                                      "Select reference frame",
                                      JOptionPane.YES_NO_OPTION,
                                      JOptionPane.QUESTION_MESSAGE, AstroPixelProcessor.dialogIcon);

                     setprefitsmsg = null;
                     prefFITS = null;

                     // On Yes nothing is reset yet. The busy state and hidden preview from the top
                     // stay in place while the pick is pending, and the reference changes only
                     // when valueChanged accepts a row.
                     if (option == JOptionPane.YES_OPTION)
                     {
                         // The current row is deselected before this listener is added to
                         // frameSelectionModel, so that deselection cannot arrive here as the
                         // pick. getSelectedRow returns -1 when nothing is selected, which skips
                         // the deselection.
                         selectedRow = MainWindow.frameList.getSelectedRow();

                         if (selectedRow != -1)
                         {
                             MainWindow.frameList.
                                 removeRowSelectionInterval(selectedRow,
                                                            selectedRow);
                         }

                         // Because the default listener is removed first, only this listener sees
                         // the next selection. The swap is undone when valueChanged handles a pick
                         // with a lead row.
                         MainWindow.frameSelectionModel.removeListSelectionListener(MainWindow.frameSelectionListener);
                         MainWindow.frameSelectionModel.addListSelectionListener(this);
                         MainWindow.clearFrameSelection();
                     }
                     else
                     {
                         // Declining the manual pick restores the busy state, preview and list and
                         // queues NoReferenceStatusAltTask; flatTable was never raised on this
                         // route.
                         BusyStateSwitcher.setBusyState(true, false, true, false, false);
                         PreviewFilter.setPreviewVisible(true);
                         boolean selection = AstroPixelProcessor.autoSelectBox.isSelected();

                         setframelistrunnable1 = new FrameListPanel();

                         setframelistrunnable1.addPropertyChangeListener(
                         setframelistrunnable1);

                         setframelistrunnable1.display(
                                                      false, false, null,
                                                      selection, false, false);

                         SwingUtilities.invokeLater(
                                         new NoReferenceStatusAltTask(this));
                     }
                 }
            }
        }
    }

    /**
     * Acts only while the manual-pick route of actionPerformed has installed it on
     * MainWindow.frameSelectionModel. A settled selection with a lead row is checked and applied
     * with the same rules and resets as the confirmation route, and then this listener removes
     * itself.
     */
    @Override
    public void valueChanged(ListSelectionEvent e)
    {
        int selectedFrameIndex;
        JTextArea setprefitsmsg;
        int j,iMax;
        FrameListUpdater setframelistrunnable0;
        FrameListPanel setframelistrunnable1;

        // Events fired while the selection is still adjusting, such as during a drag across rows,
        // are skipped, so only the final settled event is handled.
        if (!e.getValueIsAdjusting())
        {
            // The lead index is the row most recently added to or removed from the selection. With
            // a multi-row selection only that row is considered, and -1 means there is none.
            selectedFrameIndex =
                        MainWindow.frameList.getSelectionModel().
                               getLeadSelectionIndex();

            // flatTable is raised before the -1 check. An event with no lead row therefore leaves
            // it true, and this listener stays installed for the next event.
            MainWindow.frameList.flatTable = true;

            if (selectedFrameIndex != -1)
            {
                // The lead index is a view row of frameList and is used directly as the frameTable
                // and starResults index, with no view-to-model conversion. The test matches the
                // one in actionPerformed, including the leading space in " STAR".
                if (((String) MainWindow.frameTable[selectedFrameIndex][1]).
                      contains(" STAR")  && MainWindow.starResults != null)
                {
                    if ((Boolean)MainWindow.starResults[
                          selectedFrameIndex][6])
                    {
                        // On acceptance, the reference assignment, table resets and flag values
                        // are the same as on the confirmation route.
                        MainWindow.referenceFile =
                           (File)MainWindow.frameTable[selectedFrameIndex][2];
                        FitsHelper.applyObjectName();

                        setprefitsmsg = new JTextArea();
                        setprefitsmsg.setEditable(false);
                        setprefitsmsg.setFont(AstroPixelProcessor.labelFont);
                        setprefitsmsg.setBackground(Color.DARK_GRAY);
                        setprefitsmsg.setForeground(new Color(204, 255, 255));
                        setprefitsmsg.append(
                               System.lineSeparator() +
                               System.lineSeparator());
                        setprefitsmsg.append(
                               "Reference frame is adjusted");
                        setprefitsmsg.append(
                               System.lineSeparator() +
                               System.lineSeparator());

                        JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame,
                                              setprefitsmsg,
                                              "Reference frame adjusted",
                                              JOptionPane.INFORMATION_MESSAGE,
                                              AstroPixelProcessor.dialogIcon);

                        setprefitsmsg = null;

                        // Clears columns 7 to 10 and 14 of every row in place, as on the
                        // confirmation route; a table of 2 rows gets 10 cells overwritten.
                        j = 0; iMax =
                                   MainWindow.frameTable.length;

                        while (j < iMax)
                        {
                            MainWindow.frameTable[j][7]  = "-";
                            MainWindow.frameTable[j][8]  = "-";
                            MainWindow.frameTable[j][9]  = "-";
                            MainWindow.frameTable[j][10] = "-";
                            MainWindow.frameTable[j][14] = "-";

                            j++;
                        }

                        MainWindow.registrationTarget = null;

                        AstroPixelProcessor.fovLabel.setText("FOV [" +
                                         AstroPixelProcessor.numberFormat.format(0) + "," +
                                         AstroPixelProcessor.numberFormat.format(0) + "] pixels");

                        MainWindow.normalizationResults = null;
                        CalibrationPanel.calibrationReady =
                            true;

                        CalibrationPanel.calibrationCancelled =
                            false;

                        StarAnalysisPanel.skipRegistration =
                            true;

                        StarAnalysisPanel.analysisFailed = false;
                        RegistrationPanel.registrationStarted =
                                false;

                        RegistrationPanel.registrationFailed =
                                    false;

                        NormalizationPanel.overrideA = false;
                        NormalizationPanel.overrideB = false;

                        setframelistrunnable0 =
                            new FrameListUpdater(
                                    false, null,
                                    null,
                                    true, false,
                                    true, true,
                                    null,
                                    null,
                                    false);
                        setframelistrunnable0.addPropertyChangeListener(
                            setframelistrunnable0);

                        // Submitted rather than run inline; valueChanged continues to the listener
                        // removal below without waiting for the update.
                        AstroPixelProcessor.primaryExecutor.submit(
                           setframelistrunnable0);

                        setframelistrunnable0 = null;
                    }
                    else
                    {
                        // The text test passed but column 6 is false, so the reference file and
                        // table keep their previous values.
                        setprefitsmsg = new JTextArea();
                        setprefitsmsg.setEditable(false);
                        setprefitsmsg.setFont(AstroPixelProcessor.labelFont);
                        setprefitsmsg.setBackground(Color.DARK_GRAY);
                        setprefitsmsg.setForeground(new Color(204, 255, 255));
                        setprefitsmsg.append(
                                System.lineSeparator() +
                                System.lineSeparator());
                        setprefitsmsg.append(
                                           "This frame can't be selected as the reference");
                        setprefitsmsg.append(
                                System.lineSeparator() +
                                System.lineSeparator());
                        setprefitsmsg.append("Please star analyse this frame first");
                        setprefitsmsg.append(
                                System.lineSeparator() +
                                System.lineSeparator());

                        JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame,
                                              setprefitsmsg,
                                              "Reference frame not adjusted",
                                              JOptionPane.WARNING_MESSAGE,
                                              AstroPixelProcessor.dialogIcon);

                        setprefitsmsg = null;

                        BusyStateSwitcher.setBusyState(true, false, true, false, false);
                        boolean selection = AstroPixelProcessor.autoSelectBox.isSelected();

                        setframelistrunnable1 =
                               new FrameListPanel();
                        setframelistrunnable1.addPropertyChangeListener(
                               setframelistrunnable1);
                        setframelistrunnable1.display(
                                  false, false, null, selection,
                                  false, false);
                    }
                }
                else
                {
                    // Column 1 lacks " STAR" or starResults is null; this is handled like the
                    // rejection above.
                    setprefitsmsg = new JTextArea();
                    setprefitsmsg.setEditable(false);
                    setprefitsmsg.setFont(AstroPixelProcessor.labelFont);
                    setprefitsmsg.setBackground(Color.DARK_GRAY);
                    setprefitsmsg.setForeground(new Color(204, 255, 255));
                    setprefitsmsg.append(
                            System.lineSeparator() +
                            System.lineSeparator());
                    setprefitsmsg.append(
                               "This frame can't be selected as the reference");
                    setprefitsmsg.append(
                            System.lineSeparator() +
                            System.lineSeparator());
                    setprefitsmsg.append("Please star analyse this frame first");
                    setprefitsmsg.append(
                            System.lineSeparator() +
                            System.lineSeparator());

                    JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame,
                                                  setprefitsmsg,
                                                  "Reference frame not adjusted",
                                                  JOptionPane.WARNING_MESSAGE,
                                                  AstroPixelProcessor.dialogIcon);

                    setprefitsmsg = null;

                    BusyStateSwitcher.setBusyState(true, false, true, false, false);
                    boolean selection = AstroPixelProcessor.autoSelectBox.isSelected();

                    setframelistrunnable1 =
                                new FrameListPanel();
                    setframelistrunnable1.addPropertyChangeListener(
                                setframelistrunnable1);
                    setframelistrunnable1.display(
                                  false, false, null, selection,
                                  false, false);
                }

                // After any handled pick, accepted or rejected, this listener is removed; leaving
                // the busy state (the updater's or the one above) restores the default listener.
                // A new manual pick must start again from the action.
                PreviewFilter.setPreviewVisible(true);
                MainWindow.frameSelectionModel.removeListSelectionListener(this);
                MainWindow.frameList.flatTable = false;

                SwingUtilities.invokeLater(new ManualReferenceSetStatusTask(this));
            }
        }
    }
}
