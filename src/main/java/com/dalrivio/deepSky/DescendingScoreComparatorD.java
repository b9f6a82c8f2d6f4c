/*
 * Ranks Object[] rows highest score first, reading a Float from index 1 and negating
 * Float.compareTo; rows lacking that element throw ArrayIndexOutOfBoundsException.
 */
package com.dalrivio.deepSky;

import java.util.Comparator;
import java.util.Objects;

class DescendingScoreComparatorD implements Comparator {
	DescendingScoreComparatorD(LightsToStackWorker owner) {
		Objects.requireNonNull(owner);
	}
	@Override
	public int compare(Object rowA, Object rowB) {
		return compareScores((Object[]) rowA, (Object[]) rowB);
	}
	public int compareScores(Object[] arrayA, Object[] arrayB) {
		return -((Float) arrayA[1]).compareTo((Float) arrayB[1]);
	}
}
