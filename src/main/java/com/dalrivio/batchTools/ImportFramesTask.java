/*
 * Runnable that BatchSaveAction posts to the event queue. It lets the user pick frames and starts
 * a BatchSaveWorker on them, with the action as the worker's progress listener.
 */
package com.dalrivio.batchTools;

import com.dalrivio.deepSky.BusyStateSwitcher;

import java.io.File;
import java.util.Objects;

class ImportFramesTask   implements  Runnable
{
    final BatchSaveAction parent;

    ImportFramesTask(BatchSaveAction parent)
    {
        Objects.requireNonNull(parent);
        this.parent = parent;
    }

    
    @Override
    public void run()
    {
        com.dalrivio.fileChoosers.FileChooserDialog chooser = new com.dalrivio.fileChoosers.FileChooserDialog("Astro Pixel Processor - please select the frames to import into the batch save tool", "MultipleFileChooser", true, false, true, true, true, true);
        File [] framesToLoad = chooser.chooseFiles();

        // A null or empty selection, or a null first entry, restores the busy state and starts no
        // worker.
        if(framesToLoad == null || framesToLoad.length < 1 || framesToLoad[0] == null)
        {
            BusyStateSwitcher.setBusyState(true, true, true, true, false);
            return;
        }
        
        // Stored in the parent's field so that its propertyChange can cancel or poll this worker.
        // The image-data argument is null because the frames come from the files.
        parent.worker = new BatchSaveWorker(parent, framesToLoad, null);
        // The worker reports its progress to the parent, which shows it in its progress dialog.
        parent.worker.addPropertyChangeListener(parent);
        parent.worker.execute();
    }
}
