/*
 * Runnable that calls BusyStateSwitcher.setBusyState with one fixed set of flags; the constructor
 * only checks that a worker is given.
 */
package com.dalrivio.combineRGB;

import com.dalrivio.deepSky.BusyStateSwitcher;

import java.util.Objects;

class BusyStateRunnable implements Runnable
	{
	BusyStateRunnable(CombineRgbWorker2 worker)
		{
		Objects.requireNonNull(worker);
		}

	@Override
	public void run()
		{
		BusyStateSwitcher.setBusyState(false, false, false, true, false);
		}
	}
