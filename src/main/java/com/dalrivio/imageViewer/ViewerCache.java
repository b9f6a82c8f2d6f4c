package com.dalrivio.imageViewer;

import com.dalrivio.deepSky.MainWindow;

/**
 * The viewer's cached preview, which a new image opened in the viewer also drops.
 */
public class ViewerCache {

	public static void clearCache() {
		MainWindow.cachedPreview = null;
	}
}
