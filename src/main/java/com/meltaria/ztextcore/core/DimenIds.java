/*
 * Exposes the maxLength dimension resource id from R as a constant.
 */
package com.meltaria.ztextcore.core;

public final class DimenIds {

	public static final int maxLength = R.dimen.maxLength;
	
}
