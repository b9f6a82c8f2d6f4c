/*
 * Tears down the shared console: it removes the console tab, disposes the console's frame, and
 * drops tab index 2, but leaves consolePanel itself assigned.
 */
package com.dalrivio.astropixelprocessor;

import static com.dalrivio.astropixelprocessor.AstroPixelProcessor.consolePanel;
import static com.dalrivio.astropixelprocessor.AstroPixelProcessor.tabbedPane;

import javax.swing.JFrame;

class CloseWorkspaceTask implements Runnable
{
   @Override
   public void run()
   {
      if( consolePanel != null )
      {
         consolePanel.removeConsoleTab();
      }
      JFrame cv = consolePanel != null ? consolePanel.getFrame() : null;
      if( cv != null ) { cv.dispose(); }

      // Fires only when exactly three tabs are open.
      if( tabbedPane.getTabCount() == 3) {
         tabbedPane.removeTabAt(2);
      }
   }
}
