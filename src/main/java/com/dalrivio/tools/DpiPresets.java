package com.dalrivio.tools;

/** The resolutions (dots per inch) that the save options offer; 300 is at index 22. */
public final class DpiPresets {

	private static final Integer[] values = { 10, 20, 30, 40, 50, 60, 70, 72, 75, 80, 90, 96, 100, 110, 120, 130, 140, 150, 160, 180, 200,
			240, 300, 360, 400, 450, 500, 600, 720, 800, 900, 1000, 1200 };

	private DpiPresets() {
	}

	public static Integer[] getValues() {
		return values.clone();
	}
}
