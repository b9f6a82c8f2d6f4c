/*
 * Backs the frame table with a row array, turns raw cell values into display values, reacts to
 * table change events by starting either a verification task or a frame details reload, and sizes
 * columns to fit their content. The updating flag is shared between setData and tableChanged: it
 * suppresses the reaction to the event that setData fires itself. Column sizing measures header
 * and cell renderers through the owning FrameTable, so it gives useful widths only after renderers
 * and data are in place.
 */
package com.dalrivio.frameList;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.calibration.MasterVerificationTask;
import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.frameDetails.FrameListPanel;

import java.awt.Component;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class FrameTableModel extends AbstractTableModel implements TableModelListener
{
	private static final long serialVersionUID = 1L;
	private FrameTable table;
	private Object[][] data;
	private String[] columnNames;
	/**
	 * True only inside setData, so tableChanged skips any work caused by a bulk data replacement.
	 */
	private boolean updating = false;
	private int padding;
	private boolean headerSizing;
	private boolean cellSizing;
	private boolean fitToPreferred;
	/**
	 * Holds each column's width from just before autosizing last changed it, keyed by the
	 * TableColumn.
	 */
	private Map savedWidths = new HashMap();
	
	public FrameTableModel(FrameTable table, String[] columnNames)
	{
		this.table = table;
		this.columnNames = columnNames;
		// Extra pixels added to every autosized width.
		padding = 6;
		setHeaderSizing(true);
		setCellSizing(true);
		setFitToPreferred(false);
	}
	
	public void setData(Object[][] data)
	{
		// Set updating to true, preventing an update of the loader
		// as a result of the data change event.
		updating = true;
		
		this.data = data;
		// AbstractTableModel notifies listeners synchronously, so the updating flag is still true
		// while they run.
		fireTableDataChanged();
		
		// Set updating to false for further updates.
		updating = false;
	}
	
	public int getColumnCount()
	{
		return columnNames.length;
	}
	
	public int getRowCount()
	{
		if (data != null) { return data.length; }
		else { return 0; }
	}
	
	public String getColumnName(int column)
	{
		return columnNames[column];
	}
	
	public Object getValueAt(int row, int column)
	{
		// Column 2 is cast to File. Path.startsWith compares whole name elements, so with work
		// directory /data/run the file /data/run/lights/a.fit shows as "../lights/a.fit", while
		// /data/run2/a.fit does not match and is left unchanged.
		if (data != null)
		{
			// Column 2 holds the frame's file.
			if (column == 2)
			{
				// Process only if path is part of Root Directory path.
				if (((File) data[row][column]).getAbsoluteFile().toPath().startsWith(
										MainWindow.workDirectory.getAbsoluteFile().toPath()))
				{
					// Replace Root directory path with "..".
					return new String("..") +
						((File) data[row][column]).
								getAbsolutePath().substring(
									MainWindow.workDirectory.getAbsolutePath().length());
				}
				else
				{ return formatValue(data[row][column]); }
			}
			
			else
			{
				return formatValue(data[row][column]);
			}
		}
		
		// With no data, every cell reads as null.
		return null;
	}
	
	public Class getColumnClass(int column)
	{
		if (data != null && data.length > 0)
		{
			// Uses the first row when there is one. The class is that of the formatted value,
			// so a column of Double values reports String.
			return getValueAt(0, column).getClass();
		}
		
		else { return Object.class; }
	}
	
	public boolean isCellEditable(int row, int column)
	{
		if (data != null)
		{
			// Only the first column is editable.
			if (column == 0)
			{ return true; }
			
			else { return false; }
		}
		
		else { return false; }
	}
	
	public void setValueAt(Object value, int row, int column)
	{
		if (data != null)
		{
			// Stores the value without formatting; the update event carries this row, which
			// tableChanged later reads.
			data[row][column] = value;
			fireTableCellUpdated(row, column);
		}
	}
	
	public void tableChanged(TableModelEvent e)
	{
		// Nothing is done during setData or when the table is flat.
		if (!updating && !table.flatTable)
		{
			int row = e.getFirstRow();
			String path;
			
			if (data != null)
			{
				// The frame type comes from column 1; types 6, 7, 8, 9 and 12 start a verification
				// task, and every other type reloads the frame details.
				path = MainWindow.frameTypeOf(((String) data[row][1]).toString());
				if ((path.equals(AstroPixelProcessor.frameTypes[6])) |
					(path.equals(AstroPixelProcessor.frameTypes[7])) |
					(path.equals(AstroPixelProcessor.frameTypes[8])) |
					(path.equals(AstroPixelProcessor.frameTypes[9])) |
					(path.equals(AstroPixelProcessor.frameTypes[12])))
				{
					// Change in table represents a calibration related change.
					MainWindow.loadPending = true;
					MasterVerificationTask worker = new MasterVerificationTask();
					worker.addPropertyChangeListener(worker);
					worker.execute();					
				}
				
				else
				{					
					// The fast-details flag passed to the loader is taken from the sort order
					// toggle's selection state.
					boolean fastDetails = AstroPixelProcessor.sortOrderToggle.isSelected();
					FrameListPanel loader = new FrameListPanel();
					loader.addPropertyChangeListener(loader);
					loader.display(false, false, null, fastDetails, false, false);
				}
			}			
			
			else
			{
				boolean fastDetails = AstroPixelProcessor.sortOrderToggle.isSelected();				
				FrameListPanel loader = new FrameListPanel();
				loader.addPropertyChangeListener(loader);
				loader.display(false, false, null, fastDetails, false, false);
			}
		}
	}
	
	// Format data values based on their type.	
	private static Object formatValue(Object value)
	{
		if (value != null)
		{			
			// Format double values.
			if (value.getClass() == Double.class)
			{
				double num = (double) ((Double) value);
				String str = null;
				
				// Examples: 123.4 goes to formatLarge, 42.0 to formatMedium, 3.5 to formatSmall,
				// 0.7 and any negative number to formatTiny. NaN fails every comparison and also
				// goes to formatTiny.
				if (num >= 100) { str = AstroPixelProcessor.formatLarge.format(num); }
				else if ((num < 100) && (num >= 10))
				{ str = AstroPixelProcessor.formatMedium.format(num); }
				
				else if ((num < 10) && (num >= 1))
				{ str = AstroPixelProcessor.formatSmall.format(num); }
				
				else { str = AstroPixelProcessor.formatTiny.format(num); }
				
				return str;
			}
			
			// Format integer array values.
			else if (value.getClass() == int[].class)
			{
				int[] intVals = (int[]) value;
				String val = "";
				
				// Check for 2 or 4 values.
				if (intVals.length == 2)
				{
					val = Integer.toString(intVals[0]) + "x" +
						  Integer.toString(intVals[1]);
				}
				
				else if (intVals.length == 4)
				{
					val = Integer.toString(intVals[0]) + "x" +
						  Integer.toString(intVals[1]) + " - " +
						  Integer.toString(intVals[2]) + "x" +
						  Integer.toString(intVals[3]);
				}
				
				intVals = null;
				return val;				
			}
			
			else
			{
				return value;
			}
		}
		
		else { return "?"; }
	}	
	
	public void autoSizeColumns()
	{
		TableColumnModel tcm = table.getColumnModel();
		for (int i = 0; i < tcm.getColumnCount(); i++)
		{
			// Columns are visited by their index in the column model, which is their view order.
			autoSizeColumn(i);
		}
	}
	
	private void autoSizeColumn(int column)
	{
		if (!table.getColumnModel().getColumn(column).getResizable())
		{
			return;
		}
		
		// Each measurement returns 0 when its sizing flag is off, so with both flags off the width
		// is padding alone.
		int width = Math.max(headerWidth(column), dataWidth(column));		
		setColumnWidth(column, width);
	}
	
	private int headerWidth(int column)
	{
		if (!headerSizing) { return 0; }
		TableColumn tc = table.getColumnModel().getColumn(column);
		
		Object value = tc.getHeaderValue();
		TableCellRenderer renderer = tc.getHeaderRenderer();
		
		if (renderer == null)
		{ renderer = table.getTableHeader().getDefaultRenderer(); }
		
		// Row -1 marks the component as being rendered for the header rather than for a data cell.
		Component c = renderer.getTableCellRendererComponent(
					table, value, false, false, -1, column);
		return c.getPreferredSize().width;
	}
	
	private int dataWidth(int column)
	{
		if (!cellSizing) return 0;
		int width = 0;
		int maxWidth = table.getColumnModel().getColumn(column).getMaxWidth();
				
		for (int row = 0; row < table.getRowCount(); row++)
		{
			width = Math.max(width, cellWidth(row, column));
			// Scanning stops at the column's maximum width, because TableColumn.setWidth clamps
			// any larger value to that maximum.
			if (width >= maxWidth) break;
		}
		
		return width;
	}
	
	private int cellWidth(int row, int column)
	{
		TableCellRenderer renderer = table.getCellRenderer(row, column);
		// prepareRenderer applies the cell's real value and state, so the measured size matches
		// the painted one; intercell spacing is then added.
		Component c = table.prepareRenderer(renderer, row, column);
		return c.getPreferredSize().width + table.getIntercellSpacing().width;
	}
	
	private void setColumnWidth(int column, int width)
	{
		TableColumn tableColumn = table.getColumnModel().getColumn(column);
		if (!tableColumn.getResizable()) return;
		width += padding;
		
		if (fitToPreferred)
		{
			// With fitToPreferred set, a column never becomes narrower than its preferred width.
			width = Math.max(width, tableColumn.getPreferredWidth());
		}
		
		savedWidths.put(tableColumn, tableColumn.getWidth());
		// The header's resizing column is what JTable's layout reads when deciding which columns
		// absorb a width change.
		table.getTableHeader().setResizingColumn(tableColumn);
		tableColumn.setWidth(width);
	}

	public void setHeaderSizing(boolean headerSizing)
	{ this.headerSizing = headerSizing; }

	public void setCellSizing(boolean cellSizing)
	{ this.cellSizing = cellSizing; }

	public void setFitToPreferred(boolean fitToPreferred)
	{ this.fitToPreferred = fitToPreferred; }
}
