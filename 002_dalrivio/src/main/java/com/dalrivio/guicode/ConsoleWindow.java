/*
 * Builds the console window from a frame, panels, scroll pane, button, text area and check box
 * that are passed in ready-made. The constructor only stores them, and buildFrame does all the
 * work. It sets the frame's size, position, title and icon, places the text area in a bordered
 * holder panel inside the scroll pane, puts the button and check box in a strip above it, and
 * returns the same frame it was given.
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
import javax.swing.WindowConstants;
import javax.swing.border.EtchedBorder;

/**
 * Lays out the console window from GUI components that are created outside this class.
 */
public class ConsoleWindow {

    private JFrame frame;
    private JPanel mainPanel;
    private JScrollPane scrollPane;
    private JButton button;
    private JTextArea textArea;
    private JCheckBox checkBox;

    /**
     * Nothing is laid out or changed here; each component is only arranged once buildFrame runs.
     */
    public ConsoleWindow(JFrame frame, JPanel mainPanel, JScrollPane scrollPane, JButton button,
                         JTextArea textArea, JCheckBox checkBox) {
        this.frame = frame;
        this.mainPanel = mainPanel;
        this.scrollPane = scrollPane;
        this.button = button;
        this.textArea = textArea;
        this.checkBox = checkBox;
    }

    /**
     * This is the entry point for creating the console window.
     */
    public JFrame buildFrame() {

        // The frame opens at the stored WindowLayout size and position, not at the 800x600
        // preferred size, and the minimum keeps the user from shrinking it below 600x480.
        frame.setMaximumSize(new Dimension(7680, 4320));
        frame.setMinimumSize(new Dimension(600, 480));
        frame.setPreferredSize(new Dimension(800, 600));
        frame.setSize(new Dimension(WindowLayout.frameWidth, WindowLayout.frameHeight));
        frame.setLocation(WindowLayout.frameX, WindowLayout.frameY);
        // Pressing the window's close button neither hides nor disposes the frame on its own.
        frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        frame.setExtendedState(Frame.NORMAL);
        frame.setTitle(AstroPixelProcessor.appTitle + " - Console");
        frame.setIconImage(AstroPixelProcessor.dialogIcon);

        EtchedBorder raisedEtched = new EtchedBorder(EtchedBorder.RAISED, Color.DARK_GRAY,
                Color.BLACK);        

        JPanel holderPanel = new JPanel();
        holderPanel.setBackground(Color.DARK_GRAY);

        holderPanel.setBorder(raisedEtched);
        holderPanel.setLayout(new BorderLayout());

        // The scroll pane shows the holder panel rather than the text area, so the text area
        // scrolls along with the panel's border and dark background.
        scrollPane.setViewportView(holderPanel);
        holderPanel.add(textArea, BorderLayout.CENTER);

        JPanel buttonPanel = new JPanel();
        buttonPanel.setBackground(Color.BLACK);
        // Centres the button and check box with 10-pixel gaps between them and around the strip.
        buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 10, 10));
        buttonPanel.add(button);
        buttonPanel.add(checkBox);

        mainPanel.setLayout(new BorderLayout());
        mainPanel.add(buttonPanel, BorderLayout.NORTH);
        mainPanel.add(scrollPane, BorderLayout.CENTER);

        frame.setLayout(new BorderLayout());
        frame.add(mainPanel, BorderLayout.CENTER);

        return frame;
    }
}
