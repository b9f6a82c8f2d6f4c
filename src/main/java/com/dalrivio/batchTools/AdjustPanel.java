/*
 * Builds the crop side panel and then blocks the thread that constructs it until the user confirms
 * a valid crop or cancels. The constructor lays the instructions, offset fields, move buttons and
 * size labels on a grid, schedules the panel to be shown on the Swing thread, and then polls.
 * While the image mouse handler reports a drag, it recomputes the margins, crop size and aspect
 * ratio from MainWindow's cell coordinates. The crop and cancel buttons end the loop through the
 * volatile finished flag, after which removal is scheduled and callers read isAccepted and
 * getResultMode. enterCropMode and exitCropMode swap this panel with the default tool panel and
 * redraw the image.
 */
package com.dalrivio.batchTools;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.tools.RoundingUtil;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Objects;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Panel with the crop controls. The constructor builds the controls, shows the panel and then polls the crop
 * selection until the user confirms a valid crop or cancels, after which the panel is removed again.
 */
class AdjustPanel extends JPanel implements ActionListener {

    private static final long serialVersionUID = 1L;

    boolean dirty = false;
    boolean locked = false;

    PreviewDrawWorker cropModel;
    PreviewDrawWorker imageViewer;

    // Instructions
    private JTextArea instructionArea;

    private JButton cropButton;
    private JButton cancelButton;

    private JSeparator separator;

    private JLabel offsetsLabel;

    private JButton leftButton;
    private JButton rightButton;
    private JButton upButton;
    private JButton downButton;

    /**
     * The four offset fields are package-private, and each gets its own document listener and key
     * listener in the constructor.
     */
    JTextField leftField;
    JTextField rightField;
    JTextField topField;
    JTextField bottomField;

    /**
     * Whitespace-stripped copies of the offset field texts, captured when crop is pressed, with an
     * empty field stored as "0"; they are nulled after the polling loop.
     */
    private String leftText;
    private String rightText;
    private String topText;
    private String bottomText;

    private JLabel dimensionsCaption;
    /**
     * Starts as "[0,0]", and aspectRatioValue starts as "1:1", matching what computeCropGeometry
     * produces for an empty selection.
     */
    JLabel dimensionsValue;
    private JLabel aspectRatioCaption;
    JLabel aspectRatioValue;

    // Offsets parsed from the offset fields when the crop is confirmed
    private int[] cropRect;

    // Crop offsets, crop size and aspect ratio of the current selection
    int leftMargin;
    /**
     * The gap between the crop's right edge and the frame's right edge.
     * For example, frame width 4000 with cellEndX 3500 gives 500. bottomMargin is the same gap at
     * the bottom.
     */
    int rightMargin;
    /**
     * Equals cellStartY, just as leftMargin equals cellStartX.
     */
    int topMargin;
    int bottomMargin;
    /**
     * cellEndX minus cellStartX, and cropHeight is cellEndY minus cellStartY; both are forced to 0
     * when either one is not positive.
     */
    int cropWidth;
    int cropHeight;
    /**
     * The larger side divided by the smaller side goes into one of these two ratios, and the other
     * is set to 1.0.
     */
    float widthRatio;
    float heightRatio;

    // Booleans to drive the loop and report the result
    private volatile boolean finished;
    /**
     * True only after a confirm that passes the size and parse checks; cancel, an interrupt or a
     * failed confirm leave it false.
     */
    private boolean accepted;

    /**
     * Set to "cropModeString" on a valid confirm and cleared by reset.
     */
    private String resultMode;

    /**
     * Supplies minCropSize for the confirm check.
     */
    final CropActionHandler owner;

    // Build the crop panel, then wait until the crop is confirmed or cancelled
    AdjustPanel(CropActionHandler owner_) {

        super();

        // A null owner throws here, before any control is built.
        owner = Objects.requireNonNull(owner_);

        instructionArea = new JTextArea();
        instructionArea.setMargin(new Insets(10, 10, 10, 10));
        instructionArea.setEditable(false);
        instructionArea.setFont(AstroPixelProcessor.uiFont);
        instructionArea.setBackground(Color.DARK_GRAY);
        instructionArea.setForeground(new Color(102, 255, 255));
        // Blank lines pad the instruction text top and bottom and separate its paragraphs.
        instructionArea.append("    " + System.lineSeparator());
        instructionArea.append("   Please draw a rectangle or" + System.lineSeparator()
                + "     use the offset fields   "
                + System.lineSeparator()
                + "      to create the crop."
                + "    "
                + System.lineSeparator());
        instructionArea.append("    " + System.lineSeparator());
        instructionArea.append("     Place mouse cursor in   "
                + System.lineSeparator()
                + "      an offset field and    "
                + System.lineSeparator()
                + "       use up/down keys      "
                + System.lineSeparator()
                + "     to adjust the offsets. "
                + System.lineSeparator());
        instructionArea.append("    " + System.lineSeparator());
        instructionArea.append("     Use left/right/up/down" + System.lineSeparator()
                + "    buttons to move the crop. "
                + System.lineSeparator());

        cancelButton = new JButton("cancel");
        // The action command strings set here and for the crop button must match the ones tested
        // in actionPerformed.
        cancelButton.setActionCommand("cancel");
        cancelButton.addActionListener(this);
        cancelButton.setFont(AstroPixelProcessor.uiFont);
        cancelButton.setForeground(new Color(204, 255, 255));
        cancelButton.setBackground(Color.DARK_GRAY);

        cropButton = new JButton("crop");
        cropButton.setActionCommand("crop Ok");
        cropButton.addActionListener(this);
        cropButton.setFont(AstroPixelProcessor.uiFont);
        cropButton.setForeground(new Color(204, 255, 255));
        cropButton.setBackground(Color.DARK_GRAY);

        separator = new JSeparator(JSeparator.HORIZONTAL);
        separator.setBackground(Color.BLACK);
        separator.setForeground(new Color(102, 255, 255));

        offsetsLabel = new JLabel("crop offsets, move buttons");
        offsetsLabel.setFont(AstroPixelProcessor.uiFont);
        offsetsLabel.setForeground(new Color(204, 255, 255));

        leftButton = new JButton("left");
        leftButton.setFont(AstroPixelProcessor.uiFont);
        leftButton.setForeground(new Color(204, 255, 255));
        leftButton.setBackground(Color.DARK_GRAY);
        // Each move button gets a different mouse listener, and each listener is given this panel.
        leftButton.addMouseListener(new MousePanStartListener(this));

        rightButton = new JButton("right");
        rightButton.setFont(AstroPixelProcessor.uiFont);
        rightButton.setForeground(new Color(204, 255, 255));
        rightButton.setBackground(Color.DARK_GRAY);
        rightButton.addMouseListener(new MouseRotateStartListener(this));

        upButton = new JButton("up");
        upButton.setFont(AstroPixelProcessor.uiFont);
        upButton.setForeground(new Color(204, 255, 255));
        upButton.setBackground(Color.DARK_GRAY);
        upButton.addMouseListener(new MouseZoomStartListener(this));

        downButton = new JButton("down");
        downButton.setFont(AstroPixelProcessor.uiFont);
        downButton.setForeground(new Color(204, 255, 255));
        downButton.setBackground(Color.DARK_GRAY);
        downButton.addMouseListener(new MouseShiftStartListener(this));

        dimensionsCaption = new JLabel("dimensions:");
        dimensionsCaption.setFont(AstroPixelProcessor.uiFont);
        dimensionsCaption.setForeground(new Color(204, 255, 255));
        dimensionsValue = new JLabel("[0,0]");
        dimensionsValue.setFont(AstroPixelProcessor.uiFont);
        dimensionsValue.setForeground(new Color(204, 255, 255));

        aspectRatioCaption = new JLabel("aspect ratio:");
        aspectRatioCaption.setFont(AstroPixelProcessor.uiFont);
        aspectRatioCaption.setForeground(new Color(204, 255, 255));
        aspectRatioValue = new JLabel("1:1");
        aspectRatioValue.setFont(AstroPixelProcessor.uiFont);
        aspectRatioValue.setForeground(new Color(204, 255, 255));

        // Each offset field is five columns wide. Text edits are seen by its document listener and
        // key presses by its key listener.
        leftField = new JTextField(5);
        leftField.setFont(AstroPixelProcessor.uiFont);
        leftField.getDocument().addDocumentListener(new TextUpdateListener(this));
        leftField.addKeyListener(new ArrowKeyNudgeListener(this));
        rightField = new JTextField(5);
        rightField.setFont(AstroPixelProcessor.uiFont);
        rightField.getDocument().addDocumentListener(new TextChangeListener(this));
        rightField.addKeyListener(new ArrowKeyShiftListener(this));
        topField = new JTextField(5);
        topField.setFont(AstroPixelProcessor.uiFont);
        topField.getDocument().addDocumentListener(new TextFieldListener(this));
        topField.addKeyListener(new ArrowKeyPanListener(this));
        bottomField = new JTextField(5);
        bottomField.setFont(AstroPixelProcessor.uiFont);
        bottomField.getDocument().addDocumentListener(new SearchTextListener(this));
        bottomField.addKeyListener(new ArrowKeyRotateListener(this));

        GridBagLayout gridBag = new GridBagLayout();
        // Seven columns: 10-pixel margins at columns 0 and 6 around five 44-pixel content columns.
        // There are 14 rows, and rows 1 to 12 hold controls. All weights are zero, so extra space
        // goes to no cell and the grid keeps its preferred size.
        gridBag.columnWidths = new int[]{10, 44, 44, 44, 44, 44, 10};
        gridBag.columnWeights = new double[]{0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0};
        gridBag.rowHeights = new int[]{20, 100, 40, 40, 40, 40, 40, 40, 40, 40, 20, 40, 40, 20};
        gridBag.rowWeights = new double[]{0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0};
        this.setLayout(gridBag);
        GridBagConstraints gbc;
        this.setBackground(java.awt.Color.BLACK);

        // The instructions span all five content columns in the 100-pixel row 1.
        gbc = new GridBagConstraints();
        gbc.gridx = 1;
        gbc.gridy = 1;
        gbc.gridwidth = 5;
        gbc.fill = GridBagConstraints.BOTH;
        this.add(instructionArea, gbc);
        gbc = null;

        gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.EAST;
        gbc.gridx = 1;
        gbc.gridy = 2;
        gbc.gridwidth = 5;
        gbc.insets = new Insets(2, 0, 2, 0);
        gbc.fill = GridBagConstraints.BOTH;
        this.add(offsetsLabel, gbc);
        gbc = null;

        // The move buttons and offset fields form a cross with an empty centre at column 3, row 5.
        // Up is above and down is below. Left and right buttons sit at the ends of row 5. topField
        // is under the up button, rightField is right of centre, and bottomField is above the down
        // button.
        gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.EAST;
        gbc.gridx = 3;
        gbc.gridy = 3;
        gbc.gridwidth = 1;
        gbc.insets = new Insets(2, 0, 0, 0);
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.fill = GridBagConstraints.BOTH;
        this.add(upButton, gbc);
        gbc = null;

        gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.WEST;
        gbc.gridx = 3;
        gbc.gridy = 4;
        gbc.gridwidth = 1;
        gbc.insets = new Insets(0, 0, 2, 0);
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.fill = GridBagConstraints.BOTH;
        this.add(topField, gbc);
        gbc = null;

        gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.EAST;
        gbc.gridx = 1;
        gbc.gridy = 5;
        gbc.gridwidth = 1;
        gbc.insets = new Insets(2, 0, 2, 0);
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.fill = GridBagConstraints.BOTH;
        this.add(leftButton, gbc);
        gbc = null;

        gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.WEST;
        gbc.gridx = 2;
        gbc.gridy = 5;
        gbc.gridwidth = 1;
        gbc.insets = new Insets(2, 0, 2, 0);
        gbc.fill = GridBagConstraints.BOTH;
        this.add(leftField, gbc);
        gbc = null;

        gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.EAST;
        gbc.gridx = 5;
        gbc.gridy = 5;
        gbc.gridwidth = 1;
        gbc.insets = new Insets(2, 0, 2, 0);
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.fill = GridBagConstraints.BOTH;
        this.add(rightButton, gbc);
        gbc = null;

        gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.WEST;
        gbc.gridx = 4;
        gbc.gridy = 5;
        gbc.gridwidth = 1;
        gbc.insets = new Insets(2, 0, 0, 0);
        gbc.fill = GridBagConstraints.BOTH;
        this.add(rightField, gbc);
        gbc = null;

        gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.EAST;
        gbc.gridx = 3;
        gbc.gridy = 7;
        gbc.gridwidth = 1;
        gbc.insets = new Insets(0, 0, 2, 0);
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.fill = GridBagConstraints.BOTH;
        this.add(downButton, gbc);
        gbc = null;

        gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.WEST;
        gbc.gridx = 3;
        gbc.gridy = 6;
        gbc.gridwidth = 1;
        gbc.insets = new Insets(2, 0, 2, 0);
        gbc.fill = GridBagConstraints.BOTH;
        this.add(bottomField, gbc);
        gbc = null;

        // Rows 8 and 9 put the caption in columns 1 to 2 and the value in columns 3 to 5.
        gbc = new GridBagConstraints();
        gbc.gridx = 1;
        gbc.gridy = 8;
        gbc.gridwidth = 2;
        gbc.insets = new Insets(2, 0, 4, 0);
        gbc.fill = GridBagConstraints.BOTH;
        this.add(dimensionsCaption, gbc);
        gbc = null;

        gbc = new GridBagConstraints();
        gbc.gridx = 3;
        gbc.gridy = 8;
        gbc.gridwidth = 3;
        gbc.insets = new Insets(2, 0, 4, 0);
        gbc.fill = GridBagConstraints.BOTH;
        this.add(dimensionsValue, gbc);
        gbc = null;

        gbc = new GridBagConstraints();
        gbc.gridx = 1;
        gbc.gridy = 9;
        gbc.gridwidth = 2;
        gbc.insets = new Insets(2, 0, 4, 0);
        gbc.fill = GridBagConstraints.BOTH;
        this.add(aspectRatioCaption, gbc);
        gbc = null;

        gbc = new GridBagConstraints();
        gbc.gridx = 3;
        gbc.gridy = 9;
        gbc.gridwidth = 3;
        gbc.insets = new Insets(2, 0, 4, 0);
        gbc.fill = GridBagConstraints.BOTH;
        this.add(aspectRatioValue, gbc);
        gbc = null;

        gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.WEST;
        gbc.gridx = 1;
        gbc.gridy = 10;
        gbc.gridwidth = 5;
        gbc.insets = new Insets(5, 0, 5, 0);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        // The separator only fills horizontally, so it stays a thin line across row 10.
        this.add(separator, gbc);

        gbc = new GridBagConstraints();
        gbc.gridx = 1;
        gbc.gridy = 11;
        gbc.gridwidth = 5;
        gbc.insets = new Insets(2, 0, 2, 0);
        gbc.fill = GridBagConstraints.BOTH;
        // Crop sits in row 11 and cancel in row 12, each spanning the five content columns; row 13
        // is bottom padding.
        this.add(cropButton, gbc);
        gbc = null;

        gbc = new GridBagConstraints();
        gbc.gridx = 1;
        gbc.gridy = 12;
        gbc.gridwidth = 5;
        gbc.insets = new Insets(2, 0, 2, 0);
        gbc.fill = GridBagConstraints.BOTH;
        this.add(cancelButton, gbc);
        gbc = null;

        // Both flags are reset before the panel can appear, so no earlier result is read as this
        // one.
        finished = false;
        accepted = false;
        // The loop below ends only through actionPerformed or an interrupt. This constructor must
        // therefore run on a thread other than the Swing event thread, which shows the panel and
        // delivers the button clicks.
        SwingUtilities.invokeLater(new ShowPanelTask(this));
        // Poll faster while the crop selection is being changed
        long actionInhibit = 100L;
        while (!finished) {
            try {
                Thread.sleep(actionInhibit);
                // While dragging, the geometry is recomputed about every 10 ms, up to 100 times a
                // second. When idle, the loop checks every 100 ms and recomputes nothing.
                if (MainWindow.imageMouseHandler.dragged) {
                    actionInhibit = 10L;
                    computeCropGeometry();
                } else {
                    actionInhibit = 100L;
                }
            } catch (InterruptedException ie) {

                // Treat an interruption as a cancelled crop
                accepted = false;
                // The loop condition is checked next, so an interrupt ends the wait at once with
                // accepted false.
                finished = true;
            }

        }
        // Removal runs later on the Swing thread, after the loop has already ended on this thread.
        SwingUtilities.invokeLater(new RemovePanelTask(this));

        // Release the controls
        instructionArea = null;
        cropButton = null;
        cancelButton = null;
        leftButton = null;
        rightButton = null;
        upButton = null;
        downButton = null;
        leftField = null;
        rightField = null;
        topField = null;
        bottomField = null;
        leftText = null;
        rightText = null;
        topText = null;
        bottomText = null;
    }

    // Compute the crop offsets, crop size and aspect ratio from the current selection and update the labels
    private void computeCropGeometry() {

        // Margins are measured from each frame edge to the selection. For example, image 4000x3000
        // with cell X 500..3500 and Y 0..2000 gives left 500, right 500, top 0, bottom 1000, size
        // 3000x2000 and ratio 1.5 : 1.
        leftMargin = MainWindow.cellStartX;
        rightMargin = MainWindow.imageWidth - MainWindow.cellEndX;
        topMargin = MainWindow.cellStartY;
        bottomMargin = MainWindow.imageHeight - MainWindow.cellEndY;

        cropWidth = MainWindow.cellEndX - MainWindow.cellStartX;
        cropHeight = MainWindow.cellEndY - MainWindow.cellStartY;
        // A zero or negative width or height, from a selection that has not been dragged out, is
        // reported as [0,0] with ratio 1:1.
        if (cropWidth > 0 && cropHeight > 0) {
            if (cropWidth >= cropHeight) {
                // Dividing the larger side by the smaller keeps the shown ratio at or above 1. The
                // value is rounded by RoundingUtil before display.
                widthRatio = RoundingUtil.roundToPrecision((float) cropWidth / (float) cropHeight);
                heightRatio = 1.0f;
            } else {
                heightRatio = RoundingUtil.roundToPrecision((float) cropHeight / (float) cropWidth);
                widthRatio = 1.0f;
            }
        } else {
            cropWidth = 0;
            cropHeight = 0;
            widthRatio = 1.0f;
            heightRatio = 1.0f;
        }

        // The fields are written on the polling thread; the labels are refreshed from them later
        // on the Swing thread.
        SwingUtilities.invokeLater(new StatusLabelUpdater(this));
    }

    final boolean isAccepted() {
        return accepted;
    }

    final String getResultMode() {
        return resultMode;
    }

    /**
     * Clears the result mode and parsed offsets but leaves accepted unchanged.
     */
    final void reset() {
        resultMode = null;
        cropRect = null;
    }

    // Action listener for Ok and Cancel buttons for end crop mode
    @Override
    public void actionPerformed(ActionEvent e) {

        if ("crop Ok".equals(e.getActionCommand())) {

            // Empty offset fields count as zero
            leftText = leftField.getText().replaceAll("\\s", "");
            if (leftText.equals("")) {
                leftText = "0";
            }
            rightText = rightField.getText().replaceAll("\\s", "");
            if (rightText.equals("")) {
                rightText = "0";
            }
            topText = topField.getText().replaceAll("\\s", "");
            if (topText.equals("")) {
                topText = "0";
            }
            bottomText = bottomField.getText().replaceAll("\\s", "");
            if (bottomText.equals("")) {
                bottomText = "0";
            }

            // Parse the offsets; null marks invalid input
            cropRect = null;
            // Text that is not an int, such as "12px", a lone "-" or a number beyond the int
            // range, throws and leaves cropRect null. A value such as "-5" parses.
            try {
                cropRect = new int[4];
                cropRect[0] = Integer.parseInt(leftText);
                cropRect[1] = Integer.parseInt(rightText);
                cropRect[2] = Integer.parseInt(topText);
                cropRect[3] = Integer.parseInt(bottomText);
            } catch (NumberFormatException nfe) {
                cropRect = null;
            }

            // Accept only a crop of at least the minimum size with valid offsets
            int actualWidth = MainWindow.cellEndX - MainWindow.cellStartX;
            int actualHeight = MainWindow.cellEndY - MainWindow.cellStartY;

            // With minCropSize 4, a selection 3 wide fails, and the panel stays open for another
            // try.
            if (actualWidth >= owner.minCropSize && actualHeight >= owner.minCropSize && cropRect != null) {
                accepted = true;
                resultMode = "cropModeString";
                finished = true;
            } else {
                accepted = false;
                // Keeping finished false leaves the polling loop running, so the user can correct
                // the offsets or the rectangle.
                finished = false;
            }
        }

        // Cancel ends the loop whether or not a crop confirm was tried before.
        if ("cancel".equals(e.getActionCommand())) {
            accepted = false;
            finished = true;
        }
    }

    /**
     * Puts this panel into the tool scroll pane in place of the default tool panel. Outside the
     * compact layout, it also removes the right panel and hides the divider. It then flags a
     * redraw and repaints through the detached or embedded OpenGL canvas, or through the Swing
     * image panel when OpenGL is not active.
     */
    final void enterCropMode() {
        setOpaque(true);
        AstroPixelProcessor.toolScrollPane.setViewportView(this);
        AstroPixelProcessor.toolScrollPane.setVisible(true);
        AstroPixelProcessor.toolContainer.remove(AstroPixelProcessor.defaultToolPanel);
        AstroPixelProcessor.toolContainer.add(AstroPixelProcessor.toolScrollPane);
        AstroPixelProcessor.toolContainer.updateUI();
        AstroPixelProcessor.defaultToolPanel.setVisible(false);
        AstroPixelProcessor.toolPanelShown = true;
        if (AstroPixelProcessor.compactLayout == false) {
            // The divider location is saved here so that exitCropMode can put it back.
            AstroPixelProcessor.savedDividerLocation = AstroPixelProcessor.mainSplitPane.getDividerLocation();
            AstroPixelProcessor.mainSplitPane.remove(AstroPixelProcessor.rightPanel);
            AstroPixelProcessor.mainSplitPane.setDividerSize(0);
        }

        MainWindow.redrawRequested = true;

        if (AstroPixelProcessor.openGlAvailable && AstroPixelProcessor.openGlViewerActive) {
            if (AstroPixelProcessor.imageViewerDetached) {
                MainWindow.imageViewerCanvas.display();
            } else {
                MainWindow.imageCanvas.display();
            }
        } else {
            MainWindow.imagePanel.repaint();
        }
    }

    /**
     * Reverses enterCropMode. It restores the default tool panel and, outside the compact layout,
     * the right panel at the saved divider location with a divider width of 24. It then redraws
     * the image in the same way.
     */
    final void exitCropMode() {
        AstroPixelProcessor.defaultToolPanel.setVisible(true);
        AstroPixelProcessor.toolContainer.remove(AstroPixelProcessor.toolScrollPane);
        AstroPixelProcessor.toolContainer.add(AstroPixelProcessor.defaultToolPanel);
        AstroPixelProcessor.toolContainer.updateUI();
        AstroPixelProcessor.toolScrollPane.setVisible(false);
        AstroPixelProcessor.toolScrollPane.remove(this);
        AstroPixelProcessor.toolPanelShown = false;

        if (AstroPixelProcessor.compactLayout == false) {
            AstroPixelProcessor.mainSplitPane.setRightComponent(AstroPixelProcessor.rightPanel);
            AstroPixelProcessor.mainSplitPane.setDividerLocation(AstroPixelProcessor.savedDividerLocation);
            AstroPixelProcessor.mainSplitPane.setDividerSize(24);
        }

        MainWindow.redrawRequested = true;

        if (AstroPixelProcessor.openGlAvailable && AstroPixelProcessor.openGlViewerActive) {
            if (AstroPixelProcessor.imageViewerDetached) {
                MainWindow.imageViewerCanvas.display();
            } else {
                MainWindow.imageCanvas.display();
            }
        } else {
            MainWindow.imagePanel.repaint();
        }
    }
}
