/*
 * Shows the same integration disk space notice as the first notice class, with the same non-null
 * check on the creator and the same text. The amount comes from CalibrationPanel.lightWeight when
 * run executes.
 */
package com.dalrivio.calibration;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.util.Objects;

class IntegrationSpaceNoticeTwo implements Runnable {

    IntegrationSpaceNoticeTwo(final MasterFlatCreator masterFlatCreatorRef) {
        // Rejects a null creator with NullPointerException, without keeping the reference.
        Objects.requireNonNull(masterFlatCreatorRef);
    }

    @Override
    public void run() {
        AstroPixelProcessor.statusLabel.setForeground(AstroPixelProcessor.noticeColor);
        // Revalidating and repainting the status panel makes the new text and color appear at
        // once.
        AstroPixelProcessor.statusLabel.setText("Integration task requires " + AstroPixelProcessor.numberFormat.format(CalibrationPanel.lightWeight) + " GBs of free harddisk space");
        AstroPixelProcessor.statusPanel.revalidate();
        AstroPixelProcessor.statusPanel.repaint();
        return;
    }
}
