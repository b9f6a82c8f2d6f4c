/*
 * Clones the image objects on a background thread, choosing a one-, two- or three-channel cloner
 * from the drizzle mode name. doInBackground only delegates to doDrizzleImageCloning. Each branch
 * submits its cloner to the shared primary executor and polls it every millisecond, checking this
 * worker's own cancellation each time. It then replaces the images field with the cloner's result,
 * or with null on failure.
 */
package com.dalrivio.imageLoaders;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.demosaic.DemosaicWorker;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;
import com.dalrivio.imagecloners.OneChannelCloneHeaderWorker;
import com.dalrivio.imagecloners.ThreeChannelMonochromeCloner;
import com.dalrivio.imagecloners.TwoChannelMonochromeCloner;

import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Clones the image objects in the background, choosing the cloner by the drizzle mode name.
 */
public class DrizzleCloneWorker extends SwingWorker {

	/**
	 * Input image objects; replaced by the cloned result, or by null, once a cloner finishes.
	 */
	private Object[] images;
	/**
	 * Compared with equals against entries of DemosaicWorker.demosaicModes and against fixed
	 * literal names, so a null name throws NullPointerException at the first comparison.
	 */
	private String drizzleName;

	public DrizzleCloneWorker(Object[] images, String drizzleName) {
		super();
		this.images = images;
		this.drizzleName = drizzleName;
	}

	protected Object[] doDrizzleImageCloning() {
		// Names in this first set go to the one-channel cloner with channel index 0.
		if (!drizzleName.equals(DemosaicWorker.demosaicModes[5])
				&& !drizzleName.equals(DemosaicWorker.demosaicModes[7])
				&& !drizzleName.equals(DemosaicWorker.demosaicModes[9])
				&& !drizzleName.equals(DemosaicWorker.demosaicModes[12])
				&& !drizzleName.equals(DemosaicWorker.demosaicModes[14])
				&& !drizzleName.equals(DemosaicWorker.demosaicModes[16])
				&& !drizzleName.equals("Hydrogen-alpha Bayer Drizzle")
				&& !drizzleName.equals("NitrogenII Bayer Drizzle")
				&& !drizzleName.equals("SulfurII bayer Drizzle")
				&& !drizzleName.equals("Multi-Narrowband Extract H-alpha Bayer Drizzle")
				&& !drizzleName.equals("Multi-Narrowband Extract NitrogenII Bayer Drizzle")
				&& !drizzleName.equals("Multi-Narrowband Extract SulfurII Bayer Drizzle")) {
			// Names in this second set go to the two-channel cloner with indexes 1 and 2.
			if (!drizzleName.equals(DemosaicWorker.demosaicModes[6])
					&& !drizzleName.equals(DemosaicWorker.demosaicModes[8])
					&& !drizzleName.equals(DemosaicWorker.demosaicModes[13])
					&& !drizzleName.equals(DemosaicWorker.demosaicModes[15])
					&& !drizzleName.equals("Hydrogen-beta Bayer Drizzle")
					&& !drizzleName.equals("OxygenIII Bayer Drizzle")
					&& !drizzleName.equals("Multi-Narrowband Extract H-beta Bayer Drizzle")
					&& !drizzleName.equals("Multi-Narrowband Extract OxygenIII Bayer Drizzle")) {
				// Only these two names reach the three-channel cloner; any other name skips
				// cloning, and the images passed in are returned unchanged.
				if (drizzleName.equals(DemosaicWorker.demosaicModes[11])
						|| drizzleName.equals("Multi-Narrowband Mono Bayer Drizzle")) {
					ThreeChannelMonochromeCloner threeChannelCloner = new ThreeChannelMonochromeCloner(images);
					AstroPixelProcessor.primaryExecutor.submit(threeChannelCloner);
					while (!threeChannelCloner.isDone()) {

						try {
							// An interrupt during the sleep cancels the cloner so the loop can
							// end, while cancelling this worker returns null at once.
							Thread.sleep(1);
						} catch (InterruptedException ex) {
							threeChannelCloner.cancel(true);
						}
						if (isCancelled()) {
							cancel(true);
							threeChannelCloner = null;
							return null;
						}
					}
					try {
						// get does not wait here because the loop exits only once isDone is true;
						// an execution failure is shown in a dialog and yields null.
						images = threeChannelCloner.get();
					} catch (InterruptedException ex) {
						images = null;
					} catch (ExecutionException ex) {
						ModuleErrorDialog.showModuleError(ex, "MonochromeCloneHeaderAndImageObjectOfTwoChannelOfBufferedImage");

						images = null;
					}
				}
			} else {
				TwoChannelMonochromeCloner twoChannelCloner = new TwoChannelMonochromeCloner(images, 1, 2);
				AstroPixelProcessor.primaryExecutor.submit(twoChannelCloner);
				while (!twoChannelCloner.isDone()) {
					try {
						Thread.sleep(1);
					} catch (InterruptedException ex) {
						twoChannelCloner.cancel(true);
					}
					if (isCancelled()) {
						cancel(true);
						twoChannelCloner = null;
						return null;
					}
				}
				try {
					images = twoChannelCloner.get();
				} catch (InterruptedException ex) {
					images = null;
				} catch (ExecutionException ex) {
					ModuleErrorDialog.showModuleError(ex, "MonochromeCloneHeaderAndImageObjectOfTwoChannelOfBufferedImage");
					images = null;
				}
			}
		} else {
			OneChannelCloneHeaderWorker oneChannelCloner = new OneChannelCloneHeaderWorker(images, 0);
			AstroPixelProcessor.primaryExecutor.submit(oneChannelCloner);
			while (!oneChannelCloner.isDone()) {
				try {
					Thread.sleep(1);
				} catch (InterruptedException ex) {
					oneChannelCloner.cancel(true);
				}
				if (isCancelled()) {
					cancel(true);
					oneChannelCloner = null;
					return null;
				}
			}
			try {
				images = (Object[]) oneChannelCloner.get();
			} catch (InterruptedException ex) {
				images = null;
			} catch (ExecutionException ex) {
				ModuleErrorDialog.showModuleError(ex, "MonochromeCloneHeaderAndImageObjectOfOneChannelOfBufferedImage");
				images = null;
			}
		}
		return images;
	}

	@Override
	protected Object doInBackground() {
		return doDrizzleImageCloning();
	}
}
