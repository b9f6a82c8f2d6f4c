/*
 * Runs one demosaicing job off the Swing event thread: doInBackground calls demosaic, which may
 * first convert a CFA raster to three bands, then picks one interpolation worker from the method
 * string, the xTrans flag and, for Super Pixel, the drizzle flag. Each step is a separate
 * SwingWorker submitted to AstroPixelProcessor.primaryExecutor and polled every millisecond until
 * it finishes or this worker is cancelled; in that case the step is cancelled too and null is
 * returned. A failed step shows a module error dialog and cancels this worker, so it also ends
 * with null. The raster field is the shared state: the conversion and super-pixel steps replace it
 * with their results, the other steps' results are discarded, and demosaic returns whatever the
 * field holds at the end.
 */
package com.dalrivio.demosaic;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;

import java.awt.image.WritableRaster;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Uses the raw SwingWorker type, so doInBackground returns Object and callers of get must cast the
 * result to WritableRaster, which is null when the job was cancelled or a step failed.
 */
public class DemosaicWorker extends SwingWorker
{
	/**
	 * The order is a contract: demosaic compares method against these entries by index, for
	 * example index 4 for Super Pixel and indices 10 to 22 for every Multi-NB mode. Inserting or
	 * reordering entries changes which worker runs.
	 */
	public static final String demosaicModes[]=
		{"no interpolation",
		"Bilinear",
		"Adaptive Edge",
		"Adaptive Airy Disc",
		"Super Pixel",
		"Hydrogen-alpha",
		"Hydrogen-beta",
		"Nitrogen II",
		"Oxygen III",
		"Sulfur II",
		"Multi-NB color",
		"Multi-NB mono",
		"Multi-NB extract H-a",
		"Multi-NB extract H-b",
		"Multi-NB extract NII",
		"Multi-NB extract OIII",
		"Multi-NB extract SII",
		"Multi-NB extract H-a + H-b",
		"Multi-NB extract H-a + OIII",
		"Multi-NB extract NII + H-b",
		"Multi-NB extract NII + OIII",
		"Multi-NB extract SII + H-b",
		"Multi-NB extract SII + OIII",	
		};
	
	/**
	 * No branch in demosaic compares method with these names. A job whose method equals one of
	 * them runs no interpolation step and gets back the raster as left by the optional three-band
	 * conversion.
	 */
	public static final String haBayerDrizzleDemosaicString="Hydrogen-alpha Bayer Drizzle";
	public static final String hBetaBayerDrizzleDemosaicString="Hydrogen-beta Bayer Drizzle";
	public static final String NIIBayerDrizzleDemosaicString="NitrogenII Bayer Drizzle";
	public static final String OIIIBayerDrizzleDemosaicString="OxygenIII Bayer Drizzle";
	public static final String SIIBayerDrizzleDemosaicString="SulfurII bayer Drizzle";
	public static final String MultiNarrowbandMonoBayerDrizzleDemosaicString="Multi-Narrowband Mono Bayer Drizzle";
	public static final String MultiNarrowbandExtractHaBayerDrizzleDemosaicString="Multi-Narrowband Extract H-alpha Bayer Drizzle";
	public static final String MultiNarrowbandExtractHbetaBayerDrizzleDemosaicString="Multi-Narrowband Extract H-beta Bayer Drizzle";
	public static final String MultiNarrowbandExtractNIIBayerDrizzleDemosaicString="Multi-Narrowband Extract NitrogenII Bayer Drizzle";
	public static final String MultiNarrowbandExtractOIIIBayerDrizzleDemosaicString="Multi-Narrowband Extract OxygenIII Bayer Drizzle";
	public static final String MultiNarrowbandExtractSIIBayerDrizzleDemosaicString="Multi-Narrowband Extract SulfurII Bayer Drizzle";
	/**
	 * Holds the same seven patterns as knownCfaPatterns with "supported" as an extra first entry,
	 * so index i here matches index i-1 there.
	 */
	public static final String cfaPatternsWithSupported[]={"supported", "RGGB", "GBRG", "BGGR", "GRBG",
		"RBGGGGBRGGGGRBGG","GBRGGBGRBGGRGBRG","GGGGBRGGGGRBGGGG"};
	public static final String knownCfaPatterns[]={"RGGB", "GBRG", "BGGR", "GRBG",
		"RBGGGGBRGGGGRBGG","GBRGGBGRBGGRGBRG","GGGGBRGGGGRBGGGG"};	
	
	/**
	 * Input and output of the job. It is replaced by the conversion and super-pixel results,
	 * returned by demosaic and set to null in done.
	 */
	private WritableRaster raster;
	private String method;
	private String bayerPattern;
	/**
	 * Selects the X-Trans set of branches in demosaic. Drizzle only matters for Super Pixel on the
	 * non-X-Trans path.
	 */
	private boolean xTrans;
	private boolean drizzle;
	/**
	 * When true, demosaic runs the three-band conversion before any interpolation, and every later
	 * step receives the converted raster.
	 */
	private boolean convertToThreeBanded;
	
	/**
	 * Only stores the arguments; no work starts until the worker is executed. Method must be
	 * non-null because demosaic calls method.equals on it.
	 */
	public DemosaicWorker(WritableRaster raster, String method, String bayerPattern, 
		boolean convertToThreeBanded, boolean xTrans, boolean drizzle)
	{
		this.raster = raster;
		this.method = method;
		this.bayerPattern = bayerPattern;
		this.convertToThreeBanded = convertToThreeBanded;
		this.xTrans = xTrans;
		this.drizzle = drizzle;
	}
	
	/**
	 * Chains at most two child steps after the optional conversion, with the same pattern each
	 * time: submit, poll, call get, then check isCancelled. Any failure turns into a cancellation
	 * of this worker, so callers see either the final raster or null, never a half-processed one.
	 */
	protected WritableRaster demosaic()
	{
		// Returns before doing any work if cancel was called before the background thread started.
		if(isCancelled())
		{
			return null;
		}
		
		setProgress(1);
		
		if(convertToThreeBanded == true)
		{
			MonochromeCfaToThreeBandedRasterWorker monoWorker
					= new MonochromeCfaToThreeBandedRasterWorker(raster, bayerPattern);

			// The conversion runs on the shared executor. This thread only waits on it and
			// forwards its progress.
			AstroPixelProcessor.primaryExecutor.submit(monoWorker);
			
			// Child progress from 0 to 100 maps to 1 to 35 here. At 50 percent this reports 1 +
			// 0.34*50 = 18, and at 100 the int cast of 35.0 gives 35, which keeps setProgress
			// inside its allowed 0 to 100 range.
			while(! monoWorker.isDone())
			{
				try
				{
					// An interrupt, which cancel(true) on this worker delivers, is swallowed here
					// and acted on by the isCancelled check below instead.
					Thread.sleep(1); 
				}
				catch (InterruptedException igonore) 
				{
				}
				if(isCancelled())
				{
					// Requests the child to stop with interruption, so it does not keep running
					// after this worker has given up on it.
					monoWorker.cancel(true);
					monoWorker = null;
					return null;
				}
				// the conversion fills the progress range from 1 to 35
				setProgress((int) (1 + .34 * monoWorker.getProgress()));
			}		
			
			// If get throws, raster stays null. Every catch branch calls cancel, so the check
			// below returns null before the null field can reach a later step.
			raster = null;
			try
			{
				// This step's result replaces the input raster, so every interpolation worker
				// below receives the converted raster.
				raster = (WritableRaster) monoWorker.get();
			}		
			catch (InterruptedException ignore)
			{
				cancel(true);
			} 
			catch (ExecutionException e)
			{		
				// Reports the child's failure under a module name and then cancels this worker,
				// turning the error into a null result.
				ModuleErrorDialog.showModuleError(e,
					new String("ConvertMonochromeCFAToThreeBandedRaster"));
				this.cancel(true);
			} 
			catch (CancellationException ignore)
			{
				this.cancel(true);
			}
	
			monoWorker = null;
	
			if(isCancelled())
			{
				return null;
			}
		}
		
		if(isCancelled())
		{
			return null;
		}
		
		// Set unconditionally, so a job without conversion jumps from 1 to 35. No progress is
		// reported during interpolation until the final 100.
		setProgress(35);
		
		if(xTrans == true)
		{
			// No interpolation: the raster is returned as it stands after the optional conversion.
			if(method.equals(demosaicModes[0]) == true)
			{
				
			}
			else if(method.equals(demosaicModes[1]) == true)
			{					
				XTransDemosaicWorker xTransBilinearWorker=
						new XTransDemosaicWorker(raster, bayerPattern);
	
				AstroPixelProcessor.primaryExecutor.submit(xTransBilinearWorker);
				
				while(!xTransBilinearWorker.isDone())
				{
					try
					{
						Thread.sleep(1); 
					}
					catch (InterruptedException igonore) 
					{
					}
					
					if(isCancelled())
					{
						xTransBilinearWorker.cancel(true);
						xTransBilinearWorker = null;
						return null;
					}
				}		
				
				try
				{
					// The value from get is not used; only its exceptions matter. Raster keeps the
					// reference it held before this step.
					xTransBilinearWorker.get();
				}		
				catch (InterruptedException ignore)
				{
					cancel(true);
				} 
				catch (ExecutionException e)
				{		
					ModuleErrorDialog.showModuleError(e,
							new String("DemosiacBilinearXTrans"));
					this.cancel(true);
				} 
				catch (CancellationException ignore)
				{
					this.cancel(true);
				}
				
				xTransBilinearWorker = null;
				
				if(isCancelled())
				{
					return null;
				} 				
			}
			else if(method.equals(demosaicModes[2]) == true
				||method.equals(demosaicModes[3]) == true)
			{
				// Adaptive Edge and Adaptive Airy Disc share one X-Trans worker on this path.
				AdaptiveXTransDemosaicWorker2 adaptiveXTransWorker
					= new AdaptiveXTransDemosaicWorker2(raster, bayerPattern);
	
				AstroPixelProcessor.primaryExecutor.submit(adaptiveXTransWorker);
				
				while(!adaptiveXTransWorker.isDone())
				{
					try
					{
						Thread.sleep(1); 
					}
					catch (InterruptedException ignore) 
					{
					}
					if(isCancelled())
					{
						adaptiveXTransWorker.cancel(true);
						adaptiveXTransWorker = null;
						return null;
					}
				}		
				
				try
				{
					adaptiveXTransWorker.get();
				}
				catch (InterruptedException ignore)
				{
					cancel(true);
				}
				catch (ExecutionException e)
				{		
					ModuleErrorDialog.showModuleError(e, new String("demosaicAdaptiveXTrans"));
					this.cancel(true);
				}
				catch (CancellationException ignore)
				{
					this.cancel(true);
				}
				
				adaptiveXTransWorker = null;
				
				if(isCancelled())
				{
					return null;
				} 				
			}
			else if(method.equals(demosaicModes[4]) == true)
			{
				// X-Trans Super Pixel takes two steps: the adaptive X-Trans worker first, then a
				// binning step whose result replaces raster.
				AdaptiveXTransDemosaicWorker2 adaptiveXTransWorker
					= new AdaptiveXTransDemosaicWorker2(raster, bayerPattern);
	
				AstroPixelProcessor.primaryExecutor.submit(adaptiveXTransWorker);
				
				while(!adaptiveXTransWorker.isDone())
				{
					try
					{
						Thread.sleep(1); 
					}
					catch (InterruptedException ignore) 
					{
					}
					
					if(isCancelled())
					{
						adaptiveXTransWorker.cancel(true);
						adaptiveXTransWorker = null;
						return null;
					}
				}		
				
				try
				{
					adaptiveXTransWorker.get();
				}
				catch (InterruptedException ignore)
				{
					cancel(true);
				}
				catch (ExecutionException e)
				{		
					ModuleErrorDialog.showModuleError(e, new String("demosaicAdaptiveXTrans"));
					this.cancel(true);
				}
				catch (CancellationException ignore)
				{
					this.cancel(true);
				}
				
				adaptiveXTransWorker = null;
				
				// Stops before binning if the adaptive step failed or was cancelled.
				if(isCancelled())
				{
					return null;
				}
				
				// Reads the raster field as left after the adaptive step, since that step's return
				// value was discarded.
				DemosaicSuperPixelWorker binningWorker=
					new DemosaicSuperPixelWorker(raster);
								
				AstroPixelProcessor.primaryExecutor.submit(binningWorker);
				
				while(! binningWorker.isDone())
				{
					try
					{
						Thread.sleep(1); 
					}
					catch (InterruptedException ignore) 
					{
					}
				
					if(isCancelled())
					{
						binningWorker.cancel(true);
						binningWorker = null;
						return null;
					}
				}		
				
				try
				{
					// Unlike the adaptive step, the binning result is kept, so the raster returned
					// from demosaic is the binned one.
					raster = (WritableRaster) binningWorker.get();
				}
				catch (InterruptedException ignore)
				{
					cancel(true);
				}
				catch (ExecutionException e)
				{		
					ModuleErrorDialog.showModuleError(e, new String("softwareBinning2x2"));
					this.cancel(true);
				}
				catch (CancellationException ignore)
				{
					this.cancel(true);
				}
			
				binningWorker = null;
			
				if(isCancelled())
				{
					return null;
				} 				
			}
			else if(method.equals(demosaicModes[5]) | method.equals(demosaicModes[7])|
				method.equals(demosaicModes[9])) 
			{
				// All three equals calls are evaluated because of the non-short-circuit |. This
				// changes nothing, since String.equals has no side effects. The worker receives
				// only raster and pattern, so it is not told which of the three modes was chosen.
				XTransDemosaicWorker2 xTransHaSiiNiiWorker
					=new XTransDemosaicWorker2(raster, bayerPattern);
	
				AstroPixelProcessor.primaryExecutor.submit(xTransHaSiiNiiWorker);
				
				while(!xTransHaSiiNiiWorker.isDone())
				{
					try
					{
						Thread.sleep(1); 
					} 
					catch (InterruptedException ignore) 
					{
					}
					
					if(isCancelled())
					{
						xTransHaSiiNiiWorker.cancel(true);
						xTransHaSiiNiiWorker = null;
						return null;
					}
				}		
				
				try
				{
					xTransHaSiiNiiWorker.get(); 
				}		
				catch (InterruptedException ignore)
				{
					cancel(true);
				} 
				catch (ExecutionException e)
				{		
					ModuleErrorDialog.showModuleError(e,
							new String("DemosaicHaSIINIIXTrans"));
					this.cancel(true);
				}
				catch (CancellationException ignore)
				{
					this.cancel(true);
				}
				
				xTransHaSiiNiiWorker = null;
		
				if(isCancelled())
				{
					return null;
				} 				
			}
			else if(method.equals(demosaicModes[8]) == true
					|| method.equals(demosaicModes[6]) == true) 
			{
				// H-beta and OIII share this worker on the X-Trans path.
				AdaptiveXTransDemosaicWorker oiiiXTransWorker
					= new AdaptiveXTransDemosaicWorker(raster, bayerPattern);
					
				AstroPixelProcessor.primaryExecutor.submit(oiiiXTransWorker);
				
				while(!oiiiXTransWorker.isDone())
				{
					try
					{
						Thread.sleep(1); 
					}
					catch (InterruptedException ignore) 
					{
					}
					
					if(isCancelled())
					{
						oiiiXTransWorker.cancel(true);
						oiiiXTransWorker = null;
						return null;
					}
				}		
				
				try
				{
					oiiiXTransWorker.get();
				}
				catch (InterruptedException ignore)
				{
					cancel(true);
				}
				catch (ExecutionException e)
				{		
					ModuleErrorDialog.showModuleError(e, new String("DemosaicOIIIXTrans"));
					this.cancel(true);
				}
				catch (CancellationException ignore)
				{
					this.cancel(true);
				}

				oiiiXTransWorker = null;
				
				if(isCancelled())
				{
					return null;
				} 					
			}
			
			else if(method.equals(demosaicModes[10]) == true 
					|| method.equals(demosaicModes[11]) == true || 
					method.equals(demosaicModes[12]) == true||
					method.equals(demosaicModes[13]) == true 
					|| method.equals(demosaicModes[14]) == true 
					|| method.equals(demosaicModes[15]) == true
					|| method.equals(demosaicModes[16]) == true
					|| method.equals(demosaicModes[17]) == true
					|| method.equals(demosaicModes[18]) == true
					|| method.equals(demosaicModes[19]) == true
					|| method.equals(demosaicModes[20]) == true
					|| method.equals(demosaicModes[21]) == true
					|| method.equals(demosaicModes[22]) == true) 
			{
				// Every Multi-NB mode from index 10 to 22 uses this one worker. The selected
				// variant is not passed to it, because the constructor takes only raster and
				// pattern.
				AdaptiveXTransDemosaic dualHaOiiiWorker
					= new AdaptiveXTransDemosaic(raster, bayerPattern);

				AstroPixelProcessor.primaryExecutor.submit(dualHaOiiiWorker);
				
				while(!dualHaOiiiWorker.isDone())
				{
					try
					{
						Thread.sleep(1);
					}
					catch (InterruptedException ignore) 
					{
					}
					
					if(isCancelled())
					{
						dualHaOiiiWorker.cancel(true);
						dualHaOiiiWorker = null;					
						return null;
					}
				}		
				
				try
				{
					dualHaOiiiWorker.get();
				}		
				catch (InterruptedException ignore)
				{
					cancel(true);
				} 
				catch (ExecutionException e)
				{		
					ModuleErrorDialog.showModuleError(e,
							new String("DemosaicDualHaOIIIXTrans"));
					this.cancel(true);
				} 
				catch (CancellationException ignore)
				{
					this.cancel(true);
				}
	
				dualHaOiiiWorker = null;
				
				if(isCancelled())
				{
					return null;
				} 				
			}
			
		}
		else
		{
			// On the Bayer path, no interpolation also leaves raster unchanged.
			if(method.equals(demosaicModes[0]) == true)
			{
						
			} 
			else if(method.equals(demosaicModes[1]) == true)
			{					
				DemosaicBilinearWorker bilinearWorker=
					new DemosaicBilinearWorker(raster, bayerPattern);

				AstroPixelProcessor.primaryExecutor.submit(bilinearWorker);
				
				while(!bilinearWorker.isDone())
				{
					try
					{
						Thread.sleep(1); 
					}
					catch (InterruptedException ignore) 
					{
					}
					
					if(isCancelled())
					{
						bilinearWorker.cancel(true);
						bilinearWorker = null;
						return null;
					}
				}		
				
				try
				{
					// As on the X-Trans path, only exceptions from get are used; the raster
					// reference is unchanged.
					bilinearWorker.get();
				}		
				catch (InterruptedException ignore)
				{
					cancel(true);
				} 
				catch (ExecutionException e)
				{		
					ModuleErrorDialog.showModuleError(e,
							new String("DemosaicBilinear"));
					this.cancel(true);
				} 
				catch (CancellationException ignore)
				{
					this.cancel(true);
				}
				
				bilinearWorker = null;
				
				if(isCancelled())
				{
					return null;
				} 				
			}
			else if(method.equals(demosaicModes[2]) == true)
			{
				DemosaicAdaptiveEdgeWorker adaptiveEdgeWorker
					=new DemosaicAdaptiveEdgeWorker(raster, bayerPattern);
	
				AstroPixelProcessor.primaryExecutor.submit(adaptiveEdgeWorker);
				
				while(!adaptiveEdgeWorker.isDone())
				{
					try
					{
						Thread.sleep(1); 
					}
					catch (InterruptedException ignore) 
					{
					}
					
					if(isCancelled())
					{
						adaptiveEdgeWorker.cancel(true);
						adaptiveEdgeWorker = null;
						return null;
					}
				}		
				
				try
				{
					adaptiveEdgeWorker.get();
				}
				catch (InterruptedException ignore)
				{
					cancel(true);
				}
				catch (ExecutionException e)
				{		
					ModuleErrorDialog.showModuleError(e, new String("DemosaicAdaptiveEdge"));
					this.cancel(true);
				}
				catch (CancellationException ignore)
				{
					this.cancel(true);
				}
								
				adaptiveEdgeWorker = null;
				
				if(isCancelled())
				{
					return null;
				} 				
			}
			else if(method.equals(demosaicModes[3]) == true)
			{
				// Mode 3 on the Bayer path. The same worker is also used for Super Pixel when
				// drizzle is set.
				AdaptiveAiryDiscDemosaicWorker airyWorker
					= new AdaptiveAiryDiscDemosaicWorker(raster, bayerPattern);
								
				AstroPixelProcessor.primaryExecutor.submit(airyWorker);
				
				while(! airyWorker.isDone())
				{
					try
					{
						Thread.sleep(1); 
					}
					catch (InterruptedException ignore) 
					{
					}
					
					if(isCancelled())
					{
						airyWorker.cancel(true);
						airyWorker = null;
						return null;
					}
				}		
				
				try
				{
					airyWorker.get();
				}
				catch (InterruptedException ignore)
				{
					cancel(true);
				}
				catch (ExecutionException e)
				{		
					ModuleErrorDialog.showModuleError(e,
							new String("DemosaicAdaptiveAiryDisc"));
					this.cancel(true);
				}
				catch (CancellationException ignore)
				{
					this.cancel(true);
				}
				
				airyWorker = null;
				
				if(isCancelled())
				{
					return null;
				} 				
			}
			else if(method.equals(demosaicModes[4]) == true)
			{
				// Without drizzle, Super Pixel replaces raster with the worker's result.
				if(drizzle == false)
				{
					SuperPixelDemosaicWorker superPixelWorker
						=new SuperPixelDemosaicWorker(raster, bayerPattern);
									
					// The worker already holds the input reference from its constructor. The field
					// stays null until get assigns the result, and every early return in between
					// yields null anyway.
					raster = null;
					
					AstroPixelProcessor.primaryExecutor.submit(superPixelWorker);					
					
					while(! superPixelWorker.isDone())
					{
						try
						{
							Thread.sleep(1); 
						} 
						catch (InterruptedException ignore) 
						{
						}			
					
						if(isCancelled())
						{
							superPixelWorker.cancel(true);
							superPixelWorker = null;
							return null;
						}
					}		
					
					try
					{
						// Raster stays null if get throws. The catch branches cancel, so the check
						// below returns null.
						raster = (WritableRaster) superPixelWorker.get();
					}
					catch (InterruptedException ignore)
					{
						cancel(true);
					}
					catch (ExecutionException e)
					{		
						ModuleErrorDialog.showModuleError(e, new String("DemosaicSuperPixel"));
						this.cancel(true);
					}
					catch (CancellationException ignore)
					{
						this.cancel(true);
					}
					
					superPixelWorker = null;
				
					if(isCancelled())
					{
						return null;
					} 				
				}
				else
				{
    					// With drizzle set, Super Pixel runs the Adaptive Airy Disc worker
    					// instead, and the raster field is not replaced.
    					AdaptiveAiryDiscDemosaicWorker airyWorker
						= new AdaptiveAiryDiscDemosaicWorker(raster, bayerPattern);
							
					AstroPixelProcessor.primaryExecutor.submit(airyWorker);
					
					while(! airyWorker.isDone())
					{
						try
						{
							Thread.sleep(1); 
						}
						catch (InterruptedException ignore) 
						{
						}
						
						if(isCancelled())
						{
							airyWorker.cancel(true);
							airyWorker = null;
							return null;
						}
					}		
					
					try
					{
						airyWorker.get();
					}
					catch (InterruptedException ignore)
					{
						cancel(true);
					}
					catch (ExecutionException e)
					{		
						ModuleErrorDialog.showModuleError(e, new String("DemosaicAdaptiveAiryDisc"));
						this.cancel(true);
					}
					catch (CancellationException ignore)
					{
						this.cancel(true);
					}
					
					airyWorker = null;
					
					if(isCancelled())
					{
						return null;
					}
					
				}
			}
			else if(method.equals(demosaicModes[5]) | method.equals(demosaicModes[7])|
				method.equals(demosaicModes[9])) 
			{
				// H-alpha, NII and SII share this worker. The chosen mode is not passed to it.
				DemosaicWorker2 haSiiNiiWorker = new DemosaicWorker2(raster, bayerPattern);
					
				AstroPixelProcessor.primaryExecutor.submit(haSiiNiiWorker);
				
				while(!haSiiNiiWorker.isDone())
				{
					try
					{
						Thread.sleep(1); 
					}
					catch (InterruptedException ignore)
					{
					}
					
					if(isCancelled())
					{
						haSiiNiiWorker.cancel(true);
						haSiiNiiWorker = null;
						return null;
					}
				}		
				
				try
				{
					haSiiNiiWorker.get(); 
				}		
				catch (InterruptedException ignore)
				{
					cancel(true);
				} 
				catch (ExecutionException e)
				{		
					ModuleErrorDialog.showModuleError(e,
						new String("DemosaicHaSIINII"));
					this.cancel(true);
				} 
				catch (CancellationException ignore)
				{
					this.cancel(true);
				}
				
				haSiiNiiWorker = null;
		
				if(isCancelled())
				{
					return null;
				} 				
			}
			else if(method.equals(demosaicModes[8]) == true
				|| method.equals(demosaicModes[6]) == true) 
			{
				// H-beta and OIII share this worker on the Bayer path.
				DemosaicWorker3 oiiiWorker
					= new DemosaicWorker3(raster, bayerPattern);
					
				AstroPixelProcessor.primaryExecutor.submit(oiiiWorker);
				
				while(! oiiiWorker.isDone())
				{
					try
					{
						Thread.sleep(1); 
					}
					catch (InterruptedException ignore)
					{
					}
					
					if(isCancelled())
					{
						oiiiWorker.cancel(true);
						oiiiWorker = null;
						return null;
					}
				}		
				
				try
				{
					oiiiWorker.get();
				}
				catch (InterruptedException ignore)
				{
					cancel(true);
				} 
				catch (ExecutionException e)
				{		
					ModuleErrorDialog.showModuleError(e,
							new String("DemosaicOIII"));
					this.cancel(true);
				}
				catch (CancellationException ignore)
				{
					this.cancel(true);
				}

				oiiiWorker = null;
				
				if(isCancelled())
				{
					return null;
				} 					
			}
			else if(method.equals(demosaicModes[10]) == true 
					|| method.equals(demosaicModes[11]) == true 
					|| method.equals(demosaicModes[12]) == true
					|| method.equals(demosaicModes[13]) == true 
					|| method.equals(demosaicModes[14]) == true 
					|| method.equals(demosaicModes[15]) == true
					|| method.equals(demosaicModes[16]) == true
					|| method.equals(demosaicModes[17]) == true
					|| method.equals(demosaicModes[18]) == true
					|| method.equals(demosaicModes[19]) == true
					|| method.equals(demosaicModes[20]) == true
					|| method.equals(demosaicModes[21]) == true
					|| method.equals(demosaicModes[22]) == true) 
			{					
				// Every Multi-NB mode from index 10 to 22 maps to this single worker, which
				// receives only raster and pattern.
				DemosaicOIIIWorker dualHaOiiiMonoWorker
					= new DemosaicOIIIWorker(raster, bayerPattern);
				
				AstroPixelProcessor.primaryExecutor.submit(dualHaOiiiMonoWorker);
				
				while(!dualHaOiiiMonoWorker.isDone())
				{
					try
					{
						Thread.sleep(1);
					}
					catch (InterruptedException ignore) 
					{
					}
					if(isCancelled())
					{
						dualHaOiiiMonoWorker.cancel(true);
						dualHaOiiiMonoWorker = null;					
						return null;
					}
				}		
				
				try
				{
					dualHaOiiiMonoWorker.get();
				}		
				catch (InterruptedException ignore)
				{
					cancel(true);
				} 
				catch (ExecutionException e)
				{		
					ModuleErrorDialog.showModuleError(e,
							new String("DemosiacDualHaOIII"));
					this.cancel(true);
				} 
				catch (CancellationException ignore)
				{
					this.cancel(true);
				}
				
				dualHaOiiiMonoWorker = null;
				
				if(isCancelled())
				{
					return null;
				}
			}
		}
		
		// Catches a cancel that arrived after the last step finished, so a cancelled job never
		// reports 100 or returns a raster.
		if(isCancelled())
		{
			return null;
		}
	
		// A method matching no branch also reaches here and returns the raster unchanged.
		setProgress(100);
		return raster;
	}
	
	/**
	 * Called after doInBackground completes, on the event dispatch thread per the SwingWorker
	 * contract, so get returns at once. It shows any exception that escaped demosaic, such as a
	 * NullPointerException from a null method, and ignores cancellation.
	 */
	@Override
	public void done()
	{
		try
		{
			get();
		}		
		catch (InterruptedException ignore){}
		catch (ExecutionException e)
		{	
			ModuleErrorDialog.showModuleError(e,
					new String("DemosaicRaster"));
		}
		catch (CancellationException ignore){}
		
		// Drops references so the worker no longer pins the raster. The computed result stays
		// available through get, which returns the stored value, not this field.
		raster = null;
		method = null;
		bayerPattern = null;
	}

	@Override
	protected Object doInBackground()
	{
		// Returns demosaic's result: the processed raster, or null after cancellation or a failed
		// step.
		return demosaic();
	}
}
