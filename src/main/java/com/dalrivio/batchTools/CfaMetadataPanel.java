/*
 * Builds a form for entering FITS metadata values (ISO/gain, exposure, instrument, filter,
 * session) and for adding or removing a CFA pattern, then blocks its constructing thread until the
 * user submits or cancels. The constructor lays out the widgets, schedules PanelShowTask and then
 * polls the volatile done flag every 10 ms. actionPerformed runs on the event dispatch thread; it
 * checks the input, packs it into an eight-slot headerParams array and sets done. After the wait
 * the constructor schedules PanelHideTask and drops its widget references, so the caller reads the
 * outcome afterwards through isModified, getHeaderMode and getHeaderParams. enterPanel and
 * exitPanel swap this form in and out of the application's tool container and redraw the image
 * viewer.
 */
package com.dalrivio.batchTools;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.demosaic.DemosaicWorker;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Objects;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

//NOTE: numeric metadata values are double, not float

class CfaMetadataPanel extends JPanel implements ActionListener 
{
    private static final long serialVersionUID = 1L;
    /**
     * Held for the whole life of the form; the constructor rejects null.
     */
    final HeaderModifyAction host;
    private JTextArea infoArea;
    private JButton modifyButton;
    private JLabel isoGainLabel,exposureLabel,instrumentLabel,filterLabel,sessionLabel;
    private JTextField isoGainField,exposureField,instrumentField,filterField,sessionField;
    /**
     * Cleaned text of each field from the last modify click, or null when that field was left
     * blank.
     */
    private String isoGainValue,exposureValue,instrumentValue,filterValue,sessionValue;
    /**
     * Package-private, unlike most of the other widgets, and given the toggle listeners that are
     * built with a reference to this panel.
     */
    JCheckBox addCfaCheckBox;
    private JComboBox cfaComboBox;
    JCheckBox removeCfaCheckBox;
    private JComboBox undemosaicComboBox;
    /**
     * Filled on a successful modify click: 0 ISO/gain as Double, 1 exposure as Double, 2
     * instrument as String, 3 add-CFA and 4 remove-CFA as Boolean, 5 the CFA pattern String, 6
     * filter and 7 session as one-element String arrays. Slots for blank fields stay null.
     */
    private Object[]headerParams;
    private JButton  cancelButton;
    /**
     * Written by actionPerformed on the event dispatch thread and polled by the constructor's
     * thread; volatile makes those writes visible to the waiting loop. done ends the wait, and
     * modified tells whether headerParams holds a submission.
     */
    private volatile boolean done,modified;
    /**
     * Set to "manipulateHeaderModeString" only on a successful modify click, and cleared again by
     * clearHeaderParams.
     */
    private String headerMode;
    /**
     * Copied from the constructor's removeCFA argument. When it is false, the remove checkbox is
     * ignored on submit even if it is ticked.
     */
    private boolean  undemosaicAllowed;
        
    /**
     * Must be called off the event dispatch thread: it waits for clicks that are delivered on that
     * thread, and the show task it queues could never run while that thread was blocked here.
     */
    CfaMetadataPanel(final HeaderModifyAction hostParam, final boolean removeCFA)
    {
        super();
        host = Objects.requireNonNull(hostParam);
        undemosaicAllowed = removeCFA;
        infoArea = new JTextArea();
        infoArea.setMargin(new java.awt.Insets(10,10,10,10));
        infoArea.setEditable(false);
        infoArea.setFont(AstroPixelProcessor.defaultFont);
        infoArea.setBackground(Color.DARK_GRAY);
        infoArea.setForeground(new Color(102,255,255));
  
        // The info text is padded with spaces and blank lines so it sits roughly centred in its
        // fixed 100-pixel row.
        infoArea.append("    "+System.lineSeparator());
        infoArea.append("       Please modify the"+System.lineSeparator()+"        metadata / CFA"+
               System.lineSeparator()+"      using the following"+System.lineSeparator()+"         metadata tags ");
        infoArea.append("    "+System.lineSeparator());

        
        cancelButton = new JButton("cancel");
        cancelButton.setActionCommand("cancel");
        cancelButton.addActionListener(this);
        cancelButton.setFont(AstroPixelProcessor.defaultFont);
        cancelButton.setForeground(new Color(204,255,255));
        cancelButton.setBackground(Color.DARK_GRAY);
          
        modifyButton = new JButton("modify FITS metadata/CFA");
        modifyButton.setActionCommand("modify header");
        modifyButton.addActionListener(this);
        modifyButton.setFont(AstroPixelProcessor.defaultFont);
        modifyButton.setForeground(new Color(204,255,255));
        modifyButton.setBackground(Color.DARK_GRAY);
          
        isoGainLabel = new JLabel("ISO/gain");
        isoGainLabel.setFont(AstroPixelProcessor.defaultFont);
        isoGainLabel.setForeground(new Color(204,255,255));
          
        exposureLabel = new JLabel("exposure(s)");
        exposureLabel.setFont(AstroPixelProcessor.defaultFont);
        exposureLabel.setForeground(new Color(204,255,255));
          
        instrumentLabel = new JLabel("instrument");
        instrumentLabel.setFont(AstroPixelProcessor.defaultFont);
        instrumentLabel.setForeground(new Color(204,255,255));
          
        filterLabel = new JLabel("filter");
        filterLabel.setFont(AstroPixelProcessor.defaultFont);
        filterLabel.setForeground(new Color(204,255,255));
          
        sessionLabel = new JLabel("session");
        sessionLabel.setFont(AstroPixelProcessor.defaultFont);
        sessionLabel.setForeground(new Color(204,255,255));
          
        isoGainField = new JTextField(12);
        isoGainField.setFont(AstroPixelProcessor.defaultFont);
          
        exposureField = new JTextField(12);
        exposureField.setFont(AstroPixelProcessor.defaultFont);
          
        instrumentField = new JTextField(12);
        instrumentField.setFont(AstroPixelProcessor.defaultFont);
          
        filterField = new JTextField(12);
        filterField.setFont(AstroPixelProcessor.defaultFont);
         
        sessionField = new JTextField(12);
        sessionField.setFont(AstroPixelProcessor.defaultFont);
               
        addCfaCheckBox = new JCheckBox("add CFA");
        addCfaCheckBox.setForeground(new Color(204,255,255));
        addCfaCheckBox.setFont(AstroPixelProcessor.defaultFont);
               
        // Items of both pattern combo boxes are cast to String on submit, so both pattern arrays
        // must hold Strings; index 0 is the preselected pattern.
        cfaComboBox = new JComboBox(DemosaicWorker.knownCfaPatterns);
        cfaComboBox.setFont(AstroPixelProcessor.defaultFont);
        cfaComboBox.setSelectedIndex(0);
               
        JSeparator separatorTop = new JSeparator(SwingConstants.HORIZONTAL);
        separatorTop.setBackground(Color.BLACK);
        separatorTop.setForeground(new Color(102,255,255));
               
        removeCfaCheckBox = new JCheckBox("remove CFA / undemosaic");
        removeCfaCheckBox.setForeground(new Color(204,255,255));
        removeCfaCheckBox.setFont(AstroPixelProcessor.defaultFont);
               
        undemosaicComboBox = new JComboBox(DemosaicWorker.cfaPatternsWithSupported);
        undemosaicComboBox.setFont(AstroPixelProcessor.defaultFont);
        undemosaicComboBox.setSelectedIndex(0);
               
        JSeparator separatorBottom = new JSeparator(SwingConstants.HORIZONTAL);
        separatorBottom.setBackground(Color.BLACK);
        separatorBottom.setForeground(new Color(102,255,255));
                  
        // The two CFA checkboxes each get their own toggle listener, separate from this panel's
        // button handling in actionPerformed.
        addCfaCheckBox.addActionListener(new AddCfaToggleListener(this));
        removeCfaCheckBox.addActionListener(new RemoveCfaToggleListener(this));
        GridBagLayout gridBagLayout = new GridBagLayout();
        // Four columns: narrow margins in 0 and 3, labels in 1 (80 px) and fields in 2 (160 px).
        // Sixteen rows: top margin, info text, gap, five field rows 3 to 7, add-CFA row 8,
        // separator 9, remove CFA rows 10 and 11, separator 12, buttons 13 and 14, bottom margin
        // 15.
        gridBagLayout.columnWidths = new int[] {20,80,160,20};
        // All weights are zero, so no cell receives extra space; the grid keeps these sizes and
        // stays centred in the panel when the viewport is larger.
        gridBagLayout.columnWeights = new double[]{0.0D,0.0D,0.0D,0.0D};
        gridBagLayout.rowHeights = new int[] {20,100,10,40,40,40,40,40,40,20,40,40,20,40,40,20};
        gridBagLayout.rowWeights = new double[]{0.0D,0.0D,0.0D,0.0D,0.0D,0.0D,0.0D,0.0D,0.0D,0.0D,0.0D,0.0D,0.0D,0.0D,0.0D,0.0D};
        setLayout(gridBagLayout);
        setBackground(Color.BLACK); 
                      
        // Each component gets a fresh constraints object, so no setting carries over from the one
        // placed before it.
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        // The info text spans both the label column and the field column.
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        add(infoArea,gridBagConstraints); 
                 
        gridBagConstraints = null;
        gridBagConstraints = new GridBagConstraints();
        // With fill BOTH each component fills its whole cell, so the EAST and WEST anchors only
        // matter if fill is changed.
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.gridwidth = 1;
        gridBagConstraints.insets = new Insets(2,0,2,0);
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        add(isoGainLabel,gridBagConstraints); 
                 
        gridBagConstraints = null;
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.gridwidth = 1;
        gridBagConstraints.insets = new Insets(2,0,2,0);
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        add(isoGainField,gridBagConstraints); 
                 
        gridBagConstraints = null;
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.gridwidth = 1;
        gridBagConstraints.insets = new Insets(2,0,2,0);
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        add(exposureLabel,gridBagConstraints); 
                 
        gridBagConstraints = null;
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.gridwidth = 1;
        gridBagConstraints.insets = new Insets(2,0,2,0);
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        add(exposureField,gridBagConstraints); 
                 
        gridBagConstraints = null;
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.gridwidth = 1;
        gridBagConstraints.insets = new Insets(2,0,2,0);
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        add(instrumentLabel,gridBagConstraints); 
                 
        gridBagConstraints = null;
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.gridwidth = 1;
        gridBagConstraints.insets = new Insets(2,0,2,0);
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        add(instrumentField,gridBagConstraints); 
                 
        gridBagConstraints = null;
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 6;
        gridBagConstraints.gridwidth = 1;
        gridBagConstraints.insets = new Insets(2,0,2,0);
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        add(filterLabel,gridBagConstraints); 
                 
        gridBagConstraints = null;
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 6;
        gridBagConstraints.gridwidth = 1;
        gridBagConstraints.insets = new Insets(2,0,2,0);
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        add(filterField,gridBagConstraints); 
                 
        gridBagConstraints = null;
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 7;
        gridBagConstraints.gridwidth = 1;
        gridBagConstraints.insets = new Insets(2,0,2,0);
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        add(sessionLabel,gridBagConstraints); 
                 
        gridBagConstraints = null;
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 7;
        gridBagConstraints.gridwidth = 1;
        gridBagConstraints.insets = new Insets(2,0,2,0);
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        add(sessionField,gridBagConstraints); 
                 
        gridBagConstraints = null;
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 8;
        gridBagConstraints.gridwidth = 1;
        gridBagConstraints.insets = new Insets(2,0,2,0);
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        add(addCfaCheckBox,gridBagConstraints); 
                 
        gridBagConstraints = null;
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 8;
        gridBagConstraints.gridwidth = 1;
        // Bottom inset 4 instead of 2 leaves extra room between the CFA combo box and the
        // separator row below.
        gridBagConstraints.insets = new Insets(2,0,4,0);
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        add(cfaComboBox,gridBagConstraints); 
                 
        gridBagConstraints = null;
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 9;
        gridBagConstraints.gridwidth = 2;
        // The upper separator spans both columns and is pushed down by 4 pixels inside its
        // 20-pixel row.
        gridBagConstraints.insets = new Insets(4,0,0,0);
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        add(separatorTop,gridBagConstraints); 
                 
        gridBagConstraints = null;
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 10;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.insets = new Insets(2,0,2,0);
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        add(removeCfaCheckBox,gridBagConstraints); 
                 
        gridBagConstraints = null;
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 11;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.insets = new Insets(2,0,2,0);
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        add(undemosaicComboBox,gridBagConstraints); 
                 
        gridBagConstraints = null;
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 12;
        gridBagConstraints.gridwidth = 2;
        // Insets of 5 above and below set the lower separator off from the remove-CFA combo box
        // and the buttons.
        gridBagConstraints.insets = new Insets(5,0,5,0);
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        add(separatorBottom,gridBagConstraints); 
                 
        gridBagConstraints = null;
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 13;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.insets = new Insets(2,0,2,0);
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        add(modifyButton,gridBagConstraints); 
                 
        gridBagConstraints = null;
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 14;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.insets = new Insets(2,0,2,0);
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        add(cancelButton,gridBagConstraints);  
     
         // Both flags start false; if the wait ends with modified still false, the user cancelled
         // or the thread was interrupted.
         done = false;
         modified = false;
         // The form is shown later on the event dispatch thread, while this thread checks done
         // every 10 ms until modify succeeds or cancel is pressed.
         SwingUtilities.invokeLater(new PanelShowTask(this));
         //wait until the user has modified the metadata or cancelled
         while (!done)
           {
              // An interrupt ends the wait exactly as a cancel would, and the interrupt status is
              // set again so the caller can still see it.
              try {Thread.sleep(10L);}
              catch (InterruptedException ie) {modified = false;done = true; Thread.currentThread().interrupt(); break;}
           }
          
          // Hiding is also queued on the event dispatch thread; the constructor returns without
          // waiting for it.
          SwingUtilities.invokeLater(new PanelHideTask(this));
          // Widget and text references are dropped once the result is settled; headerParams,
          // headerMode and modified are kept for the caller. The early return at the top of
          // actionPerformed keeps any later click away from these null fields.
          infoArea = null;
          cancelButton = null;
          
          modifyButton = null;
          
          isoGainLabel = null;
          exposureLabel = null;
          instrumentLabel = null;
          
          isoGainField = null;
          exposureField = null;
          instrumentField = null;
          isoGainValue = null;
          exposureValue = null;
          instrumentValue = null;
          
          filterLabel = null;
          sessionLabel = null;
          filterField = null;
          sessionField = null;
          filterValue = null;
          sessionValue = null;
          
          addCfaCheckBox = null;
          cfaComboBox = null;
          removeCfaCheckBox = null;
          undemosaicComboBox = null;
    }
      
     /**
      * Read by the caller after the constructor returns. modified true means getHeaderParams
      * returns the submitted array and getHeaderMode returns the mode string.
      */
     final boolean isModified() {return modified;}
     final String getHeaderMode() {return headerMode;}
     final Object[] getHeaderParams() {return headerParams;}
     /**
      * Drops the submitted array and mode but leaves modified as it was.
      */
     final void clearHeaderParams() {headerMode = null; headerParams = null;}
     //interactive modification of headers (including CFA)
     @Override public void actionPerformed(final ActionEvent ae)  
     {       
              
         // Once the wait has ended the form no longer accepts input.
         if (done) {return;}
         // On a modify click the text is read, cleaned and converted. A blank form or a value that
         // cannot be parsed leaves done false, so the form stays open.
         if ("modify header".equals(ae.getActionCommand()))
              { 
                  // All whitespace is stripped and commas become decimal points, so " 1 600,5 "
                  // becomes "1600.5" and is later parsed to 1600.5; an empty result counts as
                  // blank.
                  isoGainValue = isoGainField.getText().replaceAll("\\s","").replaceAll(",",".");
                  if (isoGainValue.equals("")) {isoGainValue = null;}
                  exposureValue = exposureField.getText().replaceAll("\\s","").replaceAll(",",".");
                  if (exposureValue.equals("")) {exposureValue = null;}
                  // Instrument, filter and session text is kept exactly as typed. Only a
                  // completely empty field counts as blank, so a single space is a value.
                  instrumentValue = instrumentField.getText();
                  if (instrumentValue.equals("")) {instrumentValue = null;}
                  filterValue = filterField.getText();
                  if (filterValue.equals("")) {filterValue = null;}
                  sessionValue = sessionField.getText();
                  if (sessionValue.equals("")) {sessionValue = null;}
               
                  // The add pattern is read only when its box is ticked and otherwise stays null.
                  boolean addCFA = addCfaCheckBox.isSelected();
                  String addCfaPattern=null;
                  if (addCFA) {addCfaPattern = (String)cfaComboBox.getItemAt(cfaComboBox.getSelectedIndex());}
               
                  // Remove CFA is read only when allowed. Its pattern then replaces the add
                  // pattern, so with both boxes ticked slot 5 holds the undemosaic pattern while
                  // slots 3 and 4 are both true.
                  boolean removeCFA = false;
                  if (undemosaicAllowed)
                    {
                       removeCFA = removeCfaCheckBox.isSelected();
                       if (removeCFA) {addCfaPattern = (String)undemosaicComboBox.getItemAt(undemosaicComboBox.getSelectedIndex());}
                    }
                  // With nothing entered and no box ticked the click is ignored and the wait goes
                  // on.
                  if ((isoGainValue == null) && (exposureValue == null) && (instrumentValue == null) && (!addCFA) && (!removeCFA)
                     && (filterValue == null) && (sessionValue == null))
                    {modified = false; done = false;}
                  else
                    {
                      try
                       {  
                          // A new array is made on each attempt. A non-numeric ISO/gain or
                          // exposure such as "abc" throws before modified and done are set, so the
                          // user can correct it and click again.
                          headerParams = new Object[8];
                          if (isoGainValue != null) {headerParams[0] = Double.parseDouble(isoGainValue);} 
                          if (exposureValue != null) {headerParams[1] = Double.parseDouble(exposureValue);}
                          if (instrumentValue != null) {headerParams[2] = instrumentValue;}
                          // Filter and session are wrapped in one-element arrays, unlike
                          // instrument, which is stored as a plain String.
                          if (filterValue != null) {headerParams[6] = new String[]{filterValue};}
                          if (sessionValue != null) {headerParams[7] = new String[]{sessionValue};}
                          // Slots 3 to 5 are set on every successful click; slot 5 is null when
                          // neither CFA box applies.
                          headerParams[3] = addCFA;
                          headerParams[4] = removeCFA;
                          headerParams[5] = addCfaPattern;
                          modified = true; 
                          // done is written last: as a volatile write it makes headerParams and
                          // headerMode visible to the waiting thread once that thread sees done
                          // true.
                          headerMode = "manipulateHeaderModeString";
                          done = true;
                       }
                       catch (NumberFormatException nfe) {modified = false; done = false;}
                    }
             }
       
          // Cancel ends the wait with modified false, whatever was typed.
          if ("cancel".equals(ae.getActionCommand())) 
             {modified = false;
              done = true;
              }
    }
        
    //show this form in place of the viewer panel
    final void enterPanel()
      {
          setOpaque(true);
          // This form goes into the tool scroll pane, and that pane replaces the default tool
          // panel in the tool container.
          AstroPixelProcessor.toolScrollPane.setViewportView(this);
          AstroPixelProcessor.toolScrollPane.setVisible(true);
          AstroPixelProcessor.toolContainer.remove(AstroPixelProcessor.defaultToolPanel);
          AstroPixelProcessor.toolContainer.add(AstroPixelProcessor.toolScrollPane);
          AstroPixelProcessor.toolContainer.updateUI();
          AstroPixelProcessor.defaultToolPanel.setVisible(false);
          
          AstroPixelProcessor.toolPanelShown = true; //metadata / CFA modification panel is active
          // In the wide layout the divider position is saved, and the right panel is removed with
          // a zero-width divider. exitPanel restores both, so it relies on enterPanel having run
          // first.
          if (!AstroPixelProcessor.compactLayout) 
             {AstroPixelProcessor.savedDividerLocation = AstroPixelProcessor.mainSplitPane.getDividerLocation();
              AstroPixelProcessor.mainSplitPane.remove(AstroPixelProcessor.rightPanel);
              AstroPixelProcessor.mainSplitPane.setDividerSize(0);
              }
          
          // The viewer is then redrawn: through the detached or embedded OpenGL canvas when that
          // viewer is active, otherwise by repainting the image panel.
          MainWindow.refreshRequested = true;
          if (AstroPixelProcessor.openGlAvailable && AstroPixelProcessor.openGlViewerActive)
               {if (AstroPixelProcessor.imageViewerDetached) {MainWindow.imageViewerCanvas.display();}
                else {MainWindow.imageCanvas.display();}
               }
          else {MainWindow.imagePanel.repaint();} 
      }

     final void exitPanel() //switch back to the viewer panel
      {
          // Reverses enterPanel: the default tool panel goes back into the container and this form
          // is removed from the scroll pane.
          AstroPixelProcessor.defaultToolPanel.setVisible(true);
          AstroPixelProcessor.toolContainer.remove(AstroPixelProcessor.toolScrollPane);
          AstroPixelProcessor.toolContainer.add(AstroPixelProcessor.defaultToolPanel);
          AstroPixelProcessor.toolContainer.updateUI();
          AstroPixelProcessor.toolScrollPane.setVisible(false);
          AstroPixelProcessor.toolScrollPane.remove(this);
          AstroPixelProcessor.toolPanelShown = false; //metadata / CFA modification panel is inactive
          // The right panel comes back at the location saved by enterPanel, and the divider width
          // is set to a fixed 24 rather than to any earlier value.
          if (!AstroPixelProcessor.compactLayout) 
              {AstroPixelProcessor.mainSplitPane.setRightComponent(AstroPixelProcessor.rightPanel);
               AstroPixelProcessor.mainSplitPane.setDividerLocation(AstroPixelProcessor.savedDividerLocation);
               AstroPixelProcessor.mainSplitPane.setDividerSize(24);
               }
          // Same redraw as in enterPanel, so the viewer reflects the restored layout.
          MainWindow.refreshRequested = true;
          if (AstroPixelProcessor.openGlAvailable && AstroPixelProcessor.openGlViewerActive)
              {if (AstroPixelProcessor.imageViewerDetached) {MainWindow.imageViewerCanvas.display();}
               else {MainWindow.imageCanvas.display();}
              }
          else {MainWindow.imagePanel.repaint();}
     }
}
