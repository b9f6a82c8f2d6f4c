/*
 * Rebuilds the console while keeping its text. It reads the current console contents, removes the
 * old tab and frame, drops a third tab if present, and creates a new ConsolePanel with that
 * history.
 */
package com.dalrivio.astropixelprocessor;

import static com.dalrivio.astropixelprocessor.AstroPixelProcessor.consoleOwner;
import static com.dalrivio.astropixelprocessor.AstroPixelProcessor.consolePanel;
import static com.dalrivio.astropixelprocessor.AstroPixelProcessor.consoleDetached;
import static com.dalrivio.astropixelprocessor.AstroPixelProcessor.tabbedPane;

import javax.swing.JFrame;

class WorkspaceSwitchTask implements Runnable
{
   @Override
   public void run()
   {
      String history = null;
      if( consolePanel != null )
      {
         // The text is read before the tab is removed. With no console panel, history stays null
         // and the new panel starts empty.
         history = consolePanel.getConsoleText();
         consolePanel.removeConsoleTab();
      }
      JFrame cv = consolePanel != null ? consolePanel.getFrame() : null;
      if( cv != null ) { cv.dispose(); }
      if( tabbedPane.getTabCount() == 3) {
         tabbedPane.removeTabAt(2);
      }
      // recreate the console panel with the previous text
      consolePanel = new ConsolePanel(consoleOwner,consoleDetached,history,false);
   }
}
