/*
 * Sorts int[] rows by element 1, negated by the owner's request.sortDirection. With direction 1
 * higher values come first; with -1 lower values come first.
 */
package com.dalrivio.frameDetails;

import java.util.Comparator;
import java.util.Objects;

class IntArrayComparator implements Comparator{
	  final FrameDetailsListWorker owner;

	  IntArrayComparator(FrameDetailsListWorker owner) {
	    Objects.requireNonNull(owner);
	    this.owner = owner;
	  }

	  public int compareRows(int[] o1, int[] o2) {
		return  -owner.request.sortDirection *   (Integer.compare( o1[1], o2[1]));
	  }
	  @Override
	  public int compare(Object o1, Object o2 ) { return compareRows( ( int[] ) o1, ( int[] ) o2 ); }
}
