/*
 * Shows a modal confirmation dialog in two parts: a header built from the version fields on top
 * and the caller's text below. Both parts are read-only, styled alike and given 10-pixel margins,
 * and the method returns the button the user chose.
 */
package com.dalrivio.exceptionHandlers;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.Color;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;

public class MessageConfirmDialog {
                                               
    public MessageConfirmDialog(){
        
    }
                                                                                           
    /**
     * YES_NO_CANCEL is passed straight through as the JOptionPane option type, so the caller picks
     * the buttons, for example YES_NO_CANCEL_OPTION. The result is the chosen option's value, or
     * CLOSED_OPTION (-1) if the window is closed.
     */
    public int showTextConfirm(String title, String message, int YES_NO_CANCEL){
        int o = -1;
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
        JComponent[] mess= new JComponent[] {titleArea,ta};
        // WARNING_MESSAGE sets the message type only. Because dialogIcon is passed, that shared
        // icon is shown instead of the default warning icon.
        o = JOptionPane.showConfirmDialog(AstroPixelProcessor.mainFrame, mess, title, YES_NO_CANCEL, JOptionPane.WARNING_MESSAGE,AstroPixelProcessor.dialogIcon);
        titleArea=null;
        mess=null;
        title_message=null;
        ta =null;
        return o;
    }

}
