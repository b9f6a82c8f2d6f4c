/*
 * Runs the same teardown as closing the workspace, then builds a fresh ConsolePanel from
 * consoleOwner and consoleDetached with no history and stores it in the shared consolePanel.
 */
package com.dalrivio.astropixelprocessor;

import static com.dalrivio.astropixelprocessor.AstroPixelProcessor.consoleOwner;
import static com.dalrivio.astropixelprocessor.AstroPixelProcessor.consolePanel;
import static com.dalrivio.astropixelprocessor.AstroPixelProcessor.consoleDetached;
import static com.dalrivio.astropixelprocessor.AstroPixelProcessor.tabbedPane;

import javax.swing.JFrame;

class ResetWorkspaceTask implements Runnable
{
   @Override
   public void run()
   {
      if( consolePanel != null )
      {
         consolePanel.removeConsoleTab();
      }
      // The frame is read from the old panel before the reassignment below, so the old console's
      // frame is the one that gets disposed.
      JFrame cv = consolePanel != null ? consolePanel.getFrame() : null;
      if( cv != null ) { cv.dispose(); }
      if( tabbedPane.getTabCount() == 3) {
         tabbedPane.removeTabAt(2);
      }
      // recreate the console panel without previous text
      consolePanel = new com.dalrivio.astropixelprocessor.ConsolePanel(consoleOwner,consoleDetached,null,false);
   }      
}
