/*
 * Runs the same teardown as closing: it removes the console tab, disposes the console's frame when
 * one exists, and removes the tab at index 2 only when exactly three tabs are open.
 */
package com.dalrivio.astropixelprocessor;

import static com.dalrivio.astropixelprocessor.AstroPixelProcessor.consolePanel;
import static com.dalrivio.astropixelprocessor.AstroPixelProcessor.tabbedPane;

import javax.swing.JFrame;

class DetachWorkspaceTask implements Runnable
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

      if( tabbedPane.getTabCount() == 3) {
         tabbedPane.removeTabAt(2);
      }
   }
}
