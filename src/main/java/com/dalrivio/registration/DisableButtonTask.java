/*
 * Each time it runs, it disables the static startButton held on AstroPixelProcessor.
 */
package com.dalrivio.registration;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

class DisableButtonTask implements Runnable {

    DisableButtonTask(RegistrationTask2 task) {
    }

    @Override
    public void run() {
        AstroPixelProcessor.startButton.setEnabled(false);
    }
}
