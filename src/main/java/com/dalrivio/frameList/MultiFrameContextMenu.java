/*
 * Popup menu for a group of frames, shaped by three flags. Without selectable it has no border and
 * carries at most the plot item. With it, the select, deselect, remove, delete and save items are
 * added, plus a frame info submenu when showFrameInfo is set and a set reference item when
 * allowPlot is set too. The menu is built once and pointed at frames through setFrames, and the
 * listeners read that map when clicked. The item actions match the single-frame menu but act on
 * every key of the current map.
 */
package com.dalrivio.frameList;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.deepSky.FileDeleteWorker;
import com.dalrivio.deepSky.FileRemoveWorker;
import com.dalrivio.deepSky.FrameListFileSelector;
import com.dalrivio.fileio.TableCsvExporter;

import java.awt.Graphics;
import java.util.Map;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.border.LineBorder;

public class MultiFrameContextMenu extends JPopupMenu {
	
	private static final long serialVersionUID = -603472176095312030L;
	
	private JMenuItem selectItem, deselectItem, removeItem, deleteItem, setReferenceItem, plotItem, saveItem;
	private Map selectedFrames;
	private LoadFrameMenu frameInfoPanel;
	private int[] selectedIndices;
	/**
	 * Kept for setFrames, which fills selectedIndices only when this flag is set and the info
	 * panel exists.
	 */
	private boolean showFrameInfo;
	
	/**
	 * Must run before any item is used. The listeners read selectedFrames at click time, so a
	 * later call retargets them. With showFrameInfo and selectable set, the map must be non-null and non-empty
	 * because selectedIndices[0] is read. The first key in the map's iteration order decides which
	 * frame is shown.
	 */
	public void setFrames(Map frames) { 
		this.selectedFrames = frames;
		// frameInfoPanel exists only when the menu was built with both selectable and
		// showFrameInfo.
		if (this.showFrameInfo && this.frameInfoPanel != null) {
			this.selectedIndices = frames.keySet().stream().mapToInt(i -> (Integer) i).toArray();
			this.frameInfoPanel.setFrameIndex(selectedIndices[0]);
		}
	}
	
	@Override
	public void paintComponent(Graphics g) {
		// Paints the background itself without calling the superclass.
		g.setColor(AstroPixelProcessor.panelBackground);
		g.fillRect(0, 0, this.getWidth(), this.getHeight());
	}
	
	public MultiFrameContextMenu(boolean selectable, boolean allowPlot, boolean showFrameInfo) {
		super();
		this.showFrameInfo = showFrameInfo;
		if (selectable) {
			this.setBorder(new LineBorder(AstroPixelProcessor.borderColor, 2));
			if (showFrameInfo) {
				this.frameInfoPanel = new LoadFrameMenu();
				this.add(this.frameInfoPanel);
				if (allowPlot) {
					this.setReferenceItem = new JMenuItem("set reference");
					this.setReferenceItem.setFont(AstroPixelProcessor.menuFont);
					this.setReferenceItem.setForeground(AstroPixelProcessor.borderColor);
					this.setReferenceItem.addActionListener(e -> {
						// Uses the first index captured by the last setFrames call rather than the
						// current map, so that call must have had a non-empty map.
						AstroPixelProcessor.referenceIndex = this.selectedIndices[0];
						AstroPixelProcessor.referenceDialogPending = true;
						AstroPixelProcessor.referenceButton.doClick();
					});
					this.add(this.setReferenceItem);
				}
			}
			this.selectItem = new JMenuItem("select");
			this.selectItem.setFont(AstroPixelProcessor.menuFont);
			this.selectItem.setForeground(AstroPixelProcessor.borderColor);
			this.selectItem.addActionListener(e -> {
				// Reads the field at click time, so the map from the latest setFrames call is
				// used; a null or empty map does nothing.
				if (this.selectedFrames == null || this.selectedFrames.isEmpty()) return;
				// Replaces only values and leaves the keys, so the caller's map is changed in
				// place before it goes to the selector.
				this.selectedFrames.forEach((t, u) -> this.selectedFrames.replace(t, true));
				FrameListFileSelector selectWorker = new FrameListFileSelector(this.selectedFrames);
				AstroPixelProcessor.primaryExecutor.submit(selectWorker);
			});
			this.add(this.selectItem);
			this.deselectItem = new JMenuItem("deselect");
			this.deselectItem.setFont(AstroPixelProcessor.menuFont);
			this.deselectItem.setForeground(AstroPixelProcessor.borderColor);
			this.deselectItem.addActionListener(e -> {
				if (this.selectedFrames == null || this.selectedFrames.isEmpty()) return;
				this.selectedFrames.forEach((t, u) -> this.selectedFrames.replace(t, false));
				FrameListFileSelector selectWorker = new FrameListFileSelector(this.selectedFrames);
				AstroPixelProcessor.primaryExecutor.submit(selectWorker);
			});
			this.add(this.deselectItem);
			this.removeItem = new JMenuItem("remove");
			this.removeItem.setFont(AstroPixelProcessor.menuFont);
			this.removeItem.setForeground(AstroPixelProcessor.borderColor);
			this.removeItem.addActionListener(e -> {
				if (this.selectedFrames == null || this.selectedFrames.isEmpty()) return;
				// Keys must be Integers; the worker gets their count and the indices in iteration
				// order.
				int[] idx = this.selectedFrames.keySet().stream().mapToInt(i -> (Integer) i).toArray();
				FileRemoveWorker removeWorker = new FileRemoveWorker(idx.length, idx);
				AstroPixelProcessor.primaryExecutor.submit(removeWorker);
			});
			this.add(this.removeItem);
			this.deleteItem = new JMenuItem("delete");
			this.deleteItem.setFont(AstroPixelProcessor.menuFont);
			this.deleteItem.setForeground(AstroPixelProcessor.borderColor);
			this.deleteItem.addActionListener(e -> {
				if (this.selectedFrames == null || this.selectedFrames.isEmpty()) return;
				int[] idx = this.selectedFrames.keySet().stream().mapToInt(i -> (Integer) i).toArray();
				FileDeleteWorker deleteWorker = new FileDeleteWorker(idx.length, idx);
				AstroPixelProcessor.primaryExecutor.submit(deleteWorker);
			});
			this.add(this.deleteItem);
			this.saveItem = new JMenuItem("save analytical data");
			this.saveItem.setFont(AstroPixelProcessor.menuFont);
			this.saveItem.setForeground(AstroPixelProcessor.borderColor);
			this.saveItem.addActionListener(e -> {
				// Exports the table without reference to selectedFrames.
				TableCsvExporter dataSaver = new TableCsvExporter();
				dataSaver.buildCsvFromTable();
			});
			this.add(this.saveItem);
		}
		// Added whether or not the menu is selectable; one dialog object handles every click.
		if (allowPlot) {
			this.plotItem = new JMenuItem("plot analytical data");
			this.plotItem.setFont(AstroPixelProcessor.menuFont);
			this.plotItem.setForeground(AstroPixelProcessor.borderColor);
			this.plotItem.addActionListener(new ResultsGraphDialog(AstroPixelProcessor.analyticalChartType, true));
			this.add(this.plotItem);
		}
	}
	
}
