/*
 * Runs application startup as a SwingWorker in two phases. doInBackground hands off to
 * initializeEnvironment, which runs on the worker thread: it sizes the soft heap limit, installs
 * key handling, builds lookup tables and calibrates sorting, then polls until three readiness
 * flags are true (native library loading, the license check and the monitor). When that phase
 * returns or throws, done runs on the Swing event thread. It creates the OpenGL or CPU image
 * viewer, wires the split-pane listeners, shows the windows, picks the work directory and prints
 * the startup log to the console. Each step is recorded through the shared static statusMessage. A
 * failure in either phase ends in a warning dialog and process exit; success sets launched and
 * starts a periodic resource monitor.
 */
package com.dalrivio.applicationStartup;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;
import com.dalrivio.astropixelprocessor.ToneCurves;
import com.dalrivio.astropixelprocessor.ResourceMonitorTask;
import com.dalrivio.astropixelprocessor.PreferenceSaver;
import com.dalrivio.astropixelprocessor.WindowLayout;
import com.dalrivio.deepSky.MainWindow;
import com.dalrivio.deepSky.BusyStateSwitcher;
import com.dalrivio.deepSky.LicenseWorker;
import com.dalrivio.imageViewer.ImageCanvas;
import com.dalrivio.imageViewer.ImageViewerManager;
import com.dalrivio.imageViewer.ImageViewerCanvas;
import com.dalrivio.imageViewer.ViewerComponentListener;
import com.dalrivio.imageViewer.DividerLocationListener;
import com.dalrivio.applicationListeners.KeyNavigationHandler;
import com.dalrivio.applicationListeners.ComponentResizeListener;
import com.dalrivio.backgroundAnalysis.AnalysisBufferPool;
import com.dalrivio.colorConversion.HclColorSpace;
import com.dalrivio.statistics.sort.SortCalibration;
import com.dalrivio.statistics.sort.SortBenchmark;
import com.dalrivio.io.FileValidator;
import com.dalrivio.fileChoosers.ChooserPreloader;
import com.dalrivio.tools.TextAreaFactory;
import com.sun.management.HotSpotDiagnosticMXBean;

import java.awt.Color;
import java.awt.Toolkit;
import java.lang.management.ManagementFactory;
import java.nio.charset.Charset;
import java.util.Locale;
import java.util.Timer;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.SwingWorker;

/**
 * 
 * This class is a SwingWorker thread for application startup 
 * tasks. It records the progress of loading required startup
 * resources in the startup log
 *
 */
public class ApplicationStartupWorker extends SwingWorker<Void, Void> {
	
	/**
	 * Scratch text reused for every startup log entry; it is overwritten before each appendLog
	 * call and, being static, is shared by every instance.
	 */
	private static String statusMessage;
	
	/**
	 * Static and reassigned by each constructor call; done uses it to record a launch failure
	 * before showing the failure dialog.
	 */
	public static Logger logger;
	
	/**
	 * Reset to false on construction and set to true only at the end of a successful done, after
	 * the windows are shown and the layout flag is cleared.
	 */
	public static boolean launched = false;
	
	/**
	 * Constructor - Creates a SwingWorker thread for application startup 
	 * tasks, setup of environment and launching of windows
	 */
	public ApplicationStartupWorker() {
		// Reset here so anything reading launched sees false until this worker's done has
		// finished.
		launched = false;
		logger = Logger.getLogger(ApplicationStartupWorker.class.getName());
	}
	
	/**
	 *  setup up the environment
	 * @return null
	 * @throws InterruptedException 
	 */
	protected Void initializeEnvironment() throws InterruptedException {
		
		/** set maximum memory */
		long maxJvmMemory = Runtime.getRuntime().maxMemory();
		// Defaults to the full heap limit. Each branch below scales it down by heap-size band,
		// comparing the long limit against thresholds given in bytes as doubles.
		long useMemory = maxJvmMemory;

		// Example: a 20 GiB heap (21474836480 bytes) is above the second threshold and below the
		// third, so useMemory becomes 0.8 × 21474836480 = 17179869184 bytes, which is 16 GiB. A 4
		// GiB heap falls in this first band and stays unscaled.
		if (maxJvmMemory <= 8.69730877440E9) {
			useMemory = maxJvmMemory; // use max, heap is small enough
		} else if (maxJvmMemory > 8.69730877440E9 && maxJvmMemory <= 1.72872433664E10) {
			// use 90% of maximum available if between 8 and 16 GB
			useMemory = (long) (0.9 * maxJvmMemory);
		} else if (maxJvmMemory > 1.72872433664E10 && maxJvmMemory <= 3.44671125504E10) {
			// use 80% of maximum available if between 16 and 32 GB
			useMemory = (long) (0.8 * maxJvmMemory);
		} else if (maxJvmMemory > 3.44671125504E10 && maxJvmMemory <= 6.88268509184E10) {
			// use 70% of maximum available if between 32 and 64 GB
			useMemory = (long) (0.7 * maxJvmMemory);
		} else if (maxJvmMemory > 6.88268509184E10) {
			// The largest heaps get 60%, and the 32 GiB cap below still applies. For example, a
			// 128 GiB heap gives 76.8 GiB, which is then cut to 32 GiB.
			useMemory = (long) (0.6 * maxJvmMemory);
		}

		// allow a soft maximum heap of no more than 32 GB
		if (useMemory > 34359738368L) {
			// 34359738368 is 32 × 2^30 bytes. The cap is applied after the percentage, so it
			// bounds every band.
			useMemory = 34359738368L;
		}

		// setVMOption takes the value as a decimal string of bytes.
		String strMemory = Long.toString(useMemory);

		HotSpotDiagnosticMXBean hotSpotDiagnosticMxBean = ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class);
		// setVMOption throws IllegalArgumentException if the running VM has no writable
		// SoftMaxHeapSize option. That exception leaves the background phase, so get() in done
		// fails and the launch-failure dialog is shown.
		hotSpotDiagnosticMxBean.setVMOption("SoftMaxHeapSize", strMemory);
		// Both messages divide bytes by 2^30, so they report GiB. The first shows the full heap
		// limit; the second shows the soft limit chosen above.
		statusMessage = "maximum memory set to: "
					+ AstroPixelProcessor.numberFormat.format(maxJvmMemory / 1.073741824E9) + " GB";
		AstroPixelProcessor.startupLog.appendLog(statusMessage);
			
		statusMessage = "soft maximum memory set to: "
						+ AstroPixelProcessor.numberFormat.format(useMemory
										/ 1.073741824E9) + " GB";
		AstroPixelProcessor.startupLog.appendLog(statusMessage);
				
		/** detect system multiclick interval */
		Object res = null;
		/** initialize to default multiclick interval */
		AstroPixelProcessor.multiClickInterval = 750;
		// The desktop property arrives as an Object. A null keeps the 750 ms default, and a value
		// that fails the int cast is swallowed by the catch, also leaving the default.
		try {
			res = Toolkit.getDefaultToolkit().getDesktopProperty("awt.multiClickInterval"); //$NON-NLS-1$
			if (res != null) {
				AstroPixelProcessor.multiClickInterval = (int) res;
			}
		} catch (Exception mce) {
			// pass
		}
				
				
		KeyNavigationHandler knm = new KeyNavigationHandler();
				
		// Installs the handler's key dispatcher once, for the whole application.
		knm.installKeyDispatcher();
				
		statusMessage = "setup Key Manager";
		AstroPixelProcessor.startupLog.appendLog(statusMessage);
				
		// New double arrays start at zero, so setting only the diagonal yields a 3×3 identity.
		AstroPixelProcessor.identityMatrix = new double[3][3];
				
		AstroPixelProcessor.identityMatrix[0][0] = 1.0;
		AstroPixelProcessor.identityMatrix[1][1] = 1.0;
		AstroPixelProcessor.identityMatrix[2][2] = 1.0;

		AstroPixelProcessor.lookUpTables = new ToneCurves();
		// The tables are filled immediately after construction, on the worker thread, before any
		// later startup step runs.
		AstroPixelProcessor.lookUpTables.initTables();
		
		statusMessage = "setup LookUpTables";
		AstroPixelProcessor.startupLog.appendLog(statusMessage);
		
		// Both arrays have four entries: every small block size is 4 and every large one is 12.
		AstroPixelProcessor.blockSizesSmall = new int[4];
		AstroPixelProcessor.blockSizesSmall[0] = 4;
		AstroPixelProcessor.blockSizesSmall[1] = 4;
		AstroPixelProcessor.blockSizesSmall[2] = 4;
		AstroPixelProcessor.blockSizesSmall[3] = 4;
		AstroPixelProcessor.blockSizesLarge = new int[4];
		AstroPixelProcessor.blockSizesLarge[0] = 12;
		AstroPixelProcessor.blockSizesLarge[1] = 12;
		AstroPixelProcessor.blockSizesLarge[2] = 12;
		AstroPixelProcessor.blockSizesLarge[3] = 12;
		
		HclColorSpace.initialize();
		
        /**
         * memory budget for analytical processing blocks,
         * scaled to the available system memory
         */
        AnalysisBufferPool.memoryBudget = (long) 512*1024*1024 - 1;

        // Bands are chosen from total system memory in MB; the resulting 256, 512, 1024 or 2048
        // MiB budgets each have one byte subtracted. Example: 6000 MB falls in the second band,
        // giving 536870911 bytes.
        if( AstroPixelProcessor.systemMemoryMb < 4100.0 ) {
        	AnalysisBufferPool.memoryBudget = (long) 256*1024*1024 - 1;
        } else if(AstroPixelProcessor.systemMemoryMb >= 4100.0 && AstroPixelProcessor.systemMemoryMb < 8200.0) {
        	AnalysisBufferPool.memoryBudget = (long) 512*1024*1024 - 1;
        } else if(AstroPixelProcessor.systemMemoryMb >= 8200.0 && AstroPixelProcessor.systemMemoryMb < 16400.0) {
        	AnalysisBufferPool.memoryBudget = (long) 1024*1024*1024 - 1;
        } else if(AstroPixelProcessor.systemMemoryMb >= 16400.0) {
        	// The cast and the l suffixes make these products long; 2048*1024*1024 in int
        	// arithmetic would exceed Integer.MAX_VALUE. In the lines above, the (long) cast binds
        	// to the first literal, so those products are also computed in long.
        	AnalysisBufferPool.memoryBudget = 2048l*1024l*1024l - 1;
        } 
        
        // Integer division by 2^20 drops the fraction left by the subtracted byte, so a
        // 536870911-byte budget prints as 511 MB.
        ConsolePanel.writeLine("DATA ANALYSER TOOLS: setting mamimum memory for analytical processing blocks to : "  + AnalysisBufferPool.memoryBudget / (1024l*1024l) + " MB");
        
        /**
		 * calibrate the cpu/cache/memory dependent sorting strategy
		 */
		SortCalibration.calibrateAndInstall(false);
		
		statusMessage = "Calibrated cpu/cache/memory dependent sorting strategy";

		AstroPixelProcessor.startupLog.appendLog(statusMessage);
		
		/** warm-up image integration pixel sorters */
		SortBenchmark sb = new SortBenchmark();
        // Runs the sorters once so they are exercised before image integration. The instance is
        // dropped right after because only the side effects are needed.
        sb.benchmarkSorts();
        sb = null;
		
		statusMessage = "Warmed-up image integration pixel sorters";

		AstroPixelProcessor.startupLog.appendLog(statusMessage);

        // This is only a log entry; the ResourceMonitorTask objects themselves are created in
        // done.
        statusMessage = "Set up resource monitor";

		AstroPixelProcessor.startupLog.appendLog(statusMessage);
				
		/** setup work is finished ... wait for completion of native loads and checks */
		while (NativeLibraryLoader2.initialized != true || 
				LicenseWorker.checkFinished != true || 
				AstroPixelProcessor.monitorReady != true) {
			// Polls every 10 ms, with no timeout, until all three flags set by other startup code
			// are true; done cannot run before this returns. An interrupt during the sleep throws
			// out of the background phase and ends in the failure dialog.
			Thread.sleep(10);
		}
		
		// The result is Void; done calls get only to surface exceptions from this phase.
		return null;
	}
	
	/**
	 * Finish tasks to complete initialization and presentation
	 * of main application UI once the thread initializing the environment
	 * ends
	 */
	@Override
	public void done() {
		// get() rethrows any background failure wrapped in ExecutionException. Every step that can
		// fail sits inside this try, and the catch shows a dialog and exits, so the code after the
		// try block runs only on success.
		try {
			get();
			// Raised for the whole layout phase and cleared after the try block, once the windows
			// are shown.
			WindowLayout.layoutInProgress = true;
			
			// Provisional value; it is overwritten below depending on whether OpenGL is available.
			AstroPixelProcessor.openGlEnabled = true;

			// the OpenGL image viewer when OpenGL was found at the start, otherwise the CPU viewer
			if (AstroPixelProcessor.openGlAvailable) {
				ImageViewerManager.createOpenGlViewer();
				statusMessage = "created OpenGL image viewer";
				AstroPixelProcessor.startupLog.appendLog(statusMessage);
				
			} else {
				ImageViewerManager.createCpuViewer();
				statusMessage = "created CPU image viewer";
				AstroPixelProcessor.startupLog.appendLog(statusMessage);
			}
				
			// Toggle text comes from the capability string of the detached viewer canvas or of the
			// embedded image canvas, depending on imageViewerDetached. An unrecognised value
			// leaves the text unchanged.
			if (AstroPixelProcessor.openGlAvailable == true) {
				AstroPixelProcessor.rendererToggle.setEnabled(true);
					
				if (AstroPixelProcessor.imageViewerDetached == true) {
					if (ImageViewerCanvas.glCapability.equals("isOpenGL4String")) {
						AstroPixelProcessor.rendererToggle.setText("openGL4"); //$NON-NLS-1$
					} else if (ImageViewerCanvas.glCapability.equals("isOpenGL3String")) {
						AstroPixelProcessor.rendererToggle.setText("openGL3"); //$NON-NLS-1$
					} else if (ImageViewerCanvas.glCapability.equals("isOpenGL2String")) {
						AstroPixelProcessor.rendererToggle.setText("openGL2"); //$NON-NLS-1$
					} 
				} else {
					if (ImageCanvas.glProfile.equals("isOpenGL4String")) {
						AstroPixelProcessor.rendererToggle.setText("openGL4"); //$NON-NLS-1$
					} else if (ImageCanvas.glProfile.equals("isOpenGL3String")) {
						AstroPixelProcessor.rendererToggle.setText("openGL3"); //$NON-NLS-1$
					} else if (ImageCanvas.glProfile.equals("isOpenGL2String")) {
						AstroPixelProcessor.rendererToggle.setText("openGL2"); //$NON-NLS-1$
					}  
				}
					
				AstroPixelProcessor.rendererToggle.setForeground(AstroPixelProcessor.activeForeground);
				// No item listener is attached yet, so these setSelected calls notify nothing.
				AstroPixelProcessor.rendererToggle.setSelected(true);
				AstroPixelProcessor.rendererToggle.setBackground(new Color(20, 20, 20));
				AstroPixelProcessor.openGlEnabled = true;
				AstroPixelProcessor.openGlSelected = true;
			} else {
				// Without OpenGL, the toggle is disabled and labelled CPU, and both OpenGL flags
				// are false.
				AstroPixelProcessor.rendererToggle.setEnabled(false);
				AstroPixelProcessor.rendererToggle.setText("  CPU  "); //$NON-NLS-1$
				AstroPixelProcessor.rendererToggle.setForeground(AstroPixelProcessor.inactiveForeground);
				AstroPixelProcessor.rendererToggle.setSelected(false);
				AstroPixelProcessor.rendererToggle.setBackground(new Color(20, 20, 20));
				AstroPixelProcessor.openGlEnabled = false;
				AstroPixelProcessor.openGlSelected = false;
			}
				
			// Added after the initial state is set, so only later clicks, including the doClick
			// below, reach it. This worker is passed in.
			AstroPixelProcessor.rendererToggle.addItemListener(new RendererToggleListener(this));
			
			// A single DividerLocationListener instance serves the divider-location changes of
			// both split panes and is kept in a shared static.
			AstroPixelProcessor.dividerLocationListener = new DividerLocationListener();
			AstroPixelProcessor.viewerComponentListener = new ViewerComponentListener();

			AstroPixelProcessor.mainSplitPane.addComponentListener(AstroPixelProcessor.viewerComponentListener);
			AstroPixelProcessor.mainSplitPane.addPropertyChangeListener(JSplitPane.DIVIDER_LOCATION_PROPERTY,
											AstroPixelProcessor.dividerLocationListener);
			AstroPixelProcessor.imageSplitPane.addPropertyChangeListener(JSplitPane.DIVIDER_LOCATION_PROPERTY,
											AstroPixelProcessor.dividerLocationListener);

			// Attached only to listSplitPane, as a component listener.
			AstroPixelProcessor.resourceMonitorListener = new ComponentResizeListener();
		    
		    // listSplitPane
		    AstroPixelProcessor.listSplitPane.addComponentListener(AstroPixelProcessor.resourceMonitorListener);
			
		    statusMessage = "resource monitor started";

			AstroPixelProcessor.startupLog.appendLog(statusMessage);
			
			/** show main application windows */
			AstroPixelProcessor.showMainWindows();

			// Secondary windows are shown after the main windows and before the main frame.
			AstroPixelProcessor.showSecondaryWindows();
			
			WindowLayout.showMainFrame();
			
			statusMessage = "application windows launched";

			AstroPixelProcessor.startupLog.appendLog(statusMessage);
			
			// Lays out and repaints after the windows are shown; the secondary panel is refreshed
			// only when it is visible.
			AstroPixelProcessor.mainContentPanel.revalidate();
			AstroPixelProcessor.mainContentPanel.repaint();
			
			if (AstroPixelProcessor.secondaryPanelVisible) {
				AstroPixelProcessor.secondaryPanel.revalidate();
				AstroPixelProcessor.secondaryPanel.repaint();
			}
			
			// The main panel is built here only when createMainPanelOnStart is set.
			if (AstroPixelProcessor.createMainPanelOnStart == true) {
				WindowLayout.createMainPanel(true);
			}
			
			// Created and started only after the windows are visible.
			AstroPixelProcessor.chooserFactory = new ChooserPreloader();
			AstroPixelProcessor.chooserFactory.start();
			
			// The console receives a fixed block of startup facts: product name, architecture, and
			// system, native-load and JVM information. It also gets the Java2D pipeline
			// properties, where a property that is not set prints as null.
			ConsolePanel.writeLine("Starting" + AstroPixelProcessor.productName + " ..."); //$NON-NLS-1$ 
			ConsolePanel.writeLine("License has been activated and verified"); //$NON-NLS-1$
			ConsolePanel.writeLine("Detected hardware architecture " + AstroPixelProcessor.architecture + System.lineSeparator()); //$NON-NLS-1$

			ConsolePanel.writeLine(PreferenceSaver.emptyText);
			
			ConsolePanel.writeLine(AstroPixelProcessor.systemInfo);			

			ConsolePanel.writeLine(AstroPixelProcessor.nativeLoadLog);			
			
			/** JAVA GUI components can be accelerated by Direct3D GPU acceleration */
			ConsolePanel.writeLine(AstroPixelProcessor.jvmInfo);			
			ConsolePanel.writeLine("NATIVE JAVA GRAPHICAL USER INTERFACE COMPONENTS: Direct 3D enabled: " + System.getProperty("sun.java2d.d3d")); //$NON-NLS-1$ //$NON-NLS-2$
			ConsolePanel.writeLine("NATIVE JAVA GRAPHICAL USER INTERFACE COMPONENTS: OpenGL enabled: " + System.getProperty("sun.java2d.opengl")); //$NON-NLS-1$//$NON-NLS-2$
			
			// The Metal line is written only when osName contains mac or osx.
			if (AstroPixelProcessor.osName.contains("mac") || 
					AstroPixelProcessor.osName.contains("osx")) {
				ConsolePanel.writeLine("NATIVE JAVA GRAPHICAL USER INTERFACE COMPONENTS: macOS Metal enabled: " + System.getProperty("sun.java2d.metal"));
			}
		
			// Reports the default locale and charset as the JVM sees them.
			ConsolePanel.writeLine(System.lineSeparator() + "Setting up character encoding and localization: " + System.lineSeparator() +
									"LOCALE COUNTRY: " + Locale.getDefault().getCountry() + System.lineSeparator() + 
									"LOCALE LANGUAGE: " + Locale.getDefault().getLanguage() + System.lineSeparator() + 
									"FILE ENCODING: " + System.getProperty("file.encoding") + System.lineSeparator() +
									"CHARACTER SET: " + Charset.defaultCharset().name() + System.lineSeparator());
			
			// A click only takes effect on an enabled button, so the toggle is enabled around
			// doClick and disabled again afterwards. The click reaches the RendererToggleListener
			// added above.
			if (WindowLayout.viewerType == 1) {
				AstroPixelProcessor.rendererToggle.setEnabled(true);
				AstroPixelProcessor.rendererToggle.doClick();
				AstroPixelProcessor.rendererToggle.setEnabled(false);
			}
			
			ResourceMonitorTask task = new ResourceMonitorTask(true);
				
			// Runs one monitor pass synchronously on the event thread with true; the periodic task
			// created at the end uses false.
			task.run();
			
			// When filesystemAccessible is set, the user is asked through the working-directory
			// button. Otherwise the saved user data directory is applied directly if it validates,
			// and the button is clicked only if it does not.
			if (PreferenceSaver.filesystemAccessible == true) {
				AstroPixelProcessor.workingDirectoryButton.doClick();
			} else {
		        if (FileValidator.isValidDirectory(PreferenceSaver.userDataDirectory, false) != true) {
		        	AstroPixelProcessor.workingDirectoryButton.doClick();
				} else {
					MainWindow.workDirectory = PreferenceSaver.userDataDirectory;
					MainWindow.applyWorkDirectory();
				}

			}
			// The label is refreshed on every path, after whichever branch chose the directory.
			MainWindow.updateWorkDirectoryLabel();
			
			statusMessage = "application ready";

			AstroPixelProcessor.startupLog.appendLog(statusMessage);
			AstroPixelProcessor.startupLog.logStartupTime();
			
			String loggerStrings = System.lineSeparator()
									+ "Astro Pixel Processor startup log: " 
									+ System.lineSeparator() 
									+ System.lineSeparator() ;
			// The whole startup log is printed once, then cleared, and the static is set to null,
			// so nothing may append to startupLog after this point.
			ConsolePanel.writeLine(loggerStrings + 
									AstroPixelProcessor.startupLog.getLog());
			loggerStrings = null;
			AstroPixelProcessor.startupLog.clearLog();
			AstroPixelProcessor.startupLog = null;
			

			// A missing LibRaw library only produces a warning dialog; startup continues.
			if (AstroPixelProcessor.libRawLoaded == false) {
				String loadMessage = "Initializing Astro Pixel Processor 2.0.0-beta49 ..." + System.lineSeparator() + //$NON-NLS-1$
									System.lineSeparator() +
									"We are unable to load the LibRaw library for raw support for " + System.lineSeparator() + //$NON-NLS-1$
									"camera RAW (Canon, Nikon, Sony, etc) files... " + System.lineSeparator() + //$NON-NLS-1$
									System.lineSeparator() + 
									"Please contact support at: " + System.lineSeparator() + //$NON-NLS-1$
									System.lineSeparator() + 
									"support@vendor.example" + System.lineSeparator() + //$NON-NLS-1$
									System.lineSeparator() + 
									"to report this issue." + System.lineSeparator() + //$NON-NLS-1$
									System.lineSeparator() + 
									"Thank you very much," + System.lineSeparator() + //$NON-NLS-1$
									"The Support Team"; //$NON-NLS-1$
				JTextArea text = TextAreaFactory.createTextArea(loadMessage);
				JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame,
											  text,
											  "Unable to load the LibRaw library for raw support!", //$NON-NLS-1$
											  JOptionPane.WARNING_MESSAGE, 
											  AstroPixelProcessor.dialogIcon); 
			}
		} catch (Exception e) {
			// Reached for exceptions from the background phase, via get, and from any step above.
			// The dialog has no parent frame; prepareForExit runs before the process exits with
			// status 1.
			logger.warning("Application launcher failed with exception: " + e.getMessage()); //$NON-NLS-1$
			JTextArea text = TextAreaFactory.createTextArea("Astro Pixel Processor 2.0.0-beta49" + System.lineSeparator() + //$NON-NLS-1$
					"Application launcher failed with exception " + System.lineSeparator() + System.lineSeparator() +  //$NON-NLS-1$
					e.getMessage() + System.lineSeparator() + 
					System.lineSeparator() + 
					"Please contact support at: " + System.lineSeparator() + //$NON-NLS-1$
					System.lineSeparator() + 
					"support@vendor.example"); //$NON-NLS-1$
			JOptionPane.showMessageDialog(null,
					  text,
					  "Astro Pixel Processor 2.0.0-beta49 failed to launch", //$NON-NLS-1$
					  JOptionPane.WARNING_MESSAGE, 
					  AstroPixelProcessor.dialogIcon); 
			AstroPixelProcessor.prepareForExit();
			System.exit(1);
		}

		// Runs only on success, because the failure path exits.
		AstroPixelProcessor.lightIntegrationComboBox.setSelectedIndex(AstroPixelProcessor.integrateMethodIndexSetting);
		
		WindowLayout.layoutInProgress = false;
		
		launched = true;
		
		ConsolePanel.writeLine(AstroPixelProcessor.readyMessage + System.lineSeparator());
		
		// If the license check rejected the license, the busy state is switched off and a new
		// LicenseWorker is run with true.
		if (LicenseWorker.licenseRejected == true) {
			BusyStateSwitcher.setBusyState(false, false, false, false, false);
			LicenseWorker licenseWorker = new LicenseWorker(true);
			licenseWorker.execute();
		}
		
		/** start timer to enforce periodically resource monitor */
		AstroPixelProcessor.resourceMonitorTask = new ResourceMonitorTask(false);
		Timer timer = new Timer();
		// java.util.Timer runs the task on its own thread every 250 ms, starting 250 ms from now.
		// The task is kept in a static so other code can reach it.
		timer.schedule(AstroPixelProcessor.resourceMonitorTask, 250, 250);
	}

	/**
	 * Override SwingWorker doInBackground method and call 
	 * InitializeEnvironment method to set up application
	 * @throws InterruptedException 
	 */
	@Override
	protected Void doInBackground() throws InterruptedException {
		// Runs on the SwingWorker background thread; done follows when it returns or throws.
		return initializeEnvironment();
	}
}
