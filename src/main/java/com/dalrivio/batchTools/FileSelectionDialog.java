/*
 * Shows a modal list of files and previews whichever one the user settles on, loading it into the
 * main window through the primary executor. Construction lays out a path toggle, the list and two
 * buttons. Each settled selection change goes through loadSelectedFrame, and refreshPreview
 * reaches the same method on request. The OK and Cancel handlers record the chosen index or the
 * cancel flag before disposing, so callers read isCancelled and getSelectedIndex once the modal
 * dialog has closed.
 */
package com.dalrivio.batchTools;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.UiStyles;
import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.frameDetails.ImageFileUtils;
import com.dalrivio.imageLoaders.GeneralImageLoader2;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;

import javax.swing.ActionMap;
import javax.swing.Box;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class FileSelectionDialog extends JDialog implements ActionListener, ListSelectionListener {

    /**
     * Holds either the original File objects or name-only copies, depending on the path checkbox;
     * both are built from files in the same order, so list indices always match files.
     */
    final JList fileList;
    private final JButton okButton;
    private final JButton cancelButton;
    private final JScrollPane listScroll;
    private final JCheckBox showPathCheckBox;

    private final JPanel topPanel;
    private final JPanel buttonPanel;

    /**
     * The list may show name-only copies, so loading and the OK result always index into this
     * array, never into the list's displayed objects.
     */
    private final File[] files;
    private File selectedFile;
    /**
     * These keep their defaults of 0 and false unless OK is pressed with a row selected or Cancel
     * is pressed, so closing the dialog any other way leaves them unchanged.
     */
    private int selectedIndex;
    private boolean cancelled;
    boolean initialized = false;

    public FileSelectionDialog(JFrame parent, File[] files,
            String title, String okButtonName, String cancelButtonName) {
        // Modal: once the dialog is made visible, the caller blocks until it is disposed or
        // hidden.
        super(parent, title, true);

        this.files = files;

        setLayout(new BorderLayout());

        setSize(DialogSizes.defaultSize());

        showPathCheckBox = new JCheckBox("Show filepath");
        fileList = new JList(files);

        listScroll = new JScrollPane(fileList);
        okButton = new JButton(okButtonName);
        cancelButton = new JButton(cancelButtonName);

        topPanel = new JPanel();
        buttonPanel = new JPanel();

        // Comes after setSize, so the centring over the parent uses the final dialog size.
        setLocationRelativeTo(parent);

        layoutComponents();

        setFocusTraversalPolicy(new FileSelectionFocusPolicy(this));
    }

    private void layoutComponents() {
        // Making OK the root pane's default button lets Enter activate it.
        getRootPane().setDefaultButton(okButton);

        // Top panel
        showPathCheckBox.setFont(AstroPixelProcessor.labelFont);

        // Rigid areas of 0 by 10 pixels pad the checkbox on either side within the panel's default
        // FlowLayout.
        topPanel.add(Box.createRigidArea(new Dimension(0, 10)));

        topPanel.add(showPathCheckBox);

        topPanel.add(Box.createRigidArea(new Dimension(0, 10)));

        // Center panel
        UiStyles.styleList(fileList);

        fileList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // The first entry is selected before the listener is attached two lines below, so opening
        // the dialog does not start a load by itself.
        fileList.setSelectedIndex(0);

        fileList.addListSelectionListener(this);

        // South panel
        buttonPanel.add(okButton);

        buttonPanel.add(cancelButton);

        UiStyles.styleSelectedButton(okButton);

        okButton.addActionListener(this);

        UiStyles.styleButton(cancelButton);

        cancelButton.addActionListener(this);

        // Deferred until queued events run, after construction has completed, so the bindings and
        // the focus request act on the fully built dialog.
        SwingUtilities.invokeLater(() -> {
            bindKeys();
            fileList.requestFocus();
        });

        // Set before the listener is attached, so the list starts out showing full paths, which
        // matches how it was built, without a rebuild.
        showPathCheckBox.setSelected(true);

        showPathCheckBox.addActionListener((ActionEvent e) -> {
            if (showPathCheckBox.isSelected()) {
                // Replacing the list data installs a new model, which clears the selection;
                // loadSelectedFrame then sees index -1 and loads nothing until a row is chosen
                // again.
                fileList.setListData(files);
            } else {
                // Name-only copies, so /data/lights/L_001.fit is shown as L_001.fit; they are only
                // displayed, since loading indexes files instead.
                File[] displayFiles = new File[files.length];

                for (int i = 0; i < files.length; ++i) {
                    displayFiles[i] = new File(files[i].getName());
                }

                fileList.setListData(displayFiles);
            }
        });

        add(topPanel, BorderLayout.NORTH);
        add(listScroll, BorderLayout.CENTER);
        add(buttonPanel, BorderLayout.SOUTH);

        // Adds 10 pixels to each button's preferred height and keeps its width; this runs after
        // styling so the size it starts from reflects the styles.
        okButton.setPreferredSize(new Dimension(okButton.getPreferredSize().width,
                okButton.getPreferredSize().height + 10));

        cancelButton.setPreferredSize(new Dimension(cancelButton.getPreferredSize().width,
                cancelButton.getPreferredSize().height + 10));
    }

    /**
     * Does nothing without a selected row. Otherwise it clears the main window's images and
     * preview, detects the file's type and submits a loader for it to the primary executor,
     * storing the returned Future in MainWindow.pendingLoad.
     */
    private void loadSelectedFrame() {
        if (fileList.getSelectedIndex() != -1) {
            MainWindow.resetImages();

            MainWindow.clearPreview();

            String type = ImageFileUtils.detectImageType(files[fileList.getSelectedIndex()]);

            MainWindow.pendingLoad = AstroPixelProcessor.primaryExecutor.submit(
                    new GeneralImageLoader2(type, files[fileList.getSelectedIndex()]));
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == okButton) {
            int index = fileList.getSelectedIndex();

            // With no row selected, OK closes the dialog without recording a file, an index or a
            // cancel flag.
            if (index >= 0) {
                selectedFile = files[index];

                selectedIndex = index;
                cancelled = false;

                dispose();
            } else {
                dispose();
            }
        } else if (e.getSource() == cancelButton) {
            cancelled = true;

            dispose();
        }
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        // Events fired while the selection is still adjusting are skipped, so one settled change
        // starts one load.
        if (!e.getValueIsAdjusting()) {
            loadSelectedFrame();
        }
    }

    /**
     * Replaces the list's focused bindings for plain arrow presses and releases, routing each of
     * the four keystrokes to its own action built with this dialog.
     */
    private void bindKeys() {
        InputMap im = fileList.getInputMap(JComponent.WHEN_FOCUSED);
        ActionMap am = fileList.getActionMap();

        KeyStroke upKey = KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0);
        KeyStroke downKey = KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0);
        KeyStroke upRelease = KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0, true);
        KeyStroke downRelease = KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0, true);

        im.put(upKey, "up");
        im.put(downKey, "down");
        
        im.put(upRelease, "upReleased");
        im.put(downRelease, "downReleased");

        am.put("up", new ListUpAction(this));
        am.put("down", new ListDownAction(this));
        
        am.put("upReleased", new ListUpReleasedAction(this));
        am.put("downReleased", new ListDownReleasedAction(this));
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    // Reloads the preview of the selected file when requested
    public void refreshPreview(boolean lastIndexChanged) {
        if (lastIndexChanged) {
            loadSelectedFrame();
        }
    }

    /**
     * Only disabling is handled: passing true changes nothing, and after false the
     * NoSelectionModel stays installed.
     */
    public void setSelectionEnabled(boolean enableSelection) {
        if (!enableSelection) {
            fileList.setSelectionModel(new NoSelectionModel());

            // Cleared after the new model is installed so no row remains highlighted.
            fileList.clearSelection();
        }
    }
}
