/*
 * Arranges caller-supplied Swing components into the console window and returns the same frame
 * that was passed in. The constructor only stores the components; build() then sizes and places
 * the frame from WindowLayout, wraps the text area in a bordered dark panel shown through the
 * scroll pane, and puts the action button and check box in a black strip above it.
 */
package com.dalrivio.guicode;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.WindowLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.EtchedBorder;

/*This class will build the Console JFrame for the AstroPixelProcessor.
 */
public class ConsoleFrame {
  
  private JFrame frame;
  private JPanel mainPanel;
  private JScrollPane scrollPane;
  private JButton actionButton;
  private JTextArea textArea;
  private JCheckBox checkBox;
  
  public ConsoleFrame(JFrame pFrame,
                      JPanel pContainer,
                      JScrollPane pScrollPane,
                      JButton pActionButton,
                      JTextArea pTextArea,
                      JCheckBox pCheckBox)
  {
    this.frame = pFrame;
    this.mainPanel = pContainer;
    this.scrollPane = pScrollPane;
    this.actionButton = pActionButton;
    this.textArea = pTextArea;
    this.checkBox = pCheckBox;
  }
  
  // Method interface to build the Console Frame
  public JFrame build()
  {
    // re-configure Console window
    this.frame.setMaximumSize(new Dimension(7680, 4320));
    // Window.setSize enlarges any dimension below this minimum, so a WindowLayout width of 400
    // would still open 600 pixels wide.
    this.frame.setMinimumSize(new Dimension(600, 480));
    this.frame.setPreferredSize(new Dimension(800, 600));
    this.frame.setSize(new Dimension(WindowLayout.frameWidth, WindowLayout.frameHeight) );
    this.frame.setLocation(WindowLayout.frameX, WindowLayout.frameY);
    // With this setting the title-bar close button neither hides nor disposes the window by
    // itself.
    this.frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
    // NORMAL clears an iconified or maximized state so the size and location set above are what
    // the user sees.
    this.frame.setExtendedState(Frame.NORMAL);
    this.frame.setTitle (AstroPixelProcessor.programName + " - Console");
    this.frame.setIconImage(AstroPixelProcessor.programIcon);
    
    // Console Text Pane
    EtchedBorder blackLine = new EtchedBorder(EtchedBorder.RAISED, 
                                              Color.DARK_GRAY, 
                                              Color.black);
    JPanel viewPane = new JPanel();
    viewPane.setBackground(Color.DARK_GRAY);
    viewPane.setBorder(blackLine);
    viewPane.setLayout(new BorderLayout());
    // The panel, not the text area, is the viewport view, so the etched border and dark background
    // scroll together with the text.
    this.scrollPane.setViewportView(viewPane);
    viewPane.add(this.textArea, BorderLayout.CENTER);
    
    // Console Frame Button Panel
    JPanel buttonPanel = new JPanel();
    buttonPanel.setBackground(Color.BLACK);
    buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 10, 10));
    buttonPanel.add(this.actionButton);
    buttonPanel.add(this.checkBox);
    
    // Console Frame Content Pane
    this.mainPanel.setLayout(new BorderLayout());
    this.mainPanel.add(buttonPanel, BorderLayout.NORTH);
    this.mainPanel.add(this.scrollPane, BorderLayout.CENTER);
    
    this.frame.setLayout(new BorderLayout());
    this.frame.add(this.mainPanel, BorderLayout.CENTER);
    
    return this.frame;
  }
}
