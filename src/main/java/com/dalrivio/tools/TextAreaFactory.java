package com.dalrivio.tools;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.Color;
import java.awt.Insets;

import javax.swing.JTextArea;

/**
 * Builds the read-only text areas used to display messages in the application's dark theme.
 */
public class TextAreaFactory {
    //returns a customized JTextArea (input string will be appended to the text area and the text area will be made non-editable)
    public static JTextArea createTextArea(String string) {
        // Light text on dark gray with 10 px margins. The text is appended once, and
        // setEditable(false) blocks user edits.
        final JTextArea textArea = new JTextArea();
        textArea.setMargin(new Insets(10, 10, 10, 10));
        textArea.setEditable(false);
        textArea.setFont(AstroPixelProcessor.textFont);
        textArea.setBackground(Color.DARK_GRAY);
        textArea.setForeground(new Color(204, 255, 255));
        textArea.append(string);
        return textArea;
    }
}
