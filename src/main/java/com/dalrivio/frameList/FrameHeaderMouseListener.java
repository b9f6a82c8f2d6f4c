/*
 * Turns a mouse release on the frame list's header into a sort change. The column under the
 * pointer is matched by its header text against AstroPixelProcessor.frameListColumns and mapped to
 * an entry of sortOptions. Then either the sort-order toggle is clicked or the sort column combo
 * box is moved. The toggle's sortOrderListener is detached for the whole handler and reattached on
 * each exit path. When a column matched, the headers are refreshed and a new FrameListPanel
 * redraws the list.
 */
package com.dalrivio.frameList;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.frameDetails.FrameListPanel;
import com.dalrivio.tools.NamedIcon;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

public class FrameHeaderMouseListener extends MouseAdapter {
	
	@Override
    public void mouseReleased(MouseEvent e) {
		int index, selectedIndex;
		String selection, object = "";
		Object identifier;

		// A negative index means no column lies under the release point, so the handler only
		// restores the listener and returns.
		index = MainWindow.frameList.columnAtPoint(e.getPoint());

		// Detached so that doClick below does not reach sortOrderListener while this handler
		// drives the sort itself; every exit must add it back, or the toggle stops reacting to
		// later changes.
		AstroPixelProcessor.sortOrderToggle.removeItemListener(AstroPixelProcessor.sortOrderListener);

		if (index < 0) {
			AstroPixelProcessor.sortOrderToggle.addItemListener(AstroPixelProcessor.sortOrderListener);
            return;
        }

		// The sort option currently shown, compared with the clicked column's option to choose
		// between toggling the order and switching column.
		selection = AstroPixelProcessor.sortColumnComboBox.getItemAt(AstroPixelProcessor.sortColumnComboBox.getSelectedIndex());
		identifier = MainWindow.frameList.getColumnModel().getColumn(index).getIdentifier();
		// Stays -1 when the header matches none of the listed columns, which skips the redraw
		// below.
		selectedIndex = -1;
		// Header identifiers are either plain strings or NamedIcons carrying text; any other kind
		// leaves object empty and falls through every branch.
		if(identifier instanceof String) {
			object = (String) identifier;
		}else if(identifier instanceof NamedIcon) {
			object = ((NamedIcon) identifier).text;
		}

		// Clicking the column that is already sorted on toggles the sort order
		if(object.equals(AstroPixelProcessor.frameListColumns[0])) {
			// Column 0 maps to sort option 0, while columns 2 to 14 map to options 1 to 13,
			// shifted by one; column 1 has no branch, so its header leaves the sort alone.
			// Example: a header reading frameListColumns[3] gives selectedIndex 2; if the combo
			// box already shows sortOptions[2], the toggle is clicked to reverse the order,
			// otherwise the combo box moves to index 2.
			selectedIndex = 0;
			if(AstroPixelProcessor.sortOptions[selectedIndex].equals(selection)) {
				AstroPixelProcessor.sortOrderToggle.doClick();
			}else {
				AstroPixelProcessor.sortColumnComboBox.setSelectedIndex(selectedIndex);
			}
		}else if(object.equals(AstroPixelProcessor.frameListColumns[2])) {
			selectedIndex = 1;
			if(AstroPixelProcessor.sortOptions[selectedIndex].equals(selection)) {
				AstroPixelProcessor.sortOrderToggle.doClick();
			}else {
				AstroPixelProcessor.sortColumnComboBox.setSelectedIndex(selectedIndex);
			}
		}else if(object.equals(AstroPixelProcessor.frameListColumns[3])) {
			selectedIndex = 2;
			if(AstroPixelProcessor.sortOptions[selectedIndex].equals(selection)) {
				AstroPixelProcessor.sortOrderToggle.doClick();
			}else {
				AstroPixelProcessor.sortColumnComboBox.setSelectedIndex(selectedIndex);
			}
		}else if(object.equals(AstroPixelProcessor.frameListColumns[4])) {
			selectedIndex = 3;
			if(AstroPixelProcessor.sortOptions[selectedIndex].equals(selection)) {
				AstroPixelProcessor.sortOrderToggle.doClick();
			}else {
				AstroPixelProcessor.sortColumnComboBox.setSelectedIndex(selectedIndex);
			}
		}else if(object.equals(AstroPixelProcessor.frameListColumns[5])) {
			selectedIndex = 4;
			if(AstroPixelProcessor.sortOptions[selectedIndex].equals(selection)) {
				AstroPixelProcessor.sortOrderToggle.doClick();
			}else {
				AstroPixelProcessor.sortColumnComboBox.setSelectedIndex(selectedIndex);
			}
		}else if(object.equals(AstroPixelProcessor.frameListColumns[6])) {
			selectedIndex = 5;
			if(AstroPixelProcessor.sortOptions[selectedIndex].equals(selection)) {
				AstroPixelProcessor.sortOrderToggle.doClick();
			}else {
				AstroPixelProcessor.sortColumnComboBox.setSelectedIndex(selectedIndex);
			}
		}else if(object.equals(AstroPixelProcessor.frameListColumns[7])) {
			selectedIndex = 6;
			if(AstroPixelProcessor.sortOptions[selectedIndex].equals(selection)) {
				AstroPixelProcessor.sortOrderToggle.doClick();
			}else {
				AstroPixelProcessor.sortColumnComboBox.setSelectedIndex(selectedIndex);
			}
		}else if(object.equals(AstroPixelProcessor.frameListColumns[8])) {
			selectedIndex = 7;
			if(AstroPixelProcessor.sortOptions[selectedIndex].equals(selection)) {
				AstroPixelProcessor.sortOrderToggle.doClick();
			}else {
				AstroPixelProcessor.sortColumnComboBox.setSelectedIndex(selectedIndex);
			}
		}else if(object.equals(AstroPixelProcessor.frameListColumns[9])) {
			selectedIndex = 8;
			if(AstroPixelProcessor.sortOptions[selectedIndex].equals(selection)) {
				AstroPixelProcessor.sortOrderToggle.doClick();
			}else {
				AstroPixelProcessor.sortColumnComboBox.setSelectedIndex(selectedIndex);
			}
		}else if(object.equals(AstroPixelProcessor.frameListColumns[10])) {
			selectedIndex = 9;
			if(AstroPixelProcessor.sortOptions[selectedIndex].equals(selection)) {
				AstroPixelProcessor.sortOrderToggle.doClick();
			}else {
				AstroPixelProcessor.sortColumnComboBox.setSelectedIndex(selectedIndex);
			}
		}else if(object.equals(AstroPixelProcessor.frameListColumns[11])) {
			selectedIndex = 10;
			if(AstroPixelProcessor.sortOptions[selectedIndex].equals(selection)) {
				AstroPixelProcessor.sortOrderToggle.doClick();
			}else {
				AstroPixelProcessor.sortColumnComboBox.setSelectedIndex(selectedIndex);
			}
		}else if(object.equals(AstroPixelProcessor.frameListColumns[12])) {
			selectedIndex = 11;
			if(AstroPixelProcessor.sortOptions[selectedIndex].equals(selection)) {
				AstroPixelProcessor.sortOrderToggle.doClick();
			}else {
				AstroPixelProcessor.sortColumnComboBox.setSelectedIndex(selectedIndex);
			}
		}else if(object.equals(AstroPixelProcessor.frameListColumns[13])) {
			selectedIndex = 12;
			if(AstroPixelProcessor.sortOptions[selectedIndex].equals(selection)) {
				AstroPixelProcessor.sortOrderToggle.doClick();
			}else {
				AstroPixelProcessor.sortColumnComboBox.setSelectedIndex(selectedIndex);
			}
		}else if(object.equals(AstroPixelProcessor.frameListColumns[14])) {
			selectedIndex = 13;
			if(AstroPixelProcessor.sortOptions[selectedIndex].equals(selection)) {
				AstroPixelProcessor.sortOrderToggle.doClick();
			}else {
				AstroPixelProcessor.sortColumnComboBox.setSelectedIndex(selectedIndex);
			}
		}
		
		// The toggle state is read after any doClick above, so it reflects the order just chosen.
		if(selectedIndex > -1) {
			MainWindow.frameList.updateSortHeaders();
			boolean resetIndices = AstroPixelProcessor.sortOrderToggle.isSelected();
			
			// The new panel is registered as its own property change listener before display is
			// called, so the registration is in place for that whole call.
			FrameListPanel pictureMenu = new FrameListPanel();
			pictureMenu.addPropertyChangeListener(pictureMenu);
			pictureMenu.display(false, true, null, resetIndices, false, false);
		}
		
		// Reattaches the listener detached at the start, leaving the toggle wired as it was before
		// the click.
		AstroPixelProcessor.sortOrderToggle.addItemListener(AstroPixelProcessor.sortOrderListener);
		return;
    }

}
