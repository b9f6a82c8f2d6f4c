/*
 * Popup menu for a single light frame, opened from the analysis chart. The constructor takes a
 * 1-based frame number for the title and converts it to a 0-based row for the info submenu and the
 * reference item. The listeners capture the frames map, which goes from row index to selection
 * flag. Select and deselect overwrite every value and pass the map to FrameListFileSelector, while
 * remove and delete pass its keys to a file worker, each submitted to primaryExecutor.
 */
package com.dalrivio.frameList;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.deepSky.FileDeleteWorker;
import com.dalrivio.deepSky.FileRemoveWorker;
import com.dalrivio.deepSky.FrameListFileSelector;
import com.dalrivio.fileio.TableCsvExporter;

import java.awt.Color;
import java.awt.Graphics;
import java.util.Map;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.border.LineBorder;

public class FrameContextMenu extends JPopupMenu {
	
	private JMenuItem frameLabel, selectItem, deselectItem, removeItem, deleteItem, setReferenceItem, plotItem, saveItem;
	private LoadFrameMenu frameInfo;
	private Map frames;
	
	/**
	 * Fills the whole menu with the panel background instead of calling the superclass painting.
	 */
	@Override
	public void paintComponent(Graphics g) {
		g.setColor(AstroPixelProcessor.panelBackground);
		g.fillRect(0, 0, this.getWidth(), this.getHeight());
	}
	
	public FrameContextMenu(int frameIndex, Map frames) {
		super();
		this.frames = frames;
		this.setBorder(new LineBorder(AstroPixelProcessor.borderColor, 2));
		this.frameLabel = new JMenuItem("light frame: " + frameIndex);
		this.frameLabel.setFont(AstroPixelProcessor.labelFont);
		this.frameLabel.setForeground(Color.WHITE);
		this.frameLabel.setEnabled(false);
		this.add(this.frameLabel);
		this.addSeparator();
		this.frameInfo = new LoadFrameMenu();
		this.frameInfo.setFrameIndex(frameIndex - 1);
		this.add(this.frameInfo);
		this.setReferenceItem = new JMenuItem("set reference");
		this.setReferenceItem.setFont(AstroPixelProcessor.menuFont);
		this.setReferenceItem.setForeground(AstroPixelProcessor.borderColor);
		this.setReferenceItem.addActionListener(e -> {
			// doClick runs the button's listeners at once, so the 0-based index and the pending
			// flag must be set before it.
			AstroPixelProcessor.referenceIndex = frameIndex - 1;
			AstroPixelProcessor.referenceDialogPending = true;
			AstroPixelProcessor.referenceButton.doClick();
		});
		this.add(this.setReferenceItem);
		this.selectItem = new JMenuItem("select");
		this.selectItem.setFont(AstroPixelProcessor.menuFont);
		this.selectItem.setForeground(AstroPixelProcessor.borderColor);
		this.selectItem.addActionListener(e -> {
			// A null or empty map makes the item do nothing.
			if (frames == null || frames.isEmpty()) return;
			// Only values change and no keys are added or removed while the map is iterated, and
			// the caller's map is changed in place.
			frames.forEach((t, u) -> frames.replace(t, true));
			FrameListFileSelector selectWorker = new FrameListFileSelector(frames);
			AstroPixelProcessor.primaryExecutor.submit(selectWorker);
		});
		this.add(this.selectItem);
		this.deselectItem = new JMenuItem("deselect");
		this.deselectItem.setFont(AstroPixelProcessor.menuFont);
		this.deselectItem.setForeground(AstroPixelProcessor.borderColor);
		this.deselectItem.addActionListener(e -> {
			if (frames == null || frames.isEmpty()) return;
			frames.forEach((t, u) -> frames.replace(t, false));
			FrameListFileSelector selectWorker = new FrameListFileSelector(frames);
			AstroPixelProcessor.primaryExecutor.submit(selectWorker);
		});
		this.add(this.deselectItem);
		this.removeItem = new JMenuItem("remove");
		this.removeItem.setFont(AstroPixelProcessor.menuFont);
		this.removeItem.setForeground(AstroPixelProcessor.borderColor);
		this.removeItem.addActionListener(e -> {
			if (frames == null || frames.isEmpty()) return;
			// Every key must be an Integer or the cast fails; the array follows the map's
			// iteration order.
			int[] idx = frames.keySet().stream().mapToInt(i -> (Integer) i).toArray();
			FileRemoveWorker removeWorker = new FileRemoveWorker(idx.length, idx);
			AstroPixelProcessor.primaryExecutor.submit(removeWorker);
		});
		this.add(this.removeItem);
		this.deleteItem = new JMenuItem("delete");
		this.deleteItem.setFont(AstroPixelProcessor.menuFont);
		this.deleteItem.setForeground(AstroPixelProcessor.borderColor);
		this.deleteItem.addActionListener(e -> {
			if (frames == null || frames.isEmpty()) return;
			int[] idx = frames.keySet().stream().mapToInt(i -> (Integer) i).toArray();
			FileDeleteWorker deleteWorker = new FileDeleteWorker(idx.length, idx);
			AstroPixelProcessor.primaryExecutor.submit(deleteWorker);
		});
		this.add(this.deleteItem);
		this.saveItem = new JMenuItem("save analytical data");
		this.saveItem.setFont(AstroPixelProcessor.menuFont);
		this.saveItem.setForeground(AstroPixelProcessor.borderColor);
		this.saveItem.addActionListener(e -> {
			// Exports the table and does not use frames.
			TableCsvExporter dataSaver = new TableCsvExporter();
			dataSaver.buildCsvFromTable();
		});
		this.add(this.saveItem);
		this.plotItem = new JMenuItem("plot analytical data");
		this.plotItem.setFont(AstroPixelProcessor.menuFont);
		this.plotItem.setForeground(AstroPixelProcessor.borderColor);
		// One dialog object is built along with the menu and serves as the listener for every
		// click.
		this.plotItem.addActionListener(new ResultsGraphDialog(AstroPixelProcessor.analyticalChartType, true));
		this.add(this.plotItem);
	}
}
