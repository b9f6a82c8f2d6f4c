package com.dalrivio.batchTools;

import javax.swing.DefaultListSelectionModel;

/** A list selection model that keeps nothing selected. */
class NoSelectionModel extends DefaultListSelectionModel {

	private static final long serialVersionUID = 1L;

	@Override
	public void setSelectionInterval(int index0, int index1) {
	}

	@Override
	public void addSelectionInterval(int index0, int index1) {
	}
}
