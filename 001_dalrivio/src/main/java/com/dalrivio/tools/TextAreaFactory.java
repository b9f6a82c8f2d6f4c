/*
 * Builds a read-only Swing text area holding the given text, with 10-pixel margins on all sides,
 * the application text font, a dark gray background and a light foreground color.
 */
package com.dalrivio.tools;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.Color;
import java.awt.Insets;

import javax.swing.JTextArea;

public class TextAreaFactory {
    
    public static JTextArea createTextArea (String text) {
        JTextArea _j = new JTextArea();
            _j.setMargin(new Insets(10, 10, 10, 10));
            _j.setEditable(false);
            _j.setFont(AstroPixelProcessor.textFont);
            _j.setBackground(Color.DARK_GRAY);
            _j.setForeground(new Color(204, 255, 255));
            _j.append(text);
        return _j;
    }
}
