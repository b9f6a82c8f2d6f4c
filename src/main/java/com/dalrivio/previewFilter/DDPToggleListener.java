/*
 * Switches the preview between the "useDDP" and "useGeneral" commands by updating the shared
 * PreviewFilter flags and controls, then restarting the preview.
 */
package com.dalrivio.previewFilter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

public class DDPToggleListener implements ActionListener {
    final File file;

    public DDPToggleListener(File file) {
        this.file = file;
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        // lastSelected guards each branch, so repeating the command that is already in effect does
        // nothing, and only a real switch refreshes controls and starts a task.
        if ("useDDP".equals(actionEvent.getActionCommand())
                && !PreviewFilter.lastSelected) {
            PreviewFilter.lastSelected = true;
            PreviewFilter.previewEnabled = true;
            // previewEnabled is set before this call, so the controls are built from the new
            // state.
            PreviewFilter.updateControls(PreviewFilter.previewEnabled, PreviewFilter.scaleValue, PreviewFilter.lastPixelType, PreviewFilter.imageType, true);
            StretchControlPanel.startPreviewTask();
        }
        if ("useGeneral".equals(actionEvent.getActionCommand())
                && PreviewFilter.lastSelected) {
            PreviewFilter.lastSelected = false;
            PreviewFilter.previewEnabled = false;
            PreviewFilter.updateControls(PreviewFilter.previewEnabled, PreviewFilter.scaleValue, PreviewFilter.lastPixelType, PreviewFilter.imageType, true);
            StretchControlPanel.startPreviewTask();
        }
    }
}
