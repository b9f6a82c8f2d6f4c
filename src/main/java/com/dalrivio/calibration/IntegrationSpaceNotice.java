/*
 * Shows a status bar notice of the free disk space needed by integration, using the amount in
 * CalibrationPanel.lightWeight formatted with the application's number format. The constructor
 * only checks that the creator passed in is not null and does not store it.
 */
package com.dalrivio.calibration;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.util.Objects;

class IntegrationSpaceNotice implements Runnable {

    IntegrationSpaceNotice(final MasterFlatCreator masterFlatCreatorRef) {
        // Throws NullPointerException for a null creator; the reference is not kept, and run never
        // uses it.
        Objects.requireNonNull(masterFlatCreatorRef);
    }

    @Override
    public void run() {
        AstroPixelProcessor.statusLabel.setForeground(AstroPixelProcessor.noticeColor);
        // Shows CalibrationPanel.lightWeight as it is when run executes, not as it was when this
        // object was created.
        AstroPixelProcessor.statusLabel.setText("Integration task requires " + AstroPixelProcessor.numberFormat.format(CalibrationPanel.lightWeight) + " GBs of free harddisk space");
        AstroPixelProcessor.statusPanel.revalidate();
        AstroPixelProcessor.statusPanel.repaint();
        return;
    }
}
