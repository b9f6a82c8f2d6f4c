/*
 * Shows a modal settings panel, laid out on a GridBag grid inside a scroll pane, whose checkboxes
 * and combos start from the application's current static settings. On Save, applySettings copies
 * each widget back to those settings, persists it through PreferenceSaver, and queues console or
 * layout changes when a placement moved. Three confirm-guarded reset buttons set the settings
 * widgets, the processing menu widgets of the main window, or both, and then run applySettings at
 * once. The widgets and the opening snapshots are static fields shared by the dialog,
 * applySettings and the reset helpers, so those helpers can run only after a dialog has been
 * built. Two public helpers add a hint that names the continue-on-errors checkbox.
 */
package com.dalrivio.astropixelprocessor;

import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.deepSky.RgbSliderPanel;
import com.dalrivio.exceptionHandlers.ItemNotFoundException;
import com.dalrivio.frameList.ResultsGraphDialog;
import com.dalrivio.tools.ComboBoxTools;
import com.dalrivio.tools.SoundPlayer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;

/**
 * Builds and shows the LICENSE & SETTINGS dialog when it receives the "setSettings" command.
 * Widgets live in static fields so the static apply and reset helpers can reach them. Each opening
 * replaces them, so only the most recently built dialog is backed by these fields.
 */
public class LicenseSettingsDialog implements ActionListener {
    /**
     * Tune preview currently playing, if any. At most one is kept, and the previous one is
     * cancelled before a new one starts or when sound is switched off.
     */
    private SoundPlayer tuneWorker = null;
    
    /**
     * Set by resetSettings and read by applySettings. It is cleared each time the dialog opens.
     */
    private static boolean resetWorkDirectory = false;

    /**
     * Used only by the stage reset helpers, to log at info level when a default item is missing
     * from a combo and a fixed fallback index is selected instead.
     */
    private static final Logger logger = Logger.getLogger(LicenseSettingsDialog.class.getName());    
    
    /**
     * Built cleared on every opening and read only by applySettings. resetSettings never ticks it
     * and raises the resetWorkDirectory flag instead, so the two reset routes reach applySettings
     * through different checks.
     */
    private static JCheckBox resetWorkDirectoryBox = null;
 
    /**
     * Starts from toolTipsMode. resetSettings selects it, and applySettings writes it back and
     * switches the shared tooltip manager to match.
     */
    private static JCheckBox popupMenusBox = null;
    /**
     * Its value compared with consoleOutputBefore decides whether applySettings starts, stops or
     * only moves the console. Matching values mean the output setting itself did not change.
     */
    private static JCheckBox consoleOutputBox = null;
    /**
     * Saved as soundOnCompletionMode. The tune combo's enabled state follows this box through the
     * listener added while the dialog is built.
     */
    private static JCheckBox soundBox = null;
    /**
     * Raw JComboBox over PreferenceSaver.tuneNames. Every read of its selection goes through
     * getItemAt with a cast to String.
     */
    private static JComboBox tuneCombo = null;
    /**
     * Frame list placement, where selected means its own window. A difference from
     * frameListWindowBefore makes applySettings reapply the window layout.
     */
    private static JCheckBox frameListWindowBox = null;
    /**
     * Image viewer placement. Moving the viewer out of the main window also makes applySettings
     * capture and save the split geometry first.
     */
    private static JCheckBox imageViewerWindowBox = null;
    /**
     * Console placement. applySettings copies it into consoleDetached before deciding which
     * console task, if any, to queue.
     */
    private static JCheckBox consoleWindowBox = null;
    /**
     * Built cleared. When ticked at Save, applySettings calls PreferenceSaver.resetImageData.
     */
    private static JCheckBox resetColumnOrderBox = null;
    /**
     * Built cleared on each opening and read only by applySettings, at Save or after a reset
     * button.
     */
    private static JCheckBox resetMainWindowBox = null;
    /**
     * Raw JComboBox over ResultsGraphDialog.CHART_TYPES. Its selected item is stored in
     * analyticalChartType as the name itself.
     */
    private static JComboBox chartTypeCombo = null;
    
    /**
     * Values at the moment the dialog opened, refreshed after each applySettings. applySettings
     * compares the checkboxes against them to decide which console or panel to switch.
     */
    private static boolean consoleOutputBefore = false;
    /**
     * Besides the compare in applySettings, this snapshot and imageViewerWindowBefore are passed
     * to applySettingsWithModes as the previous placements.
     */
    private static boolean frameListWindowBefore = false;
    /**
     * Compared with consoleDetached only when the console output setting itself is unchanged.
     * Otherwise the window choice just goes along with starting or stopping the console.
     */
    private static boolean consoleWindowBefore = false;
    /**
     * Also decides whether the image split geometry is captured. That happens only when this
     * snapshot is false, that is, when the viewer was in the main window.
     */
    private static boolean imageViewerWindowBefore = false;
    
    /**
     * Read with isSelected in applySettings and cleared by resetSettings. Its text comes from the
     * shared label constant.
     */
    private static JCheckBox continueOnErrorsBox = null;
    /**
     * Shared with the hint helpers below, so the hint names the checkbox exactly as it is
     * labelled.
     */
    private static final String continueOnErrorsCheckboxLabel = "continue on ERRORS without warnings";
    
    /**
     * Does no setup. Every widget is created anew on each setSettings action, and the static
     * fields are overwritten at that point.
     */
    public LicenseSettingsDialog() {
        
    }
        
    /**
     * Builds every row on a fresh panel, shows it in a modal option pane and applies only on Save.
     * Each widget gets its own GridBagConstraints object, so editing one row's anchor, fill or
     * insets cannot leak into another row.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        // Only "setSettings" builds the dialog. Any other command is ignored.
        if ("setSettings".equals(e.getActionCommand())) {
            // A reset flag left over from an earlier opening must not carry into this one.
            resetWorkDirectory = false;
                
            // Holds every row of the grid and becomes the scroll pane's view. Its preferred size,
            // driven by the row heights and column widths, decides when scroll bars appear.
            JPanel contentPanel = new JPanel();
            contentPanel.setBackground(Color.DARK_GRAY);
            // The grid's minimum sizes come from the arrays set below. A widget placed at a gridy
            // beyond the arrays gets a row sized only by its own component.
            GridBagLayout gben = new GridBagLayout();
            int inc = 0;
            // Columns 0 and 3 are margins. Labels go in column 1 and combos in column 2, and
            // full-width rows span both with gridwidth 2.
            gben.columnWidths = new int[]{20, 50, 250, 20};
            // With every column weight zero, GridBagLayout gives no extra width to any column and
            // centres the grid when the panel is wider than the grid.
            gben.columnWeights = new double[]{0.0, 0.0, 0.0, 0.0};
            // There are 35 rows, matching rowWeights. Widgets sit on the odd rows 1 to 33, and the
            // even rows act as spacers of the listed heights. inc is 0, so inc + 20 is just 20.
            // All weights are zero, so extra height is not spread over the rows. Keep both arrays
            // the same length when adding rows.
            gben.rowHeights = new int[]{10, 20, 20, 40, 20, 20, inc + 20, inc + 20, inc + 20, inc + 20, inc + 20, inc + 20, inc + 20, inc + 20, inc + 5, inc + 20, inc + 20, inc + 20, inc + 5, inc + 30, inc + 20, inc + 20, inc + 20, inc + 20, inc + 5, inc + 20, inc + 20, inc + 30, inc + 20, inc + 40, inc + 20, inc + 40, inc + 20, inc + 40, inc + 20};
            gben.rowWeights = new double[]{0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0};
            // Set before the add calls below, so each GridBagConstraints passed to add is
            // registered with this layout.
            contentPanel.setLayout(gben);

            // Row 1, across both middle columns and centred. It uses the title font, while every
            // other widget here uses menuFont.
            JLabel titleLabel = new JLabel("LICENSE & SETTINGS");
            titleLabel.setFont(AstroPixelProcessor.titleFont);
            titleLabel.setForeground(new Color(102, 255, 255));
            // A fresh constraints object starts at gridx and gridy RELATIVE with fill NONE, so
            // every widget below sets gridx, gridy and gridwidth explicitly.
            GridBagConstraints gbcon = new GridBagConstraints();
            gbcon.anchor = GridBagConstraints.CENTER;
            gbcon.gridwidth = 2;
            gbcon.insets = new Insets(0, 5, 0, 5);
            gbcon.gridx = 1;
            gbcon.gridy = 1;
            contentPanel.add(titleLabel, gbcon);



            // Row 3 across both middle columns. It opens license information through the main
            // window's handler while this modal dialog stays open.
            final JButton licenseInformationButton = new JButton("LICENSE management");
            licenseInformationButton.setToolTipText("<html>\r\n"
                    + "<table cellpadding=\"20\">\r\n"
                    + "<tr> \r\n"
                    + "<td width=\"500\" bgcolor=\"#404040\">  \r\n"
                    + "<font color=\"ccffff\">License information with computer management for<br>license activations on 3 separate computers.</font>\r\n"
                    + "</td> \r\n"
                    + "</tr>\r\n"
                    + "</table>\r\n"
                    + "</html>");
            licenseInformationButton.setFont(AstroPixelProcessor.menuFont);
            // Handled by the main window's shared action handler under "showAPPInfo", not by this
            // class.
            licenseInformationButton.addActionListener(MainWindow.actionHandler);
            // The command string is what MainWindow.actionHandler receives, so it has to match a
            // command that handler acts on.
            licenseInformationButton.setActionCommand("showAPPInfo");
            licenseInformationButton.setForeground(new Color(204, 255, 255));
            licenseInformationButton.setBackground(Color.DARK_GRAY);
            // fill BOTH stretches the button across both middle columns and over row 3, which
            // rowHeights makes 40 pixels high.
            GridBagConstraints gbcplicense = new GridBagConstraints();
            gbcplicense.fill = GridBagConstraints.BOTH;
            gbcplicense.gridwidth = 2;
            gbcplicense.insets = new Insets(0, 5, 0, 5);
            gbcplicense.gridx = 1;
            gbcplicense.gridy = 3;
            contentPanel.add(licenseInformationButton, gbcplicense);

                    
            // A new box on each opening. The static field now points at it, so a reset or apply
            // that runs later acts on this dialog's widgets only.
            resetMainWindowBox = new JCheckBox("RESET main application window on primary monitor");
            resetMainWindowBox.setFont(AstroPixelProcessor.menuFont);
            resetMainWindowBox.setForeground(new Color(102, 255, 255));
            resetMainWindowBox.setToolTipText("<html>"
                            + "<table cellpadding=\"20\">"
                            + "<tr>"
                            + "<td width=\"400\" bgcolor=\"#404040\">"
                            + "<font color=\"ccffff\">Enable this to reset the main application window "
                            + "on the primary window."
                            + "</font>"
                            + "</td>"
                            + "</tr>"
                            + "</table>"
                            + "</html>");
            // The reset boxes always start cleared. A reset happens only when the box is ticked
            // during this opening and confirmed with Save.
            resetMainWindowBox.setSelected(false);
            // The checkbox rows use gridwidth 2 with a WEST anchor, so they all line up at the
            // left edge of column 1 on their odd rows.
            GridBagConstraints resetMainWindowBoxgb = new GridBagConstraints();
            resetMainWindowBoxgb.anchor = GridBagConstraints.WEST;
            resetMainWindowBoxgb.gridwidth = 2;
            resetMainWindowBoxgb.insets = new Insets(0, 5, 0, 5);
            resetMainWindowBoxgb.gridx = 1;
            resetMainWindowBoxgb.gridy = 5;
            contentPanel.add(resetMainWindowBox, resetMainWindowBoxgb);
            
            // Row 7. It is read only at Save. The RESET SETTINGS button does not tick it, because
            // that button's work-directory reset travels through the flag.
            resetWorkDirectoryBox = new JCheckBox("RESET Work Directory to the OS user directory");
            resetWorkDirectoryBox.setFont(AstroPixelProcessor.menuFont);
            resetWorkDirectoryBox.setForeground(new Color(102, 255, 255));
            resetWorkDirectoryBox.setToolTipText("<html>"
                            + "<table cellpadding=\"20\">"
                            + "<tr>"
                            + "<td width=\"400\" bgcolor=\"#404040\">"
                            + "<font color=\"ccffff\">Enable this to reset the "
                            + "<b>Work Directory</b> to the Operating System user directory."
                            + "</font>"
                            + "</td>"
                            + "</tr>"
                            + "</table>"
                            + "</html>");
            resetWorkDirectoryBox.setSelected(false);
            GridBagConstraints resetWorkDirectoryBoxgb = new GridBagConstraints();
            resetWorkDirectoryBoxgb.anchor = GridBagConstraints.WEST;
            resetWorkDirectoryBoxgb.gridwidth = 2;
            resetWorkDirectoryBoxgb.insets = new Insets(0, 5, 0, 5);
            resetWorkDirectoryBoxgb.gridx = 1;
            resetWorkDirectoryBoxgb.gridy = 7;
            contentPanel.add(resetWorkDirectoryBox, resetWorkDirectoryBoxgb);
            
            // The label text is the shared constant, so changing that constant changes this box
            // and the hint produced by both public helpers together.
            continueOnErrorsBox = new JCheckBox(continueOnErrorsCheckboxLabel);
            continueOnErrorsBox.setFont(AstroPixelProcessor.menuFont);
            continueOnErrorsBox.setForeground(new Color(102, 255, 255));
            continueOnErrorsBox.setToolTipText("<html><table cellpadding=\"20\"><tr><td width=\"400\" bgcolor=\"#404040\"><font color=\"ccffff\">"
                    + "Enable this to automatically continue processing, despite errors on some of the light frames, "
                    + "after steps<br>3) ANALYSE STARS, 4) REGISTER or 5) NORMALIZE<br><br>"
                    + "For instance, if you load light frames and would directly go to 6) INTEGRATE and click on <b>integrate</b>, "
                    + "APP would simply continue processing despite possible errors and it would produce an integrated result of your light frames "
                    + "from the frames that actually pass the steps 3), 4) and 5) without errors."
                    + "</font></td></tr></table></html>");
            // Setting boxes start from the current values, so Save without changes writes back the
            // same values.
            continueOnErrorsBox.setSelected(AstroPixelProcessor.continueOnErrors);                 
            GridBagConstraints continueOnErrorsGB = new GridBagConstraints();
            continueOnErrorsGB.anchor = GridBagConstraints.WEST;
            continueOnErrorsGB.gridwidth = 2;
            continueOnErrorsGB.insets = new Insets(0, 5, 0, 5);
            continueOnErrorsGB.gridx = 1;
            continueOnErrorsGB.gridy = 9;
            contentPanel.add(continueOnErrorsBox, continueOnErrorsGB); 
            
            // Row 11. It starts from toolTipsMode, so Save without touching it writes the same
            // tooltip mode back.
            popupMenusBox = new JCheckBox("pop-up menus with instructions");
            popupMenusBox.setFont(AstroPixelProcessor.menuFont);
            popupMenusBox.setSelected(AstroPixelProcessor.toolTipsMode);
            popupMenusBox.setForeground(new Color(102, 255, 255));
            popupMenusBox.setToolTipText("<html>"
                            + "<table cellpadding=\"20\">"
                            + "<tr>"
                            + "<td width=\"400\" bgcolor=\"#404040\">"
                            + "<font color=\"ccffff\">Enabling <b>pop-up menus with instructions</b> "
                            + "will provide you with relevant instructions in pop-up menus when "
                            + "you move your mouse over buttons and other menu or interface items."
                            + "</font>"
                            + "</td>"
                            + "</tr>"
                            + "</table>"
                            + "</html>");
            GridBagConstraints popupMenusBoxgb = new GridBagConstraints();
            popupMenusBoxgb.anchor = GridBagConstraints.WEST;
            popupMenusBoxgb.gridwidth = 2;
            popupMenusBoxgb.insets = new Insets(0, 5, 0, 5);
            popupMenusBoxgb.gridx = 1;
            popupMenusBoxgb.gridy = 11;
            contentPanel.add(popupMenusBox, popupMenusBoxgb);            
            
            // Taken just before the box starts from the same value. Save without touching the box
            // then finds no difference and queues no start or stop task.
            consoleOutputBefore = AstroPixelProcessor.consoleEnabled;
            consoleOutputBox = new JCheckBox("general console output");
            consoleOutputBox.setFont(AstroPixelProcessor.menuFont);
            consoleOutputBox.setSelected(AstroPixelProcessor.consoleEnabled);
            consoleOutputBox.setForeground(new Color(102, 255, 255));
            consoleOutputBox.setToolTipText("<html>"
                    + "<table cellpadding=\"20\">"
                    + "<tr>"
                    + "<td width=\"400\" bgcolor=\"#404040\">"
                    + "<font color=\"ccffff\">Enabling the <b>general console output</b> "
                    + "will provide you with detailed information about what Astro Pixel Processor is doing.<br><br>"
                    + "It can help you to understand issues with your data or help solve bugs in the application.<br><br>"
                    + "Enabling it will not harm application performance."
                    + "</font>"
                    + "</td>"
                    + "</tr>"
                    + "</table>"
                    + "</html>");
            GridBagConstraints consoleOutputgb = new GridBagConstraints();
            consoleOutputgb.anchor = GridBagConstraints.WEST;
            consoleOutputgb.gridwidth = 2;
            consoleOutputgb.insets = new Insets(0, 5, 0, 5);
            consoleOutputgb.gridx = 1;
            consoleOutputgb.gridy = 13;
            contentPanel.add(consoleOutputBox, consoleOutputgb);
            
            // Snapshot of the window choice, taken just before the box is set from the same field,
            // so both start equal.
            consoleWindowBefore = AstroPixelProcessor.consoleDetached;
            consoleWindowBox = new JCheckBox("general console output in separate window");
            consoleWindowBox.setFont(AstroPixelProcessor.menuFont);
            consoleWindowBox.setForeground(new Color(102, 255, 255));
            consoleWindowBox.setToolTipText("<html>"
                    + "<table cellpadding=\"20\">"
                    + "<tr>"
                    + "<td width=\"400\" bgcolor=\"#404040\">"
                    + "<font color=\"ccffff\">Enable this if you want the general console output to show in it's "
                    + "own window with the ability to <b>save the output to log files</b>.<br><br>Disable this to have the general console "
                    + "output in a tab of the main window <b>without logging options</b>.<br><br>"
                    + "</font>"
                    + "</td>"
                    + "</tr>"
                    + "</table>"
                    + "</html>");            
            consoleWindowBox.setSelected(AstroPixelProcessor.consoleDetached);
            // Row 15, the console window box directly under the console output row.
            GridBagConstraints consoleWindowboxgb = new GridBagConstraints();
            consoleWindowboxgb.anchor = GridBagConstraints.WEST;
            consoleWindowboxgb.gridwidth = 2;
            consoleWindowboxgb.insets = new Insets(0, 5, 0, 5);
            consoleWindowboxgb.gridx = 1;
            consoleWindowboxgb.gridy = 15;
            contentPanel.add(consoleWindowBox, consoleWindowboxgb);
            
            // Row 17. It starts from soundOnCompletionMode, and its listener is attached further
            // down once the tune combo exists.
            soundBox = new JCheckBox("sound/tune on process completion");
            soundBox.setFont(AstroPixelProcessor.menuFont);
            soundBox.setSelected(AstroPixelProcessor.soundOnCompletionMode);
            soundBox.setForeground(new Color(102, 255, 255));
            soundBox.setToolTipText("<html>"
                            + "<table cellpadding=\"20\">"
                            + "<tr>"
                            + "<td width=\"400\" bgcolor=\"#404040\">"
                            + "<font color=\"ccffff\">Enabling <b>sound/tune on process completion</b> "
                            + "has the effect that Astro Pixel Processor will play a sound/tune of "
                            + "your choice when a long running task finishes and the application needs "
                            + "your input again.<br><br>"
                            + " Select the sound/tune of your choice from the sound/tune options."
                            + "</font>"
                            + "</td>"
                            + "</tr>"
                            + "</table>"
                            + "</html>");
            GridBagConstraints soundgb = new GridBagConstraints();
            soundgb.anchor = GridBagConstraints.WEST;
            soundgb.gridwidth = 2;
            soundgb.insets = new Insets(0, 5, 0, 5);
            soundgb.gridx = 1;
            soundgb.gridy = 17;
            contentPanel.add(soundBox, soundgb);            
            
            // Sits in column 1 of row 19 and is anchored EAST, so the text ends right next to the
            // combo in column 2.
            JLabel tuneLabel = new JLabel("sound/tune :");
            tuneLabel.setFont(AstroPixelProcessor.menuFont);
            tuneLabel.setForeground(new Color(102, 255, 255));
            GridBagConstraints tuneLabelgb = new GridBagConstraints();
            tuneLabelgb.anchor = GridBagConstraints.EAST;
            tuneLabelgb.gridwidth = 1;
            tuneLabelgb.insets = new Insets(0, 5, 0, 5);
            tuneLabelgb.gridx = 1;
            tuneLabelgb.gridy = 19;
            contentPanel.add(tuneLabel, tuneLabelgb);            
            
            // tuneNames supplies both the combo items and the names stored in completionTune.
            tuneCombo = new JComboBox(PreferenceSaver.tuneNames);
            // Example: with tuneNames {"Bell", "Gong", "Chime"} and soundName "Gong", the loop
            // stops at i = 1. With soundName null or "Harp", no equals call matches and 0 remains.
            int defaultTuneIndex = 0;
            // Falls back to index 0 when the saved tune name is not in the list. An empty
            // tuneNames array would make setSelectedIndex(0) throw IllegalArgumentException.
            for (int i = 0; i < PreferenceSaver.tuneNames.length; i++) {
                // equals is called on each list entry, so entries must be non-null. soundName may
                // be null, because equals(null) only returns false.
                if (PreferenceSaver.tuneNames[i].equals(AstroPixelProcessor.soundName)) {
                    defaultTuneIndex = i;
                    break;
                }
            }
            tuneCombo.setSelectedIndex(defaultTuneIndex);
            tuneCombo.setFont(AstroPixelProcessor.menuFont);
            tuneCombo.setToolTipText("<html>"
                            + "<table cellpadding=\"20\">"
                            + "<tr>"
                            + "<td width=\"400\" bgcolor=\"#404040\">"
                            + "<font color=\"ccffff\">Enabling <b>sound on process completion</b> "
                            + "has the effect that Astro Pixel Processor will play a tune of "
                            + "your choice when a long running task finishes and the application needs "
                            + "your input again.<br><br>"
                            + " Select the tune of your choice from the tune options."
                            + "</font>"
                            + "</td>"
                            + "</tr>"
                            + "</table>"
                            + "</html>");            
            // Column 2 of row 19. fill BOTH stretches the combo across that column, whose width is
            // at least 250 pixels.
            GridBagConstraints tunengb = new GridBagConstraints();
            tunengb.fill = GridBagConstraints.BOTH;
            tunengb.anchor = GridBagConstraints.CENTER;
            tunengb.gridwidth = 1;
            tunengb.insets = new Insets(0, 5, 0, 5);
            tunengb.gridx = 2;
            tunengb.gridy = 19;
            contentPanel.add(tuneCombo, tunengb);            
            
            // The combo is enabled only while sound is on. Switching sound off also cancels a
            // preview that is still playing and drops the reference.
            soundBox.addActionListener(e1 -> {
                // Runs only on action events, meaning user clicks or doClick. setSelected calls
                // elsewhere in this class change the box without reaching this listener.
                if (soundBox.isSelected()) {     
                    tuneCombo.setEnabled(true);
                }
                else {
                    // tuneWorker is a field of this dialog instance, captured by both listeners,
                    // so the sound box and the tune combo see the same preview.
                    if (tuneWorker != null) {
                    // stop the previous tune worker
                    
                        if (!tuneWorker.isDone()) {
                            // A preview that has already finished is simply dropped. Only one
                            // still running is cancelled.
                            tuneWorker.cancel(true);
                        }
                        
                        tuneWorker = null;
                    }                    
                    // Disabled after any preview is stopped, so no new selection can start one
                    // while sound is off.
                    tuneCombo.setEnabled(false);
                }
            });
            // Initial enabled state follows the sound box, because its listener only reacts to
            // later clicks.
            tuneCombo.setEnabled(soundBox.isSelected());         
            // Registered after the initial selection, so opening the dialog plays nothing. Every
            // later selection, including programmatic ones, cancels a running preview and starts a
            // new one.
            tuneCombo.addActionListener(e1 -> {
                // Same stop step as in the sound box listener, so at most one preview is kept
                // between the two listeners.
                if (tuneWorker != null) {
                // stop the previous tune worker
                
                    if (!tuneWorker.isDone()) {
                        tuneWorker.cancel(true);
                    }
                    
                    tuneWorker = null;
                }
            
                // The raw combo returns the item as Object, hence the cast. The selected name is
                // handed to a new player on every selection.
                tuneWorker = new SoundPlayer((String) tuneCombo.getItemAt(tuneCombo.getSelectedIndex()));
                // Starts the preview. The new player is stored first, so the next selection or
                // unticking the sound box can stop it.
                tuneWorker.execute();
            });
            
            // Snapshot of the viewer placement, taken just before the box is set from the same
            // field.
            imageViewerWindowBefore = AstroPixelProcessor.imageViewerDetached;
            imageViewerWindowBox = new JCheckBox("image viewer in separate window");
            imageViewerWindowBox.setFont(AstroPixelProcessor.menuFont);
            imageViewerWindowBox.setForeground(new Color(102, 255, 255));
            imageViewerWindowBox.setToolTipText("<html>"
                            + "<table cellpadding=\"20\">"
                            + "<tr>"
                            + "<td width=\"400\" bgcolor=\"#404040\">"
                            + "<font color=\"ccffff\">Enable this if you want the image viewer "
                            + "panel to show in its own window.<br><br>"
                            + "Disable this to have the image viewer panel in the middle of the main window.<br><br>"
                            + "<b>Please note</b>: for the OpenGL image viewer, depending on the hardware, operating "
                            + "system and graphical drivers, performance can be significantly better when the image "
                            + "viewer has its own window."
                            + "</font>"
                            + "</td>"
                            + "</tr>"
                            + "</table>"
                            + "</html>");            
            imageViewerWindowBox.setSelected(AstroPixelProcessor.imageViewerDetached);
            GridBagConstraints imageViewerWindowboxgb = new GridBagConstraints();
            imageViewerWindowboxgb.anchor = GridBagConstraints.WEST;
            imageViewerWindowboxgb.gridwidth = 2;
            // Top and bottom insets of 5, where other rows use 0, add extra space above and below
            // this row.
            imageViewerWindowboxgb.insets = new Insets(5, 5, 5, 5);
            imageViewerWindowboxgb.gridx = 1;
            imageViewerWindowboxgb.gridy = 21;
            contentPanel.add(imageViewerWindowBox, imageViewerWindowboxgb);
            
            // Frame-list snapshot, later passed to applySettingsWithModes as the previous frame
            // list placement.
            frameListWindowBefore = AstroPixelProcessor.frameListDetached;
            frameListWindowBox = new JCheckBox("frame list in separate window");
            frameListWindowBox.setFont(AstroPixelProcessor.menuFont);
            frameListWindowBox.setForeground(new Color(102, 255, 255));
            frameListWindowBox.setToolTipText("<html>"
                    + "<table cellpadding=\"20\">"
                    + "<tr>"
                    + "<td width=\"400\" bgcolor=\"#404040\">"
                    + "<font color=\"ccffff\">Enable this if you want the frame list "
                    + "panel to show in its own window.<br><br>"
                    + "Disable this to have the frame list panel at the bottom of the main window."
                    + "</font>"
                    + "</td>"
                    + "</tr>"
                    + "</table>"
                    + "</html>");
            frameListWindowBox.setSelected(AstroPixelProcessor.frameListDetached);
            // Row 23, just below the image viewer row.
            GridBagConstraints framelistgb = new GridBagConstraints();
            framelistgb.anchor = GridBagConstraints.WEST;
            framelistgb.gridwidth = 2;
            framelistgb.insets = new Insets(0, 5, 0, 5);
            framelistgb.gridx = 1;
            framelistgb.gridy = 23;
            contentPanel.add(frameListWindowBox, framelistgb);            
            
            // Row 25. It is built cleared like the other reset boxes, so the column order reset
            // happens only when ticked in this opening.
            resetColumnOrderBox = new JCheckBox("RESET frame list column order");
            resetColumnOrderBox.setFont(AstroPixelProcessor.menuFont);
            resetColumnOrderBox.setForeground(new Color(102, 255, 255));
            resetColumnOrderBox.setToolTipText("<html>"
                            + "<table cellpadding=\"20\">"
                            + "<tr>"
                            + "<td width=\"400\" bgcolor=\"#404040\">"
                            + "<font color=\"ccffff\">Enable this and click on <b>Save</b> if "
                            + "you want to reset the frame list column order to it's defaults."
                            + "</font>"
                            + "</td>"
                            + "</tr>"
                            + "</table>"
                            + "</html>");            
            resetColumnOrderBox.setSelected(false);
            GridBagConstraints resetColumnOrderBoxgb = new GridBagConstraints();
            resetColumnOrderBoxgb.anchor = GridBagConstraints.WEST;
            resetColumnOrderBoxgb.gridwidth = 2;
            resetColumnOrderBoxgb.insets = new Insets(0, 5, 0, 5);
            resetColumnOrderBoxgb.gridx = 1;
            resetColumnOrderBoxgb.gridy = 25;
            contentPanel.add(resetColumnOrderBox, resetColumnOrderBoxgb);  
            
            // Row 27, column 1. The label and the chart type combo carry the same tooltip text.
            JLabel chartTypeLabel = new JLabel("analytical chart type :");
            chartTypeLabel.setFont(AstroPixelProcessor.menuFont);
            chartTypeLabel.setForeground(new Color(102, 255, 255));
            chartTypeLabel.setToolTipText("<html>"
                            + "<table cellpadding=\"20\">"
                            + "<tr>"
                            + "<td width=\"400\" bgcolor=\"#404040\">"
                            + "<font color=\"ccffff\">Choose the type of analytical chart that "
                            + "shows the measured metrics like FHWM, sky background and Signal to "
                            + "Noise Ratio from your light frames."
                            + "</font>"
                            + "</td>"
                            + "</tr>"
                            + "</table>"
                            + "</html>");
            GridBagConstraints chartTypeLabelgb = new GridBagConstraints();
            chartTypeLabelgb.anchor = GridBagConstraints.EAST;
            chartTypeLabelgb.gridwidth = 1;
            chartTypeLabelgb.insets = new Insets(0, 5, 0, 5);
            chartTypeLabelgb.gridx = 1;
            chartTypeLabelgb.gridy = 27;
            contentPanel.add(chartTypeLabel, chartTypeLabelgb);            
            
            // Raw combo over the chart type names. The selected string itself is what
            // applySettings stores, not its index.
            chartTypeCombo = new JComboBox(ResultsGraphDialog.CHART_TYPES);
            // Index 0 is the fallback when the stored chart type is null or not in CHART_TYPES.
            int defaultChartTypeIndex = 0;
            // Same lookup and index-0 fallback for the saved chart type.
            for (int i = 0; i < ResultsGraphDialog.CHART_TYPES.length; i++) {
                // analyticalChartType may be null. equals then returns false, and index 0 stays
                // selected.
                if (ResultsGraphDialog.CHART_TYPES[i].equals(AstroPixelProcessor.analyticalChartType)) {
                    defaultChartTypeIndex = i;
                    break;
                }
            }
            chartTypeCombo.setSelectedIndex(defaultChartTypeIndex);
            chartTypeCombo.setFont(AstroPixelProcessor.menuFont);
            chartTypeCombo.setToolTipText("<html>"
                            + "<table cellpadding=\"20\">"
                            + "<tr>"
                            + "<td width=\"400\" bgcolor=\"#404040\">"
                            + "<font color=\"ccffff\">Choose the type of analytical chart that "
                            + "shows the measured metrics like FHWM, sky background and Signal to "
                            + "Noise Ratio from your light frames."
                            + "</font>"
                            + "</td>"
                            + "</tr>"
                            + "</table>"
                            + "</html>");            
            // Column 2 of row 27, with the same fill as the tune combo, so the two combos line up.
            GridBagConstraints chartTypengb = new GridBagConstraints();
            chartTypengb.fill = GridBagConstraints.BOTH;
            chartTypengb.anchor = GridBagConstraints.CENTER;
            chartTypengb.gridwidth = 1;
            chartTypengb.insets = new Insets(0, 5, 0, 5);
            chartTypengb.gridx = 2;
            chartTypengb.gridy = 27;
            contentPanel.add(chartTypeCombo, chartTypengb);            
            
            // Row 29, the first of three full-width reset buttons.
            JButton resetSettingsButton = new JButton("RESET SETTINGS");
            resetSettingsButton.setFont(AstroPixelProcessor.menuFont);
            resetSettingsButton.setForeground(new Color(204, 255, 255));
            resetSettingsButton.setBackground(Color.DARK_GRAY);
            resetSettingsButton.setToolTipText("<html>"
                            + "<table cellpadding=\"20\">"
                            + "<tr>"
                            + "<td width=\"400\" bgcolor=\"#404040\">"
                            + "<font color=\"ccffff\">This RESET button will reset the following to it's defaults:<br><br>"
                            + " - the main application window will be reset on the primary monitor<br><br>"
                            + " - the Work Directory will be reset to the OS User directory<br><br>"
                            + " - continue on errors will be disabled<br><br>"
                            + " - pop-up menus with instructions will be enabled<br><br>"
                            + " - the general console output will be enabled with it's own window<br><br>"
                            + " - sound/tune on process completion will be enabled with the sound/tune: Gong<br><br>"
                            + " - the image viewer panel will be in the middle of the main window<br><br>"
                            + " - the frame list panel will be at the bottom of the main window and will have the default column order<br><br>"
                            + " - the analytical chart will be a line chart instead of a scatterplot<br><br>"
                            + "Click this button to restore these settings to it's defaults.</font>"
                            + "</td>"
                            + "</tr>"
                            + "</table>"
                            + "</html>");
            // The lambda below checks this exact string before asking for confirmation.
            resetSettingsButton.setActionCommand("reset settings defaults");
            resetSettingsButton.addActionListener(e1 -> {
                // Must match the command set on the button above. Change both together.
                if (e1.getActionCommand().equals("reset settings defaults")) {
                    // A new dialog is built on each click. The listed items describe what
                    // resetSettings and applySettings change together.
                    MessageDialog dia = new MessageDialog("RESET SETTINGS", 
                            "\n Resetting the settings to defaults...\n"
                                    + "\n - the main application window will be reset on the primary monitor"
                                    + "\n - the Work Directory will be reset to the OS User directory"
                                    + "\n - continue on errors will be disabled"
                                    + "\n - pop-up menus with instructions will be enabled"
                                    + "\n - the general console output will be enabled with it's own window" 
                                    + "\n - sound/tune on process completion will be enabled with the sound/tune: Gong"
                                    + "\n - the image viewer panel will be in the middle of the main window"
                                    + "\n - the frame list panel will be at the bottom of the main window and will have the default column order"
                                    + "\n - the analytical chart will be a line chart instead of a scatterplot"
                                    + "\n"
                                    + "\n Are you sure that you want to reset the settings?\n"
                            );
                    // Only a return value of 0 goes ahead. Any other answer leaves every widget
                    // and setting as it was.
                    if (dia.showConfirm() == 0) {
                        // The reset runs later on the event thread and saves right away through
                        // applySettings. Cancel on the dialog afterwards does not undo it.
                        // applySettings also saves every other setting exactly as the dialog
                        // currently shows it.
                        SwingUtilities.invokeLater(() -> {
                            // Runs first, so applySettings then finds the default widget values
                            // and the raised resetWorkDirectory flag.
                            resetSettings();
                            // applySettings refreshes the "before" snapshots and clears the reset
                            // flag, so a later Save compares against the state just applied.
                            applySettings();
                        });
                    }
                }
            });            
            // Row 29, filling both middle columns.
            GridBagConstraints resetSettingsgb = new GridBagConstraints();
            resetSettingsgb.anchor = GridBagConstraints.CENTER;
            resetSettingsgb.fill = GridBagConstraints.BOTH;
            resetSettingsgb.gridwidth = 2;
            resetSettingsgb.insets = new Insets(0, 5, 0, 5);
            resetSettingsgb.gridx = 1;
            resetSettingsgb.gridy = 29;
            contentPanel.add(resetSettingsButton, resetSettingsgb);            
            
            // Row 31. It resets the processing menus in the main window, not the settings rows in
            // this dialog.
            JButton resetAllMenusButton = new JButton("RESET ALL MENUS from 0) RAW/FITS to 6) INTEGRATE");
            resetAllMenusButton.setFont(AstroPixelProcessor.menuFont);
            resetAllMenusButton.setForeground(new Color(204, 255, 255));
            resetAllMenusButton.setBackground(Color.DARK_GRAY);
            resetAllMenusButton.setToolTipText("<html>"
                            + "<table cellpadding=\"20\">"
                            + "<tr>"
                            + "<td width=\"400\" bgcolor=\"#404040\">"
                            + "<font color=\"ccffff\">This RESET button will reset all the menus "
                            + "from 0) RAW/FITS to 6) INTEGRATE to their defaults."
                            + "</font>"
                            + "</td>"
                            + "</tr>"
                            + "</table>"
                            + "</html>");
            resetAllMenusButton.setActionCommand("reset to tab defaults");
            resetAllMenusButton.addActionListener(e1 -> {
                // Same command check pattern as the other reset buttons. The string must match the
                // one set on this button.
                if (e1.getActionCommand().equals("reset to tab defaults")) {
                    MessageDialog dia = new MessageDialog("RESET ALL MENUS from 0) RAW/FITS to 6) INTEGRATE",
                            "\n Resetting all the menus from 0) RAW/FITS to 6) INTEGRATE to defaults...\n"
                                    + "\n Are you sure that you want to reset the menus?\n"
                            );
                    // Same return value test as the other reset buttons. Declining leaves the
                    // menus untouched.
                    if (dia.showConfirm() == 0) {
                        // resetAllMenus touches only the processing menus. applySettings then
                        // saves the dialog's settings as they stand, including edits not yet
                        // confirmed with Save.
                        SwingUtilities.invokeLater(() -> {
                            // Changes widgets owned by the main window. None of this dialog's
                            // settings boxes are touched by this call.
                            resetAllMenus();
                            // Runs right after, so soundName is taken from the current combo
                            // selection before the replay below looks it up.
                            applySettings();
                
                            // Skipped when sound is off, so a disabled sound setting plays nothing
                            // after the menu reset.
                            if (soundBox.isSelected()) {
                                // Same name lookup as when the dialog opens, now against the
                                // soundName that applySettings has just stored.
                                int index = 0;
                                for (int i = 0; i < PreferenceSaver.tuneNames.length; i++) {
                                    if (PreferenceSaver.tuneNames[i].equals(AstroPixelProcessor.soundName)) {
                                        index = i;
                                        break;
                                    }
                                }
                                // Reselecting fires the combo listener and plays the tune.
                                // completionTune was just taken from this combo by applySettings,
                                // so the index normally stays the same. An unknown name falls back
                                // to index 0.
                                tuneCombo.setSelectedIndex(index);
                            }
                        });
                    }
                }
            });            
            // Row 31, filling both middle columns like the other reset buttons.
            GridBagConstraints resetAllMenusgb = new GridBagConstraints();
            resetAllMenusgb.anchor = GridBagConstraints.CENTER;
            resetAllMenusgb.fill = GridBagConstraints.BOTH;
            resetAllMenusgb.gridwidth = 2;
            resetAllMenusgb.insets = new Insets(0, 5, 0, 5);
            resetAllMenusgb.gridx = 1;
            resetAllMenusgb.gridy = 31;
            contentPanel.add(resetAllMenusButton, resetAllMenusgb);                
            
            // Row 33 is the last widget row. Row 34, 20 pixels high, is the trailing spacer below
            // it.
            JButton resetAllButton = new JButton("RESET SETTINGS and ALL MENUS from 0) RAW/FITS to 6) INTEGRATE");
            resetAllButton.setFont(AstroPixelProcessor.menuFont);
            resetAllButton.setForeground(new Color(204, 255, 255));
            resetAllButton.setBackground(Color.DARK_GRAY);
            resetAllButton.setToolTipText("<html>"
                            + "<table cellpadding=\"20\">"
                            + "<tr>"
                            + "<td width=\"400\" bgcolor=\"#404040\">"
                            + "<font color=\"ccffff\">This RESET button will reset the following to it's defaults:<br><br>"
                            + " - all the menus from 0) RAW/FITS to 6) INTEGRATE<br><br>"
                            + " - the main application window will be reset on the primary monitor<br><br>"
                            + " - the Work Directory will be reset to the OS User directory<br><br>"
                            + " - continue on errors will be disabled<br><br>"
                            + " - pop-up menus with instructions will be enabled<br><br>"
                            + " - the general console output will be enabled with it's own window<br><br>"
                            + " - sound/tune on process completion will be enabled with the sound/tune: Gong<br><br>"
                            + " - the image viewer panel will be in the middle of the main window<br><br>"
                            + " - the frame list panel will be at the bottom of the main window and will have the default column order<br><br>"
                            + " - the analytical chart will be a line chart instead of a scatterplot<br><br>"
                            + "Click this button to restore these settings to it's defaults.</font>"
                            + "</td>"
                            + "</tr>"
                            + "</table>"
                            + "</html>");
            resetAllButton.setActionCommand("reset all to defaults");
            resetAllButton.addActionListener(e1 -> {
                // Same command check as the other reset buttons, against the string set just
                // above.
                if (e1.getActionCommand().equals("reset all to defaults")) {
                    MessageDialog dia = new MessageDialog("RESET SETTINGS and ALL MENUS from 0) RAW/FITS to 6) INTEGRATE",
                            "\n Resetting the settings to defaults...\n"
                                    + "\n - the main application window will be reset on the primary monitor"
                                    + "\n - the Work Directory will be reset to the OS User directory"
                                    + "\n - continue on errors will be disabled"
                                    + "\n - pop-up menus with instructions will be enabled"
                                    + "\n - the general console output will be enabled with it's own window" 
                                    + "\n - sound/tune on process completion will be enabled with the sound/tune: Gong"
                                    + "\n - the image viewer panel will be in the middle of the main window"
                                    + "\n - the frame list panel will be at the bottom of the main window and will have the default column order"
                                    + "\n - the analytical chart will be a line chart instead of a scatterplot"
                                    + "\n"
                                    + "\n And resetting all the menus from 0) RAW/FITS to 6) INTEGRATE to defaults..."                                    
                                    + "\n"
                                    + "\n Are you sure that you want to reset the settings and all the menus?\n"
                            );
                    // Same return value test. Declining leaves both the settings widgets and the
                    // menus untouched.
                    if (dia.showConfirm() == 0) {
                        // Queued, so it runs after this click has been handled. The modal dialog
                        // keeps dispatching events while it is open, so this still runs then.
                        SwingUtilities.invokeLater(() -> {
                            // Settings widgets first, then the processing menus, then a single
                            // apply that saves both.
                            resetSettings();
                            resetAllMenus();
                            applySettings();
                        });
                    }
                }
            });            
            // Row 33, filling both middle columns.
            GridBagConstraints resetAllgb = new GridBagConstraints();
            resetAllgb.anchor = GridBagConstraints.CENTER;
            resetAllgb.fill = GridBagConstraints.BOTH;
            resetAllgb.gridwidth = 2;
            resetAllgb.insets = new Insets(0, 5, 0, 5);
            resetAllgb.gridx = 1;
            resetAllgb.gridy = 33;
            contentPanel.add(resetAllButton, resetAllgb);
            
            
            // start scrollpane
            JPanel miniGUI = new JPanel();
            // Same dark background as the grid panel, so any area around the scroll pane matches.
            miniGUI.setBackground(Color.DARK_GRAY);
            // The option pane lays out around this 800 by 600 preferred size, and the scroll pane
            // shows bars when the grid needs more room.
            miniGUI.setPreferredSize(new Dimension(800, 600));
            miniGUI.setLayout(new BorderLayout());

            // Both bars appear only as needed, so a grid that fits in 800 by 600 shows no scroll
            // bars.
            JScrollPane settingsScrollPane = new JScrollPane();
            settingsScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            settingsScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
            // Steps of 16 pixels per arrow click or wheel unit, in both directions.
            settingsScrollPane.getVerticalScrollBar().setUnitIncrement(16);
            settingsScrollPane.getHorizontalScrollBar().setUnitIncrement(16);
            // Fills the viewport area outside the grid with the same dark colour.
            settingsScrollPane.getViewport().setBackground(Color.DARK_GRAY);        

            // The grid panel becomes the scrolled view, and the scroll pane fills the centre of
            // the wrapper.
            settingsScrollPane.setViewportView(contentPanel);
            miniGUI.add(settingsScrollPane, BorderLayout.CENTER);

            // Queued before the modal dialog blocks. It runs once the dialog is showing and the
            // panel sits inside the scroll pane.
            SwingUtilities.invokeLater(new SettingsScrollInitializer(this, contentPanel, settingsScrollPane));                  

            // Dialog title. The grid's own title label is a separate widget inside the panel.
            String title = "Astro Pixel Processor LICENSE & SETTINGS";
            // The OK button text is a global UIManager default, so it changes every option pane
            // while this one is open. showConfirmDialog blocks until the dialog closes, and the
            // default is restored right after.
            UIManager.put("OptionPane.okButtonText", "Save");
            // Message type 3 is JOptionPane.QUESTION_MESSAGE. Only OK, labelled Save, applies and
            // saves. Cancel or closing the window leaves settings unchanged, except for resets
            // already applied by the reset buttons.
            int selectedOption = JOptionPane.showConfirmDialog(AstroPixelProcessor.mainFrame, miniGUI, title, JOptionPane.OK_CANCEL_OPTION, 3, AstroPixelProcessor.dialogIcon);

            // Only the Save button gives OK_OPTION. Cancel and closing the window skip
            // applySettings.
            if (selectedOption == JOptionPane.OK_OPTION) {
                applySettings();                    
            }
            // Runs for every outcome of the dialog and puts the text back to "Ok" for later option
            // panes.
            UIManager.put("OptionPane.okButtonText", "Ok");
        }
    }
    
    /**
     * Copies every widget of the current dialog into the application's static settings and
     * persists each one. It switches the console and rearranges panels only where a compare with
     * the before snapshots finds a change. It is called on Save and by all three reset buttons,
     * and it reads the static widget fields directly, so a dialog must have been built first.
     */
    private static void applySettings() {
        // Becomes true for any change that needs the window layout reapplied, so one
        // applySettingsWithModes call at the end covers them all.
        boolean frameListAdded = false;
        
        AstroPixelProcessor.toolTipsMode = popupMenusBox.isSelected();
        // The instructions are tooltips, so turning pop-ups off disables the shared ToolTipManager
        // for the whole application, not just this dialog.
        ToolTipManager.sharedInstance().setEnabled(AstroPixelProcessor.toolTipsMode);            
        // The save calls take no argument, so each setting field is assigned just before its own
        // save call.
        PreferenceSaver.saveToolTipMode();
        
        // Copied from the box and saved at once. Nothing else here depends on it.
        AstroPixelProcessor.continueOnErrors = continueOnErrorsBox.isSelected();
        PreferenceSaver.saveContinueOnErrorsMode();            
        
        // Assigned before the comparison below, which reads consoleDetached.
        AstroPixelProcessor.consoleDetached = consoleWindowBox.isSelected();
        // The console change is decided against the snapshot taken when the dialog opened. If the
        // output setting is unchanged and only the window choice changed, a running console is
        // moved between its own window and the main window tab, while a disabled console only has
        // its window setting updated. If the output setting itself changed, the console is started
        // or stopped, and the window choice goes along with that.
        if (consoleOutputBefore == consoleOutputBox.isSelected()) {
            // Example: output on at opening and still on, window box clear at opening and ticked
            // now. The output values match, the window differs and output was on, so
            // WorkspaceSwitchTask is queued.
            if (consoleWindowBefore != AstroPixelProcessor.consoleDetached) {
                // Chooses by the old output state, which here equals the new one, because only the
                // window choice changed.
                if (consoleOutputBefore) {
                    // These runnables are queued, not run here. When this method runs on the event
                    // thread they execute after it returns, so they see consoleOutputEnabled and
                    // consoleInSeparateWindow as assigned further down in this method.
                    SwingUtilities.invokeLater(new WorkspaceSwitchTask());
                }
                else {
                    // Output was off and stays off, so nothing is showing. Only the window setting
                    // has to be carried over.
                    SwingUtilities.invokeLater(new DetachWorkspaceTask());
                }
            }
        }
        else {
            // The output setting changed. Its new value chooses between starting and stopping the
            // console, whatever the window choice.
            if (consoleOutputBox.isSelected()) {
                // console output now enabled
                SwingUtilities.invokeLater(new ResetWorkspaceTask());
            }
            else {
                // Console output switched off. The close task is queued like the others, after the
                // fields below are assigned.
                SwingUtilities.invokeLater(new CloseWorkspaceTask());
            }
        }
        // Assigned after the console runnables are queued. See the ordering note above.
        AstroPixelProcessor.consoleEnabled = consoleOutputBox.isSelected();       
        // Both console values are persisted whether or not a console task was queued.
        PreferenceSaver.saveConsoleMode();
        PreferenceSaver.saveConsoleDetachedState();        
        
        // Saved even when the box is unchanged, like every other setting here.
        AstroPixelProcessor.soundOnCompletionMode = soundBox.isSelected();
        PreferenceSaver.saveSoundOnCompletionMode();
        // Saved by name, not by index. A reordered tune list still maps back, and an unknown name
        // falls back to the first tune when the dialog next opens.
        AstroPixelProcessor.soundName = (String) tuneCombo.getItemAt(tuneCombo.getSelectedIndex());
        // Saves the tune name just taken from the combo. An unknown stored name falls back to
        // index 0 at the next opening.
        PreferenceSaver.saveSoundOnCompletionTune();
            
        // Assigned before applySettingsWithModes reads it at the end of this method.
        AstroPixelProcessor.frameListDetached = frameListWindowBox.isSelected();
        // The placement is saved before the comparison below, which decides only whether the
        // layout work runs.
        PreferenceSaver.saveDetachFrameListMode();
        // Example: embedded at opening (false) and ticked now (true). The divider is stored if the
        // list was not collapsed, and the layout is reapplied at the end.
        if (frameListWindowBefore != frameListWindowBox.isSelected()) {
            // The frame list divider is saved for the same reason, only when the list was embedded
            // and not collapsed, and before the layout is rebuilt. A collapsed list keeps its
            // earlier stored divider position.
            if (!frameListWindowBefore && !AstroPixelProcessor.frameListCollapsed) {
                // Read from the main split pane while the frame list still sits in it. After
                // applySettingsWithModes this reading would no longer hold.
                AstroPixelProcessor.topBottomSplitLocation = AstroPixelProcessor.mainSplitPane.getDividerLocation();
                PreferenceSaver.saveTopBottomSplitLocation();
            }
            
            // frameListAdded only means the window layout must be reapplied at the end. It is also
            // set for an image viewer move, a work directory reset by the flag and a main window
            // reset.
            frameListAdded = true;
        }
        
        // Copied and saved before the comparison, like the frame list placement.
        AstroPixelProcessor.imageViewerDetached = imageViewerWindowBox.isSelected();
        PreferenceSaver.saveDetachImageViewerMode();
        // Any change of viewer placement forces the layout to be reapplied. Capturing geometry
        // depends on the direction of the move.
        if (imageViewerWindowBefore != imageViewerWindowBox.isSelected()) {
            // Geometry is captured only when the viewer leaves the main window, while the split
            // pane still holds the embedded layout. It has to be read before applySettingsWithModes
            // rearranges the panels.
            if (!imageViewerWindowBefore) {
                // Width and divider location are read first, so the ratio below uses values from
                // the same moment.
                AstroPixelProcessor.imageSplitPaneWidth = AstroPixelProcessor.imageSplitPane.getWidth();
                AstroPixelProcessor.imageSplitDividerPosition = AstroPixelProcessor.imageSplitPane.getDividerLocation();
                // Divider position as a fraction of the usable width, which is the pane width
                // minus the divider itself. Example: width 1000, divider size 10 and location 594
                // give 594 / 990 = 0.6. The division is done in double, so a width equal to the
                // divider size gives infinity or NaN instead of an exception.
                AstroPixelProcessor.imageViewerSplitRatio = (double) AstroPixelProcessor.imageSplitDividerPosition / (double) (AstroPixelProcessor.imageSplitPaneWidth - AstroPixelProcessor.imageSplitPane.getDividerSize());
                // Saved at once, so the stored ratio matches the layout the viewer is leaving.
                PreferenceSaver.saveImageViewerSplitRatio();
            }

            frameListAdded = true;
        }        

        // Applied only when ticked at this Save. The flag path further down makes the same call.
        if (resetColumnOrderBox.isSelected()) {
            PreferenceSaver.resetImageData();
        }
        
        // The ticked box resets only the work directory. The flag path below also resets the
        // column order and the stored layout.
        if (resetWorkDirectoryBox.isSelected()) {
            // reset work directory to OS user directory
            MainWindow.workDirectory = PreferenceSaver.userDataDirectory = new File(PreferenceSaver.defaultWorkingDir);                        
            // MainWindow.workDirectory and userDataDirectory both get the same File first, so
            // applyWorkDirectory finds the new directory already set.
            MainWindow.applyWorkDirectory();
        }        
        
        // Stored by name, like the tune, and matched back by name when the dialog opens.
        AstroPixelProcessor.analyticalChartType = (String) chartTypeCombo.getItemAt(chartTypeCombo.getSelectedIndex());
        // Saved on every apply, reset or not, since resetSettings leaves the chart combo as it is.
        PreferenceSaver.saveAnalyticalChartType();
        
        // Set only by resetSettings, and cleared when the dialog opens and at the end of this
        // method, so a later Save in the same dialog does not repeat this reset.
        if (resetWorkDirectory) {
            // reset work directory to OS user directory
            MainWindow.workDirectory = PreferenceSaver.userDataDirectory = new File(PreferenceSaver.defaultWorkingDir);                        
            // Same assignment and apply as the box path above, so both reset routes put the work
            // directory in the same place.
            MainWindow.applyWorkDirectory();     
            
            frameListAdded = true;
            
            PreferenceSaver.resetImageData();
            PreferenceSaver.resetDirectoryState();                        
        }
        
        // Resetting the main window has no separate step here. It only forces the layout to be
        // reapplied.
        if (resetMainWindowBox.isSelected()) {
            // Forces only the layout reapply. The work directory, column order and placements are
            // left as set above.
            frameListAdded = true;
        }
        
        
        // Passes both the new and the previous placements, so applySettingsWithModes can tell which
        // panels moved.
        if (frameListAdded) {
            // Runs at most once per apply, after all placement fields, the saved split values and
            // any work directory change are in place.
            PreferenceSaver.applySettingsWithModes(AstroPixelProcessor.frameListDetached, AstroPixelProcessor.imageViewerDetached, frameListWindowBefore, imageViewerWindowBefore);
        }
        
        // Example: a Save that detached the frame list leaves frameListWindowBefore true. A second
        // Save with the box unchanged then finds no difference and skips the layout work.
        consoleOutputBefore = AstroPixelProcessor.consoleEnabled;
        consoleWindowBefore = AstroPixelProcessor.consoleDetached;
        frameListWindowBefore = AstroPixelProcessor.frameListDetached;
        imageViewerWindowBefore = AstroPixelProcessor.imageViewerDetached;
        resetWorkDirectory = false;
    }
        
    /**
     * Only changes dialog widgets and the flag. Nothing is saved until applySettings runs. The
     * chart type combo and the reset boxes are left as they are.
     */
    private static void resetSettings() {
        // These setSelected calls change state without firing the boxes' action listeners.
        // applySettings reads the new states afterwards.
        popupMenusBox.setSelected(true);
        
        continueOnErrorsBox.setSelected(false);
        consoleOutputBox.setSelected(true);
        soundBox.setSelected(true);
        // Example: tuneNames {"Bell", "Gong"} gives index 1. A list without "Gong" leaves 0, the
        // first tune.
        int index = 0;
        for (int i = 0; i < PreferenceSaver.tuneNames.length; i++) {
            if (PreferenceSaver.tuneNames[i].equals("Gong")) {
                index = i;
                break;
            }
        }
        // setSelectedIndex fires the combo's action listeners even when the index does not change,
        // so this also starts a preview of the chosen tune. With no "Gong" entry it falls back to
        // index 0.
        tuneCombo.setSelectedIndex(index);
        // Needed because setSelected on soundBox fires no ActionEvent, and the soundBox
        // ActionListener is what normally enables the combo.
        tuneCombo.setEnabled(true);
        
        // Puts the frame list and image viewer back in the main window and the console in its own
        // window. applySettings compares these against the before snapshots.
        frameListWindowBox.setSelected(false);
        imageViewerWindowBox.setSelected(false);
        consoleWindowBox.setSelected(true);
        
        // The work directory, column order and layout reset are left to applySettings through this
        // flag.
        resetWorkDirectory = true;
    }
    
    /**
     * The indexes are positions in the combos' item lists and must follow any change to those
     * lists.
     */
    private static void resetPreprocessDefaults() {
        // Fixed indexes with no lookup, so each must stay within its combo's item count or
        // setSelectedIndex throws IllegalArgumentException.
        AstroPixelProcessor.cfaPatternComboBox.setSelectedIndex(0);
        AstroPixelProcessor.demosaicComboBox.setSelectedIndex(3);
        // Cleared with setSelected, so no action listener on this box runs here.
        AstroPixelProcessor.forceCfaBox.setSelected(false);
        
        // Both camera boxes are cleared the same way, without running their action listeners.
        AstroPixelProcessor.cameraWhiteBalanceBox.setSelected(false);
        AstroPixelProcessor.cameraColorMatrixBox.setSelected(false);
                    
        // All three sliders get the same value, 1000, so no channel is weighted above another.
        RgbSliderPanel.getRedSlider().setValue(1000);
        RgbSliderPanel.getGreenSlider().setValue(1000);
        RgbSliderPanel.getBlueSlider().setValue(1000);
    }
    
    /**
     * doClick rather than setSelected, so the buttons' action listeners run. It is skipped when
     * the button is already selected, so those listeners do not run again.
     */
    private static void resetRawDefaults() {
        // Example: box clear, so doClick selects it and runs its listeners. Box already selected,
        // so nothing happens.
        if (!AstroPixelProcessor.multiChannelCheckBox.isSelected())
            AstroPixelProcessor.multiChannelCheckBox.doClick();
        if (!AstroPixelProcessor.multiSessionCheckBox.isSelected())
            AstroPixelProcessor.multiSessionCheckBox.doClick();
        
        // setSelected here, unlike the two doClick calls above, so these two widgets run no action
        // listeners.
        AstroPixelProcessor.autoDetectMastersBox.setSelected(true);
        AstroPixelProcessor.sortFramesButton.setSelected(false);
        // The lookup string has a leading and a trailing space, so it matches only an item whose
        // text carries the same spaces.
        try {
            // indexOf throws ItemNotFoundException when the value is absent. The catch then falls
            // back to a fixed index. The methods below follow the same pattern.
            AstroPixelProcessor.sortColumnComboBox.setSelectedIndex(ComboBoxTools.findIndex(AstroPixelProcessor.sortColumnComboBox, 
                    " time shot "));        
        }
        catch(ItemNotFoundException ex) {
            // Logged at info level, after which the fixed index is used without another lookup.
            logger.info("Default item was not found in the sort combobox, using index 4.");
            AstroPixelProcessor.sortColumnComboBox.setSelectedIndex(4);        
        }
    }
    
    /**
     * All values here are set by fixed index, with no lookup and no fallback. An index beyond a
     * combo's item count makes setSelectedIndex throw IllegalArgumentException.
     */
    private static void resetAnalyseDefaults() {
        // Dark, dark flat, bias and flat combos all get the same four indexes: integration 3,
        // rejection 0, kappa low 50, kappa high 20.
        AstroPixelProcessor.darkIntegrationComboBox.setSelectedIndex(3);
        AstroPixelProcessor.darkRejectionComboBox.setSelectedIndex(0);
        AstroPixelProcessor.darkKappaLowComboBox.setSelectedIndex(50);
        AstroPixelProcessor.darkKappaHighComboBox.setSelectedIndex(20);
        AstroPixelProcessor.darkFlatIntegrationComboBox.setSelectedIndex(3);
        AstroPixelProcessor.darkFlatRejectionComboBox.setSelectedIndex(0);
        AstroPixelProcessor.darkFlatKappaLowComboBox.setSelectedIndex(50);
        AstroPixelProcessor.darkFlatKappaHighComboBox.setSelectedIndex(20);
        AstroPixelProcessor.biasIntegrationComboBox.setSelectedIndex(3);
        AstroPixelProcessor.biasRejectionComboBox.setSelectedIndex(0);
        AstroPixelProcessor.biasKappaLowComboBox.setSelectedIndex(50);
        AstroPixelProcessor.biasKappaHighComboBox.setSelectedIndex(20);
        AstroPixelProcessor.flatIntegrationComboBox.setSelectedIndex(3);
        AstroPixelProcessor.flatRejectionComboBox.setSelectedIndex(0);
        AstroPixelProcessor.flatKappaLowComboBox.setSelectedIndex(50);
        AstroPixelProcessor.flatKappaHighComboBox.setSelectedIndex(20);

        // Flat-specific options: normalization method 4 and blur 0, both by fixed index.
        AstroPixelProcessor.flatNormalizationMethodComboBox.setSelectedIndex(4); 
        AstroPixelProcessor.flatBlurComboBox.setSelectedIndex(0);
        // Bad pixel map creation and the hot and cold pixel thresholds, all set by fixed index.
        AstroPixelProcessor.createBpmCombo.setSelectedIndex(2);
        AstroPixelProcessor.hotPixelKappaComboBox.setSelectedIndex(29);
        AstroPixelProcessor.coldPixelPercentComboBox.setSelectedIndex(9);

        // The correction kappa shares index 29 with the hot pixel kappa above, and both column
        // kappas get 79.
        AstroPixelProcessor.hotPixelCorrectionKappaComboBox.setSelectedIndex(29);
        AstroPixelProcessor.coldColumnKappaComboBox.setSelectedIndex(79);
        AstroPixelProcessor.hotColumnKappaComboBox.setSelectedIndex(79);

        // Every rejection-map box and every cosmetic box is cleared.
        AstroPixelProcessor.biasRejectionMapCheckBox.setSelected(false);
        AstroPixelProcessor.darkFlatRejectionMapCheckBox.setSelected(false);
        AstroPixelProcessor.darkRejectionMapCheckBox.setSelected(false);
        AstroPixelProcessor.flatRejectionMapCheckBox.setSelected(false);
        AstroPixelProcessor.cosmeticHotPixelCheckBox.setSelected(false);
        AstroPixelProcessor.cosmeticColdColumnCheckBox.setSelected(false);
        AstroPixelProcessor.cosmeticHotColumnCheckBox.setSelected(false);
        // The three master-creation boxes are selected.
        AstroPixelProcessor.create32BitMastersCheckBox.setSelected(true);
        AstroPixelProcessor.separateDarksCheckBox.setSelected(true);
        AstroPixelProcessor.createMasterBdfCheckBox.setSelected(true);

        // Both scaling boxes, for dark flats and darks, are cleared.
        AstroPixelProcessor.scaleDarkFlatCheckBox.setSelected(false);
        AstroPixelProcessor.scaleDarkCheckBox.setSelected(false);

        // Pedestal and warnings on. Channel alignment and splitting, light pollution removal and
        // the demosaic box are off.
        AstroPixelProcessor.adaptivePedestalCheckBox.setSelected(true);
        AstroPixelProcessor.calibrationWarningsCheckBox.setSelected(true);
        AstroPixelProcessor.alignChannelsCheckBox.setSelected(false);
        AstroPixelProcessor.splitChannelsCheckBox.setSelected(false);
        AstroPixelProcessor.removeLightPollutionCheckBox.setSelected(false);
        AstroPixelProcessor.demosaicCheckBox.setSelected(false);                            
    }
    
    /**
     * Clears the skip and cosmic-ray boxes, turns automatic star targets on, and then picks the
     * two star limits by value with logged fallbacks.
     */
    private static void resetStarDetectionDefaults() {
        AstroPixelProcessor.skipStarAnalysisCheckBox.setSelected(false);
        AstroPixelProcessor.cosmicRayReducerCheckBox.setSelected(false);
        AstroPixelProcessor.automaticStarsTargetCheckBox.setSelected(true);
        
        // The lookup value is the int 4, boxed as an Integer, so it matches only if the combo
        // holds Integer items equal to 4.
        try {
            AstroPixelProcessor.lowerLimitAreaSizeComboBox.setSelectedIndex(ComboBoxTools.findIndex(AstroPixelProcessor.lowerLimitAreaSizeComboBox, 4));        
        }
        catch(ItemNotFoundException ex) {
            logger.info("Saved default item was not found for the lowerlimitareasize combobox, using index 0");
            AstroPixelProcessor.lowerLimitAreaSizeComboBox.setSelectedIndex(0);
        }
        try {
            // Looks up the value at position 27 of starNumberOptions. The fallback uses the same
            // position as an index.
            AstroPixelProcessor.maximumStarTargetComboBox.setSelectedIndex(ComboBoxTools.findIndex(AstroPixelProcessor.maximumStarTargetComboBox, 
                    AstroPixelProcessor.starNumberOptions[27]));
        }
        catch(ItemNotFoundException ex) {
            logger.info("Saved default item was not found for the " + 
                    "automatic starnumber combobox, using index 27");
            AstroPixelProcessor.maximumStarTargetComboBox.setSelectedIndex(27);
        }        
    }

    /**
     * Registration boxes and sliders first, then six combos, each looked up by value with its own
     * try.
     */
    private static void resetRegistrationDefaults() {
        AstroPixelProcessor.disableRegistrationCheckBox.setSelected(false);
        AstroPixelProcessor.distortionCorrectionBox.setSelected(false);
        AstroPixelProcessor.registerNoUnderOvershootCheckBox.setSelected(true);
        // Both field-of-view sliders go to 100. The two offset sliders and the rotation slider go
        // to 0.
        AstroPixelProcessor.fovWidthSlider.setValue(100);
        AstroPixelProcessor.fovHeightLimitSlider.setValue(100);
        AstroPixelProcessor.copHorizontalSlider.setValue(0);
        AstroPixelProcessor.copVerticalSlider.setValue(0);
        AstroPixelProcessor.fovRotationSlider.setValue(0);
        
        try {
            // Each lookup below has its own try, so a missing item in one combo does not stop the
            // rest.
            AstroPixelProcessor.descriptorComboBox.setSelectedIndex(ComboBoxTools.findIndex(AstroPixelProcessor.descriptorComboBox, 
                    "automatic"));                            
        }
        catch(ItemNotFoundException ex) {
            logger.info("Saved default item was not found in the pattern recognition descriptors" +
                    " combobox, using index 0.");
            AstroPixelProcessor.descriptorComboBox.setSelectedIndex(0);                     
        }
        try {                 
            AstroPixelProcessor.registrationModeComboBox.setSelectedIndex(ComboBoxTools.findIndex(AstroPixelProcessor.registrationModeComboBox, 
                    "normal"));                                                    
        }
        catch(ItemNotFoundException ex) {
            logger.info("Saved default item was not found in the registration mode combobox" +
                    ", using index 0.");
            AstroPixelProcessor.registrationModeComboBox.setSelectedIndex(0); 
        }            
        try {
            AstroPixelProcessor.registrationModelComboBox.setSelectedIndex(ComboBoxTools.findIndex(AstroPixelProcessor.registrationModelComboBox, 
                    "projective"));                                                            
        }
        catch(ItemNotFoundException ex) {
            logger.info("Saved default item was not found in the registration model combobox" +
                    ", using index 0.");
            AstroPixelProcessor.registrationModelComboBox.setSelectedIndex(0);  
        }
        try {                            
            AstroPixelProcessor.projectionComboBox.setSelectedIndex(ComboBoxTools.findIndex(AstroPixelProcessor.projectionComboBox, 
                    "Gnomonic/Rectilinear"));                                                    
        }
        catch(ItemNotFoundException ex) {
            logger.info("Saved default item was not found in the projection method combobox" +
                    ", using index 0.");
            AstroPixelProcessor.projectionComboBox.setSelectedIndex(0);
        }
        try {
            // Searched with the float 1.0F. Like the other scale combos here, it falls back to
            // index 9.
            AstroPixelProcessor.registeredScaleComboBox.setSelectedIndex(ComboBoxTools.findIndex(AstroPixelProcessor.registeredScaleComboBox, 
                    1.0F));                            
        }
        catch(ItemNotFoundException ex) {
            logger.info("Saved default item was not found in the save registered frame scale combobox" +
                    ", using index 9.");    
            AstroPixelProcessor.registeredScaleComboBox.setSelectedIndex(9);
        }
        try {
            AstroPixelProcessor.registeredInterpolationComboBox.setSelectedIndex(ComboBoxTools.findIndex(AstroPixelProcessor.registeredInterpolationComboBox, 
                    "lanczos-3"));
        }
        catch(ItemNotFoundException ex) {
            logger.info("Saved default item was not found in the interpolation method combobox" +
                    ", using index 5."); 
            AstroPixelProcessor.registeredInterpolationComboBox.setSelectedIndex(5);                
        }
    }
    
    /**
     * Normalization boxes first, then five combos, each looked up by value with a logged fallback.
     */
    private static void resetNormalizationDefaults() {
        AstroPixelProcessor.disableNormalizationCheckBox.setSelected(false);
        AstroPixelProcessor.neutralizeBackgroundCheckBox.setSelected(true);
        AstroPixelProcessor.normalizationNoUnderOvershootCheckBox.setSelected(true);
        AstroPixelProcessor.applyRegistrationCheckBox.setSelected(true);            
    
        try {
            // The mode is looked up by the array element normalizationModes[0], with the same
            // position 0 as fallback.
            AstroPixelProcessor.normalizationModeComboBox.setSelectedIndex(ComboBoxTools.findIndex(AstroPixelProcessor.normalizationModeComboBox, 
                    AstroPixelProcessor.normalizationModes[0]));
        }
        catch(ItemNotFoundException ex) {
            logger.info("Saved default item was not found in the normalization mode combobox" +
                    ", using index 0.");
            AstroPixelProcessor.normalizationModeComboBox.setSelectedIndex(0); 
        }

        try {                        
            // The method is looked up by normalizationMethods[4], with the same position 4 as
            // fallback.
            AstroPixelProcessor.normalizationMethodComboBox.setSelectedIndex(ComboBoxTools.findIndex(AstroPixelProcessor.normalizationMethodComboBox, 
                    AstroPixelProcessor.normalizationMethods[4]));
        }
        catch(ItemNotFoundException ex) {
            logger.info("Saved default item was not found in the normalization method combobox" +
                    ", using index 4.");   
            AstroPixelProcessor.normalizationMethodComboBox.setSelectedIndex(4);  
        }

        try {                                
            // Looked up by the text "BWMV", with index 1 as fallback.
            AstroPixelProcessor.scaleMethodComboBox.setSelectedIndex(ComboBoxTools.findIndex(AstroPixelProcessor.scaleMethodComboBox, 
                    "BWMV"));    
        }
        catch(ItemNotFoundException ex) {
            logger.info("Saved default item was not found in the normalization scale combobox" +
                    ", using index 1.");  
            AstroPixelProcessor.scaleMethodComboBox.setSelectedIndex(1); 
        }
        try {
            // Float 1.0F with fallback 9, as for the registration scale combo.
            AstroPixelProcessor.normalizedScaleComboBox.setSelectedIndex(ComboBoxTools.findIndex(AstroPixelProcessor.normalizedScaleComboBox, 
                    1.0F));                            
        }
        catch(ItemNotFoundException ex) {
            logger.info("Saved default item was not found in the save normalization scale combobox" +
                    ", using index 9.");    
            AstroPixelProcessor.normalizedScaleComboBox.setSelectedIndex(9);
        }              
        try {
            // Same "lanczos-3" text and fallback 5 as the registration interpolation combo.
            AstroPixelProcessor.normalizedInterpolationComboBox.setSelectedIndex(ComboBoxTools.findIndex(AstroPixelProcessor.normalizedInterpolationComboBox, 
                    "lanczos-3"));
        }
        catch(ItemNotFoundException ex) {
            logger.info("Saved default item was not found in the normalization interpolation method combobox" +
                    ", using index 5."); 
            AstroPixelProcessor.normalizedInterpolationComboBox.setSelectedIndex(5);                
        }        
    }  
    
    /**
     * Resets the integration stage. Boxes and sliders come first, then each combo by value with
     * its own logged fallback index.
     */
    private static void resetIntegrateDefaults() {
        AstroPixelProcessor.localNormalizationCheckBox.setSelected(false);
        AstroPixelProcessor.enableMbbCheckBox.setSelected(false);
        // Calibration slider to 5 and lights slider to 100.
        AstroPixelProcessor.calibrationSlider.setValue(5);    
        AstroPixelProcessor.lightsSlider.setValue(100);
        
        AstroPixelProcessor.createDrizzleMapCheckBox.setSelected(false);
        AstroPixelProcessor.createOutlierMapCheckBox.setSelected(false);
        AstroPixelProcessor.createNormalizationMapCheckBox.setSelected(false);
        // Clearing first makes the next setSelected(true) a real state change, so item and change
        // listeners fire even when the box was already selected.
        AstroPixelProcessor.pixelNoUnderOvershootCheckBox.setSelected(false);
        AstroPixelProcessor.pixelNoUnderOvershootCheckBox.setSelected(true);            
        
        try {
            // The multichannel and multisession combos are looked up by text, with fallbacks 0 and
            // 1.
            AstroPixelProcessor.channelIntegrationComboBox.setSelectedIndex(ComboBoxTools.findIndex(AstroPixelProcessor.channelIntegrationComboBox
                    , "integrate per channel"));  
        }
        catch(ItemNotFoundException ex) {
            logger.info("Saved default item was not found in the multichannel options combobox" +
                    ", using index 0."); 
            AstroPixelProcessor.channelIntegrationComboBox.setSelectedIndex(0);     
        }
        try {
            AstroPixelProcessor.sessionIntegrationComboBox.setSelectedIndex(ComboBoxTools.findIndex(AstroPixelProcessor.sessionIntegrationComboBox
                    ,  "integrate all"));                                            
        }
        catch(ItemNotFoundException ex) {
            logger.info("Saved default item was not found in the multisession options combobox" +
                    ", using index 1."); 
            AstroPixelProcessor.sessionIntegrationComboBox.setSelectedIndex(1);     
        }
        try {            
            // Looked up by the text "automatic", the same text used for the descriptor combo, with
            // fallback 3.
            AstroPixelProcessor.lightIntegrationComboBox.setSelectedIndex(ComboBoxTools.findIndex(AstroPixelProcessor.lightIntegrationComboBox,
                    "automatic"));
        }
        catch(ItemNotFoundException ex) {
            logger.info("Saved default item was not found in the integrate method combobox" +
                    ", using index 3."); 
            AstroPixelProcessor.lightIntegrationComboBox.setSelectedIndex(3);     
        }
        
        try {            
            // Weights are looked up by the text "quality", with fallback index 2.
            AstroPixelProcessor.weightsComboBox.setSelectedIndex(ComboBoxTools.findIndex(AstroPixelProcessor.weightsComboBox,
                    "quality"));
        }
        catch(ItemNotFoundException ex) {
            logger.info("Saved default item was not found in the integrate weights combobox" +
                    ", using index 2."); 
            AstroPixelProcessor.weightsComboBox.setSelectedIndex(2);     
        }

        try {
            AstroPixelProcessor.lightRejectionComboBox.setSelectedIndex(ComboBoxTools.findIndex(AstroPixelProcessor.lightRejectionComboBox,
                    "no rejection"));   
        }
        catch(ItemNotFoundException ex) {
            logger.info("Saved default item was not found in the outlier rejection combobox" +
                    ", using index 0."); 
            AstroPixelProcessor.lightRejectionComboBox.setSelectedIndex(0);     
        }
        try {                    
            // The kappa combos are searched with the floats 6.0F and 3.0F and fall back to 50 and
            // 20, the same indexes the calibration kappa combos get.
            AstroPixelProcessor.lightKappaLowComboBox.setSelectedIndex(ComboBoxTools.findIndex(AstroPixelProcessor.lightKappaLowComboBox, 
                    6.0F));                
        }
        catch(ItemNotFoundException ex) {
            logger.info("Saved default item was not found in the " + 
                    "outlier rejection kappa low combobox, using index 50."); 
            AstroPixelProcessor.lightKappaLowComboBox.setSelectedIndex(50); 
        }
        try {
            AstroPixelProcessor.lightKappaHighComboBox.setSelectedIndex(ComboBoxTools.findIndex(AstroPixelProcessor.lightKappaHighComboBox, 
                    3.0F));            
        }
        catch(ItemNotFoundException ex) {
            logger.info("Saved default item was not found in the " + 
                    "outlier rejection kappa high combobox, using index 20."); 
            AstroPixelProcessor.lightKappaHighComboBox.setSelectedIndex(20); 
        }                
        try {                
            // Looked up by "none", with fallback 2.
            AstroPixelProcessor.diffractionProtectionComboBox.setSelectedIndex(ComboBoxTools.findIndex(AstroPixelProcessor.diffractionProtectionComboBox,
                    "none"));
        }
        catch(ItemNotFoundException ex) {
            logger.info("Saved default item was not found in the diffraction protection combobox" +
                    ", using index 2."); 
            AstroPixelProcessor.diffractionProtectionComboBox.setSelectedIndex(2);     
        }          
        try {
            AstroPixelProcessor.compositionComboBox.setSelectedIndex(ComboBoxTools.findIndex(AstroPixelProcessor.compositionComboBox, 
                    "full"));  
        }
        catch(ItemNotFoundException ex) {
            logger.info("Saved default item was not found in the composition mode combobox" +
                    ", using index 0."); 
            AstroPixelProcessor.compositionComboBox.setSelectedIndex(0);     
        }             
        try {            
            AstroPixelProcessor.lncDegreeComboBox.setSelectedIndex(ComboBoxTools.findIndex(AstroPixelProcessor.lncDegreeComboBox,
                    "no LNC"));      
        }
        catch(ItemNotFoundException ex) {
            logger.info("Saved default item was not found in the LNC degree combobox" +
                    ", using index 0."); 
            AstroPixelProcessor.lncDegreeComboBox.setSelectedIndex(0);     
        }
        try {
            // Searched with the int 3, which matches only Integer items, and falls back to index
            // 2.
            AstroPixelProcessor.lncIterationsComboBox.setSelectedIndex(ComboBoxTools.findIndex(AstroPixelProcessor.lncIterationsComboBox, 
                    3));      
        }
        catch(ItemNotFoundException ex) {
            logger.info("Saved default item was not found in the LNC iterations combobox" +
                    ", using index 2."); 
            AstroPixelProcessor.lncIterationsComboBox.setSelectedIndex(2);     
        }           
        try {                
            AstroPixelProcessor.registrationInterpolationComboBox.setSelectedIndex(ComboBoxTools.findIndex(AstroPixelProcessor.registrationInterpolationComboBox, 
                    "lanczos-3")); 
        }
        catch(ItemNotFoundException ex) {
            logger.info("Saved default item was not found in the " +
                    "pixel interpolation filter combobox, using index 5."); 
            AstroPixelProcessor.registrationInterpolationComboBox.setSelectedIndex(5);                  
        }
        try {                    
            // Falls back to index 2. The log message names the kernel instead of the index.
            AstroPixelProcessor.drizzleKernelComboBox.setSelectedIndex(ComboBoxTools.findIndex(AstroPixelProcessor.drizzleKernelComboBox, 
                   "gauss"));
        }
        catch(ItemNotFoundException ex) {
            logger.info("Saved default item was not found in the drizzle kernel combobox" +
                    ", using Gauss Kernel."); 
            AstroPixelProcessor.drizzleKernelComboBox.setSelectedIndex(2);                         
        }                        
        // Example: items stored as Double match this 1.0. If none matches, index 90 is used.
        try {                    
            // The lookup value is a double here, while the scale combos are searched with float
            // values. A boxed Double never equals a boxed Float, so the literal's type must match
            // the combo's items.
            AstroPixelProcessor.dropSizeComboBox.setSelectedIndex(ComboBoxTools.findIndex(AstroPixelProcessor.dropSizeComboBox, 
                    1.0));
        }
        catch(ItemNotFoundException ex) {
            logger.info("Saved default item was not found in the drizzle drople size combobox" +
                    ", using index 90."); 
            AstroPixelProcessor.dropSizeComboBox.setSelectedIndex(90);                         
        }    
        try {                        
            AstroPixelProcessor.integrationModeComboBox.setSelectedIndex(ComboBoxTools.findIndex(AstroPixelProcessor.integrationModeComboBox, 
                    "interpolation"));    
        }
        catch(ItemNotFoundException ex) {
            logger.info("Saved default item was not found in the integrate mode combobox" +
                    ", using index 0."); 
            AstroPixelProcessor.integrationModeComboBox.setSelectedIndex(0);                              
        }
        try {                    
            // Last integration combo: the float 1.0F with fallback 9, like the other scale combos.
            AstroPixelProcessor.integrationScaleComboBox.setSelectedIndex(ComboBoxTools.findIndex(AstroPixelProcessor.integrationScaleComboBox,
                    1.0F));
        }
        catch(ItemNotFoundException ex) {
            logger.info("Saved default item was not found in the integrate scale combobox" +
                    ", using index 9."); 
            AstroPixelProcessor.integrationScaleComboBox.setSelectedIndex(9);                         
        }            
    } 
    
    /**
     * Resets the processing menus one stage at a time. The settings checkboxes are not touched and
     * nothing is saved here.
     */
    private static void resetAllMenus() {
        // Each stage helper catches its own ItemNotFoundException, so a missing default item in
        // one stage does not stop the later stages.
        resetPreprocessDefaults();
        resetRawDefaults();
        resetAnalyseDefaults();
        resetStarDetectionDefaults();
        resetRegistrationDefaults();
        resetNormalizationDefaults();
        resetIntegrateDefaults();
    }    
    
    /**
     * Appends the hint to the given area and returns the same area, so calls can be chained. Lines
     * are split with the platform line separator.
     */
    public static JTextArea appendContinueOnErrorsHint(JTextArea textArea) {
        // Adds no leading separator, so the hint continues directly after the area's existing
        // text. A null area throws NullPointerException.
        textArea.append("If you want to continue processing automatically without seeing warning messages,"
                + System.lineSeparator()
                + "you can enable the following setting in the LICENSE & SETTINGS menu: " 
                + System.lineSeparator() + System.lineSeparator()
                + continueOnErrorsCheckboxLabel); 
        
        // Returns the argument itself, not a copy.
        return textArea;
    }
    /**
     * Returns a new string with the hint after a blank line. String concatenation turns a null
     * text into "null".
     */
    public static String withContinueOnErrorsHint(String text) {
        // Example: "Step failed" becomes "Step failed", then a blank line, the two hint lines,
        // another blank line and the checkbox label.
        return text + 
                System.lineSeparator() + System.lineSeparator() + 
                "If you want to continue processing automatically without seeing warning messages," +
                        System.lineSeparator() +
                "you can enable the following setting in the LICENSE & SETTINGS menu: " + 
                        System.lineSeparator() + System.lineSeparator() +
                continueOnErrorsCheckboxLabel;        
    }    
}
