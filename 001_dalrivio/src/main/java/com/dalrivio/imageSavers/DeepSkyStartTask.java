/*
 * Runnable that calls AppCleanup.cleanUp with one fixed set of flags.
 */
package com.dalrivio.imageSavers;

import com.dalrivio.deepSky.AppCleanup;

class DeepSkyStartTask implements Runnable
{
    @Override
    public void run()
    {
        AppCleanup.cleanUp(true, false, true, true, false);
    }
}
