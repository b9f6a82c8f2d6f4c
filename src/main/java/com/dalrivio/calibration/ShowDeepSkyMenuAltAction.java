/*
 * Resets the busy state with a fixed set of flags; the owner panel is only checked for null and
 * not kept.
 */
package com.dalrivio.calibration;

import com.dalrivio.deepSky.BusyStateSwitcher;

import java.util.Objects;

class ShowDeepSkyMenuAltAction implements Runnable
{
    ShowDeepSkyMenuAltAction(CalibrationTaskPanel2 owner)
    {
        Objects.requireNonNull(owner);
    }
    
    @Override
    public void run()
    {
        BusyStateSwitcher.setBusyState(true, false, true, true, false);
    }
}
