/*
 * Builds the same console layout as the console window but inside a caller-supplied panel, so it
 * can be embedded in another container. The constructor stores the components and build() fills
 * and returns that same panel instance.
 */
package com.dalrivio.guicode;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.EtchedBorder;

/*This class will build the Console JPanel for the AstroPixelProcessor container.
 */
public class ConsolePanel {
  
  private JPanel container;
  private JScrollPane scrollPane;
  private JButton actionButton;
  private JTextArea textArea;
  private JCheckBox checkBox;
  
  public ConsolePanel(JPanel pContainer,
                      JScrollPane pScrollPane,
                      JButton pActionButton,
                      JTextArea pTextArea,
                      JCheckBox pCheckBox)
  {
    this.container = pContainer;
    this.scrollPane = pScrollPane;
    this.actionButton = pActionButton;
    this.textArea = pTextArea;
    this.checkBox = pCheckBox;
  }
  
  // Method interface to build the Console Panel
  public JPanel build()
  {
    EtchedBorder blackLine = new EtchedBorder (EtchedBorder.RAISED, 
                                               Color.DARK_GRAY, 
                                               Color.black);
    JPanel viewPane = new JPanel();
    viewPane.setBackground(Color.DARK_GRAY);
    viewPane.setBorder(blackLine);
    viewPane.setLayout(new BorderLayout());
    // The bordered dark panel is the scroll pane's view and the text area fills its center, so
    // scrolling moves the whole bordered area.
    this.scrollPane.setViewportView(viewPane);
    viewPane.add(this.textArea, BorderLayout.CENTER);  
    
    // Console Panel Button Panel
    JPanel buttonPanel = new JPanel();
    buttonPanel.setBackground(Color.BLACK);
    buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 10, 10));
    buttonPanel.add(this.actionButton);
    buttonPanel.add(this.checkBox);  
    
    // Console Panel content pane
    this.container.setLayout(new BorderLayout());
    this.container.add(buttonPanel, BorderLayout.NORTH);
    this.container.add(this.scrollPane, BorderLayout.CENTER);
    
    return this.container;
  }
}
