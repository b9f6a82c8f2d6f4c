/*
 * Holds a text label paired with a Swing icon.
 */
package com.dalrivio.tools;

import javax.swing.Icon;

public class LabeledIcon {
	public String text;
	public Icon icon;
	
	public LabeledIcon(final String text, final Icon icon) {
		this.text = text;
		this.icon = icon;
	}
	
}
