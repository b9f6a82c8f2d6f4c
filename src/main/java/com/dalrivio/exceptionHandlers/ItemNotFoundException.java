package com.dalrivio.exceptionHandlers;

/**
 * Thrown by ComboBoxTools.findIndex when a combo box does not hold the item looked for.
 */
public class ItemNotFoundException extends Exception {

	public ItemNotFoundException(String message) {
		super(message);
	}

}
