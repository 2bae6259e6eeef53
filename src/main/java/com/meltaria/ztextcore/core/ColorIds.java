/*
 * Gathers color resource ids from R as constants; MmsApp uses focusedColor and unfocusedColor for
 * its focus highlighting.
 */
package com.meltaria.ztextcore.core;

public final class ColorIds {

	public static final int dividerColor = R.color.dividerColor;
	public static final int focusedColor = R.color.focusedColor;
	public static final int unfocusedColor = R.color.unfocusedColor;
	public static final int highlightColor = R.color.highlightColor;
	
}
