/*
 * Moves the shared divider pane to the stored dividerPosition when run, but only for values from
 * 0.0 to 1.0.
 */
package com.dalrivio.registration;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

class DividerUpdater implements Runnable {

    DividerUpdater(RegistrationTask2 task) {
    }

    @Override
    public void run() {
        // Values outside this inclusive range, such as -1, leave the divider where it is.
        if (AstroPixelProcessor.dividerPosition >= 0.0D && AstroPixelProcessor.dividerPosition <= 1.0D) {
            AstroPixelProcessor.dividerPane.setDividerLocation(AstroPixelProcessor.dividerPosition);
        }
    }
}
