/*
 * Applies the shared look to Swing components: buttons get black text, selected buttons get white
 * text on navy, and lists get light cyan text on dark gray, all in the label font.
 */
package com.dalrivio.astropixelprocessor;

import java.awt.Color;
import java.awt.Font;

import javax.swing.AbstractButton;
import javax.swing.JList;

public class UiStyles
{
   private static final Color lightCyanColor = new Color(204,255,255);
   private static final Color darkGrayColor = Color.DARK_GRAY;
   private static final Color navyColor = new Color(0, 36, 102);
   private static final Color whiteColor = Color.WHITE;
   private static final Color blackColor = Color.BLACK;
   /**
    * Read once when UiStyles is initialised, so a later reassignment of labelFont is not picked
    * up.
    */
   private static final Font uiFont = AstroPixelProcessor.labelFont;

   public static void styleButton(AbstractButton button)
   {
      // The background is not set, so a button previously styled as selected keeps its navy
      // background.
      button.setForeground( blackColor );
      button.setFont( uiFont );
   }

   public static void styleSelectedButton(AbstractButton button)
   {
      button.setBackground( navyColor );
      button.setForeground( whiteColor );
      button.setFont(uiFont);
   }
   
   public static void styleList(JList list)
   {
      list.setBackground ( darkGrayColor);
      list.setForeground( lightCyanColor );
      list.setFont( uiFont );
   }
}
