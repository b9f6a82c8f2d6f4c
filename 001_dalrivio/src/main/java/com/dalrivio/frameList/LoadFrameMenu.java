package com.dalrivio.frameList;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.deepSky.MainPanel;

import java.io.File;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;

/**
 * Menu with one item for each of loadCombo entries 0 to 4. Each item loads the frame at the row
 * given to setRow and then selects that combo index. loadCombo must hold at least five items when
 * the menu is built.
 */
public class LoadFrameMenu extends JMenu
{
	private JMenuItem firstItem;
	private JMenuItem secondItem;
	private JMenuItem thirdItem;
	private JMenuItem fourthItem;
	private JMenuItem fifthItem;
	/**
	 * Must be a valid index into MainPanel.frames and rowStates before an item is chosen.
	 */
	private int row;
	
	// Sets the row of the frame to load.
	public void setRow(int row) { this.row = row; }
	
	
	// Load the frame at the stored row. The values of slider A and
	// slider B are stored first, taken from the alternate slider set
	// when it is in use.
	private void loadFrame()
	{
		MainPanel.refresh();
		
		// Store values of appropriate slider A and slider B.
		if (AstroPixelProcessor.dualMode &&
			AstroPixelProcessor.secondaryMode)
		{
			// The alternate sliders are read only when dualMode, secondaryMode and useAlternate
			// are all on.
			if (AstroPixelProcessor.useAlternate)
			{
				AstroPixelProcessor.valueA =
						AstroPixelProcessor.altSliderA.getValue();
				AstroPixelProcessor.valueB =
						AstroPixelProcessor.altSliderB.getValue();
			}
			else
			{
				AstroPixelProcessor.valueA = AstroPixelProcessor.sliderA.getValue();
				AstroPixelProcessor.valueB = AstroPixelProcessor.sliderB.getValue();
			}
		}
		else
		{
			AstroPixelProcessor.valueA = AstroPixelProcessor.sliderA.getValue();
			AstroPixelProcessor.valueB = AstroPixelProcessor.sliderB.getValue();
		}
		
		// Move to selected frame.
		MainPanel.selectedRow = row;
		MainPanel.lastRow = MainPanel.selectedRow;
		MainPanel.selectedFile = (File) MainPanel.frames[MainPanel.selectedRow][2];
		MainPanel.currentFile = (File) MainPanel.frames[MainPanel.selectedRow][2];
		MainPanel.frameChanged = true;
		
		// Update frame state to include Selected state.
		if (MainPanel.rowStates != null)
		{
			// Clears every selected flag first, so only the loaded row ends up marked.
			for (Object[] os : MainPanel.rowStates)
			{ if ((boolean) os[1]) os[1] = false; }
			
			MainPanel.rowStates[MainPanel.lastRow][1] = true;
		}
		
		// Refresh the table to include visible selection state.
		MainPanel.frameTable.clearSelection();
		MainPanel.frameTable.setRowSelectionInterval(MainPanel.lastRow,
														MainPanel.lastRow);
		MainPanel.frameTable.revalidate();
		MainPanel.frameTable.repaint();
		
		// Adjust scroll position.
		final int rows = MainPanel.frames.length;
		// Scales the scroll range by the row's position, e.g. max - extent = 900, 10 rows, row 5
		// gives round(900 * 5.5 / 10) = 495; row 9 gives 891.
		final int scrollPosition =
			Math.round((AstroPixelProcessor.scrollPane.
						getVerticalScrollBar().getModel().getMaximum() -
				AstroPixelProcessor.scrollPane.getVerticalScrollBar().
				getModel().getExtent()) *
				(MainPanel.selectedRow +
				(float) MainPanel.selectedRow/rows) / rows);
		
		AstroPixelProcessor.scrollPane.getVerticalScrollBar().
														setValue(scrollPosition);		
	}
	
	// Builds the load frame menu.
	public LoadFrameMenu()
	{
		// Define properties for first level load frame menu.
		setText("load frame");
		setOpaque(true);
		setFont(AstroPixelProcessor.menuFont);
		setForeground(AstroPixelProcessor.menuForeground);
		setBackground(AstroPixelProcessor.menuBackground);
		getPopupMenu().setBorder(
			new LineBorder(AstroPixelProcessor.menuForeground, 2));
		
		// Define properties for the first item.
		firstItem = new JMenuItem((String) AstroPixelProcessor.loadCombo.getItemAt(0));
		firstItem.setFont(AstroPixelProcessor.menuFont);
		firstItem.setOpaque(true);
		firstItem.setForeground(AstroPixelProcessor.menuForeground);
		firstItem.setBackground(AstroPixelProcessor.menuBackground);
		firstItem.addActionListener((ae) ->
        {
            // Runs later on the event thread, after the menu action has finished. loadFrame runs
            // before the combo index changes, so the combo's listeners see the new row.
            SwingUtilities.invokeLater(() ->
            {
                loadFrame();
				AstroPixelProcessor.loadCombo.setSelectedIndex(0);
			});
        });
		
		add(firstItem);
		
		// Define properties for the second item.
		secondItem = new JMenuItem((String) AstroPixelProcessor.loadCombo.getItemAt(1));
		secondItem.setFont(AstroPixelProcessor.menuFont);
		secondItem.setOpaque(true);
		secondItem.setForeground(AstroPixelProcessor.menuForeground);
		secondItem.setBackground(AstroPixelProcessor.menuBackground);
		secondItem.addActionListener((ae) ->
        {
            SwingUtilities.invokeLater(() ->
            {
                loadFrame();
				AstroPixelProcessor.loadCombo.setSelectedIndex(1);
			});
        });
		
		add(secondItem);
		
		// Define properties for the third item.
		thirdItem = new JMenuItem((String) AstroPixelProcessor.loadCombo.getItemAt(2));
		thirdItem.setFont(AstroPixelProcessor.menuFont);
		thirdItem.setOpaque(true);
		thirdItem.setForeground(AstroPixelProcessor.menuForeground);
		thirdItem.setBackground(AstroPixelProcessor.menuBackground);
		thirdItem.addActionListener((ae) ->
        {
            SwingUtilities.invokeLater(() ->
			{
                loadFrame();
				AstroPixelProcessor.loadCombo.setSelectedIndex(2);
			});
        });
		
		add(thirdItem);
		
		// Define properties for the fourth item.
		fourthItem = new JMenuItem((String) AstroPixelProcessor.loadCombo.getItemAt(3));
		fourthItem.setFont(AstroPixelProcessor.menuFont);
		fourthItem.setOpaque(true);
		fourthItem.setForeground(AstroPixelProcessor.menuForeground);
		fourthItem.setBackground(AstroPixelProcessor.menuBackground);
		fourthItem.addActionListener((ae) ->
        {
            SwingUtilities.invokeLater(() ->
            {
                loadFrame();
				AstroPixelProcessor.loadCombo.setSelectedIndex(3);
			});
        });
		
		add(fourthItem);
		
		// Define properties for the fifth item.
		fifthItem = new JMenuItem((String) AstroPixelProcessor.loadCombo.getItemAt(4));
		fifthItem.setFont(AstroPixelProcessor.menuFont);
		fifthItem.setOpaque(true);
		fifthItem.setForeground(AstroPixelProcessor.menuForeground);
		fifthItem.setBackground(AstroPixelProcessor.menuBackground);
		fifthItem.addActionListener((ae) ->
        {
            SwingUtilities.invokeLater(() ->
            {
                loadFrame();
				AstroPixelProcessor.loadCombo.setSelectedIndex(4);
			});
        });
		
		add(fifthItem);
	}
}
