/*
 * Shows modal information dialogs in the shared style. Each one builds a read-only header from the
 * version fields, puts the message text below it, and waits for the user to dismiss it. The four
 * entry points differ in three ways: the text comes from a caller's area or a plain string, a file
 * path block may be added, and the title is either the fixed field or one the caller gives. Any
 * area the caller supplies is restyled in place, so the caller sees its font, colours, margins and
 * editability change too.
 */
package com.dalrivio.exceptionHandlers;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.Color;
import java.awt.Insets;
import java.io.File;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;

public class WarningDialog {
                                               
    /**
     * Window title for showFileWarning and showWarningArea; the other two methods take their title
     * from the caller.
     */
    private static final String title = "Warning!";

    public WarningDialog(){
        
    }
                                                                                           
    /**
     * Stacks three panels: the version header, the path block, then the caller's message. The path
     * comes from getAbsolutePath, so a relative file is shown resolved against the working
     * directory.
     */
    public void showFileWarning(JTextArea textArea, File file){
        String path = file.getAbsolutePath();
        
        JTextArea jta_title = new JTextArea();
        jta_title.append("     "+System.lineSeparator());
        jta_title.append(new String("file: "+System.lineSeparator()));
        jta_title.append(path+System.lineSeparator());
        
        jta_title.setFont(AstroPixelProcessor.dialogFont);
        jta_title.setForeground(new Color(204,255,255));
        jta_title.setBackground(Color.DARK_GRAY);
        jta_title.setEditable(false);
        jta_title.setMargin(new Insets(10, 10, 10, 10));
        
        // The caller's area is not copied. It is made read-only and given a 10-pixel margin on
        // every side, and it stays that way after the dialog closes.
        JTextArea jta_second = textArea;
        jta_second.setFont(AstroPixelProcessor.dialogFont);
        jta_second.setForeground(new Color(204,255,255));
        jta_second.setBackground(Color.DARK_GRAY);
        jta_second.setEditable(false);
        jta_second.setMargin(new Insets(10, 10, 10, 10));
        
        JTextArea titleArea = new JTextArea();
        String title_message = "Astro Pixel Processor - 2.0.0-beta49"+System.lineSeparator()+AstroPixelProcessor.versionInfo+" - "+AstroPixelProcessor.versionDetail;
        titleArea.append(title_message);
        titleArea.setFont(AstroPixelProcessor.dialogFont);
        titleArea.setForeground(new Color(204,255,255));
        titleArea.setBackground(Color.DARK_GRAY);
        titleArea.setEditable(false);
        titleArea.setMargin(new Insets(10, 10, 10, 10));
        JComponent[] mess= new JComponent[] {titleArea, jta_title, jta_second};
        
        // Returns only once the dialog is dismissed. The nulling that follows clears local
        // variables and the parameter, not the caller's objects.
        JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame, mess, title, JOptionPane.INFORMATION_MESSAGE,AstroPixelProcessor.dialogIcon); 
        
        titleArea=null;
        jta_title=null;
        jta_second=null;
        mess=null;
        title_message=null;
        path=null;
        file=null;

    }
    
    /**
     * Same layout as showFileWarning without the path block, under the fixed title.
     */
    public void showWarningArea(JTextArea messageArea){       
        JTextArea jta_second = messageArea;
        jta_second.setFont(AstroPixelProcessor.dialogFont);
        jta_second.setForeground(new Color(204,255,255));
        jta_second.setBackground(Color.DARK_GRAY);
        jta_second.setEditable(false);
        jta_second.setMargin(new Insets(10, 10, 10, 10));
        
        JTextArea titleArea = new JTextArea();
        String title_message = "Astro Pixel Processor - 2.0.0-beta49"+System.lineSeparator()+AstroPixelProcessor.versionInfo+" - "+AstroPixelProcessor.versionDetail;
        titleArea.append(title_message);
        titleArea.setFont(AstroPixelProcessor.dialogFont);
        titleArea.setForeground(new Color(204,255,255));
        titleArea.setBackground(Color.DARK_GRAY);
        titleArea.setEditable(false);
        titleArea.setMargin(new Insets(10, 10, 10, 10));
        JComponent[] mess= new JComponent[] {titleArea, jta_second};
        
        // INFORMATION_MESSAGE sets the message type only; the shared dialogIcon is what appears in
        // the window.
        JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame, mess, title, JOptionPane.INFORMATION_MESSAGE,AstroPixelProcessor.dialogIcon);        
        titleArea=null;
        jta_second=null;
        mess=null;
        title_message=null;
    }
    
    /**
     * The message string is wrapped in a new area, so nothing the caller owns is restyled. Line
     * breaks in the string show as separate rows.
     */
    public void showTextWarning(String string_title, String message){
        JTextArea ta = new JTextArea(message);
        ta.setFont(AstroPixelProcessor.dialogFont);
        ta.setForeground(new Color(204,255,255));
        ta.setBackground(Color.DARK_GRAY);
        ta.setEditable(false);
        ta.setMargin(new Insets(10, 10, 10, 10));
        JTextArea titleArea = new JTextArea();
        String title_message = "Astro Pixel Processor - 2.0.0-beta49"+System.lineSeparator()+AstroPixelProcessor.versionInfo+" - "+AstroPixelProcessor.versionDetail;
        titleArea.append(title_message);
        titleArea.setFont(AstroPixelProcessor.dialogFont);
        titleArea.setForeground(new Color(204,255,255));
        titleArea.setBackground(Color.DARK_GRAY);
        titleArea.setEditable(false);
        titleArea.setMargin(new Insets(10, 10, 10, 10));
        
        JComponent[] mess= new JComponent[] {titleArea, ta};
        
        JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame, mess, string_title, JOptionPane.INFORMATION_MESSAGE,AstroPixelProcessor.dialogIcon); 
        titleArea = null;
        ta = null;
        mess = null;
        title_message = null;
    }
    
    /**
     * Like showWarningArea, but the window title comes from the caller instead of the fixed field.
     */
    public void showWarningWithArea(String string_title, JTextArea messageArea){       
        JTextArea jta_second = messageArea;
        jta_second.setFont(AstroPixelProcessor.dialogFont);
        jta_second.setForeground(new Color(204,255,255));
        jta_second.setBackground(Color.DARK_GRAY);
        jta_second.setEditable(false);
        jta_second.setMargin(new Insets(10, 10, 10, 10));
        
        JTextArea titleArea = new JTextArea();
        String title_message = "Astro Pixel Processor - 2.0.0-beta49"+System.lineSeparator()+AstroPixelProcessor.versionInfo+" - "+AstroPixelProcessor.versionDetail;
        titleArea.append(title_message);
        titleArea.setFont(AstroPixelProcessor.dialogFont);
        titleArea.setForeground(new Color(204,255,255));
        titleArea.setBackground(Color.DARK_GRAY);
        titleArea.setEditable(false);
        titleArea.setMargin(new Insets(10, 10, 10, 10));
        JComponent[] mess= new JComponent[] {titleArea, jta_second};
        
        // Modal like the other methods; the caller's area keeps the styling applied above after
        // this returns.
        JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame, mess, string_title, JOptionPane.INFORMATION_MESSAGE,AstroPixelProcessor.dialogIcon);        
        titleArea=null;
        jta_second=null;
        mess=null;
        title_message=null;
    }


}
