package com.dalrivio.deepSky;

import java.util.Objects;

/**
 * For light frames, a checked session box becomes the only session choice: it clears other boxes,
 * custom text and "only 1 session".
 */
class ChannelExclusiveUpdater implements Runnable
{
	final int index;
	final LightSessionBoxListener owner;

	ChannelExclusiveUpdater(LightSessionBoxListener owner, int index)
	{
		super();
		this.index = index;
		Objects.requireNonNull(owner);
		this.owner = owner;
	}

	@Override
	public void run()
	{
		int listCount = owner.owner.sessionBoxes.length;

		//if this session box is checked
		if(owner.owner.sessionBoxes[index].isSelected())
		{
			//uncheck the other session boxes, clear the CUSTOM session TEXT FIELD and the "only 1 session" box
			for(int i = 0; i < listCount; i++)
			{
				if(i != index)
				{
					owner.owner.sessionBoxes[i].setSelected(false);
				}
			}
			owner.owner.customSessionField.setText("");
			owner.owner.onlyOneSessionBox.setSelected(false);
		}
	}
}
