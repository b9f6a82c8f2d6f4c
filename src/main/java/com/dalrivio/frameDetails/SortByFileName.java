package com.dalrivio.frameDetails;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.deepSky.MainWindow;

import java.io.File;
import java.util.Comparator;
import java.util.Objects;

/**
 * Compares frame rows of one frame type by the name of the file in column 2, as FileComparator
 * does by the whole path; rows of different types keep their regions in the worker's typeOrder.
 */
class SortByFileName implements Comparator{
	  final FrameDetailsListWorker owner;

	  SortByFileName(FrameDetailsListWorker owner) {
	    Objects.requireNonNull(owner);
	    this.owner = owner;
	  }

	  public int compareRows(Object[] o1, Object[] o2) {
		int comparison = 0;
		String type1 = MainWindow.frameTypeOf((String) o1[1]);
		String type2 = MainWindow.frameTypeOf((String) o2[1]);
		// rows of different types keep their regions, in the order their types first appear
		if (!type1.equals(type2)) return Integer.compare(owner.typeOrder.get(type1), owner.typeOrder.get(type2));
		for (int i = 0; i < AstroPixelProcessor.frameTypes.length; i++) {
			if (type1.equals(AstroPixelProcessor.frameTypes[i]) && type2.equals(AstroPixelProcessor.frameTypes[i])) {
				comparison = owner.request.sortDirection * ((File) o1[2]).getName().compareTo(((File) o2[2]).getName());
				break;
			}
		}
		return comparison;
	  }

	  @Override
	  public int compare(Object o1, Object o2 ) { return compareRows( ( Object[] ) o1, ( Object[] ) o2 ); }
}
