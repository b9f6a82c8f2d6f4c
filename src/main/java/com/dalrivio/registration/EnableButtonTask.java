/*
 * Each time it runs, it re-enables the static startButton held on AstroPixelProcessor.
 */
package com.dalrivio.registration;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

class EnableButtonTask implements Runnable {

    EnableButtonTask(RegistrationTask2 task) {
    }

    @Override
    public void run() {
        AstroPixelProcessor.startButton.setEnabled(true);
    }
}
