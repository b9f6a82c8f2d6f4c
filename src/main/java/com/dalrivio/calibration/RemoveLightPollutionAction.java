/*
 * Asks the user for one image and, if one is chosen, records its folder and starts a gradient
 * removal worker on it for the owning panel; otherwise it only resets the busy state.
 */
package com.dalrivio.calibration;

import com.dalrivio.deepSky.BusyStateSwitcher;
import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.fileChoosers.FileChooserDialog;

import java.io.File;
import java.util.Objects;

class RemoveLightPollutionAction implements Runnable
{
    final CalibrationTaskPanel2 owner;

    RemoveLightPollutionAction(CalibrationTaskPanel2 panel)
    {
        Objects.requireNonNull(panel);
        owner = panel;
    }
    
    @Override
    public void run()
    {
        String chooserType = "SingleFileChooser";
        FileChooserDialog fileChooser = new FileChooserDialog("Astro Pixel Processor - please select the light/integration for " + "light pollution removal", chooserType, true, false, false, true, true, false);
        File[] imagePaths = fileChooser.chooseFiles();
               
        // A null array, an empty array or a null first entry count as no choice.
        if (imagePaths != null && imagePaths.length > 0 && imagePaths[0] != null)
        {
           // Stores the chosen file's parent folder in the shared last-directory field.
           MainWindow.lastDirectory = new File(imagePaths[0].getParent());
           owner.buildProgressPanel("Remove Light Pollution/ Gradients Task");

           // The listener is attached before execute, so the panel receives the worker's property
           // changes from the start.
           owner.task = new CalibrationWorker(owner, imagePaths[0], null, "Remove Light Pollution/ Gradients Task", owner.selectedIndex);
           owner.task.addPropertyChangeListener(owner); 
           owner.task.execute();
           owner.openTaskFrame("Remove Light Pollution/ Gradients Task");
        }
        else
        {
            BusyStateSwitcher.setBusyState(true, false, true, true, false);
        }
    }
}
