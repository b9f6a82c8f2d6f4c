package com.dalrivio.frameList;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.deepSky.MainWindow;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;

/**
 * Menu with one entry for each of the first five frame view choices. Each entry loads the frame at
 * frameIndex and then switches to that view.
 */
public class LoadFrameMenu extends JMenu {
	
	private JMenuItem firstItem, secondItem, thirdItem, fourthItem, fifthItem;
	private int frameIndex;

	/**
	 * Must be set before an entry is chosen. It indexes MainWindow.frames, frameTableRows and the
	 * table rows alike, so it must be a valid row in all of them.
	 */
	public void setFrameIndex(int index) {
		frameIndex = index;
	}
	
	/**
	 * Makes frameIndex the loaded and selected frame: stores the current slider values, checks
	 * only its row, selects it and scrolls it into view.
	 */
	private void loadSelectedFrame() {
		int sliderValue, maximum, totalVisibleSize, numberCheckedRows;

		MainWindow.prepareFrameLoad();
		
		// The alternate slider pair is read only when it is available, enabled and active; in
		// every other case the main pair is used.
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
		
		MainWindow.loadedFrameIndex = frameIndex;
		MainWindow.selectedFrameIndex = MainWindow.loadedFrameIndex;

		// Column 2 of a frames row holds its File. The current and displayed file both point to
		// it.
		MainWindow.currentFrameFile = (File) MainWindow.frames[MainWindow.loadedFrameIndex][2];
		MainWindow.displayedFrameFile = (File) MainWindow.frames[MainWindow.loadedFrameIndex][2];
		MainWindow.frameLoadRequested = true;

		if(MainWindow.frameTable != null) {
			// Clears column 1 on every row, so after the next line exactly one row, the loaded
			// frame, is checked.
			for(Object[] row : MainWindow.frameTable) {
				if((boolean) row[1]) {
					row[1] = false;
				}
			}
            MainWindow.frameTable[MainWindow.selectedFrameIndex][1] = true;
		}
		
		MainWindow.frameTable.clearSelection();
		MainWindow.frameTable.setRowSelectionInterval(MainWindow.selectedFrameIndex, MainWindow.selectedFrameIndex);
		
		MainWindow.frameTable.revalidate();
		MainWindow.frameTable.repaint();
		
		// Scroll the frame table so the loaded frame comes into view
		numberCheckedRows = MainWindow.frames.length;
		maximum = AstroPixelProcessor.frameTableScrollPane.getVerticalScrollBar().getModel().getMaximum();
		totalVisibleSize = AstroPixelProcessor.frameTableScrollPane.getVerticalScrollBar().getModel().getExtent();
		// Spreads the row position over the scrollable range (maximum - extent). E.g. maximum
		// 1000, extent 200, index 10 of 50 rows: 800 * (10 + 0.2) / 50 = 163.2, which rounds to
		// 163. Even for the last row the factor stays below 1, so the value never exceeds maximum
		// - extent.
		sliderValue = Math.round( ((maximum - totalVisibleSize) * ( MainWindow.loadedFrameIndex + ((float) MainWindow.loadedFrameIndex / numberCheckedRows) ) / numberCheckedRows ) );
		AstroPixelProcessor.frameTableScrollPane.getVerticalScrollBar().setValue(sliderValue);
	}
	
	public LoadFrameMenu() {
		super();
		setText("load frame");
		
		setOpaque(true);
    	setFont(AstroPixelProcessor.menuFont);
    	setForeground(AstroPixelProcessor.menuForeground);
    	setBackground(AstroPixelProcessor.menuBackground);
    	getPopupMenu().setBorder(new LineBorder(AstroPixelProcessor.menuForeground, 2));
    	
    	firstItem = new JMenuItem(AstroPixelProcessor.frameViewComboBox.getItemAt(0));
    	firstItem.setFont(AstroPixelProcessor.menuFont);
    	firstItem.setOpaque(true);
    	firstItem.setForeground(AstroPixelProcessor.menuForeground);
    	firstItem.setBackground(AstroPixelProcessor.menuBackground);
    	firstItem.addActionListener((ActionEvent event) -> {
            // Deferred until the menu's action event has finished. The frame is loaded before the
            // view is switched, so the new frame fields are already set when the view changes.
            SwingUtilities.invokeLater(() -> {
               loadSelectedFrame();
               AstroPixelProcessor.frameViewComboBox.setSelectedIndex(0);
            });
        });
    	add(firstItem);
    	
    	secondItem = new JMenuItem(AstroPixelProcessor.frameViewComboBox.getItemAt(1));
    	secondItem.setFont(AstroPixelProcessor.menuFont);
    	secondItem.setOpaque(true);
    	secondItem.setForeground(AstroPixelProcessor.menuForeground);
    	secondItem.setBackground(AstroPixelProcessor.menuBackground);
    	secondItem.addActionListener((ActionEvent event) -> {
            SwingUtilities.invokeLater(() -> {
               loadSelectedFrame();
               AstroPixelProcessor.frameViewComboBox.setSelectedIndex(1);
            });
        });
    	add(secondItem);
    	
    	thirdItem = new JMenuItem(AstroPixelProcessor.frameViewComboBox.getItemAt(2));
    	thirdItem.setFont(AstroPixelProcessor.menuFont);
    	thirdItem.setOpaque(true);
    	thirdItem.setForeground(AstroPixelProcessor.menuForeground);
    	thirdItem.setBackground(AstroPixelProcessor.menuBackground);
    	thirdItem.addActionListener((ActionEvent event) -> {
            SwingUtilities.invokeLater(() -> {
               loadSelectedFrame();
               AstroPixelProcessor.frameViewComboBox.setSelectedIndex(2);
            });
        });
    	add(thirdItem);
    	
    	fourthItem = new JMenuItem(AstroPixelProcessor.frameViewComboBox.getItemAt(3));
    	fourthItem.setFont(AstroPixelProcessor.menuFont);
    	fourthItem.setOpaque(true);
    	fourthItem.setForeground(AstroPixelProcessor.menuForeground);
    	fourthItem.setBackground(AstroPixelProcessor.menuBackground);
    	fourthItem.addActionListener((ActionEvent event) -> {
            SwingUtilities.invokeLater(() -> {
               loadSelectedFrame();
               AstroPixelProcessor.frameViewComboBox.setSelectedIndex(3);
            });
        });
    	add(fourthItem);
    	
    	fifthItem = new JMenuItem(AstroPixelProcessor.frameViewComboBox.getItemAt(4));
    	fifthItem.setFont(AstroPixelProcessor.menuFont);
    	fifthItem.setOpaque(true);
    	fifthItem.setForeground(AstroPixelProcessor.menuForeground);
    	fifthItem.setBackground(AstroPixelProcessor.menuBackground);
    	fifthItem.addActionListener((ActionEvent event) -> {
            SwingUtilities.invokeLater(() -> {
               loadSelectedFrame();
               AstroPixelProcessor.frameViewComboBox.setSelectedIndex(4);
            });
        });
    	add(fifthItem);
		
	}
}
