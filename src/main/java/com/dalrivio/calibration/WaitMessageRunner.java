/*
 * Runnable that writes a please-wait line to the shared console area and then resets the
 * calibration panel's scroll position; the constructor only rejects a null panel and keeps no
 * reference to it.
 */
package com.dalrivio.calibration;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.util.Objects;

class WaitMessageRunner implements Runnable{

    WaitMessageRunner(CalibrationTaskPanel cal){
        Objects.requireNonNull(cal);
    }
    
    @Override
    public void run(){
        
        AstroPixelProcessor.consoleArea.append("please wait for the current "
                                + "calculation to be finished" + System.lineSeparator());
        CalibrationTaskPanel.resetScrollPosition();
        
    }
}
