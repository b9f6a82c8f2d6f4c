/*
 * Lets the user pick one image and, if one is chosen, starts a background calibration worker on it
 * for the owning panel; otherwise it only resets the busy state.
 */
package com.dalrivio.calibration;

import com.dalrivio.deepSky.BusyStateSwitcher;
import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.fileChoosers.FileChooserDialog;

import java.io.File;
import java.util.Objects;

class CalibrateBackgroundAction implements Runnable
{
    final CalibrationTaskPanel2 owner;

    CalibrateBackgroundAction(CalibrationTaskPanel2 panel)
    {
        Objects.requireNonNull(panel);
        owner = panel;
    }
    
    @Override
    public void run()
    {
        String chooserType = "SingleFileChooser";
        FileChooserDialog fileChooser = new FileChooserDialog("Astro Pixel Processor - please select the light/integration for " + "background calibration", chooserType, true, false, false, true, true, false);
        File[] imagePaths = fileChooser.chooseFiles();
               
        // A null array, an empty array or a null first entry all count as no choice, and only the
        // first chosen file is used.
        if (imagePaths != null && imagePaths.length > 0 && imagePaths[0] != null)
        {
           owner.buildProgressPanel("Calibrate Background Task");
           owner.task = new CalibrationWorker(owner, imagePaths[0], null, "Calibrate Background Task", owner.selectedIndex);
           // The listener is attached before execute, so the panel receives the worker's property
           // changes from the start.
           owner.task.addPropertyChangeListener(owner);
           owner.task.execute();
           owner.openTaskFrame("Calibrate Background Task");
        }
        else
        {
            BusyStateSwitcher.setBusyState(true, false, true, true, false);
        }
    }
}
