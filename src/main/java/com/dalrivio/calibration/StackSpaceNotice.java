/*
 * Shows a status bar notice that the stack task needs free disk space, taking the amount from
 * CalibrationPanel.lightWeight. The constructor only checks that the master dark task passed in is
 * not null and does not store it.
 */
package com.dalrivio.calibration;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.util.Objects;

class StackSpaceNotice implements Runnable {

    StackSpaceNotice(final CreateMasterDarkTask masterDarkTaskRef) {
        // A null task fails here with NullPointerException; a valid one is not retained.
        Objects.requireNonNull(masterDarkTaskRef);
    }

    @Override
    public void run() {
        AstroPixelProcessor.statusLabel.setForeground(AstroPixelProcessor.noticeColor);
        // The figure is the same lightWeight value that the integration notices show, under the
        // stack wording.
        AstroPixelProcessor.statusLabel.setText("Stack task requires " + AstroPixelProcessor.numberFormat.format(CalibrationPanel.lightWeight) + " GBs of free harddisk space");
        AstroPixelProcessor.statusPanel.revalidate();
        AstroPixelProcessor.statusPanel.repaint();
        return;
    }
}
