package com.dalrivio.imageViewer;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

class DividerRestoreTask implements Runnable {
    DividerRestoreTask() { }
    @Override public void run() {
        if (AstroPixelProcessor.alternateViewerActive) {
            // With the alternate viewer active, the divider is hidden and pushed to the far end.
            AstroPixelProcessor.mainSplitPane.setDividerSize(0);
            AstroPixelProcessor.mainSplitPane.setDividerLocation(1.000D);
        } else {
            AstroPixelProcessor.mainSplitPane.setDividerSize(24);
            // NaN or out-of-range ratios fail this test, and the current location stays.
            if ((AstroPixelProcessor.dividerRatio >= 0.000D) && (AstroPixelProcessor.dividerRatio <= 1.000D)) {
                // set saved value from previous adjustment when available
                AstroPixelProcessor.mainSplitPane.setDividerLocation(AstroPixelProcessor.dividerRatio);
            }
            // update tracking values for divider
            AstroPixelProcessor.splitPaneWidth = AstroPixelProcessor.mainSplitPane.getWidth();
            // The ratio is recomputed from the actual layout, with the same formula as
            // ChartLayoutTask.
            AstroPixelProcessor.dividerLocation = AstroPixelProcessor.mainSplitPane.getDividerLocation();
            AstroPixelProcessor.dividerRatio = ((double)AstroPixelProcessor.dividerLocation)
                    / ((double)(AstroPixelProcessor.splitPaneWidth - AstroPixelProcessor.mainSplitPane.getDividerSize()));
        }
    }
}
