package com.dalrivio.frameDetails;

import java.util.Comparator;
import java.util.Objects;

/**
 * Compares sort keys of sums of the normalization values by the double in column 1; a sortDirection of 1 gives descending
 * order, which puts the placeholders of rows without a value last.
 */
class SortByNormSum implements Comparator{
	  final FrameDetailsListWorker owner;

	  SortByNormSum(FrameDetailsListWorker owner) {
	    Objects.requireNonNull(owner);
	    this.owner = owner;
	  }

	  public int compareRows(Object[] o1, Object[] o2) {
		return  -owner.request.sortDirection *   (Double.compare((double) o1[1], (double) o2[1]));
	  }

	  @Override
	  public int compare(Object o1, Object o2 ) { return compareRows( ( Object[] ) o1, ( Object[] ) o2 ); }
}
