/*
 * Sorts Object[] rows by the Double in slot 1 through Double.compare, negated by
 * request.sortDirection. Direction 1 puts larger values first, and -1 puts smaller values first.
 */
package com.dalrivio.frameDetails;

import java.util.Comparator;
import java.util.Objects;

class ReverseValueComparator implements Comparator{
	  final FrameDetailsListWorker owner;

	  ReverseValueComparator(FrameDetailsListWorker owner) {
	    Objects.requireNonNull(owner);
	    this.owner = owner;
	  }

	  public int compareRows(Object[] o1, Object[] o2) {
		return  -owner.request.sortDirection *   (Double.compare((double) o1[1], (double) o2[1]));
	  }
	  @Override
	  public int compare(Object o1, Object o2 ) { return compareRows( ( Object[] ) o1, ( Object[] ) o2 ); }
}
