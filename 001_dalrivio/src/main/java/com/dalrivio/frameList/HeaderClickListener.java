package com.dalrivio.frameList;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.deepSky.MainPanel;
import com.dalrivio.frameDetails.FrameDetailsLoader;
import com.dalrivio.tools.LabeledIcon;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Mouse listener for the frame table header. A click on a known column header either selects the
 * matching frameCombo item or, if that item is already selected, clicks the check box. The table
 * and frame details are then refreshed.
 */
public class HeaderClickListener extends MouseAdapter
{
	// Override mouseReleased() from abstract class MouseAdapter.
	// This listens for a click on the table header. If it occurred on
	// one of the known column headers, the matching combo item is
	// selected (or the check box action repeated) and the table and
	// frame details are refreshed.
	@Override
	public void mouseReleased(MouseEvent e)
	{
		int column = MainPanel.frameTable.columnAtPoint(e.getPoint());
		String comboSelection;
		String selected = "";
		boolean refreshList = false;
		
		// columnAtPoint gives -1 for a point outside every column. Returning here, before the item
		// listener is removed, means nothing has to be re-added.
		if (column < 0) { return; }
		
		// Temporarily disable functionality of the check box by
		// removing its ItemListener.
		AstroPixelProcessor.checkBox.removeItemListener(
													AstroPixelProcessor.controller.itemListener);
		
		// Read before any change below, so this is the selection as it was before the click.
		comboSelection = (String) AstroPixelProcessor.frameCombo.getItemAt(
									AstroPixelProcessor.frameCombo.getSelectedIndex());
		// columnAtPoint gives a view index and the column model is indexed the same way, so this
		// still works after columns are dragged to new positions.
		Object obj = MainPanel.frameTable.getColumnModel().getColumn(column).
																	getIdentifier();
		
		// Header may consist of a simple text column name or a text/icon label.
		if (obj instanceof String) { selected = (String) obj; }
		else if (obj instanceof LabeledIcon) { selected = ((LabeledIcon) obj).text; }
		
		// See if mouse was clicked on a header.
		if (selected.equals(AstroPixelProcessor.columnIds[0]))
		{
			// Each branch pairs columnIds[k] with comboItems[k - 1] and combo index k - 1, e.g.
			// columnIds[5] with index 4. columnIds[1] has no branch, so a click there changes
			// nothing and refreshes nothing.
			refreshList = true;
			
			// If the clicked header corresponds to the current combo
			// selection, repeat the check box action by clicking it.
			// Otherwise, select the matching combo item.
			if (AstroPixelProcessor.comboItems[0].equals(comboSelection))
			{ AstroPixelProcessor.checkBox.doClick(); }
			else { AstroPixelProcessor.frameCombo.setSelectedIndex(0); }			
		}
		
		else if (selected.equals(AstroPixelProcessor.columnIds[2]))
		{
			refreshList = true;
			
			if (AstroPixelProcessor.comboItems[1].equals(comboSelection))
			{ AstroPixelProcessor.checkBox.doClick(); }
			else { AstroPixelProcessor.frameCombo.setSelectedIndex(1); }			
		}
		
		else if (selected.equals(AstroPixelProcessor.columnIds[3]))
		{
			refreshList = true;
			
			if (AstroPixelProcessor.comboItems[2].equals(comboSelection))
			{ AstroPixelProcessor.checkBox.doClick(); }
			else { AstroPixelProcessor.frameCombo.setSelectedIndex(2); }			
		}
		
		else if (selected.equals(AstroPixelProcessor.columnIds[4]))
		{
			refreshList = true;
			
			if (AstroPixelProcessor.comboItems[3].equals(comboSelection))
			{ AstroPixelProcessor.checkBox.doClick(); }
			else { AstroPixelProcessor.frameCombo.setSelectedIndex(3); }			
		}
		
		else if (selected.equals(AstroPixelProcessor.columnIds[5]))
		{
			refreshList = true;
			
			if (AstroPixelProcessor.comboItems[4].equals(comboSelection))
			{ AstroPixelProcessor.checkBox.doClick(); }
			else { AstroPixelProcessor.frameCombo.setSelectedIndex(4); }			
		}
		
		else if (selected.equals(AstroPixelProcessor.columnIds[6]))
		{
			refreshList = true;
			
			if (AstroPixelProcessor.comboItems[5].equals(comboSelection))
			{ AstroPixelProcessor.checkBox.doClick(); }
			else { AstroPixelProcessor.frameCombo.setSelectedIndex(5); }			
		}
		
		else if (selected.equals(AstroPixelProcessor.columnIds[7]))
		{
			refreshList = true;
			
			if (AstroPixelProcessor.comboItems[6].equals(comboSelection))
			{ AstroPixelProcessor.checkBox.doClick(); }
			else { AstroPixelProcessor.frameCombo.setSelectedIndex(6); }			
		}
		
		else if (selected.equals(AstroPixelProcessor.columnIds[8]))
		{
			refreshList = true;
			
			if (AstroPixelProcessor.comboItems[7].equals(comboSelection))
			{ AstroPixelProcessor.checkBox.doClick(); }
			else { AstroPixelProcessor.frameCombo.setSelectedIndex(7); }			
		}
		
		else if (selected.equals(AstroPixelProcessor.columnIds[9]))
		{
			refreshList = true;
			
			if (AstroPixelProcessor.comboItems[8].equals(comboSelection))
			{ AstroPixelProcessor.checkBox.doClick(); }
			else { AstroPixelProcessor.frameCombo.setSelectedIndex(8); }			
		}
		
		else if (selected.equals(AstroPixelProcessor.columnIds[10]))
		{
			refreshList = true;
			
			if (AstroPixelProcessor.comboItems[9].equals(comboSelection))
			{ AstroPixelProcessor.checkBox.doClick(); }
			else { AstroPixelProcessor.frameCombo.setSelectedIndex(9); }			
		}
		
		else if (selected.equals(AstroPixelProcessor.columnIds[11]))
		{
			refreshList = true;
			
			if (AstroPixelProcessor.comboItems[10].equals(comboSelection))
			{ AstroPixelProcessor.checkBox.doClick(); }
			else { AstroPixelProcessor.frameCombo.setSelectedIndex(10); }			
		}
		
		else if (selected.equals(AstroPixelProcessor.columnIds[12]))
		{
			refreshList = true;
			
			if (AstroPixelProcessor.comboItems[11].equals(comboSelection))
			{ AstroPixelProcessor.checkBox.doClick(); }
			else { AstroPixelProcessor.frameCombo.setSelectedIndex(11); }			
		}
		
		else if (selected.equals(AstroPixelProcessor.columnIds[13]))
		{
			refreshList = true;
			
			if (AstroPixelProcessor.comboItems[12].equals(comboSelection))
			{ AstroPixelProcessor.checkBox.doClick(); }
			else { AstroPixelProcessor.frameCombo.setSelectedIndex(12); }			
		}
		
		else if (selected.equals(AstroPixelProcessor.columnIds[14]))
		{
			refreshList = true;
			
			if (AstroPixelProcessor.comboItems[13].equals(comboSelection))
			{ AstroPixelProcessor.checkBox.doClick(); }
			else { AstroPixelProcessor.frameCombo.setSelectedIndex(13); }			
		}
		
		// The item listener is still removed at this point, so doClick and setSelectedIndex above
		// did not run the controller's item handling; this block does the refresh instead.
		// isSelected is read after any doClick, so it reflects the new state.
		if (refreshList)
		{
			// Update the frame table.
			MainPanel.frameTable.refreshRows();
			
			// Update the changes in the frame details display.
			boolean fastDetails = AstroPixelProcessor.checkBox.isSelected();		
			FrameDetailsLoader loader = new FrameDetailsLoader();
			loader.addPropertyChangeListener(loader);
			// The loader is registered as its own property change listener before load starts.
			loader.load(false, true, null, fastDetails, false, false);
		}
		
		// Re-enable the checkBox's itemListener.
		AstroPixelProcessor.checkBox.addItemListener(
												AstroPixelProcessor.controller.itemListener);		
	}
}
