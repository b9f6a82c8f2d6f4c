/*
 * Runnable queued by OpenFileActionListener. It shows a multi-file chooser titled with the frame
 * type and starts a FrameOpenWorker for the chosen files. The open command is read from the owning
 * MainWindow when the task runs.
 */
package com.dalrivio.deepSky;

import com.dalrivio.fileChoosers.FileChooserDialog;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Objects;

class FileChooserTask implements Runnable
 {
     /**
      * Display label from the listener's switch, used only in the chooser title. For example
      * "light" gives "...please select the light frames".
      */
     final String fileTypeVal;
     final ActionEvent evt;
     final OpenFileActionListener host;
     
    FileChooserTask(final OpenFileActionListener host, 
            final String fileTypeVal,
            final ActionEvent evt)
        {
            this.fileTypeVal = fileTypeVal;
            this.evt = evt;
            this.host = Objects.requireNonNull(host);
        }
    
    
    @Override
     public void run()
     {
         String pwin = "Astro Pixel Processor - please select the " + fileTypeVal + " frames";
         boolean darkMode = true;
         boolean showRemoveButton = true;
         boolean showSaveButton = true;
         
          // Three of the boolean options are named locals; the others are passed as literal false.
          FileChooserDialog instance = new FileChooserDialog(
                                  pwin,
                                  "MultipleFileChooser",
                                  darkMode,
                                  false,
                                  false,
                                  showSaveButton,
                                  showRemoveButton,
                                  false
                                  );

                                  File[] files = instance.chooseFiles();
                                  
                  // A null result, an empty array or a null first entry all count as nothing
                  // chosen.
                  if ((files != null) && (files.length > 0) && (files[0] != null)) 
                   {
                      // host.owner.openCommand is read now and not when the task was queued, so it
                      // is the command most recently stored by the listener.
                      FrameOpenWorker opener = new FrameOpenWorker(files, host.owner.openCommand, true, evt);
                      opener.execute();
                   }
                  else
                   {
                       // When nothing is chosen no loader runs, so the busy state is set here with
                       // this fixed set of flags.
                       BusyStateSwitcher.setBusyState(true, false, true, true, false);
                   }

     }
}
