/*
 * Renders a Boolean cell as a centered check box, reusing this single component for every cell it
 * draws.
 */
package com.dalrivio.frameList;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

public class CheckBoxCellRenderer extends JCheckBox implements TableCellRenderer
{
	// Centered, opaque check box with a painted border.
	public CheckBoxCellRenderer()
	{
		super();
		setHorizontalAlignment(SwingConstants.CENTER);
		setBorderPainted(true);
		setOpaque(true);
	}
	
	@Override
	public Component getTableCellRendererComponent(
		JTable table, Object value, boolean isSelected, boolean hasFocus,
		int row, int column)
	{
		// A null value shows unchecked; any other value is cast to Boolean and unboxed, so a
		// non-Boolean value throws ClassCastException.
		setSelected((value == null) ? false : (boolean) ((Boolean) value));
		return this;
	}
}
