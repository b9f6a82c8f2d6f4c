/*
 * Wraps a read-only, dark-themed text area holding the given text and shows it over mainFrame with
 * the shared dialog icon, either as a plain warning or as a yes/no question.
 */
package com.dalrivio.astropixelprocessor;

import static com.dalrivio.astropixelprocessor.AstroPixelProcessor.dialogIcon;
import static com.dalrivio.astropixelprocessor.AstroPixelProcessor.mainFrame;
import static com.dalrivio.astropixelprocessor.AstroPixelProcessor.labelFont;

import java.awt.Color;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;

public class MessageDialog
{
   private String text;
   private String title;
   private JTextArea textArea;
   
   public MessageDialog(String dialogTitle, String dialogText)
   {
      text = dialogText;
      title = dialogTitle;
      // The text area is built once here, and every show or showConfirm call on this instance
      // reuses it.
      textArea = new JTextArea();
      textArea.setEditable(false);
      textArea.setFont(labelFont);
      textArea.setBackground(Color.DARK_GRAY);
      textArea.setForeground(new Color(204,255,255));    
      textArea.append(text);
   }
   
   public void show()
   {
      JOptionPane.showMessageDialog(mainFrame, textArea, title, JOptionPane.WARNING_MESSAGE, dialogIcon);
   }
   
   /**
    * Returns YES_OPTION, NO_OPTION or CLOSED_OPTION, so callers compare the result against
    * YES_OPTION.
    */
   public int showConfirm()
   {
      return JOptionPane.showConfirmDialog(mainFrame, textArea, title, JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, dialogIcon);
   }
}
