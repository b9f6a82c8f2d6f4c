/*
 * Moves the black slider to blackLevel divided by blackScale, rounded to an int, then clears
 * hasBlackLevel.
 */
package com.dalrivio.previewFilter;

class SyncSliderBFromC implements Runnable {

    SyncSliderBFromC(PreviewFilter aThis) {
    }

    @Override
    public void run() {

        PreviewFilter.stretchControls.blackSlider.setValue(
                (int) Math.round(PreviewFilter.blackLevel / PreviewFilter.stretchControls.blackScale));
        PreviewFilter.hasBlackLevel = false;

    }
}
