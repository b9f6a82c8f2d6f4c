package com.dalrivio.frameDetails;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.deepSky.MainWindow;

import java.io.File;
import java.util.Comparator;
import java.util.Objects;

/**
 * Compares frame rows of one frame type by the name of the file in column 2, as FileComparator
 * does by the whole path; rows of different types compare equal, so they keep their order.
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
