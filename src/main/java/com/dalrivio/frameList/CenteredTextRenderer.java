package com.dalrivio.frameList;

import java.awt.Color;

import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

public class CenteredTextRenderer extends DefaultTableCellRenderer
{
	// Centered white text on the header background.
	public CenteredTextRenderer()
	{
		super();
		setHorizontalAlignment(SwingConstants.CENTER);
		setForeground(Color.WHITE);
		// FrameTable.HEADER_BACKGROUND is read once, here, so a later change to that field does not
		// reach this renderer.
		setBackground(FrameTable.HEADER_BACKGROUND);
	}
}
