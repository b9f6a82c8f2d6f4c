package com.dalrivio.frameDetails;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.deepSky.MainWindow;

import java.util.Comparator;
import java.util.Objects;

	/**
	 * Orders rows by the String in column 5, but only when both rows share the same frame type;
	 * rows of different types keep their regions in the worker's typeOrder.
	 */
	class StringColumn5Comparator implements Comparator{
		  final FrameDetailsListWorker owner;

		  StringColumn5Comparator(FrameDetailsListWorker owner) {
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
		            // String compareTo is case-sensitive, so uppercase letters sort before
		            // lowercase ones.
		            comparison =  owner.request.sortDirection * ((String)o1[5]).compareTo(((String)o2[5]));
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
