package com.dalrivio.deepSky;

/**
 * The orientation of the shown frame that AdjustOrientationListener applies when rotating and
 * flipping are both enabled: MainWindow.normalOrientation or MainWindow.flippedOrientation. No code
 * creates one or enables both flags, so that branch is not reached yet.
 */
public interface FrameOrientation {

    void apply();
}
