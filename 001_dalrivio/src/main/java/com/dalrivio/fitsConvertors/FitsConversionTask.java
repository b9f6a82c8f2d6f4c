/*
 * Converts raw FITS pixel data into per-channel pixel arrays on a Swing background worker.
 * doInBackground calls convert, which picks a converter by BITPIX value (8, 16, 32, -32 or -64),
 * submits it to the application's shared primary executor, polls it until it finishes while
 * mirroring its progress, and returns the converter's Object[] result. Null input data,
 * interruption, converter failure or cancellation each end with convert returning null; done then
 * reports any exception left in the worker's result.
 */
package com.dalrivio.fitsConvertors;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.tools.StringFormat;
import com.dalrivio.tools.TextAreaFactory;

import java.io.File;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

public class FitsConversionTask extends SwingWorker {
	/**
	 * Raw pixel data handed to the chosen converter; the field is cleared as soon as the converter
	 * holds it, so this task keeps no second reference to the possibly large buffer.
	 */
	private Object data;
	private double scale;
	private double zero;
	private int width;
	/**
	 * FITS BITPIX value that selects the converter; values other than 8, 16, 32, -32 and -64 match
	 * no branch.
	 */
	private int bitpix;
	private boolean flipX;
	private boolean flipY;
	private boolean signed;
 	private File imageFile;
	
	public FitsConversionTask(Object data, double scale, double zero, int width, int bitpix, boolean flipX, boolean flipY, boolean signed, File imageFile) {
		this.data=data;
		this.scale=scale;
		this.zero=zero;
		this.width=width;
		this.bitpix=bitpix;
		this.flipX=flipX;
		this.flipY=flipY;
		this.signed=signed;
		this.imageFile=imageFile;
	}
	
	/**
	 * Runs on the worker thread. Progress starts at 0, follows the converter between 1 and 99, and
	 * is set to 100 only when not cancelled; every early exit returns null.
	 */
	protected Object[] convert() {
		if (isCancelled()) {
			return null;
		}
		
		setProgress(0);
		
		// A null kernel cannot be converted; the warning dialog is queued onto the event dispatch
		// thread because this method runs off it.
		if(this.data==null) {
			JTextArea text = TextAreaFactory.createTextArea(
					"The FITS file:" + System.lineSeparator() + 
					System.lineSeparator() +
					StringFormat.abbreviateStart(this.imageFile.getAbsolutePath(), 82) + System.lineSeparator() +
					System.lineSeparator() +
					"seems to be corrupt unfortunately."  + System.lineSeparator() +
					System.lineSeparator() +
					"The fits kernel can't be read. But, if you can load this FITS file" + System.lineSeparator() +
					"with other applications, then please share this fits file with us" + System.lineSeparator() + 
					"so we can test it and hopefully fix this problem." + System.lineSeparator() + 
					System.lineSeparator() +
					"You can send this fits file to support@imaging-app.example so we can test it.");
	        SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame, text, 
	                "!!! Corrupt FITS file !!!", JOptionPane.WARNING_MESSAGE, AstroPixelProcessor.dialogIcon));
	        // Cancelling here makes the check just below return null before any converter is
	        // built.
	        this.cancel(true);
		}
		
		if (isCancelled()) {
			return null;
		}
		
		// Stays null when bitpix matches no branch, so an unsupported type still reaches progress
		// 100 and returns null.
		Object[] pixFields=null;
		
		// execute the correct image processor for the data type
		if (this.bitpix==8) {
			EightBitsFitsConverter ebic = new EightBitsFitsConverter(
					this.data, this.scale, this.zero, this.width, this.flipX, this.flipY);
			
			// remove reference and free memory
			this.data=null;
			
			// The converter runs on the shared executor rather than on this worker's thread; this
			// thread only waits for it.
			AstroPixelProcessor.primaryExecutor.submit(ebic);
		    // Polls once per millisecond. Progress maps as 1 + 0.98 × converter progress,
		    // truncated: a converter progress of 50 gives 1 + 49 = 50, and 100 gives 99, so 100 is
		    // left for the end of convert.
		    while(!ebic.isDone()) {
		    	try {
					Thread.sleep(1l);
				} catch (InterruptedException e) {
					// An interrupt while waiting stops the converter and abandons the result
					// without cancelling this task.
					ebic.cancel(true);
					return null;
				}
		        
		        // set the progress of the task
		    	setProgress((int)(1d + 0.98d*ebic.getProgress()));	
		    }
		    try {
		    	// Every failure of get cancels this task, so the isCancelled check after cleanup
		    	// turns it into a null return; only an ExecutionException also shows an error
		    	// naming the converter.
		    	pixFields=(Object[])ebic.get();
		    } catch (InterruptedException ie) {
		    	this.cancel(true);
		    } catch (ExecutionException ee) {
		    	ModuleErrorDialog.showModuleError(ee, new String("EightBitsFitsConverter"));
		    	this.cancel(true);
		    } catch (CancellationException ce) {
		    	this.cancel(true);
		    }
		    
		    // cleanup
		    ebic=null;
		    
		    if (this.isCancelled()) {
		    	return null;
		    }
		} else if (this.bitpix==16) {
			// Same submit, poll, collect and cancel sequence as the 8-bit branch, for 16-bit
			// integer data.
			SixteenBitsFitsConverter sbic = new SixteenBitsFitsConverter(
					this.data, this.scale, this.zero, this.width, this.flipX, this.flipY);
			
			this.data=null;
			
			AstroPixelProcessor.primaryExecutor.submit(sbic);
		    while(!sbic.isDone()) {
		    	try {
					Thread.sleep(1l);
				} catch (InterruptedException e) {
					sbic.cancel(true);
					return null;
				}
		        
		        // set the progress of the task
		    	setProgress((int)(1l + 0.98d*sbic.getProgress()));	
		    }
		    try {
		    	pixFields=(Object[])sbic.get();
		    } catch (InterruptedException ie) {
		    	this.cancel(true);
		    } catch (ExecutionException ee) {
		    	ModuleErrorDialog.showModuleError(ee, new String("SixteenBitsFitsConverter"));
		    	this.cancel(true);
		    } catch (CancellationException ce) {
		    	this.cancel(true);
		    }
		    
		    // cleanup
		    sbic=null;
		    
			if (this.isCancelled()) {
		    	return null;
		    }
		} else if (this.bitpix==32) {
			ThirtytwoBitsFitsConverter tbic = new ThirtytwoBitsFitsConverter(
					this.data, this.scale, this.zero, this.width, this.flipX, this.flipY);
			
			this.data=null;
			
			AstroPixelProcessor.primaryExecutor.submit(tbic);
		    while(!tbic.isDone()) {
		    	try {
					Thread.sleep(1l);
				} catch (InterruptedException e) {
					tbic.cancel(true);
					return null;
				}
		        
		        // set the progress of the task
		    	setProgress((int)(1l + 0.98d*tbic.getProgress()));	
		    }
		    try {
		    	pixFields=(Object[])tbic.get();
		    } catch (InterruptedException ie) {
		    	this.cancel(true);
		    } catch (ExecutionException ee) {
		    	ModuleErrorDialog.showModuleError(ee, new String("ThirtytwoBitsFitsConverter"));
		    	this.cancel(true);
		    } catch (CancellationException ce) {
		    	this.cancel(true);
		    }
		    
		    // cleanup
		    tbic=null;
		    
			if (this.isCancelled()) {
		    	return null;
		    }
		} else if (this.bitpix==-32) {
			// Only the 32-bit floating-point converter also receives the signed flag.
			FloatFitsConverter ffic = new FloatFitsConverter(
					this.data, this.scale, this.zero, this.width, this.flipX, this.flipY, this.signed);
			
			this.data=null;
			
			AstroPixelProcessor.primaryExecutor.submit(ffic);
		    while(!ffic.isDone()) {
		    	try {
					Thread.sleep(1l);
				} catch (InterruptedException e) {
					ffic.cancel(true);
					return null;
				}
		        
		        // set the progress of the task
		    	setProgress((int)(1l + 0.98d*ffic.getProgress()));	
		    }
		    try {
		    	pixFields=(Object[])ffic.get();
		    } catch (InterruptedException ie) {
		    	this.cancel(true);
		    } catch (ExecutionException ee) {
		    	ModuleErrorDialog.showModuleError(ee, new String("FloatFitsConverter"));
		    	this.cancel(true);
		    } catch (CancellationException ce) {
		    	this.cancel(true);
		    }
		    
		    // cleanup
		    ffic=null;
		    
			if (this.isCancelled()) {
		    	return null;
		    }
		} else if (this.bitpix==-64) {
			DoubleFitsConverter dfic = new DoubleFitsConverter(
					this.data, this.scale, this.zero, this.width, this.flipX, this.flipY);
			
			this.data=null;
			
			AstroPixelProcessor.primaryExecutor.submit(dfic);
		    while(!dfic.isDone()) {
		    	try {
					Thread.sleep(1l);
				} catch (InterruptedException e) {
					dfic.cancel(true);
					return null;
				}
		        
		        // set the progress of the task
		    	setProgress((int)(1l + 0.98d*dfic.getProgress()));	
		    }
		    try {
		    	pixFields=(Object[])dfic.get();
		    } catch (InterruptedException ie) {
		    	this.cancel(true);
		    } catch (ExecutionException ee) {
		    	ModuleErrorDialog.showModuleError(ee, new String("DoubleFitsConverter"));
		    	this.cancel(true);
		    } catch (CancellationException ce) {
		    	this.cancel(true);
		    }
		    
		    // cleanup
		    dfic=null;
		    
			if (this.isCancelled()) {
		    	return null;
		    }
		}
		
		if (this.isCancelled()) {
			return null;
		}
		
		// Reached only when not cancelled, so 100 marks normal completion, including the
		// unsupported-BITPIX case.
		setProgress(100);
		
		return pixFields;
	}
	
	@Override
	public void done() {
		// Runs on the event dispatch thread once the worker ends; get rethrows an exception from
		// doInBackground as an ExecutionException, which is shown, while interruption and
		// cancellation are ignored.
		try {
			get();
		} catch (InterruptedException ie) {
			// do nothing
		} catch (ExecutionException ee) {
			ModuleErrorDialog.showModuleError(ee, new String("FitsConverter"));
		} catch (CancellationException ce) {
			// do nothing
		}
		
		// cleanup
		this.data=null;
	}
	
	@Override
	protected Object doInBackground() {
		return convert();
	}
}
