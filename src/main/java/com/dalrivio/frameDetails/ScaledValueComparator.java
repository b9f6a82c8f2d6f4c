/*
 * Sorts Object[] rows by the Double in slot 1 through Double.compare, multiplied by
 * request.sortDirection. Direction 1 gives ascending order and -1 descending; NaN counts as the
 * largest value.
 */
package com.dalrivio.frameDetails;

import java.util.Comparator;
import java.util.Objects;

class ScaledValueComparator implements Comparator{
	  final FrameDetailsListWorker owner;

	  ScaledValueComparator(FrameDetailsListWorker owner) {
	    Objects.requireNonNull(owner);
	    this.owner = owner;
	  }

	  public int compareRows(Object[] o1, Object[] o2) {
		return  owner.request.sortDirection *   (Double.compare((double) o1[1], (double) o2[1]));
	  }
	  @Override
	  public int compare(Object o1, Object o2 ) { return compareRows( ( Object[] ) o1, ( Object[] ) o2 ); }
}
