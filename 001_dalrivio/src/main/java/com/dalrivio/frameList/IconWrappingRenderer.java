package com.dalrivio.frameList;

import com.dalrivio.tools.LabeledIcon;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Wraps a delegate renderer. LabeledIcon values show their icon and text; other values show text
 * only, with "" for null.
 */
public class IconWrappingRenderer extends JLabel implements TableCellRenderer
{
	TableCellRenderer delegate;
	
	// Wraps the given renderer.
	public IconWrappingRenderer(TableCellRenderer delegate)
	{ this.delegate = delegate; }
	
	@Override
	public Component getTableCellRendererComponent(
		JTable table, Object value, boolean isSelected, boolean hasFocus,
		int row, int column)
	{
		// Assumes the delegate returns a JLabel. Its icon is cleared for other values because the
		// delegate component is reused across cells.
		Component c = delegate.getTableCellRendererComponent(
			table, value, isSelected, hasFocus, row, column);
		
		// Determine the cell contents type and handle them
		// appropriately.  Could be null, a LabeledIcon or another value.
		if (value instanceof LabeledIcon)
		{
			((JLabel) c).setIcon(((LabeledIcon) value).icon);
			((JLabel) c).setText(((LabeledIcon) value).text);
		}
		else
		{
			((JLabel) c).setText((value == null) ? "" : value.toString());
			((JLabel) c).setIcon(null);
		}
		
		return c;
	}
}
