package com.dalrivio.tools;

import com.dalrivio.exceptionHandlers.ItemNotFoundException;

import javax.swing.JComboBox;

/**
 * Looks up the position of an item in a combo box by value.
 */
public class ComboBoxTools {

	/**
	 * The index of the first item equal to the given one.
	 *
	 * @throws ItemNotFoundException when no item of the combo box equals it
	 */
	public static int findIndex(JComboBox<?> comboBox, Object item) throws ItemNotFoundException {
		for (int i = 0; i < comboBox.getItemCount(); i++) {
			if (item.equals(comboBox.getItemAt(i))) {
				return i;
			}
		}
		throw new ItemNotFoundException("item " + item + " not found in the combo box");
	}

}
