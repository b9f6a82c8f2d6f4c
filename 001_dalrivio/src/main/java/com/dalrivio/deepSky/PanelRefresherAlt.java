/*
 * Copies the static PreviewFilterTask.blackPoint into stretchModel when run; the task passed in is
 * only null-checked.
 */
package com.dalrivio.deepSky;

import java.util.Objects;

class PanelRefresherAlt implements Runnable {

    PanelRefresherAlt(PreviewFilterTask task) {
        Objects.requireNonNull(task);
    }

    @Override
    public void run() {
        PreviewFilterTask.stretchModel.updateBlackPoint(PreviewFilterTask.blackPoint);
    }
}
