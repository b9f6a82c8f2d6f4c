/*
 * Applies the stored proportional divider position to the main split pane; the controller is only
 * null-checked.
 */
package com.dalrivio.registration;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.util.Objects;

class DividerLocationTask implements Runnable {

    DividerLocationTask(RegistrationController controller) {
        Objects.requireNonNull(controller);
    }

    @Override
    public void run() {
        // Skips values outside 0 to 1, which the proportional setter rejects with an exception.
        if ((AstroPixelProcessor.dividerPosition >= 0.0)
                && (AstroPixelProcessor.dividerPosition <= 1.0)) {
            AstroPixelProcessor.mainSplitPane.setDividerLocation(AstroPixelProcessor.dividerPosition);
        }
    }
}
