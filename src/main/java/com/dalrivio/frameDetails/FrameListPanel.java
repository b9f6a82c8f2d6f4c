/*
 * Starts a background build of the frame list and mirrors its progress in a modal dialog. display
 * stores the caller's options on the panel, bumps a shared static task counter and resolves which
 * name to select. It turns the descending flag into a sortDirection of 1 or -1, then hands a
 * FrameDetailsListWorker for this panel to the primary executor. propertyChange receives that
 * worker's events.
 */
package com.dalrivio.frameDetails;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.myProgressMonitor.ProgressDialog;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JPanel;

/**
 * 
 * Builds and shows the frame list panel
 *
 */
public class FrameListPanel  extends JPanel implements PropertyChangeListener {
	private static final long serialVersionUID = -2904176374283495643L;
	/**
	 * Static, so the count spans every panel. display only increments it, while decrementCount is
	 * package-visible and resetCount sets it to zero.
	 */
	private static AtomicInteger runningTasks = new AtomicInteger();
	boolean forceReload;
	boolean selectCurrent;
	private boolean descending;
	int sortDirection;
	boolean showHidden;
	boolean compact;
	String selectedName;
	public static boolean enabled = true;

	public static synchronized void resetCount() {runningTasks.set(0);} 
	
	private static synchronized int incrementCount() {return runningTasks.incrementAndGet();}
	
	static synchronized int decrementCount() {return runningTasks.decrementAndGet();}	
	
	public static synchronized int getCount() {	return runningTasks.get();}
	
	public FrameListPanel() {
	}	
	

	ProgressDialog progressMonitor;
	/** Set when the caller already holds the enabled gate, so the list worker neither waits for nor claims it. */
	boolean skipWait;
	private FrameDetailsListWorker listWorker;
	
	public void display(boolean displayWelcome, boolean reloadSelect, String iLatest, boolean desc
			, boolean hidden, boolean compact) {
		showHidden = hidden;
		this.compact = compact;
		incrementCount();
		forceReload = displayWelcome;
		selectCurrent = reloadSelect;
		selectedName = iLatest;
		// With no name given, the combo box's current selection is used instead.
		if (selectedName == null) selectedName = AstroPixelProcessor.sortColumnComboBox.getItemAt(AstroPixelProcessor.sortColumnComboBox.getSelectedIndex());
		if (selectCurrent) AstroPixelProcessor.sortColumnComboBox.setSelectedItem(selectedName);

		descending = desc;
		sortDirection = 1;
		if (descending) sortDirection = -1;		
		MainWindow.setStatus("Show Frame List");
		progressMonitor  = new ProgressDialog(AstroPixelProcessor.mainFrame, "Constructing Frame List panel...", "Constructing Frame List panel..."
				,true, AstroPixelProcessor.progressIcon);
		listWorker = new FrameDetailsListWorker(this);
		// The listener is registered before submission so no progress event from the worker is
		// missed.
		listWorker.addPropertyChangeListener(this);
		AstroPixelProcessor.primaryExecutor.submit(listWorker);
	}
	
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		if ("progress" == evt.getPropertyName() ) {
			int progress = (Integer) evt.getNewValue();
	        	progressMonitor.setProgress(progress);
	        	String message =
	                String.format("Completed %d%% \n", progress);
	            progressMonitor.setStatus(message);
	            // Only "progress" events reach this check. A cancelled dialog interrupts the
	            // worker through cancel(true) but leaves the dialog open; the dialog closes only
	            // once the worker reports done.
	            if (progressMonitor.isCancelled() || listWorker.isDone()) {
	            	if (progressMonitor.isCancelled()) listWorker.cancel(true); 
	            	else if (listWorker.isDone()) {
	            		progressMonitor.close();}
			}
	    }
	}
}
