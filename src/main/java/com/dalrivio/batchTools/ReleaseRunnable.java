package com.dalrivio.batchTools;

import com.dalrivio.deepSky.MainWindow;

import java.util.Objects;

/**
 * Applies the rotate/resize settings first and only then restores the main window controls.
 */
class ReleaseRunnable implements Runnable 
{     
    final RotateResizeSettings task;
    
    /**
     * Rejects a null task here, so run() never meets one.
     */
    ReleaseRunnable(RotateResizeSettings task)
    {
        super();
        
        // verify a valid object reference is passed.
        Objects.requireNonNull(task);
        this.task = task;        
    }
    
    @Override
    public void run() 
    { 
        // close the settings panel
        task.closePreviewPane();
        
        // restore controls.
        MainWindow.restoreControls();                                
    }
}
