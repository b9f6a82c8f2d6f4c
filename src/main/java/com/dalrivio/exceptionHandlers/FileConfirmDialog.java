/*
 * Shows a modal yes/no question about a file. A read-only block with the file's path is stacked
 * above a text area supplied by the caller. Both use the shared dialog font and light-cyan text on
 * dark grey, and the method returns the user's choice.
 */
package com.dalrivio.exceptionHandlers;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.Color;
import java.io.File;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;

public class FileConfirmDialog {
                                               
    public FileConfirmDialog(){
        
    }
                                                                                           
    /**
     * Returns the JOptionPane result: YES_OPTION (0), NO_OPTION (1), or CLOSED_OPTION (-1) if the
     * window is closed without a choice. The path comes from getPath, so a relative File is shown
     * relative here.
     */
    public int showConfirmWithFile(String title, JTextArea textArea, File file){
        int o = -1;
        JTextArea jta_title = new JTextArea();
        jta_title.append("     "+System.lineSeparator());
        jta_title.append(new String("file: "+System.lineSeparator()));
        jta_title.append(file.getPath()+System.lineSeparator());
        jta_title.append("     ");
         
        jta_title.setFont(AstroPixelProcessor.dialogFont);
        jta_title.setForeground(new Color(204,255,255));
        jta_title.setBackground(Color.DARK_GRAY);
        jta_title.setEditable(false);
        
        // The caller's area is not copied but restyled in place. Only its font and colours change,
        // so it stays as editable as the caller made it.
        JTextArea jta_second = textArea;
        jta_second.setFont(AstroPixelProcessor.dialogFont);
        jta_second.setForeground(new Color(204,255,255));
        jta_second.setBackground(Color.DARK_GRAY);
        
        JComponent[] mess = new JComponent[] {jta_title, jta_second};
        o = JOptionPane.showConfirmDialog(AstroPixelProcessor.mainFrame, mess, title, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,AstroPixelProcessor.dialogIcon); 
        mess = null;
        return o;
    }

}
