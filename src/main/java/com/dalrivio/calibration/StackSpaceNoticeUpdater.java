/*
 * Shows a disk-space warning on the status label, using the warning color and
 * CalibrationPanel.lightWeight formatted as gigabytes, then revalidates and repaints the status
 * panel so the new text is laid out. The MasterBiasCreator argument is only null-checked.
 */
package com.dalrivio.calibration;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.util.Objects;

class StackSpaceNoticeUpdater implements Runnable {

    StackSpaceNoticeUpdater(MasterBiasCreator creator) {

        Objects.requireNonNull(creator);
    }

    @Override
    public void run() {
        AstroPixelProcessor.diskSpaceLabel.setForeground(AstroPixelProcessor.warningColor);
        AstroPixelProcessor.diskSpaceLabel.setText("Stack task requires " + AstroPixelProcessor.decimalFormat.format(CalibrationPanel.lightWeight) + " GBs of free harddisk space");
        AstroPixelProcessor.statusPanel.revalidate();
        AstroPixelProcessor.statusPanel.repaint();
    }
}
