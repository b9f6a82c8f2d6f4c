/*
 * Pairs a display text with a Swing icon in public mutable fields.
 */
package com.dalrivio.tools;

import javax.swing.Icon;

public class NamedIcon {
	public String text;
	public Icon icon;
	
	public NamedIcon(String text, Icon icon) {
		this.text = text;
		this.icon = icon;
	}
}
