/*
 * Turns off the shared action button when run; the controller is only null-checked and not kept.
 */
package com.dalrivio.registration;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.util.Objects;

class DisableButtonTask implements Runnable {

    DisableButtonTask(RegistrationController controller) {
        Objects.requireNonNull(controller);
    }

    @Override
    public void run() {
        AstroPixelProcessor.actionButton.setEnabled(false);
    }
}
