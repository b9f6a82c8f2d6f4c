/*
 * Wraps the panel's restoreMainView call in a Runnable so it can be queued on the Swing event
 * thread.
 */
package com.dalrivio.batchTools;

import java.util.Objects;

class RestoreMainViewTask implements Runnable
{
	final SaveOptionsPanel panel;
	
	RestoreMainViewTask(SaveOptionsPanel panel)
	{
		Objects.requireNonNull(panel);
		this.panel = panel;
	}
	
	@Override
	public void run()
	{
		panel.restoreMainView();
	}
}
