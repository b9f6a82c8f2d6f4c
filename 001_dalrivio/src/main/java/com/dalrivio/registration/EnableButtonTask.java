/*
 * Turns the shared action button back on when run; the controller is only null-checked and not
 * kept.
 */
package com.dalrivio.registration;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.util.Objects;

class EnableButtonTask implements Runnable {

    EnableButtonTask(RegistrationController controller) {
        Objects.requireNonNull(controller);
    }

    @Override
    public void run() {
        AstroPixelProcessor.actionButton.setEnabled(true);
    }
}
