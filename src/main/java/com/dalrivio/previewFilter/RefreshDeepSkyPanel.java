package com.dalrivio.previewFilter;

import com.dalrivio.deepSky.MainWindow;

import java.awt.BorderLayout;

/**
 * Small helper Runnable used to refresh the Deep Sky Stretch control panel.
 *
 * <p>
 * This class performs a component-tree refresh:
 * <ul>
 * <li>Removes all components from {@code MainWindow.previewPanel}</li>
 * <li>Re-adds the stretchControls panel</li>
 * <li>Repaints the panel and updates its UI</li>
 * </ul>
 */
class RefreshDeepSkyPanel implements Runnable {

    @Override
    public void run() {
        // Clearing first keeps stretchControls as the single component in the NORTH slot. updateUI
        // then reapplies the look and feel after the swap.
        MainWindow.previewPanel.removeAll();
        MainWindow.previewPanel.add(PreviewFilter.stretchControls, BorderLayout.NORTH);
        MainWindow.previewPanel.repaint();
        MainWindow.previewPanel.updateUI();
    }
}
