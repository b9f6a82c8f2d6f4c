/*
 * Builds a "load frame" submenu whose five items are labelled with the first five entries of the
 * filter combo box. Choosing one loads the frame whose index was last passed to setFrameIndex and
 * then selects that filter. Loading copies the current slider values into shared
 * AstroPixelProcessor state and records the frame and its file in MainWindow. It also flags a load
 * request, marks that frame as the only selected row and scrolls the frame table to it.
 */
package com.dalrivio.frameList;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.deepSky.MainWindow;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;

public class LoadFrameMenu extends JMenu {
	
	private JMenuItem firstItem, secondItem, thirdItem, fourthItem, fifthItem;
	/**
	 * Row of MainWindow.frameTable to load; it must be set through setFrameIndex before an item is
	 * chosen, otherwise it stays 0 and the first row is loaded.
	 */
	private int frameIndex;

	public void setFrameIndex(int index) {
		frameIndex = index;
	}
	
	private void loadSelectedFrame() {
		int sliderValue, maximum, totalVisibleSize, numberCheckedRows;

		AstroPixelProcessor.prepareFrameLoad();
		
		// Slider values come from the alternate pair only when alternate sliders are available,
		// enabled and active at once; every other combination reads the main pair.
		if(AstroPixelProcessor.alternateSlidersAvailable && AstroPixelProcessor.alternateSlidersEnabled) {
			if(AstroPixelProcessor.alternateSlidersActive) {
				AstroPixelProcessor.firstSliderValue = AstroPixelProcessor.alternateFirstSlider.getValue();
				AstroPixelProcessor.secondSliderValue = AstroPixelProcessor.alternateSecondSlider.getValue();
			}else {
				AstroPixelProcessor.firstSliderValue = AstroPixelProcessor.firstSlider.getValue();
				AstroPixelProcessor.secondSliderValue = AstroPixelProcessor.secondSlider.getValue();
			}
		}else {
			AstroPixelProcessor.firstSliderValue = AstroPixelProcessor.firstSlider.getValue();
			AstroPixelProcessor.secondSliderValue = AstroPixelProcessor.secondSlider.getValue();
		}
		
		MainWindow.selectedFrameIndex = frameIndex;

		// Column 2 of a frame table row holds its File.
		MainWindow.selectedFile = (File) MainWindow.frameTable[MainWindow.selectedFrameIndex][2];
		MainWindow.frameLoadRequested = true;

		// Column 1 of selectionState holds a Boolean flag; all flags are cleared and then only the
		// loaded frame's row is set. A null in that column would fail on unboxing.
		if(MainWindow.selectionState != null) {
			for(Object[] row : MainWindow.selectionState) {
				if((boolean) row[1]) {
					row[1] = false;
				}
			}
            MainWindow.selectionState[MainWindow.selectedFrameIndex][1] = true;
		}
		
		// The table's row selection is reduced to the single loaded row to match selectionState,
		// then revalidated and repainted.
		MainWindow.frameList.clearSelection();
		MainWindow.frameList.setRowSelectionInterval(MainWindow.selectedFrameIndex, MainWindow.selectedFrameIndex);
		
		MainWindow.frameList.revalidate();
		MainWindow.frameList.repaint();
		
		// Scroll the frame table so the loaded frame comes into view
		numberCheckedRows = MainWindow.frameTable.length;
		// The target position scales the scrollable range (maximum minus extent) by the frame's
		// index plus a small fraction of itself, over the row count. Example: maximum 1000, extent
		// 200, index 10 of 40 rows gives 800 * (10 + 0.25) / 40 = 205.
		maximum = AstroPixelProcessor.frameTableScrollPane.getVerticalScrollBar().getModel().getMaximum();
		totalVisibleSize = AstroPixelProcessor.frameTableScrollPane.getVerticalScrollBar().getModel().getExtent();
		sliderValue = Math.round( ((maximum - totalVisibleSize) * ( MainWindow.selectedFrameIndex + ((float) MainWindow.selectedFrameIndex / numberCheckedRows) ) / numberCheckedRows ) );
		AstroPixelProcessor.frameTableScrollPane.getVerticalScrollBar().setValue(sliderValue);
	}
	
	/**
	 * Font, colours and the popup's 2-pixel border come from AstroPixelProcessor's shared menu
	 * settings. Item labels are read from the filter combo box once, here, so later changes to its
	 * items do not relabel the menu.
	 */
	public LoadFrameMenu() {
		super();
		setText("load frame");
		
		setOpaque(true);
    	setFont(AstroPixelProcessor.menuFont);
    	setForeground(AstroPixelProcessor.menuForeground);
    	setBackground(AstroPixelProcessor.menuBackground);
    	getPopupMenu().setBorder(new LineBorder(AstroPixelProcessor.menuForeground, 2));
    	
    	firstItem = new JMenuItem(AstroPixelProcessor.filterComboBox.getItemAt(0));
    	firstItem.setFont(AstroPixelProcessor.menuFont);
    	firstItem.setOpaque(true);
    	firstItem.setForeground(AstroPixelProcessor.menuForeground);
    	firstItem.setBackground(AstroPixelProcessor.menuBackground);
    	// invokeLater defers the work until the menu's action dispatch has finished.
    	// setSelectedIndex runs after loadSelectedFrame, so the new frame index, file and slider
    	// values are already stored when the filter selection changes.
    	firstItem.addActionListener((ActionEvent event) -> {
            SwingUtilities.invokeLater(() -> {
               loadSelectedFrame();
               AstroPixelProcessor.filterComboBox.setSelectedIndex(0);
            });
        });
    	add(firstItem);
    	
    	secondItem = new JMenuItem(AstroPixelProcessor.filterComboBox.getItemAt(1));
    	secondItem.setFont(AstroPixelProcessor.menuFont);
    	secondItem.setOpaque(true);
    	secondItem.setForeground(AstroPixelProcessor.menuForeground);
    	secondItem.setBackground(AstroPixelProcessor.menuBackground);
    	// Same pattern as the first item, paired with filter index 1; the remaining items follow
    	// with indices 2 to 4.
    	secondItem.addActionListener((ActionEvent event) -> {
            SwingUtilities.invokeLater(() -> {
               loadSelectedFrame();
               AstroPixelProcessor.filterComboBox.setSelectedIndex(1);
            });
        });
    	add(secondItem);
    	
    	thirdItem = new JMenuItem(AstroPixelProcessor.filterComboBox.getItemAt(2));
    	thirdItem.setFont(AstroPixelProcessor.menuFont);
    	thirdItem.setOpaque(true);
    	thirdItem.setForeground(AstroPixelProcessor.menuForeground);
    	thirdItem.setBackground(AstroPixelProcessor.menuBackground);
    	thirdItem.addActionListener((ActionEvent event) -> {
            SwingUtilities.invokeLater(() -> {
               loadSelectedFrame();
               AstroPixelProcessor.filterComboBox.setSelectedIndex(2);
            });
        });
    	add(thirdItem);
    	
    	fourthItem = new JMenuItem(AstroPixelProcessor.filterComboBox.getItemAt(3));
    	fourthItem.setFont(AstroPixelProcessor.menuFont);
    	fourthItem.setOpaque(true);
    	fourthItem.setForeground(AstroPixelProcessor.menuForeground);
    	fourthItem.setBackground(AstroPixelProcessor.menuBackground);
    	fourthItem.addActionListener((ActionEvent event) -> {
            SwingUtilities.invokeLater(() -> {
               loadSelectedFrame();
               AstroPixelProcessor.filterComboBox.setSelectedIndex(3);
            });
        });
    	add(fourthItem);
    	
    	fifthItem = new JMenuItem(AstroPixelProcessor.filterComboBox.getItemAt(4));
    	fifthItem.setFont(AstroPixelProcessor.menuFont);
    	fifthItem.setOpaque(true);
    	fifthItem.setForeground(AstroPixelProcessor.menuForeground);
    	fifthItem.setBackground(AstroPixelProcessor.menuBackground);
    	fifthItem.addActionListener((ActionEvent event) -> {
            SwingUtilities.invokeLater(() -> {
               loadSelectedFrame();
               AstroPixelProcessor.filterComboBox.setSelectedIndex(4);
            });
        });
    	add(fifthItem);
		
	}
}
