package com.dalrivio.deepSky;

import java.util.Objects;

//this Runnable will clear the selection of all the SESSION checkboxes
class ClearSessionSelectionTask implements Runnable
{
	final LightCustomSessionKeyListener owner; //parent listener

	ClearSessionSelectionTask(LightCustomSessionKeyListener owner)
	{
		super();
		Objects.requireNonNull(owner);
		this.owner = owner;
	}

	@Override
	public void run()
	{
		//clear the SELECTION of ALL session checkboxes
		int listCount = owner.owner.sessionBoxes.length;

		for(int i = 0; i < listCount; i++)
		{
			owner.owner.sessionBoxes[i].setSelected(false);
		}

		// The custom session text is left as is; only the boxes that would compete with it are
		// cleared.
		owner.owner.onlyOneSessionBox.setSelected(false);
	}
}
