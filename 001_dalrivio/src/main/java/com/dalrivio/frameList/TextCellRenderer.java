package com.dalrivio.frameList;

import com.dalrivio.tools.LabeledIcon;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Wraps a delegate renderer and always shows text only, taking the text part of a LabeledIcon.
 */
public class TextCellRenderer extends JLabel implements TableCellRenderer
{
	TableCellRenderer delegate;
	
	// Wraps the given renderer.
	public TextCellRenderer(TableCellRenderer delegate)
	{ this.delegate = delegate; }
	
	@Override
	public Component getTableCellRendererComponent(
			JTable table, Object value, boolean isSelected,
			boolean hasFocus, int row, int column)
	{
		Component c = delegate.getTableCellRendererComponent(
			table, value, isSelected, hasFocus, row, column);
		
		// Determine the cell contents type and handle them
		// appropriately.  Only text is shown, never an icon.
		if (value instanceof LabeledIcon)
		{
			((JLabel) c).setIcon(null);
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
