package com.dalrivio.deepSky;

import java.util.Objects;

/**
 * Unchecking a box does nothing here, so "all sessions" and "only 1 session" are never re-checked
 * automatically.
 */
class SessionExclusiveUpdater implements Runnable
{
	final int index;
	final SessionSelectListener owner;

	SessionExclusiveUpdater(SessionSelectListener owner, int index)
	{
		super();
		this.index = index;
		Objects.requireNonNull(owner);
		this.owner = owner;
	}
	@Override
	public void run()
	{
		//if this session box is checked
		if(owner.owner.sessionBoxes[index].isSelected())
		{
			//we have a specific session now so no need to have the "all sessions" flag up
			owner.owner.allSessionsBox.setSelected(false);
			owner.owner.onlyOneSessionBox.setSelected(false);
		}
	}
}
