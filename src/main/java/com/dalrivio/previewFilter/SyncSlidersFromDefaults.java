package com.dalrivio.previewFilter;

/**
 * Runnable that sets Slider A from the gamma value and synchronizes Slider C
 * with the white level.
 */
class SyncSlidersFromDefaults implements Runnable {

    /**
     * Creates a new slider synchronization task.
     *
     */
    SyncSlidersFromDefaults(PreviewFilter aThis) {
    }

    /**
     * Updates Slider A and Slider C.
     */
    @Override
    public void run() {

        // Slider A takes gammaSlider unscaled. Only slider C goes through the whiteLevel /
        // whiteScale conversion, e.g. 0.5 / 0.01 gives 50.
        PreviewFilter.stretchControls.gammaSlider.setValue(PreviewFilter.gammaSlider);
        PreviewFilter.stretchControls.whiteSlider.setValue(
                (int) Math.round(PreviewFilter.whiteLevel / PreviewFilter.stretchControls.whiteScale));
        PreviewFilter.hasWhiteLevel = false;

    }
}
