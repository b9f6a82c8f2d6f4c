package com.dalrivio.frameDetails;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.deepSky.MainWindow;

import java.util.Comparator;
import java.util.Objects;

/**
 * Orders rows by the Double in column 4, but only when both rows share the same frame type;
 * rows of different types keep their regions in the worker's typeOrder.
 */
class DoubleColumn4Comparator implements Comparator{
	  final FrameDetailsListWorker owner;

	  DoubleColumn4Comparator(FrameDetailsListWorker owner) {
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
	            // Multiplying by sortDirection makes -1 reverse the order of the values.
	            comparison =  owner.request.sortDirection * ((Double)o1[4]).compareTo(((Double)o2[4]));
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
