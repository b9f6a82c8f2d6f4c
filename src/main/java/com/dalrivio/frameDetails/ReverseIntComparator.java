/*
 * Sorts Object[] rows by the Integer in slot 1, highest first whatever the sort direction. The
 * owner is only null-checked, not kept.
 */
package com.dalrivio.frameDetails;

import java.util.Comparator;
import java.util.Objects;

class ReverseIntComparator implements Comparator{
	ReverseIntComparator (FrameDetailsListWorker owner) {
	    Objects.requireNonNull(owner);
	}

	  public int compareRows(Object[] o1, Object[] o2) {
		return  -(Integer.compare((int) o1[1], (int) o2[1]));
	  }
	  @Override
	  public int compare(Object o1, Object o2 ) { return compareRows( ( Object[] ) o1, ( Object[] ) o2 ); }
}
