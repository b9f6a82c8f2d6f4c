/*
 * Keeps PreviewFilter.busyFlag in step with the neutralize checkbox on each change event. Only a
 * real flip of the flag clears stretchStats, so events that leave the selection unchanged keep the
 * cached statistics.
 */
package com.dalrivio.deepSky;

import com.dalrivio.previewFilter.PreviewFilter;

import java.util.Objects;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class PreviewFilterToggleListener implements ChangeListener
	{
	
	PreviewFilterToggleListener(MainWindow theProgram)
		{
		Objects.requireNonNull(theProgram);
		}
	
	@Override
	public void stateChanged(ChangeEvent evt)
    	{
		if(PreviewFilter.neutralizeCheckBox.isSelected())
			{
			if(!PreviewFilter.busyFlag)
			    {
				PreviewFilter.stretchStats = null;
				PreviewFilter.busyFlag = true;
			    }
			}
		else
			{
			if(PreviewFilter.busyFlag)
			    {
				PreviewFilter.stretchStats = null;
				PreviewFilter.busyFlag = false;
			    }
			}
		} /* stateChanged */
	
	} /* PreviewFilterToggleListener */
