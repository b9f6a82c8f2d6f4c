/*
 * When run, it enables the static reset and control buttons, disables the start button, and then
 * invalidates and repaints the shared controls panel.
 */
package com.dalrivio.registration;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

class ResetControlsTask implements Runnable {

    ResetControlsTask(RegistrationTask2 task) {
    }

    @Override
    public void run() {
        AstroPixelProcessor.resetButton.setEnabled(true);
        AstroPixelProcessor.controlButton.setEnabled(true);
        AstroPixelProcessor.startButton.setEnabled(false);
        AstroPixelProcessor.controlsPanel.invalidate();
        AstroPixelProcessor.controlsPanel.repaint();
    }
}
