package com.dalrivio.imageViewer;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

public class DividerRestoreTask implements Runnable {
    public DividerRestoreTask() { }
    @Override public void run() {
        if (AstroPixelProcessor.imageViewerDetached) {
            // With the viewer in its own window, the divider is hidden and pushed to the far end.
            AstroPixelProcessor.imageSplitPane.setDividerSize(0);
            AstroPixelProcessor.imageSplitPane.setDividerLocation(1.000D);
        } else {
            AstroPixelProcessor.imageSplitPane.setDividerSize(24);
            // NaN or out-of-range ratios fail this test, and the current location stays.
            if ((AstroPixelProcessor.imageViewerSplitRatio >= 0.000D) && (AstroPixelProcessor.imageViewerSplitRatio <= 1.000D)) {
                // set saved value from previous adjustment when available
                AstroPixelProcessor.imageSplitPane.setDividerLocation(AstroPixelProcessor.imageViewerSplitRatio);
            }
            // update tracking values for divider
            AstroPixelProcessor.imageSplitPaneWidth = AstroPixelProcessor.imageSplitPane.getWidth();
            // The ratio is recomputed from the actual layout, with the same formula as
            // ChartLayoutTask.
            AstroPixelProcessor.imageSplitDividerPosition = AstroPixelProcessor.imageSplitPane.getDividerLocation();
            AstroPixelProcessor.imageViewerSplitRatio = ((double)AstroPixelProcessor.imageSplitDividerPosition)
                    / ((double)(AstroPixelProcessor.imageSplitPaneWidth - AstroPixelProcessor.imageSplitPane.getDividerSize()));
        }
    }
}
