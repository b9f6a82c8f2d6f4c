/*
 * Renders table cells as text only: a delegate produces the styled component, and the icon is then
 * cleared in every case, so a NamedIcon contributes only its text, other values their toString,
 * and null an empty string.
 */
package com.dalrivio.frameList;

import com.dalrivio.tools.NamedIcon;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

public class TextCellRenderer extends JLabel implements TableCellRenderer {
    
	TableCellRenderer delegate;

	public TextCellRenderer(TableCellRenderer delegate) {
		this.delegate = delegate;
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object
		value, boolean isSelected, boolean hasFocus, int row, int column) {

    	// get the renderer (JLabel) component
    	Component component = delegate.getTableCellRendererComponent(
        	table, value, isSelected, hasFocus, row, column);
    	// The icon is cleared on each call because a Swing renderer component is commonly reused
    	// across cells and could otherwise keep an icon from an earlier one.
    	if (value instanceof NamedIcon) {
        	((JLabel) component).setIcon(null);
        	((JLabel) component).setText( ((NamedIcon)value).text );
    	} else {
	        ((JLabel) component).setText( value == null ? "" : value.toString() );
	        ((JLabel) component).setIcon(null);
    	}
    	return component;
    
	}

}
