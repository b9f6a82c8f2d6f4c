/*
 * Copies the entry picked in the panel's ICC profile box into the panel's iccProfile field each
 * time that box fires an action.
 */
package com.dalrivio.batchTools;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Objects;

class IccProfileListener implements ActionListener
{
	final SaveOptionsPanel panel;
	
	IccProfileListener(SaveOptionsPanel panel)
	{
		Objects.requireNonNull(panel);
		this.panel = panel;
	}
	
	@Override
	public void actionPerformed(final ActionEvent e)
	{
		panel.iccProfile = (String)panel.iccProfileBox.getItemAt(panel.iccProfileBox.getSelectedIndex());
	}
}
