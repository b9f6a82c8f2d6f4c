package com.dalrivio.previewFilter;

import com.dalrivio.astropixelprocessor.ConsolePanel;
import com.dalrivio.deepSky.MainWindow;

import java.awt.BorderLayout;

/**
 * Runnable used to refresh the Deep Sky Stretch control panel and to update the
 * preview stretch state from the Deep Sky checkbox.
 */
class RefreshDeepSkyStretchToggle implements Runnable {

    /**
     * Refreshes the Deep Sky panel and updates the preview state based on checkbox selection.
     *
     */
    @Override
    public void run() {
        if (PreviewFilter.stretchControls != null) {
            MainWindow.previewPanel.removeAll();
            MainWindow.previewPanel.add(PreviewFilter.stretchControls, BorderLayout.NORTH);
        }

        // When the controls or the checkbox are null, previewEnabled keeps its previous value and
        // nothing is logged.
        if (PreviewFilter.stretchControls != null && PreviewFilter.stretchControls.adaptiveDeepSkyButton != null) {

            // previewEnabled always mirrors the checkbox selection. Every run writes the resulting
            // state to the console, even when it has not changed.
            if (PreviewFilter.stretchControls.adaptiveDeepSkyButton.isSelected()) {
                PreviewFilter.previewEnabled = true;
                ConsolePanel.writeLine("PREVIEW STRETCH : Adaptive Deep Sky Stretch on");

            } else {
                PreviewFilter.previewEnabled = false;
                ConsolePanel.writeLine("PREVIEW STRETCH : Adaptive Deep Sky Stretch off");
            }
        }

        MainWindow.previewPanel.repaint();
        MainWindow.previewPanel.updateUI();
    }
}
