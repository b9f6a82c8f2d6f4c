package com.dalrivio.deepSky;

import java.util.Objects;

//this Runnable will clear the selection OF the SESSION checkboxes AS WELL AS the TEXT of the CUSTOM SESSION field
class ClearSessionSelectionAndTextTask implements Runnable
{
	final AllSessionsListener owner; //original listener that calls this Task

	ClearSessionSelectionAndTextTask(AllSessionsListener owner)
	{
		super();
		Objects.requireNonNull(owner);
		this.owner = owner;
	}

	@Override
	public void run()
	{
		//clear the SELECTION of ALL SESSION checkboxes
		int listCount = owner.owner.sessionBoxes.length;

		// allSessionsBox is not touched, so "all sessions" stays the only session choice; an empty
		// box array skips the loop.
		for(int i = 0; i < listCount; i++)
		{
			owner.owner.sessionBoxes[i].setSelected(false);
		}

		//clear CUSTOM SESSION TEXT and the ONLY ONE SESSION checkbox
		owner.owner.customSessionField.setText("");
		owner.owner.onlyOneSessionBox.setSelected(false);
	}
}
