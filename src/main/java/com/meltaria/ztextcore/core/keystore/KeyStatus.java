/*
 * Two key-operation outcomes; failed is true only for resultError.
 */
package com.meltaria.ztextcore.core.keystore;

public enum KeyStatus {

	resultOk(false),
	resultError(true);
	
	private final boolean failed;
	
	KeyStatus(boolean failed) {
		this.failed = failed;
	}
	
}
