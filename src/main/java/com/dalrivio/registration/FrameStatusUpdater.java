/*
 * Refreshes the image area and writes a green per-frame status line when run. If a preview is
 * ready and an image is loaded, the active primary or secondary view redraws itself; otherwise the
 * canvas is repainted. It then makes sure the shared status label sits in the status panel and
 * writes "frame i of n : mode" into the static cometStatusText and the label.
 */
package com.dalrivio.registration;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.deepSky.MainWindow;

import java.awt.Color;
import java.awt.Component;

class FrameStatusUpdater implements Runnable {
    final int frameIndex;
    final int frameTotal;
    final RegistrationTask2 owner;

    FrameStatusUpdater(RegistrationTask2 task, int frameIndex, int frameTotal) {
        this.frameIndex = frameIndex;
        this.frameTotal = frameTotal;
        owner = task;
    }

    @Override
    public void run() {
        if (AstroPixelProcessor.previewReady && AstroPixelProcessor.imageLoaded) {
            if (AstroPixelProcessor.primaryViewActive) {
                MainWindow.primaryView.display();
            } else {
                MainWindow.secondaryView.display();
            }
        } else {
            MainWindow.canvas.repaint();
        }

        // The label is looked up by identity. If it is absent, the panel is cleared first, so the
        // label becomes its only child.
        boolean found = false;
        for (Component c : AstroPixelProcessor.statusPanel.getComponents()) {
            if (AstroPixelProcessor.statusLabel == c) found = true;
        }
        if (!found) {
            AstroPixelProcessor.statusPanel.removeAll();
            AstroPixelProcessor.statusPanel.add(AstroPixelProcessor.statusLabel);
        }

        RegistrationPanel.cometStatusText =
                "frame " + frameIndex + " of " + frameTotal
                        + " : " + owner.panel.selectedRegistrationMode;
        // The text is padded with spaces to at least 70 characters, and longer text is kept whole.
        // Example: "frame 3 of 12 : x" has 17 characters and gets 53 spaces.
        if (RegistrationPanel.cometStatusText.length() < 70) {
            for(int i = RegistrationPanel.cometStatusText.length(); i < 70; i++)
            {
                RegistrationPanel.cometStatusText = RegistrationPanel.cometStatusText + " ";
            }
        }


        AstroPixelProcessor.statusLabel.setForeground(Color.GREEN);
        AstroPixelProcessor.statusLabel.setText(RegistrationPanel.cometStatusText);

        AstroPixelProcessor.statusPanel.revalidate();
        AstroPixelProcessor.statusPanel.repaint();

    }
}
