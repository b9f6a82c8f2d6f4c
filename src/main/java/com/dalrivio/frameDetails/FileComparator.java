package com.dalrivio.frameDetails;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.deepSky.MainWindow;

import java.io.File;
import java.util.Comparator;
import java.util.Objects;

/**
 * Orders rows by the File in column 2, but only when both rows' column-1 frame types match the
 * same frameTypes entry; rows of different types keep their regions in the worker's typeOrder.
 */
class FileComparator implements Comparator{
	  final FrameDetailsListWorker owner;

	FileComparator(FrameDetailsListWorker owner) {
	    Objects.requireNonNull(owner);
	    this.owner = owner;
	  }

	  public int compareRows(Object[] o1, Object[] o2) {
		int comparison = 0;
		String type1 = MainWindow.frameTypeOf((String) o1[1]), type2 = MainWindow.frameTypeOf((String) o2[1]);
		// rows of different types keep their regions, in the order their types first appear
		if (!type1.equals(type2)) return Integer.compare(owner.typeOrder.get(type1), owner.typeOrder.get(type2));
		//loop categories
		for (int i = 0; i < AstroPixelProcessor.frameTypes.length; i++) {
			type1 = MainWindow.frameTypeOf((String) o1[1]);
			type2 = MainWindow.frameTypeOf((String) o2[1]);
			if (type1.equals(AstroPixelProcessor.frameTypes[i]) && type2.equals(AstroPixelProcessor.frameTypes[i]))  {
	            // Multiplying by sortDirection makes -1 give descending file order.
	            comparison =  owner.request.sortDirection * ((File)o1[2]).compareTo(((File)o2[2]));
				break;
			}	
		}
		type1 = null;
		type2 = null;
	    return comparison;
	  }
	  @Override
	  public int compare(Object o1, Object o2 ) { return compareRows( ( Object[] ) o1, ( Object[] ) o2 ); }
	}
