/*
 * Runnable whose only action is one fixed setBusyState call with five flags.
 */
package com.dalrivio.imageSavers;

import com.dalrivio.deepSky.BusyStateSwitcher;

class DeepSkyTask implements Runnable {

	@Override
	public void run() {
		BusyStateSwitcher.setBusyState(true, false, true, true, false);
	}
}
