/*
 * Holds the id of the preference screen that ApplicationPreferencesActivity loads.
 */
package com.meltaria.ztextcore.core;

/**
 * These are R.xml resource ids, such as preference screens for addPreferencesFromResource.
 */
public final class XmlIds {

	public static final int preferences = R.xml.preferences;
	
}
