/*
 * Opens a multi-file chooser on the event dispatch thread for frames to batch rotate/resize and,
 * if any are chosen, starts the worker on them for the owning tool.
 */
package com.dalrivio.batchTools;

import com.dalrivio.deepSky.BusyStateSwitcher;
import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.fileChoosers.FileChooserDialog;

import java.io.File;
import java.util.Objects;

class FrameSelectionTask implements Runnable
{
     final BatchRotateResizeTool owner;

     FrameSelectionTask(final BatchRotateResizeTool hostParam)
        {
            super();
            owner = Objects.requireNonNull(hostParam);
        }
     
     @Override public void run()
     {
              FileChooserDialog startFileChooser = new FileChooserDialog(
                  "Astro Pixel Processor - please select the frames for batch rotate/resize", 
                  "MultipleFileChooser", true, false, true, true, true,true);
              // The chooser's dialog returns the chosen files here, or null or an empty array when
              // nothing was chosen.
              File[] files = startFileChooser.chooseFiles();
              startFileChooser = null;
              
              // A job starts only when at least one file was chosen and the first entry is
              // non-null; otherwise BusyStateSwitcher is called with a different set of flags and
              // no worker is made.
              if (files != null && files.length > 0 && files[0] != null)  
                  {
                     // The files with a null frame array select the file source. The worker is
                     // stored on the owner so its propertyChange can check cancellation and
                     // completion, and the owner is registered before execute.
                     owner.batchWorker = new RotateResizeWorker(owner,files,null);
                     owner.batchWorker.addPropertyChangeListener(owner);
                     owner.batchWorker.execute();
                  } 
               else {BusyStateSwitcher.setBusyState(true,true,true,true,false);;}
      
     }
}
