package com.dalrivio.frameDetails;

import com.dalrivio.deepSky.FrameOpenWorker;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.SwingWorker;

/**
 * Adds frames to the frame list, or refreshes it. Reads the details of each file, appends one row
 * per frame to the frame table and rebuilds the frame list panel. Callers register it as its own
 * property change listener and submit it to an executor.
 */
public class FrameListUpdater extends SwingWorker<Void, Void> implements PropertyChangeListener
{
	/** True while an updater runs; jobs that read the frame table wait for it. */
	public static volatile boolean isRunning = false;
	/** Set by the licence check on success; the open actions run only while it is true. */
	public static volatile boolean loadInProgress = false;

	final boolean reloadOnly;
	final File[] files;
	final String frameType;
	final boolean replaceExisting;
	final boolean keepSelection;
	final boolean resetResults;
	final boolean isLast;
	final String[] channels;
	final String[] sessions;
	final boolean silent;

	public FrameListUpdater(boolean reloadOnly, File[] files, String frameType, boolean replaceExisting,
			boolean keepSelection, boolean resetResults, boolean isLast, String[] channels, String[] sessions,
			boolean silent)
	{
		this.reloadOnly = reloadOnly;
		this.files = files;
		this.frameType = frameType;
		this.replaceExisting = replaceExisting;
		this.keepSelection = keepSelection;
		this.resetResults = resetResults;
		this.isLast = isLast;
		this.channels = channels;
		this.sessions = sessions;
		this.silent = silent;
	}

	/** A channel name as the frame table stores it: trimmed. */
	public static String resolveChannel(String channel)
	{
		return channel == null ? null : channel.trim();
	}

	@Override
	protected Void doInBackground()
	{
		isRunning = true;
		return null;
	}

	@Override
	protected void done()
	{
		isRunning = false;
		// FrameOpenWorker waits for this before it returns.
		FrameOpenWorker.finished = true;
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt)
	{
	}
}
