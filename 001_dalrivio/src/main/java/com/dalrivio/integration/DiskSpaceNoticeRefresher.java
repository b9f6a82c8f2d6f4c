/*
 * Shows, in the notice colour on the shared status label, how many gigabytes of free disk space
 * the integration task needs, formatted with the shared decimal format. It then revalidates and
 * repaints the status panel so the change appears.
 */
package com.dalrivio.integration;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.util.Objects;

class DiskSpaceNoticeRefresher implements Runnable {

    final IntegrationTask task;

    DiskSpaceNoticeRefresher(IntegrationTask itt) {
        task = Objects.requireNonNull(itt);
    }

    @Override
    public void run() {
        AstroPixelProcessor.statusLabel.setForeground(AstroPixelProcessor.noticeColor);
        AstroPixelProcessor.statusLabel.setText("Integration task requires " + AstroPixelProcessor.decimalFormat.format(task.diskUsage.requiredGigabytes) + " GBs of free harddisk space");
        AstroPixelProcessor.statusPanel.revalidate();
        AstroPixelProcessor.statusPanel.repaint();
    }
}
