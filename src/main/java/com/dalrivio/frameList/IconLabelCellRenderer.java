package com.dalrivio.frameList;

import com.dalrivio.tools.NamedIcon;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Table cell renderer that lets a delegate style the cell, then overwrites the label's icon and
 * text: a NamedIcon shows both its icon and text, any other value shows its toString with no icon,
 * and null shows empty text.
 */
public class IconLabelCellRenderer extends JLabel implements TableCellRenderer {
    
	TableCellRenderer delegate;

	public IconLabelCellRenderer(TableCellRenderer delegate) {
		this.delegate = delegate;
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object
		value, boolean isSelected, boolean hasFocus, int row, int column) {

    	// get the renderer (JLabel) component
    	Component component = delegate.getTableCellRendererComponent(
        	table, value, isSelected, hasFocus, row, column);
    	// The delegate must return a JLabel, or the casts below throw ClassCastException.
    	if (value instanceof NamedIcon) {
        	((JLabel) component).setIcon( ((NamedIcon)value).icon );
        	((JLabel) component).setText( ((NamedIcon)value).text );
    	} else {
	        ((JLabel) component).setText( value == null ? "" : value.toString() );
	        ((JLabel) component).setIcon(null);
    	}
    	return component;
    
	}

}
