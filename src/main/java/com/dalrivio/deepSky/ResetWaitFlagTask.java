package com.dalrivio.deepSky;

import java.util.Objects;

//this Runnable will update the frame LIST busy state and set the asynch flag down (to let the SwingWorker know that it can now resume
class ResetWaitFlagTask implements Runnable
{
	//the parent SwingWorker
	final FrameOpenWorker parent;

	//the initiator of this Task
	ResetWaitFlagTask(FrameOpenWorker parent)
	{
		super();
		Objects.requireNonNull(parent);
		this.parent = parent;
	}

	/**
	 * Runs on the event dispatch thread; the flag is cleared last so the worker resumes only after
	 * the busy state is updated.
	 */
	@Override
	public void run()
	{
		//update the busy state of the frame LIST
		BusyStateSwitcher.setBusyState(parent.replaceExisting, false, false, true, false);

		//set the asynch flag DOWN
		parent.waitingForDialog = false;
	}
}
